/*
 * Builds the in-memory model of one class-mapping XML element and answers queries on it at request
 * time. The constructor reads the element's attributes, sections, roles and optional log child.
 * initialize walks the child elements once, creating properties, relations, collections,
 * restrictions, orderings, validators, the validate and calculate methods, actions and views, and
 * it numbers displayable children with one shared counter. At request time, validate and
 * invokeCalculateMethod gather parameters from the request and invoke the configured methods on an
 * entity by reflection. The restriction and order lists are turned into query parameters for each
 * request.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.log.JHeatLog;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.sectional.action.Actionable;
import br.com.lantatra.jheat.xml.sectional.action.FlowAction;
import br.com.lantatra.jheat.xml.sectional.action.MethodAction;
import br.com.lantatra.jheat.xml.sectional.action.ReportAction;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.CalculateMethod;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.SessionParamOp;
import br.com.lantatra.jheat.xml.service.ValidateMethod;
import br.com.lantatra.jheat.xml.validator.ClassMappingValidator;
import br.com.lantatra.jheat.xml.validator.Validator;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Representa o campo <tt>class-mapping</tt> do XML. Cont&eacute;m a declara&ccedil;&atilde;o de uma entidade
 */
public class ClassMapping extends AbstractClassMapping implements Sectional, Describable, Condition, Parameterizable {
    /**
     * Names of child elements of a class-mapping. initialize matches the same strings written as
     * literals, so a rename must be made in both places.
     */
    public static final String VALIDATE_METHOD = "validate-method";
    public static final String CALCULATE_METHOD = "calculate-method";
    public static final String COLLECTION = "collection";
    public static final String PROPERTIES_ORDER = "properties-order";
    public static final String RESTRICTIONS = "restrictions";
    public static final String RESTRICTIONS_SEARCH_LIST = "restrictions-search-list";
    public static final String MANY_TO_MANY = "many-to-many";
    /**
     * The three recognised values of the type attribute, compared by isSimple, isDependent and
     * isReadOnly. Any other value makes all three false.
     */
    public static final String MAPPING_TYPE_SIMPLE = "simple";
    public static final String MAPPING_TYPE_DEPENDENT = "dependent";
    public static final String MAPPING_TYPE_READ_ONLY = "readonly";
    /**
     * Name of the optional child element read by parseLog.
     */
    private static final String LOG = "log";
    private String typeMapping;
    private String idName;
    private String depends;
    private String section;
    /**
     * Section names from the comma-separated section attribute, in attribute order. section holds
     * the first of them, or stays null when the list is empty.
     */
    private List<String> sections;
    private String linkForDetail;
    /**
     * Name of a no-argument method on the entity that recomputes fields. When set, it takes
     * precedence over calculateMethod, and the constructor rejects having both.
     */
    private String calculateFieldsMethod;
    private InnerHTML description;
    /**
     * Role names from the roles attribute, filled by Role.parseRoles. These are distinct from
     * rolesSectional, which holds the role child elements keyed by name.
     */
    private List<String> roles;
    private Map<String, Collection> collections;
    private ValidateMethod validateMethod;
    private CalculateMethod calculateMethod;
    /**
     * Keyed by method name followed directly by its discriminator, as built in putMethod and read
     * in getMethod.
     */
    private Map<String, Method> methods;
    private Map<String, View> views;
    private String drillDownReport;
    private List<PropertyOrder> propertiesOrder;
    private List<Restriction> restrictions;
    private List<Restriction> restrictionsSearch;
    /**
     * Role child elements keyed by name. Each one was checked to exist in the global configuration
     * when parsed.
     */
    private Map<String, Role> rolesSectional;
    /**
     * A ordem em que esta defini&ccedil;&atilde;o aparece no XML.
     */
    private final int order;
    private boolean globalLink;
    private JHeatLog logSystem;
    /**
     * Actions for the methods element, kept in the XML order of its method, method-flow and
     * method-report children.
     */
    private List<Actionable> actionsList;
    /**
     * Parsed from the update-freq attribute in the constructor. The attribute must hold a decimal
     * integer, or construction fails with NumberFormatException.
     */
    private Integer updateFreq;

