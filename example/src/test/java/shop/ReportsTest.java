package shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class ReportsTest extends ExampleServer {

	@Before
	public void logIn() throws Exception {
		login("admin", "admin");
	}

	/** The form runs the report; its collection is paged three a page and its grouped display splits by category. */
	@Test
	public void reportRunsPagesAndGroups() throws Exception {
		String form = get("JHeatReportAction.do?action=start&reportName=productsByCategory&sectionName=reports");
		assertTrue(form, form.contains("name=\"minimum\""));
		String page = post("JHeatReportAction.do", "action", "process", "sectionName", "reports", "reportName", "productsByCategory", "minimum", "0");
		assertTrue(page, page.contains("4 items found, displaying 1 to 3."));
		assertTrue(page, page.contains("<strong>Books</strong>") && page.contains("<strong>Music</strong>"));
		page = get("JHeatReportAction.do?sectionName=reports&action=process&paginatedCollection=products&page=2&reportName=productsByCategory&minimum=0");
		assertTrue(page, page.contains("4 items found, displaying 4 to 4."));
	}

	/** An empty required param stops the run with its message. */
	@Test
	public void emptyRequiredParamIsRefused() throws Exception {
		String page = post("JHeatReportAction.do", "action", "process", "sectionName", "reports", "reportName", "productsByCategory", "minimum", "");
		assertTrue(page, page.contains("The field Minimum price is required."));
		assertFalse(page, page.contains("items found"));
	}

	/** A mistyped number gets its message and the whole form again, with the text as typed. */
	@Test
	public void mistypedNumberRedrawsTheForm() throws Exception {
		String page = post("JHeatReportAction.do", "action", "process", "sectionName", "reports", "reportName", "productsByCategory", "minimum", "1O,00");
		assertTrue(page, page.contains("Invalid value for Minimum price.") && page.contains("value=\"1O,00\"") && page.contains("name=\"reportexecute\""));
	}

	/** The ajax chart report answers with a cewolf image that renders as a PNG. */
	@Test
	public void chartRendersAsPng() throws Exception {
		String page = get("JHeatReportAction.do?action=process&sectionName=reports&reportName=stockChart");
		Matcher src = Pattern.compile("src=\"(cewolf[^\"]+)\"").matcher(page);
		assertTrue(page, src.find());
		byte[] image = client.send(HttpRequest.newBuilder(URI.create(base + src.group(1).replace("&amp;", "&"))).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(image, 4));
	}
}
