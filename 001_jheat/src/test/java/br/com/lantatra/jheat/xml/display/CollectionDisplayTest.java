package br.com.lantatra.jheat.xml.display;

import static org.junit.Assert.assertTrue;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class CollectionDisplayTest {

	/** A paginated display that holds a nested one still binds each row to the mapValue loop its children read. */
	@Test
	public void nestedDisplayInAPaginatedOne() throws Exception {
		CollectionDisplay orders = new CollectionDisplay(DocumentHelper.parseText("<collection-display name='orders' default-sort='1'"
				+ " page-size='5'><collection-display name='items' default-sort='1'/></collection-display>").getRootElement(), "report", 0);
		StringBuilder html = new StringBuilder();
		orders.appendHTML(html, "result", 2, null, false);
		assertTrue(html.toString(), html.toString().contains("<c:forEach var=\"mapValueorders\" items=\"${report.orders}\" >")
				&& html.toString().contains("name=\"${mapValueorders.items}\""));
	}
}
