package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Mapeia os elementos &lt;collection&gt; do XML de configuração do JHeat.
 */
public class Collection extends AbstractType implements Displayable, Comparable<Collection>, Accessable, Posicionable, Condition, ServiceParam {

	/**
	 * Nome do campo Delete no elemento &lt;collection&gt;
	 */
	private static final String DELETE = "delete";
	
	/**
	 * Nome do campo Insert o elemento &lt;collection&gt;
	 */
	private static final String INSERT = "insert";
	
	/**
	 * Tipo de ordenação ASC ou DESC
	 */
	private static final String ASC = "asc";

	/**
	 * Nome do campo que define o tipo de acesso do elemento &lt;collection&gt;
	 */
	public static final String ACCESS_RESTRICTION = "access-restriction";

	/**
	 * Nome do elemento &lt;restrictions&gt;
	 */
	private static final String RESTRICTIONS = "restrictions";
	
	public static final String PROPERTIES_ORDER = "properties-order";
	
	/**
	 * Flag de opção de delete
	 */
	private boolean deleteOption;
	
	/**
	 * Flag de opção de insert
	 */
	private boolean insertOption;
	
	/**
	 * Flag que determina se a lista é master/detail
	 */
	private boolean masterDetail;
	
	/**
	 * Define se a sublista será indexada
	 */
	private boolean indexed;
	
	/**
	 * Tamanho da página
	 */
	private int pagesize;
	
	/**
	 * Indice default a ser utilizado na coleção
	 */
	private int defaultSort;
	
	/**
	 * Ordem (topológica) do elemento &lt;collection&gt;
	 */
	private final int order;
	
	/**
	 * Ordenação dos registros dentro da coleção
	 */
	private String defaultOrder;
	
	/**
	 * Determina se a collection é o último campo da master que está no form
	 */
	private boolean lastFieldForm;
	
	/**
	 * Mapeamento da classe ao qual a coleção pertence
	 */
	private ClassMapping mapping;
	
	/**
	 * Lista de restrições no elemento &lt;collection&gt;
	 */
	private List<Restriction> restrictions;
	
	/**
	 * Lista de propriedades de ordenação
	 */
	private List<PropertyOrder> propertiesOrder;
	
	/**
	 * Atributo de nulidade
	 */
	private boolean notNull;
	
	/**
	 * Reads "not-null", "page-size", "default-sort" and "master-detail" through
	 * attribute(...).getValue(), so each must be present or construction throws a
	 * NullPointerException. A missing "indexed" reads as false, and a missing "order" leaves
	 * defaultOrder null.
	 */
	public Collection(Element element, ClassMapping mapping, int order) {
		super(element);
		this.initialize(element.attribute("class").getValue());
		this.parseOptions(element);
		this.order = order;
		
		this.notNull = new Boolean(element.attribute("not-null").getValue());
		this.indexed = Boolean.valueOf(element.attributeValue("indexed"));
		this.pagesize = new Integer(element.attribute("page-size").getValue());
		this.defaultSort = new Integer(element.attribute("default-sort").getValue());
		this.defaultOrder = element.attributeValue("order");
		
		this.masterDetail = new Boolean(element.attribute("master-detail").getValue());
		
		this.mapping = mapping;
		// Both lists must exist before parseRestrictions and parseOrders run, because those
		// methods only append to them.
		restrictions = new ArrayList<Restriction>();
		propertiesOrder = new ArrayList<PropertyOrder>();
		this.parseRestrictions(element);
		this.parseOrders(element);

	}
	
	public String getName() {
		return this.name;
	}
	
	public Class getKlass() {
		return this.getType();
	}
	
	/**
	 * Hashes on the element class name alone, so two collections of the same class hash alike
	 * whatever their field names.
	 */
	public int hashCode() {
		return this.getType().getName().hashCode();
	}
	
	private void parseRestrictions(Element element) {
		element = element.element(RESTRICTIONS);
		if (element != null) {
			List elementList = element.elements("restriction");
			for (Object restrictionObject : elementList) {
				Element subElement = (Element) restrictionObject;
				restrictions.add(new Restriction(subElement));
			}
		}
	}

