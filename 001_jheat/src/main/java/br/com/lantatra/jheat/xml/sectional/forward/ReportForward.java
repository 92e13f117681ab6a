/*
 * Reads a report forward from an XML element, checks it against a configured report and turns its
 * forwarded params into a query string for that report. The constructor takes the report name from
 * the report-name attribute and one ParamForward per param-forward child. validateMapping must
 * then run before buildParametersUrl, because it stores the report as the sectional and fills
 * targetParams, which buildParametersUrl reads for every param. Each value is resolved from the
 * request, type-checked, converted to a string id and URL-encoded. Update and session params are
 * the exception: they go into the HTTP session instead of the URL.
 */
package br.com.lantatra.jheat.xml.sectional.forward;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteSelect;
import br.com.lantatra.jheat.xml.paramtype.Combo;
import br.com.lantatra.jheat.xml.paramtype.ConstantsGroup;
import br.com.lantatra.jheat.xml.paramtype.DropDown;
import br.com.lantatra.jheat.xml.paramtype.EnumCombo;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.paramtype.RadioGroup;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Selectable;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateParam;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ReportForward extends MappingForward {
	
	/**
	 * Target params of the report keyed by name, filled only by validateMapping; a forward whose
	 * target is absent here yields null from getTargetParam.
	 */
	protected Map<String, AbstractType> targetParams = new HashMap<String, AbstractType>();
	
	/**
	 * Construtor
	 */
	public ReportForward(Element forward) throws Exception {
		super();
		// Fixed action and mapping type mark every instance as a report forward that runs the
		// process action.
		setAction("process");
		setMappingType(MappingTypeEnum.REPORT);
		
		this.writeName(forward);
		this.processParams(forward);
	}
	
	/**
	 * Valida o mapeamento
	 */
	@SuppressWarnings("unchecked")
	public void validateMapping(JHeatConfiguration configuration) throws Exception {
		Report report = configuration.getReport(this.getName());
		
		if(report == null) {
			throw new JHeatException("Report was not found with name "+this.getName());
		}
		
		// Guarda a referência para o report
		this.sectional = report;
		
		// Every param-forward must name an existing report param; the first missing one aborts
		// validation with a JHeatException, and entries added before it stay in targetParams.
		for(ParamForward param : this.getParams()) {
			AbstractType targetParam = report.getParam(param.getTargetName());
			
			if(targetParam == null) {
				throw new JHeatException("Param was not found with name "+param.getTargetName()+" in report "+
						this.getName());
			}
			
			targetParams.put(targetParam.getName(), targetParam);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void processParams(Element flow) {
		List<Element> params = flow.elements("param-forward");
		for(Element param : params) {
			this.getParams().add(new ParamForward(param));
		}
	}
	
	public void writeName(Element flow) {
		this.setName(flow.attributeValue("report-name"));
	}
	
	protected String buildParametersUrl(HttpServletRequest request, Parameterizable target) throws Exception{
		// The result starts as "&reportName=<name>" and each param appends "&name=value", so it is
		// meant to be appended to an existing query string.
		String idInUrl = this.getUrlParameterId();
		
		for(ParamForward param : this.getParams()) {
			final AbstractType targetParam = this.getTargetParam(param.getTargetName());
			String targetParamName = BuilderUtils.getPropertyName(param.getTargetName());
			String paramId = "";
			
			Object parameter = null;
			
			// USER-scope params carry a literal value from the XML and are appended without
			// resolving or URL-encoding it.
			if(Scope.USER.equals(param.getScope())) {
				idInUrl += "&"+ targetParamName +"="+param.getValue();	
				continue;
			}else{
				
				parameter = this.resolveParam(request, target, param);

				if(parameter == null) {
					throw new JHeatException("Don't found parameter " + param);
				}
				
				// Only service or step params are checked for compatibility, not actors
				if(AbstractType.class.isInstance(parameter)) {
					AbstractType paramType = (AbstractType) parameter;
					if(!paramType.getType().equals(targetParam.getType())) {
						throw new JHeatException("The parameter " + param.getName() + " isn't type "+targetParam.getType().getName());
					}
				}
				
				paramId = "";
				Object value = this.getValueParameter(request, parameter);
				
				if(value != null) {
					paramId = value.toString();
				}
				
				// Date, Calendar and Number conversions apply only when the target is a StepParam;
				// for example a Double 12.5 becomes "12,5" and is sent as "12%2C5" after encoding.
				if(StepParam.class.isInstance(targetParam) && value != null) {
					StepParam stepParam = (StepParam)targetParam;
					PropertyType propertyType = stepParam.getPropertyType();
					
					if(Date.class.isInstance(value) || Calendar.class.isInstance(value)){
						Object dateValue = Calendar.class.isInstance(value) ? ((Calendar) value).getTime() : value;
						paramId = new SimpleDateFormat(propertyType.getFormat()).format(dateValue);	
					}
					// Numbers go with a decimal comma, as the target's form and parse read them.
					if(Number.class.isInstance(value)){
						paramId = paramId.replace('.', ',');
					}

					
				}
				
				// Update and session params skip the URL entirely: the raw resolved value, not
				// paramId, is stored in the session under the target property name, and it may be
				// null.
				if(UpdateParam.class.isInstance(targetParam) || SessionParam.class.isInstance(targetParam)) {
					request.getSession().setAttribute(targetParamName, value);
					continue;
				}
				
				//Se for um select param
				if(SelectParam.class.isInstance(targetParam)) {
					SelectParam selectParam = (SelectParam) targetParam;
					
					ParamType<Selectable> paramType = selectParam.getParamType();
					
					if((Combo.class.isInstance(paramType) || RadioGroup.class.isInstance(paramType) 
							|| AutoCompleteSelect.class.isInstance(paramType) 
							|| DropDown.class.isInstance(paramType))
							&& value != null) {
						// For object selectors the URL carries the entity id, read by reflection
						// from the field named by the class mapping of the param type; a null id
						// becomes an empty string.
						JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
						ClassMapping mapping = configuration.getClassMapping(selectParam.getType().getName());
						
						Object idValue = ReflectionHelper.getField(value,  mapping.getIdName());
						paramId = idValue == null ? "" : idValue.toString();
					}
					
					// A missing enum or constants value is sent as "-1" rather than as an empty
					// string.
					if((EnumCombo.class.isInstance(paramType) || ConstantsGroup.class.isInstance(paramType))
							&& value == null){
						paramId = "-1";
					}
					
					// For enum combos, send the enum constant name
					if(EnumCombo.class.isInstance(paramType) && value != null){
						EnumCombo combo = (EnumCombo) paramType;
						Method valuesMethod = combo.getEnumClass().getMethod("values", EnumCombo.NO_PARAM);
						Enum[] enums = (Enum[]) valuesMethod.invoke(null);
						
						// The constant whose mapped value equals the resolved value wins; if none
						// matches, paramId keeps value.toString().
						for(Enum e: enums){
							if(value.equals(combo.getValor(e.name()))){
								paramId = e.name();
								break;
							}
						}
					}
					
				}else if(CollectionParam.class.isInstance(targetParam)) {
				}
			}
			
			// Unless a branch above set it, paramId is "" for a null value, so the param is still
			// sent, with an empty value.
			idInUrl += "&"+targetParamName+"="+URLEncoder.encode(paramId, "UTF-8");
		}
		
		return idInUrl;
	}
	
	/**
	 * Retorna a string do identificador do parametro
	 */
	protected String getUrlParameterId() {
		return "&reportName=" + this.getName();
	}
	
	/**
	 * Pega o parametro target
	 * @param targetName
	 * @throws Exception
	 */
	protected AbstractType getTargetParam(String targetName) throws Exception {
		// Returns null when validateMapping has not run or did not register this name.
		return this.targetParams.get(targetName);
	}
}
