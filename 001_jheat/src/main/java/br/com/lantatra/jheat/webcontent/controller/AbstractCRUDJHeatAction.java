/*
 * Drives generic list, details, file download and insert/update form screens for entities
 * described by XML class mappings, as a Struts action whose methods share one instance. The list,
 * details, download and form actions bump the Hibernate request counter, clear the shared messages
 * and search parameters, and fill request attributes that the views read, such as objects, combo
 * entries and access flags. Each then logs and resolves a forward named from the section plus a
 * suffix such as "List", "Form" or "ListAgain", and a finally block lowers the counter. On submit,
 * fillObject runs input validators, populateObject, the calculate method and output validators.
 * saveObject validates again and persists inside a transaction. The instance fields searchAgent,
 * actionMsg, fieldsError and mappingsRetrieveCombos outlive a request, so each flow resets them at
 * its start or end.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;
import br.com.lantatra.jheat.webcontent.utils.Paginated;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.Component;
import br.com.lantatra.jheat.xml.entity.Entry;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyEditor;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.enums.FileTypeEnum;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.restrictions.PropertyRestriction;
import br.com.lantatra.jheat.xml.restrictions.RestrictionFactory;
import br.com.lantatra.jheat.xml.restrictions.SearchBetween;
import br.com.lantatra.jheat.xml.sectional.action.Actionable;
import br.com.lantatra.jheat.xml.sectional.action.MethodAction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.SearchAgent;
import br.com.lantatra.molecular.SearchAgentInterface;
import br.com.lantatra.molecular.parameter.Equals;
import br.com.lantatra.molecular.parameter.In;
import br.com.lantatra.molecular.parameter.OrderBy;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;
import org.hibernate.Transaction;

/**
 * classe generica para controller
 */
@SuppressWarnings("unchecked")
public abstract class AbstractCRUDJHeatAction extends AbstractJHeatAction {
    /**
     * Contador usuario
     */
    public int userCount = 0;
    /**
     * Forward falha
     */
    public static final String FAILURE = "failure";

    /**
     * First page index
     */
    private static final int FIRST_PAGE = 1;
    /**
     * Select all option
     */
    public static final String ALL_OPTION = "-1";

    /**
     * Names of mapped classes whose combos were already prepared in the current pass. Set.add
     * returning false lets toDetails and retrieveCollection skip a class already handled, which
     * also stops recursion around master-detail cycles such as A to B to A. Because it lives on
     * the shared instance, it is cleared after each pass.
     */
    protected Set<String> mappingsRetrieveCombos = new HashSet<String>();

	/**
     * ID da açao inserir dentro da sessao
     */
	public static String ACTION_INSERT = "insertObject";
    /**
     * ID da açao atualizar dentro da sessao
     */
	public static String ACTION_UPDATE = "updateObject";

	/**
	 * Request attribute key holding a Boolean; insertObject stores true and updateObject false,
	 * and each fill method reads it to pick the INSERT access restriction.
	 */
	public static String ACCESS_INSERT = "accessInsert";

	/**
	 * Request attribute key holding a Boolean for edit mode; when both flags are true the EDIT
	 * restriction wins, because the fill methods test it second. When both are absent, no
	 * restriction is checked.
	 */
	public static String ACCESS_EDIT = "accessEdit";