	private void parseOrders (Element element) {
		element = element.element(PROPERTIES_ORDER);
		if (element != null) {
			List elementList = element.elements("property-order");
			for (Object orderObject : elementList) {
				Element subElement = (Element) orderObject;
				propertiesOrder.add(new PropertyOrder(subElement));
			}			
		}		
		
	}
	/**
	 * "options" is a comma-separated list, trimmed and compared case-sensitively. For example,
	 * "insert, delete" sets both flags, unknown tokens are ignored, and a missing attribute leaves
	 * both false.
	 */
	private void parseOptions(Element element) {
		String options = element.attributeValue("options", "");
		StringTokenizer tokenizer = new StringTokenizer(options,",");
		while (tokenizer.hasMoreTokens()) {
			String str = tokenizer.nextToken().trim();
			if (str.equals(INSERT)) {
				insertOption = true;
			} else if (str.equals(DELETE)) {
				deleteOption = true;
			}
		}
	}
	
	/**
	 * @return Valor da opção insertOption
	 */
	public boolean isInsertOption() {
		return insertOption;
	}
	
	/**
	 * @return Valor da opção deleteOption
	 */
	public boolean isDeleteOption() {
		return deleteOption;
	}
	
	public boolean isMasterDetail() {
		return masterDetail;
	}

	@Deprecated
	public boolean isManyToMany() {
		return false;
	}

	/**
	 * @return Ordem do elemento na definição da ordem topológica dos elementos do XML
	 */
	public int getOrder() {
		return this.order;
	}	
	
	/**
	 * Compara dois elementos pela ordem como aparecem no XML 
	 * @param o
	 * @return
	 */
	public int compareTo(Collection o) {
		// Negative when this element appears earlier in the XML. For example, order 2 against
		// order 5 gives -3.
		return this.order-o.order;
	}
	
	
	public boolean isIndexed() {
		return indexed;
	}
	
	public int getPagesize() {
		return pagesize;
	}

	
	public int getDefaultSort() {
		return defaultSort;
	}
		
	public String getDefaultOrder() {
		return defaultOrder;
	}
	
	/**
	 * Only the exact value "asc" gives "ascending". Null, "ASC" or anything else gives
	 * "descending".
	 */
	public String getOrientationOrder() {
		return (ASC.equals(this.defaultOrder)) ? "ascending" : "descending";
	}

	public boolean isLastFieldForm() {
		return lastFieldForm;
	}

	public void setLastFieldForm(boolean lastFieldForm) {
		this.lastFieldForm = lastFieldForm;
	}

	public ClassMapping getMapping() {
		return Collection.this.mapping;
	}

	/**
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#getAutocompleteRestriction(java.lang.String, java.lang.Object)
	 */
	public ParameterInterface getAutocompleteRestriction(String name, Object value){
		return null;
	}

	/**
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#getParameterizable()
	 */
	public Parameterizable getParameterizable() {
		return this.mapping;
	}

