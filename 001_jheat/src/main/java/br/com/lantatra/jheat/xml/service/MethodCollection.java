/*
 * Describes a method used by a collection parameter: its XML element supplies plain params and
 * session params, and an option-method attribute picks INSERT or LISTING. During construction each
 * session param is typed by its own declaration, by the authenticator's getter, or by the return
 * of a step in the owning flow. The stored params are then sorted. getParams does not hand out the
 * stored list: it prepends one param per object set through setObjectCollection and swaps each
 * plain param for the like-named param of the collection's owner.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MethodCollection extends AbstractMethod {

	public static final String PARAM = "param";
	public static final String SESSION_PARAM = "session-param";



	/**
	 * Session-param declarations; process turns each one not already among the stored params into
	 * a Flow.SessionParamImpl.
	 */
	private List<SessionParam> sessionProperties;
	
	private ParamCollection collectionParam;
	private OptionMethodEnum option;
	/**
	 * Objects set from outside; getParams adds one param per entry ahead of the stored ones.
	 */
	private Object[] objectCollection;
	
	
	
	public static enum OptionMethodEnum {
		INSERT,
		LISTING;
	}
	
	public MethodCollection(Element element, ParamCollection collectionParam) {
		super(element);
		this.collectionParam = collectionParam;
		// The attribute is upper-cased, so "insert" selects INSERT; without it LISTING is used,
		// and an unknown value makes valueOf throw IllegalArgumentException.
		this.option = OptionMethodEnum.valueOf(element.attributeValue("option-method", OptionMethodEnum.LISTING.name()).toUpperCase());
		this.setReturm(this.getDefaultReturn());
		// tearDown reads sessionProperties, so it must run after initialize has filled that list.
		this.tearDown();
	}

	private void tearDown() {
		this.process();
		// process appends session params at the end, so the stored params are copied out,
		// re-sorted with the Displayable comparator and written back.
		List<Displayable> params = new ArrayList<Displayable>();
		for (AbstractType param : super.getParams()) {
			params.add((Displayable) param);
		}

		Collections.sort(params,new Displayable.DisplayableComparator());
		super.getParams().clear();
		for (Displayable param : params){
			super.getParams().add((AbstractType)param);
		}
	}

	@SuppressWarnings("unchecked")
	private void process() {
		try{
			Parameterizable parameterizable = this.collectionParam.getParameterizable();
			Flow flow = null;
			
			if (StepMethod.class.isInstance(parameterizable)){
				flow = ((StepMethod) parameterizable).getFlow();
			}else if (UpdateParam.class.isInstance(parameterizable)){
				flow = ((UpdateParam) parameterizable).getStep().getFlow();
			}

			Iterator<SessionParam> sessionParamIterator = this.getSessionProperties().iterator();
			while (sessionParamIterator.hasNext()) {
				SessionParam sessionParam = sessionParamIterator.next();
				// A name already present among the stored params is not added twice.
				if(this.getParam(sessionParam.getName()) != null){
					continue;
				}else if (sessionParam.hasType()) {
					Flow.SessionParamImpl param = new Flow.SessionParamImpl(sessionParam, this.getName()+getName(), sessionParam.getType(), Scope.SESSION);
					super.getParams().add(param);
				}else {
					String type = "";
					Authenticator authenticator = parameterizable.getConfiguration().getAuthenticator();
					if (authenticator != null) {
						SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
						if (sessionProperty != null) {
							String methodName =  "get" + StringUtils.capitalize(sessionParam.getName());
							java.lang.reflect.Method method = authenticator.getKlass().getMethod(methodName);
							type = method.getReturnType().getName();
							Flow.SessionParamImpl param = new Flow.SessionParamImpl(sessionParam, this.getName()+getName(), type, Scope.SESSION);
							super.getParams().add(param);
							continue;
						}
					}

					//Processar Sessions Parameter
					boolean found = false;
					for (Iterator<StepMethod> stepIterator = flow.getSteps().iterator(); stepIterator.hasNext();) {
						StepMethod step = stepIterator.next();
						Return ret = step.getReturn();
						if (ret!=null) {
							if (!ret.equals(Return.VOID)) {
								if (ret.getName().equals(sessionParam.getName())) {
									type = ret.getType().getName();
									// A session-scoped step return maps to SESSION, a
									// request-scoped one to REQUEST, and anything else to USER.
									Scope scope = ((StepReturn)ret).getScope().isSession() ? Scope.SESSION: ((StepReturn)ret).getScope().isRequest()? Scope.REQUEST: Scope.USER;
									Flow.SessionParamImpl param = new Flow.SessionParamImpl(sessionParam, this.getName()+step.getName(), type, scope);
									super.getParams().add(param);
									found = true;
									break;
								}
							}
						}
					}
					// No source gave a type, so construction fails.
					if (!found) {
						throw new JHeatException("Not found session-param '" + sessionParam.getName() + "'");
					}
				}
			}
		} catch (Exception e) {
			// Errors are printed and rethrown as a JHeatException holding only the message.
			e.printStackTrace();
			throw new JHeatException(e.getMessage());
		}
	}

	@Override
	protected Return getDefaultReturn() {
		return Return.VOID;
	}

	@Override
	protected void initialize(Element element) {
		this.sessionProperties = new ArrayList<SessionParam>();
		Iterator<?> iter = element.elementIterator();
		int order = 0;
		while (iter.hasNext()) {
			Element elem = (Element) iter.next();
			// Plain params are stored without an owner; getParams later replaces each with the
			// owner's param of the same name.
			if (elem.getName().equals(PARAM)) {
				super.getParams().add(new StepParam(elem, getName(), null, order++));
			} else if (elem.getName().equals(SESSION_PARAM)) {
				this.sessionProperties.add(new SessionParam(elem, "sessionScope.", order++));
			}
			
		}
	}

	
	public ParamCollection getCollectionParam() {
		return collectionParam;
	}

	public List<SessionParam> getSessionProperties() {
		return sessionProperties;
	}

	public OptionMethodEnum getOption() {
		return option;
	}
	
	public Object[] getObjectCollection() {
		return objectCollection;
	}

	public void setObjectCollection(Object...objects ) {
		this.objectCollection = objects;
	}

	/**
	 * Stored params plus session declarations, sorted by the Displayable comparator into a new
	 * list.
	 */
	public List<br.com.lantatra.jheat.xml.display.Displayable> getDisplayables() {
		List<br.com.lantatra.jheat.xml.display.Displayable> list = new ArrayList<Displayable>();
		list.addAll((Collection<? extends Displayable>) (Collection) super.getParams());
		list.addAll(getSessionProperties());
		Collections.sort(list, new Displayable.DisplayableComparator());
		return list;
	}

	/**
	 * Returns the first session declaration with that name, or null.
	 */
	public SessionParam getSessionParam(String name) {
		for (SessionParam param : getSessionProperties()) {
			if(param.getName().equals(name)){
				return param;
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call. First comes one StepParam per object from
	 * setObjectCollection, built from its decimal hashCode and class name (an Integer 7 gives "7"
	 * and "java.lang.Integer"). Then come the stored params: session params as they are, the rest
	 * resolved by name on the collection's parameterizable. A stored name the owner lacks throws
	 * JHeatException.
	 */
	public List<AbstractType> getParams() {
		List<AbstractType> params = new ArrayList<AbstractType>();

		if(this.getObjectCollection() != null){
			for (Object object : this.objectCollection) {
				params.add(new StepParam(new StringBuilder(String.valueOf(object.hashCode())).toString(), object.getClass().getName()));
			}
		}
		
		for (AbstractType param : super.getParams()) {
			if(Flow.SessionParamImpl.class.isInstance(param)){
				params.add(param);
			}else{
				AbstractType abstractType = collectionParam.getParameterizable().getParam(param.getName());
				if(abstractType != null){
					params.add(abstractType);
				}else{
					throw new JHeatException("Doesn't exist param " + param.getName() + " in request");
				}
			}
		}
		return params;
	}

	/**
	 * Goes through getParams, so it also counts collection objects and can throw when a param
	 * cannot be resolved.
	 */
	public boolean hasParams() {
		return !this.getParams().isEmpty();
	}
	
	/**
	 * Searches only the stored params, not the objects or resolved params that getParams returns;
	 * null if absent.
	 */
	public AbstractType getParam(String paramName) {
		for (AbstractType param : super.getParams()) {
			if (param.getName().equals(paramName)){
				return param;
			}
		}
		return null;
	}
}
