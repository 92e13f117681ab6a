/*
 * Implements a check-box list parameter: it renders JSP and JavaScript for a table column of check
 * boxes with select and clear links, and turns the user's choice back into a collection. The
 * candidate list and the set of selected values are kept in the HTTP session, under keys built
 * from the parameter name plus a suffix taken from the "countInsert" and "count" request
 * attributes. put stores the list (and, after an error, the selection), and get reads both back
 * under the same keys. Selection is by entity id, or by 1-based list position when a session
 * property reference is set. A selection set holding "all" inverts the meaning of its other
 * entries.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.DisplayPropertyTable;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CheckList extends DisplayPropertyTable<ParamCollection> implements ListParamType{

	/**
	 * XML attribute naming the session attribute whose object supplies the list field when nothing
	 * is cached yet.
	 */
	private static final String SESSION_PROPERTY_REF = "session-property-ref";
	public static final String CHECKLIST = "checklist";

	/**
	 * When non-empty, entries are matched by row position rather than by entity id, both in get
	 * and in the rendered check boxes.
	 */
	private String sessionPropertyRef;
	/**
	 * Applied by getObjects to every selected entity before it is returned.
	 */
	private AbstractJHeatAction.Operation operation;
	
	public CheckList(Element element) {
		super(element);
		this.sessionPropertyRef = element.attributeValue(SESSION_PROPERTY_REF);
		// The "operation" attribute is required: a missing value fails with a NullPointerException
		// on toUpperCase, and an unknown name makes valueOf throw IllegalArgumentException.
		this.operation = AbstractJHeatAction.Operation.valueOf(element.attributeValue("operation").toUpperCase());
	}
	
	public AbstractJHeatAction.Operation getOperation() {
		return operation;
	}

	public boolean hasSessionPropertyRef() {
		return StringUtils.isNotEmpty(sessionPropertyRef);
	}

	public String getSessionPropertyRef() {
		return sessionPropertyRef;
	}
	
	@SuppressWarnings("unchecked")
	public Object get(ParamCollection type, HttpServletRequest request) throws Exception {
		if(type.hasSessionPropertyRef()) {
			//codigo para montagem do session property quando é utilizado lista de checks.
			String countTable = "";
			// Builds the session-key suffix; the attributes must be Strings or the cast fails.
			// Example: countInsert "2" and count "5" give "_2_5", countInsert "2" alone gives
			// "_2_2", and neither gives "".
			if(request.getAttribute("countInsert") != null && !StringUtils.isBlank((String) request.getAttribute("countInsert"))){
				countTable = "_"+request.getAttribute("countInsert");
			}
			if(request.getAttribute("count") != null && !StringUtils.isBlank((String) request.getAttribute("count"))){
				countTable = countTable+"_"+request.getAttribute("count");
			} else {
				// sem count, o sufixo de countInsert é repetido
				countTable = countTable+countTable;
			}
			List collection = ((List)request.getSession().getAttribute(BuilderUtils.getPropertyName(type.getName()+countTable)));
			// Falls back to the named field of the referenced session object, copied into a new
			// ArrayList so that positional get works on any Collection.
			if(collection == null || (collection != null && collection.isEmpty())) {
				Object sessionProperty = request.getSession().getAttribute(type.getSessionPropertyRef());
				collection = new ArrayList((Collection) ReflectionHelper.getField(sessionProperty, type.getName()));
			}
			type.getParameterizable().getConfiguration().getClassMapping(type.getType().getName());
			
			Collection collectionRetorno = new ArrayList();
			// A null or empty selection set skips both loops, so an empty list is returned.
			Set<String> selectedObjects = (Set<String>) request.getSession().getAttribute(type.getName() + "SelectedObjects"+countTable);

			if (selectedObjects != null && !selectedObjects.isEmpty()) {
				// Here the entries are 1-based positions in the list, not entity ids. If the set
				// contains "all", the whole list is returned except the positions listed with it.
				if (!selectedObjects.contains("all")) {
					for (String ordem : selectedObjects) {
						// A non-numeric entry throws NumberFormatException, and a position outside
						// 1..size throws IndexOutOfBoundsException.
						if(StringUtils.isNotEmpty(ordem)) 
							collectionRetorno.add(collection.get(Integer.valueOf(ordem) - 1));
					}
				}else {
					for (int i = 0; i < collection.size(); i++) {
						// The "all" marker itself never equals a position string, so it excludes
						// nothing. Example: size 3 with {"all","2"} yields elements 1 and 3.
						if (!selectedObjects.contains(String.valueOf(i + 1)))
							collectionRetorno.add(collection.get(i));
					}
				}
			}
			return collectionRetorno;		
		} else
			return getObjects(type, request);
		
	}
	
	@SuppressWarnings("unchecked")
	private Object getObjects(ParamCollection param, HttpServletRequest request) throws Exception {
		String countTable = "";
		if(request.getAttribute("countInsert") != null && !StringUtils.isBlank((String) request.getAttribute("countInsert"))){
			countTable = "_"+request.getAttribute("countInsert");
		}
		if(request.getAttribute("count") != null && !StringUtils.isBlank((String) request.getAttribute("count"))){
			countTable = countTable+"_"+request.getAttribute("count");
		} else {
			// sem count, o sufixo de countInsert é repetido
			countTable = countTable+countTable;
		}
		// Uses the same key and suffix as put, so put must have stored the collection before
		// selected ids exist; otherwise the loop has nothing to iterate.
		Collection collection = (Collection) request.getSession().getAttribute(BuilderUtils.getPropertyName(param.getName()+countTable));
		Set ids = (Set) request.getSession().getAttribute(param.getName() + "SelectedObjects"+countTable);
		if(ids != null && !ids.isEmpty()) {
			Collection collectionRetorno = new ArrayList();
			ClassMapping mapping = param.getParameterizable().getConfiguration().getClassMapping(param.getType().getName());
			for (Object object : collection) {
				Object currentId = ReflectionHelper.getField(object, mapping.getIdName());
				// Ids are compared by toString against the posted strings. "all" keeps every
				// entity whose id is not listed; otherwise only listed ids are kept.
				if ((ids.contains("all") && !ids.contains(currentId.toString())) || (!ids.contains("all") && ids.contains(currentId.toString()))) {
					// The id field must hold a Long or this cast fails.
					collectionRetorno.add(this.getOperation().execute(object, (Long) currentId, mapping.getKlass()));
				}
			}
			return collectionRetorno;
		} else
			return new ArrayList();
	}

	@Override
	protected String getColumnTitleKey() {
		return "pageOptions.chooseCheckList";
	}

	
	@Override
	protected String getLastColumnBody(ParamCollection param,
			ClassMapping mapping, boolean propertyCollection) {
		String propertyCount = "${countForPropertyTable}";
		// With a session property reference the check box value is the row counter, so the posted
		// values are the positions that get decodes.
		String elementValue = "element."+mapping.getIdName();
		if(param.hasSessionPropertyRef()) {
			elementValue = "count";
		}
		String result = "";

		// Generates JSP that sets isSelectedID when any selected entry other than "all" equals
		// this row's value.
		String isSelectedIDJSP = "<c:set var=\"isSelectedID\" value=\"false\" /><c:forEach var=\""+param.getName()+"SelectedObjectsElement\" items=\"${"+param.getName()+"SelectedObjects}\">";
		isSelectedIDJSP += "<c:if test=\"${"+param.getName()+"SelectedObjectsElement != 'all' && "+param.getName()+"SelectedObjectsElement == "+elementValue+"}\"><c:set var=\"isSelectedID\" value=\"true\" />";
		isSelectedIDJSP += "</c:if></c:forEach>\n";
		result += isSelectedIDJSP;
		
		// The checked expression mirrors the server-side rule: with "all" a row is checked unless
		// listed, and without it only when listed. Each click reports the single box to
		// marcarCheck.
		String checkBoxJSP =  "<input class=\"checkbox\" type=\"checkbox\" id=\""+param.getName()+propertyCount+"\" onclick=\"marcarCheck('"+param.getName()+"', this);\" name=\""+param.getName()+"\" value=\"${"+elementValue+"}\" ${(fn:contains("+ param.getName()+"SelectedObjects, 'all') && !isSelectedID) " +
																																																					"|| (!fn:contains("+ param.getName()+"SelectedObjects, 'all') && isSelectedID) ? \"checked=\\\"checked\\\"\" : \"\"} />";
		result += checkBoxJSP;
		return result;
	}
	
	@Override
	protected String getSelectOptions(ParamCollection param) {
		StringBuilder builder = new StringBuilder();		
		scriptMarcarChecks(builder);
		
		// The selection links are rendered only when the request holds a non-empty value under the
		// parameter name.
		builder.append("\n<c:if test=\"${!empty " + param.getName() + "}\">");

		// The four links call marcarTodos as (true,true) select all, (true,false) select this
		// page, (false,true) clear all, and (false,false) clear this page.
		builder.append("\n<span>Selecionar: " +
							"<a href=\"./\" onclick=\"marcarTodos('" + param.getName() + "',true,true); " +
								"return false;\">Todos</a> | " +
							"<a href=\"./\" onclick=\"marcarTodos('" + param.getName() + "',true,false); " +
								"return false;\">Todos desta P&aacute;gina</a> | " +
							"<a href=\"./\" onclick=\"marcarTodos('" + param.getName() + "',false,true); " +
								"return false;\">Nenhum</a> | " +
							"<a href=\"./\" onclick=\"marcarTodos('" + param.getName() + "',false,false); " +
								"return false;\">Nenhum desta P&aacute;gina</a></span><br/>");

		builder.append("</c:if>");			
		return builder.toString();
	}
	
	@Override
	public String getDisplayName() {
		return null;
	}

	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception {}
	
	@SuppressWarnings("unchecked")
	public void put(ParamCollection type, HttpServletRequest request, Object target, boolean happenedError) throws Exception {	
		String countTable = "";
		if(request.getAttribute("countInsert") != null && !StringUtils.isBlank((String) request.getAttribute("countInsert"))){
			countTable = "_"+request.getAttribute("countInsert");
		}
		if(request.getAttribute("count") != null && !StringUtils.isBlank((String) request.getAttribute("count"))){
			countTable = countTable+"_"+request.getAttribute("count");
		} else {
			// sem count, o sufixo de countInsert é repetido
			countTable = countTable+countTable;
		}
		// The cached session value must be a List or this cast throws ClassCastException.
		Collection object = ((List)request.getSession().getAttribute(BuilderUtils.getPropertyName(type.getName()+countTable)));
		
		boolean isPropertyRef = type.hasSessionPropertyRef();
		
		// A non-empty cached list is reused as is, so the restriction query or field copy runs
		// only when nothing usable is cached.
		if(object == null || object.isEmpty()){
			if(!isPropertyRef) {
				try {
					object = (Collection) type.getParamsRestrictions(request, target);
				} catch (Exception e) {
					// InvocationTargetException is rethrown; any other failure is printed and the
					// list is loaded through putCollectionByMolecular instead.
					if(InvocationTargetException.class.isInstance(e))
						throw e;
					e.printStackTrace();			
					object =  this.putCollectionByMolecular(type, request);
				}
			} else {
				object = new ArrayList((Collection) ReflectionHelper.getFieldWithException(target, type.getName(), true));
			}
		}
			
		
		// Always stored, even when it came from the cache, so get and getObjects find it under the
		// same suffixed key.
		request.getSession().setAttribute(BuilderUtils.getPropertyName(type.getName()+countTable), object);
		if(happenedError){
			if(CheckList.class.isInstance(type.getParamType())) {
				Set<String> selectedObjects = new HashSet<String>();
				
				String paramName = type.getName();
				// For a positional update collection every position 1..size is marked, so after an
				// error the whole list shows as checked.
				if(UpdateCollection.class.isInstance(type) && isPropertyRef) {
					for(int i = 1; i<= object.size(); i++) {
						selectedObjects.add(""+i);
					}
				} else {
					// Otherwise the posted check box values (ids or positions) become the
					// selection. If none were posted, the set stays empty.
					String[] idValues = request.getParameterValues(paramName);
					if(idValues != null) {
						selectedObjects.addAll(Arrays.asList(idValues));
					}
				}
				request.getSession().setAttribute(paramName + "SelectedObjects"+countTable, selectedObjects);
				
			}
			// Here the suffix is appended after getPropertyName, unlike the session keys above. A
			// present value must parse as a Long after trimming, or NumberFormatException is
			// thrown.
			String idValueStr = request.getParameter(BuilderUtils.getPropertyName(type.getName())+countTable);
			if(idValueStr != null) {
				request.setAttribute("id"+BuilderUtils.getPropertyName(type.getName()+countTable), new Long(idValueStr.trim()));	
			}
			
		}
	}

	@SuppressWarnings("unchecked")
	protected List putCollectionByMolecular(ParamCollection type, HttpServletRequest request) throws Exception {
		Collection<ParameterInterface> parameterCollection = new ArrayList<ParameterInterface>();
		// Restriction parameters are added only for Condition instances whose parameter or class
		// mapping declares restrictions. Otherwise findByParam receives an empty parameter
		// collection.
		if(Condition.class.isAssignableFrom(type.getClass())){
			ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(type.getType().getName());
			if (type.hasRestrictions() || mapping.hasRestrictions()) {
				parameterCollection.addAll(type.getParametersRestrictions(request));
			}
		}
		List list = ImplDAO.findByParam(parameterCollection, type.getType());
		return list;
	}

	public Object get(HttpServletRequest request) throws Exception {
		return null;
	}

	private void scriptMarcarChecks_OLD(StringBuilder builder, String objeto) {
		builder.append("\n\t<script type=\"text/javascript\">");
		builder.append("\n\t\t");
		builder.append("function marcarChecks"+objeto+"(opcao, quantidade){");
		builder.append("\n\t\t\t\t");
		builder.append("var objeto = '"+objeto+"';");
		builder.append("\n\t\t\t\t");
		builder.append("for(i=1; i<=quantidade; i++){");
		builder.append("\n\t\t\t\t");
		builder.append("obj = document.getElementById(objeto + \"_\"+ i);");
		builder.append("\n\t\t\t\t");
		builder.append("if(obj)");
		builder.append("\n\t\t\t\t\t");
		builder.append("obj.checked = opcao;");
		builder.append("\n\t\t\t\t\t}");
		builder.append("\n\t\t\t\t}");
		builder.append("\n\t</script>");
	}	

	/**
	 * Emits the client helpers that keep the session selection in step with the check boxes.
	 */
	private void scriptMarcarChecks(StringBuilder builder) {
		builder.append("<script type=\"text/javascript\">\n");
		// marcarTodos sets every box with the given name to checkState and gathers their values.
		// It then sends op 2 (select all) or op 1 (add these ids) when checking, and op 4 (clear
		// all) or op 3 (remove these ids) when clearing.
		builder.append("\tfunction marcarTodos(paramName, checkState, selectAll) {\n");
		builder.append("\t\tvar checkboxes = document.getElementsByName(paramName);\n");
		builder.append("\t\tvar ids = new Array();\n");
		builder.append("\t\tfor (var i = 0; i < checkboxes.length; i++) {\n");
		builder.append("\t\t\tcheckboxes[i].checked = checkState;\n");
		builder.append("\t\t\tids[i] = checkboxes[i].value;\n");
		builder.append("\t\t}\n");
		builder.append("\t\tvar url;\n");
		builder.append("\t\tif (checkState) {\n");
		builder.append("\t\t\tif (selectAll) { url = '/JHeatFlowAction.do?action=selectObject&op=2&paramName=' + paramName; }\n");
		builder.append("\t\t\telse { url = '/JHeatFlowAction.do?action=selectObject&op=1&paramName=' + paramName + '&ids=' + ids.join(','); }\n");
		builder.append("\t\t}\n");
		builder.append("\t\telse {\n");
		builder.append("\t\t\tif (selectAll) { url = '/JHeatFlowAction.do?action=selectObject&op=4&paramName=' + paramName; }\n");
		builder.append("\t\t\telse { url = '/JHeatFlowAction.do?action=selectObject&op=3&paramName=' + paramName + '&ids=' + ids.join(','); }\n");
		builder.append("\t\t}\n");
		builder.append("\t\tJHeat.selectObject(url);\n");
		builder.append("\t}\n");
		builder.append("\tfunction marcarCheck(paramName, checkObj) {\n");
		// A single click sends op 1 to add or op 3 to remove that box's value.
		builder.append("\t\tvar url = '/JHeatFlowAction.do?action=selectObject&op=' + (checkObj.checked ? '1' : '3') + '&paramName=' + paramName + '&ids=' + checkObj.value;\n");
		builder.append("\t\tJHeat.selectObject(url);\n");
		builder.append("\t}\n");
		builder.append("</script>");
	}

	/**
	 * Returns the request parameter name under which put reads the posted check box values.
	 */
	public String getIdParam(ParamCollection type) {
		return type.getName();
	}

	public String getIdParam() {
		return "";
	}
	
}