	/**
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#getParametersRestrictions(javax.servlet.http.HttpServletRequest)
	 */
	public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request) {
		// Works on copies so that merging the class-level settings never changes this collection's
		// own lists.
		List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
		List<Restriction> restrictions = new ArrayList<Restriction>(this.getRestrictions());
		List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(this.getPropertiesOrder());
		
		// Concatena as restrições definidas para a classe
		try {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			ClassMapping mapping = configuration.getClassMapping(this.getType().getName());
			// removeAll followed by addAll drops entries equal to a class-level one and appends
			// the class-level versions at the end. Any failure here is printed and the field's own
			// entries are still used.
			if (!mapping.getRestrictions().isEmpty()) {
				// Remove as restrições Repetidas
				restrictions.removeAll(mapping.getRestrictions());
				restrictions.addAll(mapping.getRestrictions());
			}
			if (!mapping.getPropertiesOrder().isEmpty()) {
				// Remove as ordenações repetidas
				propertiesOrder.removeAll(mapping.getPropertiesOrder());
				propertiesOrder.addAll(mapping.getPropertiesOrder());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// A restriction that throws or parses to null is skipped without a trace. Property orders
		// are always added after all restrictions.
		for (Restriction restriction : restrictions) {
			try{
				ParameterInterface parameter = restriction.parse(this.getType(), this.getParameterizable(), request);
				if(parameter != null){
					parameters.add(parameter);
				}
			}
			catch(Exception e){
			}
		}		

		for (PropertyOrder properties : propertiesOrder) {
			try {
				parameters.add(properties.parse());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return parameters;		
	
	}
	
	/**
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#getParamsRestrictions(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
	public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception {
		// Each restriction that yields a value contributes one (type, value) pair to the getter
		// signature, in list order. Restrictions returning null are left out of the signature.
		List<Restriction> restrictions = this.getRestrictions();
		List<Class> parametersClass = new ArrayList<Class>();
		List<Object> parameterValues = new ArrayList<Object>();
		Parameterizable parameterizable = this.getParameterizable();
		for (Restriction parametro : restrictions) {
			Object[] paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request);
			if (paramsTypeValues == null) {
				continue;
			}
			parametersClass.add((Class) paramsTypeValues[0]);
			parameterValues.add(paramsTypeValues[1]);
		}
		Object parent = target;
		String fieldName = getName();
		// For a dotted name such as "a.b.items", the getter is looked up on the object reached by
		// ReflectionHelper.getParent, and only "items" is used for the method name.
		if(fieldName.contains(".")){
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			fieldName = fieldName.substring(lastPoint+1);
		}
		// For example, "items" becomes "getItems", looked up with the collected parameter types.
		Method method = ReflectionHelper.getMethodInvoke(parent, new StringBuilder("get").append(StringUtils.capitalize(fieldName)).toString(), parametersClass.toArray(new Class[0]));
		if(!java.util.Collection.class.isAssignableFrom(method.getReturnType()))
			throw new JHeatException("The return type of method can be Collection");
			
		return method.invoke(parent, parameterValues.toArray(new Object[0]));
	}	
	
	/**
	 * Retorna as propriedades de ordenação da coleção
	 * @return lista de propriedades de ordenação
	 */
	public List<PropertyOrder> getPropertiesOrder() {
		return Collection.this.propertiesOrder;
	}

	/**
	 * Retorna as restrições definidas no mapeamento (&lt;restrictions&gt;) para o campo.
	 * @return a lista de restrições definidas.
	 */
	public List<Restriction> getRestrictions() {
		return Collection.this.restrictions;
	}
	
	/**
	 * Retorna as restrições definidas no mapeamento (&lt;restrictions&gt;) de escopo request.
	 * @return a lista de restrições definidas.
	 */
	public List<Restriction> getRestrictionsRequest() {

		List<Restriction> restrictions = new ArrayList<Restriction>();
		for (Restriction restriction : this.restrictions) {
			if(restriction.getScope().isRequest())
				restrictions.add(restriction);
		}

		return restrictions;
	}	
	
	/**
	 * Identifica se existem restrições definidas para o campo.
	 * 
	 * @return <code>true</code> se existem restrições definidas,
	 *         <code>false</code> em caso contrário
	 */
	public boolean hasRestrictions() {
		// True when there is at least one restriction or at least one property order.
		return !(this.restrictions.size() <= 0 && this.propertiesOrder.size() <= 0);
	}	
	
	public List<AccessType> getAccessPermissions() {
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.INSERT);
		accessPermissions.add(AccessType.EDIT);
		accessPermissions.add(AccessType.READ);
		return accessPermissions;
	}

	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.xml.flow.ServiceParam#get(javax.servlet.http.HttpServletRequest)
	 */
	@SuppressWarnings("unchecked")
	public Object get(HttpServletRequest request) throws Exception {
		// Only master-detail collections are rebuilt. The session attribute under getIdParam()
		// must hold the Map of elements, or addAll below throws.
		if(!this.isMasterDetail()) return null;
		
		String collectionName = this.getName();
		Map<Integer, Object> jUtilCollection = (Map) request.getSession().getAttribute(this.getIdParam());
		
		//Inicializa a coleção
		Class collectionClass =  ReflectionHelper.getFieldType(this.getMapping().getKlass(), collectionName);
		java.util.Collection collectionInstance = null;
		// The declared field type must be Set, List or Queue, or a concrete class with a no-arg
		// constructor. The three interfaces are filled as HashSet, ArrayList or LinkedList.
		if(Set.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()){
			collectionInstance = new HashSet();
		}else if(List.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()){
			collectionInstance = new ArrayList();		
		}else if(Queue.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()){
			collectionInstance = new LinkedList();		
		}else{
			collectionInstance = (java.util.Collection) collectionClass.newInstance();	
		}
		
		// Elements are added in the Map's iteration order, and the Integer keys are dropped.
		collectionInstance.addAll(jUtilCollection.values());
		return collectionInstance;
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
		// Collection here resolves to this entity class, not java.util.Collection.
		return Collection.class;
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
