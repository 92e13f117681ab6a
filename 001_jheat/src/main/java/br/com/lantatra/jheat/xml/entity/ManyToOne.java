/*
 * Turns one many-to-one element of the XML mapping into a field description, and at request time
 * loads the related entity or builds query parameters for it. The constructor reads the element's
 * attributes into fields. It then loads the display properties, options, restrictions and property
 * orders. Last, it picks the RestrictionFactory used for autocomplete searches, based on the first
 * display property's type. At request time, get resolves the selected entity by id through
 * ImplDAO. getParametersRestrictions merges this field's restrictions with those of the target
 * class's mapping. getParamsRestrictions calls a collection getter on a target object, passing the
 * restriction values as arguments.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.ajax.DependsProperty;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.enums.Option;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.restrictions.PropertyOrder;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.restrictions.RestrictionFactory;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.ParameterInterface;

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
 * Encapsulates a ManyToOne mapping.
 */
public class ManyToOne extends AbstractType implements Displayable, Condition, Accessable, Posicionable, ServiceParam {
    
    public final static String ACCESS_RESTRICTION = "access-restriction";


    /**
     * Filled from the restriction children of the restrictions element, in document order.
     */
    private List<Restriction> restrictions;
    private List<Restriction> restrictionsInsert;
    private List<PropertyOrder> propertiesOrder;
    private List<DisplayProperty> displayProperties;
    private DependsProperty dependsProperty;
    private SessionProperty sessionProperty;
    /**
     * Parsed from the comma-separated options attribute; the isSearch, isListing, isFixed,
     * isDetailOnly and isNone checks read from this set.
     */
    private Set<Option> options;
    private boolean notNull;
    private boolean autocomplete;
    /**
     * Position supplied by the caller that builds the mapping; it is not read from the element.
     */
    private final int order;
    private String drillDownReport;
    private Class serviceClass;
    private String target;

    /**
     * Set by the constructor on every path and used only by getAutocompleteRestriction.
     */
    private RestrictionFactory rFactory;
    private int minimumCharacters;
    private boolean nullOption;
    private String nullDescription;
    private String disableMessage;
	private String maskDetail;
	private boolean nextInline;
	private int paddingLeft;
	/**
	 * lastInline and lastFieldForm are not read from the XML; they stay false until their setters
	 * are called.
	 */
	private boolean lastInline;
	private boolean lastFieldForm;
    
    /**
     * Mapping that owns this field; it is also returned as the Parameterizable for restriction
     * values.
     */
    private ClassMapping classMapping;
    
