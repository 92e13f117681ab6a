/*
 * Renders a single-choice radio column for a DisplayPropertyTable and prepares its data.
 * getLastColumnBody emits JSP for each row that reads the previously selected id from the request
 * and checks the matching radio, or else, by the "default-checked" attribute, the first or last
 * row. getSelectOptions adds the script that sends a clicked id to the flow action. put fills the
 * request with candidate objects, from the Condition's own restrictions or, when that fails other
 * than by InvocationTargetException, from an ImplDAO query, and after an error restores the
 * submitted id as a Long.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.DisplayPropertyTable;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class RadioGroup extends DisplayPropertyTable<Selectable> {

	public static final String RADIO_GROUP = "radio-group";

	private static String CHECKED_FIRST = "first";
	private static String CHECKED_LAST = "last";
	private static String CHECKED_NONE = "none";

	protected String defaultChecked;

	public RadioGroup(Element element) {
		super(element);
		// dom4j returns null for an absent attribute, so "default-checked" must be present or
		// getValue throws NullPointerException.
		defaultChecked = element.attribute("default-checked").getValue();
	}

	@Override
	protected String getColumnTitleKey() {
		return "pageOptions.chooseRadio";
	}

	public boolean isCheckedLast(){
		return CHECKED_LAST.equals(defaultChecked);
	}
	
	public boolean isCheckedFirst(){
		return CHECKED_FIRST.equals(defaultChecked);
	}

	/**
	 * Any value other than "first" or "last" gets the same markup as "none", since
	 * getLastColumnBody tests only those two.
	 */
	public boolean isCheckedNone(){
		return CHECKED_NONE.equals(defaultChecked);
	}

	private void scriptMarcarRadio(StringBuilder builder) {
		builder.append("<script type=\"text/javascript\">\n");
		builder.append("\tfunction marcarRadio(paramName, checkObj) {\n");
		// The URL carries the parameter name and the clicked radio's value; the page must provide
		// JHeat.selectObject.
		builder.append("\t\tvar url = '/JHeatFlowAction.do?action=selectObject&op=5&paramName=' + paramName + '&ids=' + checkObj.value;\n");
		builder.append("\t\tJHeat.selectObject(url);\n");
		builder.append("\t}\n");
		builder.append("</script>");
	}

	@Override
	protected String getLastColumnBody(Selectable param, ClassMapping mapping, boolean propertyCollection) {

		// The mapping supplies the id property every row compares against, so rendering stops here
		// without one.
		if (mapping == null) {
			throw new JHeatException(
					"Class mapping not found for the type " +
					param.getType().getName()+
					". Create a new JHeat "+
					"class mapping for this class.");}

		String idSelect = "";
		if(this.isCheckedFirst()){
			// A row is checked when its id equals the stored id, otherwise when it is the row with
			// count 1; the last-row variant below uses count eq size instead.
			idSelect = "${isSelectedID ? \"checked=\\\"checked\\\"\" : (count eq 1 ? \"checked=\\\"checked\\\"\" : \"\")}";
		}
		else if(this.isCheckedLast())
		{
			idSelect = "${isSelectedID ? \"checked=\\\"checked\\\"\" : (count eq size ? \"checked=\\\"checked\\\"\" : \"\")}";
		}
		else
		{
			idSelect = "${isSelectedID ? \"checked=\\\"checked\\\"\" : \"\"}";
		}
		
		String propertyCount = "${countForPropertyTable}";

		// A scriptlet evaluated at render time, reading the attribute named "id" plus the property
		// name plus the countForPropertyTable attribute.
		String valueParam = "\n\t<c:set var=\"id"+BuilderUtils.getPropertyName(param.getName())+"\" value=\""
			+"<%=request.getAttribute(\\\"id"+BuilderUtils.getPropertyName(param.getName())+"\\\" + request.getAttribute(\\\"countForPropertyTable\\\"))%>\" />";

		// isSelectedID is reset to false on every row so that one row's match does not carry into
		// the next.
		String isSelectedIDJSP = "\n\t<c:set var=\"isSelectedID\" value=\"false\" />\n"
			+"\t<c:if test=\"${id"+BuilderUtils.getPropertyName(param.getName())+" == element."+mapping.getIdName()+"}\">"
			+"<c:set var=\"isSelectedID\" value=\"true\" /></c:if>\n";

		// Name and id carry the ${countForPropertyTable} suffix, but marcarRadio receives the
		// unsuffixed property name.
		String radioButtonJSP = "\n\t<input class=\"radio\" type=\"radio\" name=\""
				+BuilderUtils.getPropertyName(param.getName())
				+propertyCount
				+"\" id=\""
				+BuilderUtils.getPropertyName(param.getName())
				+propertyCount
				+"\""
				+" value=\"${element."+mapping.getIdName()+"}\" "
				+"ondblclick=\"desmarcarRadio(this)\" onclick=\"marcarRadio('"
				+BuilderUtils.getPropertyName(param.getName())
				+"', this);\" "
				+idSelect
				+" />";

		return valueParam + isSelectedIDJSP + radioButtonJSP;
	}

	@Override
	protected String getSelectOptions(Selectable param) {

		StringBuilder builder = new StringBuilder();

		this.scriptMarcarRadio(builder);
		return builder.toString();
	}

	@Override
	public String getIdParam(Selectable type) {
		return type.getName();
	}

	public void put(Selectable type, HttpServletRequest request, Object target, boolean happenedError)
	throws Exception {

		// Parameters that are not Conditions keep the parent's behaviour unchanged.
		if (!(type instanceof Condition)) {
			super.put(type, request, target, happenedError);
			return;
		}

		Condition condition = (Condition) type;

		Object object = null;
		try {
			object = condition.getParamsRestrictions(request, target);
		} catch (Exception e) {
			// Only an InvocationTargetException propagates; any other failure is printed and
			// replaced by a database load.
			if (InvocationTargetException.class.isInstance(e)) {
				throw e;
			}
			e.printStackTrace();
			object = putCollectionByMolecular(type, request);
		}

		request.setAttribute(BuilderUtils.getPropertyName(type.getName()), object);

		if (happenedError) {
			// The submitted value is read under the unsuffixed property name, trimmed and parsed
			// as a Long, so non-numeric text throws NumberFormatException.
			String idValueStr = request.getParameter(BuilderUtils.getPropertyName(type.getName()));
			if(idValueStr != null){
				request.setAttribute("id"+BuilderUtils.getPropertyName(type.getName()),
						new Long(idValueStr.trim()));
			}
		}

	}

	/**
	 * Restriction parameters are added only for a Condition whose own restrictions or class
	 * mapping restrictions exist; otherwise the query runs with an empty parameter list.
	 */
	protected Object putCollectionByMolecular(Selectable type,
			HttpServletRequest request) throws Exception {

		Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();

		if (Condition.class.isAssignableFrom(type.getClass())) {

			Condition select = (Condition) type;

			ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(type.getType().getName());

			if (select.hasRestrictions() || mapping.hasRestrictions()) {
				parameterCollection.addAll(select.getParametersRestrictions(request));
			}
		}

		Object object = ImplDAO.findByParam(parameterCollection, type.getType());
		return object;

	}

}
