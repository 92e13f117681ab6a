/*
 * Provides a base Struts dispatch action that turns HTTP request parameters into mapped entity
 * objects, using an XML-derived configuration cached in the HTTP session. Request helpers derive
 * ids, class names and indexed parameter names from the request. The fill methods use those names
 * to load referenced entities by id and set them on the target object by reflection. Before
 * filling, they check insert or edit access restrictions, and they record failing field names in
 * fieldsError along with Struts messages. Messages build up in one shared ActionMessages instance.
 * The registerLog overloads send log lines to the log system of a mapping, flow or report, falling
 * back to the global one.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.xml.ConfigFactory;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.classreport.ClassReport;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.log.JHeatLog;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.InterfaceTransactionManager;
import br.com.lantatra.molecular.SearchAgent;
import br.com.lantatra.molecular.SearchAgentInterface;
import br.com.lantatra.molecular.TransactionManagerHibernate;
import br.com.lantatra.molecular.parameter.In;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.actions.DispatchAction;
import org.hibernate.LockMode;

/**
 * Fields such as transactionManager, actionMsg and fieldsError belong to the instance, so every
 * request served by the same action instance reads and writes the same values.
 */
public abstract class AbstractJHeatAction extends DispatchAction {

	/**
	 * Holds form field names (each input name and its "_label" twin) for properties that failed
	 * validation. The fill methods add to it but never create it, so it must already hold a set
	 * before they run.
	 */
	public Set<String> fieldsError;
	
	/**
	 * Says what happens to an object kept across requests: keep it as is, reattach it, or reload
	 * it. Each constant overrides execute; the base execute returns null.
	 */
	public enum Operation {

		/**
		 * Não executa nenhum tipo de operação com o objeto ao longo do ciclo de
		 * vida do objeto em requisições posteriores
		 */
		NONE {
			@Override
			public Object execute(Object o, Long id, Class klass) {
				return o;
			}
		},
		/**
		 * Bloqueia o objeto para que ele seja salvo ou atualizado futuramente
		 * com as informações obtidas da tela.
		 */
		LOCK {
			@Override
			public Object execute(Object o, Long id, Class klass) {
				// Only an object with an id is reattached; a new object with a null id comes back
				// unchanged. LockMode.NONE reassociates the instance with the current Hibernate
				// session without a version check or database lock.
				if (id != null)
					HibernateUtil.currentSession().lock(o, LockMode.NONE);
				return o;
			}
		},
		/**
		 * Recarrega uma versão fresca do objeto a partir da última informação
		 * salva no banco ao longo do ciclo de vida do objeto em requisições
		 * posteriores.
		 */
		RELOAD {
			@Override
			public Object execute(Object o, Long id, Class klass) {
				// Ignores the passed object and fetches the stored row by id and class, so values
				// held in o are dropped.
				return ImplDAO.findById(id, klass);
			}
		};

		public Object execute(Object o, Long id, Class klass) {
			return null;
		}


	}

	/**
	 * Every instance logs under the shared "jHeat" category.
	 */
	protected Log log = LogFactory.getLog("jHeat");
	/**
	 * Session attribute key under which beginHibernateSession keeps the transaction manager for
	 * later requests.
	 */
	public static final String TRANSACTION_MANAGER = "transactionManager";
	/**
	 * Session attribute key under which getConfiguration caches the parsed configuration.
	 */
	public static final String JHEAT_CONFIGURATION = "jHeatConfiguration";		
	protected InterfaceTransactionManager transactionManager;

	protected SearchAgentInterface searchAgent = new SearchAgent();	
	/**
	 * Every include*Message call appends here and saves the whole set, so each save carries all
	 * messages added so far, not only the newest one.
	 */
	protected ActionMessages actionMsg = new ActionMessages();		

	/****************************************/
	/************** BUSCAR ******************/
	/****************************************/		

	protected Object searchObjectById(HttpServletRequest request) throws Exception{
		// Loads the entity of the class named by the "className" parameter, using the id from
		// "id". A missing or non-numeric id becomes 0.
		return ImplDAO.findById(getId(request), getCurrentClass(request));
	}


	/****************************************/
	/************* ATRIBUTOS ****************/
	/****************************************/	

	protected Long getId(HttpServletRequest request){
		// Never returns null: an absent or non-numeric "id" yields 0L.
		return getLong(request, "id", 0L);
	}

