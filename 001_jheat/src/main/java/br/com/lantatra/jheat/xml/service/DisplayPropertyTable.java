/*
 * Turns a dom4j parameter element into table settings plus a list of display properties, then
 * writes a JSP fragment of JSTL and display:table tags that shows a request collection as a paged,
 * sortable table. The constructor reads every setting once, and getHtml only reads those fields.
 * Subclasses supply three pieces: the select options written before the table, the title key of
 * the last column, and that column's body. When a group property is set, the collection is grouped
 * and one table is written per group inside a forEach loop.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.paramtype.AbstractParamType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class DisplayPropertyTable<E extends Selectable> extends AbstractParamType<E> {

	private static final String ASC = "asc";

	private List<DisplayProperty> displayProperties = new ArrayList<DisplayProperty>();
	private boolean indexed;
	private int pagesize;
	private int defaultSort;
	private String defaultOrder;
	private String groupProperty;

	/**
	 * The page-size and default-sort attributes must be present and numeric: a missing one fails
	 * with NullPointerException in getValue(), a non-numeric one with NumberFormatException. A
	 * missing indexed attribute gives false.
	 */
	@SuppressWarnings("unchecked")
	public DisplayPropertyTable(Element param) {
		List<Element> listProperties = param.elements("display-property");
		indexed = Boolean.valueOf(param.attributeValue("indexed"));
		pagesize = new Integer(param.attribute("page-size").getValue());
		defaultSort = new Integer(param.attribute("default-sort").getValue());
		defaultOrder = param.attributeValue("order");
		groupProperty = param.attributeValue("group-property");
		for (Element element : listProperties) {
			displayProperties.add(new DisplayProperty(element, 0));
		}
	}

	public List<DisplayProperty> getDisplayProperties() {
		return displayProperties;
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
	 * Only the exact value "asc" gives ascending, so null, "ASC" or any other value give
	 * "descending".
	 */
	public String getOrientationOrder() {
		if (ASC.equals(defaultOrder)) {
			return "ascending";
		} else {
			return "descending";
		}
	}

	public String getGroupProperty() {
		return groupProperty;
	}

	public boolean hasGroupProperty() {
		return !StringUtils.isEmpty(groupProperty);
	}

	@Override
	public String getHtml(E param, ClassMapping entity, boolean buttonCollection) {
		StringBuilder html = new StringBuilder();
		html.append("\n<fieldset name=\"sessionParam\">");
		boolean displayHead = true;
		// For a SelectParam, its display-label-head flag decides whether the legend is written;
		// for other params the legend is written.
		if (param.getClass().isAssignableFrom(SelectParam.class)) {
			SelectParam selectParam = (SelectParam) param;
			displayHead = selectParam.isDisplayLabelHead();
		}
		if (displayHead) {	
			html.append("\n<legend id=\"" + param.getName() + "_label\">" + param.getDisplayName() + "</legend>");
		}

		String paramName = BuilderUtils.getPropertyName(param.getName());
		boolean hasGroupProperty = false;

		html.append(this.getSelectOptions(param));

		// Builds a request-scoped suffix from the enclosing loop counters so that repeated tables
		// read different attributes. With countList.count 2 the suffix is "_2". With only
		// countListInsert.count 3 and an earlier suffix "_2" it becomes "_2_3".
		html.append("\n\t<c:choose>");
		html.append("\n\t\t<c:when test=\"${countList != null}\">");
		html.append("\n\t\t\t<c:set var=\"countForPropertyTable\" value=\"_${countList.count}\" scope=\"request\"/>");
		html.append("\n\t\t</c:when>");
		html.append("\n\t\t<c:when test=\"${countListInsert != null}\">");
		html.append("\n\t\t\t<c:set var=\"countForPropertyTable\" value=\"${countForPropertyTable}_${countListInsert.count}\" scope=\"request\"/>");
		html.append("\n\t\t</c:when>");
		html.append("\n\t</c:choose>");
		String sessionCount = "${countForPropertyTable}";
		// Makes sure the suffix variable is set even when neither loop variable exists.
		html.append("\n\t\t\t<c:set var=\"countForPropertyTable\" value=\"${!empty countForPropertyTable ? countForPropertyTable : ''}\" scope=\"request\" />");
		// Copies the attribute named paramName plus suffix into the bare paramName variable, so
		// the EL below can use the plain name. The next line does the same for the selected
		// objects held in the session.
		html.append("\n\t\t\t<c:set var=\"" + paramName + "\" value=\"<%=request.getAttribute(\\\"" + paramName +"\\\" + request.getAttribute(\\\"countForPropertyTable\\\"))%>\" " + "scope=\"request\"/>");
		html.append("\n\t\t\t<c:set var=\"" + param.getName() + "SelectedObjects\" value=\"<%=session.getAttribute(\\\"" + param.getName() + "SelectedObjects\\\" + request.getAttribute(\\\"countForPropertyTable\\\"))%>\" " + "scope=\"request\"/>");
	     // The suffix EL in the name gives each repetition its own hidden id field.
	     html.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id" + BuilderUtils.getPropertyName(param.getName()) + sessionCount + "\" id=\"id" + BuilderUtils.getPropertyName(param.getName())  + sessionCount + "\"/>");
		html.append("\n<div class=\"listing-wrapper\">");
		html.append("\n<c:set var=\"count\" value=\"0\"/>");
		// size is the smaller of the list length and page-size: 25 items with page-size 10 give
		// 10.
		html.append("\n<c:set var=\"size\" value=\"${fn:length("+paramName+") <= "+ pagesize + " ? fn:length("+paramName+") : "+pagesize+"}\"/>");

		// An indexed table with default-sort 1 writes defaultsort="0". Every other case passes the
		// value through unchanged.
		int defSort = getDefaultSort();
		if (isIndexed() && getDefaultSort() == 1) {
			defSort = 0;
		}
		hasGroupProperty = getGroupProperty() != null;
		// paramName is reassigned after the group map is opened, so the table below reads each
		// group's value while the entry key becomes the legend. The count set above is not reset
		// per group, so row numbers run on across groups.
		if (hasGroupProperty) {
			html.append("\n<c:set var=\"map" + paramName + "\" value=\"${jheat:groupCollection(" + paramName + ",'" + getGroupProperty() + "')}\" />");
			html.append("\n<c:forEach var=\"mapItem" + paramName + "\" items=\"${map" + paramName + "}\" >");
			html.append("\n<fieldset name=\"fieldset" + paramName + "\">");
			html.append("\n<legend id=\"" + paramName + "_label\">${mapItem" + paramName + ".key}</legend>");
			paramName = "mapItem" + paramName + ".value";
		}

		html.append("\n<display:table name=\"${" + paramName + "}\" id=\"element\" " + "class=\"yellowTable\" " + "pagesize=\""
				+ getPagesize() + "\" " + "defaultsort=\"" + defSort + "\" " + "defaultorder=\"" + getOrientationOrder()
				+ "\" " + "export=\"false\"");
		html.append("\n requestURI=\"/JHeatFlowAction.do\" " + "cellspacing=\"2\" " + "cellpadding=\"1\">");
		// Written inside the table body, so it runs once per row. The indexed column prints the
		// result.
		html.append("\n<c:set var=\"count\" value=\"${count + 1}\"/>");
		if (isIndexed()) {
			html.append("\n<display:column>${count}</display:column>");
		}
		for (DisplayProperty property : this.getDisplayProperties()) {
           // Boolean properties are printed through EL as 'Sim' or 'Não' with no decorator. All
           // other properties use the property attribute and a decorator from BuilderUtils.
           if(PropertyType.BOOLEAN.equals(property.getPropertyType())){
				html.append("\t<display:column headerClass=\"sortable\" " + "title=\"" + property.getDisplayName() + "\" " + "sortable=\"" + property.isSortable() + "\" "+ "style= \"text-align: "+ property.getAlignTable() +"\">");
				html.append("${element." + property.getName() + " eq true ? 'Sim' : 'Não'}");
				html.append("</display:column>\n");
           }else{
				html.append("\t<display:column property=\"" + property.getName() + "\" "+ "style= \"text-align: "+ property.getAlignTable() +"\"");
				html.append(" decorator=\"" + BuilderUtils.getDecorator(property) +"\" ");
				html.append(" title=\"" + property.getDisplayName() + "\" " + "sortable=\"" + property.isSortable() + "\" />\n");
			}
		}
		html.append("\n <display:column titleKey=\"" + this.getColumnTitleKey() + "\" media=\"html\" " + "headerClass=\"options-column\" class=\"options-column\">");
		html.append(this.getLastColumnBody(param, entity, buttonCollection));
		html.append("</display:column>");
		html.append("\n</display:table>");
		// Closes the fieldset and loop opened in the grouping branch, so both branches must stay
		// paired.
		if (hasGroupProperty) {
			html.append("\n</fieldset><br/>");
			html.append("\n</c:forEach>");
		}
		html.append("</div>");
		html.append("\n</fieldset><br/>");
		return html.toString();
	}

	/**
	 * Hook whose output is appended right after the legend, before any table markup.
	 */
	protected abstract String getSelectOptions(E param);
	
	protected abstract String getColumnTitleKey();

	protected abstract String getLastColumnBody(E param, ClassMapping entity, boolean buttonCollection);

	
}