    /**
     * Reads the attributes first, then sections, description and roles, and the log element last.
     * type, global-link, id-name, drill-down-report, link-for-detail, calculate-fields-method and
     * depends are read through attribute(...).getValue(), so each must be present on the element.
     * global-link becomes true only for the text true, ignoring case.
     */
    public ClassMapping(Element e, JHeatConfiguration configuration, int order) {
        super(e, configuration);
        this.order = order;
        this.typeMapping = e.attribute("type").getValue();
        this.globalLink = new Boolean(e.attribute("global-link").getValue()).booleanValue();
        this.idName = e.attribute("id-name").getValue();
        this.drillDownReport = e.attribute("drill-down-report").getValue();
        this.linkForDetail = e.attribute("link-for-detail").getValue();
        this.calculateFieldsMethod = e.attribute("calculate-fields-method").getValue();
        this.updateFreq = new Integer(e.attributeValue("update-freq"));
        if (e.attribute("depends").getValue() != null) {
            this.depends = e.attribute("depends").getValue();
        }
        this.parseSections(e, configuration);
        if (e.element("description") != null) {
            this.description = new InnerHTML(e.element("description"));
        }
        // The list must exist before Role.parseRoles fills it from the comma-separated roles
        // attribute. An empty or absent attribute leaves it empty, which hasSpecificRoles reports
        // as false.
        this.roles = new ArrayList();
        String unparsedRoles = e.attributeValue("roles", "");
        this.parseRoles(e, configuration);
        if (StringUtils.isNotEmpty(unparsedRoles)) {
            Role.parseRoles(configuration, this.roles, unparsedRoles);
        }
        // calculateMethod is only assigned in initialize, so this check sees the calculate-method
        // child only if initialize has already run on this element. A non-empty
        // calculate-fields-method attribute together with a calculate-method child is rejected.
        // Otherwise the optional log child is read and construction ends.
        if (StringUtils.isEmpty(this.calculateFieldsMethod) || this.calculateMethod == null) {
            this.parseLog(e);
            return;
        }
        throw new JHeatException(new StringBuilder().append("Definition of calculate method is duplicate in class-mapping ").append(this).toString());
    }

