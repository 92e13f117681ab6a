/*
 * Static helpers for page expressions: one groups a collection by a property read through
 * reflection, the other picks the section a sectional belongs to for the user's roles, falling
 * back to the current section.
 */
package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FunctionsEL {
	/**
	 * Keys keep first-seen order and each group keeps input order: values A, B, A give {A=[1st,
	 * 3rd], B=[2nd]}. A null property value forms its own group.
	 */
	public static Map<Object, Collection<Object>> groupCollection(Collection<Object> collection, String groupProperty) {
		Map<Object, Collection<Object>> mapItems = new LinkedHashMap<Object, Collection<Object>>();
		for (Object object : collection) {
			Object propertyKey = ReflectionHelper.getField(object, groupProperty);
			if (mapItems.containsKey(propertyKey)) {
				mapItems.get(propertyKey).add(object);
			} else {
				Collection<Object> collectionItem = new ArrayList<Object>();
				collectionItem.add(object);
				mapItems.put(propertyKey, collectionItem);
			}
		}

		return mapItems;
	}

	/**
	 * Looks the name up as a flow, then a report, then a class mapping. For each role in order,
	 * returns the first of the sectional's sections that the role also holds.
	 */
	public static String sectionOfSectionalForRole(String sectional, String[] currenRoles, String currentSectionName,
			JHeatConfiguration configuration) {
		try {
			Sectional sec = configuration.getFlow(sectional);
			if (sec == null) {
				sec = configuration.getReport(sectional);
			}

			if (sec == null) {
				sec = configuration.getClassMapping(sectional);
			}

			for (String roleName : currenRoles) {
				Role role = configuration.getRole(roleName);
				if (role == null) {
					continue;
				}
				Collection<String> sectionsRole = role.getSections();
				List<String> sectionsSectional = new ArrayList<String>(sec.getSections());
				sectionsSectional.retainAll(sectionsRole);

				if (!sectionsSectional.isEmpty()) {
					return sectionsSectional.get(0);
				}
			}

		} catch (Exception e) {
			// Any failure is printed, and the current section name is returned, the same as when
			// no role matches.
			e.printStackTrace();
		}

		return currentSectionName;
	}
}