	/**
	 * The request parameter wins, and the attribute is read only when the parameter is absent,
	 * which lets code pass a value through setAttribute. Any failure returns defaultValue: both
	 * absent gives a NullPointerException on toString, and "abc" gives a NumberFormatException.
	 * For example, "12" returns 12L and "abc" returns the default.
	 */
	protected Long getLong(HttpServletRequest request, String name, Long defaultValue){
		try {
			Object id = request.getParameter(name);
			if(id == null && request.getAttribute(name) != null)
				id = request.getAttribute(name);
			return new Long(id.toString());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/****************************************/
	/*************** REDIRECIONAMENTO *******/
	/****************************************/

	protected String getForward(HttpServletRequest request, String sectionName, String concat){
		try {
			// Joins mapping name, section and suffix: mapping "Client", section "List" and concat
			// "Success" give "ClientListSuccess". Any failure, such as a missing className or an
			// unknown mapping, gives "failure".
			return new StringBuilder().append(getClassMapping(request).getName()).append(sectionName).append(concat).toString();
		} catch (Exception e) {			
			return "failure";
		}
	}
	/***********************************/
	/********* PROPRIEDADES ************/
	/***********************************/

	protected void fillManyToOneProperties(HttpServletRequest request, ClassMapping mapping, Object object
			, boolean isPropertyInsert, Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception, ClassNotFoundException{

		// value holds the owner once it is found, so the fallback lookup below runs only when the
		// property-based lookup found nothing.
		Object value = null;
		String idOwner = request.getParameter("idOwner");
		String ownerClass = request.getParameter("ownerClass");
		String ownerPropertyName = request.getParameter("ownerPropertyName");
		String ownerCollectionName = request.getParameter("ownerCollectionName");

		// The CRUD action sets these flags as request attributes. When both are true, the EDIT
		// restriction wins because it is assigned last.
		Boolean actionInsert = (Boolean) request.getAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT); 
		Boolean actionEdit = (Boolean) request.getAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT);
		AccessRestriction restriction = null;

		//1. VERIFICANDO CASO PROPRIETARIO
		if (idOwner != null && !"".equals(idOwner) && ownerClass != null && !"".equals(ownerClass)){
			boolean isAccessible = true;
			//1.1 VERIFICANDO SE ESSE OBJETO PODE SER INSTANCIADO 
			if (ownerPropertyName != null && !StringUtils.isEmpty(ownerPropertyName)) {
				// ownerPropertyName names the many-to-one on this mapping that points at the
				// owner. If no such property exists, control goes straight to the class-name
				// lookup below.
				ManyToOne manyOwner = mapping.getManyToOne(ownerPropertyName);

				if(manyOwner != null){
					if( (actionInsert != null && actionInsert) && manyOwner != null )
						restriction = manyOwner.getAccessRestriction(AccessType.INSERT);
					if( (actionEdit != null && actionEdit)	 && manyOwner != null )
						restriction = manyOwner.getAccessRestriction(AccessType.EDIT);

					// With no restriction configured, isAccessible stays true; otherwise the
					// restriction decides from the object and request.
					if(restriction != null)
						isAccessible = restriction.isAccessible(object, request);						

					if(isAccessible) {// TEM ACESSO

						//1.1.1 BUSCA O PROPRIETÁRIO
						value = searchAgent.findById(new Long(idOwner), manyOwner.getKlass());

						//1.1.2 SETA O PROPRIETÁRIO
						if(value != null)
							ReflectionHelper.setField(object, ownerPropertyName, value);
					}					
				}				
			}

			// isAccessible stays true when no ownerPropertyName was sent, so the owner's
			// collection is still updated.
			if(isAccessible){
				//1.2 BUSCA O PROPRIETÁRIO VIA IDENTIFICADOR
				if(value == null){
					Class klass = Class.forName(ownerClass);				
					value = (Object)searchAgent.findById(new Long(idOwner), klass);
				}

				//1.3 ADICIONA COLEÇÃO AO PROPRIETÁRIO
				Collection collection = (Collection)ReflectionHelper.getField(value, ownerCollectionName);
				if(collection != null && !collection.contains(object))
					ReflectionHelper.invokeAddMethodOf(value, ownerCollectionName, object);			
			}
		}

		//DEMAIS MANYTOONES
		for(ManyToOne manyToOne : mapping.getManyToOnes().values()){

			if((actionInsert != null && actionInsert) )
				restriction = manyToOne.getAccessRestriction(AccessType.INSERT); 
			if((actionEdit != null && actionEdit))
				restriction = manyToOne.getAccessRestriction(AccessType.EDIT); 					
			if(restriction != null){
				if(!restriction.isAccessible(object, request))
					continue;
			}			

			if(mapping.dependsOf(manyToOne)) continue;
			this.fillManyToOneProperty(request, object, manyToOne, isPropertyInsert, propertyChangesMap);
		}
	}

	/**
	 * For each many-to-many, reads the selected ids and loads those entities with one In query. It
	 * then replaces the object's collection with a new one holding them. Errors are caught per
	 * property, so one bad property does not stop the rest; each failure adds two field names and
	 * one message.
	 */
	protected void fillManyToManyProperties(HttpServletRequest request, ClassMapping mapping, Object object
			, boolean isPropertyInsert, Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception, ClassNotFoundException{
		for(ManyToMany manyToMany : mapping.getManyToManies().values()){		

			try {					
				// The access flags are reread for each property, but the EDIT-over-INSERT order is
				// the same as in the other fill methods.
				Boolean actionInsert = (Boolean) request.getAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT); 
				Boolean actionEdit = (Boolean) request.getAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT);
				AccessRestriction restriction = null;

				//Verificação se ManyToMany pode ser utilizado
				if((actionInsert != null && actionInsert) )
					restriction = manyToMany.getAccessRestriction(AccessType.INSERT); 
				if((actionEdit != null && actionEdit))
					restriction = manyToMany.getAccessRestriction(AccessType.EDIT); 					
				if(restriction != null){
					if(!restriction.isAccessible(object, request))
						continue;
				}					

				// The lookup key is "typeName_" plus the formatted property name, "_" and the
				// mapping name. When that parameter has a value, "_" and the value are appended to
				// the name holding the ids. For formatted name p with typeName_p_Post=a, ids come
				// from "p_a"; with no value they come from "p".
				String typeName = request.getParameter(new StringBuilder()
						.append("typeName_").append(BuilderUtils.getPropertyName(manyToMany.getName()))
						.append("_").append(mapping.getName()).toString());
				typeName = !StringUtils.isEmpty(typeName)? ("_"+typeName):"";

				// The collectionMapping parameter only decides, in the insert case below, whether
				// ids come from parameters or from an attribute.
				String collectionName = request.getParameter("collectionMapping");				

				String[] manyToManyValues = request.getParameterValues( BuilderUtils.getPropertyName(manyToMany.getName())+typeName );

				// In a property insert without collectionMapping, the ids come from a request
				// attribute of the same name, replacing any parameter values read above.
				if(isPropertyInsert && StringUtils.isEmpty(collectionName))
					manyToManyValues = (String[]) request.getAttribute( BuilderUtils.getPropertyName(manyToMany.getName())+typeName );
				// The required check runs twice: here for no values at all, and again after blanks
				// are dropped, so a submit of only empty strings also fails.
				if(manyToMany.isRequired() && (manyToManyValues == null || manyToManyValues.length == 0))
					throw new NullPropertyException("Property not null is null: " + manyToMany.getName());	

				if(manyToManyValues != null && manyToManyValues.length >= 1){					
					Collection<Long> collectionIds = new ArrayList<Long>();
					// Blank entries are skipped. A non-numeric entry throws NumberFormatException,
					// which the generic catch below reports.
					for(String item : manyToManyValues)
						if(StringUtils.isNotEmpty(item))
							collectionIds.add(new Long(item));
					
					if(manyToMany.isRequired() && collectionIds.isEmpty())
						throw new NullPropertyException("Property not null is null: " + manyToMany.getName());	

					Collection value = null;
					// Declared interfaces map to HashSet, ArrayList or LinkedList, checked in that
					// order, and a subinterface such as SortedSet also gets a HashSet. A concrete
					// declared type is created with its no-argument constructor.
					Class collectionClass = ReflectionHelper.getFieldType(object.getClass(), manyToMany.getName());
					if(Set.class.isAssignableFrom(collectionClass) && collectionClass.isInterface())
						value = new HashSet();
					else if(List.class.isAssignableFrom(collectionClass) && collectionClass.isInterface())
						value = new ArrayList();
					else if(Queue.class.isAssignableFrom(collectionClass) && collectionClass.isInterface())
						value = new LinkedList();
					else
						value = (Collection)collectionClass.newInstance();

					// When every value was blank on an optional property, the field is still set
					// to an empty collection, clearing its previous members.
					if(!collectionIds.isEmpty()){
						ClassMapping mappingManyToMany = getConfiguration(request).getClassMapping(manyToMany.getType().getName());
						List<ParameterInterface> paremeters = new ArrayList<ParameterInterface>();
						// Filters on the target mapping's id property, so all selected rows load
						// in one query.
						paremeters.add(new In( mappingManyToMany.getIdName(),collectionIds));
						value.addAll( ImplDAO.findByParam(paremeters, manyToMany.getType()));
					}

					ReflectionHelper.setField(object, manyToMany.getName(), value);	
				}

			} catch(NullPropertyException e){
				// Marks both the input and its "_label" twin, adding the search-property suffix
				// for autocomplete widgets so the page can highlight the visible control.
				fieldsError.add(getNameParameter(request , manyToMany.getName(), isPropertyInsert) + 
						(manyToMany.isAutoComplete()? ("_"+BuilderUtils.getPropertyName(manyToMany.getSearchProperty())):""));
				fieldsError.add(getNameParameter(request , manyToMany.getName(), isPropertyInsert)
						+ (manyToMany.isAutoComplete()? ("_"+BuilderUtils.getPropertyName(manyToMany.getSearchProperty())):"") + "_label");
				includeErrorMessage(request, "errors.notNullProperty",  manyToMany.getDisplayName());
			} catch (Exception e){
				fieldsError.add(getNameParameter(request , manyToMany.getName(), isPropertyInsert) + 
						(manyToMany.isAutoComplete()? ("_"+BuilderUtils.getPropertyName(manyToMany.getSearchProperty())):""));
				fieldsError.add(getNameParameter(request , manyToMany.getName(), isPropertyInsert)
						+ (manyToMany.isAutoComplete()? ("_"+BuilderUtils.getPropertyName(manyToMany.getSearchProperty())):"") + "_label");
				// Any other failure uses service.genericMessage, with the exception text followed
				// by the display name as the single argument.
				includeErrorMessage(request, "service.genericMessage", e.getMessage()+"  "+manyToMany.getDisplayName());}
		}

	}



