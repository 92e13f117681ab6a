/*
 * Struts action that calls a getter on a service class by reflection and stores the result in the
 * request for a later view. It resolves parameter metadata from a class mapping, a flow step or a
 * report. It collects the restriction values whose EDIT access allows them, invokes
 * get<methodName> with those values, and stores either an id-to-property map or a collection under
 * UPDATE_FIELD_VALUES. It returns null, so Struts follows no forward.
 */
package br.com.lantatra.jheat.webcontent.ajax.extensions;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.Updatable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateFieldServlet extends AbstractJHeatAction {
	
	/**
	 * Request attribute keys: the restrictions are read from UPDATE_RESTRICTION_FIELD, which a
	 * caller must set beforehand, and the result is written under UPDATE_FIELD_VALUES.
	 */
	public static final String UPDATE_FIELD_VALUES = "updateField";
	public static final String UPDATE_RESTRICTION_FIELD = "restrictionsField";
	
	@RoleAction("exec")
	public ActionForward loadField(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException, Exception {
		String methodName = request.getParameter("methodName");
		String serviceClass = request.getParameter("serviceClass");
		List<Restriction> restrictions = (List<Restriction>) request.getAttribute(UPDATE_RESTRICTION_FIELD);
		String param = request.getParameter("param");
		// Used later only when "property" is given, to find the class mapping of this parameter's
		// real type.
		AbstractType paramType = getParamType(request, param);
		
		List<Class> parametros = new ArrayList<Class>();
		List<Object> valores = new ArrayList<Object>();
		
		// Types and values are added in pairs at the same position, so the argument list matches
		// the parameter types used in the method lookup. A restriction denied EDIT access
		// contributes neither.
		if (restrictions != null) {
			for (Restriction parametro : restrictions) {
				AbstractType paramRestriction = getParamType(request, parametro.getParamRequestName());
				AccessRestriction restrictionParam = paramRestriction.getAccessRestriction(AccessType.EDIT);
				if (restrictionParam == null || restrictionParam.isAccessible(null, request)) {
					parametros.add(paramRestriction.getRealType());
					valores.add(getValueParamType(paramRestriction, request));
				}
			}
		}
		
		// A new service instance is created on each request, so the class needs an accessible
		// no-argument constructor.
		Object serviceInstance = getClass(serviceClass).newInstance();
		
		// For example, methodName "cities" gives "getCities".
		String methodInvoke = "get" + StringUtils.capitalize(methodName);
		Method method = ReflectionHelper.getMethodInvoke(getClass(serviceClass), methodInvoke, parametros.toArray(new Class[0]));
		Object objReturn = method.invoke(serviceInstance, valores.toArray(new Object[0]));
		
		// A null return leaves UPDATE_FIELD_VALUES unset.
		if (objReturn != null) {
			String property = request.getParameter("property");
			
			if (StringUtils.isNotEmpty(property)) {
				// The id property name comes from the mapping of the param's real type and becomes
				// each map key.
				ClassMapping classMapping = getConfiguration(request).getClassMapping(paramType.getRealType().getName());
				String idName = classMapping.getIdName();
				Map<String, String> valueField = new HashMap<String, String>();
				
				if (Collection.class.isInstance(objReturn)) {
					Collection collection = (Collection) objReturn;
					for (Object object : collection) {
						if (object != null) {
							// Keys and values are turned into text with + "", so null fields
							// become "null". Null elements are skipped, a repeated id overwrites
							// the earlier entry, and HashMap keeps no order.
							valueField.put(ReflectionHelper.getField(object, idName) + "", ReflectionHelper.getField(object, property) + ""); 
						}
					}
				} else {
					valueField.put(ReflectionHelper.getField(objReturn, idName) + "", ReflectionHelper.getField(objReturn, property) + "");
				}
				
				request.setAttribute(UPDATE_FIELD_VALUES, valueField);
			} else {
				// Without a property, the returned objects are copied as they are, and a single
				// object is wrapped in a one-element list.
				Collection valueField = new ArrayList();
				
				if (Collection.class.isInstance(objReturn)) {
					valueField.addAll((Collection) objReturn); 
				} else {
					valueField.add(objReturn);
				}
				
				request.setAttribute(UPDATE_FIELD_VALUES, valueField);
			}
		}
		
		return null;
	}
	
	/**
	 * Wraps ClassNotFoundException in JHeatServiceException, adding the class name to the message.
	 */
	private Class getClass(String className) throws Exception {
		Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		}
		
		return c;
	}
	
	/**
	 * Lookup order: first the class mapping when className is present. If nothing is found, the
	 * flow step when both flowName and step are present, otherwise the report when reportName is
	 * present. Returns null when no source matches.
	 */
	private AbstractType getParamType(HttpServletRequest request, String paramName) throws Exception {
		AbstractType paramType = null;
		String className = request.getParameter("className");
		if (!StringUtils.isEmpty(className)) {
			ClassMapping mapping = getClassMapping(request);
			paramType = mapping.getParam(paramName);
		}
		
		if (paramType == null) {
			String stepName = request.getParameter("step");
			String flowName = request.getParameter("flowName");
			String reportName = request.getParameter("reportName");
			String updateFlowName = request.getParameter("updateParam");
			JHeatConfiguration conf = getConfiguration(request);
			
			if (!StringUtils.isEmpty(flowName) && !StringUtils.isEmpty(stepName)) {
				Flow flow = conf.getFlow(flowName);
				
				if (!StringUtils.isEmpty(updateFlowName)) {
					// updateParam names an UpdateParam of the step, and the requested param is
					// looked up inside it. If that lookup gives null, the step's own param is used
					// instead.
					paramType = flow.getStep(stepName).getParam(updateFlowName);
					paramType = ((UpdateParam)paramType).getParam(paramName);
				}
				
				if (paramType == null) {
					paramType = flow.getStep(stepName).getParam(paramName);	
				}
			} else if (!StringUtils.isEmpty(reportName)) {
				paramType = getReport(request).getParam(paramName);
			}
		}
		
		return paramType;
	}
	
	/**
	 * Returns null for a missing type or denied EDIT access. The checks then run in order: an
	 * UpdateParam is read from the session attribute named after the param, an Updatable from
	 * get(request, 0), and any other type is cast to ServiceParam.
	 */
	private Object getValueParamType(AbstractType paramType, HttpServletRequest request) throws Exception {
		if (paramType == null) {
			return null;
		}
		
		AccessRestriction restrictionParam = paramType.getAccessRestriction(AccessType.EDIT);
		if (restrictionParam != null && !restrictionParam.isAccessible(null, request)) {
			return null;
		}
		
		if (UpdateParam.class.isAssignableFrom(paramType.getClass())) {
			return request.getSession().getAttribute(paramType.getName());
		} else if (Updatable.class.isAssignableFrom(paramType.getClass())) {
			return ((Updatable)paramType).get(request, 0);
		}
		
		return ((ServiceParam)paramType).get(request);
	}
}
