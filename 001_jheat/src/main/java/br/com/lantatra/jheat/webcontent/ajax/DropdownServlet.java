/*
 * Answers an AJAX dropdown request with an XML list of options that depend on the value chosen in
 * another field. getXmlContent reads the request, prepares a JHeatAjaxXmlBuilder, and takes one of
 * two paths. Without a serviceClass parameter, findByMolecular loads the depended-on entity by id
 * and queries the target class through getResult. With one, findByMethod reflectively calls a
 * getter on the configured service class and renders its Collection or Map. Both paths find the
 * configured parameter definition through getParamType, which follows the flow, step, report or
 * method mapping named in the request.
 */
package br.com.lantatra.jheat.webcontent.ajax;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.JHeatAjaxXmlBuilder;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.paramtype.DropDown;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;
import br.com.lantatra.jheat.xml.updatetype.UpdateSelectProperty;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.SearchAgent;
import br.com.lantatra.molecular.parameter.Equals;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;

public class DropdownServlet extends JHeatAutocompleteServlet {

    private static final long 	serialVersionUID = 244149700737247622L;
	
    @Override
	public String getXmlContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// The counter goes up before any lookup, and the finally block brings it back down even
    	// when a lookup or query throws.
    	HibernateUtil.incrementNumberRequests();
    	try {
	    	String dependsName = request.getParameter("dependsName");
	    	String target = request.getParameter("target");
		    String serviceClass = request.getParameter("serviceClass");
		    String currentValue = request.getParameter("currentValue");
			
		    JHeatAjaxXmlBuilder xmlBuilder = new JHeatAjaxXmlBuilder();
		    xmlBuilder.setCurrentValue(currentValue);
		    // Boolean.valueOf is false for null and for any text other than "true" in any case, so
		    // the empty entry, with value "-1", is added only on an explicit "true".
		    if (Boolean.valueOf(request.getParameter("nullOption"))) {
		        xmlBuilder.setItemVazio(request.getParameter("nullDescription"), "-1", true);
		    }
		    // The serviceClass parameter only chooses the path; findByMethod replaces its value
		    // with the service class configured on the DropDown.
		    if (serviceClass == null){
		        this.findByMolecular(request, dependsName, target, xmlBuilder);
		    } else {
		        this.findByMethod(request, dependsName, target, serviceClass, xmlBuilder); 
		    } 
		    
		    return xmlBuilder.toString();
    	} finally {
    		HibernateUtil.decrementNumberRequests();
    	}
	}
	
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void findByMolecular(HttpServletRequest request, String dependsName, String target, JHeatAjaxXmlBuilder xmlBuilder) throws Exception {
        // dependsName must be a numeric id, since new Long throws NumberFormatException otherwise,
        // and on this path that exception leaves getXmlContent.
        ClassMapping dependsClassMapping = this.getClassMapping(request, "dependsType");
        Object object = ImplDAO.findById(new Long(dependsName), dependsClassMapping.getKlass());
        
        Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();
        // For example, dependsSearch "state" with the entity of id 7 keeps only target rows whose
        // state property equals that entity.
        parameterCollection.add(new Equals(request.getParameter("dependsSearch"), object));
        
        ClassMapping targetClassMapping = this.getClassMapping(request, "targetType");
        AbstractType type = this.getParamType(request);
        // Only a Condition adds more filters, and only when it or the mapping of its type declares
        // restrictions; their values are read from the request.
        if (Condition.class.isAssignableFrom(type.getClass())){
            Condition select = (Condition) type;
            ClassMapping mapping = this.getConfiguration(request).getClassMapping(type.getType().getName());
            if (select.hasRestrictions() || mapping.hasRestrictions()) {
                parameterCollection.addAll(select.getParametersRestrictions(request));
            }
        } 
        
        this.getResult(xmlBuilder, target, targetClassMapping, parameterCollection);
    }
    
    /**
     * A method is taken from the class mapping named by methodMapping when both methodName and
     * methodMapping are sent, otherwise from the step of the named flow. Its parameter is looked
     * up by paramName, then by selectparam. An UpdateParam is unwrapped to its nested parameter
     * named by selectparam, taken from an UpdateInsert collection when updateCollection is sent.
     * Without a method, the report's selectparam is used, and with none of these parameters the
     * result is null.
     */
    private AbstractType getParamType(HttpServletRequest request) throws Exception {
        String param = (String) request.getParameter("paramName");
        String step = (String) request.getParameter("step");
        String selectParam = request.getParameter("selectparam");
        String flowName = request.getParameter("flowName");
        String reportName = request.getParameter("reportName");
        String methodName = request.getParameter("methodName");
        String methodMapping = request.getParameter("methodMapping");
        AbstractType paramMethod = null;
        AbstractMethod method = null;
        JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
        if (methodName != null && methodMapping != null) {
            method = getClassMapping(request, "methodMapping").getMethod(methodName);
        } else {
            if (flowName != null && step != null) {
                Flow flow = configuration.getFlow(flowName); 
                method = flow.getStep(step);
            }
        } 
        if (method != null) {    
            paramMethod = method.getParam(param);
            if (paramMethod == null) {
                // The fallback by selectparam is returned as found, without the UpdateParam
                // unwrapping below.
                return method.getParam(selectParam);
            } else {
                if (UpdateParam.class.isAssignableFrom(paramMethod.getClass())) {    
                    UpdateParam update = (UpdateParam) paramMethod;

                    String paramCollection = request.getParameter("updateCollection");
                    if (paramCollection != null) {  
                        ParamType<ParamCollection> paramType = ((UpdateCollection) update.getParam(paramCollection)).getParamType();
                        // For any other collection param type, paramMethod stays the UpdateParam
                        // itself.
                        if (UpdateInsert.class.isAssignableFrom(paramType.getClass())) {
                            paramMethod = ((UpdateInsert) paramType).getParam(selectParam);
                        }
                    } else {
                        paramMethod = update.getParam(selectParam);
                    }
                }
            }
        } else {
            if (reportName != null) {
                paramMethod = getReport(request).getParam(selectParam); 
            }
        }
        return paramMethod;
    }
    
    
    /**
     * Builds the call arguments in order: first the depended-on value, declared with the class
     * named by dependsType, then one typed value for each restriction that yields a pair. It then
     * invokes "get" plus the capitalized methodName on the service class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void findByMethod(HttpServletRequest request, String dependsName, String target, String serviceClass, JHeatAjaxXmlBuilder xmlBuilder) throws Exception, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        try {
            Parameterizable parameterizable = null;
            List<Restriction> restrictions = null;
            AbstractType type = this.getParamType(request);
            Object objectValue = this.getObjectValue(request, dependsName, type);
            
            // Any type that is not a SelectParam is cast to UpdateSelectProperty; a
            // ClassCastException there lands in the outer catch, leaving the builder with at most
            // the empty entry.
            if (SelectParam.class.isInstance(type)) {
                SelectParam selectParam = (SelectParam) type;
                parameterizable = selectParam.getParameterizable();
                restrictions = selectParam.getRestrictions();
                serviceClass = ((DropDown) selectParam.getParamType()).getServiceClass().getName();
            } else {
                UpdateSelectProperty updateSelect = (UpdateSelectProperty) type;
                parameterizable = updateSelect.getUpdate();
                restrictions = updateSelect.getRestrictions();
                serviceClass = ((DropDown) updateSelect.getParamType()).getServiceClass().getName();
            }
            
            List<Class> parametersClass = new ArrayList<Class>();
            List<Object> parameterValues = new ArrayList<Object>();
            // The declared first parameter type comes from dependsType, not from the runtime class
            // of objectValue.
            parametersClass.add(getClass(request.getParameter("dependsType")));
            parameterValues.add(objectValue);
            Object serviceObject = null;
            try {
                // If instantiation fails, serviceObject stays null, and Method.invoke on a null
                // target only succeeds for a static getter.
                serviceObject = getClass(serviceClass).newInstance();
            } catch (Exception e) {
            }
    
            for (Restriction parametro:restrictions) {       
                // Each restriction gives a {Class, value} pair or null; a null adds no argument,
                // so the getter's signature must match only the pairs returned.
                Object[] paramsTypeVal = parametro.getValueParameter(type.getType(), parameterizable, request);
                if (paramsTypeVal != null) {
                    parametersClass.add((Class) paramsTypeVal[0]);
                    parameterValues.add(paramsTypeVal[1]);
                }
            }
            String requestMethodName = request.getParameter("methodName");
            
            // For example, methodName "cities" becomes "getCities"; capitalize changes only the
            // first character.
            String methodName = new StringBuilder("get").append(StringUtils.capitalize(requestMethodName)).toString();
            Method method = ReflectionHelper.getMethodInvoke(getClass(serviceClass), methodName , 
                                        										parametersClass.toArray(new Class[0]));
            Object collection = method.invoke(serviceObject, parameterValues.toArray(new Object[0]));
            
            Collection resultado;
            ClassMapping targetClassMapping;
            // A null return adds no items.
            if (collection != null) {
                try {
                    // Elements of a Collection are rendered by the target property and the id of
                    // the targetType mapping. Any other type throws JHeatServiceException, which
                    // the catch below uses to try the Map shape.
                    if (collection instanceof Collection) {
                        resultado = (Collection) collection;
                        targetClassMapping = this.getClassMapping(request, "targetType");
                        if (resultado.size() > 0) {
                            xmlBuilder.addItems(resultado, target, targetClassMapping.getIdName(), true);
                        }
                    } else {
                        throw new JHeatServiceException(new StringBuilder("Return of Method ").append(methodName).append(" not is Collection.").toString());
                    }
                } catch (JHeatServiceException e) {
                    // not a collection: fall back to a map of key -> description
                    if (collection instanceof Map) {
                        Map resultado2 = (Map) collection;
                        List<Object[]> objects = new ArrayList<Object[]>(resultado2.size());
                        
                        // Each entry becomes {value, key}, so a map of 3 to "North" yields the
                        // pair {"North", 3}.
                        for(Object key:resultado2.keySet()){
                            Object[] arrayObject = new Object[2];
                            arrayObject[0] = resultado2.get(key);
                            arrayObject[1] = key;
                            objects.add(arrayObject);
                        }
                        // An empty map adds no items.
                        if (objects.size() > 0) {
                            xmlBuilder.addItems(objects, true);
                        } else {
                            e.printStackTrace();
                        }
                    } else {
                        // Neither a Collection nor a Map: this exception reaches the outer catch.
                        throw new JHeatServiceException(new StringBuilder("Return of Method ").append(methodName).append(" not is Map.").toString());
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions on this path are printed and not rethrown, so getXmlContent still returns
            // whatever XML the builder holds.
            e.printStackTrace();
        }
    }
    
    /**
     * First tries to load an entity of the dependsType class by the id in dependsName. If that
     * throws for any reason, such as a non-numeric id, the value is found through the
     * configuration instead. The DropDown of the given type names a dependsProperty, and that
     * property's parameter definition is looked up in the update, the flow step or the report.
     * That parameter's own param type then reads the value from the request.
     */
    private Object getObjectValue(HttpServletRequest request, String dependsName, AbstractType type) throws Exception {
        Object objectValue = null;
        Class ownerClass = null;
        boolean paramUpdate = false;
        
        try {
            ClassMapping dependsClassMapping = this.getClassMapping(request, "dependsType");
            objectValue = ImplDAO.findById(new Long(dependsName), dependsClassMapping.getKlass());
        } catch (Exception e) {
            // not a mapped entity id: resolve the value through the depended-on parameter
            ParamType<Selectable> paramType = null;
            if (SelectParam.class.isInstance(type)) {
                SelectParam selectParam = (SelectParam) type;
                ownerClass = selectParam.getType();
                paramType = selectParam.getParamType();
            } else {
                UpdateSelectProperty updateSelect = (UpdateSelectProperty) type;
                paramType = updateSelect.getParamType();
                ownerClass = updateSelect.getType();
                paramUpdate = true;
            }
    
            JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
            String flowName = request.getParameter("flowName");
            String reportName = request.getParameter("reportName");
            String step = request.getParameter("step");
            
            DropDown dropDown = (DropDown) paramType;
            try {
                // The DropDown's property-mapping flag is set to false when the owner class lookup
                // returns normally and to true when it throws.
                configuration.getClassMapping(ownerClass.getName()); 
                dropDown.setPropertyMapping(false);
            } catch (Exception x) {
                dropDown.setPropertyMapping(true);
            }
            String dependsProperty = dropDown.getDependsProperty().getName();
            
            // Inside a flow, an UpdateSelectProperty looks up the depended-on parameter in its own
            // update and a SelectParam in the step; outside a flow, the report named by reportName
            // is used.
            if (flowName != null && step != null) {
                Flow flow = configuration.getFlow(flowName);
                if (paramUpdate) {
                    type = ((UpdateSelectProperty) type).getUpdate().getParam(dependsProperty);     
                } else {
                    type = flow.getStep(step).getParam(dependsProperty);    
                }
            } else {
                type = configuration.getReport(reportName).getParam(dependsProperty);
            }
            if (SelectParam.class.isInstance(type)) {
                SelectParam selectParam = (SelectParam) type;
                paramType = selectParam.getParamType();
            } else {
                UpdateSelectProperty updateSelect = (UpdateSelectProperty) type;
                paramType = updateSelect.getParamType();
            }
            // The depended-on parameter's param type reads its value from the request, so the
            // value takes that parameter's type.
            objectValue = paramType.get(type, request);
        }
        return objectValue;
    }
    
    /**
     * Every parameter is added to one SearchAgent, which builds a single Criteria on the mapped
     * class. Each row is rendered by propertyName and the mapping's id name, and an empty list
     * adds nothing.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void getResult(JHeatAjaxXmlBuilder xmlBuilder, String propertyName, ClassMapping classMapping, Collection<ParameterInterface> parameterCollection) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    	
        SearchAgent sa = new SearchAgent();

        for(ParameterInterface parameterRestriction : parameterCollection) {
        	sa.addParameter(parameterRestriction);
		}

        Criteria criteria = sa.createCriteriaFor(classMapping.getKlass());
        List itemList = criteria.list();
        if (itemList.size() > 0) {
            xmlBuilder.addItems(itemList, propertyName, classMapping.getIdName(), true);  
        }
    }
    
}
