/*
 * Pairs a captured parameter object with its display name, optional property name and collection
 * details. It also picks the RequestGetterInterface used to read its value: class-mapping params
 * get a getter chosen by their paramType, update params get the update getter, and all others get
 * the simple getter. For co-params it holds the list of element entries. MethodValidator builds
 * these objects and stores them in its ordered map.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.validator.requestgetters.ComponentRequestGetter;
import br.com.lantatra.jheat.xml.validator.requestgetters.EnumRequestGetter;
import br.com.lantatra.jheat.xml.validator.requestgetters.ManyToManyRequestGetter;
import br.com.lantatra.jheat.xml.validator.requestgetters.ManyToOneRequestGetter;
import br.com.lantatra.jheat.xml.validator.requestgetters.RequestGetterInterface;
import br.com.lantatra.jheat.xml.validator.requestgetters.SelectPropertyRequestGetter;
import br.com.lantatra.jheat.xml.validator.requestgetters.SimpleRequestGetter;
import br.com.lantatra.jheat.xml.validator.requestgetters.UpdateParamRequestGetter;

import java.util.List;

public class ValidateParam {
	
	private String propertyName;
	/**
	 * May be an AbstractType, a SessionParam or a ClassMappingValidatorParam; the accessors below
	 * branch on this runtime type.
	 */
	private Object param;
	private ValidateParam InterParam = null;
	/**
	 * True for co-params, whose element entries are held in elementos.
	 */
	private boolean collection;
	private List<ValidateParam> elementos;
	private RequestGetterInterface getter;
	private boolean isUpdate = false;
	private String displayName;
	
	
	public ValidateParam(Object param, String dname, String property) {
		this.displayName = dname;
		this.init(param,property,false,null);
	}
	
	public ValidateParam(Object param, String dname, String property, boolean collection, List<ValidateParam> elem, ValidateParam inter) {
		this.displayName = dname;
		this.InterParam = inter;
		this.init(param,property,collection,elem);
	}
	
	public ValidateParam(Object param, String dname, String property, boolean collection, ValidateParam intern) {
		this.displayName = dname;
		this.InterParam = intern;
		this.init(param,property,collection,null);
	}
	
	public ValidateParam(Object param, String dname, String property, boolean collection, List<ValidateParam> elem) {
		this.displayName = dname;
		this.init(param,property,collection,elem);
	}
	
	/**
	 * An empty property string is stored as null, so hasProperty is false for both "" and null.
	 */
	private void init(Object param,String property,boolean collection,List<ValidateParam> elem){
		this.param = param;
		this.propertyName = property;
		if(property!=null && property.equals(""))
			this.propertyName = null;
		this.collection = collection;
		this.elementos = elem;
		// During construction isUpdate still holds its initial false. Non-class-mapping params
		// therefore start with the simple getter, until setUpdate(true) replaces it.
		this.getter = this.getGetterInstance(param);
	}
	
	private RequestGetterInterface getGetterInstance(Object param){
		if (ClassMappingValidatorParam.class.isInstance(param)) {
			return this.getClassMappingGetter(param);
		}else if (isUpdate){
			return new UpdateParamRequestGetter();
		}else{
			return new SimpleRequestGetter();
		}
	}
	
	/**
	 * Picks the getter by the paramType string. For example, "many-to-one" gives
	 * ManyToOneRequestGetter, and any unlisted value falls back to SimpleRequestGetter.
	 */
	private RequestGetterInterface getClassMappingGetter(Object param){
		String type = ((ClassMappingValidatorParam) param).paramType;
		if (type.equals("select-property")){
			return new SelectPropertyRequestGetter();
		}else if (type.equals("enum-property")){
			return new EnumRequestGetter();
		}else if (type.equals("many-to-one")){
			return new ManyToOneRequestGetter();
		}else if (type.equals("many-to-many")){
			return new ManyToManyRequestGetter();
		}else if (type.equals("component")){
			return new ComponentRequestGetter();
		}else{
			return new SimpleRequestGetter();
		}
	}
	
	public List<ValidateParam> getElementos() {
		return elementos;
	}

	public void setElementos(List<ValidateParam> elementos) {
		this.elementos = elementos;
	}

	public Object getParam() {
		return param;
	}

	public void setParam(Object param) {
		this.param = param;
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
		
	public boolean hasProperty(){
		if(this.propertyName!=null)
			return true;
		return false;
	}

	public ValidateParam getInterParam() {	return InterParam;	}

	public void setInterParam(ValidateParam interParam) {	InterParam = interParam;	}
	
	/**
	 * Gives the name of an AbstractType or SessionParam, and "" for any other param object.
	 */
	public String getParamName(){
		if (this.param instanceof AbstractType) {
			AbstractType p = (AbstractType) this.param;
			return p.getName();
		}else if(this.param instanceof SessionParam){
			SessionParam p = (SessionParam) this.param;
			return p.getName();
		}
		return "";
	}
	
	/**
	 * A SessionParam's type is stored as a class name and loaded with Class.forName; null is
	 * returned if the class is not found or the param is of another kind.
	 */
	public Class getParamType(){
		if (this.param instanceof AbstractType) {
			AbstractType p = (AbstractType) this.param;
			return p.getRealType();
		}else if(this.param instanceof SessionParam){
			SessionParam p = (SessionParam) this.param;
			try {
				return Class.forName(p.getType());
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Only class-mapping params have a map type; ClassNotFoundException is passed on to the
	 * caller.
	 */
	public Class getMapType() throws ClassNotFoundException{
		if (this.param instanceof ClassMappingValidatorParam) {
			ClassMappingValidatorParam p = (ClassMappingValidatorParam) this.param;
			return Class.forName(p.getMapType());
		}
		return null;
	}

	public RequestGetterInterface getGetter() {
		return getter;
	}

	public void setGetter(RequestGetterInterface getter) {
		this.getter = getter;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	/**
	 * Setting true replaces the getter, even the one chosen by class-mapping type. Setting false
	 * keeps the current getter.
	 */
	public void setUpdate(boolean isUpdate) {
		if (isUpdate)
			this.getter = new UpdateParamRequestGetter();
		this.isUpdate = isUpdate;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	
}
