/*
 * Checks a product's details page with its many-to-many tags and dependent reviews, the DWR call
 * that loads one review's details, and paging of the reviews list. dwr builds the plain-text body
 * of a single DWR call and is shared with other tests in the package. authors reads the review
 * author names out of a details page in page order. The paging test adds five reviews to product 1
 * through the dependent save, then compares the first page, the second page and a reload of the
 * first page.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DetailsTest extends ExampleServer {

	/** Calls AjaxLoader.method(args) the way DWR 1's engine.js does; the script that comes back. */
	static String dwr(ExampleServer client, String method, String... args) throws Exception {
		// The body makes one call per request: callCount is 1, and every key of that call carries
		// the c0- prefix.
		StringBuilder body = new StringBuilder("callCount=1\nc0-scriptName=AjaxLoader\nc0-methodName=" + method + "\nc0-id=1_1\n");
		// Each argument is sent as a string-typed param numbered from 0. URLEncoder writes a space
		// as +, which is replaced by %20, so a b becomes a%20b.
		for (int i = 0; i < args.length; i++)
			body.append("c0-param").append(i).append("=string:").append(URLEncoder.encode(args[i], StandardCharsets.UTF_8).replace("+", "%20")).append('\n');
		// The body ends with an xml=true line, and the URL path repeats the script and method
		// names.
		return client.send(HttpRequest.newBuilder(URI.create(base + "dwr/exec/AjaxLoader." + method + ".dwr"))
				.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body + "xml=true\n")));
	}

	/** Details show the many-to-many and dependent lists; a row's ajax details come over DWR. */
	@Test
	public void detailsAndAjaxDetails() throws Exception {
		login("admin", "admin");
		String page = get("JHeatAction.do?sectionName=catalog&action=details&className=shop.Product&id=3");
		assertTrue(page, page.contains("Six strings") && page.contains(">gift<") && page.contains(">Eve<"));
		// The review row passes its class name, its id 2 and the ajaxDetails URL, and the DWR call
		// below sends that same URL.
		assertTrue(page, page.contains("JHeat.ajaxReadDetails('Review',2,'/JHeatAction.do?action=ajaxDetails"));
		String script = dwr(this, "getBody", "viewReview2", "/JHeatAction.do?action=ajaxDetails&sectionName=catalog&className=shop.Review&id=2");
		assertTrue(script, script.contains("viewReview2") && script.contains("Sounds good") && script.contains("_handleResponse"));
	}

	/** The authors of the reviews list of a details page, in their order. */
	private static String authors(String page) {
		StringBuilder authors = new StringBuilder();
		// Captures the link text after each ajaxReadDetails('Review', call and stops at the first
		// <, so only the author's name is taken.
		Matcher m = Pattern.compile("ajaxReadDetails\\('Review',[^>]*>([^<]*)</a>").matcher(page);
		while (m.find())
			authors.append(authors.length() == 0 ? "" : " ").append(m.group(1));
		return authors.toString();
	}

	/** Six reviews page in a stable order: page 2 holds the sixth, page 1 shows the same five again. */
	@Test
	public void reviewsPageInAStableOrder() throws Exception {
		login("admin", "admin");
		// Each of the five inserts fetches a new form and posts the token read from it, so every
		// save carries its own token.
		for (String author : new String[] { "r2", "r3", "r4", "r5", "r6" })
			post("JHeatDependentAction.do", "org.apache.struts.taglib.html.TOKEN", CrudSaveTest.token(get("JHeatDependentAction.do?action=insertObject&sectionName=catalog"
					+ "&className=shop.Review&ownerPropertyName=product&idOwner=1&ownerClass=shop.Product&ownerCollectionName=reviews")), "action", "save",
					"sectionName", "catalog", "className", "shop.Review", "id", "", "ownerPropertyName", "product", "idOwner", "1", "ownerClass", "shop.Product",
					"ownerCollectionName", "reviews", "product", "1", "author", author, "rating", "3", "comment", "c", "submit", "Finish");
		String page = get("JHeatAction.do?sectionName=catalog&action=details&className=shop.Product&id=1");
		// Five rows fit on a page, so six reviews show the first five here.
		assertTrue(page, page.contains("6 items found, displaying 1 to 5"));
		assertEquals("Bob r2 r3 r4 r5", authors(page));
		// Finds the link to page 2, whose pager parameter ends in -p; the capture stops at the
		// href's closing quote.
		Matcher next = Pattern.compile("href=\"([^\"]*-p=2[^\"]*)\"").matcher(page);
		assertTrue(page, next.find());
		assertEquals("r6", authors(get("JHeatAction.do" + next.group(1).replace("&amp;", "&"))));
		// Reloading page 1 after visiting page 2 must give the same five names in the same order.
		assertEquals("Bob r2 r3 r4 r5", authors(get("JHeatAction.do?sectionName=catalog&action=details&className=shop.Product&id=1")));
	}
}
