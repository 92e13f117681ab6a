/*
 * Renders a step indicator for a multi-step flow. It looks up the named flow and the current step,
 * then writes one div per step of that flow inside a container. The div whose step order equals
 * the current step's order is marked selected, and the tag body is skipped.
 */
package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepMethod;

import javax.servlet.jsp.JspException;

public class StepNavigationTag extends JHeatTag {
	
	private static final long serialVersionUID = 7433880979107652302L;
	private String flowName;
	private String stepName;

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String step) {
		this.stepName = step;
	}

	@Override
	public int doStartTag() throws JspException {
		Flow flow = getFlow(getFlowName());

		StepMethod stepMethod = flow.getStep(getStepName());
		StringBuffer builder = new StringBuffer("<div id=\"step-container\" class=\"not-for-print\">");
		// Selection compares order numbers only, so a step with order 1 gets the "selected" class
		// and is displayed as number 2.
		int selected = stepMethod.getOrder();
		for (StepMethod step : flow.getSteps()) {
			appendStepDiv(builder, step, selected == step.getOrder());
		}
		builder.append("</div>").append("<span class=\"spacer\" style=\"height: 33px\"></span>");
		write(builder.toString());
		return SKIP_BODY;
	}

	private void appendStepDiv(StringBuffer builder, StepMethod step, boolean selected) {
		String styleClassSelected = selected ? "selected" : "";
		builder.append("<div class=\"step sans-small ").append(styleClassSelected).append("\">");
		// Orders are zero-based, so the visible number is shifted by one and order 0 shows as 1.
		builder.append("<span class=\"number\">").append(step.getOrder() + 1).append("</span>");
		builder.append("<span class=\"description\">").append(step.getTitle()).append("</span>");
		builder.append("</div>");
	}

	@Override
	public void release() {
		super.release();
		// Both attributes are cleared so a pooled instance does not carry the previous flow and
		// step into its next use.
		this.flowName = null;
		this.stepName = null;
	}
}