    /**
     * Walks the direct children once, in document order. Every displayable kind takes the next
     * value of the shared counter, so numbers follow XML order across kinds: a property, then a
     * many-to-one, then a collection get 0, 1 and 2. Restrictions, property orders, validators and
     * the validate and calculate methods take no number. A second validate-method or
     * calculate-method child replaces the first, and child names not listed are ignored here.
     */
    protected void initialize(Element e) {
        this.collections = new HashMap();
        this.propertiesOrder = new ArrayList();
        this.restrictions = new ArrayList();
        this.restrictionsSearch = new ArrayList();
        Iterator iter = e.elementIterator();
        int order = 0;
        while (iter.hasNext()) {
            Element child = (Element) iter.next();
            if (child.getName().equals("property")) {
                getProperties().add(new MappingProperty(child, this, order++));
            } else if (child.getName().equals("property-editor")) {
                putPropertyEditor(new PropertyEditor(child, order++));
            } else if (child.getName().equals("component")) {
                getComponents().add(new Component(child, order++));
            } else if (child.getName().equals("html")) {
                getInnerHtmls().add(new InnerHTML(child, order++));
            } else if (child.getName().equals("many-to-one")) {
                putManyToOne(new ManyToOne(child, order++, this));
            } else if (child.getName().equals("select-property")) {
                putSelectProperty(new SelectProperty(child, order++, this));
            } else if (child.getName().equals("enum-property")) {
                putEnumProperty(new EnumProperty(child, order++));
            } else if (child.getName().equals("many-to-many")) {
                putManyToMany(new ManyToMany(child, order++, this));
            } else if (child.getName().equals("collection")) {
                putCollection(new Collection(child, this, order++));
            } else if (child.getName().equals("finger-param")) {
                putFingerParam(new FingerParam(child, null, order++));
            } else if (child.getName().equals("restrictions")) {
                parseRestrictions(child, this.restrictions);
            } else if (child.getName().equals("restrictions-search-list")) {
                parseRestrictions(child, this.restrictionsSearch);
            } else if (child.getName().equals("properties-order")) {
                parseOrders(child);
            } else if (child.getName().equals("input-validator")) {
                getInputValidators().add(new ClassMappingValidator(child, this, false));
            } else if (child.getName().equals("output-validator")) {
                getOutputValidators().add(new ClassMappingValidator(child, this, true));
            } else if (child.getName().equals("validate-method")) {
                this.validateMethod = new ValidateMethod(child, this, getConfiguration());
            } else if (child.getName().equals("calculate-method")) {
                this.calculateMethod = new CalculateMethod(child, this, getConfiguration());
            }
        }
        // Each method child is stored in methods and also wrapped in a MethodAction carrying the
        // same discriminator, so getMethod and getActionsList describe the same method. Flow and
        // report children only become actions.
        this.methods = new HashMap();
        this.actionsList = new ArrayList();
        Element elementMethods = e.element("methods");
        if (elementMethods != null) {
            iter = elementMethods.elementIterator();
            while (iter.hasNext()) {
                Element child = (Element) iter.next();
                if (child.getName().equals("method")) {
                    Method method = new Method(child, this);
                    putMethod(method);
                    MethodAction methodAction = new MethodAction(child);
                    methodAction.setDiscrimininator(method.getDiscriminator());
                    this.actionsList.add(methodAction);
                } else if (child.getName().equals("method-flow")) {
                    this.actionsList.add(new FlowAction(child));
                } else if (child.getName().equals("method-report")) {
                    this.actionsList.add(new ReportAction(child));
                }
            }
        }
        // Views are keyed by name, so a later view with the same name replaces an earlier one.
        // Without a views element the map stays empty rather than null.
        this.views = new HashMap();
        Element elementViews = e.element("views");
        if (elementViews != null) {
            for (Object object : elementViews.elements("view")) {
                View view = new View((Element) object);
                putView(view);
            }
        }
    }

    /**
     * Appends one Restriction per restriction child to the given list, which lets the same code
     * fill both the plain and the search restriction lists.
     */
    private void parseRestrictions(Element e, List<Restriction> restrictionList) {
        for (Object object : e.elements("restriction")) {
            Element element = (Element) object;
            restrictionList.add(new Restriction(element));
        }
    }

    /**
     * Appends property-order children in XML order. Repeated properties-order elements add to the
     * same list.
     */
    private void parseOrders(Element e) {
        for (Object object : e.elements("property-order")) {
            Element element = (Element) object;
            this.propertiesOrder.add(new PropertyOrder(element));
        }
    }

