package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

public class SecurityTest extends ExampleServer {

	private static final String PRODUCTS = "JHeatAction.do?action=list&className=shop.Product&sectionName=catalog";
	private static final String NEW_PRODUCT = "JHeatAction.do?action=insertObject&className=shop.Product&sectionName=catalog";

	/** Where a GET is redirected to, or null. */
	private String redirect(String path) throws Exception {
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
				HttpResponse.BodyHandlers.ofString());
		return response.headers().firstValue("Location").orElse(null);
	}

	/** A clerk sees no setup sub-section and no insert or edit links, a write action sends him to 403, and after logout even the list does. */
	@Test
	public void clerkIsKeptToHisRole() throws Exception {
		assertTrue(login("clerk", "clerk").contains("Access granted."));
		assertFalse(get("catalog.do?sectionName=catalog").contains("section_catalog_setup"));
		String list = get(PRODUCTS);
		assertTrue(list, list.contains("action=details") && !list.contains("action=insertObject") && !list.contains("action=updateObject"));
		assertTrue(redirect(NEW_PRODUCT).endsWith("/403Error.do"));
		assertTrue(get("403Error.do").contains("Access denied."));

		assertTrue(get("JHeatAuthenticatorAction.do?action=exit").contains("You have logged out."));
		assertTrue(redirect(PRODUCTS).endsWith("/403Error.do"));
	}

	/** A first request with no session, straight to a list, gets no rows. */
	@Test
	public void noSessionNoList() throws Exception {
		String list = get(PRODUCTS);
		assertTrue(list, list.contains("Your session has expired.") && !list.contains("Java Handbook"));
	}

	/** A record's file is read by class and id only with a right to read it: a visitor who has not logged in goes to 403. */
	@Test
	public void noLoginNoDownload() throws Exception {
		get("Home.do");
		assertTrue(redirect("JHeatAction.do?action=download&sectionName=catalog&className=shop.Product&id=4&propertyName=photo")
				.endsWith("/403Error.do"));
	}

	/** The admin may insert. */
	@Test
	public void adminMayWrite() throws Exception {
		login("admin", "admin");
		assertEquals(null, redirect(NEW_PRODUCT));
		assertTrue(get(PRODUCTS).contains("action=insertObject"));
	}

	/** After three failed tries the form shows the captcha, and then the right password alone no longer logs in. */
	@Test
	public void captchaAfterFailedTries() throws Exception {
		get("Home.do");
		String page = "";
		for (int tries = 0; tries < 3; tries++) {
			assertFalse(page, page.contains("jcaptcha"));
			page = post("JHeatAuthenticatorAction.do", "action", "authentic", "triesRtt", "" + tries, "login", "admin", "password", "x", "submit", "x");
			assertTrue(page, page.contains("Access denied."));
		}
		assertTrue(page, page.contains("<img src=\"jcaptcha.do\""));
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(URI.create(base + "jcaptcha.do")).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/jpeg", image.headers().firstValue("Content-Type").get());
		assertTrue(image.body().length > 1000);

		page = post("JHeatAuthenticatorAction.do", "action", "authentic", "triesRtt", "3", "login", "admin", "password", "admin",
				"jcaptcha_response", "wrong", "submit", "x");
		assertTrue(page, page.contains("The text typed does not match the image.") && !page.contains("Access granted."));
	}
}
