/*
 * Reads the method element's session-param children into SessionParam objects, using the prefix
 * "sessionScope." and an order counter that starts at 0. The constructor then checks each one
 * against the configuration's authenticator. Each param the authenticator knows is added to the
 * method's params as a session-scoped parameter, typed by the return type of the matching getter
 * on the authenticator class.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.Flow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FilterMethod extends AbstractMethod{
	
	private List<SessionParam> sessionProperties = new ArrayList<SessionParam>();
	
	@SuppressWarnings("unchecked")
	public FilterMethod(Element element, JHeatConfiguration configuration) {
		super(element);
		List<Element> listComponents = element.elements("session-param");
		int order = 0;
		for (Element method : listComponents){
			sessionProperties.add(new SessionParam(method, "sessionScope.", order++));
		}
		check(configuration);
	}
	
	public List<SessionParam> getSessionParams() {
		return sessionProperties;
	}

	/**
	 * With no authenticator, or a name it does not know, the first session-param throws. For the
	 * name "userId", the getter looked up is getUserId.
	 */
	protected void check(JHeatConfiguration configuration) {
		try{
			for (SessionParam sessionParam : sessionProperties) {
				Authenticator authenticator = configuration.getAuthenticator();
				SessionProperty sessionProperty = null;
				if(authenticator != null){
					sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
				}
				if(sessionProperty != null){
					java.lang.reflect.Method method = authenticator.getKlass().getMethod("get" + StringUtils.capitalize(sessionParam.getName()));
					String returnType = method.getReturnType().getName();
					Flow.SessionParamImpl sessionParamImpl = new Flow.SessionParamImpl(sessionParam, returnType, Scope.SESSION);
					this.getParams().add(sessionParamImpl);
				}else{
					throw new JHeatException("Session-param '" + sessionParam.getName() + "' of the method " + this.getName() + " not found in flow.");
				}
			}
		}catch(Exception e){
			// Every failure is wrapped again, including the JHeatException thrown above and
			// NoSuchMethodException from a missing getter. The message is kept.
			throw new JHeatException(e.getMessage(), e);
		}
	}

	@Override
	protected Return getDefaultReturn() {
		return Return.VOID;
	}
	
}