    /**
     * Instantiates a ManyToOne object.
     * It will search for restrictions mapped for this field.
     *
     * @param element an element which represents the mapping XML
     */
    public ManyToOne(Element element, int order, ClassMapping classMapping) {
        super(element);
        
        // Resolves the class attribute into the type returned by getKlass. The class attribute
        // must be present, because attribute() returns null when absent and getValue would then
        // fail.
        this.initialize(element.attribute("class").getValue());

        this.classMapping = classMapping;
        // The attributes not-null, autocomplete, drill-down-report, null-option,
        // minimum-characters, mask-detail, next-field-inline, padding-left and search-type must
        // all be present. They are dereferenced or parsed without a null check, so a missing one
        // fails the constructor.
        this.notNull = new Boolean(element.attribute("not-null").getValue()).booleanValue();
        this.autocomplete = new Boolean(element.attribute("autocomplete").getValue()).booleanValue();
        this.drillDownReport = element.attribute("drill-down-report").getValue();
        this.nullOption = Boolean.valueOf(element.attributeValue("null-option").toUpperCase()).booleanValue();
        this.target = element.attributeValue("target");
        this.nullDescription = element.attributeValue("null-description");
        this.disableMessage = element.attributeValue("disable-message");
        
        if (element.element("depends-property") != null) {
            this.dependsProperty = new DependsProperty(element.element("depends-property"));
        }
        
        if (element.element("session-property") != null) {
            this.sessionProperty = new SessionProperty(element.element("session-property"));
        }
        // A missing service-class attribute leaves serviceClass null; an unknown class name throws
        // JHeatServiceException.
        this.parseServiceClass(element.attributeValue("service-class"));
        this.order = order;
        this.minimumCharacters = new Integer(element.attributeValue("minimum-characters")).intValue();
       	this.maskDetail = element.attribute("mask-detail").getValue();
        this.nextInline = new Boolean(element.attribute("next-field-inline").getValue()).booleanValue();
        this.paddingLeft = Integer.parseInt(element.attributeValue("padding-left"));
        // Must run before the isString test below, because getDefaultProperty reads the first
        // display property that this call loads.
        this.initialize(element);
        
        String searchType = element.attributeValue("search-type").trim();
        
        // The four text-like property types count as strings; every other type of the default
        // property falls back to an EQUALS search.
        boolean isString = PropertyType.STRING.equals(this.getDefaultProperty().getPropertyType()) || 
        				   PropertyType.EMAIL.equals(this.getDefaultProperty().getPropertyType()) ||
        				   PropertyType.ONLYTEXT.equals(this.getDefaultProperty().getPropertyType()) ||
        				   PropertyType.TEXT.equals(this.getDefaultProperty().getPropertyType());
        
        // Any non-empty value other than "default" is taken as the name of a RestrictionFactory constant,
        // after upper-casing. Every branch assigns rFactory, so getAutocompleteRestriction always
        // has a factory.
        if (!StringUtils.isEmpty(searchType) && 
        				!searchType.equals("default")) {				   
        	// For example, search-type "likefull" becomes LIKEFULL. A name that matches no
        	// constant makes valueOf throw IllegalArgumentException.
        	this.rFactory = RestrictionFactory.valueOf(searchType.toUpperCase());
        } else if (isString) {
            this.rFactory = RestrictionFactory.LIKEFULL;
        } else if (!isString) {
        	this.rFactory = RestrictionFactory.EQUALS;
        }
    }

	private void parseServiceClass(String type) {
		try {
			if(type != null) {
				this.serviceClass = Class.forName(type);				
			}
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException(new StringBuilder("Not found class ").append(type).toString(), e);
		}
	}
    
    /**
     * Initializes variables, with the class name as argument.
     *
     * @param type the class name
     */
    @Override
    protected void initialize(String type) {
    	try {
    		// An empty or null class name leaves type null instead of failing; a name that cannot
    		// be loaded is wrapped in JHeatServiceException.
    		if(type != null && !"".equals(type)) {
    			this.type = Class.forName(type);
    		} else {
    			this.type = null;
    		}
    	} catch (ClassNotFoundException e) {
    		throw new JHeatServiceException(new StringBuilder("Not found class ").append(type).toString(), e);
    	}
    }
    
    /**
     * Retrives the "display-property" element contained in the original XML and
     * inserts them in the display-properties list.
     * Retrives the "restrictions" element contained in the original XML
     * and inserts them in the restrictions list.
     * Retrieves the "properties-order" element and inserts them in the propertiesOrder list.
     *
     * @param element contained in the xml
     */
    private void initialize(Element element) {
    	
        // Keeps display properties in document order, so the first display-property element
        // becomes the default property.
        displayProperties = new ArrayList<DisplayProperty>();
        List listProperties = element.elements("display-property");

        for (Object object: listProperties) {
            DisplayProperty property = new DisplayProperty((Element) object, 0);
            displayProperties.add(property);
        }
        
        // The set must exist before initializeOptions adds to it. The lists below are created even
        // when their elements are absent, so the getters never return null.
        options = new HashSet<Option>();
        initializeOptions(element);
        
        restrictions = new ArrayList<Restriction>();
        restrictionsInsert = new ArrayList<Restriction>();
        this.propertiesOrder = new ArrayList<PropertyOrder>();
        
        Element restrictionsEl = element.element("restrictions");
        if (restrictionsEl != null) {
        	this.parseRestrictions(restrictionsEl);
        }
                
        Element propertiesOrder = element.element("properties-order");
        if (propertiesOrder != null) {
        	this.parseOrders(propertiesOrder);	
        }          	
    }

