/*
 * Exercises the save action for categories, customers and reviews by reading the Struts
 * transaction token from each form or result page and posting it back with the fields. token pulls
 * the first TOKEN hidden value out of the HTML and fails the test if there is none, and
 * saveCategory posts a full category form with that token. Each test logs in first, so its
 * cookie-held session is the one that issued the tokens. The checks cover validation messages, a
 * resubmitted token adding no second row, an edit replacing the old name, and a dependent record
 * returning to its owner's details.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CrudSaveTest extends ExampleServer {

	static String token(String form) {
		// The capture stops at the next double quote, so it holds exactly the attribute's content.
		Matcher m = Pattern.compile("TOKEN\" value=\"([^\"]*)").matcher(form);
		assertTrue(form, m.find());
		return m.group(1);
	}

	/**
	 * An empty id is sent for a new record, and the listed id is sent for an edit, as the tests
	 * below do.
	 */
	private String saveCategory(String token, String id, String name) throws Exception {
		return post("JHeatAction.do", "org.apache.struts.taglib.html.TOKEN", token, "action", "save", "sectionName", "catalog_setup",
				"className", "shop.Category", "id", id, "name", name, "description", "d", "submit", "Finish");
	}

	/** Insert, a required field left empty, a form posted twice, then edit. */
	@Test
	public void insertValidateAndEdit() throws Exception {
		login("admin", "admin");
		String form = get("JHeatAction.do?action=insertObject&sectionName=catalog_setup&className=shop.Category&id=0");
		// Both id and name are empty, so the page must report the missing name and mark both the
		// field and its label invalid.
		String page = saveCategory(token(form), "", "");
		assertTrue(page, page.contains("The field name is required.") && page.contains("setInvalidFields(['name','name_label'])"));
		// The error page carries a new token, and that single token is reused for the next two
		// posts.
		String token = token(page);
		page = saveCategory(token, "", "Toys");
		assertTrue(page, page.contains("Operation completed successfully.") && page.contains("Toys"));
		// The same post is sent again with the already used token. The count below still expects
		// exactly one Toys row, so this second post must not insert.
		saveCategory(token, "", "Toys");
		page = get("JHeatAction.do?action=list&className=shop.Category&sectionName=catalog_setup");
		// With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is
		// the number of matches. One match gives two pieces, and 2 - 1 = 1.
		assertEquals(page, 1, page.split(">Toys<", -1).length - 1);
		// Takes the id from the href of the link around the Toys text. Inside the href, the HTML
		// writes & as &amp;.
		String id = page.replaceAll("(?s).*className=shop.Category&amp;id=(\\d+)\">Toys<.*", "$1");
		form = get("JHeatAction.do?action=updateObject&sectionName=catalog_setup&className=shop.Category&id=" + id);
		assertTrue(form, form.contains("value=\"Toys\""));
		page = saveCategory(token(form), id, "Games");
		assertTrue(page, page.contains("Games") && !page.contains("Toys"));
	}

	/** A required combo left empty is reported once. */
	@Test
	public void emptyComboReportedOnce() throws Exception {
		login("admin", "admin");
		String form = get("JHeatAction.do?action=insertObject&sectionName=sales&className=shop.Customer&id=0");
		String page = post("JHeatAction.do", "org.apache.struts.taglib.html.TOKEN", token(form), "action", "save", "sectionName", "sales",
				"className", "shop.Customer", "id", "", "name", "Ana", "state", "", "city", "", "payment", "1", "submit", "Finish");
		// Counted the same way as in the test above, the message for the empty State combo must
		// appear exactly once.
		assertEquals(page, 1, page.split("The field State is required.", -1).length - 1);
	}

	/** A review added from its product's details returns there; deleting it from the product's list removes it. */
	@Test
	public void dependentAddAndDelete() throws Exception {
		login("admin", "admin");
		String form = get("JHeatDependentAction.do?action=insertObject&sectionName=catalog&className=shop.Review&ownerPropertyName=product"
				+ "&idOwner=2&ownerClass=shop.Product&ownerCollectionName=reviews");
		// The fields are name/value pairs, so index 1 holds the token and index 21 holds the
		// author's value; the two assignments below replace them.
		String[] fields = { "org.apache.struts.taglib.html.TOKEN", token(form), "action", "save", "sectionName", "catalog", "className",
				"shop.Review", "id", "", "ownerPropertyName", "product", "idOwner", "2", "ownerClass", "shop.Product", "ownerCollectionName",
				"reviews", "product", "2", "author", "", "rating", "3", "comment", "Tasty", "submit", "Finish" };
		String page = post("JHeatDependentAction.do", fields);
		assertTrue(page, page.contains("The field author is required."));
		// The first post was refused, so the new token is taken from its error page and the author
		// is filled in before posting again.
		fields[1] = token(page);
		fields[21] = "Ann";
		page = post("JHeatDependentAction.do", fields);
		assertTrue(page, page.contains("Recipes") && page.contains(">Ann</a>"));
		get("JHeatAction.do?action=delete&className=shop.Product&sectionName=catalog&id=2&collection=reviews&itemClass=shop.Review&itemId=1");
		// The delete just sent names product 2 with item 1, and the details of product 1 must
		// still show Bob afterwards.
		assertTrue(get("JHeatAction.do?action=details&className=shop.Product&sectionName=catalog&id=1").contains(">Bob</a>"));
		// Follows the first delete link on the returned details page, with &amp; turned back into
		// &. The test expects this to remove Ann while the page still shows Recipes.
		Matcher delete = Pattern.compile("JHeatAction.do\\?action=delete[^\"]*itemId=\\d+").matcher(page);
		assertTrue(page, delete.find());
		page = get(delete.group().replace("&amp;", "&"));
		assertFalse(page, page.contains(">Ann</a>"));
		assertTrue(page, page.contains("Recipes"));
	}
}
