/*
 * Turns a submitted enum form field into its mapped value through the enum property of the insert
 * class mapping.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.validator.ValidateParam;

import javax.servlet.http.HttpServletRequest;

public class EnumRequestGetter implements RequestGetterInterface {
	@Override
	public Object getArgument(HttpServletRequest request, ValidateParam param, AbstractJHeatAction service) throws Exception {
		EnumProperty enumProperty = AbstractJHeatAction.getClassMappingInsert(request, false).getEnumProperty(param.getParamName());
		Object value = AbstractJHeatAction.getParameter(request, enumProperty.getName(), false);
		// A submitted "-1" gives null; any other value is cast to String and looked up.
		if(!"-1".equals(value)) return enumProperty.getValor((String) value);
		return null;
	}
}
