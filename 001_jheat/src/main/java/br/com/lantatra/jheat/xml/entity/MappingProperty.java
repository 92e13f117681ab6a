/*
 * Describes one mapped property read from an XML element. The constructor reads its attributes and
 * the display, search-between, property-date and validator-property children, settles the search
 * type and the class that values are converted to, and throws JHeatException on combinations it
 * does not allow. At request time get reads and converts the matching request parameter or
 * uploaded file. set checks a string value against the property type, the date limit and an
 * optional validator, then writes it into a target object's field by reflection. Equality and hash
 * code depend on the name alone.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.webcontent.controller.JHeatMethodAction;
import br.com.lantatra.jheat.xml.display.Display;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.enums.FileTypeEnum;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.restrictions.RestrictionFactory;
import br.com.lantatra.jheat.xml.restrictions.SearchBetween;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.validator.ValidateProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

public class MappingProperty extends AbstractType implements Displayable, Accessable, Posicionable, ServiceParam {
	
	public static final String ACCESS_RESTRICTION = "access-restriction"; 
	
	
	private boolean notNull;
	private boolean calculated;

	private Display display;
	private SearchBetween searchBetween;
	private PropertyType propertyType;
	private String searchType;
	private boolean nextInline;
	private int paddingLeft;
	private boolean lastInline;
	private boolean lastFieldForm;
	private String nameFile;
	/**
	 * Position given by the caller at construction; it cannot change afterwards.
	 */
	private final int order;
	private String propertySearch;
	private PropertyDateLimit dateLimit;
	/**
	 * Class that converted values end up as; it equals getType() unless a real-class attribute was
	 * given.
	 */
	private Class realClass;
	private FileTypeEnum fileType;
	
	private ClassMapping mapping;
	private ValidateProperty validateProperty;

	/**
	 * The not-null, next-field-inline, calculated, padding-left and type-file attributes must be
	 * present, because their values are read with no null check. The three boolean attributes
	 * count as true only for the text "true", in any case.
	 */
	public MappingProperty(Element element, ClassMapping mapping, int order) {
		super(element);
		this.nameFile = element.attributeValue("name-file");
		this.propertyType = PropertyType.getPropertyType(element.attributeValue("type"));
		this.notNull = new Boolean(element.attribute("not-null").getValue());
		this.nextInline = new Boolean(element.attribute("next-field-inline").getValue());
		this.paddingLeft = Integer.parseInt(element.attributeValue("padding-left"));
		this.calculated = new Boolean(element.attribute("calculated").getValue());  
		this.searchType = element.attributeValue("search-type");
		this.propertySearch = element.attributeValue("property-search");
		// type-file is upper-cased with Locale.ROOT before valueOf, so the enum lookup does not
		// depend on the default locale.
		this.fileType = FileTypeEnum.valueOf(element.attributeValue("type-file").toUpperCase(Locale.ROOT));
		this.order = order;
		this.mapping = mapping;
		// This runs before the 'default' search type is replaced below, so its 'between' test sees
		// the raw attribute value. It needs propertyType and searchType to be set already.
		processValues(element);
		
		boolean isString = PropertyType.STRING.equals(this.propertyType) || PropertyType.EMAIL.equals(this.propertyType) || PropertyType.ONLYTEXT.equals(this.propertyType) || PropertyType.TEXT.equals(this.propertyType);
		// 'default' becomes LIKEFULL for the four text-like types and EQUALS for every other type.
		// For example, an INT property ends up with EQUALS.
		if(!StringUtils.isEmpty(this.searchType) && this.searchType.equals("default")){
			if(isString){
				this.searchType = RestrictionFactory.LIKEFULL.name();
			}else{
				this.searchType = RestrictionFactory.EQUALS.name();
			}
		}
		
		// A 'between' search is refused for the text types, boolean and char. Any search type
		// containing 'like' is refused for types that are not text.
		if((isString || PropertyType.BOOLEAN.equals(this.propertyType) || PropertyType.CHAR.equals(this.propertyType)) && searchType.equals("between")){
			throw new JHeatException("It's not possible to make searches 'between' using atributes string, email, onlytext, text, boolean or char.");
		
		}else if(!isString && searchType.contains("like")){
			throw new JHeatException("It's not possible to make searches 'like' using atributes that are not string, email, only-text or text.");
		}
		
		String realClass = element.attributeValue("real-class");

		// An explicit real-class is accepted only for MONEY, PERCENTAGE and FILE, and it must load
		// through Class.forName. Without one, values keep the property type's own real type.
		if(!StringUtils.isEmpty(realClass)){
			if (! PropertyType.MONEY.equals(this.propertyType) && ! PropertyType.PERCENTAGE.equals(this.propertyType) && ! PropertyType.FILE.equals(this.propertyType)){
				throw new JHeatException("Real class can only be set to type money, percentage and file");
			}
			try {
				this.realClass = Class.forName(realClass);
			} catch (ClassNotFoundException e) {
				throw new JHeatException(e);
			}
		} else {
			this.realClass = getType();
		}
		
		
		
		// This runs last because ValidateProperty receives this fully built property and the
		// owning mapping's class.
		parseElementValidate(element);
		
	}
	
	@Override
	protected void initialize(String type) {
	
	}
	
	
	private void parseElementValidate(Element element) {
		Element validateProperty = element.element("validator-property");
		if(validateProperty != null) {
			this.validateProperty = new ValidateProperty(validateProperty, this,this.getMapping().getKlass());
		}
		
	}

	/**
	 * Fills display, using a default display when the element is missing, and also fills
	 * searchBetween and dateLimit.
	 */
	private void processValues(Element element) {

		Element elementDisplay = element.element("display");
		if (elementDisplay == null) {
			this.display = Display.defaultDisplay(this);
		} else {
			this.display = new Display(elementDisplay, this);
		}

		Element elementSearchBetween = element.element("search-between");
		// search-between is only allowed with search type 'between'. When the element is present,
		// margin-value may not be combined with type 'fields-informed'. When it is absent, a
		// default range is used.
		if (this.searchType.equals("between")) {
			if (elementSearchBetween == null) {
				this.searchBetween = SearchBetween.defaultSearchBetween();
			} else {
				if (elementSearchBetween.attribute("margin-value") != null) {
					
					if (elementSearchBetween.attribute("type").getValue().equals("fields-informed")) {
						throw new JHeatException("The attribute 'margin-value' " + "in element 'search-between' must be used only when "
								+ "the the attribute 'type' hasn't value 'fields-informed'.");
					}
				}

				this.searchBetween = new SearchBetween(elementSearchBetween);
			}
		} else {
			if (elementSearchBetween != null) {
				throw new JHeatException("The element 'search-between' must be used only when " + "the 'search-type' is 'between'.");
			}
		}

		Element elementDateLimit = element.element("property-date");
		if (elementDateLimit != null) {
			// property-date is accepted only for the eight date and time types. It becomes the
			// PropertyDateLimit that set checks parsed values against.
			if (!this.getPropertyType().equals(PropertyType.DATE)
					&& !this.getPropertyType().equals(PropertyType.MONTHYEAR)
					&& !this.getPropertyType().equals(PropertyType.SIMPLECALENDAR)
					&& !this.getPropertyType().equals(PropertyType.CALENDAR)
					&& !this.getPropertyType().equals(PropertyType.CALENDARDATE) 
					&& !this.getPropertyType().equals(PropertyType.SIMPLETIMESTAMP) 
					&& !this.getPropertyType().equals(PropertyType.TIME)
					&& !this.getPropertyType().equals(PropertyType.TIMESTAMP)
					){

				throw new JHeatException("The element property-date can only be set for properties date.");
			} else {
				this.dateLimit = new PropertyDateLimit(elementDateLimit);
			}
		}
	}

	public String getName() {
		return name;
	}

	public Class getType() {
		return getPropertyType().getRealType();
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public boolean isRequired() {
		return this.isNotNull();
		
	}

	public boolean isCalculated() {
		return calculated;
	}

	public Display getDisplay() {
		return display;
	}

	public String getDisplayName() {
		return getDisplay().getDisplayName();
	}

	public SearchBetween getSearchBetween() {
		return searchBetween;
	}

	public int getOrder() {
		return this.order;
	}

	public String getSearchType() {
		return searchType;
	}
	
	public boolean isNextInline() {
		return nextInline;
	}

	public int getPaddingLeft() {
		return paddingLeft;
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

	public String getNameFile(){
		return nameFile;
	}

	public PropertyDateLimit getDateLimit() {
		return this.dateLimit;
	}

	public ClassMapping getMapping() {
		return this.mapping;
	}

	/**
	 * For types other than boolean, empty input fails only when not-null is set, and non-empty
	 * input must pass the type's isValid and, if present, the date limit. Boolean values go
	 * straight to parse, even when empty.
	 */
	public void set(Object target, String value, HttpServletRequest request) throws NullPropertyException, InvalidPropertyValueException, Exception {

		
		
		Object valueProperty = null;
		if(!this.propertyType.equals(PropertyType.BOOLEAN)){
			if (notNull && StringUtils.isEmpty(value)){
				throw new NullPropertyException("Property not null is null: " + name);
			}
			
			if(!StringUtils.isEmpty(value)){				
				if(!propertyType.isValid(value)){				
					throw new InvalidPropertyValueException(value);
				}				
				
				if(getDateLimit() != null){				
					if(!getDateLimit().isValid(this.propertyType.parse(value))){				
						throw new InvalidPropertyValueException(value);
					}
				}
				
				
				
			}
			
			if (!StringUtils.isEmpty(value)){
				valueProperty = propertyType.parse(value);
			}
			
			else {
				
				// An empty value leaves null, except that a primitive target field gets 0 so that
				// no null is assigned to it. Any failure while looking up the field is ignored and
				// null is kept.
				try{
					Class type =  ReflectionHelper.getFieldType(target.getClass(), getName());
					if(type.isPrimitive()){
						valueProperty = 0;
					}
				
				} catch(Throwable t){
				}
				 
				
			}
			
			
			
			
			
			// When a real class was configured, a non-null value is rebuilt through that class's
			// String constructor. For Number subclasses the text is first normalised and any comma
			// turned into a dot, so the constructor receives dot decimals.
			if(!getType().equals(getRealClass())){
				
				if (valueProperty != null ){				
					if(Number.class.isAssignableFrom(getRealClass())){
						value = PropertyType.DOUBLE.parseDecimalValidValue(value); 
						value = StringUtils.replace(value, ",", ".");						  								
					}				
					valueProperty = getRealClass().getConstructor(String.class).newInstance(value);
				}
			
			}
		}else{
			valueProperty = propertyType.parse(value);
		}
		
		// The validator runs before the field is written, so an exception from it leaves the
		// target unchanged. When the validator belongs to another class, a new instance of that
		// class is created for each call.
		if(this.validateProperty != null) {
			
			Object targetInvoke = target;
			if(!this.validateProperty.isFromOwnerClass()) {
				targetInvoke = this.validateProperty.getKlass().newInstance();
			}
			
			this.validateProperty.invoke(targetInvoke,new Object[] { valueProperty },request);
			
		}

		ReflectionHelper.setField(target, name, valueProperty);
		
	}

	/**
	 * Hash code and equals both use only the name, so two properties with the same name count as
	 * the same entry in sets and maps.
	 */
	public int hashCode() {
		return name.hashCode();
	}

	public String getPropertySearch() {
		
		// Falls back to the property name when no property-search attribute was given.
		return this.propertySearch != null ? propertySearch : this.name;
	}

	public Class getRealClass() {
		return realClass;
	}

	public Class getRealType() {
		return this.getRealClass();
	}

	/**
	 * Calculated and detail-only properties always give null here.
	 */
	public Object get(HttpServletRequest request) throws Exception {
		if (!isCalculated() && ! getDisplay().isDetailOnly()) {
			
			String value = "" ;
			String parameterCollection = (String) request.getParameter("collection");

			Boolean externalValue = (Boolean) request.getAttribute("externalValueParameter");
			String isInsert = (String) request.getParameter("isInsert");
			String isMasterDetail = (String) request.getParameter("isMasterDetail");
			// An external value during a master-detail request that is not an insert clears the
			// collection parameter. getParameter is then called with isPropertyInsert false.
			if(externalValue != null && externalValue && (!(Boolean.parseBoolean(isInsert)) && (Boolean.parseBoolean(isMasterDetail)))) {
				parameterCollection = "";
			}			

			boolean isPropertyInsert = !StringUtils.isEmpty(parameterCollection);

			if (PropertyType.FILE.equals(getPropertyType())) {

				Object objectFile = null;
				DynaActionForm actionForm = (DynaActionForm) request.getAttribute(JHeatMethodAction.ACTION_FORM);
				// The upload is looked up in the Struts form under '<mapping name>_<property
				// name>'. An empty file name gives null.
				FormFile file = (FormFile) actionForm.get(getMapping().getName() + "_" + getName());
				if (!StringUtils.isEmpty(file.getFileName())) {
					// byte[] gets the raw data only when the file is not empty. Other real types
					// go through a DiskFileItem built from the request's maxLengthFileUpload
					// threshold and jheatRepositoryPath.
					if (byte[].class.equals(getRealType())) {
						if (file.getFileSize() > 0) {
							objectFile = file.getFileData();
						}
					} else {
						DiskFileItem fileItem = new DiskFileItem(getMapping().getName() + "_" + getName(), file.getContentType(), false, file.getFileName(), ((Long) request.getAttribute("maxLengthFileUpload")).intValue(), new File((String) request.getAttribute("jheatRepositoryPath")));
						// The final true closes the streams once the copy is done.
						Streams.copy(file.getInputStream(), fileItem.getOutputStream(), true);

						// File writes the item to tempPathApplication under the upload's base
						// name, and FileItem returns the item itself. Any other real class leaves
						// null.
						if (File.class.equals(getRealType())) {
							File uploadedFile = new File(request.getAttribute("tempPathApplication") + System.getProperty("file.separator") + getUploadBaseName(fileItem.getName()));
							fileItem.write(uploadedFile);
							objectFile = uploadedFile;
						} else if (FileItem.class.isAssignableFrom(getRealType())) {
							objectFile = fileItem;
						}
					}
				}
				return objectFile;
				
			} else {
				value = (String) AbstractJHeatAction.getParameter(request, getName(), isPropertyInsert);
				// Blank parameters of other types give null, while booleans are parsed even when
				// the parameter is absent.
				if ((value != null && !StringUtils.isEmpty(value.trim())) || PropertyType.BOOLEAN.equals(getPropertyType())) {

					if (!StringUtils.isEmpty(value))
						value = value.trim();

					if (getPropertyType().equals(PropertyType.BOOLEAN)) {
						return this.getPropertyType().parse(value);
					} else {
						Object valueProperty = this.getPropertyType().parse(value);

						// Same conversion as in set: a configured real class is built from the
						// String, with decimals normalised for numbers.
						if (getType().equals(getRealClass())) {
							return valueProperty;
						} else {
							if (Number.class.isAssignableFrom(getRealClass())) {
								value = PropertyType.DOUBLE.parseDecimalValidValue(value);
								value = StringUtils.replace(value, ",", ".");
							}
							return getRealClass().getConstructor(String.class).newInstance(value);
						}
					}
				} else {
					return null;
				}
			} 

		} 
		return null; 
	}

	/**
	 * Keeps only the text after the last '/' or '\', so "C:\docs\a.pdf" gives "a.pdf". A blank
	 * result, "." or ".." is rejected, which keeps the written file directly inside the temp
	 * folder.
	 */
	private static String getUploadBaseName(String fileName) throws InvalidPropertyValueException {
		String baseName = fileName == null ? "" : fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		if (StringUtils.isEmpty(baseName.trim()) || ".".equals(baseName) || "..".equals(baseName)) {
			throw new InvalidPropertyValueException(fileName);
		}
		return baseName;
	}

	public String getIdParam() {
		return BuilderUtils.getPropertyName(getName());
	}

	/**
	 * Builds a new list on each call and always grants insert, edit and read, whatever the
	 * property's settings.
	 */
	public List<AccessType> getAccessPermissions() {
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		
		accessPermissions.add(AccessType.INSERT);
		accessPermissions.add(AccessType.EDIT);
		accessPermissions.add(AccessType.READ);
		return accessPermissions;
	}

	public FileTypeEnum getFileType() {
		return fileType;
	}

	public ValidateProperty getValidateProperty(){
		return this.validateProperty;
	}



	public boolean equals(Object object){
		if (!(object instanceof MappingProperty))
			return false;
		else{
			MappingProperty mappingProperty =(MappingProperty)object;
			if(this.getName().equals(mappingProperty.getName())){
				return true;
			}else{
				return false;
			}
		}
	}

}
