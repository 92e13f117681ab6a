/*
 * Exercises collection widgets in two flows over HTTP. In the new-tags flow, tags are added to a
 * list, one is deleted, the list is refreshed, and the step saves the rest through Widgets.tags.
 * In the basket flow, order items are added, flagged as gifts, one is removed, and the step checks
 * the quantities through Widgets.fill. Each request acts on the collection the previous one left,
 * so their order matters. The fill and submit helpers post the step itself.
 */
package shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollectionWidgetsTest extends ExampleServer {

	/**
	 * This is the prefix for actions on the tags step's added collection; each call appends the
	 * action name.
	 */
	private static final String FLOW = "JHeatFlowAction.do?sectionName=catalog&flowName=newTags&step=tags&collection=added&action=";

	/** Insert: tags typed in are listed by jheat:mapControl, one is deleted, the list is refreshed, and the step saves the rest. */
	@Test
	public void insertAddsDeletesAndSaves() throws Exception {
		login("admin", "admin");
		// The committed step needs the token from the start page, which is kept for the final
		// submit.
		String token = get("JHeatFlowAction.do?action=start&flowName=newTags&sectionName=catalog").replaceAll("(?s).*TOKEN\" value=\"(\\w+)\".*", "$1");
		get(FLOW + "addObject&className_added=shop.Tag&name_added=blue");
		String page = get(FLOW + "addObject&className_added=shop.Tag&name_added=red");
		assertTrue(page, page.contains(">blue<") && page.contains("collection=added&id=2"));
		// An empty name adds no third item, so no link with id=3 appears.
		assertFalse(get(FLOW + "addObject&className_added=shop.Tag&name_added=").contains("id=3"));
		// Item ids follow the order of adding, so id 1 is the first tag added.
		page = get(FLOW + "deleteObject&id=1");
		assertTrue(page, !page.contains(">blue<") && page.contains(">red<"));
		assertTrue(get(FLOW + "refreshObjects").contains(">red<"));
		get("JHeatFlowAction.do?action=selectObject&op=5&paramName=category&ids=2");
		// Category 2 was picked just before, and Widgets.tags saves each remaining tag. As a
		// result, only the kept tag reaches the Tag list.
		assertTrue(submit(token, "2").contains("New tags / Done"));
		page = get("JHeatAction.do?action=list&className=shop.Tag&sectionName=catalog_setup");
		assertTrue(page, page.contains("red") && !page.contains("blue"));
	}

	/** RadioGroup and Insert: with no tag typed in and no category picked, the step names both required fields. */
	@Test
	public void requiredInsertAndRadioGroup() throws Exception {
		login("admin", "admin");
		String page = get("JHeatFlowAction.do?action=start&flowName=newTags&sectionName=catalog");
		// The start page renders the category radio group, including the option with value 2.
		assertTrue(page.contains("name=\"category\" id=\"category\" value=\"2\""));
		page = submit(page.replaceAll("(?s).*TOKEN\" value=\"(\\w+)\".*", "$1"), "");
		assertTrue(page, page.contains("The field New tags is required.") && page.contains("The field Category is required."));
	}

	/** UpdateInsert: order items go into the basket, all are marked as gifts then one is not, one is removed, and the step checks the stock. */
	@Test
	public void updateInsertInTheBasket() throws Exception {
		login("admin", "admin");
		get("JHeatFlowAction.do?action=start&flowName=basket&sectionName=sales");
		String items = "JHeatFlowAction.do?sectionName=sales&flowName=basket&step=fill&collection=items&updateParam=basket&action=";
		get(items + "fillCollectionUpdate");
		get(items + "updateCollection&className_items=shop.OrderItem&product_items=1&quantity_items=2&unitPrice_items=45,50");
		String page = get(items + "updateCollection&className_items=shop.OrderItem&product_items=3&quantity_items=1&unitPrice_items=350,00");
		assertTrue(page, page.contains("Java Handbook") && page.contains("Guitar"));
		// A row without a product is not added, so no third item link appears.
		assertFalse(get(items + "updateCollection&className_items=shop.OrderItem&product_items=&quantity_items=1").contains("&id=3&"));
		get("JHeatFlowAction.do?action=ckeckAlltObjects&collection=items&idUpdateParam=basket&propertyName=gift&value=true&id=0&count=");
		get("JHeatFlowAction.do?action=ckeckAlltObjects&collection=items&idUpdateParam=basket&propertyName=gift&value=false&id=1&count=");
		page = get(items + "fillCollectionUpdate");
		// After the two gift calls, the first item must show false checked and the second true
		// checked.
		assertTrue(page, page.matches("(?s).*value=\"false\" id=\"gift_1_false\"[^>]*checked.*value=\"true\" id=\"gift_2\"[^>]*checked.*"));
		page = get(items + "removeObjectCollection&methodName=removeItem&id=1&count=");
		assertTrue(page, !page.contains("Java Handbook") && page.contains("Guitar"));
		// Guitar's stock is 2, so Widgets.fill throws its stock message for a quantity of 3 and
		// lets 2 pass to the done step.
		assertTrue(fill("3").contains("Only 2 of Guitar in stock"));
		assertTrue(fill("2").contains("Basket / Done"));
	}

	/**
	 * Posts the fill step with quantity_1 as the quantity of the basket's remaining item.
	 */
	private String fill(String quantity) throws Exception {
		return post("JHeatFlowAction.do", "action", "process", "sectionName", "sales", "submit", "x", "flowName", "basket", "step", "fill",
				"updateParam", "basket", "quantity_1", quantity);
	}

	/**
	 * Posts the tags step with the flow's token and a category id; an empty id means no category
	 * was picked.
	 */
	private String submit(String token, String category) throws Exception {
		return post("JHeatFlowAction.do", "action", "process", "sectionName", "catalog", "submit", "x", "flowName", "newTags", "step", "tags",
				"org.apache.struts.taglib.html.TOKEN", token, "category", category);
	}
}
