/*
 * Turns one configured enum type into a select box or a radio group for generated JSP pages, and
 * maps submitted values back to enum data. The constructor reads the XML element once: the enum
 * class, the input kind, the accessor that supplies each label, the accessor that supplies the
 * stored value, and the constants to hide. put must run before the page renders, because it stores
 * the option list, the null-option flag and, after a failed submit, the prior choice in request
 * scope. getHtml emits JSP markup that reads those same attribute names. get later converts the
 * submitted parameter through getValor.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Entry;
import br.com.lantatra.jheat.xml.enums.ConstantsInputTypeEnum;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.jheat.xml.updatetype.UpdateSelectProperty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class EnumCombo implements ParamType<Selectable> {
	/**
	 * Empty argument-type array used by the reflective lookups of no-argument methods: values(),
	 * and the display and value accessors.
	 */
	public static final Class[] NO_PARAM = new Class[0];

	/**
	 * Label accessor used when the element has no display attribute; on an enum constant it
	 * resolves to Enum.name().
	 */
	public static final String DEFAULT_DISPLAY = "name";

	public static final String DEFAULT_VALUE = "ordinal";

	/**
	 * Suffix added to the bean property name to form the request attribute that put sets and the
	 * generated c:if tests to decide whether the -1 option appears.
	 */
	protected static final String IS_NULL = "isNull";

	/**
	 * Option value submitted by the generated null option; both get and getValor turn it into
	 * null.
	 */
	public static final String NULL_OPTION = "-1";

	/**
	 * Joined to the field name and any count suffix to name the request attribute that holds the
	 * EnumEntry list; the generated c:forEach reads the same name.
	 */
	public static final String SUFFIX = "Enums";

	public static final String ENUM_COMBO = "enum-combo";

	private Class<? extends Enum> klass;

	/**
	 * Constants left out of the option list, resolved by name in parseRemovedEntries; the list is
	 * never null after construction.
	 */
	private List<Enum> removedEntries;

	private ConstantsInputTypeEnum type;

	/**
	 * value names a no-argument method whose result getValor returns instead of the constant; it
	 * has no default, so when the attribute is absent it stays null.
	 */
	private String value,name,display;

	@SuppressWarnings("unchecked")
	public EnumCombo(Element element) {
		this.name = element.attributeValue("name", "");
		this.value = element.attributeValue("value");
		this.display = element.attributeValue("display", DEFAULT_DISPLAY);
		// input-type must be present and, once upper-cased, must match a ConstantsInputTypeEnum
		// constant, otherwise construction fails here. Only COMBO produces a select box; any other
		// kind produces radio buttons.
		this.type = ConstantsInputTypeEnum.valueOf(element.attributeValue(
				"input-type").toUpperCase());

		String enumClass = element.attributeValue("class", "");
		// Without a class attribute klass stays null, and every later reflective call that uses it
		// fails.
		if (StringUtils.isNotEmpty(enumClass)) {
			try {
				this.klass = (Class<? extends Enum>) Class.forName(enumClass);
			} catch (Exception e) {
				throw new JHeatException(e);
			}
		}
		// Must run after klass is set, because removed entries are resolved against that class.
		parseRemovedEntries(element);
	}

	@SuppressWarnings("unchecked")
	private void parseRemovedEntries(Element element) {
		removedEntries = new ArrayList<Enum>();
		Entry entry;
		// Each remove-entry child names one constant. A name that matches no constant, or a
		// missing enum class, makes Enum.valueOf throw; that exception is wrapped in
		// JHeatException and aborts construction.
		List<Object> listCollections = element.elements("remove-entry");
		for (Object object : listCollections) {
			try {
				entry = new Entry((Element) object);
				Enum enumConstant = Enum.valueOf(klass, entry.getKeyValue());
				this.removedEntries.add(enumConstant);
			} catch (Exception e) {
				throw new JHeatException(e);
			}
		}
	}

	public Class<? extends Enum> getEnumClass() {
		return this.klass;
	}

	public String getDisplay() {
		return display;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	private List<Enum> getRemovedEntries() {
		return removedEntries;
	}

	public Object get(Selectable type, HttpServletRequest request) throws Exception {
		String countTable = (String) request.getAttribute("count");
		// In repeated table rows the request attribute count, for example 3, turns the parameter
		// name status into status_3. A blank or missing count leaves the plain name.
		countTable = countTable != null && !StringUtils.isBlank(countTable) ? new StringBuilder("_").append(countTable).toString() : "";
		String value = request.getParameter(type.getName() + countTable);

		if (NULL_OPTION.equals(value))
			return null;

		return getValor(value);
	}

	/**
	 * Each constant that is not removed becomes an EnumEntry holding three things: its display
	 * label, its name as the option value, and getValor(name) as valuePast, which is the value the
	 * stored field would hold.
	 */
	public void put(Selectable type, HttpServletRequest request, Object instance, boolean error) throws Exception {
		List<EnumEntry> list = new ArrayList<EnumEntry>();
		String countTable = (String)request.getAttribute("count");
		countTable = countTable!= null && !StringUtils.isBlank(countTable)? new StringBuilder("_").append(countTable).toString() : "";
		for (Enum enumConstant : getValues()) {
			if(!getRemovedEntries().contains(enumConstant))
				list.add(new EnumEntry(getDisplay(enumConstant), enumConstant.name(), getValor(enumConstant.name())));
		}

		// Both kinds of select settings publish their null-option flag under the property name
		// plus isNull, which the generated c:if reads.
		if (type instanceof SelectParam) {
			SelectParam select = (SelectParam) type;
			request.setAttribute(BuilderUtils.getPropertyName(type.getName()) + IS_NULL, select.isNullOption());
		}
		if(type instanceof UpdateSelectProperty){
			UpdateSelectProperty select = (UpdateSelectProperty) type;
			request.setAttribute(BuilderUtils.getPropertyName(type.getName()) + IS_NULL, select.isNullOption());
		}

		// After a failed submit, the chosen value is converted the same way as valuePast, so the
		// generated test element.valuePast eq id<name> re-selects it. For example, with value set
		// to ordinal, both sides hold the same ordinal.
		if(error){
			String value = request.getParameter(type.getName() + countTable);
			request.setAttribute(new StringBuilder("id").append(type.getName()).append(countTable).toString(), getValor(value));
		}

		// The key is name+"Enums"+count, the items variable iterated by the generated c:forEach.
		request.setAttribute(type.getName() + SUFFIX + countTable, list);
	}

	/**
	 * Builds JSP source rather than final HTML: EL expressions and c: tags are left for the page
	 * to evaluate, so a collection field gets per-row ids such as name_${countList.count}.
	 */
	public String getHtml(Selectable type, ClassMapping classMapping,
			boolean collection) {
		StringBuilder builder = new StringBuilder();
		boolean displayLabelHead = true;
		String lineWrap = "";
		String inlineStyle = "";

		if (type.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam selectParameter = ((SelectParam) type);
			displayLabelHead = selectParameter.isDisplayLabelHead();
			// A field that ends an inline run gets two breaks, a field followed by an inline
			// neighbour gets none, and any other field gets one break.
			lineWrap = selectParameter.isLastInline() ? "<br/><br/>" : selectParameter.isNextInline() ? "" : "<br/>";
			inlineStyle = selectParameter.isNextInline() ||	selectParameter.isLastInline() ? new StringBuilder(" style=\"display:inline;padding: 3px 6px 0 0;float:none;padding-left:")
						.append(selectParameter.getPaddingLeft()).append("px;\"")
						.toString() : "";
		}
		
		if (displayLabelHead) {
			builder.append("\n<fieldset>");
			builder.append(new StringBuilder("\n<legend>")
					.append(type.getDisplayName()).append("</legend>")
					.toString());
			builder.append("</fieldset>");
		}
		String obrigatorio = "";
		if (AbstractType.class.isInstance(type)) {
			AbstractType abstractType = (AbstractType) type;
			if (abstractType.isRequired())
				obrigatorio = "*";
		}
		String count = "";
		if(collection)
			count = "_${countList.count}";
		builder.append(new StringBuilder("\n<label id=\"").append(type.getName()).append("_label\"")
				.append(inlineStyle).append(" id=\"")
				.append(type.getName()).append("_label\" for=\"")
				.append(type.getName()).append("\">").append(type.getDisplayName())
				.append(":&nbsp;")
				.append(obrigatorio).append("</label>").toString());
		// This hidden field is named id plus the field name plus count, the same name as the
		// attribute put sets after an error.
		builder.append(new StringBuilder("\n<input class=\"hidden\" type=\"hidden\" name=\"id").append(type.getName()).append(count).append("\" id=\"id")
				.append(type.getName()).append(count).append("\"/>").toString());
		if(isCombo())
			buildCombo(type, builder, collection);
		else
			buildCheck(type, builder, collection);
		builder.append(lineWrap);
		return builder.toString();
	}

	private void buildCombo(Selectable type, StringBuilder builder, boolean collection){
		String count = "";
		if(collection)
			count = "_${countList.count}";
		builder.append(new StringBuilder("\n<select id=\"")
				.append(type.getName()).append(count).append("\"").append(" name=\"")
				.append(type.getName()).append(count).append("\">").toString());
		String bean = BuilderUtils.getPropertyName(type.getName());
		String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		if (type.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam selectParam = ((SelectParam) type);
			if (!StringUtils.isEmpty(selectParam.getNullDescription()))
				nullOption = new StringBuilder("\n\t\t").append(selectParam.getNullDescription()).append("</option>").toString();
		}
		// The -1 option is written only when the isNull attribute set by put is true at render
		// time.
		builder.append(new StringBuilder("\n\t<c:if test=\"${").append(bean).append(IS_NULL).append("}\">").toString());
		builder.append("\n\t<option value=\"-1\" selected>");
		builder.append(nullOption);
		builder.append("\n\t</c:if>");					
		builder.append(new StringBuilder("\n<c:forEach var=\"element\" items=\"${")
				.append(type.getName()).append(SUFFIX).append(count).append("}\">").toString());
		builder.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
		// Option values carry the constant name, which getValor accepts back, while selection
		// compares the converted valuePast with the prior choice.
		builder.append(new StringBuilder("\n\t<c:if test=\"${element.valuePast eq id")
				.append(type.getName()).append(count).append("}\">").toString());
		builder.append("\n\t\t<c:set var=\"selected\" value=\"selected\"/>");
		builder.append("\n\t</c:if>");
		builder.append("\n\t<option value=\"${element.value}\" ${selected}>${element.name}</option>");
		builder.append("</c:forEach></select>\n");
	}

	private void buildCheck(Selectable type, StringBuilder builder, boolean collection){
		String count = "";
		if(collection)
			count = "_${countList.count}";
		// The varStatus name includes the property name, giving each radio group its own loop
		// status; the later c:if uses it to put spacing between options but not after the last
		// one.
		builder.append(new StringBuilder("\n<c:forEach var=\"element\" items=\"${").append(type.getName()).append(SUFFIX).append(count).append("}\" ")
		.append("varStatus=\"status")
		.append(BuilderUtils.getPropertyName(type.getName()))
		.append("\">").toString());
		builder.append("\n\t<c:set var=\"checked\" value=\"\"/> ");
		builder.append(new StringBuilder("\n\t<c:if test=\"${element.valuePast eq id").append(type.getName()).append(count).append("}\">").toString());
		builder.append("\n\t\t\t<c:set var=\"checked\" value=\"checked\"/>");	
		builder.append("\n\t</c:if>");
		builder.append(new StringBuilder("<input class=\"radio\" type=\"radio\" name=\"")
				.append(type.getName()).append(count).append("\"").append(" id=\"")
				.append(type.getName()).append(count).append("\" value=\"${element.value}\" ondblclick=\"desmarcarRadio(this)\" ${checked} />").toString());
		builder.append(new StringBuilder("<label id=\"").append(type.getName()).append("_label\" for=\"")
				.append(type.getName()).append("\" style=\"display:inline;float:none;\">${element.name}</label>").toString());
		builder.append(new StringBuilder("\n\t<c:if test=\"${!status").append(BuilderUtils.getPropertyName(type.getName())).append(".last}\" >").toString());
		builder.append("\n\t\t&nbsp;&nbsp;");
		builder.append("\n\t</c:if>");
		builder.append("\n</c:forEach>\n");
	}

	/**
	 * Calls the no-argument method named by display on the constant. With the default, name, this
	 * is the constant's name; a name with no matching method throws NoSuchMethodException.
	 */
	private <T extends Enum> Object getDisplay(Enum t) throws Exception {
		Method method = klass.getMethod(this.display, NO_PARAM);
		return method.invoke(t);
	}

	/**
	 * Empty input, undefined and -1 all give null. Any other input must match a constant name
	 * exactly, or Enum.valueOf throws. With value set to ordinal, the third constant gives 2; with
	 * no value attribute, the constant itself is returned.
	 */
	public Object getValor(String value) throws Exception {
		Enum enumConstant = null;
		if (StringUtils.isEmpty(value) || value.equals("undefined"))
			return enumConstant;

		if (NULL_OPTION.equals(value))
			return null;

		enumConstant = Enum.valueOf(klass, value);
		if (!StringUtils.isEmpty(this.value)) {
			Method method = klass.getMethod(this.value, NO_PARAM);
			return method.invoke(enumConstant);
		}

		return enumConstant;
	}

	@SuppressWarnings("unchecked")
	private <T extends Enum> T[] getValues() throws Exception {
		Method method = klass.getMethod("values", NO_PARAM);
		return (T[]) method.invoke(null);
	}

	public ConstantsInputTypeEnum getType() {
		return type;
	}	

	/**
	 * Selects between buildCombo and buildCheck in getHtml.
	 */
	public boolean isCombo(){
		return getType().equals(ConstantsInputTypeEnum.COMBO);
	}

	/**
	 * Row bean read by the generated loop: name is the label, value is the submitted option value,
	 * and valuePast is the converted value that is compared with the prior choice.
	 */
	public static class EnumEntry {
		private Object name, value, valuePast;

		EnumEntry(Object name, Object value, Object valuePast) {
			this.name = name;
			this.value = value;
			this.valuePast = valuePast;
		}

		public Object getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}
		
		public Object getValuePast() {
			return valuePast;
		}
	}

	public String getIdParam(Selectable type) {
		return type.getName();
	}
}
