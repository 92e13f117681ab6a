package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.enums.ConstantsInputTypeEnum;
import br.com.lantatra.jheat.xml.enums.Option;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.lang.reflect.Method;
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
 * Mapeia os elementos &lt;enum-property&gt; do XML de configuração do JHeat.
 */
public class EnumProperty extends AbstractType implements Displayable, Accessable, Posicionable, ServiceParam{

	/** Array vazio de parâmetros usado nas chamadas reflexivas aos métodos do enum */
	private static final Class[] NO_PARAM = new Class[0];

	/** Método padrão utilizado para o display quando o atributo não é informado */
	public static final String DEFAULT_DISPLAY = "name";
	
	public static final String IS_NULL = "isNull";
	
	/**
	 * Id da option "None" (sem escolha)
	 */
	public static final String NULL_OPTION = "-1";
	
	private static final String SUFFIX = "Enums";
	
	/** Nó do XML para informar restrição de acesso ao campo */
	public static final String ACCESS_RESTRICTION = "access-restriction";

	/**
	 * Classe enum que implementa a enumeração a ser utilizada
	 */
	private Class<? extends Enum> klass;
	
	/**
	 * Método a ser utilizado para capturar o value
	 */
	private String value;
	
	/**
	 * Método a ser utilizado para capturar o display 
	 */
	private String display;
	
	/**
	 * Define se a propriedade não pode ser nula
	 */
	private boolean notNull;
	
	/**
	 * Opções de controle de renderização do elemento
	 */
	private Set<Option> options;

	/**
	 * Define se é permitido que o usuario preencha com null
	 */
	private boolean nullOption;
	
	/**
	 * Texto utilizado no menu select quando for null
	 */
	private String nullDescription;

	/**
	 * Define se o próximo campo deve ser exibido na mesma linha
	 */
	private boolean nextInline;
	
	/**
	 * Quantas colunas antes dele deverá ser mantida em branco.
	 */
	private int paddingLeft;
	
	/**
	 * Define se o campo em questão é o ultimo da <code>inline</code>
	 */
	private boolean lastInline;
	
	/**
	 * Determina se a propriedade é o último campo da sessão que está form
	 */
	private boolean lastFieldForm;
	
	/**
	 * Ordem do elemento no XML
	 */
	private final int order;
	
	
	/**
	 * Defini se o campo será exibido na forma de combo
	 */
	private ConstantsInputTypeEnum inputType;
	
	/**
	 * Define se a propriedade será utilizada como filtro em facilidades de pesquisa como no autocomplete
	 */
	private boolean searchCollection;
	
	/**
	 * Propriedade utilizada na pesquisa
	 */
	private EnumPropertySearch propertySearch;
	
	/**
	 * "not-null", "next-field-inline", "null-option", "input-type" and "search-collection" must be
	 * present, or a NullPointerException follows. "padding-left" must be an integer, or parseInt
	 * throws.
	 */
	public EnumProperty(Element element, int order) {
		super(element);
		this.value = element.attributeValue("value");
		this.display = element.attributeValue("display", DEFAULT_DISPLAY);
		this.notNull = new Boolean(element.attribute("not-null").getValue());
		this.nextInline = new Boolean(element.attribute("next-field-inline").getValue());
		this.paddingLeft = Integer.parseInt(element.attributeValue("padding-left"));
		this.nullOption = Boolean.valueOf(element.attributeValue("null-option").toUpperCase());
		this.nullDescription = element.attributeValue("null-description");
		this.order = order;
		
		// The "input-type" value must name a ConstantsInputTypeEnum constant, in any case.
		this.inputType = ConstantsInputTypeEnum.valueOf(element.attributeValue("input-type").toUpperCase());
		this.searchCollection = new Boolean(element.attribute("search-collection").getValue());

		// Without a "class" attribute klass stays null. Every later reflective call and any
		// remove-entry then depend on it.
		String enumClass = element.attributeValue("class", "");
		if(StringUtils.isNotEmpty(enumClass)){
			try {
				this.klass = (Class<? extends Enum>) Class.forName(enumClass);
			} catch (Exception e) {
				throw new JHeatException(e);
			}
		}

		// Option tokens are trimmed before lookup, and Option.none is never stored.
		this.options = new HashSet<Option>(); 
		Attribute attOptions = element.attribute("options");
		if(attOptions!=null){
			StringTokenizer tokenizer = new StringTokenizer(attOptions.getValue(),",");
			while (tokenizer.hasMoreTokens()) {
				String str = tokenizer.nextToken();
				Option option = Option.create(str.trim());
				if (!option.equals(Option.none) && !this.options.contains(option)) {
					this.options.add(option);
				}
			}
		}
		// Must run after klass is set, because removed entries are resolved through
		// Enum.valueOf(klass, ...). processPropertySearch relies on name and value already being
		// assigned.
		this.parseRemovedEntries(element);
		this.processPropertySearch(element);
	}