    /**
     * Metodo Action para listar objetos.
     */
    @RoleAction(value="read")
    @SuppressWarnings("deprecation")
    public ActionForward list(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {

        // Assigned in both the normal path and the catch block, so a forward exists on either path
        // before the return.
        ActionForward forward;
        ClassMapping classMapping = null;
        String sectionName = null;
        // Records the current screen in the session; toDetails and the form actions overwrite it
        // with "details", "insertObject" or "updateObject".
        request.getSession().setAttribute("actionForm", "list");
        final String ajax = request.getParameter("ajax");
        final String page = request.getParameter("page");
        // The page parameter is a 1-based page number: "3" gives 3, and a missing or empty value
        // gives FIRST_PAGE (1).
        final int pageNumber = StringUtils.isNotEmpty(page) ? Integer.parseInt(page) : FIRST_PAGE;
        try {
            // Paired with the decrement in the finally block, so the counter is lowered on every
            // exit from the try.
            HibernateUtil.incrementNumberRequests();
            // Messages and search parameters are instance fields kept from earlier requests, so
            // they are cleared before new filters are added.
            this.actionMsg.clear();
            this.searchAgent.clearAllParameters();

            // The mapping and section come from the request; the section is later combined with a
            // suffix to name the forward.
            classMapping = getClassMapping(request);
            sectionName = getSectionName(request);

            // Após voltar da página de uma entidade tem que desfazer as
            // alterações realizadas nos master-detail das outras
            // entidades.
            for (ClassMapping currentMapping : getConfiguration(request).getClassMappings().values()) {
                // Every mapping in the configuration is visited, not only the current one, so
                // detail edits started on any other entity screen are discarded.
                for (Collection collection : currentMapping.getCollections().values()) {
                    if (collection.isMasterDetail()) {
                        cleanUpTheSession(request, collection);
                    }
                }
                // The many-to-many selection lists kept in session for each mapping are dropped as
                // well.
                cleanAllSessionOfManyToMany(request, currentMapping);
            }

            // Filtra por parâmetros
            filterByParameters(request);
            
            //Filtra por restrições de acesso.
            final List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
            // Search-specific restrictions replace the general ones when the mapping defines any;
            // either way, the resulting parameters are combined with the quick-search filters
            // already in the agent.
            if (classMapping.hasRestrictionsSearch()) {
            	parameters.addAll(classMapping.getParametersRestrictionsSearch(request));
            } else {
            	parameters.addAll(classMapping.getParametersRestrictions(request));
            }
            if (parameters != null & !parameters.isEmpty()) {
	            for (ParameterInterface parameter : parameters) {
					// Added to the same shared agent as the quick-search filters, so the paginated
					// query applies both together.
					this.searchAgent.addParameter(parameter);
				}
            }

            // Retrieve ais propriedades de escolha que possuem valores
            // estáticos
            this.retrieveSelectPropertyValues(request);
            // Enum entries and many-to-one option lists are needed by the search form drawn above
            // the list.
            this.retrieveEnumPropertyValues(request);
            this.retrieveManyToOneValuesForList(request);
            
            // The select and enum calls above added class names to the set, so it is emptied
            // before the next pass uses it.
            this.mappingsRetrieveCombos.clear();
            // READ access with no name suffix and no insert scan; method actions are processed
            // too, so their restricted fields reach the list view.
            this.retrievePropertiesRestrictions(request, classMapping, AccessType.READ, "", false, true);

            // Monta a lista de objetos paginada.
            request.setAttribute("objects", new Paginated(this.searchAgent, this.getCurrentClass(request), pageNumber, 10));
            
            // Two log records are written, one through the generic call and one tagged with the
            // CRUD_VIEW action.
            this.registerLog(request, classMapping, "Class Mapping", "list", classMapping.getName(), "", "");
            this.registerLog(classMapping, JHeatLogActionEnum.CRUD_VIEW, "User opened the %class class page.", null, null, request, null);
            
            // Any ajax parameter, even an empty one, selects the "ListAjax" forward instead of
            // "List".
            if (ajax == null) {
            	forward = mapping.findForward(getForward(request, sectionName, "List"));
            } else {
            	forward = mapping.findForward(getForward(request, sectionName, "ListAjax"));
            }

        } catch (Exception e) {
            e.printStackTrace();

            // The paginated list is rebuilt after a failure, so the page can still show objects
            // next to the error message.
            try {
                request.setAttribute("objects", new Paginated(this.searchAgent, this.getCurrentClass(request), pageNumber, 10));
                this.registerLog(request, classMapping, "Class Mapping", "list", classMapping.getName(), "", e.getMessage());
            } catch (Exception e1) {
                log.error(getClassLogMessage(request, e1, classMapping));
                // Only the first message is kept, so a specific message already added, such as the
                // invalid-value message from filterByParameters, is not replaced by a generic one.
                if (this.actionMsg.isEmpty()) {
                	this.includeErrorMessage(request, e1);
				}
            }

            log.error(getClassLogMessage(request, e, classMapping));
            // Same rule for the original exception: a message is added only when none exists yet.
            if (this.actionMsg.isEmpty()) {
            	this.includeErrorMessage(request, e);
			}
            
            if (ajax == null) {
            	forward = mapping.findForward(getForward(request, sectionName, "List"));
            } else {
            	forward = mapping.findForward(getForward(request, sectionName, "ListAjax"));
            }
        } finally {
            // Runs on every exit from the try, keeping the request counter balanced.
            HibernateUtil.decrementNumberRequests();
        }
        
        return forward;
    }

    /**
	 * Registra na requisição as restrições de acesso das propriedades do
	 * mapeamento, das coleções master-detail e, opcionalmente, dos métodos.
	 * 
	 * @throws Exception
	 */
	protected void retrievePropertiesRestrictions(final HttpServletRequest request, final ClassMapping mapping, final AccessType accessType,
			final String typeName, final boolean isInsert, final boolean processMethodsMapping) throws Exception {
		// A non-empty typeName becomes a suffix on the access attribute names; "item" gives
		// "_item", so a property "name" yields "isname_item_access".
		String detailField = "";
		if (!StringUtils.isEmpty(typeName)){
			detailField = "_" + typeName;
		}

		// Access flags for the mapping's own displayables are written first, using the caller's
		// access type.
		processParametersRestrictions(request, mapping.getDisplayables(), accessType, isInsert, detailField);

		// Master-detail child mappings are processed with the same access type and suffix, but
		// always with the insert scan off.
		for (Collection collection : mapping.getCollections().values()) {
			if (collection.isMasterDetail()) {
				retrievePropertiesRestrictions(request, this.getConfiguration(request).getClassMapping(collection.getKlass().getName()), accessType, typeName, false, processMethodsMapping);
			}
		}
		
		// For method actions, each property in the EDIT restriction is exposed as a request
		// attribute holding the parsed value. For a MethodAction, the matching method mapping's
		// displayables also get access flags under EDIT.
		if (processMethodsMapping) {
	        for( Actionable method : mapping.getActionsList() ) {
	        	AccessRestriction access = method.getAccessRestriction(AccessType.EDIT);
	        	if( null != access ) {
		        	for (PropertyRestriction property : access.getProperties()) {
		        		request.setAttribute(property.getIdName(),property.getType().parse(property.getValue()));
		        	}
	        	}
	        	if( MethodAction.class.isInstance(method) ) {
	        		MethodAction methodAction = (MethodAction) method;
	        		// The method is looked up by name and discriminator, because several methods
	        		// may share a name.
	        		Method methodMapping = mapping.getMethod(methodAction.getName(), methodAction.getDiscrimininator());
	        		processParametersRestrictions(request, (mapping.getMethod(methodMapping.getName(), methodMapping.getDiscriminator())).getDisplayables(), AccessType.EDIT, false, "");
	        	}
	        }
		}
	}

	/**
	 * Writes one "is<name><suffix>_access" Boolean per Accessable displayable, plus the values of
	 * any restriction properties. Only in insert mode can the Boolean be true.
	 */
	private void processParametersRestrictions(final HttpServletRequest request, final List<Displayable> displayables,
                                               final AccessType accessType, final boolean isInsert, String detailField) throws
            InvalidPropertyValueException {
		// Starts false for each displayable; outside insert mode it stays false.
		boolean resultRestriction;
		for (Displayable displayable : displayables) {
			resultRestriction = false;
			// Displayables that are not Accessable get no attribute at all.
			if( Accessable.class.isInstance(displayable) ) {
				Accessable propertyAccess = (Accessable) displayable;
				AccessRestriction access = propertyAccess.getAccessRestriction(accessType);
				if( access != null ) {
        			// Each restriction property is stored under its idName with its value parsed
        			// by its own type, so the view can read the typed value.
        			for (PropertyRestriction property : access.getProperties()) {
        				request.setAttribute(property.getIdName(),property.getType().parse(property.getValue()));
        			}
				}
				// In insert mode the displayables after this one are scanned, using getOrder()+1
				// as a list index. The flag becomes true at the first one of the four kinds
				// checked below that has no restriction or is accessible.
				if (isInsert) {
					for (int i = displayable.getOrder() + 1; i < displayables.size(); i++) {
						Displayable propertyDisplay = displayables.get(i);
						// isAssignableFrom is called on the runtime class, so the check passes
						// when that class is one of the four listed types or a supertype of them.
						if (propertyDisplay.getClass().isAssignableFrom(MappingProperty.class) || propertyDisplay.getClass().isAssignableFrom(SelectProperty.class)
								|| propertyDisplay.getClass().isAssignableFrom(EnumProperty.class) || propertyDisplay.getClass().isAssignableFrom(ManyToOne.class)) {
							AccessRestriction accessProperty = ((Accessable) propertyDisplay).getAccessRestriction(accessType);
							// No object is passed, because nothing has been created yet during an
							// insert.
							if (accessProperty == null || accessProperty.isAccessible(null, request)) {
								resultRestriction = true;
								break;
							}
						}
					}
				}
				// A dotted name is flattened first: "client.name" with detail suffix "_item" gives
				// attribute "isclient_name_item_access".
				request.setAttribute("is" + getPropertyName(displayable.getName()) + detailField + "_access", resultRestriction);
			}
		}
	}
	
	/**
	 * Metoodo de Chamada de consulta utilizado para o cadastro de referencia.
	 * @throws Exception
	 */
	private void retrieveManyToOneValuesForList(final HttpServletRequest request) throws Exception {
		// Publishes the option lists for the many-to-one filters of the list page, as
		// "<name>Objects" iterators.
		final ClassMapping classMapping = getClassMapping(request);
		List<ParameterInterface> parameters = null;
		for (ManyToOne manyToOne : classMapping.getManyToOnes().values()) {
			// Relations marked none or autocomplete get no list at all.
			if (!manyToOne.isNone() && !manyToOne.isAutocomplete()) {
				parameters = new ArrayList<ParameterInterface>();
				// isNone and isAutocomplete are already false here, so only isDetailOnly chooses
				// the branch. Relations that are not detail-only also fail when they are empty and
				// required.
				if (!manyToOne.isDetailOnly() && !manyToOne.isNone()
						&& !manyToOne.isAutocomplete() ) {
					// A default ordering by the default property is added only when the mapping
					// lists no explicit order.
					if (manyToOne.getPropertiesOrder().isEmpty()) {
						parameters.add(new OrderBy(manyToOne.getDefaultProperty().getName()));
					}
					parameters.addAll(manyToOne.getParametersRestrictions(request));
					// Ordering and access restrictions for the relation go into the same parameter
					// list for one query.
					final Iterator objects = ImplDAO.findByParam(parameters, manyToOne.getKlass()).iterator();
					// A required relation with no rows stops the page: the JHeatException reaches
					// list's catch, which shows its message.
					if (!objects.hasNext() && manyToOne.isNotNull()) {
						throw new JHeatException("Não existe nenhum(a) " + manyToOne.getDisplayName() + " cadastrado(a).");
					}
					// Stored as an Iterator, so the view can walk the options only once.
					request.setAttribute(getPropertyName(manyToOne.getName()) + "Objects", objects);
				} else if (!manyToOne.isAutocomplete()) {
					// Detail-only relations get the same ordered and restricted list, without the
					// empty-and-required check.
					if (manyToOne.getPropertiesOrder().isEmpty()) {
						parameters.add(new OrderBy(manyToOne.getDefaultProperty().getName()));
					}
					parameters.addAll(manyToOne.getParametersRestrictions(request));
					final Iterator objects = ImplDAO.findByParam(parameters, manyToOne.getKlass()).iterator();
					request.setAttribute(getPropertyName(manyToOne.getName()) + "Objects", objects);
				}
			}
		}
	}

	/**
	 * Método para filtrar pela busca rápida
	 * 
	 * @param request
	 * @throws Exception
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private void filterByParameters(final HttpServletRequest request) throws Exception, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		// Filtra as MappingProperties
		for (MappingProperty property : this.getProperties(request)) {
			// Each property has its own try, so an invalid value produces a message naming that
			// field before the failure is rethrown.
			try {
				// Only properties whose display is marked searchable add a filter.
				if (!property.getDisplay().isSearch()) {
					continue;
				}
				final String parameter = request.getParameter(getPropertyName(property.getName()));
				// The configured search type is trimmed and upper-cased to pick the factory
				// constant, so " between " selects BETWEEN. A name with no constant makes valueOf
				// throw IllegalArgumentException, which is not caught here.
				final RestrictionFactory restrictionType = RestrictionFactory.valueOf(property.getSearchType().trim().toUpperCase());
				ParameterInterface searchParameter = null;

				if (!StringUtils.isEmpty(parameter)) {
					// Boolean properties always use equality, and new Boolean(text) is true only
					// for "true" in any case, so "yes" filters on false.
					if ( PropertyType.BOOLEAN.equals(property.getPropertyType()) ) {
						searchParameter = new Equals(property.getPropertySearch(), new Boolean(parameter.toString()));
					} else {
						// Other types are converted by parsePropertyValue; a conversion failure
						// raises InvalidPropertyValueException, handled below.
						Object objectFilled = parsePropertyValue(property, parameter);
						// When a between range is configured with FIELDS_INFORMED, the
						// "second_<name>" field supplies the other bound, giving a two-element
						// array. getLimitsValues then turns the value or pair into the limits
						// passed to the factory.
						if (property.getSearchBetween() != null) {
							if(property.getSearchBetween().getTypeSearchBetween().equals(SearchBetween.EnumTypeSearchBetween.FIELDS_INFORMED)) {
								objectFilled = new Object[] {objectFilled, parsePropertyValue(property, request.getParameter("second_" + getPropertyName(property.getName())))};
							}
							objectFilled = property.getSearchBetween().getLimitsValues(objectFilled);
						}

						searchParameter = restrictionType.getParameter(property.getPropertySearch(), objectFilled);
					}
				} else if (property.getSearchType().equals("between")) {
					final String secondFieldBetween = request.getParameter("second_" + getPropertyName(property.getName()));
					// Parsing before the emptiness check is harmless, because parsePropertyValue
					// returns null for empty text.
					final Object objectFilled = parsePropertyValue(property, secondFieldBetween);
					if (!StringUtils.isEmpty(secondFieldBetween)) {
						final Object[] limits = new Object[] { null, objectFilled };
						searchParameter = restrictionType.getParameter(property.getPropertySearch(), limits);
					}
				}

				if (searchParameter != null) {
					this.searchAgent.addParameter(searchParameter);
				}
			} catch (InvalidPropertyValueException e) {
				// The message names the field's display name, and rethrowing ends all filtering;
				// list's catch then keeps this message because actionMsg is no longer empty.
				this.includeErrorMessage(request, "errors.invalidPropertyValue", property.getDisplay().getName());
				throw new InvalidPropertyValueException(e);
			}
		}

		// Filtra Many-To-Ones
		for (ManyToOne manyToOne : this.getClassMapping(request).getManyToOnes().values()) {
			if (!manyToOne.isSearch()) {
				continue;
			}

			Object value = null;
			// A value held by the relation's session property takes precedence over anything in
			// the request.
			if (manyToOne.hasSessionProperty()) {
				value = manyToOne.getSessionProperty().get(request);
			}

			if (value == null) {
				final String parameter = request.getParameter(getPropertyName(manyToOne.getName()));
				// An empty parameter or ALL_OPTION ("-1") means no filter on this relation.
				if (StringUtils.isNotEmpty(parameter) && !ALL_OPTION.equals(parameter)) {
					// The parameter must be a numeric id; the loaded entity is then compared by
					// equality on the relation name.
					final Long id = new Long(parameter);
					value = ImplDAO.findById(id, manyToOne.getKlass());
				}
			}
			if (value != null) {
				this.searchAgent.addParameter(new Equals(manyToOne.getName(), value));
			}
		}

		// Filtra Select Psero Props and Collection Select Pseudo Props
		for (SelectProperty selectProperty : this.getClassMapping(request).getSelectProperties().values()) {
			if (!selectProperty.isSearch()) {
				continue;
			}

			// Single-choice selects filter with Equals, while collection selects accept several
			// values and filter with In.
			if (!selectProperty.isSearchCollection()) {
				final String parameter = request.getParameter(getPropertyName(selectProperty.getName()));

				// Empty and ALL_OPTION values add no filter.
				if (parameter != null && !"".equals(parameter.toString()) && !ALL_OPTION.equals(parameter)) {
					try {
						// Digit-only text becomes an Integer: "3" gives 3, while "A" and "-3" stay
						// strings. A digit string too large for int throws, is printed, and simply
						// adds no filter.
						if(StringUtils.isNumeric(parameter)) {
							this.searchAgent.addParameter(new Equals(selectProperty.getName(), Integer.valueOf(parameter)));
						} else {
							this.searchAgent.addParameter(new Equals(selectProperty.getName(), parameter));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Every submitted value is converted as in the single case, so ["1","B"] gives
				// In(name, {1, "B"}).
				final String[] parameterValues = request.getParameterValues(getPropertyName(selectProperty.getName()));
				if (parameterValues != null && parameterValues.length > 0) {
					try {
						Object[] values = new Object[parameterValues.length];
						for (int i = 0; i < parameterValues.length; i++) {
							if(StringUtils.isNumeric(parameterValues[i])) {
								values[i] = Integer.valueOf(parameterValues[i]);
							} else {
								values[i] = parameterValues[i];
							}
						}
						this.searchAgent.addParameter(new In(selectProperty.getName(), values));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Filtra Select Enum Property and Collection Enum Property
		for (EnumProperty enumProperty : this.getClassMapping(request).getEnumProperties().values()) {
			if (!enumProperty.isSearch()) {
				continue;
			}

			if (!enumProperty.isSearchCollection()) {
				final String parameter = request.getParameter(getPropertyName(enumProperty.getName()));
				if (parameter != null && !"".equals(parameter.toString()) && !ALL_OPTION.equals(parameter)) {
					// Enums filter on their configured search name and converted search value,
					// which may differ from the property name and the raw text.
					this.searchAgent.addParameter(new Equals(enumProperty.getPropertySearchName(), enumProperty.getPropertySearchValue(parameter)));
				}
			} else {
				final String[] parameterValues = request.getParameterValues(getPropertyName(enumProperty.getName()));
				if (parameterValues != null && parameterValues.length > 0) {
					try {
						final Object[] values = new Object[parameterValues.length];
						for (int i = 0; i < parameterValues.length; i++) {
							values[i] = enumProperty.getPropertySearchValue(parameterValues[i]);
						}
						// Each selected text is converted separately; any conversion failure is
						// printed and drops the whole In filter.
						this.searchAgent.addParameter(new In(enumProperty.getPropertySearchName(), values));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Converts request text to the property's value, returning null for null or empty text.
	 */
	private Object parsePropertyValue(final MappingProperty property, final String parameter) throws 
            InvalidPropertyValueException,
			IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (StringUtils.isEmpty(parameter))	{
			return null;
		}

		// When the declared type equals the real class, the mapped PropertyType parses the text.
		if (property.getType().equals(property.getRealClass())) {
			return property.getPropertyType().parse(parameter);
		} else {
			String novoParameter = parameter;
			// For numeric real classes, the text is normalised by parseDecimalValidValue and any
			// remaining comma becomes a dot, so "1,5" reaches the constructor as "1.5".
			if (Number.class.isAssignableFrom(property.getRealClass())) {
				novoParameter = PropertyType.DOUBLE.parseDecimalValidValue(parameter);
				novoParameter = StringUtils.replace(novoParameter, ",", ".");
			}
			// The real class must have a public String constructor; otherwise
			// NoSuchMethodException is thrown to the caller.
			return property.getRealClass().getConstructor(String.class).newInstance(novoParameter);
		}
	}

