/*
 * Walks the checkout and quote flows over HTTP as an admin. Each step is posted through the step
 * builder, and the test checks the page it leads to, the PDF and HTML receipts, and the image the
 * HTML refers to. Within a test the requests run in order, and each relies on the flow state the
 * previous one left. Calls such as selectObject, addItem and external steps go between the posted
 * steps. A third test checks that a required field stops its step and that an unissued token sends
 * a committed step back to the start.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

public class CheckoutFlowTest extends ExampleServer {

	/** The checkout from its start through its steps, widgets and external step to the receipt, a PDF report. */
	@Test
	public void checkoutEndsInThePdfReceipt() throws Exception {
		login("admin", "admin");
		// The start page lists the customers as dropdown options.
		assertTrue(get("JHeatFlowAction.do?action=start&flowName=checkout&sectionName=sales").contains(">Joao Souza</option>"));
		String page = send(step("checkout", "chooseCustomer", "", "customer=2"));
		assertTrue(page, page.contains("Checkout / Products") && page.contains("Java Handbook"));
		// The external step opens its own form off the products step; once executed, the flow is
		// back on the products step.
		assertTrue(get("JHeatFlowAction.do?action=startExternalStep&sectionName=sales&flowName=checkout&step=chooseProducts&externalStep=addNote")
				.contains("name=\"note\""));
		page = post("JHeatFlowAction.do", "action", "executeExternalStep", "sectionName", "sales", "flowName", "checkout", "step", "chooseProducts",
				"externalStep", "addNote", "note", "Gift wrap");
		assertTrue(page, page.contains("Checkout / Products"));
		get("JHeatFlowAction.do?action=selectObject&op=1&paramName=products&ids=1");
		page = get("JHeatFlowAction.do?action=addItem&sectionName=sales&flowName=checkout&step=chooseProducts&collection=extras&extras=3&extras_name=Guitar");
		assertTrue(page, page.contains("name=\"extras\" value=\"3\""));
		// Product 1 was picked with selectObject and extra 3 was added by addItem, so both go
		// along in the step's fields.
		page = send(step("checkout", "chooseProducts", "", "products=1&extras=3"));
		assertTrue(page, page.contains("Checkout / Confirm") && page.contains("joao@example.com"));
		// The confirm step is committed and needs the token from the page. The regex keeps only
		// the word characters of its value.
		String token = page.replaceAll("(?s).*TOKEN\" value=\"(\\w+)\".*", "$1");
		assertTrue(send(step("checkout", "confirm", token, "")).contains("Checkout / Receipt"));
		// The receipt is read as raw bytes because it is a PDF; the test only checks the %PDF
		// header at its start.
		HttpResponse<byte[]> pdf = client.send(step("checkout", "receipt", "", "").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
		assertTrue(new String(pdf.body(), "ISO-8859-1").startsWith("%PDF"));
		assertTrue(send(step("checkout", "finish", "", "")).contains("Operation completed successfully."));
	}

	/** The quote flow ends in the same report as a web page, with the images it refers to. */
	@Test
	public void quoteEndsInAnHtmlReport() throws Exception {
		login("admin", "admin");
		get("JHeatFlowAction.do?action=start&flowName=quote&sectionName=sales");
		send(step("quote", "chooseCustomer", "", "customer=1"));
		get("JHeatFlowAction.do?action=selectObject&op=1&paramName=products&ids=2");
		assertTrue(send(step("quote", "chooseProducts", "", "products=2")).contains("Quote / Quote"));
		String page = send(step("quote", "receipt", "", ""));
		// The HTML report points its images at the image servlet, which is then fetched to check
		// that it serves a GIF.
		assertTrue(page, page.contains("Customer: Maria Silva") && page.contains("Cookbook") && page.contains("src=\"image?image=px\""));
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(URI.create(base + "image?image=px")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/gif", image.headers().firstValue("Content-Type").get());
	}

	/** A required step parameter stops its step; a committed step with a used token restarts the flow. */
	@Test
	public void requiredParamAndUsedToken() throws Exception {
		login("admin", "admin");
		get("JHeatFlowAction.do?action=start&flowName=checkout&sectionName=sales");
		assertTrue(send(step("checkout", "chooseCustomer", "", "customer=")).contains("The field Customer is required."));
		// The value 'used' was never issued as a token, so the committed step is refused and the
		// flow returns to its customer step.
		String page = send(step("checkout", "confirm", "used", ""));
		assertTrue(page, page.contains("This form was already submitted.") && page.contains("Checkout / Customer"));
	}

	/**
	 * Builds a form-encoded POST of the process action. The fields are appended after a trailing
	 * &, so an empty string leaves the body ending in &, and an empty token sends the token field
	 * empty.
	 */
	private HttpRequest.Builder step(String flow, String step, String token, String fields) {
		return HttpRequest.newBuilder(URI.create(base + "JHeatFlowAction.do")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("action=process&sectionName=sales&submit=x&flowName=" + flow + "&step=" + step
						+ "&org.apache.struts.taglib.html.TOKEN=" + token + "&" + fields));
	}
}
