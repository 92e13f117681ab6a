/*
 * Runs the catalog class report as an admin and checks its grouping by category and its summary
 * lines. It then follows one product's details link, reruns the report with a name filter that
 * drops a whole category, and asks for an unknown report.
 */
package shop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassReportTest extends ExampleServer {

	/** The class report lists the products by category with its summaries; the name filter narrows both. */
	@Test
	public void classReportGroupsFiltersAndSums() throws Exception {
		login("admin", "admin");
		String page = get("ClassReportAction.do?action=start&classReportName=catalogReport&sectionName=reports");
		assertTrue(page, page.contains("Category: Books") && page.contains("Category: Music"));
		// The summaries are printed with a comma as the decimal separator.
		assertTrue(page, page.contains("Total price:</strong> 450,5") && page.contains("Average stock:</strong> 4,75"));
		// This takes the href of the Cookbook row's details link and follows it.
		page = get(page.replaceAll("(?s).*href=\"(JHeatAction.do\\?action=details[^\"]*)\">Cookbook<.*", "$1"));
		assertTrue(page, page.contains("Recipes"));
		page = post("ClassReportAction.do", "action", "start", "sectionName", "reports", "classReportName", "catalogReport", "name", "oo");
		assertTrue(page, page.contains("Total price:</strong> 75,5") && !page.contains("Category: Music"));
		// An unknown report name gives the service error message.
		page = get("ClassReportAction.do?action=start&classReportName=nope&sectionName=reports");
		assertTrue(page, page.contains("The service could not be run."));
	}
}