	private void processPropertySearch(Element element){
		Element elementProperty = element.element("property-search");
		
		// Without a <property-search> element, searches use this property's name and value method.
		if(elementProperty == null)
			this.propertySearch = new EnumPropertySearch(this.name, this.value);
		else
			this.propertySearch = new EnumPropertySearch(elementProperty);
	}
	
	/**
	 * Each key must be an exact constant name. An unknown name aborts construction with a
	 * JHeatException.
	 */
	private void parseRemovedEntries(Element element) {
		this.removedEntries = new ArrayList<Enum>();
		List<Object> listCollections = element.elements("remove-entry");
		for (Object object : listCollections) {
			try {
				Entry entry = new Entry((Element) object);
				Enum emum = Enum.valueOf(this.klass, entry.getKeyValue());
				this.removedEntries.add(emum);
			} catch (Exception e) {
				throw new JHeatException(e);
			}
		}
	}

	
	/**
	 * @return Valor da opção propertyclass
	 */
	public Class<? extends Enum> getKlass() {
		return this.klass;
	}

	/**
	 * @return Valor da opção value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @return Valor da opção display
	 */
	public String getDisplay() {
		return this.display;
	}

	/**
	 * Opções de definição do template de exibição do elemento
	 */
	public Set<Option> getOptions() {
		return this.options;
	}

	/**
	 * Define se é permitido que o usuario preencha com null
	 * @return
	 */
	public boolean isNullOption() {
		return this.nullOption;
	}

	/**
	 * Texto utilizado no menu select quando for null
	 * @return
	 */
	public String getNullDescription() {
		return this.nullDescription;
	}

	
	/**
	 * Define se o próximo campo deve ser exibido na mesma linha
	 * @return
	 */
	public boolean isNextInline() {
		return this.nextInline;
	}

	
	/**
	 * Quantas colunas antes dele deverá ser mantida em branco.
	 */
	public int getPaddingLeft() {
		return this.paddingLeft;
	}

	/**
	 * Define se o campo é o último da linha
	 */
	public boolean isLastInline() {
		return lastInline;
	}



	/**
	 * Define se o campo é o último da linha
	 */
	public void setLastInline(boolean lastInline) {
		this.lastInline = lastInline;
	}


	/**
	 * @return Ordem do elemento na definição da ordem topológica dos elementos do XML
	 */
	public int getOrder() {
		return this.order;
	}	
	
	/**
	 * Identifica se o elemento de ser utilizado na opção de pesquisa
	 * @return<code>true</code> Será utilizado na pesquisa;
	 * 		  <code>false</Code> Não será utilizado na pesquisa
	 */
	public boolean isSearch() {
		return this.options.contains(Option.search);
	}	


	/**
	 * Identifica se o elemento deve ser exibido somente na tela de detalhe
	 * @return<code>true</code> Elemento exibido somente na tela de detalhe;
	 * 		  <code>false</Code> Elemento não é exibido somente na tela de detalhe
	 */
	public boolean isDetailOnly() {
		return this.options.contains(Option.detailOnly);
	}
	

	public boolean isFixed() {
		return options.contains(Option.fixed);
	}

	public boolean isListing() {
		return options.contains(Option.listing);
	}

	private List<Enum> removedEntries;

	private List<Enum> getRemovedEntries() {
		return this.removedEntries;
	}

	public boolean isLastFieldForm() {
		return lastFieldForm;
	}


	public void setLastFieldForm(boolean lastFieldForm) {
		this.lastFieldForm = lastFieldForm;
	}


	public ConstantsInputTypeEnum getInputType() {
		return this.inputType;
	}


	public boolean isCombo() {
		return this.getInputType().equals(ConstantsInputTypeEnum.COMBO);
	}


	public boolean isSearchCollection() {
		return this.searchCollection;
	}
	
	public String getPropertySearchName(){
		return this.propertySearch.getName();
	}
	
	/**
	 * The name must be an exact constant name. The result of the search value method is returned
	 * when one is configured, otherwise the constant itself.
	 */
	public Object getPropertySearchValue(String name) throws Exception{
		Enum emum = Enum.valueOf(this.klass, name);
		if (!StringUtils.isEmpty(this.propertySearch.getValue())) {
			Method method = this.klass.getMethod(this.propertySearch.getValue(), NO_PARAM);
			return method.invoke(emum);
		}
		return emum;
	}	

