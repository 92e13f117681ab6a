/*
 * AJAX servlet that answers with ajaxtags XML listing objects of the class mapped under the
 * request's className parameter. It resolves that class through the JHeat configuration and
 * queries it with no parameters. Each item is labelled by its name property, with idContact as its
 * value.
 */
package br.com.lantatra.jheat.webcontent.ajax;

import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.molecular.SearchAgent;
import br.com.lantatra.molecular.SearchAgentInterface;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.helpers.AjaxXmlBuilder;
import org.ajaxtags.servlets.BaseAjaxServlet;

public class AjaxTagsList extends BaseAjaxServlet {
	private static final long serialVersionUID = -7293471728607100205L;

	@Override
	public String getXmlContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
		SearchAgentInterface searchAgent = new SearchAgent ();
		String className = request.getParameter("className");
		Collection<ParameterInterface> parametros = new ArrayList<ParameterInterface>();
		// The parameter collection stays empty, so listByParam gets no filter.
		Collection objects = searchAgent.listByParam(parametros,AbstractJHeatAction.getConfiguration(request).getClassMapping(className).getKlass());
		return new AjaxXmlBuilder().addItems(objects, "name", "idContact").toString();
	}

}
