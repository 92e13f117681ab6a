/*
 * Implements the request-getter contract with a getArgument that returns null for every request,
 * parameter and action, so it never supplies an argument.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.validator.ValidateParam;

import javax.servlet.http.HttpServletRequest;

public class ComponentRequestGetter implements RequestGetterInterface {
	@Override
	public Object getArgument(HttpServletRequest request, ValidateParam param, AbstractJHeatAction sevice) throws Exception{
		return null;
	}
}