    private void parseRestrictions(Element element) {
    	List elementList = element.elements("restriction"); 
        
        for (Object object: elementList) {
            Element restrictionElement = (Element) object;
            this.restrictions.add(new Restriction(restrictionElement));
        }
	}
	
	private void parseOrders(Element element) {
		List elementList = element.elements("property-order");
		
		for (Object object : elementList) {
			Element propertyElement = (Element) object;
			this.propertiesOrder.add(new PropertyOrder(propertyElement));
		}
	}

	/**
     * The "options" attribute represents preferences
     * for this mapping, such as insertion, search over certain fields, or some options
     * available for listing.
     * The values are comma separated.
     *
     * @param element XML element
     */
    private void initializeOptions(Element element) {
    	Attribute attOptions = element.attribute("options");
    	if (attOptions == null) {
			return;
		} 
        
        // For example, "search, listing" yields the tokens "search" and " listing". Each token is
        // trimmed before Option.create. StringTokenizer skips empty tokens between adjacent
        // commas.
        StringTokenizer tokenizer = new StringTokenizer(attOptions.getValue(), ",");
        while (tokenizer.hasMoreTokens()) {
        	String token = tokenizer.nextToken();
        	Option option = Option.create(token.trim());
            if (!options.contains(option)) {
                options.add(option);
            }
        }
    }
    
    /**
     * Returns the "depends-property" element of this "many-to-one" mapping.
     *
     * @return the object if it exists, null otherwise
     */
    public DependsProperty getDependsProperty() {
        return dependsProperty;
    }
    
    public SessionProperty getSessionProperty() {
        return sessionProperty;
    }
    
    public String getTarget() {
		return target;
	}
	
	public Class getServiceClass(){
		return this.serviceClass;
	}
    
    public Class getKlass() {
    	return this.getType();
    }
    
    public boolean isNotNull() {
        return notNull;
    }
    
	public boolean isRequired() {
		return this.isNotNull();
	}
    
    public boolean isSearch() {
        return options.contains(Option.search);
    }
    
    public boolean isDetailOnly() {
        return options.contains(Option.detailOnly);
    }
    
    public boolean isFixed() {
        return options.contains(Option.fixed);
    }
    
    public boolean isListing() {
    	return options.contains(Option.listing);
    }
    
    public boolean isAutocomplete() {
        return autocomplete;
    }
    
	public int getOrder() {
		return this.order;
	}
	
	public DisplayProperty getDefaultProperty() {
		// Throws NoSuchElementException when the mapping has no display-property element.
		return (DisplayProperty) displayProperties.iterator().next();
	}
	
