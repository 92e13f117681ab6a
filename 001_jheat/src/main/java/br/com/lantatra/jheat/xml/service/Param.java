/*
 * Describes a plain service parameter and converts its raw request string into an instance of its
 * declared type. get looks the value up under the same property name that getIdParam returns, so
 * the field id and the lookup key always agree.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Param extends AbstractType implements ServiceParam {

	public Param(Element element) {
		super(element);
	}

	public Param(String name, String type) {
		super(name, type);
	}

	public Param(String name, Class klass) {
		super(name, klass.getName());
	}

	public List<AccessType> getAccessPermissions(){
		List<AccessType> permissions = new ArrayList<AccessType>();
		permissions.add(AccessType.INSERT);
		permissions.add(AccessType.EDIT);
		permissions.add(AccessType.READ);
		return permissions;
	}

	/**
	 * Null or empty input yields false for Boolean and null for every other type. Number types
	 * first pass through the DOUBLE decimal check, and any commas left become dots, so "1,5"
	 * reaches the constructor as "1.5". Every type needs a public constructor taking a String, or
	 * the reflective call throws.
	 */
	public Object get(HttpServletRequest request) throws Exception {
		String parameter = request.getParameter(BuilderUtils.getPropertyName(getName()));
		if (StringUtils.isEmpty(parameter)) {
			if (getType().equals(Boolean.class)) {
				return false;
			}
			return null;
		}
		if (Number.class.isAssignableFrom(getType())) {
			parameter = PropertyType.DOUBLE.parseDecimalValidValue(parameter);
			parameter = StringUtils.replace(parameter, ",",".");
		}
		return getType().getConstructor(String.class).newInstance(parameter);
	}

	@Override
	public String getIdParam() {
		return BuilderUtils.getPropertyName(getName());
	}
	

}