	/**
	 * Entries follow the enum's declaration order and skip removed constants. Each entry holds the
	 * display result, the constant name and the getValor result.
	 */
	public List<EnumPropertyEntry> getElements() throws Exception {
		Enum[] values = getValues();
		List<EnumPropertyEntry> entries = new ArrayList<EnumPropertyEntry>();
		for (Enum emum : values) {
			if (!this.getRemovedEntries().contains(emum)) {
				entries.add(new EnumPropertyEntry(this.getDisplay(emum), emum.name(), this.getValor(emum.name())));
			}
		}
		return entries;
	}

	
	/**
	 * The display method must be a public no-arg method of the enum. The default "name" yields the
	 * constant name itself.
	 */
	private <t extends Enum> Object getDisplay(Enum emum) throws Exception {
		Method method = this.klass.getMethod(this.display, NO_PARAM);
		return method.invoke(emum);
	}

	public Object getValor(String name) throws Exception {
		Enum emum = null;
		// Null, empty or "undefined" give null. Any other name that is not a constant throws
		// IllegalArgumentException.
		if(!StringUtils.isEmpty(name) && !name.equals("undefined")){
			emum = Enum.valueOf(this.klass, name);
			if (!StringUtils.isEmpty(this.value)) {
				Method method = this.klass.getMethod(this.value, NO_PARAM);
				return method.invoke(emum);
			}
		}
		return emum;
	}


	@SuppressWarnings("unchecked")
	private <T extends Enum> T[] getValues() throws Exception {
		// Calls the enum's static values() reflectively, hence the null target.
		Method method = this.klass.getMethod("values", NO_PARAM);
		return (T[]) method.invoke(null);
	}

	
	/**
	 * Despite the field names, name holds the display text, value holds the constant name and
	 * valuePast holds the mapped value.
	 */
	public static class EnumPropertyEntry {
		
		private Object name, value, valuePast;
		
		EnumPropertyEntry(Object name, Object value, Object valuePast){
			this.name = name;
			this.value = value;
			this.valuePast = valuePast;
		}

		public Object getName() {return this.name;}
		public Object getValue() {return this.value;}
		public Object getValuePast() {return this.valuePast;}
		
	}

	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#get(javax.servlet.http.HttpServletRequest)
	 */
	public Object get(HttpServletRequest request) throws Exception {
		//se for tipo "detailOnly" ou se não possuir nenhum elemento da classe enum não haverá nada para ser recuperado
		if(this.isDetailOnly() || this.getElements().isEmpty()) return null;
		
		String parameterCollection = request.getParameter("collection");
		Boolean externalValue = (Boolean) request.getAttribute("externalValueParameter");
		String isInsert = request.getParameter("isInsert");
		String isMasterDetail = request.getParameter("isMasterDetail");

		// An external value outside insert mode on a master-detail screen is read as a non-insert
		// parameter, even if "collection" was sent.
		if(externalValue != null && externalValue && !Boolean.parseBoolean(isInsert) && Boolean.parseBoolean(isMasterDetail)){
			parameterCollection = "";
		}
		boolean isPropertyInsert = !StringUtils.isEmpty(parameterCollection);

		Object value = AbstractJHeatAction.getParameter(request, this.getName(), isPropertyInsert);
		// "-1" is the null option and maps to null. Any other value must be a String for getValor.
		if (!(NULL_OPTION).equals(value)) {
			value = this.getValor((String) value);
		}
		else{
			value = null;
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#getIdParam()
	 */
	public String getIdParam() {
		return BuilderUtils.getPropertyName(this.getName());
	}


	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#getRealType()
	 */
	@SuppressWarnings("unchecked")
	public Class getRealType() {
		Class klass = null;
		
		try {
			Enum[] values = this.getValues();
			
			// For example, a value method returning an Integer gives Integer.class, and without a
			// value method the constant's own class is returned. An enum with no constants fails
			// here with a JHeatException.
			klass = this.getValor(values[0].name()).getClass();
			
		} catch (Exception e) {
			throw new JHeatException(e);
		}
		
		return klass;
	}
	

	/**
	 * @see br.com.lantatra.jheat.xml.restrictions.Accessable#getAccessPermissions()
	 */
	public List<AccessType> getAccessPermissions() {
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.INSERT);
		accessPermissions.add(AccessType.EDIT);
		accessPermissions.add(AccessType.READ);
		return accessPermissions;
	}	

	/**
	 * Atributo de nulidade
	 * @return <code>true</code> O campo não pode ser null; <code>false</code> O campo pode ser null;  
	 */
	public boolean isNotNull() {
		return this.notNull;
	}


	/**
	 * Identifica se o campo é obrigatório 
	 * @return <code>true</code> Campo é obrigatório; <code>false</code> Campo não é obrigatório;  
	 */
	public boolean isRequired() {
		return this.isNotNull();
	}
}
