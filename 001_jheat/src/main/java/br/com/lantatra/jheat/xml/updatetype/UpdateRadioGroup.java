/*
 * Adapts RadioGroup to the UpdateParamType interface by delegating each call to the superclass.
 * The read ignores the index, and both HTML methods forward only the type, the class mapping and
 * one flag; the second passes propertyInsert in the place of that flag.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.paramtype.RadioGroup;
import br.com.lantatra.jheat.xml.service.Selectable;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class UpdateRadioGroup extends RadioGroup implements UpdateParamType<Selectable> {

	public UpdateRadioGroup(Element element) {
		super(element);
	}

	public Object get(Selectable type, HttpServletRequest request, int index) throws Exception {
		return super.get(type, request);
	}

	public String getHtml(Selectable type, ClassMapping classMapping, Selectable displayable, boolean propertyCollection, String target, String updateParamName){
		return super.getHtml(type, classMapping, propertyCollection);
	}

	@Override
	public String getHtml(Selectable type, ClassMapping classMapping, ParamCollection collection, boolean propertyCollection, boolean propertyInsert, String mainObject, String updateParam) {
		return super.getHtml(type, classMapping, propertyInsert);
	}

}