    /**
     * Exibe um objeto.
     */
    @RoleAction(value= "read")
    public ActionForward details(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Uses the full details page forward, "Details".
        return this.toDetails(mapping, form, request, response, "Details");
    }

    /**
     * Envia o conteúdo de uma propriedade como arquivo.
     */
    @RoleAction(value= "read")
    public ActionForward download(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Streams a file-typed property straight into the response and returns null, so Struts
        // performs no forward.
        try {
            HibernateUtil.incrementNumberRequests();

            // The property to send is mandatory; without it the action goes to the failure
            // forward.
            final String propertyName = request.getParameter("propertyName");
            if (propertyName == null) {
                throw new JHeatException("Property Name is null.");
            }
            // When objectSession names a session attribute, the object is taken from the session;
            // its mapping is resolved from its runtime class.
            final String mainObject = request.getParameter("objectSession");
            Object source = null;
            ClassMapping sourceMapping = null;
            if (mainObject != null) {
                source = request.getSession().getAttribute(mainObject);
                if (source != null) {
                    // A class with no mapping leaves sourceMapping null, and the steps below that
                    // need a mapping are then skipped.
                    try {
                        sourceMapping = getConfiguration(request).getClassMapping(source.getClass().getName());
                    } catch (JHeatException e) {
                    }
                }
            }
            // Without a session object, the entity is loaded by the request id and checked against
            // the current mapping.
            if (source == null) {
                source = this.searchObjectById(request);
                sourceMapping = this.getClassMapping(request);
            }
            // Only properties mapped as FILE may be downloaded when a mapping is known.
            if (sourceMapping != null && !this.isFileProperty(sourceMapping, propertyName)) {
                throw new JHeatException("Property is not a file property.");
            }
            // The value is cast to byte[] when written below, so the field must hold bytes or be
            // null.
            final Object content = ReflectionHelper.getField(source, propertyName);
            final String nameFile = request.getParameter("nameFile");
            final String typeFile = request.getParameter("fileType");
            Object fileName = null;
            // TXT is the default type when neither fileType nor a file-name extension decides
            // otherwise.
            FileTypeEnum fileType = FileTypeEnum.TXT;
            if (typeFile != null) {
                fileType = FileTypeEnum.getFileType(typeFile);
            }
            // nameFile names a property that holds the file name. Its value "report.pdf" gives
            // type PDF from the extension, "report" gives "report.txt" with the current type, and
            // a null value gives "<nameFile>.txt". An unknown extension keeps the current type.
            if (!StringUtils.isEmpty(nameFile)) {
                fileName = sourceMapping == null || sourceMapping.getParam(nameFile) != null ? ReflectionHelper.getField(source, nameFile) : null;
                if (fileName != null) {
                    final String extension = StringUtils.substringAfterLast(fileName.toString(), ".");
                    if (!StringUtils.isEmpty(extension)) {
                        try {
                            fileType = FileTypeEnum.getFileType(extension);
                        } catch (Exception e) {
                        }
                    } else {
                        fileName = fileName.toString() + "." + fileType.getExtension();
                    }
                } else {
                    fileName = nameFile + "." + fileType.getExtension();
                }
            } else {
                // With no nameFile, the property name is used: "contract" becomes "Contract.txt".
                fileName = StringUtils.capitalize(propertyName) + "." + fileType.getExtension();
            }
            
            response.setContentType(fileType.getMimeType());
            // The attachment disposition makes the browser save the body under the chosen file
            // name.
            response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
            // The first flush commits the headers before the body is written.
            response.getOutputStream().flush();

            // A null property value produces an empty body with the same headers.
            if (content != null) {
                response.getOutputStream().write((byte[]) content);
            }

            response.getOutputStream().flush();
            response.getOutputStream().close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a wrong property kind or type, returns the "failure" forward.
            return mapping.findForward(AbstractCRUDJHeatAction.FAILURE);
        } finally {
            HibernateUtil.decrementNumberRequests();
        }

        // A null forward tells Struts the response has already been written.
        return null;
    }

    /**
     * True only when the named parameter is a MappingProperty of type FILE; other parameter kinds,
     * such as relations, give false.
     */
    private boolean isFileProperty(final ClassMapping classMapping, final String name) throws Exception {
        final AbstractType param = classMapping.getParam(name);
        return MappingProperty.class.isInstance(param) && PropertyType.FILE.equals(((MappingProperty) param).getPropertyType());
    }

