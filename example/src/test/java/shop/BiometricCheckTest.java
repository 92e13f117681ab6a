package shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The fingerprint checks of the example's login (users with an enrolled fingerprint only: guard) and of the
 * checkout's confirm step (customers with one: Maria Silva), driven with the requests their pages send: the DWR
 * pre-condition, the modal page and its post of the fields the applet fills.
 */
public class BiometricCheckTest extends ExampleServer {

	/** The template the reader stand-in makes of src/test/resources/finger.png, as the applet writes it; guard's and Maria's in import.sql. */
	static final String TEMPLATE = "66;-52;65;62;-123;-28;-9;13;-28;-43;-72;-13;46;26;104;93;-25;103;-118;86;-17;33;-9;85;-72;17;-33;-44;46;126;37;41;";

	private static final String GUARD = "&triesRtt=&login=guard&password=guard";

	/** What a form's popupModalBiometric asks DWR's AjaxLoader.isCalledBiometric, at the path the page's script gives DWR's engine, with the form's fields. */
	private String preCondition(String page, String fields) throws Exception {
		String path = page.replaceAll("(?s).*DWREngine._execute\\(contextName\\+'/([^']*)'.*", "$1");
		String body = "callCount=1\nc0-scriptName=AjaxLoader\nc0-methodName=isCalledBiometric\nc0-id=1_1\nc0-param0=string:"
				+ URLEncoder.encode("/JHeatBiometricAction.do?action=preCondition" + fields, StandardCharsets.UTF_8) + "\nxml=true\n";
		return send(HttpRequest.newBuilder(URI.create(base + path + "/exec/AjaxLoader.isCalledBiometric.dwr"))
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/** The login's modal page sent with the applet's read. */
	private String scan(String template) throws Exception {
		return post("JHeatBiometricAction.do", "action", "authentic", "sectionName", "", "triesRtt", "", "login", "guard",
				"password", "guard", "fingerprint", template, "fingerprintquality", "2");
	}

	@Test
	public void enrolledUserLogsInWithTheFingerprint() throws Exception {
		assertTrue(preCondition(get("login.do"), GUARD).contains("s0=true"));
		String page = get("JHeatBiometricAction.do?action=load" + GUARD);
		assertTrue(page, page.contains("name=\"biometricfingerprint\"") && page.contains("name=\"login\" value=\"guard\""));
		assertTrue(scan(TEMPLATE).contains("Access granted."));
	}

	/** A user without a fingerprint is not asked; a wrong read asks again (closing the modal clears its warning) until the tries limit (3), then refuses. */
	@Test
	public void wrongFingerprintIsRefusedAtTheTriesLimit() throws Exception {
		BiometricCheckTest admin = new BiometricCheckTest();
		assertTrue(admin.preCondition(admin.get("login.do"), "&triesRtt=&login=admin&password=admin").contains("s0=false"));
		String login = get("login.do");
		assertTrue(preCondition(login, GUARD).contains("s0=true"));
		assertTrue(scan("1;2;3;").contains("popupModalBiometric();\n"));
		assertTrue(get("JHeatBiometricAction.do?action=load" + GUARD).contains("Try again"));
		get("JHeatBiometricAction.do?action=onClose" + GUARD);
		assertFalse(get("JHeatBiometricAction.do?action=load" + GUARD).contains("Try again"));
		preCondition(login, GUARD);
		scan("");
		String page = scan(TEMPLATE.replace("66;", "67;"));
		assertTrue(page, page.contains("Fingerprint does not match"));
		assertFalse(page.contains("Access granted."));
		assertFalse(get("JHeatBiometricAction.do?action=load" + GUARD).contains("Try again"));
	}

	/** At the checkout's committed confirm step: a wrong read keeps the step, the right one runs it (its token goes along). */
	@Test
	public void confirmStepGoesOnWithTheCustomersFingerprint() throws Exception {
		login("admin", "admin");
		get("JHeatFlowAction.do?action=start&flowName=checkout&sectionName=sales");
		post("JHeatFlowAction.do", "action", "process", "sectionName", "sales", "flowName", "checkout", "step", "chooseCustomer", "customer", "1");
		get("JHeatFlowAction.do?action=selectObject&op=1&paramName=products&ids=1");
		String page = post("JHeatFlowAction.do", "action", "process", "sectionName", "sales", "flowName", "checkout", "step", "chooseProducts",
				"products", "1");
		// popupModalBiometric sends the fields it finds by id.
		String token = page.replaceAll("(?s).*TOKEN\" id=\"[^\"]*\" value=\"(\\w+)\".*", "$1");
		String fields = "&flowName=checkout&step=confirm&org.apache.struts.taglib.html.TOKEN=" + token;
		assertTrue(preCondition(page, fields).contains("s0=true"));
		assertTrue(get("JHeatBiometricAction.do?action=load" + fields).contains("name=\"org.apache.struts.taglib.html.TOKEN\" value=\"" + token));
		String[] form = { "action", "authentic", "sectionName", "sales", "flowName", "checkout", "step", "confirm",
				"org.apache.struts.taglib.html.TOKEN", token, "fingerprintquality", "2", "fingerprint", "1;2;3;" };
		page = post("JHeatBiometricAction.do", form);
		assertTrue(page, page.contains("Checkout / Confirm") && page.contains("popupModalBiometric();\n"));
		form[form.length - 1] = TEMPLATE;
		assertTrue(post("JHeatBiometricAction.do", form).contains("Checkout / Receipt"));
	}
}
