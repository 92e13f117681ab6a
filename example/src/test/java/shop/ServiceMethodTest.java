/*
 * Runs product methods through the method action: a GET opens a method's page, then a POST of
 * invoke sends the class, id, method name, discriminator and percent. raisePrice takes a percent
 * and its result is shown as the new price. discontinue takes no parameter, so its page asks for
 * confirmation before it runs. The invoke helper always sends a percent field, which is empty when
 * null is passed.
 */
package shop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServiceMethodTest extends ExampleServer {

	/**
	 * Sent as the discriminator of every raisePrice request below.
	 */
	private static final String RAISE = "PC1_527879800";

	/** A method with a parameter opens its form; invoke runs it and the details show its return. */
	@Test
	public void raisePriceShowsTheNewPrice() throws Exception {
		login("admin", "admin");
		String page = get("JHeatMethodAction.do?action=method&sectionName=catalog&className=shop.Product&id=4&method=raisePrice&discriminator=" + RAISE);
		assertTrue(page, page.contains("name=\"percent\""));
		// The expected 27.5 equals 25 raised by 10 percent: 25 + 2.5.
		page = invoke("4", "raisePrice", RAISE, "10");
		assertTrue(page, page.contains("Operation completed successfully."));
		assertTrue(page, page.contains("New price</td><td><span class=\"valuesColumn\">27.5<"));
		assertTrue(invoke("4", "raisePrice", RAISE, "").contains("The field Percent is required."));
		// A percent of only spaces gets the same message as an empty one.
		assertTrue(invoke("4", "raisePrice", RAISE, "  ").contains("The field Percent is required."));
	}

	/** A method without parameters asks for confirmation, then runs. */
	@Test
	public void discontinueAsksFirst() throws Exception {
		login("admin", "admin");
		assertTrue(get("JHeatMethodAction.do?action=method&sectionName=catalog&className=shop.Product&id=2&method=discontinue&discriminator=")
				.contains("Do you confirm this operation?"));
		// Sends an empty discriminator and, through the helper, an empty percent.
		assertTrue(invoke("2", "discontinue", "", null).contains("Operation completed successfully."));
		String page = get("JHeatAction.do?action=details&sectionName=catalog&className=shop.Product&id=2");
		// After discontinue, the stock cell of product 2 must read 0.
		assertTrue(page, page.matches("(?s).*stock:</td>\\s*<td class=\"valuesColumn\" colspan=\"3\">0</td>.*"));
	}

	private String invoke(String id, String method, String discriminator, String percent) throws Exception {
		return post("JHeatMethodAction.do", "action", "invoke", "sectionName", "catalog", "className", "shop.Product", "id", id,
				"method", method, "discriminator", discriminator, "percent", percent == null ? "" : percent);
	}
}
