/*
 * Forward target that calls a named method of a class mapping. It reuses the inherited name and
 * param handling but fixes the mapping type to the method controller and the action to "method".
 * validateMapping finds the Method by name, and buildParametersUrl then appends it.
 */
package br.com.lantatra.jheat.xml.sectional.forward;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.service.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MethodForward extends MappingForward {
	
	private String methodName;
	private Method method;
	
	/**
	 * Runs the implicit no-arg parent constructor, so the XML action attribute is not read here,
	 * and validation never changes the method mapping type.
	 */
	public MethodForward(Element element) throws Exception {
		writeName(element);
		setMappingType(MappingTypeEnum.CLASS_MAPPING_METHOD);
		setAction("method");
		this.methodName = element.attributeValue("method-name");
		if (StringUtils.isEmpty(this.methodName))
			throw new JHeatException("The attribute method-name is required for element method-forward");
		
		processParams(element);
	}
	
	@Override
	public void validateMapping(JHeatConfiguration configuration) throws Exception {
		ClassMapping mapping = configuration.getClassMapping(getName());
		this.sectional = mapping;
		// Takes the first method whose name matches; if none matches, validation aborts.
		for (Method method : mapping.getMethods().values()) {
			if (method.getName().equals(getMethodName())) {
				this.method = method;
				break;
			}
		}
		
		if (this.method == null)
			throw new JHeatException("Method was not found with name " + getMethodName() + " in class-mapping " + getName());
	}

	public String getMethodName() {
		return methodName;
	}
	
	/**
	 * Relies on validateMapping having set method, e.g.
	 * "&className=C&id=5&method=m&discriminator=d".
	 */
	@Override
	protected String buildParametersUrl(HttpServletRequest request,	Parameterizable parameterizable) throws Exception {
		return super.buildParametersUrl(request, parameterizable) + "&method=" + getMethodName() + "&discriminator=" + method.getDiscriminator();
	}

}
