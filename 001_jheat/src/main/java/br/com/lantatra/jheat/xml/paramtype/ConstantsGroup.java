/*
 * Renders and fills a form parameter whose choices are a fixed list of named constants, shown
 * either as a select or as radio buttons. The constructor reads the entries, input type and an
 * optional holder class from an XML element. put must run before the page built by getHtml
 * renders: it resolves each entry's value from a static field, then stores the entry list, the
 * empty-option flag and the chosen id as request attributes under the names the markup reads. get
 * converts the submitted string back to the parameter's type.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Entry;
import br.com.lantatra.jheat.xml.enums.ConstantsInputTypeEnum;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ConstantsGroup implements ParamType<Selectable>{

	/**
	 * Appended to the parameter name to form the request attribute holding the entry list.
	 */
	protected static final String SUFFIX = "Entries";
	public static final String CONSTANTS_GROUP = "constants-group";
	protected static final String IS_NULL = "isNull";
	/**
	 * Submitted value meaning no choice, matching the value of the generated empty option.
	 */
	public static final String NULL_OPTION = "-1";

	/**
	 * Class whose static fields supply the entry values; when null, put reads them from the
	 * target's class.
	 */
	private Class repository;
	private String name;
	private List<Entry> entries = new ArrayList<Entry>();
	private ConstantsInputTypeEnum type;

	
	public ConstantsGroup(Element elementParent){
		List listEntries = elementParent.elements("entry");
		
		for (Object object : listEntries) {
			Entry entry = new Entry((Element) object);
			entries.add(entry);
		}
		
		this.name = elementParent.attributeValue("name");
		// The input-type attribute is upper-cased before enum lookup, so "combo" selects COMBO; an
		// unknown value makes valueOf throw IllegalArgumentException.
		this.type = ConstantsInputTypeEnum.valueOf(elementParent.attributeValue("input-type").toUpperCase());
		String repositoryClass = elementParent.attributeValue("class", ""); 
		
		if (StringUtils.isNotEmpty(repositoryClass)) {
			try {
				// A class that cannot be loaded is wrapped in JHeatException, failing
				// construction.
				this.repository = Class.forName(repositoryClass);
			} catch (Exception e) {
				throw new JHeatException(e);
			}
		}
		
	}

	public String getName() {
		return this.name;
	}

	public List<Entry> getEntries() {
		return entries;
	}
	
	public boolean hasRepository() {
		if (repository != null) {
			return true;
		}
		return false;
	}
	
	public Class getRepository() {
		return this.repository;
	}


	/**
	 * Returns null for "-1" or an empty value, the first character for Character types, and
	 * otherwise calls the type's String constructor, e.g. "3" for Integer gives 3; types without
	 * such a constructor throw.
	 */
	public Object get(Selectable type, HttpServletRequest request) throws Exception {
		String value = request.getParameter(type.getName());
		if (NULL_OPTION.equals(value) || StringUtils.isEmpty(value)){
			return null;
		} else {
			if (Character.class.equals(type.getType())) {
				return value.charAt(0);
			} else {
				return type.getType().getConstructor(String.class).newInstance(value);
			}
		}
	}
	
	public void put(Selectable type, HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		// Entries are updated in place on every call, so their values reflect the last class read.
		Class source = hasRepository() ? getRepository() : target.getClass();
		
		for(Entry entry : getEntries()) {
			Object value = ReflectionHelper.staticField(source, entry.getKeyValue());
			if (Character.class.isInstance(value)) {
				// Character constants become one-character strings so the page shows and compares
				// them as text, matching how get reads them back with charAt(0).
				value = new String(""+value);
			}
			entry.setValue(value);
		}
		
		if(type instanceof SelectParam) {
			SelectParam selectParam = (SelectParam)type;
			request.setAttribute(BuilderUtils.getPropertyName(type.getName())+IS_NULL, selectParam.isNullOption());
		}
		
		// Stored under the raw parameter name plus "Entries", the items variable the generated
		// loops iterate.
		request.setAttribute(type.getName()+SUFFIX, getEntries());
		
		// After an error the submitted value is kept so the choice stays selected; otherwise "-1"
		// selects the empty option.
		if(happenedError) {
			String idValue = request.getParameter(type.getName());
			if(StringUtils.isEmpty(idValue)) idValue = NULL_OPTION;
			request.setAttribute("id"+ type.getName(), idValue);
		}
		else {
			request.setAttribute("id" + type.getName(), NULL_OPTION);
		}
	}
	
	/**
	 * The label shows the group's own name; the hidden id field precedes either a select or a
	 * radio list depending on the input type.
	 */
	public String getHtml(Selectable type, ClassMapping mapping, boolean propertyCollection) {
		StringBuilder builder = new StringBuilder();
		
		boolean displayHead = true;
		String lineSeparator = "";
		String styleInline = "";
		
		// Matches only the SelectParam class itself or its supertypes, so subclasses keep the
		// defaults: no separator and no inline style.
		if(type.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam select = (SelectParam)type;
			displayHead = select.isDisplayLabelHead();
			lineSeparator = select.isLastInline() ? "<br/><br/>" : (select.isNextInline() ? "" : "<br/>");
			styleInline = (select.isNextInline() || select.isLastInline()) ? " style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:" + select.getPaddingLeft() +"px;\""  : "";
		}
		
		if (displayHead) {
			builder.append("\n<fieldset>");
			builder.append("\n<legend>" + type.getDisplayName() + "</legend>");
			builder.append("</fieldset>");
		}
		
		String requiredSign = "";
		if (AbstractType.class.isInstance(type)) {
			AbstractType abstractType = (AbstractType) type;
			if (abstractType.isRequired()) {
				requiredSign = "*";
			}
		}

		String propertyCount = "";

		if (propertyCollection) {
			propertyCount = "_${countList.count}";
		}
		
		builder.append("\n<label id=\"" + type.getName() + "_label\"" + styleInline + " for=\"" + type.getName() + "\">" 
				+ getName() + ":&nbsp;" + requiredSign + "</label>");
		
		builder.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id" + type.getName() + propertyCount
						+ "\" id=\"id" + type.getName() + propertyCount + "\"/>");

		if (isCombo()) {
			buildCombo(type, builder, propertyCollection);
		} else {
			buildCheck(type, builder, propertyCollection);
		}

		builder.append(lineSeparator);
		return builder.toString();
	}

	private void buildCombo(Selectable type, StringBuilder builder, boolean propertyCollection) {
		builder.append("\n<select id=\"" + type.getName() + "\" name=\"" + type.getName() + "\">");
		
		String name = BuilderUtils.getPropertyName(type.getName());
		String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		
		if(type.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam select = (SelectParam)type; 
			if(!StringUtils.isEmpty(select.getNullDescription())) {
				nullOption = "\n\t\t"+select.getNullDescription()+"</option>";
			}
		}
		// The empty "-1" option is rendered only when put set the flag for this property name.
		builder.append("\n\t<c:if test=\"${"+name+IS_NULL+"}\">");
		builder.append("\n\t<option value=\"-1\" selected>");
		builder.append(nullOption);
		builder.append("\n\t</c:if>");

		String propertyCount = "";
		if(propertyCollection) {
			propertyCount = "_${countList.count}";
		}
		
		builder.append("\n<c:forEach var=\"element\" items=\"${" + type.getName() + SUFFIX + propertyCount + "}\">");
		builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		// An entry is selected when its value equals the "id"+name variable put stores.
		builder.append("\n\t<c:if test=\"${element.value eq id" + type.getName() + propertyCount +"}\">");
		builder.append("\n\t\t<c:set var=\"selected\" value=\"selected\"/>");
		builder.append("\n\t</c:if>");
		builder.append("\n\t<option value=\"${element.value}\" ${selected}>${element.displayName}</option>");
		builder.append("</c:forEach></select>\n");
	}
	
	private void buildCheck(Selectable type, StringBuilder builder, boolean propertyCollection) {
		
		String propertyCount = "";
		if(propertyCollection) {
			propertyCount = "_${countList.count}";
		}
		
		// The loop status variable is named per property so several groups on one page keep
		// separate counters.
		builder.append("\n<c:forEach var=\"element\" items=\"${"+ type.getName() + SUFFIX + propertyCount + "}\" varStatus=\"status" + BuilderUtils.getPropertyName(type.getName()) + "\">");
		builder.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
		builder.append("\n\t<c:if test=\"${element.value eq id" + type.getName() + propertyCount + "}\">");
		builder.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");
		builder.append("\n\t</c:if>");
		builder.append("<input class=\"radio\" type=\"radio\" name=\"" + type.getName() + propertyCount +
					  "\" " + "id=\"" + type.getName() + propertyCount + "\" value=\"${element.value}\" " +
				        "ondblclick=\"desmarcarRadio(this)\" ${checked} />");

		builder.append("<label id=\"" + type.getName() + "_label\" for=\"" + type.getName() + 
				"\" style=\"display:inline;float:none;\">${element.displayName}</label>");
		
		// A double space is inserted between radio buttons, but not after the last one.
		builder.append("\n\t<c:if test=\"${!status" + BuilderUtils.getPropertyName(type.getName()) + ".last}\" >");
		builder.append("\n\t\t&nbsp;&nbsp;");
		builder.append("\n\t</c:if>");
		builder.append("\n</c:forEach>\n");
	}
	
	public String getIdParam(Selectable type) {
		return type.getName();
	}
	
	public ConstantsInputTypeEnum getType() {
		return this.type;
	}
	
	public boolean isCombo() {
		// Any input type other than COMBO renders as radio buttons.
		return getType().equals(ConstantsInputTypeEnum.COMBO);
	}
}
