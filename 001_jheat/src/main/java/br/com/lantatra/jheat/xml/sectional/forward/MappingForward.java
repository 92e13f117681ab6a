/*
 * Forward target that sends the request to a class mapping's controller and builds the redirect
 * URL at run time. The constructor reads the mapping name, the XML action and the param-mapping
 * children. validateMapping must then run to set the sectional and the mapping type, since getURL
 * reads both. getURL combines the first section of the sectional, the real action and a parameter
 * tail whose id is read from the first param's current value. Subclasses change the name
 * attribute, the mapping type or the tail by overriding writeName and buildParametersUrl.
 */
package br.com.lantatra.jheat.xml.sectional.forward;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.Updatable;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MappingForward extends StepForward{
	private String name;
	private String action;
	private MappingTypeEnum mappingType;
	private List<ParamForward> params = new ArrayList<ParamForward>();
	/**
	 * Set by validateMapping; getURL dereferences it, so it stays null until validation runs.
	 */
	protected Sectional sectional;
	
	/**
	 * Maps the XML action values to the controller's action names; for example, edit becomes
	 * updateObject.
	 */
	private enum ActionMappingEnum{
		DETAIL("details"), EDIT("updateObject"), INSERT("insertObject");
		private String realAction;
		ActionMappingEnum(String realAction) {
			this.realAction = realAction;
		}
		public String getRealAction() {
			return this.realAction;
		}
	}
	
	/**
	 * Each type carries the controller path that getURL puts before "action=".
	 */
	public enum MappingTypeEnum{
		CLASS_MAPPING_SIMPLE("/JHeatAction.do?"),
		CLASS_MAPPING_DEPENDENT("/JHeatDependentAction.do?"),
		CLASS_MAPPING_METHOD("/JHeatMethodAction.do?"),
		FLOW("/JHeatFlowAction.do?"), 
		REPORT("/JHeatReportAction.do?");
		
		private String urlRoot;
		
		MappingTypeEnum(String urlRoot) {
			this.urlRoot = urlRoot;
		}

		public String getUrlRoot() {
			return this.urlRoot;
		}
	}

	/**
	 * Lets subclasses such as MethodForward skip the element constructor and set their own mapping
	 * type and action.
	 */
	public MappingForward() {}
	
	@SuppressWarnings("unchecked")
	public MappingForward(Element element) throws Exception {
		this();
		// writeName is overridable, so a subclass chooses which attribute holds the name even
		// though the call runs inside this constructor.
		writeName(element);
		String action = element.attributeValue("action");
		// The value is upper-cased before lookup, so detail, Detail and DETAIL all map to details;
		// any other value makes valueOf throw IllegalArgumentException.
		if (!StringUtils.isEmpty(action))
			this.action = ActionMappingEnum.valueOf(action.toUpperCase()).getRealAction();
		
		processParams(element);
	}

	@SuppressWarnings("unchecked")
	public void processParams(Element element) {
		List<Element> params = element.elements("param-mapping");
				
		for (Element elementParam : params) {
			getParams().add(new ParamForward(elementParam));
		}
	}
	
	/**
	 * A class mapping with dependencies routes to the dependent controller, otherwise to the
	 * simple one.
	 */
	@SuppressWarnings("unchecked")
	public void validateMapping(JHeatConfiguration configuration) throws Exception {
		ClassMapping mapping = configuration.getClassMapping(getName());
		this.sectional = mapping;
		if (mapping.hasDepends()) {
			this.mappingType = MappingTypeEnum.CLASS_MAPPING_DEPENDENT;
		}
		else {
			this.mappingType = MappingTypeEnum.CLASS_MAPPING_SIMPLE;
		}				
		
	}

	@Override
	public void writeName(Element element) {
		setName(element.attributeValue("mapping-name"));
	}

	public String getName() {
		return name;
	}
	
	protected void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	protected void setAction(String action) {
		this.action = action;
	}
	
	public MappingTypeEnum getMappingType() {
		return mappingType;
	}

	protected void setMappingType(MappingTypeEnum mappingType) {
		this.mappingType = mappingType;
	}

	public List<ParamForward> getParams() {
		return params;
	}
	
	public void setParams(List<ParamForward> params) {
		this.params = params;
	}
	
	public Sectional getSectional() {
		return this.sectional;
	}

	/**
	 * Only the first section of the sectional is used. For example,
	 * "/JHeatAction.do?action=details&sectionName=S&className=C&id=5".
	 */
	public String getURL(HttpServletRequest request, Parameterizable parameterizable) throws Exception {
		String sectionName = "";
		List<String> sections = getSectional().getSections();
		
		if (sections != null && !sections.isEmpty()) {
			sectionName  = sections.get(0);
		}
		
		sectionName = (!StringUtils.isEmpty(sectionName)) ? ("&sectionName=" + sectionName) : "";
		
		return getMappingType().getUrlRoot() + "action=" + this.getAction() + sectionName + buildParametersUrl(request, parameterizable);
	}
	
	/**
	 * Returns "&className=C" plus an id, e.g. "&className=C&id=5" when the first param's object
	 * has 5 in the mapping's id field. Only the first param-mapping is used, and an empty params
	 * list makes get(0) throw IndexOutOfBoundsException for any action other than insert.
	 */
	protected String buildParametersUrl(HttpServletRequest request,
			Parameterizable parameterizable) throws Exception {
		String parameter = "&className=" + this.getName();
		// Insert needs no existing object, so id=0 and loadFields are sent without resolving any
		// param.
		if (ActionMappingEnum.INSERT.getRealAction().equals(this.getAction()))
			return parameter + "&id=0&subMenuItem=loadFields";
		
		//resolve o primeiro parametro
		Object param = resolveParam(request, parameterizable, getParams().get(0));
		
		// A null here means the name matched no param, no update param and no session property.
		if(param == null) {
			throw new JHeatException("Don't found parameter " + getParams().get(0).getName());
		} else if(AbstractType.class.isInstance(param)) {
			AbstractType aType = (AbstractType) param;
			if(!aType.getType().getName().equals(this.getName())) {
				throw new JHeatException("The parameter " + getParams().get(0).getName() + " isn't type " + this.getName());
			}
		}
		
		Object valueParam = getValueParameter(request, param);
		
		if(valueParam == null) {
			return parameter;
		}
		
	    JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
		ClassMapping classMapping = configuration.getClassMapping(getName());
		// The id is read by reflection from the field the class mapping names as its id and is
		// cast to Long; when it is null, the URL carries only the class name.
		Long idParam = (Long) ReflectionHelper.getField(valueParam, classMapping.getIdName());
		return idParam == null ? parameter : parameter + "&id=" + idParam.toString(); 
		
	}

	/**
	 * Looks the name up in the parameterizable's params, then in a StepMethod's update params,
	 * then in the authenticator's session properties. Unlike Forward, it never checks the step's
	 * return. It returns an AbstractType, a SessionProperty or null.
	 */
	public Object resolveParam(HttpServletRequest request, Parameterizable parameterizable, ParamForward param) throws Exception {
		
		AbstractType paramType = parameterizable.getParam(param.getName());

		if (paramType == null) {
			if (StepMethod.class.isInstance(parameterizable)) {
				StepMethod stepMethod = (StepMethod) parameterizable;
	
				for (UpdateParam updateParam : stepMethod.getUpdateParams()) {
					paramType = updateParam.getParam(param.getName());
					if (paramType != null) {
						break;
					}
				}
			}
	
			if (paramType == null) {
				JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
				Authenticator auth = configuration.getAuthenticator();
				if (auth != null) {
					return auth.getSessionProperty(param.getName());
				}
			}
		}
		
		
		return paramType;
	}

	/**
	 * A SessionProperty is read from the request, an Updatable at index 0, and anything else is
	 * treated as a ServiceParam.
	 */
	protected Object getValueParameter(HttpServletRequest request, Object aType) throws Exception {
		if (SessionProperty.class.isInstance(aType))
			return ((SessionProperty) aType).get(request);
		else if(Updatable.class.isAssignableFrom(aType.getClass()))
			return ((Updatable)aType).get(request, 0);
		else
			return ((ServiceParam)aType).get(request);
	}
	
}
