package shop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SectionsTest extends ExampleServer {

	/** After login a section page shows its menu with the sub-section and the section's items. */
	@Test
	public void sectionPageShowsItsMenu() throws Exception {
		assertTrue(login("admin", "admin").contains("Access granted."));
		String page = get("catalog.do?sectionName=catalog");
		assertTrue(page, page.contains("section_catalog_setup"));
		assertTrue(page, page.contains("<ul>\n<li id=\"section_catalog\""));
		assertTrue(page, page.contains("JHeatAction.do?action=list&className=shop.Product&sectionName=catalog"));
	}
}
