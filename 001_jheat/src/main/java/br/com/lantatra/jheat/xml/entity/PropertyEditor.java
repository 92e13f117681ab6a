/*
 * Reads a rich-text editor field from an XML element, checks its width and height, and then serves
 * three roles. It generates the JSP fieldset that holds an FCK editor tag, reads the trimmed value
 * from the request, and writes a parsed value into a target object by reflection. The property
 * type starts as STRING, and setPropertyType can change it before set runs; that type decides how
 * set validates and parses. setLastFieldForm must run before getHtml for the line-break rule to
 * see the flag.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PropertyEditor extends AbstractType implements Displayable, Posicionable, ServiceParam {
	private String editor;
	private String toolBar;
	private String width;
	private String height;
	private PropertyType propertyType;
	private boolean lastFieldForm;
	private final int order;
	
	public PropertyEditor(Element element, int order){
		super(element);
		editor = ((Element)element).attributeValue("editor");
		toolBar = ((Element)element).attributeValue("toolBar");
		width = ((Element)element).attributeValue("width");
		// Width and height must be absent, empty or all digits: "300" passes, while "300px" throws
		// JHeatException as soon as the element is parsed.
		if(!StringUtils.isEmpty(width) && !StringUtils.isNumeric(width))
			throw new JHeatException("Invalid value to width: "+width);
		height = ((Element)element).attributeValue("height");
		if(!StringUtils.isEmpty(height) && !StringUtils.isNumeric(height))
			throw new JHeatException("Invalid value to height: "+height);
		propertyType = PropertyType.STRING; 
		this.order = order;
	}
	
	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getToolBar() {
		return toolBar;
	}

	public void setToolBar(String toolBar) {
		this.toolBar = toolBar;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}
	
	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(PropertyType propertyType) {
		this.propertyType = propertyType;
	}

	public int getOrder(){
		return this.order;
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
	
	public String getHtml(String mainObject, boolean isForm, String typeName, boolean isFormInsert, boolean isMasTerDetail) {
		// A type name such as "item" gives the suffix "_item", which is added to the label id and
		// to the editor instance name; an empty type name adds nothing.
		String detailField = !typeName.equals("")? "_"+typeName : "";
		// A non-empty main object becomes a path step, so "person" turns into ".person" and the EL
		// below reads object.person.<name>.
		if(!"".equals(mainObject)){
			mainObject = "."+mainObject;
		}
		String requiredSign = "";
		if(isForm){
			if(this.isRequired())
				requiredSign = "*";
		} 
		
		String propertyName = BuilderUtils.getPropertyName(this.getName());
		
		StringBuilder formField = new StringBuilder();
		formField.append("\n<fieldset>");
		formField.append("\n<legend id=\""+propertyName+detailField+"_label\">"+this.getDisplayName()+":&nbsp;"+requiredSign+"</legend>");
		String value = "";
		// In a plain form the EL uses the bound object's value and falls back to the request
		// parameter when that value is null; master-detail and non-form output read only the
		// request parameter.
		if(isForm && !isMasTerDetail){
			value = "${object"+mainObject+"."+this.getName()+" eq null ? param."+propertyName+" : object"+mainObject+"."+this.getName()+"}";
			
		}else{
			value = "${param."+propertyName+"}";
		}

		// These locals hide the fields and hold ready-made attribute text, such as ` width="300"`,
		// or an empty string when no size was given.
		String width = StringUtils.isEmpty(this.getWidth())? "": " width=\""+this.getWidth()+"\"";
		String height = StringUtils.isEmpty(this.getHeight())? "": " height=\""+this.getHeight()+"\"";
		formField.append("\n<FCK:editor instanceName=\""+propertyName+detailField+"\""+width+height+">");
		formField.append("\n\t\t<jsp:attribute name=\"value\">");
		formField.append(value);
		formField.append("</jsp:attribute>");
		formField.append("\n</FCK:editor>");
		formField.append("\n</fieldset>");
		
		String lineSeparator = "";
		// A <br /> follows every field except the last field of an insert form. In an insert form
		// the break is wrapped in a c:if on is<property><suffix>_access, so it shows only when
		// that field is shown.
		if(!isFormInsert || (isFormInsert && !isLastFieldForm())){
			lineSeparator = "<br />";
			if(!StringUtils.isEmpty(lineSeparator) && isFormInsert){
				StringBuilder lineBuilder = new StringBuilder();
				lineBuilder.append("\n<c:if test=\"${is"+BuilderUtils.getPropertyName(this.getName())+detailField+"_access}\">");
				lineBuilder.append("\n"+lineSeparator);
				lineBuilder.append("\n</c:if>\n");
				lineSeparator = lineBuilder.toString();
			}
		}
		formField.append(lineSeparator);
		
		StringBuilder formEditor = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessInsert = getAccessRestriction(AccessType.INSERT); 
		AccessRestriction accessEdit = getAccessRestriction(AccessType.EDIT);
		// The insert restriction is checked against the request parameters and applies only when
		// this is not an insert form. The edit restriction is checked against the object path. If
		// both exist, the fieldset is emitted twice, each copy under its own c:if; if neither
		// exists, it is emitted once with no guard.
		if(accessInsert != null && !isFormInsert){
			String restriction = accessInsert.getRestriction("param");
			restriction = "<c:if test=\"${accessInsert && "+restriction+"}\">\n";
			formEditor.append(restriction);
			formEditor.append(formField.toString());
			formEditor.append("</c:if>\n");
			hasRestriction = true;
		}
		if(accessEdit != null){
			String restriction = accessEdit.getRestriction("object"+mainObject);
			restriction = "<c:if test=\"${accessEdit && "+restriction+"}\">\n";
			formEditor.append(restriction);
			formEditor.append(formField.toString());
			formEditor.append("</c:if>\n");
			hasRestriction = true;
		}
		if(!hasRestriction){
			formEditor.append(formField.toString());
		}
		
		return formEditor.toString();
	}

	/**
	 * Boolean properties skip the required and validity checks and go straight to parse, even when
	 * the value is empty. For other types, an empty required value throws NullPropertyException,
	 * and a non-empty value that fails isValid throws InvalidPropertyValueException.
	 */
	public void set(Object target, String value) throws NullPropertyException, InvalidPropertyValueException, Exception {
		if(propertyType.equals(PropertyType.BOOLEAN)){
			ReflectionHelper.setField(target, getName(), propertyType.parse(value));
			return;
		}
		
		if(isRequired() && StringUtils.isEmpty(value)){
			throw new NullPropertyException("Property not null is null: "+getName());
		}
		if(!StringUtils.isEmpty(value)){
			if(!propertyType.isValid(value)){
				throw new InvalidPropertyValueException(value);
			}
			
		}
		
		Object valueProperty = null;
		if(!StringUtils.isEmpty(value)){
			valueProperty = propertyType.parse(value);
		}else{
			Class type = ReflectionHelper.getFieldType(target.getClass(), getName());
			// An empty optional value stays null, except when the target field is primitive: then
			// 0 is written, because a primitive field cannot hold null.
			if(type.isPrimitive()){
				valueProperty = 0;
			}
		}
		
		ReflectionHelper.setField(target, getName(), valueProperty);
	}
	
	
	/**
	 * Returns the raw string and never converts it to propertyType; set is the step that parses
	 * it.
	 */
	public Object get(HttpServletRequest request) throws Exception {
		String parameterCollection = request.getParameter("collection");
		Boolean externalValue = (Boolean) request.getAttribute("externalValueParameter");
		String isInsert = request.getParameter("isInsert");
		String isMasterDetail = request.getParameter("isMasterDetail");
		// When the request carries externalValueParameter=true and is a master-detail request that
		// is not an insert, the collection parameter is ignored. The value is then read as a plain
		// property rather than as a collection entry.
		if(externalValue != null && externalValue && !Boolean.parseBoolean(isInsert) && Boolean.parseBoolean(isMasterDetail)){
			parameterCollection = "";
		}
		boolean isPropertyInsert = !StringUtils.isEmpty(parameterCollection);
		String value = (String) AbstractJHeatAction.getParameter(request, this.getName(), isPropertyInsert);
		// Only non-empty values are trimmed; null or "" is returned as it was.
		if (!StringUtils.isEmpty(value))
			value = value.trim();
		return value;
	}
	
	public String getIdParam() {
		return BuilderUtils.getPropertyName(this.getName());
	}
	
	/**
	 * Always reports String, whatever propertyType is set to.
	 */
	public Class getRealType() { 
		return String.class; 
	}

	/**
	 * Builds a new list on each call, holding INSERT, EDIT and READ in that order.
	 */
	public List<AccessType> getAccessPermissions() {
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.INSERT);
		accessPermissions.add(AccessType.EDIT);
		accessPermissions.add(AccessType.READ);
		return accessPermissions;
	}
	
}
