package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * {@link UpdateSelectProperty} subclasse de {@link AbstractType} que representa uma propriedade de seleção
 * atualizável em um formulário.
 */
public class UpdateSelectProperty extends AbstractType implements Displayable, Updatable, Condition, SessionPropertyRef {
	
	/** {@value #RESTRICTIONS} */
	private static final String RESTRICTIONS = "restrictions";
	/** {@value #PROPERTIES_ORDER} */
	public static final String PROPERTIES_ORDER = "properties-order";
	/** {@value #SESSION_PROPERTY_REF} */
	private static final String SESSION_PROPERTY_REF = "session-property-ref";
	/** {@value #SEARCH_PROPERTY} */
	private static final String SEARCH_PROPERTY = "search-property";
	
	
	/**
	 * Tipo utilizado como parâmetro a ser atualizado.
	 */
	private UpdateParamType<Selectable> paramType;

	/**
	 * Nome do atributo da sessão ou da requisição que contém o objeto
	 * a ser atualizado.
	 */
	private String sessionPropertyRef;

	/**
	 * Nome do campo; quando não informado, assume o nome da propriedade.
	 */
	private String fieldName;

	/**
	 * Define o elemento pai padrão deste {@link UpdateSelectProperty}.
	 */
	private UpdateParam update;

	/**
	 * Lista das restrições.
	 */
	private List<Restriction> restrictions = new ArrayList<Restriction>();

	/**
	 * Lista de ordenação das propriedades.
	 */
	private List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>();

	/**
	 * Ação a ser executada neste {@link UpdateSelectProperty}.
	 */
	private AbstractJHeatAction.Operation operation;

	/**
	 * Define se deve haver uma opção nula.
	 */
	private boolean nullOption;

	/**
	 * Define se o campo pode ser editado ou não.
	 */
	private boolean editable;

	/**
	 * Define o tamanho do campo em porcentagem ocupada.
	 */
	private String width;

	/**
	 * Define o alinhamento do campo.
	 */
	private String align;

	/**
	 * Descrição do nulo.
	 */
	private String nullDescription;

	/**
	 * Ordem do campo.
	 */
	private int order;

	/**
	 * Deixa o próximo campo na mesma linha.
	 */
	private boolean nextInline;

	/**
	 * Representa o espaço a ser deixado na esquerda do campo.
	 */
	private int paddingLeft;

	/**
	 * Indica se este é o último campo de uma linha.
	 */
	private boolean lastInline;

	
	/**
	 * Construtor da classe.
	 * @param element {@link Element} que originou a instância em questão.
	 * @param updateParam {@link UpdateParam} pai do {@link UpdateSelectProperty} em questão.
	 * @param order Ordem da instância.
	 */
	public UpdateSelectProperty(Element element, UpdateParam updateParam, int order){
		// The superclass sets name, which is the fallback for fieldName below.
		super(element);
		update = updateParam;

		this.editable = new Boolean(element.attributeValue("editable"));
		this.width = element.attributeValue("width-percentage");
		this.sessionPropertyRef = element.attributeValue(SESSION_PROPERTY_REF,"");
		this.fieldName = element.attributeValue("field-name","");
		// The "operation" attribute must be present and match an Operation constant in any case.
		// Otherwise construction throws.
		this.operation = AbstractJHeatAction.Operation.valueOf(element.attributeValue("operation").toUpperCase());
		// The "null-option" attribute must be present. Any value other than "true" (ignoring case)
		// gives false.
		this.nullOption = Boolean.valueOf(element.attributeValue("null-option").toUpperCase());
		this.order = order;

		if(StringUtils.isEmpty(this.fieldName)) {
			this.fieldName = this.name;
		}
		// The "align" attribute must be present. "default" is mapped to "left".
		this.align = element.attribute("align").getValue();
		this.nullDescription = element.attributeValue("null-description");

		if(this.align.equalsIgnoreCase("default")){
			this.align = "left";
		}

		this.nextInline = new Boolean(element.attributeValue("next-field-inline"));

		String padding = element.attributeValue("padding-left");
		// A missing padding gives 0. A non-numeric value throws NumberFormatException.
		this.paddingLeft = Integer.parseInt(padding != null ? padding : "0");

		initalize(element);
	}


