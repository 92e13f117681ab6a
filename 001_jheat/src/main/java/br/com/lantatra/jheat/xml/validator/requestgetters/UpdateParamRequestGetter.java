/*
 * Supplies arguments for update parameters. Collection parameters whose type is an insert come
 * from a list kept in the session, and other collections are read through their own type. Single
 * updatable values are read from the request only when they are editable.
 */
package br.com.lantatra.jheat.xml.validator.requestgetters;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.Updatable;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;
import br.com.lantatra.jheat.xml.validator.ValidateParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class UpdateParamRequestGetter implements RequestGetterInterface {
	public AbstractJHeatAction service;
	
	private Object getCollection(HttpServletRequest request, UpdateCollection type) throws Exception{
		if(UpdateInsert.class.isInstance(type.getParamType())){
			UpdateCollection updateCollection = type;
			UpdateParam update = updateCollection.getUpdate();
			String nameProperty = BuilderUtils.getPropertyName(type.getName());
			String count = request.getParameter("count");
			// An optional count request parameter adds a suffix: with count 3 the key ends in
			// "update_list_control_3", and a blank or absent count adds nothing.
			count = (count != null && !StringUtils.isBlank(count)) ? ("_" + count) : "";
			
			// The key joins the property name of the id parameter, the property name of the
			// collection and the fixed marker with underscores. The stored list is returned as it
			// is, or null if it is absent.
			List mapControl = (List) request.getSession().getAttribute(
					BuilderUtils.getPropertyName(update.getIdParam()) +"_"+ nameProperty + "_"+ "update_list_control" + count);
			return mapControl;
		}
		return type.getParamType().get(type, request);
	} 
	
	@Override
	public Object getArgument(HttpServletRequest request, ValidateParam vParam, AbstractJHeatAction sevice) throws Exception {
		Object param = vParam.getParam();
		if(UpdateCollection.class.isInstance(param)){
			UpdateCollection type = (UpdateCollection) param;
			UpdateCollection updateCollection = type;
			updateCollection.getUpdate();
			return getCollection(request, type);
		}
		// Updatables that are not editable, and parameters of any other kind, yield null.
		if(Updatable.class.isAssignableFrom(param.getClass())){
			Updatable updatable = (Updatable) param;
			if(updatable.isEditable()){
				Object valueProperty = updatable.get(request, 0);
				return valueProperty;
			}
		}
		return null;
	}
}
