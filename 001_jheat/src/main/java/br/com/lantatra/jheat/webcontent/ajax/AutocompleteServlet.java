/*
 * Serves the XML records for autocomplete fields, in one of two modes chosen by the request. In
 * "selectparam" mode it finds one parameter definition (from a flow step, a mapped method, a
 * report or an owner class's many-to-many), narrows it through any update params and converts the
 * typed text to the searched field's type. It then fetches matches, either through ImplDAO with
 * the built restrictions or by calling a getter on a service class through reflection, and renders
 * them as XML. In the other mode it queries every autocomplete many-to-one of the request's class
 * mapping and appends all results to one builder. The helper methods look up the enclosing
 * collection parameter through getParamType, and they set the "externalValueParameter" request
 * attribute while restriction values are resolved.
 */
package br.com.lantatra.jheat.webcontent.ajax;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.FlowAjaxXmlBuilder;
import br.com.lantatra.jheat.webcontent.ajax.extensions.JHeatAjaxXmlBuilder;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;
import br.com.lantatra.jheat.xml.updatetype.UpdateSelectProperty;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Provê os registros para o autocomplete.
 * 
 * @see br.com.lantatra.jheat.webcontent.ajax.JHeatAutocompleteServlet
 */

public class AutocompleteServlet extends JHeatAutocompleteServlet {
	/**
	 * Request parameter holding the text typed by the user in "selectparam" mode.
	 */
	private static final String SELECT_PARAM_SOURCE = "selectparamsource";
	
	private static final long serialVersionUID = -828375433604303530L;
	
	@Override
	public String getXmlContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    // In many-to-one mode this single builder gathers the items of every matching many-to-one
	    // into one document.
	    JHeatAjaxXmlBuilder xmlBuilder = new JHeatAjaxXmlBuilder(); 
		// Stays empty when nothing matches, so the client then receives "" instead of XML.
		String result = "";
		String autocompleteto = request.getParameter("autocompleteto");
		String serviceClass = request.getParameter("serviceClass");
		