	/**
	 * Atribui instância de um {@link UpdateParamType} a partir de um {@link Element}.
	 * @param element {@link Element} a ser estudado para devida construção do {@link UpdateParamType}.
	 */
	@SuppressWarnings("unchecked")
	private void initalize(Element element){
		// Children are read in document order. If several type children appear, the last one sets
		// paramType.
		for (Iterator<Element> iterator = element.elementIterator(); iterator.hasNext();) {
			Element child = iterator.next();
			if(child.getName().equals("combo")){
				paramType = new UpdateCombo(child);
			}else if(child.getName().equals("enum-combo")){
				paramType = new UpdateEnumCombo(child);
			}else if(child.getName().equals("autocomplete")){
				paramType = new UpdateAutocomplete(child);
			}else if(child.getName().equals("constants-group")){
				paramType = new UpdateConstanstsGroup(child);
				// A constants group clears sessionPropertyRef, so put never replaces the target
				// from the session or request.
				this.sessionPropertyRef = null;
			}else if(child.getName().equals("dropdown")){
				paramType = new UpdateDropDown(child);
			}else if(child.getName().equals("radio-group")){
				paramType = new UpdateRadioGroup(child);
			}else if(child.getName().equals(RESTRICTIONS)){
				parseRestrictions(child);
			}else if(child.getName().equals(PROPERTIES_ORDER)){
				parseOrders(child);
			}else if(child.getName().equals("access-restriction")){
				// Restrições de acesso são ignoradas aqui.
			}else{
				// Any child not listed above aborts construction.
				throw new JHeatException("No defined paramType " + child.getName());
			}
		}
	}


	/**
	 * Atribui {@link Restriction}'s a partir de um {@link Element}.
	 * @param element {@link Element} a ser estudado para devida construção das {@link Restriction}'s.
	 */
	@SuppressWarnings("unchecked")
	private void parseRestrictions(Element element) {
		List<Element> elementList = element.elements("restriction");
		for (Element restrictionElement : elementList) {
			this.restrictions.add(new Restriction(restrictionElement));
		}

		// A properties-order nested inside restrictions is appended to the same list as a
		// top-level one.
		Element propertiesOrder = element.element(PROPERTIES_ORDER);
		if (propertiesOrder != null) {
			parseOrders(propertiesOrder);
		}
	}


	/**
	 * Atribui {@link PropertyOrder}'s a partir de um {@link Element}.
	 * @param element {@link Element} a ser estudado para devida construção dos {@link PropertyOrder}'s.
	 */
	@SuppressWarnings("unchecked")
	private void parseOrders(Element element) {
		List<Element> elementList = element.elements("property-order");
		for (Element propertyElement : elementList) {
			this.propertiesOrder.add(new PropertyOrder(propertyElement));
		}
	}


	/**
	 * Recuperar as {@link Restriction}s.
	 */
	public List<Restriction> getRestrictions() {
		return this.restrictions;
	}


	/**
	 * Recuperar as {@link PropertyOrder}s.
	 */
	public List<PropertyOrder> getPropertiesOrder() {
		return this.propertiesOrder;
	}


	/**
	 * Verificar se possuem restrições.
	 */
	public boolean hasRestrictions() {
		// Property orders alone also count as restrictions.
		return this.restrictions.size() > 0 || this.propertiesOrder.size() > 0;
	}


	/**
	 * Recuperar o campo.
	 */
	public String getFieldName() {
		return this.fieldName;
	}


	/**
	 * Recuperar o {@link UpdateParam} pai.
	 */
	public UpdateParam getUpdate() {
		return update;
	}


	/**
	 * Recuperar a porcentagem máxima do tamanho do campo.
	 */
	public String getWidth(){
		return width;
	}


