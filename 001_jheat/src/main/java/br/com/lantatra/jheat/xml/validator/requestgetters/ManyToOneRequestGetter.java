/*
 * Implements the request-getter contract with a getArgument that returns null whatever the
 * request, parameter or action.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.validator.ValidateParam;

import javax.servlet.http.HttpServletRequest;

public class ManyToOneRequestGetter implements RequestGetterInterface {
	@Override
	public Object getArgument(HttpServletRequest request, ValidateParam param, AbstractJHeatAction sevice) throws Exception{
		return null;
	}
}
