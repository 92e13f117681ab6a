/*
 * Reads an external step from a dom4j element. It resolves the service class to use and turns the
 * mode-execute-owner-step attribute into two flags: whether the owner step executes and whether
 * control forwards to the next step.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.exception.JHeatServiceException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ExternalStep extends StepMethod {
	
	private Class serviceKlass;
	private boolean forwardNextStep;
	private boolean executeOwnerStep;

	/**
	 * EXECUTE sets both flags, STOP_AND_STAY sets neither, and STOP_AND_NEXT sets only forwarding.
	 */
	private enum ModeExecuteOwnerStepEnum{
		EXECUTE {
			@Override
			public boolean isForwardNextStep() {
				return true;
			}
			@Override
			public boolean isExecuteOwnerStep() {
				return true;
			}
		}, STOP_AND_STAY {
			@Override
			public boolean isForwardNextStep() {
				return false;
			}
			@Override
			public boolean isExecuteOwnerStep() {
				return false;
			}
		}, STOP_AND_NEXT{
			@Override
			public boolean isForwardNextStep() {
				return true;
			}
			@Override
			public boolean isExecuteOwnerStep() {
				return false;
			}
		};
		
		public abstract boolean isForwardNextStep();
		public abstract boolean isExecuteOwnerStep();
	}
	
	public ExternalStep(Element element, Flow flow) {
		super(element, flow, 0);
		
		// The mode attribute must name a constant after it is uppercased and its hyphens become
		// underscores. For example, "stop-and-next" becomes STOP_AND_NEXT, giving forwardNextStep
		// true and executeOwnerStep false. Any other text makes valueOf throw
		// IllegalArgumentException.
		String modeExecuteStep = element.attributeValue("mode-execute-owner-step").toUpperCase();
		ModeExecuteOwnerStepEnum modeExecuteEnum = ModeExecuteOwnerStepEnum.valueOf(modeExecuteStep.replaceAll("-", "_"));
		
		executeOwnerStep = modeExecuteEnum.isExecuteOwnerStep();
		forwardNextStep = modeExecuteEnum.isForwardNextStep();

		String klass = element.attributeValue("class");
		// An absent or empty class attribute reuses the flow's class.
		if(StringUtils.isEmpty(klass)) {
			serviceKlass = getFlow().getKlass();
		} else {
			loadClass(klass);
		}
	}
	
	private void loadClass(String className) {
		try {
			serviceKlass = Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new JHeatServiceException("Not found class " + className, e);
		} catch(ExceptionInInitializerError e) {
			throw new JHeatServiceException("Not Initialize class " + className, e);
		}
	}
	
	public Class getServiceKlass() {
		return serviceKlass;
	}
	
	public boolean isForwardNextStep() {
		return forwardNextStep;
	}
	
	public boolean isExecuteOwnerStep() {
		return executeOwnerStep;
	}
}
