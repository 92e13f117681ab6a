/*
 * Drives applyTo on promotion 1, whose statuses parameter is an enum list filled over DWR before
 * the method is invoked. The ajax calls add and remove values in the statusescollection list, and
 * the session cookie keeps that list across requests. invoke posts no statuses field, so the
 * statuses the method runs with come only from those earlier calls.
 */
package shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleListTest extends ExampleServer {

	private static final String ITEMS = "/JHeatAction.do?sectionName=catalog&className=shop.Promotion&collection=statuses";

	private String invoke() throws Exception {
		return post("JHeatMethodAction.do", "action", "invoke", "sectionName", "catalog", "id", "1", "method", "applyTo",
				"className", "shop.Promotion", "discriminator", "PC1_879409321", "submit", "Finish");
	}

	/** Values of an enum-combo list are added and removed over ajax (ajaxItems tag) and reach the method; none is an error. */
	@Test
	public void addRemoveAndInvoke() throws Exception {
		login("admin", "admin");
		String form = get("JHeatMethodAction.do?action=method&sectionName=catalog&className=shop.Promotion&method=applyTo"
				+ "&discriminator=PC1_879409321&id=1");
		assertTrue(form, form.contains("action=addSimpleItem") && form.contains("<div id=\"statusescollection\">"));
		// invoke runs twice here, once for the failure text and once for the check. Both runs come
		// before any status is added, so each must report Statuses as required.
		assertTrue(invoke(), invoke().contains("The field Statuses is required."));
		DetailsTest.dwr(this, "getBody", "statusescollection", ITEMS + "&action=addSimpleItem&statuses_displayName=Available&statuses=AVAILABLE");
		String script = DetailsTest.dwr(this, "getBody", "statusescollection",
				ITEMS + "&action=addSimpleItem&statuses_displayName=Discontinued&statuses=DISCONTINUED");
		// After two adds, both values are still listed: Discontinued is shown, AVAILABLE keeps its
		// remove link, and the script has no alert.
		assertTrue(script, script.contains(">Discontinued<") && script.contains("itemValue=AVAILABLE") && !script.contains("alert"));
		script = DetailsTest.dwr(this, "getBody", "statusescollection", ITEMS + "&action=removeSimpleItem&itemValue=AVAILABLE");
		assertFalse(script, script.contains("Available"));
		String page = invoke();
		// Only DISCONTINUED is left after the remove, and the method's result lists exactly that
		// one.
		assertTrue(page, page.contains("SUMMER applies to [DISCONTINUED]"));
	}
}