	/**
	 * Verifica se o atual é o último campo da linha.
	 */
	public boolean isLastInline() {
		return lastInline;
	}


	/**
	 * Define se o atual é o último campo da linha.
	 */
	public void setLastInline(boolean lastInline) {
		this.lastInline = lastInline;
	}


	/**
	 * Recuperar se o próximo campo deve ser deixado na mesma linha.
	 */
	public boolean isNextInline() {
		return nextInline;
	}


	/**
	 * Recuperar quantidade de espaço a ser deixado na esquerda do campo.
	 */
	public int getPaddingLeft() {
		return paddingLeft;
	}


	/**
	 * Recuperar {@link ParameterInterface}s de {@link UpdateSelectProperty#restrictions}.
	 * @param request {@link HttpServletRequest} a ser utilizado no processamento.
	 */
	public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request) {
		List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
		// Copies are used so the merge below leaves the configured lists unchanged.
		List<Restriction> restrictions = new ArrayList<Restriction>(this.getRestrictions());
		List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(this.getPropertiesOrder());
		try {
			JHeatConfiguration jHeatConfiguration = AbstractJHeatAction.getConfiguration(request);
			ClassMapping classMappingTarget = jHeatConfiguration.getClassMapping(this.getType().getName());
			if(!classMappingTarget.getRestrictions().isEmpty()){
				// The mapping's entries replace equal local ones (by equals) and are placed at the
				// end of the list.
				restrictions.removeAll(classMappingTarget.getRestrictions());
				restrictions.addAll(classMappingTarget.getRestrictions());
			}
			if(!classMappingTarget.getPropertiesOrder().isEmpty()){
				propertiesOrder.removeAll(classMappingTarget.getPropertiesOrder());
				propertiesOrder.addAll(classMappingTarget.getPropertiesOrder());
			}
		} catch (Exception e) {
			// If the configuration or mapping cannot be read, only the local restrictions and
			// orders are used.
			e.printStackTrace();
		}
		for(Restriction restriction: restrictions){
			try {
				// Restrictions that parse to null are skipped.
				ParameterInterface parameter = restriction.parse(this.getType(), this.getUpdate(), request);
				if(parameter != null){
					parameters.add(parameter);
				}
			} catch (Exception e) {
				// Restrições que não puderem ser processadas são ignoradas.
			}
		}

		// Orders are always added after every restriction parameter.
		for(PropertyOrder properties: propertiesOrder){
			try {
				parameters.add(properties.parse());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return parameters;
	}


	public Object get(HttpServletRequest request, int index) throws Exception {
		Object object = this.getParamType().get(this, request, index);
		// A required property with no value raises NullPropertyException instead of returning
		// null.
		if (this.isRequired() && object == null)
			throw new NullPropertyException("Property not null is null: " + this.getDisplayName());
		return object;
	}


	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		if(this.hasSessionPropertyRef()){
			String attr = this.getSessionPropertyRef();
			// The target passed in is discarded. The session attribute wins, and the request
			// attribute is used only when the session has none. If neither exists, null reaches
			// the param type.
			target = request.getSession().getAttribute(attr);
			if (target == null) {
				target = request.getAttribute(attr);
			}
			if (target != null) {
				ClassMapping classMappingTarget = AbstractJHeatAction.getConfiguration(request).getClassMapping(target.getClass().getName());
				if(classMappingTarget != null){
					Object idTarget = ReflectionHelper.getField(target, classMappingTarget.getIdName());
					if(idTarget!=null){
						// The id field must hold a Long. The operation's result becomes the
						// target.
						target = this.getOperation().execute(target, (Long) idTarget, classMappingTarget.getKlass());
					}
				}
			}
		}
		this.getParamType().put(this , request, target, happenedError);
	}


	public String getHtml(ClassMapping classMapping, ParamCollection collection, boolean propertyCollection, boolean propertyInsert, String mainObject, String updateParam)  {
		return this.getParamType().getHtml(this, classMapping, collection, propertyCollection, propertyInsert, mainObject, updateParam);
	}

	public boolean isNullOption() {
		return nullOption;
	}

	public UpdateParamType<Selectable> getParamType() {
		return paramType;
	}


	/**
	 * Recuperar a ordem do elemento.
	 */
	public int getOrder() {
		return this.order;
	}


	/**
	 * Verificar se deve ser editável.
	 */
	public boolean isEditable() {
		return this.editable;
	}

	public boolean hasSessionPropertyRef(){
		return StringUtils.isNotEmpty(this.sessionPropertyRef);
	}

	public String getSessionPropertyRef() {
		return this.sessionPropertyRef;
	}

	public AbstractJHeatAction.Operation getOperation() {
		return this.operation;
	}

	public Object get(HttpServletRequest request) throws Exception {
		// Index 0 is the unindexed field.
		return this.get(request,0);
	}

	public ParameterInterface getAutocompleteRestriction(String name, Object value) {
		// Only autocomplete types have a search property. Other types give null.
		if (UpdateAutocomplete.class.isInstance(getParamType())) {
			UpdateAutocomplete updateAutocomplete = ((UpdateAutocomplete)getParamType());
			return updateAutocomplete.getSearchProperty().getParameter(name,value);
		}
		return null;
	}

	public String getIdParam(){
		return this.getParamType().getIdParam(this);
	}
	
	public String getAlign() {
		return align;
	}

	public String getNullDescription() {
		return nullDescription;
	}
	
    /**
     * @see br.com.lantatra.jheat.xml.service.Condition#getRestrictionsRequest()
     */
	@Override
	public List<Restriction> getRestrictionsRequest() {
		List<Restriction> restrictions = new ArrayList<Restriction>();
		for (Iterator<Restriction> iterator = this.restrictions.iterator(); iterator.hasNext();) {
			Restriction restriction = iterator.next();
			// Only restrictions whose scope is the request are returned.
			if(restriction.getScope().isRequest()){
				restrictions.add(restriction);
			}
		}
		return restrictions;
	}

    /**
     * @see br.com.lantatra.jheat.xml.service.Condition#getParamsRestrictions(javax.servlet.http.HttpServletRequest, java.lang.Object)
     */
	@Override
	public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception {
		List<Restriction> restrictions = this.getRestrictions();
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		Parameterizable parameterizable = this.getParameterizable();		
		for (Iterator<Restriction> iteratorRestriction = restrictions.iterator(); iteratorRestriction.hasNext();) {
			Restriction parametro = iteratorRestriction.next();
			// Each restriction yields a pair of parameter class and value, or null to be skipped.
			// The order of the restrictions fixes the getter's signature.
			Object[] paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request);
			if(paramsTypeValues == null)
				continue;
			parametersClass.add((Class)paramsTypeValues[0]);
			parameterValues.add(paramsTypeValues[1]);
		}
		Object parent = target;
		String fieldName = this.getName();
		// For a dotted name the getter is looked up on the parent object. For example,
		// "pessoa.cidades" calls getCidades on the object reached through "pessoa".
		if(fieldName.contains(".")){
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			lastPoint++;
			fieldName = fieldName.substring(lastPoint);
		}
		Method method = ReflectionHelper.getMethodInvoke(parent,"get"+StringUtils.capitalize(fieldName),(Class[]) parametersClass.toArray(new Class[0])); 
		// The getter must return a Collection. Any other return type aborts with JHeatException.
		if(!(Collection.class.isAssignableFrom(method.getReturnType())))
			throw new JHeatException("The return type of method can be Collection");
		
		return method.invoke(parent,(Object[]) parameterValues.toArray(new Object[0]));
	}

	@Override
	public Parameterizable getParameterizable() {
		return this.getUpdate();
	}

	/**
	 * @see br.com.lantatra.jheat.xml.display.Displayable#getAccessPermissions()
	 */
	@Override
	public List<AccessType> getAccessPermissions() {
		// Always exactly one permission, EDIT.
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.EDIT);
		return accessPermissions;
	}
}