		// Only the exact value "selectparam" picks the single-parameter mode; any other value, or
		// none, falls through to the many-to-one loop.
		if (StringUtils.isNotEmpty(autocompleteto) && (autocompleteto.equals("selectparam"))) {
		    
		    try {
		        // Paired with the decrement in finally, so the counter is restored on every exit,
		        // including the early empty return and any exception.
		        HibernateUtil.incrementNumberRequests();
			    String param = request.getParameter("paramName");
			    String flow = request.getParameter("flowName");
			    String step = request.getParameter("step");
			    String reportName = request.getParameter("reportName");
			    String methodName = request.getParameter("methodName");
				String methodMapping = request.getParameter("methodMapping");
				
				AbstractMethod method = null;
				AbstractType paramMethod = null;
				// Flow and step take precedence over methodName and methodMapping; the report is
				// tried only when neither of them yields a method.
				if(flow != null && step != null){
				    method = getStepMethod(request);
				}else if(methodName != null && methodMapping != null){
					method = getClassMapping(request, "methodMapping").getMethod(methodName);
					
				}
				if(method != null){
				    paramMethod = method.getParam(param);
				}else if(reportName != null){
				    paramMethod = getReport(request).getParam(param);
				}
				
				String parameter = request.getParameter(SELECT_PARAM_SOURCE);
				String selectParamName = request.getParameter("sourcename");
				String displayProperty = request.getParameter("displayProperty");
				AutoComplete autoComplete = null;
				
				// This return happens inside the try, so the finally block still decrements the
				// request counter.
				if (StringUtils.isEmpty(parameter)) return "";
				
				String ownerClass = request.getParameter("ownerClass");
				boolean isManyToMany = false;
				// When the owner class is mapped, its many-to-many replaces any parameter found
				// above, and its param type becomes the AutoComplete used for rendering.
				if (ownerClass != null) {
					ClassMapping ownerMapping = getClassMapping(request, "ownerClass");
					if (ownerMapping != null) {
						paramMethod = ownerMapping.getManyToMany(request.getParameter("manyToMany"));
						autoComplete = (AutoComplete) ((ManyToMany) paramMethod).getParamType();
						isManyToMany = true;
					}
				}
				
				// The wanted field sits inside the update param. With updateCollection it is read
				// from the collection's insert type by paramUpdate; otherwise it is read by
				// paramUpdate alone. When the collection type is not UpdateInsert, the UpdateParam
				// itself is kept.
				if ((paramMethod != null) && (UpdateParam.class.isAssignableFrom(paramMethod.getClass()))) {
					UpdateParam update = (UpdateParam) paramMethod;
					String paramCollection = request.getParameter("updateCollection");
					String paramUpdate = request.getParameter("paramUpdate");

					if(paramCollection != null){
						ParamType<ParamCollection> paramType = ((UpdateCollection) update.getParam(paramCollection)).getParamType();
						if(UpdateInsert.class.isAssignableFrom(paramType.getClass()))
							paramMethod = ((UpdateInsert)paramType).getParam(paramUpdate);
					}else if(paramUpdate != null)
						paramMethod = update.getParam(paramUpdate);
				}
				
				// Only SelectParam and UpdateSelectProperty supply an AutoComplete here. Otherwise
				// autoComplete keeps the many-to-many value or stays null, and null selects the
				// plain displayProperty output below.
				if (SelectParam.class.isInstance(paramMethod))
					autoComplete = (AutoComplete) ((SelectParam)paramMethod).getParamType();
				else if (UpdateSelectProperty.class.isInstance(paramMethod))
					autoComplete = (AutoComplete) ((UpdateSelectProperty)paramMethod).getParamType();

				Collection items = null;
				// The request's class mapping gives both the entity class that is searched and the
				// type of the sourcename field used for conversion.
				ClassMapping classMapping = getClassMapping(request);
				Class typeParameter = ReflectionHelper.getFieldType(classMapping.getKlass(), selectParamName);
				Object valueParameter = null;
				// Primitives are converted by ReflectionHelper; other types go through a String
				// constructor. For example, a Long field with text "42" becomes new Long("42"). A
				// type with no such constructor fails and ends up as a JHeatException.
				if(typeParameter.isPrimitive())
					valueParameter = ReflectionHelper.toPrimitive(typeParameter, parameter);
				else
					valueParameter = typeParameter.getConstructor(new Class[]{String.class}).newInstance(parameter);
				
				// The serviceClass request value only chooses the path; findByMethod is given the
				// AutoComplete's service class, not this value.
				if(serviceClass == null){
					Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();
					// A many-to-many gets its autocomplete restriction plus any restrictions and
					// ordering that the enclosing collection applies to it.
					if (isManyToMany) {
						ManyToMany manyToMany = (ManyToMany) paramMethod;
						parameterCollection.add(manyToMany.getAutocompleteRestriction(selectParamName, valueParameter));
						addRestrictionsFlow(request, parameterCollection, manyToMany);
						
					}else if (paramMethod != null && Condition.class.isAssignableFrom(paramMethod.getClass())) {
						Condition select = (Condition) paramMethod;
						parameterCollection.add(select.getAutocompleteRestriction(selectParamName, valueParameter));
						ClassMapping mapping = getConfiguration(request).getClassMapping(paramMethod.getType().getName());
						if(select.hasRestrictions() || mapping.hasRestrictions())
							parameterCollection.addAll(select.getParametersRestrictions(request));
					}
					items = ImplDAO.findByParam(parameterCollection, classMapping.getKlass());
				}else{
					items = findByMethod(request, autoComplete.getServiceClass().getName(), paramMethod, parameter);
				}
				
				if(items.size() > 0){
					if(autoComplete != null)
						result = new FlowAjaxXmlBuilder().addItems(autoComplete, classMapping, items, true).toString();
					else
						result = xmlBuilder.addItems(items, displayProperty, classMapping.getIdName(), true).toString();
				}
			} catch (Exception e) {
                // Any failure, whether in conversion, reflection or the query, is rethrown as
                // JHeatException carrying only the message.
                e.printStackTrace();
				throw new JHeatException(e.getMessage());
			} finally {
				HibernateUtil.decrementNumberRequests();
			}
			return result;
		}
		
