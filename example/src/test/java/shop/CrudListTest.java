/*
 * Drives the product list page as a logged-in admin and checks its formatted columns and its
 * search filters, then the purchase order and promotion lists. The search helper posts the list
 * action with the catalog section and product class as its first six fields, then appends the
 * filters, so every search starts from the same class and section. The login comes first because
 * the client's cookies carry the session that every later request reuses.
 */
package shop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrudListTest extends ExampleServer {

	private String search(String... filters) throws Exception {
		// The first six slots hold the fixed name/value pairs and the rest hold the filters. For
		// example, the name search passes six strings, so the array holds twelve, which post reads
		// as six pairs.
		String[] fields = new String[6 + filters.length];
		System.arraycopy(new String[] { "action", "list", "sectionName", "catalog", "className", "shop.Product" }, 0, fields, 0, 6);
		System.arraycopy(filters, 0, fields, 6, filters.length);
		return post("JHeatDependentAction.do", fields);
	}

	/** The lists show their rows through the money, date, decimal, percentage, month/year, time and timestamp wrappers, and each kind of filter narrows it. */
	@Test
	public void listAndSearchFilters() throws Exception {
		login("admin", "admin");
		String page = get("JHeatAction.do?action=list&className=shop.Product&sectionName=catalog");
		assertTrue(page, page.contains("R$\u00a030,00") && page.contains("10/02/2024") && page.contains("Vinyl record"));
		// Category and status are sent as -1 whenever they are not the field under test, and the
		// name filter alone is expected to drop Cookbook.
		page = search("name", "Guit", "category", "-1", "status", "-1");
		assertTrue(page, page.contains(">Guitar<") && !page.contains(">Cookbook<"));
		// price and second_price bound a range, written in the comma-decimal form of the money
		// column. Java Handbook must fall inside the range, while Guitar and Vinyl record fall
		// outside it.
		page = search("price", "26,00", "second_price", "100,00", "category", "-1", "status", "-1");
		assertTrue(page, page.contains(">Java Handbook<") && !page.contains(">Guitar<") && !page.contains(">Vinyl record<"));
		page = search("category", "2", "status", "-1");
		assertTrue(page, page.contains(">Vinyl record<") && !page.contains(">Java Handbook<"));
		page = search("category", "-1", "status", "OUT_OF_STOCK");
		assertTrue(page, page.contains(">Vinyl record<") && !page.contains(">Guitar<"));
		page = get("JHeatAction.do?action=list&className=shop.PurchaseOrder&sectionName=sales");
		assertTrue(page, page.contains("new AjaxJspTag.Autocomplete") && page.contains(">Maria Silva<"));
		page = get("JHeatAction.do?action=list&className=shop.Promotion&sectionName=catalog");
		// The class [.,] accepts either decimal separator for the decimal and percentage cells,
		// and (?s) lets .* cross the page's line breaks.
		assertTrue(page, page.matches("(?s).*>1234[.,]50<.*>12[.,]50 %<.*") && page.contains(">03/2024<") && page.contains(">08:30:00<")
				&& page.contains(">10/02/2024 14:05:30<"));
	}
}