    /**
     * Exibe Detalhes de um objeto em uma pop-up.
     */
    @RoleAction(value= "read")
    public ActionForward ajaxDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Uses the pop-up forward "AjaxDetails" with the same loading steps as details.
        return this.toDetails(mapping, form, request, response, "AjaxDetails");
    }
    
    /**
     * Retorna os detalhes de um determiando método de uma entidade.
     */
    @RoleAction(value= "read")
    public ActionForward objectDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Calls a method named by the request on an object held in the session, passing the
        // request id, and shows the result in the pop-up details view.
        ClassMapping classMapping = null;
        String sectionName = null;
        try {
            HibernateUtil.incrementNumberRequests();
            sectionName = this.getSectionName(request);
            this.actionMsg.clear();
            this.searchAgent.clearAllParameters();

            // Both values come from parameters, falling back to request attributes, so another
            // action can forward here with them already set.
            Object paramObject = request.getParameter("mainObject");
            Object methodSearch = request.getParameter("methodSearch");

            if (paramObject == null && request.getAttribute("mainObject") != null) {
                paramObject = request.getAttribute("mainObject");
            }

            if (methodSearch == null && request.getAttribute("methodSearch") != null) {
                methodSearch = request.getAttribute("methodSearch");
            }

            // mainObject names a session attribute, and that object's runtime class selects the
            // class mapping.
            final Object mainObject = request.getSession().getAttribute(paramObject.toString());
            classMapping = getConfiguration(request).getClassMapping(mainObject.getClass().getName());
            
            final Long idObject = getId(request);

            // The method named by methodSearch is invoked on the session object with the id; its
            // return value is the object displayed.
            final Object object = ReflectionHelper.invokeMethod(mainObject, methodSearch.toString(), idObject);

            // A null result counts as a load failure and leads to the "ListAgain" forward.
            if (object == null) {
                throw new JHeatException("Can't load the object.");
            }
            request.setAttribute("object", object);

            // Combos are built for the request's mapping, and the dedup set is emptied afterwards.
            this.retrieveCombos(request);
            this.mappingsRetrieveCombos.clear();
            
            this.registerLog(request, classMapping, "Class Mapping", "objectDetails", classMapping.getName(), "", "");
            this.registerLog(classMapping, JHeatLogActionEnum.CRUD_VIEW, "User viewing a %class object's details.", null, null, request, null);

            // The result always goes to the pop-up forward.
            return mapping.findForward(getForward(request, sectionName, "AjaxDetails"));
        } catch (Exception e) {
            log.error(getClassLogMessage(request, e, classMapping));

            try {
                this.registerLog(request, classMapping, "Class Mapping", "objectDetails", classMapping.getName(), "", e.getMessage());
            } catch (Exception e1) {
                log.error(getClassLogMessage(request, e, classMapping));
                this.includeErrorMessage(request, "errors.detailsCouldNotBeLoaded");
            }
            this.includeErrorMessage(request, "errors.detailsCouldNotBeLoaded");
            // Failures go back to the list with a "details could not be loaded" message.
            return mapping.findForward(getForward(request, sectionName, "ListAgain"));
        } finally {
            HibernateUtil.decrementNumberRequests();
        }
    }

    /**
     * Método que realiza a exibição dos detalhes de um objeto.
     */
    private ActionForward toDetails(
    							final ActionMapping mapping,
    							final ActionForm form,
    							final HttpServletRequest request,
    							final HttpServletResponse response,
    							final String targetForward) {
        // Shared by details and ajaxDetails; targetForward supplies both the forward suffix and
        // the action name logged.
        ClassMapping classMapping = null;
        String sectionName = null;
        // Marks the details screen in the session, as list does for the list screen.
        request.getSession().setAttribute("actionForm", "details");
        
        try {
            HibernateUtil.incrementNumberRequests();

            classMapping = getClassMapping(request);
            sectionName = getSectionName(request);
            this.actionMsg.clear();
            this.searchAgent.clearAllParameters();

            // Loads by the request id; null is turned into an exception, so the caller falls back
            // to "ListAgain".
            final Object object = this.searchObjectById(request);
            if (object == null) {
                throw new JHeatException("Can't load the object.");
            }

            request.setAttribute("object", object);
            // retrieveCombos clears the dedup set at its end, so the loop below starts with an
            // empty set.
            this.retrieveCombos(request);

            // Busca os combos das classes referenciadas pelas coleções não master detail
            for (Collection collection : classMapping.getCollections().values()) {
                // Only collections that are not master-detail are handled here, because
                // retrieveCollection only covers master-detail ones. Set.add prevents a second
                // pass when two collections share a class.
                if (!collection.isMasterDetail()) {
                    final ClassMapping collectionMapping = this.getConfiguration(request).getClassMapping(collection.getKlass().getName());
                    if (this.mappingsRetrieveCombos.add(collectionMapping.getKlass().getName())) {
                        // An empty collection parameter means the attributes carry no suffix.
                        this.retrieveCombos(request, collectionMapping, "");
                    }
                }
            }

            // Emptied again, so the next request starts without stale class names.
            this.mappingsRetrieveCombos.clear();

            for (Collection collection : classMapping.getCollections().values()) {
                if (collection.isMasterDetail()) {
                    // Master-detail edits held in session are discarded, so the details view does
                    // not carry them over.
                    this.cleanUpTheSession(request, collection);
                }
            }
            
            // Pega as restrinções de acesso a propriedades da tela de detalhes
            this.retrievePropertiesRestrictions(request, classMapping, AccessType.READ, "", false, true);
            // Many-to-many session lists are removed after the access flags are written.
            this.cleanAllSessionOfManyToMany(request, classMapping);

            this.registerLog(request, classMapping, "Class Mapping", targetForward, classMapping.getName(), "", "");
            this.registerLog(classMapping, JHeatLogActionEnum.CRUD_VIEW, "Getting a %class object's details.", null, null, request, null);

            // The suffix is "Details" or "AjaxDetails", depending on the public action that
            // called.
            return mapping.findForward(getForward(request, sectionName, targetForward));
        } catch (Exception e) {
            try {
                this.registerLog(request, classMapping, "Class Mapping", targetForward, classMapping.getName(), "", e.getMessage());
            } catch (Exception e1) {
                log.error(getClassLogMessage(request, e1, classMapping));
                this.includeErrorMessage(request, "errors.detailsCouldNotBeLoaded");
            }
            log.error(getClassLogMessage(request, e, classMapping));
            this.includeErrorMessage(request, "errors.detailsCouldNotBeLoaded");
            // On failure the user returns to the list with an error message.
            return mapping.findForward(getForward(request, sectionName, "ListAgain"));
        } finally {
            HibernateUtil.decrementNumberRequests();
        }
    }

    /**
     * Preenche um novo objeto.
     */
	@RoleAction(value= "insert")
    public ActionForward insertObject(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Marks the insert screen and sets the insert flag, so the fill methods later check INSERT
        // restrictions.
        request.getSession().setAttribute("actionForm", "insertObject");
        
        request.setAttribute(ACCESS_INSERT, true);
		request.setAttribute(ACCESS_EDIT, false);
        // The operation name decides which restrictions and log action loadFields uses.
        return loadFields(mapping, form, request, response, "insertObject");
		
    }

    /**
     * Edita um objeto já existente.
     */
	@RoleAction(value= "update")
    public ActionForward updateObject(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Marks the update screen and sets the edit flag, so the fill methods check EDIT
        // restrictions.
        request.getSession().setAttribute("actionForm", "updateObject");

		request.setAttribute(ACCESS_INSERT, false);
		request.setAttribute(ACCESS_EDIT, true);
		
		// Any name other than "insertObject" is treated as an update by loadFields.
		return loadFields(mapping, form, request, response, "updateObject");
    }

    /**
     * Método responsável por carregar um objeto para um prenchimento e/ou
     * edição.
     * 
     * @param mapping
     *            Mapeamento de Alternativas de Navegação.
     * @param form
     *            Classe utilizada par encapsular os dados dos campos do
     *            formulário.
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param response
     *            Classe com objetos anexados a resposta HTTP.
     * @param operation
     *            Tipo de operação sendo executada na forma como update ou
     *            insert.
     * @return ActionForward Caminho onde a requisição será repassada.
     */
    @RoleAction(value = "write")
    public ActionForward loadFields(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response, final String operation) {
        // Prepares the insert or edit form: clears session detail data, loads the object and
        // combos, writes access flags, saves a token and forwards to "Form".
        ClassMapping classMapping = null;
        String sectionName = null;
        
        try {
            HibernateUtil.incrementNumberRequests();
            
            sectionName = this.getSectionName(request);
            classMapping = this.getClassMapping(request);
            
            // Master-detail and many-to-many session data are removed, so the form starts from the
            // stored object rather than leftovers from an earlier form.
            for (final Collection collection : this.getClassMapping(request).getCollections().values()) {
                if (collection.isMasterDetail()) {
                    this.cleanUpTheSession(request, collection);
                }
            }
            
            this.cleanAllSessionOfManyToMany(request, classMapping);

            // Atualiza os campos do formulário.
            this.returnFormFields(request);

            JHeatLogActionEnum logAction;
            // Exact match on "insertObject" selects INSERT restrictions; anything else selects
            // EDIT. Method actions are not processed for forms.
            if (operation.equals("insertObject")) {
                this.retrievePropertiesRestrictions(request, classMapping, AccessType.INSERT, "", false, false);
                logAction = JHeatLogActionEnum.CRUD_INSERT;
            } else {
                this.retrievePropertiesRestrictions(request, classMapping, AccessType.EDIT, "", false, false);
                logAction = JHeatLogActionEnum.CRUD_UPDATE;
            }

            // Struts stores a transaction token in the session; saveObject resets it after a
            // successful save, so a repeated submit can be detected.
            this.saveToken(request);

            this.registerLog(request, classMapping, "Class Mapping", operation, classMapping.getName(), "", "");
            this.registerLog(classMapping, logAction, logAction.getDescription(), null, null, request, null);

            // Success always goes to the "Form" forward of the section.
            return mapping.findForward(getForward(request, sectionName, "Form"));
        } catch (Exception e) {
            try {
                this.registerLog(request, classMapping, "Class Mapping", operation, classMapping.getName(), "", e.getMessage());
                this.registerLog(classMapping, JHeatLogActionEnum.CRUD_EXCEPTION, "Exception", null, e, request, null);
            } catch (Exception e1) {
                log.error(getClassLogMessage(request, e1, classMapping));
                this.includeErrorMessage(request, "errors.formCouldNotBeLoaded");
            }
            log.error(getClassLogMessage(request, e, classMapping));
            this.includeErrorMessage(request, "errors.formCouldNotBeLoaded");
            // On failure the user returns to "List" with a "form could not be loaded" message.
            return mapping.findForward(getForward(request, sectionName, "List"));
        } finally {
            HibernateUtil.decrementNumberRequests();
        }
    }

    /**
     * Atualiza os campos do formulário de um objeto.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @throws Exception
     */
    protected void returnFormFields(final HttpServletRequest request) throws Exception {
        // The "object" attribute must be set before retrieveCombos, because
        // retrieveManyToManyValues reads it to seed the selected many-to-many items.
        request.setAttribute("object", super.searchObjectById(request));
        this.retrieveCombos(request);
    }

    /**
     * Preenche combos de uma classe
     * 
     * @param request
     * @param collectionParam
     *            Se for vazio combo não é collection.
     * @throws Exception
     * @throws ClassNotFoundException
     */
    protected void retrieveCombos(final HttpServletRequest request, final ClassMapping mapping, final String collectionParam) throws Exception, ClassNotFoundException {
        // Select and enum entries come first, and both add the class to the dedup set. That way,
        // when retrieveCollection runs last, it will not recurse back into this class.
        this.retrieveSelectPropertyValues(request, mapping);
        this.retrieveEnumPropertyValues(request, mapping);
        // collectionParam is appended to many-to-one attribute names, keeping a detail class's
        // lists apart from the owner's.
        this.retrieveManyToOneValues(request, mapping, collectionParam);
        this.retrieveManyToManyValues(request, mapping);
        this.retrieveCollection(request, mapping, collectionParam);
    }

    /**
     * Preenche os combos necessário para a página da classe mapeada e suas
     * referenciadas.
     */
    protected void retrieveCombos(final HttpServletRequest request) throws Exception, ClassNotFoundException {
        // Entry point for the request's own mapping; the set is cleared at the end because it is
        // shared across requests.
        this.retrieveCombos(request, getClassMapping(request), "");
        this.mappingsRetrieveCombos.clear();
    }

    /**
     * Método de Chamada de consulta utilizado para o cadastro de referencia da
     * coleção.
     * 
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
	private void retrieveManyToManyValues(final HttpServletRequest request, final ClassMapping mapping) throws Exception {
        // For each many-to-many relation, publishes its option list and keeps a session list of
        // AjaxItems for the selected elements.
        for (ManyToMany manyToMany : mapping.getManyToManies().values()) {
            // A per-relation type name comes from "typeName_<prop>_<mapping>": relation "roles" on
            // mapping "User" with value "admin" gives suffix "_admin" and session key
            // "roles_admincollection".
            String typeName = request.getParameter("typeName_" + BuilderUtils.getPropertyName(manyToMany.getName()) + "_" + mapping.getName());
            typeName = !StringUtils.isEmpty(typeName) ? "_" + typeName : "";

            // Autocomplete relations get no full option list; the others are restricted and,
            // without an explicit order, ordered by the search property.
            if (!manyToMany.isAutoComplete()) {
                final String parameterName = manyToMany.getName();
                final List<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();
                parameterCollection.addAll(manyToMany.getParametersRestrictions(request));
                if (manyToMany.getPropertiesOrder().isEmpty()) {
                    parameterCollection.add(new OrderBy(manyToMany.getSearchProperty()));
                }

                final List objects = ImplDAO.findByParam(parameterCollection, manyToMany.getKlass());

                if (!manyToMany.isAutoComplete()) {
                    request.setAttribute(getPropertyName(parameterName) + "Objects", objects);
                } else {
                    request.setAttribute(getPropertyName(parameterName), objects);
                }
            }

            // Select and enum entries of the element class are prepared too, so element fields can
            // be shown.
            final ClassMapping classMapping = getClassMapping(request, manyToMany.getType().getName());
            this.retrieveSelectPropertyValues(request, classMapping);
            this.retrieveEnumPropertyValues(request, classMapping);

            // The current object comes from the "object" attribute set earlier in the flow; the
            // selection list is kept in the session under the suffixed key.
            Object objectSource = request.getAttribute("object");
            Object objectCollection = request.getSession().getAttribute(getPropertyName(manyToMany.getName() + typeName) + "collection");

            if (objectCollection == null) {
                objectCollection = new ArrayList<AjaxItem>();
            }

            // Items already in the session list stay. Elements of the object's collection are
            // appended only when contains, which relies on AjaxItem equality, finds no match.
            java.util.Collection collection = (java.util.Collection) objectCollection;
            if (objectSource != null) {
                final java.util.Collection objectsCollection = (java.util.Collection) ReflectionHelper.getField(objectSource, manyToMany.getName());
                if (objectsCollection != null) {
                    final Iterator objects = objectsCollection.iterator();
                    while (objects.hasNext()) {
                        final Object object = objects.next();

                        // Each element becomes an AjaxItem built from its search-property text and
                        // id, with its flag set to true.
                        final Object id = ReflectionHelper.getField(object, classMapping.getIdName());
                        final Object property = ReflectionHelper.getField(object, manyToMany.getSearchProperty());
                        final AjaxItem ajaxItem =  new AjaxItem(property.toString(), id.toString(), true);
                        if (!collection.contains(ajaxItem)) {
                            collection.add(ajaxItem);
                        }
                    }
                }
            }

            // Written back, so the selection survives later requests until
            // cleanAllSessionOfManyToMany removes it.
            request.getSession().setAttribute(getPropertyName(manyToMany.getName() + typeName) + "collection", collection);
        }

    }

    /**
     * Removes the many-to-many session lists of a mapping. With request parameter collection
     * "items", relation "roles" maps to key "roles_itemscollection"; without it, to
     * "rolescollection". Dots become underscores.
     */
    protected void cleanAllSessionOfManyToMany(final HttpServletRequest request, final ClassMapping mapping) throws Exception {
        final String parameterCollection = request.getParameter("collection");

        for (ManyToMany manyToMany : mapping.getManyToManies().values()) {
            String propertyParameter = !StringUtils.isEmpty(parameterCollection) ? manyToMany.getName() + "_" + parameterCollection + "collection" : manyToMany.getName()
                    + "collection";
            propertyParameter = BuilderUtils.getPropertyName(propertyParameter);
            request.getSession().removeAttribute(propertyParameter);
        }
    }

    /**
     * Método de Chamada de consulta utilizado para o cadastro de referencia.
     * 
     * @param request
     * @throws Exception
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("deprecation")
	protected void retrieveManyToOneValues(final HttpServletRequest request) throws Exception, ClassNotFoundException {
        // Builds the lists for the request's own mapping with no attribute suffix.
        retrieveManyToOneValues(request, getClassMapping(request), "");
    }

    /**
     * Publishes an ordered, restricted "<name><suffix>Objects" iterator and an "isNull" flag for
     * each many-to-one of the mapping. Relations fed by a session property instead get their
     * entity reloaded into the session.
     */
    @SuppressWarnings("deprecation")
	protected void retrieveManyToOneValues(final HttpServletRequest request, final ClassMapping mapping, final String collectionParam)
    		throws Exception, ClassNotFoundException {
        // A new agent is made for each relation, so restriction and order parameters do not pile
        // up from one relation to the next, as they would on the shared searchAgent.
        SearchAgentInterface sa = null;					
        
        for (ManyToOne manyToOne : mapping.getManyToOnes().values()) {
            if (manyToOne.hasSessionProperty()) {
                // A session value is reloaded by its id, which must be a Long, and stored back
                // under the session property name. The relation then needs no list.
                Object valueSessionProperty = manyToOne.getSessionProperty().get(request);
                if (valueSessionProperty != null) {
                    final ClassMapping mappingManyToOne = AbstractJHeatAction.getConfiguration(request).getClassMapping(manyToOne.getKlass().getName());
                    valueSessionProperty = ImplDAO.findById((Long) ReflectionHelper.getField(valueSessionProperty, mappingManyToOne.getIdName()), manyToOne.getKlass());
                    request.getSession().setAttribute(manyToOne.getSessionProperty().getName(), valueSessionProperty);
                    continue;
                }
            }

            final boolean isAutocomplete = manyToOne.isAutocomplete();
            sa = new SearchAgent();
            final String parameterName = manyToOne.getName();

            // Dependent, detail-only, none, autocomplete and service-backed relations get no list
            // here.
            if (mapping.dependsOf(manyToOne) || manyToOne.isDetailOnly() || manyToOne.isNone() || isAutocomplete || manyToOne.getServiceClass() != null) {
                continue;
            }

            // Counted before any restriction is added, so the count covers all rows of the class;
            // zero rows on a required relation aborts with a message.
            final int numberObjects = sa.resultCount(manyToOne.getKlass());

            if (numberObjects == 0 && manyToOne.isNotNull()) {
                throw new JHeatException("Não existe nenhum(a) " + manyToOne.getDisplayName() + " cadastrado(a).");
            }

            // Filtra pelo parâmetro de restrição.
            final List<ParameterInterface> parameters = manyToOne.getParametersRestrictions(request);
            if (parameters != null & !parameters.isEmpty()) {
                for (ParameterInterface parameter : parameters) {
                    sa.addParameter(parameter);
                }
            }

            if (manyToOne.getPropertiesOrder().isEmpty()) {
                sa.addParameter(new OrderBy(manyToOne.getDefaultProperty().getName()));
            }
            // Preenche a lista de objetos de referência.
            final Iterator objects = sa.find(manyToOne.getKlass());
            // Tells the view whether an empty choice is allowed for this relation.
            request.setAttribute(getPropertyName(manyToOne.getName()) + "isNull", manyToOne.isNullOption());

            // With relation "client" and collectionParam "items", the key is "clientitemsObjects".
            request.setAttribute(getPropertyName(parameterName) + collectionParam + "Objects", objects);
        }
    }

    /**
     * Método de Chamada de consulta utilizado para o cadastro de propriedades
     * de seleção.
     * 
     * @throws Exception
     * @throws ClassNotFoundException
     */
    protected void retrieveSelectPropertyValues(final HttpServletRequest request) throws Exception, ClassNotFoundException {
        // Uses the request's mapping; the class name is added to the dedup set by the overload.
        this.retrieveSelectPropertyValues(request, getClassMapping(request));
    }

    /**
     * Método de Chamada de consulta utilizado para o cadastro de propriedades
     * de escolhas enumeradaa.
     * 
     * @throws Exception
     * @throws ClassNotFoundException
     */
    protected void retrieveEnumPropertyValues(final HttpServletRequest request) throws Exception, ClassNotFoundException {
        // Uses the request's mapping; the class name is added to the dedup set by the overload.
        this.retrieveEnumPropertyValues(request, getClassMapping(request));
    }

    /**
     * Método de Chamada de consulta utilizado para o cadastro de propriedades
     * de seleção.
     * 
     * @throws Exception
     * @throws ClassNotFoundException
     */
    protected void retrieveSelectPropertyValues(final HttpServletRequest request, final ClassMapping mapping) throws Exception, ClassNotFoundException {
        // The class is added to the dedup set after its entries are prepared, which is how
        // retrieveCollection learns it was already handled.
        this.generateSelectProperties(request, mapping, mapping.getSelectProperties().values());
        this.mappingsRetrieveCombos.add(mapping.getKlass().getName());
    }

    /**
     * Recurses into each master-detail child class that is not yet in the dedup set, preparing its
     * combos with a suffix.
     */
    private void retrieveCollection(final HttpServletRequest request, final ClassMapping mapping, String collectionParam) throws Exception, ClassNotFoundException {
        for (Collection collection : mapping.getCollections().values()) {
            if (!collection.isMasterDetail()) {
                continue;
            }

            final ClassMapping collectionMapping = this.getConfiguration(request).getClassMapping(collection.getKlass().getName());
            // At the first level the suffix is the collection name with dots replaced, so
            // "order.items" gives "order_items". Deeper levels keep the inherited suffix, so
            // nested details share the top-level one.
            final String detailParam = StringUtils.isEmpty(collectionParam) ? BuilderUtils.getPropertyName(collection.getName()) : collectionParam;
            // Set.add returns false for a class already prepared, which ends recursion on cycles.
            if (this.mappingsRetrieveCombos.add(collectionMapping.getKlass().getName())) {
                this.retrieveCombos(request, collectionMapping, detailParam);
            }
        }
    }

    /**
     * Método de Chamada de consulta utilizado para o cadastro de propriedades
     * de escolhas enumeradas.
     * 
     * @throws Exception
     * @throws ClassNotFoundException
     */
    protected void retrieveEnumPropertyValues(final HttpServletRequest request, final ClassMapping mapping) throws Exception, ClassNotFoundException {
        // Same bookkeeping as for select properties: entries are published, then the class is
        // marked as prepared.
        this.generateEnumProperties(request, mapping, mapping.getEnumProperties().values());
        this.mappingsRetrieveCombos.add(mapping.getKlass().getName());
    }

    /**
     * Prepara as informações opcionais, para serem usadas como escolha em um
     * campo.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param properties
     *            Propriedades de seleção do mapeamento.
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
	private void generateSelectProperties(final HttpServletRequest request, final ClassMapping mapping, final java.util.Collection<SelectProperty> properties) throws Exception {
        // Resolves each select entry's key to the value of a static field and publishes the
        // entries and an "isNull" flag per property.
        for (SelectProperty selectProperty : properties) {
            // Properties without entries get no attributes.
            if (selectProperty.getEntries().isEmpty()) {
                continue;
            }

            Object parent = null;
            try {
                // A new instance of the mapped class is used to reach the object that owns a
                // nested property. On failure the stack trace is printed and parent stays null, so
                // the mapped class's static fields are used instead.
                parent = ReflectionHelper.getParent(mapping.getKlass().newInstance(), selectProperty.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (Entry entry : selectProperty.getEntries()) {
                Object value = null;
                if (parent != null) {
                    // An entry's keyValue names a static field; its value becomes the entry value
                    // and its String form the text shown.
                    value = ReflectionHelper.getStaticField(parent, entry.getKeyValue());
                } else {
                    value = ReflectionHelper.staticField(mapping.getKlass(), entry.getKeyValue());
                }

                if (value != null) {
                    entry.setStrValue(String.valueOf(value));
                }

                // Entries belong to the mapping and are updated in place, so a null lookup also
                // resets the stored value for later requests.
                entry.setValue(value);
            }

            // Attribute names use the underscore form of the property name, such as
            // "status_typeEntries" for "status.type".
            request.setAttribute(getPropertyName(selectProperty.getName()) + "isNull", selectProperty.isNullOption());
            request.setAttribute(getPropertyName(selectProperty.getName()) + "Entries", selectProperty.getEntries());
        }
    }

    /**
     * Prepara as informações opcionais, para serem usadas como escolha em um
     * campo.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param properties
     *            Propriedades enumeradas do mapeamento.
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
	private void generateEnumProperties(final HttpServletRequest request, final ClassMapping mapping, final java.util.Collection<EnumProperty> properties) throws Exception {
        for (EnumProperty enumProperty : properties) {
            // Enum elements are published as they are; properties with no elements get no
            // attributes.
            final List<EnumProperty.EnumPropertyEntry> entries = enumProperty.getElements();

            if (entries.isEmpty()) {
                continue;
            }

            request.setAttribute(getPropertyName(enumProperty.getName()) + "isNull", enumProperty.isNullOption());
            request.setAttribute(getPropertyName(enumProperty.getName()) + "Entries", entries);
        }
    }

    /**
     * Turns a dotted path into the underscore form used for request parameters and attribute keys:
     * "address.city" becomes "address_city". StringUtils.replace returns null for null.
     */
    protected String getPropertyName(final String propertyName) {
        return StringUtils.replace(propertyName, ".", "_");
    }

    /**
     * Método de Chamada de consulta utilizado para o cadastro de referencia.
     * 
     * @throws Exception
     */
    @Deprecated
    protected void retrieveComponentValues(final HttpServletRequest request) throws Exception, ClassNotFoundException {
        // For each component's many-to-ones, adds their restrictions and default order to the
        // shared searchAgent and stores the result as "<raw name>Objects". Relations the mapping
        // depends on are skipped.
        for (Component component : this.getClassMapping(request).getComponents()) {
            for (ManyToOne manyToOne : component.getManyToOnes().values()) {
                if (this.getClassMapping(request).dependsOf(manyToOne)) {
                    continue;
                }

                final List<ParameterInterface> parameters = manyToOne.getParametersRestrictions(request);
                for (ParameterInterface paramter : parameters) {
                    this.searchAgent.addParameter(paramter);
                }

                // Ordena os objetos encontrados.
                if (manyToOne.getPropertiesOrder().isEmpty()) {
                    this.searchAgent.addParameter(new OrderBy(manyToOne.getDefaultProperty().getName()));
                }

                final Iterator objects = this.searchAgent.find(manyToOne.getKlass());
                // An empty result raises a plain Exception rather than a JHeatException.
                if (!objects.hasNext()) {
                    throw new Exception("The component values are empty.");
                }
                request.setAttribute(manyToOne.getName() + "Objects", objects);
            }
        }

    }

    /**
     * Salva o objeto na sessão do banco de dados.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param object
     *            Objeto a ser salvo.
     * @throws Exception
     */
    protected void saveObject(final HttpServletRequest request, final Object object) throws Exception {
        ClassMapping classMapping = null;
        // The Hibernate session and transaction start before validation, so any failure below can
        // be rolled back.
        this.beginHibernateSession(request);
        final Transaction tx = this.transactionManager.beginTransaction();

        try {
            Boolean canSave = true;
            classMapping = this.getClassMapping(request);

            // Mapping validation may refuse the save. Any message already collected, such as those
            // from fillObject, also blocks it.
            if (classMapping.hasValidation()) {
                canSave = classMapping.validate(object, request);
            }

            if (!canSave || !this.actionMsg.isEmpty()) {
                // The first pending message becomes the exception text, which the catch below
                // turns into a rollback.
                throw new JHeatException(this.actionMsg.get().next().toString());
            }

            // Flushing inside the try makes database errors appear before the commit, where the
            // catch can roll back.
            ImplDAO.save((Serializable) object);
            this.transactionManager.openSession().flush();

            tx.commit();
            super.includeSuccessMessage(request, "success.operationCompleteSuccessfully");
            // Removing the token makes a second submit of the same form detectable.
            resetToken(request);
        } catch (Exception  e) {
            tx.rollback();
            log.error(getClassLogMessage(request, e, classMapping));
            if (this.actionMsg.isEmpty()) {
                this.includeErrorMessage(request, e);
            }

            // The cause is unwrapped when present, so the caller sees the underlying error rather
            // than its wrapper.
            throw new JHeatException(e.getCause() != null ? e.getCause() : e);
        }
    }
    
    /**
     * Preenche um objeto existente ou um novo objeto.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param form
     *            Um fomulário com um conjunto de valores.
     * @return Um objeto de uma classe existente.
     * @throws Exception
     */
    protected Object fillObject(
    							final HttpServletRequest request,
    							final ActionForm form,
    							final boolean isPropertyInsert,
    							final Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception {
        // Builds the object for a submit: a new one when the id is 0, otherwise the stored one,
        // then validates and fills it. The object is returned even when errors were recorded, so
        // callers must check actionMsg.
        Object object = null;
        // Reset on each submit; the fill methods add field names and "<name>_label" so the view
        // can mark bad fields.
        this.fieldsError= new HashSet<String>();
        
        if (this.getId(request) == 0) {
        	// isPropertyInsert selects the insert class and the insert property list instead of
        	// the current class.
        	if (isPropertyInsert) {
        		object = getClassInsert(request).newInstance();
        	} else {
        		object = this.getCurrentClass(request).newInstance();
        	}
        } else {
            object = this.searchObjectById(request);
        }

        final ValidatorExecuter vExe = new ValidatorExecuter(this);
        ClassMapping classMapping = getClassMappingInsert(request, isPropertyInsert);
        
        try {
        	// Input validators run before any field is set; an exception becomes a message instead
        	// of propagating.
        	vExe.execValidators(classMapping.getInputValidators(), request);
        } catch (Exception e) {
			includeErrorMessage(request, e);
		}
        
        // Population is skipped when validation left messages, so a rejected form does not change
        // the object.
        if (this.actionMsg.isEmpty()) {
            this.populateObject(request, form, isPropertyInsert, propertyChangesMap, object, new ArrayList<String>());
        }
        
        // The calculate method and output validators run only on a fully populated object with no
        // messages.
        if (this.actionMsg.isEmpty()) {
        	if (classMapping != null) {
        		classMapping.invokeCalculateMethod(object, request);
        	}
            try {
				vExe.execValidators(classMapping.getOutputValidators(), object, request);
			} catch (Exception e) {
				includeErrorMessage(request, e);
			}
        }
        
        return object;
    }

    /**
     * Preenche um objeto.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param form
     *            Um formulário com um conjunto de valores.
     * @param object
     *            Um objeto a ser preenchido.
     * @throws Exception
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("deprecation")
	protected void populateObject(
    						final HttpServletRequest request,
    						final ActionForm form,
    						final boolean isPropertyInsert,
    						final Map<AbstractType, Map<Object, Object>> propertyChangesMap,
    						final Object object,
    						final List<String> errorParameters) throws Exception, ClassNotFoundException {
        // Fills every kind of property from the request and session, in a fixed order, recording
        // old to new values when a change map is given.
        java.util.Collection<MappingProperty> properties = null;

        if (isPropertyInsert) {
        	properties = this.getPropertiesInsert(request);
        } else {
        	properties = this.getProperties(request);
        }
        
        ClassMapping mapping = this.getClassMappingInsert(request, isPropertyInsert);
        Object oldValue;
        Object newValue;
        
        for (MappingProperty property : properties) {
        	// Calculated and detail-only properties are never taken from the form.
        	if (property.isCalculated()) {
        		continue;
        	}
            
            if (property.getDisplay().isDetailOnly()) {
                continue;
            }
        	
        	// The value read after fillProperty replaces the entry fillProperty put for the same
        	// key, so the change map holds the converted field value rather than the raw text.
        	// Each entry is a one-pair map of old to new.
        	oldValue = ReflectionHelper.getField(object, property.getName());
            this.fillProperty(request, form, object, errorParameters, property, isPropertyInsert, propertyChangesMap);
            newValue = ReflectionHelper.getField(object, property.getName());
            
            if (propertyChangesMap != null) {
            	Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();
            	oldAndNewValuesMap.put(oldValue, newValue);
            	propertyChangesMap.put(property, oldAndNewValuesMap);
            }
            
            newValue = null;
            oldValue = null;
        }

        // Editor properties get no change map, so their changes are never recorded.
        this.fillPropertiesEditor(request, mapping, object, errorParameters, isPropertyInsert, (Map<AbstractType, Map<Object, Object>>) null);
        // Components come before master-detail collections; each step records its own messages and
        // goes on to the next.
        this.fillSelectProperties(request, mapping, object, isPropertyInsert, propertyChangesMap);
        this.fillEnumProperties(request, mapping, object, isPropertyInsert, propertyChangesMap);
        this.fillManyToOneProperties(request, mapping, object, isPropertyInsert, propertyChangesMap);
        this.fillManyToManyProperties(request, mapping, object, isPropertyInsert, propertyChangesMap);
        this.fillComponentObjects(request, form, object, isPropertyInsert, propertyChangesMap);
        this.fillCollectionProperties(request, mapping, object, isPropertyInsert, propertyChangesMap);
    }

    /**
     * Preenche o valor de um opções de um campo.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param mapping
     *            Classe que descreve um mapeamento de uma classe.
     * @param object
     *            Entidade do sistema.
     * @throws Exception
     */
    protected void fillSelectProperties(
    							final HttpServletRequest request,
    							final ClassMapping mapping,
    							final Object object,
    							final boolean isPropertyInsert,
    							final Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception {
    	
        // Sets each select property from its request value, converted to the type of its first
        // entry's constant; inaccessible properties are left unchanged.
        for (SelectProperty selectProperty : mapping.getSelectProperties().values()) {
            try {
                if (selectProperty.getEntries().isEmpty() || selectProperty.isDetailOnly()) {
                    continue;
                }
                
    			// The edit flag is tested second, so EDIT restrictions apply when both flags are
    			// true.
    			Boolean actionInsert = (Boolean) request.getAttribute(ACCESS_INSERT);
    			Boolean actionEdit = (Boolean) request.getAttribute(ACCESS_EDIT);
    			
    			AccessRestriction restriction = null;
    			if (actionInsert != null && actionInsert) {
    				restriction = selectProperty.getAccessRestriction(AccessType.INSERT);
    			}
    			
    			if (actionEdit != null && actionEdit) {
    				restriction = selectProperty.getAccessRestriction(AccessType.EDIT);
    			}
    			
    			// A property the user may not change is skipped, keeping its current value.
    			if ( restriction != null && !restriction.isAccessible(object, request)) {
					continue;
				}

                // The target type comes from the first entry's constant: an Integer constant turns
                // "2" into Integer 2, and a Character constant takes the first character.
                final String entryKeyValue = selectProperty.getEntries().iterator().next().getKeyValue();
                Object value = this.getParameter(request, selectProperty.getName(), isPropertyInsert);
                final Object parent = ReflectionHelper.getParent(object, selectProperty.getName());
                final Class klass = ReflectionHelper.getStaticField(parent, entryKeyValue).getClass();

                // A required property fails on an empty value or ALL_OPTION ("-1").
                if (selectProperty.isRequired() && (ALL_OPTION.equals(value) || StringUtils.isEmpty((String) value))) {
                    throw new NullPropertyException("Property not null is null: " + selectProperty.getName());
                }

                // An empty, non-required value leaves the field as it was.
                if (!StringUtils.isEmpty((String) value)) {

                    if (Character.class.equals(klass)) {
                        value = ((String) value).charAt(0);
                    } else {
                        value = klass.getConstructor(String.class).newInstance(value);
                    }

                    if (propertyChangesMap != null) {
                    	Object oldValue = ReflectionHelper.getField(object, selectProperty.getName());
                    	Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();
                    	oldAndNewValuesMap = new HashMap<Object, Object>();
                    	oldAndNewValuesMap.put(oldValue, value);
                    	propertyChangesMap.put(selectProperty, oldAndNewValuesMap);
                    }
                    
                    ReflectionHelper.setField(object, selectProperty.getName(), value);
                }
            } catch (NullPropertyException e) {
            	// The field and its label are marked, a message is added, and the loop continues
            	// with the next property.
            	this.fieldsError.add(this.getNameParameter(request, selectProperty.getName(), isPropertyInsert));
            	this.fieldsError.add(this.getNameParameter(request, selectProperty.getName(), isPropertyInsert) + "_label");
                this.includeErrorMessage(request, "errors.notNullProperty", selectProperty.getDisplayName());
            } catch (Exception e) {
            	this.fieldsError.add(this.getNameParameter(request, selectProperty.getName(), isPropertyInsert));
            	this.fieldsError.add(this.getNameParameter(request, selectProperty.getName(), isPropertyInsert) + "_label");
                this.includeErrorMessage(request, "service.genericMessage", e.getMessage() + "  " + selectProperty.getDisplayName());
            }
        }
    }

    /**
     * Preenche o valor de opções enumeradas.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param mapping
     *            Classe que descreve um mapeamento de uma classe.
     * @param object
     *            Entidade do sistema.
     * @throws Exception
     */
    protected void fillEnumProperties(
    								final HttpServletRequest request,
    								final ClassMapping mapping,
    								final Object object,
    								final boolean isPropertyInsert,
    								final Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception {

        // Sets each enum property from its request value through getValor; ALL_OPTION clears the
        // field.
        for (EnumProperty enumProperty : mapping.getEnumProperties().values()) {
            try {
                if (enumProperty.isDetailOnly() || enumProperty.getElements().isEmpty()) {
                    continue;
                }
                
    			Boolean actionInsert = (Boolean) request.getAttribute(ACCESS_INSERT);
    			Boolean actionEdit = (Boolean) request.getAttribute(ACCESS_EDIT);
    			
    			AccessRestriction restriction = null;
    			if (actionInsert != null && actionInsert) {
    				restriction = enumProperty.getAccessRestriction(AccessType.INSERT);
    			}
    			
    			if (actionEdit != null && actionEdit) {
    				restriction = enumProperty.getAccessRestriction(AccessType.EDIT);
    			}
    			
    			if ( restriction != null && !restriction.isAccessible(object, request)) {
					continue;
				}

                Object value = this.getParameter(request, enumProperty.getName(), isPropertyInsert);

                // "-1" stands for no choice and sets null; any other text is converted by the enum
                // property.
                if (!ALL_OPTION.equals(value)) {
                    value = enumProperty.getValor((String) value);
                } else {
                    value = null;
                }

                // A required enum with no choice is reported as a null-property error.
                if (enumProperty.isRequired() && value == null) {
                    throw new NullPropertyException("Property not null is null: " + enumProperty.getName());
                }
                
            	if (propertyChangesMap != null) {
                	Object oldValue = ReflectionHelper.getField(object, enumProperty.getName());
                	Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap.put(oldValue, value);
                	propertyChangesMap.put(enumProperty, oldAndNewValuesMap);
                }
                // Unlike select properties, the field is always written, even with null.
                ReflectionHelper.setField(object, enumProperty.getName(), value);
            } catch (NullPropertyException e) {
            	this.fieldsError.add(this.getNameParameter(request, enumProperty.getName(), isPropertyInsert));
            	this.fieldsError.add(this.getNameParameter(request, enumProperty.getName(), isPropertyInsert) + "_label");
                this.includeErrorMessage(request, "errors.notNullProperty", enumProperty.getDisplayName());
            } catch (Exception e) {
            	this.fieldsError.add(this.getNameParameter(request, enumProperty.getName(), isPropertyInsert));
            	this.fieldsError.add(this.getNameParameter(request, enumProperty.getName(), isPropertyInsert) + "_label");
                this.includeErrorMessage(request, "service.genericMessage", e.getMessage() + "  " + enumProperty.getDisplayName());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Preenche o valor de objetos de uma coleção.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param mapping
     *            Classe que descreve um mapeamento de uma classe.
     * @param object
     *            Entidade do sistema.
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
	protected void fillCollectionProperties(
    								final HttpServletRequest request,
    								final ClassMapping mapping,
    								final Object object,
    								final boolean isPropertyInsert,
    								final Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception {
        // Rebuilds each master-detail collection field from the items held in the session, typed
        // to match the field and with back references set.
        for (Collection collection : mapping.getCollections().values()) {
            if (!collection.isMasterDetail()) {
                continue;
            }

            try {
                
    			Boolean actionInsert = (Boolean) request.getAttribute(ACCESS_INSERT);
    			Boolean actionEdit = (Boolean) request.getAttribute(ACCESS_EDIT);
    			
    			AccessRestriction restriction = null;
    			if (actionInsert != null && actionInsert) {
    				restriction = collection.getAccessRestriction(AccessType.INSERT);
    			}
    			
    			if (actionEdit != null && actionEdit) {
    				restriction = collection.getAccessRestriction(AccessType.EDIT);
    			}
    			
    			if ( restriction != null && !restriction.isAccessible(object, request)) {
					continue;
				}
                
                final String collectionName = collection.getName();

                // The items being edited are kept in session under the collection's underscore
                // name, as a map keyed by Integer.
                Map<Integer, Object> jUtilCollection = (Map<Integer, Object>) request.getSession().getAttribute(getPropertyName(collectionName));

                // A required collection fails when it has no working items.
                if (collection.isNotNull()
                        && (jUtilCollection == null || jUtilCollection.isEmpty())) {
                    throw new NullPropertyException("Property not null is null: " + collection.getName());
                }
                
                // With no session map, the collection field is left untouched.
                if (jUtilCollection == null) {
                    continue;
                }

                final Class collectionClass = ReflectionHelper.getFieldType(object.getClass(), collectionName);
                java.util.Collection collectionInstance = null;

                // Interface field types get a concrete collection: Set gives HashSet, List gives
                // ArrayList, Queue gives LinkedList. Other types are instantiated directly and
                // need a no-argument constructor.
                if (Set.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()) {
                    collectionInstance = new HashSet();
                } else if (List.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()) {
                    collectionInstance = new ArrayList();
                } else if (Queue.class.isAssignableFrom(collectionClass) && collectionClass.isInterface()) {
                    collectionInstance = new LinkedList();
                } else {
                    collectionInstance = (java.util.Collection) collectionClass.newInstance();
                }
                
                // Items are added in the map's value order.
                collectionInstance.addAll(jUtilCollection.values());
                
                final ClassMapping classMapping = getConfiguration(request).getClassMapping(collection.getKlass().getName());
                // When the child class depends on an owner, each item gets it set. For
                // "order.items" the owner is the object's "order" field, otherwise the object
                // itself, and it is set only if it matches the relation's class.
                if (classMapping.hasDepends()) {
                    Object dependent = object;
                    if (StringUtils.contains(collectionName, ".")) {
                        final String propertyDependent = StringUtils.substringBeforeLast(collectionName, ".");
                        dependent = ReflectionHelper.getField(object, propertyDependent);
                    }

                    final ManyToOne manyToOne = classMapping.getManyToOne(classMapping.getDepends());
                    if (manyToOne.getKlass().isInstance(dependent)) {
                        for (final Object item : collectionInstance) {
                            ReflectionHelper.setField(item, classMapping.getDepends(), dependent);
                        }
                    }
                }
                
                if (propertyChangesMap != null) {
                	Object oldValue = ReflectionHelper.getField(object, collectionName);
                	// The old collection and each old item are evicted, so the Hibernate session
                	// no longer tracks them once the new collection replaces them.
                	if (HibernateUtil.currentSession().contains(oldValue)) {
                		HibernateUtil.currentSession().evict(oldValue);
                	}
                	if (java.util.Collection.class.isInstance(oldValue)) {
                		java.util.Collection oldCollection = (java.util.Collection) oldValue;
                		for (Object oldItem : oldCollection) {
							if (HibernateUtil.currentSession().contains(oldItem)) {
								HibernateUtil.currentSession().evict(oldItem);
							}
						}
                	}
                	Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap.put(oldValue, collectionInstance);
                	propertyChangesMap.put(collection, oldAndNewValuesMap);
                }
                
                // The field is replaced with a new collection instance instead of being changed in
                // place.
                ReflectionHelper.setField(object, collectionName, collectionInstance);
                
            } catch (NullPropertyException e) {
            	this.includeErrorMessage(request, "errors.notNullProperty", collection.getDisplayName());
            } catch (Exception e) {
            	this.includeErrorMessage(request, "service.genericMessage", e.getMessage() + "  " + collection.getDisplayName());
            }
        }
    }

    /**
     * Preenche um atributo de um formulário.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param form
     *            Um formulário com um conjunto de valores.
     * @param object
     *            Um objeto a ser preenchido.
     * @param errorParameters
     *            Lista de parâmetros que ocorreram erros.
     * @param property
     *            Um atributo de um formulário.
     */
    protected void fillProperty(
    		                final HttpServletRequest request,
    		                final ActionForm form,
    		                final Object object,
    		                final List<String> errorParameters,
    		                final MappingProperty property,
    		                final boolean isPropertyInsert,
    		                final Map<AbstractType, Map<Object, Object>> propertyChangesMap) {
        // Sets one mapped property on the given object, which may be a component. Files come from
        // the multipart form; other values come as trimmed text through property.set. Failures
        // become field messages instead of exceptions.
        try {
			Boolean actionInsert = (Boolean) request.getAttribute(ACCESS_INSERT);
			Boolean actionEdit = (Boolean) request.getAttribute(ACCESS_EDIT);
			
			AccessRestriction restriction = null; 
			if (actionInsert != null && actionInsert) {
				restriction = property.getAccessRestriction(AccessType.INSERT);
			}
			
			if (actionEdit != null && actionEdit) {
				restriction = property.getAccessRestriction(AccessType.EDIT);
			}
			
			// Properties the user may not change under the current insert or edit mode are left as
			// they are.
			if ( restriction != null && !restriction.isAccessible(object, request)) {
				return;
			}

			// Checked here too, because fillComponentObjects calls this method without
			// populateObject's filtering.
			if (property.isCalculated()) {
        		return;
        	}

        	if (property.getDisplay().isDetailOnly()) {
                return;
            }

            if (PropertyType.FILE.equals(property.getPropertyType())) {
                Object objectFile = ReflectionHelper.getField(object, property.getName());
                final DynaActionForm actionForm = (DynaActionForm) form;
                // The upload is read from the DynaActionForm field "<mapping>_<property>": mapping
                // "Document" and property "content" give "Document_content".
                final FormFile file = (FormFile) actionForm.get(getClassMapping(request).getName() + "_" + property.getName());

                // A required file property needs a submitted file name.
                if (property.isNotNull() && StringUtils.isEmpty(file.getFileName())) {
                    throw new NullPropertyException("Property not null is null: " + property.getName());
                }

                if (!StringUtils.isEmpty(file.getFileName())) {
                    // Cria um objeto DiskFileItem com os dados do arquivo
                    if (byte[].class.equals(property.getRealType())) {
                        if (file.getFileSize() > 0) {
                            objectFile = file.getFileData();
                        }
                    } else {
                        // Other targets go through a DiskFileItem. Its size threshold comes from
                        // request attribute "maxLengthFileUpload" (a Long) and its directory from
                        // "jheatRepositoryPath", so both must be set before this call.
                        final DiskFileItem fileItem = new DiskFileItem(getClassMapping(request).getName() + "_" + property.getName(), file.getContentType(), false,
                                file.getFileName(), ((Long) request.getAttribute("maxLengthFileUpload")).intValue(), new File((String) request.getAttribute("jheatRepositoryPath")));
                        // The third argument closes the item's output stream after copying.
                        org.apache.commons.fileupload.util.Streams.copy(file.getInputStream(), fileItem.getOutputStream(), true);
                        if (File.class.equals(property.getRealType())) {
                            // Usa só o nome do arquivo enviado, sem diretórios
                            File uploadedFile = new File(request.getAttribute("tempPathApplication") + System.getProperty("file.separator") + new File(fileItem.getName()).getName());
                            // The item is written to that file, and the File becomes the value.
                            fileItem.write(uploadedFile);
                            objectFile = uploadedFile;
                        } else if (FileItem.class.isAssignableFrom(property.getRealType())) {
                            // FileItem-typed properties receive the upload item itself.
                            objectFile = fileItem;
                        }
                    }
                }

                // A validate-property hook gets the file value; it runs on the owner object or on
                // a new instance of its own class. Any exception it throws is reported through the
                // generic catch below.
                if (property.getValidateProperty() != null) {
                    Object targetInvoke = object;

                    if (!property.getValidateProperty().isFromOwnerClass()) {
                        targetInvoke = property.getValidateProperty().getKlass().newInstance();
                    }

                    property.getValidateProperty().invoke(targetInvoke, new Object[] { objectFile }, request);
                }

                if (propertyChangesMap != null) {
                	Object oldValue = ReflectionHelper.getField(object, property.getName());
                	Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap.put(oldValue, objectFile);
                	propertyChangesMap.put(property, oldAndNewValuesMap);
                }
                
                // With no new upload, objectFile still holds the current field value, so the
                // property is not cleared.
                ReflectionHelper.setField(object, property.getName(), objectFile);
            } else {
                // Text is trimmed before set, so "  abc " is stored as "abc". set may raise
                // null-property or invalid-value errors, which are caught below.
                String value = (String) this.getParameter(request, property.getName(), isPropertyInsert);
                
	            if (!StringUtils.isEmpty(value)) {
	            	value = value.trim();
				}

                if (propertyChangesMap != null) {
                	Object oldValue = ReflectionHelper.getField(object, property.getName());
                	Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap = new HashMap<Object, Object>();
                	oldAndNewValuesMap.put(oldValue, value);
                	propertyChangesMap.put(property, oldAndNewValuesMap);
                }
                
                property.set(object, value, request);
            }
        } catch (NullPropertyException e) {
        	// Each failure marks the field and its label, records a message key in errorParameters
        	// and adds a message naming the field.
        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert));
        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert) + "_label");
        	errorParameters.add("errors.notNullProperty");
            this.includeErrorMessage(request, "errors.notNullProperty", property.getDisplay().getName());
        } catch (InvalidPropertyValueException e) {
        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert));
        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert) + "_label");
        	errorParameters.add("errors.invalidPropertyValue");
            this.includeErrorMessage(request, "errors.invalidPropertyValue", property.getDisplay().getName());
        } catch (Exception e) {
        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert));
        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert) + "_label");
            errorParameters.add("service.genericMessage");
            Throwable throwable = e;
            // An InvocationTargetException is unwrapped, so the message shown is the one thrown by
            // the invoked method.
            if (InvocationTargetException.class.isInstance(throwable) && throwable.getCause() != null) {
                throwable = throwable.getCause();
            }
            this.includeErrorMessage(request, "service.genericMessage", throwable.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Preenche as propriedades de editor de um objeto.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param mapping
     *            Classe que descreve um mapeamento de uma classe.
     * @param object
     *            Um objeto a ser preenchido.
     * @param errorParameters
     *            Lista de parâmetros que ocorreram erros.
     */
    protected void fillPropertiesEditor(
    		                final HttpServletRequest request,
    		                final ClassMapping mapping,
    		                final Object object,
    		                final List<String> errorParameters,
    		                final boolean isPropertyInsert,
    		                final Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception {
        // Sets editor properties from trimmed request text under the same access and error
        // handling as fillProperty. set is called without the request.
        for (PropertyEditor property : mapping.getPropertiesEditor().values()) {
	        try {
	        	Boolean actionInsert = (Boolean) request.getAttribute(ACCESS_INSERT);
	        	Boolean actionEdit = (Boolean) request.getAttribute(ACCESS_EDIT);

	        	AccessRestriction restriction = null;
	        	if (actionInsert != null && actionInsert) {
					restriction = property.getAccessRestriction(AccessType.INSERT);
				}

	        	if (actionEdit != null && actionEdit) {
					restriction = property.getAccessRestriction(AccessType.EDIT);
				}

	        	if (restriction != null && !restriction.isAccessible(object, request)) {
					continue;
				}

	        	String value = (String) this.getParameter(request, property.getName(), isPropertyInsert);

	        	if (!StringUtils.isEmpty(value)) {
					value = value.trim();
				}

	        	if (propertyChangesMap != null) {
	        		Object oldValue = ReflectionHelper.getField(object, property.getName());
	        		Map<Object, Object> oldAndNewValuesMap = new HashMap<Object, Object>();
	        		oldAndNewValuesMap = new HashMap<Object, Object>();
	        		oldAndNewValuesMap.put(oldValue, value);
	        		propertyChangesMap.put(property, oldAndNewValuesMap);
	        	}

	        	property.set(object, value);
	        	
	        } catch (NullPropertyException e) {
	        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert));
	        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert) + "_label");
	        	errorParameters.add("errors.notNullProperty");
	        	this.includeErrorMessage(request, "errors.notNullProperty", property.getDisplayName());
	        } catch (InvalidPropertyValueException e) {
	        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert));
	        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert) + "_label");
	        	errorParameters.add("errors.invalidPropertyValue");
	        	this.includeErrorMessage(request, "errors.invalidPropertyValue", property.getDisplayName());
	        } catch (Exception e) {
	        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert));
	        	this.fieldsError.add(this.getNameParameter(request, property.getName(), isPropertyInsert) + "_label");
	        	errorParameters.add("service.genericMessage");
	        	this.includeErrorMessage(request, "service.genericMessage", e.getMessage() + "  " + property.getDisplayName());
	        	e.printStackTrace();
	        }
			
		}
    }

    /**
     * Preenche os valores de dos atributos de um objeto referenciado.
     * 
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param form
     *            Um formulário com um conjunto de valores.
     * @param object
     *            Um objeto a ser preenchido.
     * @throws Exception
     * @throws ClassNotFoundException
     */
    protected void fillComponentObjects(
    		                final HttpServletRequest request,
    		                final ActionForm form,
    		                final Object object,
    		                final boolean isPropertyInsert,
    		                final Map<AbstractType, Map<Object, Object>> propertyChangesMap) throws Exception, ClassNotFoundException {
        // Errors from component fields are collected in a local list that is not returned; the
        // messages still reach actionMsg.
        final List<String> errorParameters = new ArrayList<String>();
        for (Component component : getClassMappingInsert(request, isPropertyInsert).getComponents()) {
            // Each component object is read from the owner, filled property by property and
            // through its many-to-ones. It is saved through ImplDAO.save before being set back on
            // the owner.
            Object detailField = ReflectionHelper.getField(object, component.getName());

            for (MappingProperty property : component.getProperties()) {
                this.fillProperty(request, form, detailField, errorParameters, property, isPropertyInsert, propertyChangesMap);
            }

            for (ManyToOne manyToOne : component.getManyToOnes().values()) {
                this.fillManyToOneProperty(request, detailField, manyToOne, isPropertyInsert, propertyChangesMap);
            }

            ImplDAO.save((Serializable) detailField);
            ReflectionHelper.setField(object, component.getName(), detailField);
        }
    }

    /**
     * Limpa a sessão pertencente a determinada coleção.
     */
    protected void cleanUpTheSession(final HttpServletRequest request, final Collection collection) {
        // Removes four session keys per collection under the raw name and again under the
        // underscore name: "order.items" clears "order.items", "order_items" and their
        // "ownerIdForCollection", "NotAssociated" and "Garbage" variants.
        request.getSession().removeAttribute(collection.getName() + "ownerIdForCollection");
        request.getSession().removeAttribute(collection.getName());
        request.getSession().removeAttribute(collection.getName() + "NotAssociated");
        request.getSession().removeAttribute(collection.getName() + "Garbage");
        request.getSession().removeAttribute(getPropertyName(collection.getName()) + "ownerIdForCollection");
        request.getSession().removeAttribute(getPropertyName(collection.getName()));
        request.getSession().removeAttribute(getPropertyName(collection.getName()) + "NotAssociated");
        request.getSession().removeAttribute(getPropertyName(collection.getName()) + "Garbage");
    }

    /**
     * Methodo de chamada de repassa dos dados de entradas para um objeto
     * externo.
     * 
     * @param mapping
     *            Mapeamento de Alternativas de Navegação.
     * @param form
     *            Classe utilizada par encapsular os dados dos campos do
     *            formulário.
     * @param request
     *            Classe com objetos anexados a requisição HTTP.
     * @param response
     *            Classe com objetos anexados a resposta HTTP.
     * @throws Exception
     */
    public ActionForward invokeValidateProperty(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Runs the validate-property hook of one mapped property, named by paramName, with its
        // current request value, reporting any error as a message. No request counting or forward
        // is involved.
        final ClassMapping classMapping = this.getClassMapping(request);
        final String paramName = request.getParameter("paramName");
        final AbstractType param = classMapping.getParam(paramName);

        // Only mapped properties with a validation hook are checked; any other parameter kind
        // returns at once.
        if (MappingProperty.class.isInstance(param)) {
            final MappingProperty property = (MappingProperty) param;
            if (property.getValidateProperty() != null) {
                try {
                    // Unlike fillProperty, the hook always runs on a new instance of its own
                    // class, never on an owner object.
                    property.getValidateProperty().invoke(property.getValidateProperty().getKlass().newInstance(), new Object[] { property.get(request) }, request);
                } catch (Exception e) {
                    Throwable throwable = e;
                    // The underlying cause's message is shown, added as an action message and also
                    // stored as "messager_error_property".
                    if (InvocationTargetException.class.isInstance(throwable) && throwable.getCause() != null) {
                        throwable = throwable.getCause();
                    }
                    this.includeErrorMessage(request, "service.genericMessage", throwable.getMessage());
                    request.setAttribute("messager_error_property", throwable.getMessage());
                }
            }
        }
        // A null forward leaves the response to whatever was written during the request.
        return null;
    }

}
