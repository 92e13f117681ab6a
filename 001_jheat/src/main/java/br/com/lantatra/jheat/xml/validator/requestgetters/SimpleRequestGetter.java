/*
 * Resolves a plain parameter value from the session or the request, depending on the kind of
 * parameter and the action handling it. Session parameters come straight from a session attribute.
 * For service actions the action supplies the value, and for CRUD actions the raw request value is
 * parsed by the type of the mapped property.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.webcontent.controller.AbstractCRUDJHeatAction;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.webcontent.controller.JHeatServiceAction;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.validator.ClassMappingValidatorParam;
import br.com.lantatra.jheat.xml.validator.ValidateParam;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class SimpleRequestGetter implements RequestGetterInterface {
	@Override
	public Object getArgument(HttpServletRequest request, ValidateParam vParam, AbstractJHeatAction service) throws Exception {
		Object parametro = null;
		
		if (SessionParam.class.isInstance(vParam.getParam())){
			SessionParam param = (SessionParam) vParam.getParam();
			return request.getSession().getAttribute(param.getName());
		}
		
		// Any non-session parameter must be an AbstractType, or this cast throws
		// ClassCastException.
		AbstractType p = (AbstractType) vParam.getParam();
		if (service != null) {
			//Se for um "componente" de serviço
			if (service instanceof JHeatServiceAction) {
				JHeatServiceAction servico = (JHeatServiceAction) service;
				parametro = servico.getMethodParam(request, p);
			}
			//Se for um componente CRUD
			else if (service instanceof AbstractCRUDJHeatAction) {
				parametro = AbstractJHeatAction.getParameter(request, p.getName(), false);
				// The lookup with false is tried first, and the one with true only when that gives
				// null.
				if(parametro == null){
					parametro = AbstractJHeatAction.getParameter(request, p.getName(), true);
				}
				// Blank values become null instead of being parsed; the cast below needs a
				// ClassMappingValidatorParam. A null action, or one of neither kind, also leaves
				// the result null.
				if(parametro != null && !StringUtils.isEmpty(parametro.toString())){
					//tratando o caso de parametro com um "tipo" diferente do primitivo
					MappingProperty property = ((ClassMappingValidatorParam) p).getClassMapping().getProperty(p.getName());
					parametro = property.getPropertyType().parse(parametro.toString());
				}
				else{
					parametro = null;
				}
			}
		}
		return parametro;
	}
}
