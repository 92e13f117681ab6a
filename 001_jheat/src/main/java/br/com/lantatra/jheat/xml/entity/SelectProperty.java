package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.enums.ConstantsInputTypeEnum;
import br.com.lantatra.jheat.xml.enums.Option;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Define uma caixa de seleção para uma propriedade na aplicação.
 */
public class SelectProperty extends AbstractType implements Displayable, Accessable, Posicionable, ServiceParam{

	// Constantes
	public static final String IS_NULL = "isNull";
	public static final String ACCESS_RESTRICTION = "access-restriction";
	
	// Atributos
	private Set<Option> options;
	private boolean notNull;
	private boolean nullOption;
	private String nullDescription;
	private List<Entry> entries;	
	private boolean nextInline;
	private int paddingLeft;
	private boolean lastInline; // Indica se o campo é o último de uma série de campos que devem ser exibidos em inline.
	private boolean lastFieldForm;
	private final int order;
	private ConstantsInputTypeEnum inputType;
	private boolean searchCollection;
	private ClassMapping mapping;

	/**
	 * Constrói uma nova definição de select-property.
	 * @param element Elemento que contém a descrição do select-property.
	 * @param order A ordem da definição no arquivo xml.
	 * @param mapping definição do mapping de onde pertence a propriedade
	 */
	public SelectProperty(Element element, int order, ClassMapping mapping){
		super(element);
		// The attributes not-null, next-field-inline, padding-left, null-option, input-type and
		// search-collection must all be present, or construction throws. padding-left must parse
		// as an int, and input-type must name a ConstantsInputTypeEnum constant once uppercased.
		notNull = new Boolean(((Element)element).attribute("not-null").getValue());
		nextInline = new Boolean(((Element)element).attribute("next-field-inline").getValue());
		paddingLeft = Integer.parseInt(((Element)element).attributeValue("padding-left"));
		// Any value other than "true" (in any case) gives false.
		nullOption = Boolean.valueOf(element.attributeValue("null-option").toUpperCase());
		nullDescription = element.attributeValue("null-description");
		inputType = ConstantsInputTypeEnum.valueOf(element.attributeValue("input-type").toUpperCase());
		searchCollection = new Boolean(element.attribute("search-collection").getValue());
		this.mapping = mapping;
		this.order = order;
		this.initialize(element);
	}
	