	public boolean hasRestrictions() {
		// Also true when only property orders exist and there are no restrictions.
		if ((restrictions.size() > 0) || propertiesOrder.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public List<Restriction> getRestrictions() {
		return this.restrictions;
	}
	
	public List<PropertyOrder> getPropertiesOrder() {
		return this.propertiesOrder;
	}
	
	public boolean hasDependsProperty() {
		if (this.dependsProperty != null) {
			return true;
		}
		return false;
	}
	
	public boolean hasSessionProperty() {
		if (this.sessionProperty != null) {
			return true;
		}
		return false;
	}

    public boolean isNone() {
        return options.contains(Option.none);
    }

	public boolean isNextInline() {
		return nextInline;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}
	
	public ClassMapping getClassMapping() {
		return classMapping;
	}
	
	 public List<ParameterInterface> getParametersRestrictions(HttpServletRequest request) {
	    	List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
	    	// Works on copies so the merge below never changes this field's own lists.
	    	List<Restriction> restrictions = new ArrayList<Restriction>(this.getRestrictions());
	    	List<PropertyOrder> propertiesOrder = new ArrayList<PropertyOrder>(this.getPropertiesOrder());
	    	
	    	try {
				JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
				ClassMapping mapping = configuration.getClassMapping(this.getKlass().getName());
				
				// removeAll followed by addAll replaces entries equal to the class-level ones with
				// the class-level instances and moves them to the end. Class-wide rules therefore
				// apply after the field's own ones and without duplicates.
				if (!mapping.getRestrictions().isEmpty()) {
					restrictions.removeAll(mapping.getRestrictions());
					restrictions.addAll(mapping.getRestrictions());
				}
				if (!mapping.getPropertiesOrder().isEmpty()) {
					propertiesOrder.removeAll(mapping.getPropertiesOrder());
					propertiesOrder.addAll(mapping.getPropertiesOrder());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	        // Each restriction is parsed on its own; a null result is skipped, and a failing
	        // restriction is printed and skipped without stopping the others.
	        for (Restriction restriction: restrictions) {
	            try {
	                ParameterInterface parameter = restriction.parse(this.getKlass(), this.getClassMapping(), request);
	                if (parameter != null){
	                    parameters.add(parameter);
	                }
	            } catch (Exception e) {
					 e.printStackTrace();
				}
	        }
	        // Property orders are appended after all restrictions, so filter parameters always
	        // precede ordering parameters in the result.
	        for (PropertyOrder properties: propertiesOrder) {
	        	try {
	        		parameters.add(properties.parse());
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	        return parameters;
	    }

	public List<DisplayProperty> getDisplayProperties() {
		return displayProperties;
	}

	public String getDrillDownReport() {
		return drillDownReport;
	}
	
	public ParameterInterface getAutocompleteRestriction(String name, Object value) {
    	// Delegates to the factory chosen in the constructor; for a string default property with
    	// search-type "default", this is a LIKEFULL parameter.
    	return this.rFactory.getParameter(name, value);
    }
	
	public int getMinimumCharacters() {
		return minimumCharacters;
	}

	public boolean isNullOption() {
		return nullOption;
	}
	
	public String getNullDescription() {
		return this.nullDescription;
	}

	public String getDisableMessage() {
		return disableMessage;
	}

	public String getMaskDetail() {
		return maskDetail;
	}

	public boolean isLastInline() {
		return lastInline;
	}

	public void setLastInline(boolean lastInline) {
		this.lastInline = lastInline;
	}

	public boolean isLastFieldForm() {
		return lastFieldForm;
	}

	public void setLastFieldForm(boolean lastFieldForm) {
		this.lastFieldForm = lastFieldForm;
	}

	public List<Restriction> getRestrictionsRequest() {
		// Returns a new list holding only restrictions whose scope is request, so changing it does
		// not affect the field.
		List<Restriction> restrictions = new ArrayList<Restriction>();
		for (Restriction restriction: this.restrictions) {
			if (restriction.getScope().isRequest()) {
				restrictions.add(restriction);
			}
		}
		return restrictions;
	}
	
	public Object get(HttpServletRequest request) throws Exception {
		String idOwner = request.getParameter("idOwner");
		String ownerClass = request.getParameter("ownerClass");
		String ownerPropertyName = request.getParameter("ownerPropertyName");
		String parameterCollection = request.getParameter("collection");

		Boolean externalValue = (Boolean) request.getAttribute("externalValueParameter");
		String isInsert = request.getParameter("isInsert");
		String isMasterDetail = request.getParameter("isMasterDetail");

		// A master-detail edit with an external value clears the collection parameter. This makes
		// isPropertyInsert false, so the plain request parameter is read below.
		if(externalValue != null && externalValue && !Boolean.parseBoolean(isInsert) && Boolean.parseBoolean(isMasterDetail)){
			parameterCollection = "";
		}

		boolean isPropertyInsert = !StringUtils.isEmpty(parameterCollection); 

		// First choice: when the request names an owner whose property is this field, that owner
		// id is loaded as the value. For example, idOwner "5" loads entity 5 of getKlass. A
		// non-numeric idOwner throws out of the method.
		if (idOwner != null && !"".equals(idOwner) && 
				ownerClass != null && !"".equals(ownerClass) && 
				this.getName().equals(ownerPropertyName)) {
			return ImplDAO.findById(new Long(idOwner), this.getKlass());
		} else if (this.hasSessionProperty()) {
			Object valueSessionProperty = this.getSessionProperty().get(request);
			if (valueSessionProperty != null) {
				ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(this.getKlass().getName());
				valueSessionProperty = ImplDAO.findById((Long) ReflectionHelper.getField(valueSessionProperty, mapping.getIdName()), this.getKlass());
				return valueSessionProperty;
			}
		}
		
		// Last choice: the request parameter named after this field. A blank value or a failed
		// lookup yields null instead of an exception.
		String value = (String) AbstractJHeatAction.getParameter(request, this.getName(), isPropertyInsert);
		if(value != null && !StringUtils.isEmpty(value.trim())) {
			try {
				return ImplDAO.findById(new Long(value), this.getKlass());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return null;
	}
	
	public String getIdParam() {
		return BuilderUtils.getPropertyName(this.getName());
	}
	
	public Object getParamsRestrictions(HttpServletRequest request, Object target) throws Exception { 
		List<Restriction> restrictions = this.getRestrictions();	
		List<Class> parametersClass = new ArrayList<Class>();		
		List<Object> parameterValues = new ArrayList<Object>();
		Parameterizable parameterizable = this.getParameterizable();
		// Each non-null restriction result is a pair of parameter type and value. Their order
		// fixes both the getter overload that is looked up and the argument order.
		for (Restriction parametro: restrictions) {
			Object[] paramsTypeValues = parametro.getValueParameter(target.getClass(), parameterizable, request);
			if (paramsTypeValues != null){
				parametersClass.add((Class)paramsTypeValues[0]);
				parameterValues.add(paramsTypeValues[1]);
			}	
		}
		
		Object parent = target;
		String fieldName = this.getName();
		
		// For a dotted name such as "customer.orders", the object holding the last segment becomes
		// the receiver.
		if (fieldName.contains(".")) {
			int lastPoint = fieldName.lastIndexOf(".");
			parent = ReflectionHelper.getParent(target, fieldName);
			
			// removo o ponto
			lastPoint += 1;
			
			// Continuing the example, lastIndexOf gives 8, and the substring from 9 is "orders",
			// so the getter looked up is getOrders.
			fieldName = fieldName.substring(lastPoint);
		}
		
		Method method = ReflectionHelper.getMethodInvoke(parent, "get"+ StringUtils.capitalize(fieldName), parametersClass.toArray(new Class[0]));
		
		// Only getters that return a Collection are accepted; any other return type raises
		// JHeatException before invocation.
		if (!java.util.Collection.class.isAssignableFrom(method.getReturnType())) {
			throw new JHeatException("The return type of method can be Collection");
		}
		
		return method.invoke(parent, parameterValues.toArray(new Object[0]));
	}
	
	public Parameterizable getParameterizable() {
		return this.getClassMapping();
	}

	public List<Restriction> getRestrictionsInsert() {
		return restrictionsInsert;
	}
/**
 * Método que obtem as permissões de um manytoone
 * @return Lista de permissões de acesso
 */    
    public List<AccessType> getAccessPermissions() {
        // Always returns a new list of INSERT, EDIT and READ; the mapping does not affect it.
        List<AccessType> accessPermissions =  new ArrayList<AccessType>();
        accessPermissions.add( AccessType.INSERT);
        accessPermissions.add( AccessType.EDIT);
        accessPermissions.add( AccessType.READ );
        return accessPermissions;
        
    }
}