		ClassMapping classMapping = getClassMapping(request);
		try {
		    HibernateUtil.incrementNumberRequests();
		    Collection items;
		    
		    // Each many-to-one is handled on its own. It is skipped unless it is flagged
		    // autocomplete and its request parameter "name.defaultProperty" is non-empty; for
		    // example, a many-to-one "city" with default property "name" reads "city.name".
		    for (ManyToOne manyToOne : classMapping.getManyToOnes().values()) {
		        if (!manyToOne.isAutocomplete()) continue;
		        
		        String parameter = request.getParameter(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName());
		        if (StringUtils.isEmpty(parameter)) continue;
		        
		        items = null;
		        
		        if(serviceClass == null){
		            
	                Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();
                    // The same text conversion as in "selectparam" mode, applied here to the
                    // many-to-one's default property.
                    Class typeParameter = ReflectionHelper.getFieldType(manyToOne.getKlass(), manyToOne.getDefaultProperty().getName());
                    Object valueParameter = null;
                    if(typeParameter.isPrimitive())
                        valueParameter = ReflectionHelper.toPrimitive(typeParameter, parameter);
                    else
                        valueParameter = typeParameter.getConstructor(new Class[]{String.class}).newInstance(parameter);
                    
                    parameterCollection.add(manyToOne.getAutocompleteRestriction(manyToOne.getDefaultProperty().getName(), valueParameter));
                    addRestrictionsFlow(request, parameterCollection, manyToOne);
                    items = ImplDAO.findByParam(parameterCollection, manyToOne.getKlass());
		        }else{
		            items = findByMethod(request, manyToOne.getServiceClass().getName(), manyToOne, parameter);
		        }
		        // Matches are appended with the default property as display and the target class's
		        // id name, so the XML can mix results from several many-to-ones.
		        if (items.size() > 0) {
                    ClassMapping manyToOneClass = getConfiguration(request).getClassMapping(manyToOne.getKlass().getName());
                    xmlBuilder.addItems(items, manyToOne.getDefaultProperty().getName(), manyToOneClass.getIdName(), true);
                }
		    }
		  
		} catch (Exception e) {
			e.printStackTrace();
			throw new JHeatException(e.getMessage());
		} finally {
			HibernateUtil.decrementNumberRequests();
		}
		return xmlBuilder.toString();
	}

    /**
     * Calls the service getter named "get" plus the capitalized "target" parameter. Its first
     * argument is always the typed text as a String, followed by one value for each resolved
     * restriction, first those of the enclosing collection and then the param's own.
     */
    private Collection findByMethod(HttpServletRequest request, String serviceClass, AbstractType paramMethod, String parameter) throws InstantiationException, IllegalAccessException, Exception, ClassNotFoundException, InvocationTargetException {
        AbstractType collectionParam = getParamType(request);
        List<Restriction> restrictionsCollection = new ArrayList<Restriction>();
        List<Restriction> restrictionsPropertyCollection = new ArrayList<Restriction>();
        Parameterizable parameterizableCollection = null;
        // A collection restriction applies to this param when the first segment of its path equals
        // the param's name. For example, "customer.region" for param "customer" is kept, and
        // "region" is recorded so it is dropped from the param's own list.
        if(Condition.class.isInstance(collectionParam)){
        	Condition paramCollection = (Condition) collectionParam;
        	for(Restriction restriction: paramCollection.getRestrictions()){
        		String property = new StringTokenizer(restriction.getPropertyName(), ".").nextToken();
        		if(paramMethod != null && paramMethod.getName().equals(property)){
        			restrictionsCollection.add(restriction);
        			property = restriction.getPropertyName().replaceFirst(property+".", "");
        			// Built only so that the matching entry can be removed from the param's own
        			// restrictions below.
        			restrictionsPropertyCollection.add(new Restriction(property, "", "equals", "", "user"));
        		}
        	}
        	// The collection's parameterizable is used only when at least one of its restrictions
        	// targets this param.
        	if(!restrictionsCollection.isEmpty())
        		parameterizableCollection = paramCollection.getParameterizable();
        }
        
        List<Restriction> restrictions = new ArrayList<Restriction>();
        Parameterizable parameterizable = null;
        if (paramMethod != null && Condition.class.isAssignableFrom(paramMethod.getClass())) {
            Condition condition = (Condition) paramMethod;
            // Copied so that the removeAll below leaves the condition's own list unchanged.
            restrictions = new ArrayList<Restriction>(condition.getRestrictions());
            parameterizable = condition.getParameterizable();
        }
        
        List<Class> parameters = new ArrayList<Class>();
        List<Object> parameterValues = new ArrayList<Object>();
        
        parameters.add(String.class);
        parameterValues.add(parameter);
        Object serviceObject = null;
        try{
            // A failed instantiation is swallowed, and serviceObject stays null as the invoke
            // target.
            serviceObject = getClass(serviceClass).newInstance();
        }catch(Exception e){}
		if(parameterizableCollection != null){
			// The attribute is true while the collection's restrictions resolve and false for the
			// param's own. It is reset after the invocation.
			request.setAttribute("externalValueParameter", true);
			for (Restriction parametro : restrictionsCollection) {
            	Object[] paramsTypeValues = parametro.getValueParameter(paramMethod.getType(), parameterizableCollection, request);
            	// A restriction that yields no value adds neither a type nor a value, so the two
            	// lists stay aligned.
            	if (paramsTypeValues == null) continue;
                parameters.add((Class) paramsTypeValues[0]);
                parameterValues.add(paramsTypeValues[1]);
            }
		}
		if(parameterizable != null){
		    request.setAttribute("externalValueParameter", false);
			restrictions.removeAll(restrictionsPropertyCollection);
        	for (Restriction parametro : restrictions) {
            	Object[] paramsTypeValues = parametro.getValueParameter(paramMethod.getType(), parameterizable, request);
            	if (paramsTypeValues == null) continue;
                parameters.add((Class) paramsTypeValues[0]);
                parameterValues.add(paramsTypeValues[1]);
            }
        }
        // A target of "cities", for example, gives the method name getCities.
        String target = request.getParameter("target");
        String requestMethodName = "get"+StringUtils.capitalize(target);
        
        // The lookup goes by the exact type list, so the service must declare String followed by
        // each resolved restriction type, in that order.
        Method methodInvoke = ReflectionHelper.getMethodInvoke(getClass(serviceClass), requestMethodName, parameters.toArray(new Class[0]));
        Object collection = methodInvoke.invoke(serviceObject, parameterValues.toArray(new Object[0]));
        request.setAttribute("externalValueParameter", false);
        if (collection instanceof Collection)
            return ((Collection) collection);
        else
            throw new JHeatServiceException("Return of Method "+requestMethodName+" not is Collection.");
    }

    /**
     * Adds the restrictions and orderings of the enclosing collection that target this condition,
     * with their paths made relative to the condition's type. The condition's own restrictions are
     * added only when nothing from the collection applied.
     */
    private void addRestrictionsFlow(HttpServletRequest request, Collection<ParameterInterface> parameterCollection, Condition condition) throws Exception {
    	boolean insertRestrictionManytoOne = true;
    	AbstractType collectionParam = getParamType(request);
    	if(Condition.class.isInstance(collectionParam)){
    		Condition paramCollection = (Condition) collectionParam;
    		if(paramCollection.hasRestrictions()){
    			for(Restriction restriction: paramCollection.getRestrictions()){
    				String restrictionPropertyName = restriction.getPropertyName();
					String property = new StringTokenizer(restrictionPropertyName, ".").nextToken();
					if(condition.getName().equals(property)){
						String propertyManyToOne = StringUtils.removeStart(restriction.getPropertyName(), condition.getName()+".");
    					// The Restriction object is shared, so it is renamed to the relative path
    					// only for parsing and restored in finally. Locking on it serialises this
    					// rename, parse and restore among requests running this code.
    					synchronized(restriction){
    						try{
    							restriction.setPropertyName(propertyManyToOne);
    							request.setAttribute("externalValueParameter", true);
    							ParameterInterface parameter = restriction.parse(condition.getType(), paramCollection.getParameterizable(), request);
    							if(parameter != null)
    								parameterCollection.add(parameter);
    						}finally{
    							restriction.setPropertyName(restrictionPropertyName);
    						}
    					}
    					// Any matching restriction, even one that parses to null, suppresses the
    					// fallback to the condition's own restrictions.
    					insertRestrictionManytoOne = false;
    				}
    			}
    			// Orderings are matched the same way; for example, "customer.name" for condition
    			// "customer" adds an ordering on "name".
    			for(PropertyOrder propertyOrder: paramCollection.getPropertiesOrder()){ 
    				String property = new StringTokenizer(propertyOrder.getPropertyName(), ".").nextToken();
					if(condition.getName().equals(property)){
						String propertyManyToOne = StringUtils.removeStart(propertyOrder.getPropertyName(), condition.getName()+".");
						parameterCollection.add(propertyOrder.getOrderMode().getOrder(propertyManyToOne));
						insertRestrictionManytoOne = false;
					}
    			}
    		}
    	}
    	ClassMapping manyToOneClass = getConfiguration(request).getClassMapping(condition.getType().getName());
    	// Fallback: this runs only when the collection contributed nothing and either the
    	// condition or its type's mapping declares restrictions.
    	if(insertRestrictionManytoOne && (condition.hasRestrictions() || manyToOneClass.hasRestrictions()))
    		parameterCollection.addAll(condition.getParametersRestrictions(request));
    	
    	// Reset only on a normal exit; an exception above leaves the attribute as it was last set.
    	request.setAttribute("externalValueParameter", false);
	}

	/**
	 * Finds the enclosing collection parameter. In a flow it reads the step param named by
	 * updateParam, or by collection, and returns the nested UpdateCollection when the match is an
	 * UpdateParam. For a report it reads the param named by collection. Otherwise it reads
	 * collectionMaster from the classNameMaster mapping with underscores turned into dots, for
	 * example "items_product" becomes "items.product".
	 */
	private AbstractType getParamType(HttpServletRequest request) throws Exception {
		String param = request.getParameter("updateParam");
		String collection = request.getParameter("collection");
		if(StringUtils.isEmpty(param))
			param = request.getParameter("collection");
		String step = request.getParameter("step");
		String flowName = request.getParameter("flowName");
		String reportName = request.getParameter("reportName");
		AbstractType paramMethod = null;
    	JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
		if(flowName != null && step != null){
	        Flow flow = configuration.getFlow(flowName);
	        paramMethod = flow.getStep(step).getParam(param);
	        if(paramMethod == null)
	        	return flow.getStep(step).getParam(collection);
	        // An UpdateParam without a collection parameter is returned as it is.
	        if ((UpdateParam.class.isAssignableFrom(paramMethod.getClass()))) {
				UpdateParam update = (UpdateParam) paramMethod;
				String paramCollection = request.getParameter("collection");
				if(paramCollection != null){ 
					UpdateCollection paramType = (UpdateCollection) update.getParam(paramCollection);
					return paramType;
					
				}
	        }
		}else if(reportName != null){
			return getReport(request).getParam(collection);
		}else{
			ClassMapping mapping = getClassMapping(request, "classNameMaster");
			collection = request.getParameter("collectionMaster");
			if(!StringUtils.isEmpty(collection) && mapping != null){
				String propertyCollection = collection.replace("_", ".");
				return mapping.getParam(propertyCollection); 
			}
		}
		// This is null when there is no flow, report or master collection; otherwise it is the
		// flow step param found above.
		return paramMethod;
	}
}
