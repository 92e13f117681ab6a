/*
 * Describes one input field read from XML: its type, mask, size, alignment, inline layout, date
 * limits and the scope it is stored in. get first looks through the earlier steps of the same
 * flow; if one offers this step as an option and defines a parameter of the same name, that
 * parameter's value is returned. Otherwise get, and put always, delegate to the scope. The owning
 * StepMethod sets lastInline after construction.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.PropertyDateLimit;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Param;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class StepParam
	extends Param
	implements Scopable, Displayable, ServiceParam {

	/**
	 * Selector values passed to processAlign for field and table alignment.
	 */
	public static int ALIGN = 1;
	public static int ALIGN_TABLE = 2;
	
	private Scope scope;
	private String size;
	private String mask;
	private String maskDetail;
	private String paramPath;
	private PropertyType propertyType;
	private Parameterizable parameterizable;
	private final int order;
	private boolean nextInline;
	private int paddingLeft;
	private boolean lastInline;
	private String maxlength;
	private String align;
	private String alignTable;
	private PropertyDateLimit dateLimit;

	public StepParam(Element param, String paramPath, Parameterizable parameterizable, int order) {
		super(param);
		this.size = param.attributeValue("size");
		this.mask = param.attributeValue("mask");
		this.maskDetail = param.attributeValue("mask-detail", "");
		this.propertyType = PropertyType.getPropertyType(param.attributeValue("input-type"));
		this.maxlength = param.attributeValue("maxlength");
		this.align = param.attributeValue("align");
		// Only "default", ignoring case, is replaced by an alignment derived from the type, and
		// only then is alignTable set. Any other align value is kept as given, and alignTable
		// stays null.
		if (this.align != null && this.align.equalsIgnoreCase("default")) {
			this.align = StepParam.processAlign (this.propertyType, ALIGN);
			this.alignTable = StepParam.processAlign (this.propertyType, ALIGN_TABLE);
		}
		String scopeStr = param.attributeValue("scope");
		this.scope = Scope.getScope(scopeStr);
		this.order = order;
		this.paramPath = paramPath;
		this.parameterizable = parameterizable;
		// True only for "true", ignoring case.
		this.nextInline = new Boolean(param.attributeValue("next-field-inline"));
		String padding = param.attributeValue("padding-left");
		// An absent padding-left gives 0; a non-numeric value throws NumberFormatException.
		this.paddingLeft = Integer.parseInt((padding != null) ? padding : "0");
		// Without an explicit type, the Java type comes from the input-type.
		if (this.getType() == null)
			this.setType(this.propertyType.getRealType());
		Element elementDateLimit = param.element("property-date");
		if (elementDateLimit != null) {
			// property-date is accepted only for the date and time input types listed; any other
			// type aborts with JHeatException.
			if (this.getPropertyType().equals(PropertyType.DATE) || this.getPropertyType().equals(PropertyType.SIMPLECALENDAR)
							|| this.getPropertyType().equals(PropertyType.CALENDAR) || this.getPropertyType().equals(PropertyType.CALENDARDATE)
							|| this.getPropertyType().equals(PropertyType.SIMPLETIMESTAMP) || this.getPropertyType().equals(PropertyType.TIME) 
							|| this.getPropertyType().equals(PropertyType.TIMESTAMP)) {
				this.dateLimit = new PropertyDateLimit(elementDateLimit);
			} else {
				throw new JHeatException("The element property-date can only be set for properties date.");
			}
		}
	}

	/**
	 * No XML, mask or property type here, and parameterizable stays null, so get goes straight to
	 * the scope.
	 */
	public StepParam(String sessionParam, String paramPath, String type, Scope scope, int order) {
		super(sessionParam, type);
		this.scope = scope;
		this.order = order;
		this.paramPath = paramPath;
	}

	public StepParam(String nome, String type) {
		super(nome, type);
		this.scope = Scope.REQUEST;
		this.order = 0;
	}

	/**
	 * Example: path "orderFlowcheckout" and name "zip" give "orderFlowcheckout_zip".
	 */
	public String getParamPath() {
		return this.paramPath + "_" + this.getName();
	}

	/**
	 * Text kinds align left, numeric kinds align right, and everything else, dates or a null type
	 * included, is centred. For example, MONEY gives "right".
	 */
	private static String processAlign(PropertyType propertyType, int tipo) {
		if (PropertyType.STRING.equals(propertyType) 
			|| PropertyType.EMAIL.equals(propertyType) 
			|| PropertyType.PASSWORD.equals(propertyType)
			|| PropertyType.TEXT.equals(propertyType)
			|| PropertyType.ONLYTEXT.equals(propertyType)) {
			
			return "left";

		}
        if (PropertyType.MONEY.equals(propertyType) 
			|| PropertyType.BIGDECIMAL.equals(propertyType) 
			|| PropertyType.MONEYBOTH.equals(propertyType) 
			|| PropertyType.BIGDECIMALBOTH.equals(propertyType)
			|| PropertyType.DECIMAL.equals(propertyType)
			|| PropertyType.PERCENTAGE.equals(propertyType)
			|| PropertyType.DOUBLE.equals(propertyType)
			|| PropertyType.INT.equals(propertyType)
			|| PropertyType.LONG.equals(propertyType)) {
			
			return "right";
		} 
		return "center";
		
	}
	
	/**
	 * The search applies only to request-scoped params owned by a StepMethod. The first step of
	 * the flow skips it. An external step scans every regular step; any other step scans only
	 * those before it, so order 2 checks steps 0 and 1. The first earlier step that offers this
	 * step as an option and has a same-named param that is not a StepParam, or is a request-scoped
	 * one, supplies the value.
	 */
	public Object get(HttpServletRequest request)
		throws Exception {
		
		if (this.scope.isRequest() && StepMethod.class.isInstance(this.parameterizable)) {
			StepMethod step = (StepMethod) this.parameterizable;
			Flow flow = step.getFlow();
			int order = step.getOrder();
			boolean isExternalStep = false;
			if (ExternalStep.class.isInstance(step)) {
				order = flow.getSteps().size();
				isExternalStep = true;
			}
			if (!flow.isFirstStep(step) || isExternalStep) {
				for (int i = 0; i < order; i++) {
					StepMethod currentStep = (StepMethod) flow.getSteps().get(i);
					if ((currentStep.getOptionStep(step.getName()) != null)) {
						AbstractType param = currentStep.getParam(this.name);
						if ((param != null) && (!StepParam.class.isInstance(param) || ((StepParam)param).getScope().isRequest()))
							return ((ServiceParam)param).get(request);
					}
				}
			}
		}
		// Reached when no earlier step supplied a value.
		return this.scope.getValue(request, this);
	}

	public void put(HttpServletRequest request, Object target)
		throws Exception {
		this.scope.put(request, target, this);
	}

	public Scope getScope() {
		return scope;
	}

	public int getOrder() {
		return order;
	}

	public String getSize() {
		return size;
	}

	public PropertyType getPropertyType() {
		return this.propertyType;
	}

	public String getMask() {
		return mask;
	}

	public String getMaskDetail() {
		return maskDetail;
	}

	public PropertyDateLimit getDateLimit() {
		return this.dateLimit;
	}
	
	/**
	 * A non-empty mask wins with its own length, so "999.999" gives "7". Next come fixed widths
	 * for date and time types, such as "10" for DATE and "19" for TIMESTAMP. Last, the maxlength
	 * attribute is used, with absent, empty or "0" meaning "255".
	 */
	public String getMaxlength(){
		if(!StringUtils.isEmpty(mask)){
			return Integer.toString(mask.length());
		}else if(PropertyType.DATE.equals(this.getPropertyType()) || PropertyType.CALENDARDATE.equals(this.getPropertyType())){
			return "10";
		}else if(PropertyType.SIMPLETIMESTAMP.equals(this.getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(this.getPropertyType())){
			return "16";
		}else if(PropertyType.TIMESTAMP.equals(this.getPropertyType()) || PropertyType.CALENDAR.equals(this.getPropertyType())){
			return "19";
		}else if(PropertyType.MONTHYEAR.equals(this.getPropertyType())){
			return "7";
		}else if(PropertyType.TIME.equals(this.getPropertyType())){
			return "8";
		}else if(PropertyType.HOURMINUTE.equals(this.getPropertyType())){
			return "5";
		}else{
			if (StringUtils.isEmpty(maxlength)|| maxlength.equals("0")){
				return "255";
			} else {
				return maxlength;
			}
		}
	}

	public Parameterizable getParameterizable() {
		return parameterizable;
	}

	public String getIdParam() {
		return BuilderUtils.getPropertyName(this.getName());
	}

	public boolean isNextInline() {
		return this.nextInline;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public boolean isLastInline() {
		return this.lastInline;
	}

	public void setLastInline(boolean lastInline) {
		this.lastInline = lastInline;
	}

	public String getAlign() {
		return this.align;
	}
	
	public String getAlignTable() {
		return this.alignTable;
	}
	
	/**
	 * Always a fresh list holding EDIT alone.
	 */
	public List<AccessType> getAccessPermissions(){
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.EDIT);
		return accessPermissions;
	}
	
}