	/**
	 * Builds the parameter name for a property and returns its value. In insert mode it appends
	 * "_count" and "_collection" when those are non-empty, and dots become underscores. For
	 * formatted name "address.city", count 2 and collection "items", it reads
	 * "address_city_2_items".
	 */
	public static Object getParameter(HttpServletRequest request, String propertyName, boolean isPropertyInsert){
		String propertyParameter = BuilderUtils.getPropertyName(propertyName);
		if(isPropertyInsert){
			String count = request.getParameter("count");
			propertyParameter += ( (StringUtils.isNotEmpty(count) ? ("_"+count) : "") );		

			String parameterCollection = (request.getParameter("collection"));
			propertyParameter += (StringUtils.isNotEmpty(parameterCollection)? ("_"+parameterCollection):"" );
		}

		if (StringUtils.contains(propertyParameter, '.')) {
			propertyParameter = StringUtils.replace(propertyParameter, ".", "_");
			return request.getParameter(propertyParameter);			
		}else
			return request.getParameter(propertyParameter);		
	}

	/**
	 * Returns the parameter name rather than its value. It never adds the count suffix, and it
	 * appends "_collection" whenever that parameter is present. For formatted name "a.b" with
	 * collection "items", it gives "a_b_items".
	 */
	public static String getNameParameter(HttpServletRequest request, String propertyName, boolean isPropertyInsert){
		String propertyFormatted = BuilderUtils.getPropertyName(propertyName);
		String propertyParameter;
		if(isPropertyInsert){
			String parameterCollection = (request.getParameter("collection"));
			propertyParameter = parameterCollection != null ? (propertyFormatted+"_"+parameterCollection) : (propertyFormatted);		    	
		}else{
			propertyParameter = propertyFormatted;
		}		
		if (StringUtils.contains(propertyParameter, '.')) {
			propertyParameter = StringUtils.replace(propertyParameter, ".", "_");
			return propertyParameter;			
		}else
			return propertyParameter;		    
	}

