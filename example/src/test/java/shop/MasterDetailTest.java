/*
 * Builds a new purchase order with inline items over DWR, then saves the order form and checks its
 * items and total. Every call shares one server session through the client's cookies.
 * loadExistentCollections with id 0 comes first, addObject and removeObject then change the items,
 * and the final save posts only the order fields. ITEMS carries shop_PurchaseOrder as its
 * className, and only the load call turns it into shop.PurchaseOrder.
 */
package shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MasterDetailTest extends ExampleServer {

	private static final String ITEMS = "/JHeatMasterDetailAction.do?sectionName=sales&className=shop_PurchaseOrder&collectionMapping=items&collection=items";

	/** Items added and removed inline are kept in the session and saved with the order; its total is calculated; a refused item shows why. */
	@Test
	public void inlineItemsSavedWithTheOrder() throws Exception {
		login("admin", "admin");
		String form = get("JHeatAction.do?action=insertObject&sectionName=sales&className=shop.PurchaseOrder&id=0");
		DetailsTest.dwr(this, "getBody", "viewitemsPurchaseOrder", ITEMS.replace("shop_", "shop.") + "&action=loadExistentCollections&id=0");
		DetailsTest.dwr(this, "getBody", "viewitemsPurchaseOrder", ITEMS + "&action=addObject&quantity_items=3&unitPrice_items=10,00&product_items=2");
		String script = DetailsTest.dwr(this, "getBody", "viewitemsPurchaseOrder", ITEMS + "&action=addObject&quantity_items=1&unitPrice_items=5,00&product_items=4");
		assertTrue(script, script.contains("Cookbook") && script.contains("Vinyl record"));
		// The quantity is left empty, so the reply must carry the required-field message and must
		// not list Guitar.
		script = DetailsTest.dwr(this, "getBody", "viewitemsPurchaseOrder", ITEMS + "&action=addObject&quantity_items=&unitPrice_items=5,00&product_items=3");
		assertTrue(script, script.contains("The field quantity is required.") && !script.contains("Guitar"));
		// Removing id 2 must drop Vinyl record, which was the second item added.
		script = DetailsTest.dwr(this, "getBody", "viewitemsPurchaseOrder", ITEMS + "&action=removeObject&id=2");
		assertFalse(script, script.contains("Vinyl record"));
		String page = post("JHeatAction.do", "org.apache.struts.taglib.html.TOKEN", CrudSaveTest.token(form), "action", "save", "sectionName", "sales",
				"className", "shop.PurchaseOrder", "id", "", "customer", "2", "customer_name", "Joao Souza", "orderDate", "07/04/2024", "submit", "Finish");
		// After the remove, only the item of 3 at 10,00 remains, so the total is 3 × 10,00 = R$
		// 30,00.
		assertTrue(page, page.contains("Operation completed successfully.") && page.contains("R$ 30,00") && page.contains("Cookbook"));
		assertFalse(page, page.contains("Vinyl record"));
	}
}
