/*
 * Describes a property-validation method named by the element's method-name attribute. Its single
 * parameter is the validated type, and it has a VOID return. The method is looked up on the class
 * named by the class attribute, or on the owner class when that attribute is empty.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ValidateProperty extends AbstractMethod {

	public static final String MESSAGE_ERROR = "messager_error_property";
	/**
	 * True when the class attribute was empty and the owner class is used.
	 */
	private boolean fromOwnerClass;
	private Class klass;

	public ValidateProperty(Element element, AbstractType type, Class ownerClass) {
		super(element.attributeValue("method-name"));
		String klass = element.attributeValue("class");
		if (!StringUtils.isEmpty(klass)) {
			this.fromOwnerClass = false;
			try {
				this.klass = Class.forName(klass);
			} catch (ClassNotFoundException e) {
				// A class name that cannot be loaded stops construction with a JHeatException.
				throw new JHeatException(e);
			}
		}else{
			this.fromOwnerClass = true;
			this.klass = ownerClass;
		}
		this.setReturm(getDefaultReturn());
		getParams().add(type);
	}
	
	public boolean isFromOwnerClass(){
		return fromOwnerClass;
	}

	public Class getKlass() {
		return klass;
	}

	@Override
	protected Return getDefaultReturn() {
		return Return.VOID;
	}
}
