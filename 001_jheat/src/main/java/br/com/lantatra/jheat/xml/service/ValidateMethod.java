/*
 * Holds a validate method of a mapped class and, once constructed, resolves each of its session
 * params against the configured authenticator. Each match adds a session-scoped param typed by the
 * authenticator's getter. Its default return type is boolean.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.Flow;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ValidateMethod extends FilterMethod{
	
	private ClassMapping classMapping;
	
	public ValidateMethod(Element element, ClassMapping classMapping, JHeatConfiguration configuration) {
		super(element, configuration);
		this.classMapping = classMapping;
		check(configuration);
	}
	
	public ClassMapping getClassMapping(){
		return classMapping;
	}

	@Override
	protected void check(JHeatConfiguration configuration) {
		// classMapping is null until the constructor assigns it, so a call made before that
		// returns without checking; the constructor then calls check itself.
		if(this.classMapping == null){
			return;
		}
		try {
			for(SessionParam sessionParam : this.getSessionParams()){
				Authenticator authenticator = configuration.getAuthenticator();
				if(authenticator != null){
					SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
					if(sessionProperty != null){
						// Example: a session param named user is resolved through getUser(), and
						// that getter's return class name becomes the param type. A missing
						// authenticator, session property or getter ends in JHeatException, and
						// every failure is rewrapped with its message.
						Method method = authenticator.getKlass().getMethod("get" + StringUtils.capitalize(sessionParam.getName()));
						String type = method.getReturnType().getName();
						Flow.SessionParamImpl sessionParamImpl = new Flow.SessionParamImpl(sessionParam, type, Scope.SESSION);
						this.getParams().add(sessionParamImpl);
						continue;
					}
				}
				throw new JHeatException("Session-param '" + sessionParam.getName() +
						"' of the validate-method of the class " + this.getClassMapping().getName() 
						+ " not found in authenticator.");
			}
		} catch (Exception e) {
			throw new JHeatException(e.getMessage(), e);
		}
	}

	@Override
	protected Return getDefaultReturn() {
		return Return.BOOLEAN;
	}
}
