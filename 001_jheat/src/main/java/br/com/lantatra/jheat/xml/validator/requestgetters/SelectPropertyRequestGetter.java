/*
 * Fulfils the request-getter contract by returning null for any request; unlike the interface, its
 * getArgument declares no checked exception.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.validator.ValidateParam;

import javax.servlet.http.HttpServletRequest;

public class SelectPropertyRequestGetter implements RequestGetterInterface {
	@Override
	public Object getArgument(HttpServletRequest request, ValidateParam param, AbstractJHeatAction sevice) {
		return null;
	}
}