    /**
     * Leaves sections empty and section null when the attribute is absent, and falls back to the
     * no-section name when it is present but blank. Tokens are split on commas and trimmed, and
     * blank ones are dropped. A slash (character 47) past the first position turns every slash in
     * the name into an underscore. For example, ' admin/users , ,reports' gives [admin_users,
     * reports] with section admin_users, while '/reports' stays unchanged because its slash is at
     * index 0.
     */
    private void parseSections(Element e, JHeatConfiguration conf) {
        this.sections = new ArrayList();
        if (e.attribute("section") == null) {
            return;
        }
        String sectionNameList = getAttributeValue(e, "section", Section.NO_SECTION.getName());
        if (StringUtils.isEmpty(sectionNameList) || sectionNameList.trim().length() == 0) {
            sectionNameList = Section.NO_SECTION.getName();
        }
        StringTokenizer tokenizer = new StringTokenizer(sectionNameList, ",");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (StringUtils.isNotEmpty(token.trim())) {
                String sectionName = token.trim();
                if (sectionName.indexOf(47) > 0) {
                    sectionName = sectionName.replace('/', '_');
                }
                this.sections.add(sectionName);
            }
        }
        if (!getSections().isEmpty()) {
            this.section = (String) getSections().get(0);
        }
    }

    /**
     * Builds rolesSectional from the role children. Construction fails with JHeatException when a
     * role name is not declared in the configuration, and a repeated name keeps the last element.
     */
    private void parseRoles(Element e, JHeatConfiguration conf) {
        this.rolesSectional = new HashMap<String, Role>();
        for (Object object : e.elements("role")) {
            Role role = new Role((Element) object, conf);
            if (conf.getRole(role.getName()) == null) {
                throw new JHeatException(new StringBuilder().append("Role '").append(role.getName()).append("' in class-mapping ").append(getName()).append(" not found in the jheat.cfg.xml").toString());
            }
            this.rolesSectional.put(role.getName(), role);
        }
    }

    /**
     * The log child is optional. When it is absent, getLogSystem falls back to the configuration's
     * log.
     */
    private void parseLog(Element root) {
        Element e = root.element(LOG);
        if (e != null) {
            this.logSystem = new JHeatLog(e, getConfiguration());
        }
    }

    /**
     * Compares the depends attribute with the many-to-one name. depends is null unless the
     * attribute had a value, so call this only when hasDepends is true.
     */
    public boolean dependsOf(ManyToOne manyToOne) {
        return getDepends().equals(manyToOne.getName());
    }

    public String getTypeMapping() {
        return this.typeMapping;
    }

    public String getIdName() {
        return this.idName;
    }

    public boolean isSimple() {
        return MAPPING_TYPE_SIMPLE.equals(getTypeMapping());
    }

    public boolean isDependent() {
        return MAPPING_TYPE_DEPENDENT.equals(getTypeMapping());
    }

    public boolean isReadOnly() {
        return MAPPING_TYPE_READ_ONLY.equals(getTypeMapping());
    }

    public boolean hasDepends() {
        return StringUtils.isNotEmpty(this.depends);
    }

    public String getDepends() {
        return this.depends;
    }

    public String getSection() {
        return this.section;
    }

    public String getLinkForDetail() {
        return this.linkForDetail;
    }

    public Map<String, Collection> getCollections() {
        return this.collections;
    }

    public Collection getCollection(String collectionName) {
        return (Collection) this.collections.get(collectionName);
    }

    public Map<String, Method> getMethods() {
        return this.methods;
    }

    public List<Actionable> getActionsList() {
        return this.actionsList;
    }

    public Map<String, View> getViews() {
        return this.views;
    }

    /**
     * Looks up the key made of the name plus an empty string, so it finds a method stored with an
     * empty discriminator. putMethod stores name save with discriminator Pdf under savePdf, which
     * only the two-argument form reaches.
     */
    public Method getMethod(String methodName) {
        return getMethod(methodName, "");
    }

    public Method getMethod(String methodName, String discriminator) {
        return (Method) this.methods.get(new StringBuilder().append(methodName).append(discriminator).toString());
    }

    public View getView(String viewName) {
        return (View) this.views.get(viewName);
    }

    public boolean hasValidation() {
        if (this.validateMethod != null) {
            return true;
        }
        return false;
    }

    public ValidateMethod getValidateMethod() {
        return this.validateMethod;
    }

    /**
     * Requires validateMethod to be non-null, as hasValidation reports. Each declared parameter is
     * read from the request in declaration order. When it is a SessionParamOp whose type is itself
     * a mapped class, the operation receives the value, its id field (which must be a Long) and
     * that class, and its result replaces the value. The array is passed positionally to the
     * validate method, whose result must be a Boolean.
     */
    public Boolean validate(Object object, HttpServletRequest request) throws Exception {
        Object[] params = AbstractMethod.NO_PARAM;
        Boolean isValide = Boolean.valueOf(false);
        if (!this.validateMethod.getParams().isEmpty()) {
            List<Object> paramsList = new ArrayList();
            for (AbstractType param : this.validateMethod.getParams()) {
                Object paramValue = ((ServiceParam) param).get(request);
                if (SessionParamOp.class.isInstance(param)) {
                    SessionParamOp paramOp = (SessionParamOp) param;
                    ClassMapping classMapping = getConfiguration().getClassMappingByName(param.getType().getName());
                    if (classMapping != null) {
                        Object idValue = ReflectionHelper.getField(paramValue, classMapping.getIdName());
                        paramValue = paramOp.getOperation().execute(paramValue, (Long) idValue, classMapping.getKlass());
                    }
                }
                paramsList.add(paramValue);
            }
            params = paramsList.toArray();
        }
        isValide = ((Boolean) this.validateMethod.invoke(object, params, request)).booleanValue();
        return isValide;
    }

    /**
     * A non-empty calculate-fields-method wins and is invoked on the entity by name with no
     * arguments. Otherwise the calculate-method child, if any, is invoked with parameters
     * assembled exactly as in validate. With neither configured, the call does nothing.
     */
    public void invokeCalculateMethod(Object object, HttpServletRequest request) throws Exception {
        if (!StringUtils.isEmpty(getCalculateFieldsMethod())) {
            ReflectionHelper.invokeVoidMethod(object, getCalculateFieldsMethod());
        } else if (this.calculateMethod != null) {
            Object[] params = AbstractMethod.NO_PARAM;
            if (!this.calculateMethod.getParams().isEmpty()) {
                List<Object> paramsList = new ArrayList();
                for (AbstractType param : this.calculateMethod.getParams()) {
                    Object paramValue = ((ServiceParam) param).get(request);
                    if (SessionParamOp.class.isInstance(param)) {
                        SessionParamOp paramOp = (SessionParamOp) param;
                        ClassMapping classMapping = getConfiguration().getClassMappingByName(param.getType().getName());
                        if (classMapping != null) {
                            Object idValue = ReflectionHelper.getField(paramValue, classMapping.getIdName());
                            paramValue = paramOp.getOperation().execute(paramValue, (Long) idValue, classMapping.getKlass());
                        }
                    }
                    paramsList.add(paramValue);
                }
                params = paramsList.toArray();
            }
            this.calculateMethod.invoke(object, params, request);
        }
    }

    /**
     * Collections are keyed by name, so a later collection with the same name replaces the earlier
     * one in the map.
     */
    private void putCollection(Collection collection) {
        this.collections.put(collection.getName(), collection);
    }

    /**
     * The key joins name and discriminator with no separator, matching the lookup in
     * getMethod(String, String).
     */
    private void putMethod(Method method) {
        this.methods.put(new StringBuilder().append(method.getName()).append(method.getDiscriminator()).toString(), method);
    }

    private void putView(View view) {
        this.views.put(view.getName(), view);
    }

    public String getCalculateFieldsMethod() {
        return this.calculateFieldsMethod;
    }

    public CalculateMethod getCalculateMethod() {
        return this.calculateMethod;
    }

    public boolean hasDescription() {
        if (this.description != null) {
            return true;
        }
        return false;
    }

    /**
     * Call only when hasDescription is true, because description stays null when the element had
     * no description child.
     */
    public String getDescription() {
        return this.description.getContent();
    }

    public int getOrder() {
        return this.order;
    }

    /**
     * Adds the collections to the displayables from the superclass, then sorts the combined list
     * with DisplayableComparator so collections are placed among the other children.
     */
    public List<Displayable> getDisplayables() {
        List<Displayable> displaybles = super.getDisplayables();
        displaybles.addAll(getCollections().values());
        Collections.sort(displaybles, new Displayable.DisplayableComparator());
        return displaybles;
    }

    public String toString() {
        return getName();
    }

    /**
     * Builds the list action for this entity, identified by the fully qualified class name, the
     * same value getId returns.
     */
    public String getLink() {
        return new StringBuilder().append("JHeatAction.do?action=list&className=").append(getKlass().getName()).toString();
    }

    public boolean hasSpecificRoles() {
        return !this.roles.isEmpty();
    }

    /**
     * Exact, case-sensitive match against the names from the roles attribute. Role child elements
     * in rolesSectional are not consulted.
     */
    public boolean hasRole(String rolename) {
        if (this.roles != null) {
            for (String role : this.roles) {
                if (role.equals(rolename)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> getRoles() {
        return this.roles;
    }

    /**
     * Always READ for a class mapping.
     */
    public RoleProcessor getRoleProcessor() {
        return RoleProcessor.READ;
    }

    public List<String> getSections() {
        return this.sections;
    }

    public boolean isGlobalLink() {
        return this.globalLink;
    }

    public String getDrillDownReport() {
        return this.drillDownReport;
    }

    public Map<String, Role> getRolesSectional() {
        return this.rolesSectional;
    }

    public Role getRoleSectional(String roleName) {
        return (Role) this.rolesSectional.get(roleName);
    }

    /**
     * Prefers the mapping's own log child and otherwise returns the configuration-wide log.
     * hasLogSystem tells the two cases apart.
     */
    public JHeatLog getLogSystem() {
        if (this.logSystem != null) {
            return this.logSystem;
        }
        return getConfiguration().getLogSystem();
    }

    public boolean hasLogSystem() {
        if (this.logSystem != null) {
            return true;
        }
        return false;
    }

    public List<PropertyOrder> getPropertiesOrder() {
        return this.propertiesOrder;
    }

    public boolean hasPropertyOrder() {
        return !this.propertiesOrder.isEmpty();
    }

    /**
     * Parses each configured property order in turn, and an order whose parse throws is skipped
     * without notice. Unless one of them names the id property, an ascending id order is appended
     * last. For example, with id-name id and orders [name desc] the result is [name desc, id asc];
     * with [id desc, name asc] nothing is added.
     */
    public List<ParameterInterface> getParametersOrder() {
        List<ParameterInterface> parameters = new ArrayList();
        boolean hasOrderId = false;
        Iterator iterator = getPropertiesOrder().iterator();
        while (iterator.hasNext()) {
            PropertyOrder order = (PropertyOrder) iterator.next();
            try {
                if (this.idName.equals(order.getPropertyName())) {
                    hasOrderId = true;
                }
                parameters.add(order.parse());
            } catch (Exception e) {
            }
        }
        // ordering by id is always applied when no explicit id order was configured
        if (!hasOrderId) {
            PropertyOrder idOrder = new PropertyOrder(this.idName, "asc");
            try {
                parameters.add(idOrder.parse());
            } catch (Exception e) {
            }
        }
        return parameters;
    }

    public List<Validator> getInputValidators() {
        return inputValidators;
    }

    public List<Validator> getOutputValidators() {
        return outputValidators;
    }

    /**
     * Identifies the mapping by the fully qualified name of its mapped class.
     */
    public String getId() {
        return getKlass().getName();
    }

    /**
     * Class mappings supply no autocomplete restriction, so this always returns null.
     */
    public ParameterInterface getAutocompleteRestriction(String propertyName, Object value) {
        return null;
    }

    /**
     * Each restriction is parsed against the mapped class and the current request. A null result
     * leaves it out, and so does a thrown exception after its stack trace is printed. All property
     * orders are then appended after the restrictions, so both the plain and the search lists
     * carry the same ordering.
     */
    private List<ParameterInterface> getParametersRestrictionsFor(HttpServletRequest request, List<Restriction> restrictionList) {
        List<ParameterInterface> parameters = new ArrayList();
        for (Restriction restriction : restrictionList) {
            try {
                ParameterInterface parameter = restriction.parse(getKlass(), this, request);
                if (parameter != null) {
                    parameters.add(parameter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (PropertyOrder properties : this.propertiesOrder) {
            try {
                parameters.add(properties.parse());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return parameters;
    }

    public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request) {
        return getParametersRestrictionsFor(request, this.restrictions);
    }

    public List<ParameterInterface> getParametersRestrictionsSearch(HttpServletRequest request) {
        return getParametersRestrictionsFor(request, this.restrictionsSearch);
    }

    /**
     * True when either restrictions or property orders exist, matching getParametersRestrictions,
     * which yields orders even without restrictions.
     */
    public boolean hasRestrictions() {
        if (this.restrictions.size() <= 0 && this.propertiesOrder.size() <= 0) {
            return false;
        }
        return true;
    }

    public boolean hasRestrictionsSearch() {
        if (this.restrictionsSearch.size() > 0) {
            return true;
        }
        return false;
    }

    public List<Restriction> getRestrictions() {
        return this.restrictions;
    }

    public List<Restriction> getRestrictionsSearch() {
        return this.restrictionsSearch;
    }

    /**
     * Returns a new list holding only the request-scoped restrictions, in XML order. Changes to it
     * do not affect the mapping.
     */
    public List<Restriction> getRestrictionsRequest() {
        List<Restriction> restrictions = new ArrayList();
        for (Restriction restriction : this.restrictions) {
            if (restriction.getScope().isRequest()) {
                restrictions.add(restriction);
            }
        }
        return restrictions;
    }

    public AutocompleteSettings getAutocompleteSettings() {
        return null;
    }

    /**
     * Linear search over getParams that returns the first name match in that method's order, or
     * null.
     */
    public AbstractType getParam(String paramName) {
        for (AbstractType abstractType : getParams()) {
            if (abstractType.getName().equals(paramName)) {
                return abstractType;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call: plain properties, then many-to-many, many-to-one, select,
     * enum, property-editor and collection entries. Components, html blocks and finger params are
     * not included.
     */
    public List<AbstractType> getParams() {
        List<AbstractType> params = new ArrayList();
        params.addAll(getProperties());
        params.addAll(getManyToManies().values());
        params.addAll(getManyToOnes().values());
        params.addAll(getSelectProperties().values());
        params.addAll(getEnumProperties().values());
        params.addAll(getPropertiesEditor().values());
        params.addAll(getCollections().values());
        return params;
    }

    public Sectional getSectional() {
        return this;
    }

    public SessionParam getSessionParam(String name) {
        return null;
    }

    /**
     * Returns null rather than an empty list, so code iterating it needs a null check.
     */
    public List<SessionParam> getSessionParams() {
        return null;
    }

    /**
     * For each restriction that yields a value, takes its parameter type from index 0 and its
     * value from index 1 of the returned pair, keeping both lists aligned. The getter is then
     * found by name and those types: for a mapping named orders it is getOrders on the target, and
     * for customer.orders the parent object is resolved from the target and getOrders is called on
     * it. The getter must return a java.util.Collection, or JHeatException is thrown.
     */
    public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception {
        List<Restriction> restrictions = getRestrictions();
        List<Class> parametersClass = new ArrayList();
        List<Object> parameterValues = new ArrayList();
        Parameterizable parameterizable = getParameterizable();
        for (Restriction parametro : restrictions) {
            Object[] paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request);
            if (paramsTypeValues != null) {
                parametersClass.add((Class) paramsTypeValues[0]);
                parameterValues.add(paramsTypeValues[1]);
            }
        }
        Object parent = target;
        String fieldName = getName();
        if (fieldName.contains(".")) {
            int lastPoint = fieldName.lastIndexOf(".");
            parent = ReflectionHelper.getParent(target, fieldName);
            fieldName = fieldName.substring(lastPoint + 1);
        }
        java.lang.reflect.Method method = ReflectionHelper.getMethodInvoke(parent, new StringBuilder().append("get").append(StringUtils.capitalize(fieldName)).toString(), (Class[]) parametersClass.toArray(new Class[0]));
        if (java.util.Collection.class.isAssignableFrom(method.getReturnType())) {
            return method.invoke(parent, parameterValues.toArray(new Object[0]));
        }
        throw new JHeatException("The return type of method can be Collection");
    }

    public Parameterizable getParameterizable() {
        return this;
    }

    public Class getType() {
        return getKlass();
    }

    public String getTypeSectional() {
        return "ClassMapping";
    }

    /**
     * Value parsed from the update-freq attribute at construction. It is never null, since a
     * missing or bad value makes the constructor fail instead.
     */
    public Integer getUpdateFreq() {
        return this.updateFreq;
    }
}
