package shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AjaxServletsTest extends ExampleServer {

	/** The order form's customer autocomplete and the customer form's city dropdown that follows the state, from the stored city. */
	@Test
	public void autocompleteAndDependentDropdown() throws Exception {
		login("admin", "admin");
		String page = get("JHeatAction.do?action=updateObject&sectionName=sales&className=shop.Customer&id=1");
		assertTrue(page, page.contains("currentValue=1,") && page.contains("new AjaxJspTag.Select(\n\"/simpleDropdown\""));
		String xml = get("autocomplete?customer.name=Jo&className=shop.PurchaseOrder&isInsert=true&isMasterDetail=false&isCollection=false");
		assertTrue(xml, xml.contains("<name><![CDATA[Joao Souza]]></name><value><![CDATA[2]]></value>") && !xml.contains("Maria"));
		xml = get("simpleDropdown?dependsName=2&dependsSearch=state&dependsType=shop.State&target=name&targetType=shop.City"
				+ "&ownerClass=shop.Customer&property=city&currentValue=&isInsert=false&isMasterDetail=false&isCollection=false");
		assertTrue(xml, xml.contains("Niteroi") && xml.contains("Petropolis") && !xml.contains("Santos"));
	}

	/** AjaxDispatchAction reads a property of a record, through its class mapping or its class alone, for its forward. */
	@Test
	public void dispatchReadsAProperty() throws Exception {
		login("admin", "admin");
		assertTrue(get("AjaxDispatchAction.do?action=dispatchHidden&id=1&class=shop.Product&property=name&foward=value").trim()
				.equals("Java Handbook"));
		assertTrue(get("AjaxDispatchAction.do?action=dispatchHiddenGroup&id=2&class=shop.Customer&property=name&foward=value").trim()
				.equals("Joao Souza"));
		assertFalse(get("AjaxDispatchAction.do?action=dispatchHidden&id=1&class=shop.User&property=login&foward=value").trim()
				.equals("admin"));
	}
}
