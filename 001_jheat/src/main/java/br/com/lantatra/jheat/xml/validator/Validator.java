/*
 * Abstract base for input and output validators read from a dom4j element. It reads name,
 * display-name and description, loads the class named in the class attribute, and keeps the list
 * of MethodValidators. Subclasses supply the service method being validated and say whether they
 * map a class. MethodValidator reads these answers, together with the output flag, to decide how
 * return params are captured.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.exception.JHeatServiceException;
import br.com.lantatra.jheat.xml.service.AbstractMethod;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

abstract public class Validator {

	public static final String METHOD_VALIDATOR = "method-validator";
	public static final String INPUT_VALIDATOR = "input-validator";
	public static final String OUTPUT_VALIDATOR = "output-validator";
	
	private String name;
	private String displayName;
	private String description;	
	private Class klass;
	protected List<MethodValidator> methodValidators;
	/**
	 * True for output validators; the one-argument constructor leaves it false, giving an input
	 * validator.
	 */
	private boolean out;

	public void setOut(boolean out) {
		this.out = out;
	}
	
	public Validator(Element element) {
		this.init(element,false);
	}
	
	public Validator(Element element, boolean output) {
		this.init(element, output);
	}
	
	
	protected void init(Element element, boolean output){
		this.name = element.attributeValue("name");
		this.displayName = element.attributeValue("display-name");
		this.description = element.attributeValue("description");
		this.out = output;
		// The list starts empty; callers fill it or replace it through setMethodValidators.
		methodValidators = new ArrayList<MethodValidator>();
		
		this.classValidate(element);
	}
	
	/**
	 * Loading failures are rethrown as JHeatServiceException. This covers both a missing class and
	 * a failing static initializer.
	 */
	protected void classValidate(Element element){
		String className = element.attributeValue("class");
		try {
			this.klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		} catch (ExceptionInInitializerError e) {
			throw new JHeatServiceException("Not Initialize class " + className, e);
		}
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public List<MethodValidator> getMethodValidators() {
		return methodValidators;
	}

	public void setMethodValidators(List<MethodValidator> metodValidators) {
		this.methodValidators = metodValidators;
	}
	
	public Class getKlass() {
		return klass;
	}
	
	public void setKlass(Class klass) {
		this.klass = klass;
	}
	
	public boolean isOutputValidator() {
		return out;
	}

	public boolean isInPutValidator() {
		return !out;
	}

	public abstract AbstractMethod getMethod();
	
	public abstract boolean isClassMappingValidator();
}
