/*
 * Declares the one operation request getters share: turning an HTTP request and a parameter
 * description into one argument value.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.validator.ValidateParam;

import javax.servlet.http.HttpServletRequest;

public interface RequestGetterInterface {
	abstract public Object getArgument(HttpServletRequest request, ValidateParam param, AbstractJHeatAction service) throws Exception;
}
