/*
 * Builds a validator method from a dom4j element, checking it against the service method supplied
 * by the owning Validator. initialize walks the child elements in document order and sorts them by
 * tag name. Each param, session-param, return-param or co-param adds a Param to this method's own
 * parameter list and a ValidateParam to MParams under the next value of the order counter.
 * getParametrosOrdenados later reads MParams back by those keys in that same order. The
 * retornoAdicionado flag records whether a return value was already registered, so that an output
 * validator gets its default return parameter at most once.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Param;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SessionParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class MethodValidator extends AbstractMethod{

	private static final String PARAM = "param";
	private static final String SESSION_PARAM = "session-param";
	private static final String CO_PARAM = "co-param";
	private static final String ELEMENT = "element";
	private static final String RETURN_PARAM = "return-param";
	private static final String DISPLAY_NAME = "display-name";
	private static final String PROPERTY = "property";
	private static final String PROPERTY_TYPE = "property-type";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String OPERATION = "operation";
	private static final String ELEMENT_TYPE = "element-type";
	/**
	 * Keys are 0, 1, 2 and so on, given out by addParametro in insertion order, so they stay
	 * contiguous; getParametrosOrdenados depends on that.
	 */
	private HashMap<Integer, ValidateParam> MParams;
	/**
	 * The service method being validated, taken from the Validator. Parameter names from the XML
	 * are looked up here, not in this object's own list.
	 */
	private AbstractMethod metodo;
	/**
	 * Counter for the next MParams key; initialize resets it to 0 before reading any child.
	 */
	private Integer order;
	private Boolean retornoAdicionado;
	private Validator validator;
	private String klass;
	
	
	/**
	 * validator and metodo are assigned before initialize runs, because initialize reads both
	 * through getValidator and getMethod.
	 */
	public MethodValidator(Element element, Validator valid, int order) {
		super(element.attributeValue(NAME));
		this.MParams = new HashMap<Integer, ValidateParam>();
		this.validator = valid;
		this.metodo = valid.getMethod();
		retornoAdicionado = false;
		this.initialize(element);
	}
	
	/**
	 * Same as the other constructor, but also stores k, the class name that addReturnParam uses as
	 * the return Param's type for class-mapping validators.
	 */
	public MethodValidator(Element element, Validator valid, int order, String k) {
		super(element.attributeValue(NAME));
		this.klass = k;
		this.MParams = new HashMap<Integer, ValidateParam>();
		this.validator = valid;
		this.metodo = valid.getMethod();
		retornoAdicionado = false;
		this.initialize(element);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void initialize(Element element) {
		Iterator<Element> iter = element.elementIterator();
		order = 0;
		while (iter.hasNext()) {
			Element child = (Element) iter.next();
			String nome = child.getName();
			if (nome.equals(PARAM))
				captureParam(child);
			else if (nome.equals(SESSION_PARAM))
				captureSessionParam(child);
			else if (nome.equals(RETURN_PARAM)){
				// Only the first return-param of an output class-mapping validator is read as a
				// property return. Any later one, and every return-param on other validators, is
				// handled like a session-param.
				if (this.getValidator().isOutputValidator() && !this.getRetornoAdicionado() && validator.isClassMappingValidator()){
					addReturnPropertyParam(child);
					this.setRetornoAdicionado(true);
				}else{
					captureSessionParam(child);
					this.setRetornoAdicionado(true);
				}
			}
			else if (nome.equals(CO_PARAM)){
				this.processCoParam(child);
				this.setRetornoAdicionado(true);
			}
		}
		// An output validator with no return-param and no co-param still registers the wrapped
		// method's return, through addReturnParam.
		if (this.getValidator().isOutputValidator() && !this.getRetornoAdicionado())
			addReturnParam();
		// If no return was set while reading, the method falls back to VOID through
		// getDefaultReturn.
		if (getReturn() == null) // define retorno default
			super.setReturm(getDefaultReturn());
	}
	
	
	private void addParametro(ValidateParam param) {
		if (param != null) {
			// Post-increment: with three accepted params the keys become 0, 1, 2 and order ends at
			// 3. A null param takes no key.
			MParams.put(this.order++, param); // Adiciona Paramentro
		}
	}
	
	private void adicionaValidateParam(Object param, Element child){
		this.adicionaValidateParam(param, child, false);
	}
	
	private void adicionaValidateParam(Object param, Element child, boolean isUpdate) {
		String property = child.attributeValue(PROPERTY);
		String dname = child.attributeValue(DISPLAY_NAME);
		this.adicionaValidateParam(param, property, dname, isUpdate);
	}
	
	private void adicionaValidateParam(Object param, String property, String disName){
		this.adicionaValidateParam(param, property, disName, false);
	}
	
	private void adicionaValidateParam(Object param, String property, String disName, boolean isUpdate){
		ValidateParam validP =  new ValidateParam(param, disName, property);
		addParametro(validP);
		// Setting update after insertion still affects the stored entry, because the map holds the
		// same object. When true, setUpdate also swaps in the update getter.
		validP.setUpdate(isUpdate);
	}
	
	private void substituteParam(int pos, AbstractType param) {
		getParams().set(pos, param);
	}
	
	/**
	 * Uses the session param already declared on the wrapped method, or else builds one from name,
	 * display-name and operation. Its type is taken from type, or from property-type when type is
	 * missing.
	 */
	private void captureSessionParam(Element element) {
		String nome = element.attributeValue(NAME);
		String displayName = element.attributeValue(DISPLAY_NAME);
		String operation = element.attributeValue(OPERATION);
		SessionParam param = this.getMethod().getSessionParam(nome);
		if (param == null) {
			String type = element.attributeValue(TYPE);
			if (type == null)
				type = element.attributeValue(PROPERTY_TYPE);
			param = new SessionParam(nome, displayName, operation);
			param.setType(type);
		}
		Param p =null;
		// addNewPropertyParam throws when there is no property attribute or no property-type. The
		// catch then adds a plain Param under the session name, copying the session param's access
		// restrictions.
		try {
			p = this.addNewPropertyParam(element);
		} catch (Exception e) {
			p = new Param(nome, param.getType());
			if (p.getAccessRestrictions() == null)
				p.setAccessRestrictions(new ArrayList<AccessRestriction>());
			if (param.getAccessRestrictions() != null)
				p.getAccessRestrictions().addAll(param.getAccessRestrictions());
			getParams().add(p);
		}finally{
			// Runs on both paths, so every session-param gets exactly one MParams entry.
			this.adicionaValidateParam(param, element);			
		}
	}
	
	/**
	 * The name must exist among the wrapped method's params, or a JHeatException is thrown. Params
	 * of an UpdateParamDecorator are flagged as updates.
	 */
	private void captureParam(Element element) {
		String nome = element.attributeValue(NAME);
		String displayName = element.attributeValue(DISPLAY_NAME);
		AbstractType param = this.getMethod().getParam(nome);
		boolean isUpdate = false;
		Param p =null;
		if (param != null) {
			Class type = null;
			if (UpdateParamDecorator.class.isInstance(this.getMethod())){
				isUpdate = true;
			}
			type = param.getRealType();
			try {
				p = this.addNewPropertyParam(element);
			} catch (Exception e) {
				p = new Param(nome, type);
				p.setAccessRestrictions(param.getAccessRestrictions());
				p.setDisplayName(displayName);
				getParams().add(p);
				// The return inside catch still runs the finally block, so the ValidateParam is
				// registered on this path too.
				return;
			}finally{
				this.adicionaValidateParam(param, element, isUpdate);				
			}
		} else 
			throw new JHeatException("Not found param " + nome + " in " + this.getMethod().getName());
	}
	
	@SuppressWarnings("unchecked")
	public Param addNewPropertyParam(Element element) throws Exception {
		String property = element.attributeValue(PROPERTY);
		String nome = element.attributeValue(NAME);
		if (property != null) {
			String type = element.attributeValue(PROPERTY_TYPE);
			if (type == null){
				throw new Exception("O elemento 'property-type' deve ser informado para o parametro +'"+nome+"'.");
			}
			Param param = new Param(property, type);
			getParams().add(param);
			return param;
		}
		throw new Exception("Elemento sem propriedade");
	}
	
	/**
	 * If property is given without property-type, nothing is added. initialize still marks the
	 * return as added in that case.
	 */
	public void addReturnPropertyParam(Element element){
		String property = element.attributeValue(PROPERTY);
		String nome  = element.attributeValue(NAME);
		String displayName =  element.attributeValue(DISPLAY_NAME);
		if (displayName == null)
			displayName = "";
		if (property != null) {
			String type  = element.attributeValue(PROPERTY_TYPE);
			if (type != null){
				Param param = new Param(property, type);
				getParams().add(param);
				this.adicionaValidateParam(param, "", displayName);
			}
		}else
			this.addReturnParam();	
	}
	
	private void addReturnParam(){
		// Non-class-mapping: the wrapped method's return name, display name and type become a
		// Param, registered in MParams as a SessionParam. Class-mapping: the Param is typed with
		// klass, shown with the method's name, and registered itself.
		boolean isClassMapping = this.getValidator() instanceof ClassMappingValidator;
		if(!isClassMapping){
			String nomeRetorno = this.getMethod().getReturn().getName();
			String displayName = this.getMethod().getReturn().getDisplayName();
			SessionParam ssp = new SessionParam(nomeRetorno, displayName, null);
			Param p = new Param(nomeRetorno, "");
			p.setDisplayName(displayName);
			p.setType(this.getMethod().getReturn().getType());
			
			this.retornoAdicionado = true;
			getParams().add(p);
			// The empty property is turned into null by ValidateParam.init, so this entry reports
			// no property.
			this.adicionaValidateParam(ssp, "", "");		
		}else{
			String nomeRetorno = this.getMethod().getReturn().getName();
			String displayName = this.getMethod().getName();
			Param p = new Param(nomeRetorno, this.getKlass());
			p.setDisplayName(displayName);
			p.setType(this.getMethod().getReturn().getType());
			
			this.retornoAdicionado = true;
			getParams().add(p);
			this.adicionaValidateParam(p, "", "");	
		}
	}
		
	/**
	 * A co-param is a collection ValidateParam. A matching session param takes precedence over a
	 * matching plain param. If the name also equals the wrapped method's return name, a further
	 * entry is added and the return counts as registered.
	 */
	private void processCoParam(Element element) {
		String nome = element.attributeValue(NAME);
		String display = element.attributeValue(DISPLAY_NAME);
		String property = element.attributeValue(PROPERTY);
		ValidateParam p = null;
		SessionParam sparam = this.getMethod().getSessionParam(nome);
		AbstractType param = this.getMethod().getParam(nome);
		List<ValidateParam> elementos = null;
		if (sparam != null) {
			p = new ValidateParam(sparam, display, property, true,elementos);
			this.coParamStack(element, p, sparam);
			this.addParametro(p);
		} else if (param != null) {
			p = new ValidateParam(param, display, property, true,elementos);
			this.coParamStack(element, p, param);
			this.addParametro(p);
		}
		if(this.getMethod()!=null && this.getMethod().getReturn()!=null  && nome.equals(this.getMethod().getReturn().getName())){
			String nomeRetorno = this.getMethod().getReturn().getName();
			sparam = new SessionParam(nomeRetorno, "Retorno do StepMethod ", null);
			p = new ValidateParam(sparam, display, property, true,elementos);
			this.coParamStack(element, p, sparam);
			this.addParametro(p);
			this.setRetornoAdicionado(true);
		}
	}
	
	private void coParamStack(Element element ,ValidateParam vParam, Object param){
		List<ValidateParam> elementos;
		// The loop body runs at most once, and only when the co-param has at least one child.
		// Without children, the elementos list stays null.
		for (Element child : (List<Element>) element.elements() ) {
			//cria a lista de elementos do coparam
			elementos = this.gerarListaElementos(element);
			vParam.setInterParam(null);
			vParam.setElementos(elementos);
			break;
		}

	}
	
	
	/**
	 * Each element child yields a ValidateParam. With property and property-type it is property
	 * based; otherwise a Param is built from name and element-type, with no property. The finally
	 * adds either result to the list.
	 */
	private List<ValidateParam> gerarListaElementos(Element element2) {
		List<Element> elms = element2.elements(ELEMENT);
		List<ValidateParam> elementos = new ArrayList<ValidateParam>();
		ValidateParam e = null;
		Param p = null;
		for (Element ele : elms) {
			String type = ele.attributeValue(ELEMENT_TYPE);
			String nome = ele.attributeValue(NAME);
			String disName = ele.attributeValue(DISPLAY_NAME);
			String property = ele.attributeValue(PROPERTY);
			String propertyType = ele.attributeValue(PROPERTY_TYPE);
			try {
				p = this.addNewPropertyParam(ele);
				e = new ValidateParam(p, disName, property);
			} catch (Exception e1) {
				p = new Param(nome, type);
				e = new ValidateParam(p, disName, null);
				getParams().add(p);
			}finally{
				elementos.add(e);
				
			}
		}
		return elementos;
	}
	
	/**
	 * Replaces every entry in this method's params whose name equals name, keeping its position.
	 * Names that are not present leave the list unchanged.
	 */
	public void addParam(String name, Flow.SessionParamImpl proParam) throws Exception{
		int pos = 0;
		for (AbstractType param : getParams()) {
			if (param.getName().equals(name))
				substituteParam(pos, proParam);
			pos++;
		}
	}
	
	/**
	 * Builds a list by key 0 to size-1. For example, entries 0 and 1 give a two-item list in
	 * capture order.
	 */
	public List<Object> getParametrosOrdenados(){
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < this.getMParams().size(); i++) {
			args.add(this.getMParams().get(i));
		}
		return args;
	}

	public HashMap<Integer, ValidateParam> getMParams() {
		return MParams;
	}

	public Boolean getRetornoAdicionado() {
		return retornoAdicionado;
	}

	private void setRetornoAdicionado(Boolean retornoAdicionado) {
		this.retornoAdicionado = retornoAdicionado;
	}

	public void setMethod(AbstractMethod method) {
		this.metodo = method;
	}
	
	public AbstractMethod getMethod(){
		return this.metodo;
	}
	
	@Override
	protected Return getDefaultReturn() {
		return Return.VOID;
	}
	
	public Validator getValidator() {
		return this.validator;
	}
	
	@Override
	public SessionParam getSessionParam(String name){
		return this.getMethod().getSessionParam(name);
	}

	public String getKlass() {	return klass;	}

	public void setKlass(String klass) { this.klass = klass; }
	
}