	@SuppressWarnings("unchecked")
	private void initialize(Element element) {
		this.entries = new ArrayList<Entry>();
		List listCollections = element.elements("entry");
		for(Object object: listCollections){
			Entry entry = new Entry((Element) object);
			entries.add(entry);
		}
		
		options = new HashSet<Option>();
		Attribute attOptions = element.attribute("options");
		// Without an options attribute the set stays empty, so isSearch, isFixed, isListing and
		// isDetailOnly all return false.
		if(attOptions == null) return;
		StringTokenizer tokenizer = new StringTokenizer(attOptions.getValue(), ",");
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken();
			Option option = Option.create(token.trim());
			// Option.none tokens are dropped, and a repeated token is kept once.
			if(!option.equals(Option.none) && !options.contains(option))
				options.add(option);
		}
	}

	/**
	 * Obtém o nome da lista de select-property.
	 */
	public String getName(){
		return name;
	}

	/**
	 * Obtém o nome apresentável dal lista de select-property.
	 */
	public String getDisplayName(){
		return displayName;
	}

	/**
	 * Obtém a definição de entradas da lista de select-property.
	 */
	public List<Entry> getEntries(){
		return entries;
	}

	/**
	 * Verifica se a lista de select-property pertence à busca.
	 * @return True se a lista de select-property pertence à busca.
	 */
	public boolean isSearch(){
		return options.contains(Option.search);
	}

	/**
	 * Verifica se a lista de select-property pertences apenas ao painel de detalhes.
	 * @return True se a lista de select-property pertences apenas ao painel de detalhes.
	 */
	public boolean isDetailOnly() {
		return options.contains(Option.detailOnly);
	}

	/**
	 * Verifica se a lista de select-property é fixa.
	 * @return True se a lista de select-property é fixa.
	 */
	public boolean isFixed(){
		return options.contains(Option.fixed);
	}

	/**
	 * Verifica se a lista de select-property pode ser exibida na listagem.
	 * @return True se a lista de select-property pode ser exibida na listagem.
	 */
	public boolean isListing(){
		return options.contains(Option.listing);
	}

	/**
	 * Verifica se a lista de select-property tem a opção nula.
	 * @return True se tem a opção nula.
	 */
	public boolean isNullOption() {
		return nullOption;
	}

	/**
	 * Verifica se o próximo campo deve estar na mesma linha.
	 * @return True se o próximo campo deve estar na mesma linha.
	 */
	public boolean isNextInline() {
		return nextInline;
	}

	/**
	 * Obtém a distância da esquerda ao próximo.
	 * @return A distância da esquerda ao próximo.
	 */
	public int getPaddingLeft() {
		return paddingLeft;
	}

	/**
	 * Verifica se o campo é o último de uma série de campos a serem exibidos na mesma linha.
	 * @return True se o campo é o último de uma série de campos a serem exibidos na mesma linha.
	 */
	public boolean isLastInline() {
		return lastInline;
	}
	
	public void setLastInline(boolean lastInline){
		this.lastInline = lastInline;
	}

	public int getOrder(){
		return order;
	}

	public boolean isLastFieldForm() {
		return lastFieldForm;
	}

	/**
	 * Seta o último campo do form.
	 */
	public void setLastFieldForm(boolean lastFieldForm) {
		this.lastFieldForm = lastFieldForm;
	}

	/**
	 * Obtém a descrição que representa o valor nulo da select.
	 */
	public String getNullDescription() {
		return nullDescription;
	}

	public ConstantsInputTypeEnum getInputType(){
		return inputType;
	}

	/**
	 * @return Se o tipo do campo é combo
	 */
	public boolean isCombo() {
		return getInputType().equals(ConstantsInputTypeEnum.COMBO);
	}
	
	/**
	 * @return True para campos que devem ser pesquisados de forma diferente das demais.
	 */
	public boolean isSearchCollection() {
		return searchCollection;
	}
	
	public ClassMapping getMapping() {
		return mapping;
	}

	public String getIdParam() {
		return BuilderUtils.getPropertyName(getName());
	}

	public Class getRealType() {
		Class klass = null;
		try {
			// The real type is the class of the static field named by the first entry's key value,
			// read on the parent of this property. This requires at least one entry and a no-arg
			// constructor on the mapped class. Every failure is rethrown as JHeatException.
			String entryKeyValue = getEntries().iterator().next().getKeyValue();
			Object target = getMapping().getKlass().newInstance();
			Object parent = ReflectionHelper.getParent(target, getName());
			klass = ReflectionHelper.getStaticField(parent, entryKeyValue).getClass();
		} catch (Exception e) {
			throw new JHeatException(e);
		}
		return klass;
	}
	
	@SuppressWarnings("unchecked")
	public Object get(HttpServletRequest request) throws Exception {
		// With no entries, or when the property is detail-only, nothing is read and null is
		// returned.
		if (!getEntries().isEmpty() && !isDetailOnly()) {
			String parameterCollection = request.getParameter("collection");
			Boolean externalValue = (Boolean) request.getAttribute("externalValueParameter");
			String isInsert = request.getParameter("isInsert");
			String isMasterDetail = request.getParameter("isMasterDetail");
			if(externalValue != null && externalValue && !Boolean.parseBoolean(isInsert) && Boolean.parseBoolean(isMasterDetail)){
				parameterCollection = "";
			}
			boolean isPropertyInsert = !StringUtils.isEmpty(parameterCollection);
			Object value = AbstractJHeatAction.getParameter(request, this.getName(), isPropertyInsert);
			Class klass = this.getRealType();
			
			if(!StringUtils.isEmpty((String)value)){
				// Character has no String constructor, so the first character is taken. Other
				// types are built through their String constructor, e.g. Integer "3" gives 3.
				if(Character.class.equals(klass)){
					value = ((String)value).charAt(0);
				}else{
					value = klass.getConstructor(String.class).newInstance(value);
				}
			}
			return value;
		} else {
			return null;
		}
	}
	
	public List<AccessType> getAccessPermissions() {
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.INSERT);
		accessPermissions.add(AccessType.EDIT);
		accessPermissions.add(AccessType.READ);
		return accessPermissions;
	}
	
	public boolean isNotNull() {
		return notNull;
	}

	/**
	 * Required mirrors the not-null attribute.
	 */
	public boolean isRequired() {
		return isNotNull();
	}
}
