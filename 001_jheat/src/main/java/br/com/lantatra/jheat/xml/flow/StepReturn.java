/*
 * Reads one step's return rule from a dom4j element and picks where the flow goes next. The
 * constructor reads the scope and then the optional step-forward-choose block into condition,
 * otherwise and error forwards. At run time processForward tests the condition forwards in
 * document order and falls back to otherwise, while put stores a value through the scope.
 * getForwards lists every configured forward for callers that need all of them.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.sectional.forward.Forward;
import br.com.lantatra.jheat.xml.service.Return;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StepReturn extends Return implements Scopable {
	
	/**
	 * Taken from the required "scope" attribute; put passes this object to the scope along with
	 * the value.
	 */
	private Scope scope;
	
	/**
	 * Kept in the same order as the step-forward-condition children, which is the order
	 * processForward tests them.
	 */
	private List<Forward> forwardsCondition;
	private Forward forwardOtherwise;
	private Forward forwardError;

	
	public StepReturn(Element element) {
		super(element);
		
		// The element must have a scope attribute: dom4j's attribute() returns null when it is
		// absent, and getValue() then throws a NullPointerException.
		String scopeStr = element.attribute("scope").getValue();
		this.scope = Scope.getScope(scopeStr);
		
		// Created before processForwards, which adds to it through the getter.
		this.forwardsCondition = new ArrayList<Forward>();
		processForwards(element);
	}
	
	
	@SuppressWarnings("unchecked")
	private void processForwards(Element element) {
		// With no step-forward-choose child, nothing is parsed: the condition list stays empty and
		// both fallback forwards stay null.
		element = element.element("step-forward-choose");
		
		if (element != null) {
			try {
				List elementsForward = element.elements("step-forward-condition");
				Element elementForward;

				for (Iterator iterator = elementsForward.iterator(); iterator.hasNext();) {
					elementForward = (Element) iterator.next();
	
					getForwardsCondition().add(new Forward(elementForward, Forward.ForwardTypeEnum.CONDITION));
	
				}
	
				Element elementOtherwise = element.element("step-forward-otherwise");
	
				if (elementOtherwise != null) {
					this.forwardOtherwise = new Forward(elementOtherwise, Forward.ForwardTypeEnum.OTHERWISE);
				}
				Element elementError = element.element("step-forward-error");
				if (elementError != null) {
					this.forwardError = new Forward(elementError, Forward.ForwardTypeEnum.ERROR);
				}
			}

			catch (Exception e) {
				e.printStackTrace();
				throw new JHeatException(e);
			}
		}
	}
	
	public Scope getScope() {
		return this.scope;
	}


	public void put(HttpServletRequest request, Object value) throws Exception {
		this.scope.put(request, value, this);
	}


	/**
	 * Returns the live list, not a copy; adding to it changes what processForward tests.
	 */
	public List<Forward> getForwardsCondition() {
		return this.forwardsCondition;
	}


	public Forward getForwardOtherwise() {
		return this.forwardOtherwise;
	}


	public Forward getForwardError() {
		return this.forwardError;
	}


	/**
	 * Builds a new list on each call, with conditions first, then error, then otherwise; missing
	 * fallbacks are left out. For example, two conditions and only an otherwise gives three
	 * entries.
	 */
	public List<Forward> getForwards() {
		List<Forward> forwards = new ArrayList<Forward>();
		
		forwards.addAll(getForwardsCondition());
		
		if (getForwardError() != null) {
			forwards.add(getForwardError());
		}
		
		if (getForwardOtherwise() != null) {
			forwards.add(getForwardOtherwise());
		}
		
		return forwards;
	}


	/**
	 * The first condition whose expression is true wins and later ones are not tested. If none
	 * match, the otherwise forward is returned, which is null when none was configured. The error
	 * forward is never chosen here.
	 */
	public Forward processForward(HttpServletRequest request, Parameterizable parameterizable) throws Exception {
		Forward forwardTarget = null;
		
		for (Iterator iterator = getForwardsCondition().iterator(); iterator.hasNext();) {
			Forward forward = (Forward) iterator.next();

			if (forward.executeExpression(request, parameterizable)) {
				forwardTarget = forward;
				break;
			}
		}

		if (forwardTarget == null) {
			forwardTarget = getForwardOtherwise();
		}
		
		return forwardTarget;
	}
}
