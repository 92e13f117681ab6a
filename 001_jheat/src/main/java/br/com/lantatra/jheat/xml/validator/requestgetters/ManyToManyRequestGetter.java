/*
 * Builds a set of stored entities from a multi-valued request field of ids. The property name
 * derived from the parameter name selects the request values. Non-empty values become Long ids,
 * and one DAO query with an In condition on the mapped id property fetches the matching entities.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.validator.ValidateParam;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.In;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ManyToManyRequestGetter implements RequestGetterInterface {
	
	@Override
	public Object getArgument(HttpServletRequest request, ValidateParam vParam, AbstractJHeatAction service) throws Exception {
		String paramName = vParam.getParamName();
		// The map type wins, and the declared parameter type is the fallback; the chosen class
		// drives both the mapping lookup and the query.
		Class paramType = vParam.getMapType();
		if (paramType == null) {
			paramType = vParam.getParamType();
		}
		String[] manyToManyValues = request.getParameterValues(BuilderUtils.getPropertyName(paramName));
		// A missing field returns null, but a field whose values are all empty returns an empty
		// set.
		if (manyToManyValues != null) { 
			Collection<Long> collectionIds = new ArrayList<Long>();
			for (String item : manyToManyValues) {
				// Blank entries are skipped; a non-numeric entry makes new Long throw
				// NumberFormatException.
				if (StringUtils.isNotEmpty(item))
					collectionIds.add(new Long(item));
			}
			Set value = null;
			if (!collectionIds.isEmpty()) {
				ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(paramType.getName());
				List<ParameterInterface> paremeters = new ArrayList<ParameterInterface>();
				paremeters.add(new In(mapping.getIdName(), collectionIds));
				value = new HashSet<Object>(ImplDAO.findByParam(paremeters, paramType));
			} else {
				value = new HashSet();
			}
			return value;
		}
		return null;
	}
}