	/**
	 * Skips detail-only properties and denied access, then prefers a value stored under the
	 * session property over the request parameter.
	 */
	protected void fillManyToOneProperty(HttpServletRequest request, Object object, ManyToOne manyToOne
			, boolean isPropertyInsert, Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception{
		
		if (manyToOne.isDetailOnly())
			return; 

		//Verificação se ManyToOne pode ser preenchido
		Boolean actionInsert = (Boolean) request.getAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT); 
		Boolean actionEdit = (Boolean) request.getAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT);
		AccessRestriction restriction = null;
		if( (actionInsert != null && actionInsert) )
			restriction = manyToOne.getAccessRestriction(AccessType.INSERT); 
		if((actionEdit != null && actionEdit))
			restriction = manyToOne.getAccessRestriction(AccessType.EDIT); 					
		if(restriction != null){
			if(!restriction.isAccessible(object, request))
				return;
		}				

		//BUSCA O OBJETO NA SESSÃO
		if(manyToOne.hasSessionProperty()){
			// The session value is reloaded through ImplDAO by its id, read via the mapping's id
			// name and cast to Long. The field gets the stored entity, not the copy held in the
			// session.
			Object valueSessionProperty = manyToOne.getSessionProperty().get(request);
			if(valueSessionProperty!=null){
				ClassMapping mapping = this.getConfiguration(request).getClassMapping(manyToOne.getKlass().getName());
				valueSessionProperty =ImplDAO.findById((Long)ReflectionHelper.getField(valueSessionProperty, mapping.getIdName()),manyToOne.getKlass()); 

				// Records a one-entry map from old value to new value under the property. A later
				// put for the same property replaces it. The map is handed to the log system.
				if (propertyChangesMap != null){
					Object oldValue = ReflectionHelper.getField(object, manyToOne.getName());
					Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();				
					oldAndNewValuesMap = new HashMap<Object, Object>();
					oldAndNewValuesMap.put(oldValue, valueSessionProperty);
					propertyChangesMap.put(manyToOne, oldAndNewValuesMap);
				}
				
				ReflectionHelper.setField(object, manyToOne.getName(), valueSessionProperty);
				return;
			}
		}

