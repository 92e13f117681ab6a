package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Filtering condition: exposes restrictions and ordering, builds restriction parameters for a
 * request, and names its owner element, name and type.
 */
public interface Condition {
	
	public List<Restriction> getRestrictions();
	public List<Restriction> getRestrictionsRequest();
	
	public List<PropertyOrder> getPropertiesOrder();
	
	/**
	 * Callers can check this before asking for restrictions.
	 */
	public boolean hasRestrictions();
	
	public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request);
	
	/**
	 * Gera as restrições baseadas na existência ou não de atributos na requisição.
	 * @param request
	 * @param real O valor de um runtimeParam inline em um runtimeParam
	 */
	public Object getParamsRestrictions(HttpServletRequest request, Object real) throws Exception;
	
	public ParameterInterface getAutocompleteRestriction(String restriction, Object real);
	
	public Parameterizable getParameterizable();

	public String getName();

	public Class getType();
	
}
