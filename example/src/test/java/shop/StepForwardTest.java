package shop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StepForwardTest extends ExampleServer {

	/** The lookup step's return forwards by condition to the product's details, a report and another flow's step. */
	@Test
	public void stepReturnForwardsOutOfTheFlow() throws Exception {
		login("admin", "admin");
		get("JHeatFlowAction.do?action=start&flowName=lookup&sectionName=catalog");
		String page = choose("details");
		assertTrue(page, page.contains("Details of Products") && page.contains("Six strings"));
		page = choose("report");
		assertTrue(page, page.contains("2 items found") && page.contains("Java Handbook") && !page.contains("Cookbook") && page.contains("value=\"40,00\""));
		page = choose("sell");
		assertTrue(page, page.contains("Checkout / Products") && !page.contains("is required"));
	}

	/** No condition holds, so the otherwise forward skips to its step; an empty required field stops the step. */
	@Test
	public void otherwiseAndRequiredField() throws Exception {
		login("admin", "admin");
		get("JHeatFlowAction.do?action=start&flowName=lookup&sectionName=catalog");
		assertTrue(choose("other").contains("Look up / Done"));
		String page = choose("");
		assertTrue(page, page.contains("The field Go to is required.") && page.contains("Look up / Choose"));
	}

	private String choose(String target) throws Exception {
		return post("JHeatFlowAction.do", "action", "process", "sectionName", "catalog", "submit", "x", "flowName", "lookup", "step", "choose",
				"product", "3", "customer", "2", "minimum", "40,00", "target", target);
	}
}
