/*
 * Answers autocomplete requests for flow steps with XML of the entities matching the text typed
 * into a field. getXmlContent resolves the current StepMethod and hands it to getXml, which walks
 * its parameters and keeps autocomplete collection parameters whose text was sent. Matches come
 * from a DAO query built from restrictions or, when the request carries serviceClass, from
 * findByMethod, which invokes a service getter by reflection. Matches from every qualifying
 * parameter go into one FlowAjaxXmlBuilder whose text is the response.
 */
package br.com.lantatra.jheat.webcontent.ajax;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.FlowAjaxXmlBuilder;
import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteCollection;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AutocompleteFlowServlet extends JHeatAutocompleteServlet {

	private static final long serialVersionUID = -828375433604303530L;

	@Override
	public String getXmlContent(HttpServletRequest request, HttpServletResponse response) {

		String serviceClass = request.getParameter("serviceClass");
		StepMethod stepMethod = null;
		try {
			// Any failure resolving the step yields the XML of an empty builder instead of an
			// error.
			stepMethod = getStepMethod(request);
		} catch (Exception e) {
			e.printStackTrace();
			return new FlowAjaxXmlBuilder().toString();
		}

		return getXml(stepMethod, request, serviceClass);
	}


	@SuppressWarnings("unchecked")
	public String getXml(Parameterizable parameterizable, HttpServletRequest request,String serviceClass){

		FlowAjaxXmlBuilder xmlBuilder = new FlowAjaxXmlBuilder();

		try{
			// The counter is raised before the loop and lowered in finally, so it stays balanced
			// on exceptions and early returns; the recursive call for an UpdateParam raises and
			// lowers it again inside.
			HibernateUtil.incrementNumberRequests();
			for(AbstractType param:parameterizable.getParams()){
				if(UpdateParam.class.isAssignableFrom(param.getClass())){
					// The first UpdateParam ends the loop: its own params are searched instead,
					// and items already added to this builder are dropped.
					return getXml((UpdateParam)param, request, serviceClass);
				}
				else if(!ParamCollection.class.isAssignableFrom(param.getClass())) continue;

				ParamCollection collectionParam = (ParamCollection)param;
				if(!AutoCompleteCollection.class.isAssignableFrom(collectionParam.getParamType().getClass())) continue;

				AutoComplete autoComplete = ((AutoCompleteCollection)collectionParam.getParamType());

				String displayProperty = autoComplete.getSearchProperty().getName();
				// The typed text arrives under the parameter's property name joined to the search
				// property by an underscore, e.g. client_name when those are client and name;
				// empty text skips the param.
				String parameter = request.getParameter(BuilderUtils.getPropertyName(param.getName())+"_"+displayProperty);
				if(StringUtils.isEmpty(parameter)) continue;

				Collection items = null;

				// The serviceClass request parameter only selects this branch; the service
				// actually called comes from the autocomplete definition.
				if(serviceClass==null){
					Class typeParameter = ReflectionHelper.getFieldType(collectionParam.getType(), displayProperty);
					Object valueParameter = null;
					// Text is converted to the search property's type, primitives through
					// toPrimitive and others through a String constructor such as Long("42"); a
					// type without one throws and ends the loop.
					if (typeParameter.isPrimitive()) valueParameter = ReflectionHelper.toPrimitive(typeParameter, parameter);
					else {
						Constructor constructor = typeParameter.getConstructor(String.class);
						valueParameter = constructor.newInstance(parameter);
					}

					Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();
					parameterCollection.add(collectionParam.getAutocompleteRestriction(displayProperty,valueParameter));

					ClassMapping mapping = getConfiguration(request).getClassMapping(collectionParam.getType().getName());
					// Configured restrictions follow the autocomplete restriction when either the
					// parameter or its class mapping declares any.
					if(collectionParam.hasRestrictions() || mapping.hasRestrictions()){
						parameterCollection.addAll(collectionParam.getParametersRestrictions(request));
					}


					items = ImplDAO.findByParam(parameterCollection, collectionParam.getType());
				}else{
					items = findByMethod(request, autoComplete.getServiceClass().getName(), param, parameter);
				}
				if(items.size()>0){
					ClassMapping classMapping = getConfiguration(request).getClassMapping(collectionParam.getType().getName());
					xmlBuilder.addItems(autoComplete, classMapping, items, true);
				}
			}
		}
		catch (Exception e) {
			// An exception stops the remaining params; the XML built so far is still returned.
			e.printStackTrace();
		}
		finally{
			HibernateUtil.decrementNumberRequests();
		}

		return xmlBuilder.toString();
	}


	/**
	 * Calls a getter on the service class chosen by the target request parameter, e.g. target
	 * cities gives getCities, passing the typed text as a String first, then the value of each
	 * restriction of a Condition in order.
	 */
	@SuppressWarnings("unchecked")
	private Collection findByMethod(HttpServletRequest request, String serviceClass,AbstractType paramMethod,String parameter) throws InstantiationException, IllegalAccessException, Exception, ClassNotFoundException, InvocationTargetException {
		List<Restriction> restrictions = new ArrayList<Restriction>();
		Parameterizable parameterizable = null;
		if(paramMethod!=null && Condition.class.isAssignableFrom(paramMethod.getClass())){
			Condition condition = (Condition)paramMethod;
			restrictions = condition.getRestrictions();
			parameterizable = condition.getParameterizable();
		}
		List<Class> parameters = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		parameters.add(String.class);
		parameterValues.add(parameter);
		Object serviceObject = null;
		try{
			serviceObject = getClass(serviceClass).newInstance();
		}catch (Exception e) {
			//Sem instância, o método é invocado sobre null (apenas métodos estáticos)
		}
		int order = 1;
		if(parameterizable!=null){
			for (Restriction parametro : restrictions) {
				// Each restriction yields a two-element array of parameter type and value, built
				// from the method parameter's type, the condition's Parameterizable and the
				// request.
				Object[] paramsTypeValues = parametro.getValueParameter(paramMethod.getType(), parameterizable, request);
				//Parâmetros sem valor são omitidos da chamada do método
				if(paramsTypeValues==null) continue;
				parameters.add((Class)paramsTypeValues[0]);
				parameterValues.add(paramsTypeValues[1]);
				order++;
			}
		}

		String target = request.getParameter("target");
		String requestMethodName = "get"+StringUtils.capitalize(target);

		// The lookup uses exactly the types gathered above, so skipped restrictions also change
		// which signature must exist.
		Method methodInvoke = ReflectionHelper.getMethodInvoke(getClass(serviceClass), requestMethodName, parameters.toArray(new Class[]{}));
		Object collection = methodInvoke.invoke(serviceObject,parameterValues.toArray(new Object[]{}));
		// A result that is not a Collection, null included, raises JHeatServiceException.
		if(!(collection instanceof Collection)) throw new JHeatServiceException("Return of Method "+requestMethodName+" not is Collection.");

		return (Collection)collection;
	}
}
