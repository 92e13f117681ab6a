/*
 * Builds and reads an entity-selection field on an update page. put fills the request with the
 * candidate entities under "<name>MapControl", a null-option flag under "<name>isNull" and, after
 * a failed submit, the submitted id. getHtml emits JSP markup whose forEach and c:if tests read
 * exactly those attributes, so put must run before the generated page renders. get turns the
 * submitted id back into an object, either through an object held in the HTTP session or by
 * loading it with ImplDAO.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.paramtype.Combo;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.molecular.ImplDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UpdateCombo extends Combo implements UpdateParamType<Selectable>{

	public UpdateCombo(Element element) {
		super(element);
	}

	@Override
	public String getHtml(Selectable type, ClassMapping mapping, boolean propertyCollection) {
		return "";
	}

	@Override
	public Object get(Selectable type, HttpServletRequest request, int index) throws Exception {
		String propertyName = type.getName();
		String name = BuilderUtils.getPropertyName(propertyName);
		String countTable = (String) request.getAttribute("count");
		// A blank or absent count adds nothing. Count "2" adds "_2", so with index 3 a base name
		// item becomes item_2_3. Index 0 adds no index suffix.
		countTable = (countTable != null && !StringUtils.isBlank(countTable)) ? "_"+countTable : "";
		name += countTable;
		if(index > 0) name+="_"+index;
		SessionPropertyRef propertyRef = (SessionPropertyRef) type;
		// With a session reference, the value comes from a session object rather than the
		// database. If that attribute is missing, get returns null.
		if(propertyRef.hasSessionPropertyRef()){
			Object sessionProperty = request.getSession().getAttribute(propertyRef.getSessionPropertyRef());
			if(sessionProperty == null) return null;
			ClassMapping mappingTarget = AbstractJHeatAction.getConfiguration(request).getClassMapping(sessionProperty.getClass().getName());
			// Only objects with a class mapping and a non-null id are passed through the
			// reference's operation before the property is read. Otherwise the raw session object
			// is used.
			if(mappingTarget != null){
				Object idTarget = ReflectionHelper.getField(sessionProperty, mappingTarget.getIdName());
				if(idTarget != null)
					sessionProperty = propertyRef.getOperation().execute(sessionProperty, (Long)idTarget, mappingTarget.getKlass());
			}
			Object value = ReflectionHelper.getField(sessionProperty, propertyName);
			if(Collection.class.isInstance(value)){
				Collection values = (Collection) value;
				// The submitted id must be numeric here. A missing or non-numeric parameter throws
				// NumberFormatException out of get.
				Object idValue = new Long(request.getParameter(name));
				ClassMapping classMapping = ((UpdateSelectProperty) type).getUpdate().getConfiguration().getClassMapping(type.getType().getName());
				// Look for the element whose id matches the submitted one
				for(Iterator iterator = values.iterator();iterator.hasNext();){
					Object object = iterator.next();
					Object idIter = ReflectionHelper.getField(object, classMapping.getIdName());
					// Matching compares the element's id with a Long, so only Long ids can match.
					// If nothing matches, the whole collection is returned below.
					if(idIter.equals(idValue)){
						return propertyRef.getOperation().execute(object, (Long)idIter, classMapping.getKlass());
					}
				}
				return value;
			}else
				return value;
		}else{
			String idValueStr = request.getParameter(name);
			Long idValue;
			try {
				// Long's String constructor throws NumberFormatException for null as well as
				// non-numeric text, so an absent parameter also yields null.
				idValue = new Long(idValueStr);
			} catch (NumberFormatException e) {
				return null;
			}
			return ImplDAO.findById(idValue, type.getType());
		}
	}

	@Override
	public void put(Selectable type, HttpServletRequest request, Object target, boolean happenedError) throws Exception {
		String paramName = type.getName();
		String name = BuilderUtils.getPropertyName(paramName);
		Collection newCollection;
		Object object;
		UpdateSelectProperty updateSelect = (UpdateSelectProperty)type;
		SessionPropertyRef sessionPropertyRef = (SessionPropertyRef)type;
		String countTable = (String) request.getAttribute("count");
		countTable = (countTable != null && !StringUtils.isBlank(countTable)) ? "_"+countTable : "";
		name += countTable;
		ClassMapping classMapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(type.getType().getName());
		// Session-referenced fields build their options from the target's own collection property.
		// Each element is passed through the operation with its Long id and gathered into a new
		// HashSet.
		if(sessionPropertyRef.hasSessionPropertyRef()){
			Collection collection = (Collection)ReflectionHelper.getField(target, paramName);
			newCollection = new HashSet();
			for(Iterator iterator = collection.iterator();iterator.hasNext();){
				object = iterator.next();
				Object idIter = ReflectionHelper.getField(object, classMapping.getIdName());
				newCollection.add(sessionPropertyRef.getOperation().execute(object, (Long)idIter, classMapping.getKlass()));
			}
			request.setAttribute(BuilderUtils.getPropertyName(paramName)+"MapControl", newCollection);
		}else{
			try {
				// Any exception from the restriction-based lookup falls back to
				// putCollectionByMolecular, so either source fills the MapControl attribute.
				object = updateSelect.getParamsRestrictions(request, target);
			} catch (Exception e) {
				object = putCollectionByMolecular(type, request);
			}
			request.setAttribute(BuilderUtils.getPropertyName(paramName)+"MapControl", object);
		}
		// After a failed submit, the raw submitted id is stored as "id"+name. The markup prefers
		// it over the object's stored id, so the user's choice is reselected.
		if(happenedError){
			String idValueStr = request.getParameter(name);
			request.setAttribute("id"+name, idValueStr);
		}
		request.setAttribute(BuilderUtils.getPropertyName(paramName) + "isNull", updateSelect.isNullOption());

	}

	@Override
	public String getHtml(Selectable type, ClassMapping mapping, ParamCollection collection, boolean propertyCollection, boolean propertyInsert, String mainObject, String updateParam) {
		StringBuilder builder = new StringBuilder();
		String name = BuilderUtils.getPropertyName(type.getName());
		String idName = name;
		String fieldName = type.getName();
		if(UpdateSelectProperty.class.isInstance(type))
			fieldName = ((UpdateSelectProperty)type).getFieldName();
		String items = name+"MapControl";
		// Rows inside a list get a JSTL counter suffix so each select has a distinct name. idName
		// keeps the bare name used for the id attributes.
		if(propertyCollection)
			name += "_${countList.count}";
		if(propertyInsert)
			name += "_${countListInsert.count}";
		StringBuilder itemSelected = new StringBuilder();
		String nullOption = "\n\t\t<bean:message key=\"label.nullOption\"/></option>";
		
		if(type.getClass().isAssignableFrom(UpdateSelectProperty.class)){
			UpdateSelectProperty select = (UpdateSelectProperty) type;
			if(!StringUtils.isEmpty(select.getNullDescription())){
				nullOption = "\n\t\t"+select.getNullDescription() +"</option>";	
			}			
		}
		
		// The "-1" option appears only when put set the isNull flag. Its label is the select's
		// null description when one is configured, else the label.nullOption message.
		itemSelected.append("\n\t<c:if test=\"${"+BuilderUtils.getPropertyName(type.getName())+"isNull"+"}\">");
		itemSelected.append("\n\t<option value=\"-1\" selected>");
		itemSelected.append(nullOption);
		itemSelected.append("\n\t</c:if>");
		itemSelected.append("\n\t<c:forEach var=\"element\" items=\"${"+items+"}\">");
		if(!((UpdateSelectProperty)type).isEditable()){
			itemSelected.append("\n\t<c:if test=\"${element."+mapping.getIdName()+" eq "+mainObject+"."+fieldName+"."+mapping.getIdName()+"}\">");
			itemSelected.append("\n\t${element."+getDisplayProperty()+"}");
			itemSelected.append("\n\t</c:if>");
			itemSelected.append("</c:forEach>");
		}else {
			itemSelected.append("\n\t<c:set var=\"selected\" value=\"\"/> ");
			// The selected element is the echoed id when present, otherwise mainObject.fieldName's
			// id.
			itemSelected.append("\n\t<c:if test=\"${element."+mapping.getIdName()+" eq (id"+idName+" eq null ? "+mainObject+"."+fieldName+"."+mapping.getIdName()+" : id"+idName+")}\">");
			itemSelected.append("\n\t<c:set var=\"selected\" value=\"selected\"/>");
			itemSelected.append("\n\t</c:if>");
			itemSelected.append("\n\t<option value=\"${element."+mapping.getIdName()+"}\"  ${selected}>"
					+ "${element."+getDisplayProperty()+"}</option>");
			// The closing select tag is appended here, while the opening tag is added to builder
			// below, before this text.
			itemSelected.append("</c:forEach></select>");
		}
		if(!((UpdateSelectProperty)type).isEditable()){
			return itemSelected.toString();
		}
		
		String fieldValue = "${id"+idName+" eq null ? "+mainObject+"."+fieldName +"."+mapping.getIdName()+" : id"+idName+"}";
		builder.append("\n<input class=\"hidden\" type=\"hidden\" name=\"id"+idName+"\" id=\"id"+idName+"\" value=\"<c:out value=\""+fieldValue+"\"/>\"/>");
		builder.append("\n<select id=\""+name+"\" name=\""+name +"\">");
		
		builder.append(itemSelected.toString());
		return builder.toString();	
	}
}