		// With no session value, the id comes from the request using the naming rules of
		// getParameter.
		Object value = getParameter(request, manyToOne.getName(), isPropertyInsert);

		this.fillManyToOneProperty(request, object, manyToOne, value, isPropertyInsert, propertyChangesMap);

	}

	/**
	 * Turns an id value into an entity, validates not-null rules, records the change, and then
	 * sets the field, even to null, unless the early autocomplete check returns first.
	 */
	private void fillManyToOneProperty(HttpServletRequest request, Object object, ManyToOne manyToOne, Object value
			, boolean isPropertyInsert, Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception{
		if (manyToOne.isDetailOnly())
			return;
		
		String parameterCollection = request.getParameter("collection");
		// The suffix is used only in autocomplete field names: collection "items" gives "_items",
		// and none gives "".
		parameterCollection = StringUtils.isEmpty(parameterCollection) ? "" : ("_" + parameterCollection);

		// A required autocomplete with empty input is reported and the method returns, leaving the
		// field and the change map untouched.
		if (manyToOne.isNotNull() && manyToOne.isAutocomplete() && (value==null || StringUtils.isEmpty(value.toString()))){
			fieldsError.add(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+parameterCollection);
			fieldsError.add(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+parameterCollection+"_label");
			includeErrorMessage(request, "errors.notNullProperty",  manyToOne.getDisplayName());
			return;
		}
		boolean reported = false;
		try{
			// A null value, an empty string or a non-numeric string all land in the catch with
			// value set to null.
			value = ImplDAO.findById(new Long(value.toString()), manyToOne.getKlass());
		}catch (Exception e) {
			value = null;
			if (manyToOne.isNotNull()){	
				if(manyToOne.isAutocomplete()){
					fieldsError.add(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+parameterCollection);
					fieldsError.add(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+parameterCollection+"_label");
				}else{
					fieldsError.add(getNameParameter(request , manyToOne.getName(), isPropertyInsert));
					fieldsError.add(getNameParameter(request , manyToOne.getName(), isPropertyInsert)+"_label");
				}
				includeErrorMessage(request, "errors.notNullProperty",  manyToOne.getDisplayName());
				// reported keeps the check below from adding the same field names and message a
				// second time.
				reported = true;
			}
		}

		// Covers a lookup that completed without throwing but produced no entity.
		if (value==null && manyToOne.isNotNull() && !reported){
			if (manyToOne.isAutocomplete()){
				fieldsError.add(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+parameterCollection);
				fieldsError.add(manyToOne.getName()+"."+manyToOne.getDefaultProperty().getName()+parameterCollection+"_label");
			}else{
				fieldsError.add(getNameParameter(request , manyToOne.getName(), isPropertyInsert));
				fieldsError.add(getNameParameter(request , manyToOne.getName(), isPropertyInsert)+ "_label");	
			}
			includeErrorMessage(request, "errors.notNullProperty",  manyToOne.getDisplayName());
		}

		if (propertyChangesMap != null){
			// The old value is read before setField replaces it, so the change map pairs the true
			// previous value with the new one.
			Object oldValue = ReflectionHelper.getField(object, manyToOne.getName());
			Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();				
			oldAndNewValuesMap = new HashMap<Object, Object>();
			oldAndNewValuesMap.put(oldValue, value);
			propertyChangesMap.put(manyToOne, oldAndNewValuesMap);
		}
		// Runs even when value is null, so an optional reference left empty clears the existing
		// one.
		ReflectionHelper.setField(object, manyToOne.getName(), value);
	}

	/***********************************/
	/*************** HEAT *************/
	/***********************************/

	protected void beginHibernateSession(HttpServletRequest request){

		// One transaction manager per HTTP session, created on first use and stored for later
		// requests. It is also kept in this instance's field for the other methods.
		this.transactionManager = (InterfaceTransactionManager)request.getSession().getAttribute(TRANSACTION_MANAGER);		
		if(this.transactionManager == null) {
			this.transactionManager = new TransactionManagerHibernate();
			request.getSession().setAttribute(TRANSACTION_MANAGER, this.transactionManager);
		}
		try {
			// A failure to open is turned into an error message and a log line but not rethrown,
			// so the caller goes on.
			this.transactionManager.openSession(); 		
		} catch (Exception e) {
			includeErrorMessage(request, e, "errors.transactionManagerError");
			log.error(this.getErrorMessage(request, e));
		}				
	}

	@Deprecated
	protected void lockObject(HttpServletRequest request, Object object, Class klass){
		// Reattaches only when the object has a mapping and its getter returns a non-null id. A
		// missing mapping or failed lookup returns silently.
		if(object == null) return;
		ClassMapping mapping = null;
		try {
			mapping = this.getClassMapping(request, klass.getName());
		} catch (Exception e) {
			return;
		}
		if(mapping == null) return;
		Object id = ReflectionHelper.invokeGetMethodOf(object, mapping.getIdName(), false);
		if(id == null)
			return;
		HibernateUtil.currentSession().lock(object, LockMode.NONE);		
	}

	protected Class<?> getCurrentClass(HttpServletRequest request)throws Exception{		
		return this.getClassMapping(request).getKlass();
	}

	protected Class<?> getClassInsert(HttpServletRequest request)throws Exception{		
		String parameterCollection = (request.getParameter("collection"));
		// With collection "items" the class name comes from "className_items"; without a
		// collection parameter it comes from "className".
		String propertyParameter = parameterCollection != null ? ("className_"+parameterCollection) : ("className");		

		String className = request.getParameter(propertyParameter);		
		return this.getClassMapping(request, className).getKlass();
	}	

	/**
	 * The configuration is cached per HTTP session. The first call loads it from ConfigFactory and
	 * throws JHeatException when that yields null, so later calls in the session skip the load.
	 */
	public static JHeatConfiguration getConfiguration(HttpServletRequest request)throws Exception{		
		JHeatConfiguration configuration = (JHeatConfiguration) request.getSession().getAttribute(JHEAT_CONFIGURATION);

		if(configuration == null){
			configuration = ConfigFactory.getConfiguration();

			if(configuration == null)
				throw new JHeatException("JHeatConfiguration not found or has incorrect syntax.");
			request.getSession().setAttribute(JHEAT_CONFIGURATION, configuration);
		}			

		return configuration;
	}	

	protected static ClassMapping getClassMapping(HttpServletRequest request)throws Exception{
		// An unknown or missing className makes the configuration lookup return no mapping, which
		// becomes a JHeatException.
		String className = request.getParameter("className");

		ClassMapping classMapping = getConfiguration(request).getClassMapping(className);
		if(classMapping == null)
		    throw new JHeatException("Class Mapping not found or has incorrect syntax.");
		return classMapping;
	}

	protected static ClassMapping getClassMapping(HttpServletRequest request, String className)throws Exception{
		ClassMapping classMapping = getConfiguration(request).getClassMapping(className);
		if(classMapping == null)
		    throw new JHeatException("Class Mapping not found or has incorrect syntax.");
		return classMapping;
	}	

	public static ClassMapping getClassMappingInsert(HttpServletRequest request, boolean isPropertyInsert)throws Exception{
		ClassMapping classMapping = null;
		// Insert mode resolves the class from "className_<collection>", the same way
		// getClassInsert does; otherwise it uses "className".
		if ( isPropertyInsert){
			String parameterCollection = (request.getParameter("collection"));
			String propertyParameter = parameterCollection != null ? ("className_"+parameterCollection) : ("className");		

			String className = request.getParameter(propertyParameter);
			classMapping = getClassMapping(request, className);		
		}else{
			classMapping = getClassMapping(request);
		}

		return classMapping;	
	}	

	protected Flow getFlow(HttpServletRequest request)throws Exception{
		String flowName = request.getParameter("flowName");		
		Flow flow = this.getConfiguration(request).getFlow(flowName);

		if(flow == null)
		    throw new JHeatException("Not found flow or has incorrect syntax.");

		return flow;
	}	

	protected String getSectionName(HttpServletRequest request)throws Exception{
		// The section comes from the session, not the request, so it persists across requests
		// until replaced.
		String sectionName = (String)request.getSession().getAttribute("sectionName");

		if(sectionName == null)
		    throw new JHeatException(new StringBuilder().append("Not found section:").append(sectionName).append("or has incorrect syntax.").toString());

		return sectionName;
	}

	protected Report getReport(HttpServletRequest request)throws Exception{
		String flowName = request.getParameter("reportName");		
		Report report = this.getConfiguration(request).getReport(flowName);

		if(report == null)
		    throw new JHeatException("Not found report or has incorrect syntax.");

		return report;
	}	

	protected ClassReport getClassReport(HttpServletRequest request)throws Exception{
		String flowName = request.getParameter("classReportName");		
		ClassReport cReport = this.getConfiguration(request).getClassReport(flowName);

		if(cReport == null)
		    throw new JHeatException("Not found class-report or has incorrect syntax.");

		return cReport;
	}	

	protected Collection<MappingProperty> getProperties(HttpServletRequest request)throws Exception{
		// Resolves the mapping from the "className" parameter, so an unknown name throws before
		// properties are read.
		Collection<MappingProperty> properties = getClassMapping(request).getProperties();
		return properties;
	}	

	protected Collection<MappingProperty> getPropertiesInsert(HttpServletRequest request)throws Exception{

		String parameterCollection = (request.getParameter("collection"));
		// Same parameter choice as getClassInsert: collection "items" reads "className_items".
		String propertyParameter = parameterCollection != null ? ("className_"+parameterCollection) : ("className");		

		String className = request.getParameter(propertyParameter);
		Collection<MappingProperty> properties = getClassMapping(request, className).getProperties();
		return properties;
	}

	protected void diffuseParameter(HttpServletRequest request, String parameter){
		// An absent parameter leaves any existing attribute untouched. A present one is copied so
		// attribute readers, such as getLong's fallback, see it.
		if(request.getParameter(parameter) == null) return;
		request.setAttribute(parameter, request.getParameter(parameter));
	}	

	protected void includeSuccessMessage(HttpServletRequest request, String mensagem, String... arguments) {			
		super.saveMessages(request, getActionMessage(mensagem, arguments));
	}

	protected void includeErrorMessage(HttpServletRequest request, Throwable throwable, String error, String... arguments) {		
		// A NullPointerException, either the throwable itself or its immediate cause, swaps the
		// key for "errors.null" and keeps the arguments.
		if (throwable != null && (NullPointerException.class.isInstance(throwable) || NullPointerException.class.isInstance(throwable.getCause())) ) {
			error = "errors.null";
		}
		// Saves the whole shared actionMsg as errors, including messages added earlier.
		super.saveErrors(request, getActionMessage(error, arguments));
	}

	protected void includeErrorMessage(HttpServletRequest request, String error, String... arguments) {
		includeErrorMessage(request, null, error, arguments);
	}		

	protected void includeErrorMessage(HttpServletRequest request, Throwable throwable) {
		String errorMessage = getErrorMessage(request, throwable);
		// A message wrapped in brackets is split on commas into one errors.detail each: "[x,y]"
		// gives "x" and "y". Items are not trimmed, so "[x, y]" gives " y".
		if (errorMessage != null && errorMessage.matches("\\[.+\\]")) {
			errorMessage = StringUtils.substringBetween(errorMessage, "[", "]");
			for (String message : errorMessage.split(","))
				includeErrorMessage(request, throwable, "errors.detail", message);
		} else
			includeErrorMessage(request, throwable, "errors.detail", errorMessage);
	}

	private ActionMessages getActionMessage(String msg, String... arguments) {				
		// Empty or null varargs use the no-argument ActionMessage constructor.
		if (arguments != null && arguments.length > 0)
			actionMsg.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(msg, arguments));
		else 
			actionMsg.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(msg));
		return actionMsg;
	}	

	private void printStackTrace(HttpServletRequest request, Throwable throwable) {		

		try {
			// Logs only when the configuration enables debug. An InvocationTargetException is
			// unwrapped to its cause because reflective calls wrap the real error. If reading the
			// configuration fails, that failure is printed to stderr and not propagated.
			if (getConfiguration(request).enabledDebug()) {
				if (InvocationTargetException.class.isInstance(throwable) && throwable.getCause() != null) {
					throwable = throwable.getCause();
				}				
				log.error(">> JHeat (debug=on) ", throwable);		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	protected String getErrorMessage(HttpServletRequest request, Throwable throwable) {
		printStackTrace(request, throwable);
		// Only one level is unwrapped: the immediate cause's message is preferred over the
		// throwable's own.
		return throwable.getCause()==null? throwable.getMessage():throwable.getCause().getMessage() ; 
	}

	protected String getClassLogMessage(HttpServletRequest request, Throwable throwable, ClassMapping mapping) {				
		StringBuffer builderLog = new StringBuffer();		
		// Produces "ClassMapping(Client) -> message", writing "null" when there is no mapping.
		builderLog.append("ClassMapping(").append((mapping==null?"null":mapping.getName())).append(") -> ").append(getErrorMessage(request, throwable));
		printStackTrace(request, throwable);
		return builderLog.toString();
	}

	protected String getMethodLogMessage(HttpServletRequest request, ClassMapping classMapping, Method method, Throwable throwable) {				
		StringBuffer builderLog = new StringBuffer();
		// Produces "Method(Client.save) -> message", with placeholders for a null mapping or
		// method.
		builderLog.append("Method(").append((classMapping==null? "(ClassMapping=null)":classMapping.getName())).append(".").append((method==null?"(Method=null)":method.getName())).append(") -> ").append(getErrorMessage(request, throwable));
		return builderLog.toString();
	}

	protected String getFlowLogMessage(HttpServletRequest request, Throwable throwable, Flow flow, StepMethod stepMethod) {				
		StringBuffer builderLog = new StringBuffer();
		// Produces "Flow(name.step) -> message", with placeholders for a null flow or step.
		builderLog.append("Flow(").append((flow==null?"null":flow.getName())).append(".").append(( stepMethod==null? "(StepMethod=null)":stepMethod.getName())).append(") -> ").append(getErrorMessage(request, throwable));
		return builderLog.toString();
	}

	protected String getReportLogMessage(HttpServletRequest request, Throwable throwable, Report report) {	
		StringBuffer builderLog = new StringBuffer();
		// Produces "Report(name) -> message", writing "null" when there is no report.
		builderLog.append("Report(").append((report==null?"null":report.getName())).append(") -> ").append(getErrorMessage(request, throwable));
		return builderLog.toString();
	}

	protected String getClassReportLogMessage(HttpServletRequest request, Throwable throwable, ClassReport cReport) {	
		StringBuffer builderLog = new StringBuffer();
		// Produces "ClassReport(name) -> message", writing "null" when there is no class report.
		builderLog.append("ClassReport(").append((cReport==null?"null":cReport.getName())).append(") -> ").append(getErrorMessage(request, throwable));
		return builderLog.toString();
	}


	/****************************************/
	/***************** LOG'S ****************/
	/****************************************/

	protected void registerLog(HttpServletRequest request, Sectional sectional, String category, String operation, String classe, String method, String error)throws Exception{
	}

	protected void registerLog(ClassMapping classMapping, JHeatLogActionEnum action, String logMessage, Method method , Throwable thrownException, HttpServletRequest request, Map<AbstractType, Map<Object, Object>> propertyChangesMap)throws Exception{
		JHeatConfiguration configuration = getConfiguration(request);
		JHeatLog log = configuration.getLogSystem();

		// A non-null mapping's own log system replaces the global one even when it is null, in
		// which case nothing is logged.
		if(classMapping != null)
			log = classMapping.getLogSystem();

		// A class-mapping log line names its mapping: the simple value lists, which pass none, write none.
		if(log != null && classMapping != null){			
			log.log(action, classMapping, logMessage, thrownException, propertyChangesMap, request);			
		}	
	}

	protected void registerLog(Authenticator authenticator, JHeatLogActionEnum action, String logMessage, Method method , Throwable thrownException, HttpServletRequest request,  Map<AbstractType, Object> inputMap) throws Exception{
		JHeatConfiguration configuration = getConfiguration(request);
		JHeatLog log = configuration.getLogSystem();		

		// Authenticator events always use the global log system.
		if(log != null)						
			log.log(action, authenticator, logMessage, thrownException, inputMap, request);						
	}	

	protected void registerLog(Flow flow, JHeatLogActionEnum action, String logMessage, StepMethod method , Throwable thrownException, HttpServletRequest request,  Map<AbstractType, Object> inputMap) throws Exception{
		JHeatConfiguration configuration = getConfiguration(request);
		JHeatLog log = configuration.getLogSystem();		

		// A non-null flow's log system replaces the global one even when it is null.
		if(flow != null)
			log = flow.getLogSystem();					

		if(log != null)						
			log.log(action, flow, method, logMessage, thrownException, inputMap, request);						
	}		

	protected void registerLog(Report report, JHeatLogActionEnum action, String logMessage, Report.ReportMethod method , Throwable thrownException, HttpServletRequest request,  Map<AbstractType, Object> inputMap) throws Exception{
		JHeatConfiguration configuration = getConfiguration(request);
		JHeatLog log = configuration.getLogSystem();		

		// A non-null report's log system replaces the global one even when it is null.
		if(report != null)
			log = report.getLogSystem();					

		if(log != null)						
			log.log(action, report, method, logMessage, thrownException, inputMap, request);						
	}



}
