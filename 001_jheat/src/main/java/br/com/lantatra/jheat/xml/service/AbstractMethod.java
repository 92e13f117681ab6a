/*
 * Base for service methods defined in XML: it reads a name, display name, return and param list,
 * then invokes the matching Java method on a target object by reflection. Construction from an
 * element parses the return and params and computes a discriminator, a string that summarizes the
 * param count and param type names. invoke checks the given arguments against the params visible
 * for EDIT access and builds the parameter class list from the same params. It then finds the
 * method by name and those classes, checks the declared return type against the real one and calls
 * it. Subclasses supply the default return used when the XML has no return element.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.entity.AbstractMapping;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.validator.Validator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class AbstractMethod implements MethodAcessor {
	
	public static final String INCLUDE = "include";
	public static final Object[] NO_PARAM = new Object[]{};

	private String name;
	private String displayName;
	private String discriminator;
	private List<AbstractType> params;
	/**
	 * Declared return, taken from the return element or from getDefaultReturn; invoke reads it for
	 * the return type check.
	 */
	private Return returm;
	protected List<Validator> inputValidators;
	protected List<Validator> outputValidators;
	private int maximumNumberElementsInline;

	protected AbstractMethod(String name) {
		super();
		this.name = name;
		this.params = new ArrayList<AbstractType>();
	}
	
	public AbstractMethod(Element method) {
		this(method.attributeValue("name"));
		this.displayName = AbstractMapping.getAttributeValue(method, "display-name", "");
		this.initialize(method);
	}
	
	/**
	 * Inicializa o MethodNav em seu elemento xml
	 */
	@SuppressWarnings("unchecked")
	protected void initialize(Element method) {
		Element element = method.element("return");
		// getDefaultReturn is called from the constructor chain, so a subclass implementation runs
		// before that subclass's own fields are set.
		this.returm = element != null ? new Return(element) : this.getDefaultReturn();
		
		// On this early exit updateDiscriminator is not called, so discriminator stays null.
		List params = method.elements("param");
		if(params == null) {
			return;
		}
		
		//Processa os params
		for(Object obj : params) {
			Element param = (Element) obj;
			
			Param p = new Param(param);
			this.params.add(p);
		}
		
		this.updateDiscriminator();
	}
	
	/**
	 * Retorna o valor default do tipo de retorno
	 */
	protected abstract Return getDefaultReturn();
	
	/**
	 * Must be called again after params change, for example after setParams, since the
	 * discriminator is stored rather than computed on each read.
	 */
	public void updateDiscriminator() {
		this.discriminator = this.evaluateDiscriminator();
	}

	protected void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public void setParams(List<AbstractType> params) {
		this.params = params;
	}

	public void setReturm(Return returm) {
		this.returm = returm;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDiscriminator() {
		return this.discriminator;
	}

	/**
	 * @return the params
	 */
	public List<AbstractType> getParams() {
		return params;
	}
	
	public List<Validator> getInputValidators() {
		return this.inputValidators;
	}
	
	public List<Validator> getOutputValidators() {
		return this.outputValidators;
	}
	
	/**
	 * Keeps params that have no EDIT restriction or whose EDIT restriction accepts the request; a
	 * restriction that throws InvalidPropertyValueException leaves the param out.
	 */
	public List<AbstractType> getParams(AccessType type, HttpServletRequest request) {
		List<AbstractType> paramsAccess = new ArrayList<AbstractType>();
		for(AbstractType p: this.getParams()){
			AccessRestriction restriction = p.getAccessRestriction(AccessType.EDIT);
			if(restriction != null){
				try {
					if(restriction.isAccessible(null, request)){
						paramsAccess.add(p);
					}	
				} catch (InvalidPropertyValueException e) {
					e.printStackTrace();
				}
			}else{
				paramsAccess.add(p);
			}
		}
		
		return paramsAccess;
	}
	
	/**
	 * Linear search by name; returns the first match or null.
	 */
	public AbstractType getParam(String nameParam) {
		for(AbstractType a: this.getParams()){
			if(a.getName().equals(nameParam)){
				return a;
			}
		}
		
		return null;
	}
	
	public boolean hasParams() {
		if(this.params.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public Return getReturn(){
		return this.returm;
	}
	
	@Override
	public String toString() {
		return this.getName();
	}
	
	/**
	 * With no params the result is empty. Otherwise it is "PC" + count + "_" + a hash of the param
	 * type names padded to at least nine digits; for example, a sum of 12345 over two params gives
	 * "PC2_000012345".
	 */
	protected String evaluateDiscriminator() {
		
		if(!this.hasParams()) {
			return "";
		}
		
		StringBuilder discriminator = new StringBuilder();
		
		//Obtém a quantidade de parametros
		String paramLength = "PC"+this.params.size()+"_";
		discriminator.append(paramLength);
		
		//Computa todo o hash de todos os parametros
		long hash = 0L;
		
		for(AbstractType type : this.params) {
			final int temp = type.getType().getName().hashCode();
			// The running sum is also the shift distance, and since temp is an int only its low
			// five bits count; the first type adds its hash code unshifted, and each later term
			// depends on the order of params.
			hash += (temp >>> hash);
		}
		
		//Completa o hash com zeros à esquerda até 9 dígitos
		String hashcode = StringUtils.leftPad(""+Math.abs(hash), 9, '0'); // no "-": the discriminator ends up in EL names
		
		discriminator.append(hashcode);
		return discriminator.toString();
	}
	
	/**
	 * Verifica se os parametros de definição são compativeis com os parametros verdadeiros recebidos
	 * @param params
	 */
	private boolean isValideParams(Object[] params, HttpServletRequest request) {
		
		// Arguments are matched by position against the EDIT-accessible params only, so the caller
		// must pass exactly that many values in the same order.
		List<AbstractType> paramsMethod = this.getParams(AccessType.EDIT, request);
		
		if(paramsMethod.size() != params.length) {
			return false;
		}
		
		int count = 0;
		for(AbstractType type: paramsMethod) {
			Object param = params[count++];
			
			if(param == null) { //Não consegue identificar o tipo de classe do parametro valor null
				continue;
			}
			
			final Class klass = param.getClass();
 			Class thisClass	= type.getRealType();
			
 			// When the param names a property, the argument must match the property class instead
 			// of the param type.
 			if(type.hasProperty()) {
				thisClass = type.getPropertyKlass();
			}
			
			if(!thisClass.equals(klass) && !thisClass.isAssignableFrom(klass)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the method from object
	 * @param object
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws ClassNotFoundException 
	 */
	private java.lang.reflect.Method getMethodFrom(Object object, Object[] params, HttpServletRequest request) throws SecurityException, NoSuchMethodException, ClassNotFoundException {
		
		if(!this.isValideParams(params, request)) {
			throw new IllegalArgumentException("Incompatible params " + Arrays.toString(params) +" with definitions params in "+this.getName());
		}
		
		List<AbstractType> paramsMethod	= this.getParams(AccessType.EDIT, request);
		
		//Obtém as classes
		Class[] paramClass = new Class[paramsMethod.size()];
		for(int i=0; i<paramsMethod.size(); i++) {
			AbstractType param = paramsMethod.get(i);
			
			Class thisClass = param.getRealType();
			
			if(param.hasProperty()) {
				thisClass = param.getPropertyKlass();
			}
			
			paramClass[i] = thisClass;
		}
		
		return ReflectionHelper.getMethodInvoke(object, this.name, paramClass);
	}
	
	/**
	 * Invoke the method with params
	 * @param object
	 * @param params
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 * @throws ClassNotFoundException 
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 */
	
	public Object invoke(Object object, Object[] params, HttpServletRequest request) 
	throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		java.lang.reflect.Method method = this.getMethodFrom(object, params, request);
		
		if(method == null) {
			throw new JHeatException("The method "+this.name+Arrays.toString(params)+" wasn't found in "+object.getClass().getName());
		}
		
		//O melhor aqui é comparar que há compatibilidade
		if(!returm.getType().equals(Void.class) && !returm.getType().equals(method.getReturnType())) {
			//Retorna o tipo de retorno que for compatível
			if(!method.getReturnType().isAssignableFrom(returm.getType())) {
				throw new JHeatServiceException("Incompatible types " + this.getReturn().getType() +" : "+method.getReturnType());
			}
		}
		
		return method.invoke(object, params);
	}

	/**
	 * Always null in this base class.
	 */
	public SessionParam getSessionParam(String name) {
		return null;
	}

	public int getMaximumNumberElementsInline() {
		return maximumNumberElementsInline;
	}

	public void setMaximumNumberElementsInline(int maximumNumberElementsInline) {
		this.maximumNumberElementsInline = maximumNumberElementsInline;
	}
}
