package shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * R18 at login: the fingerprint check of the example's login (users with an enrolled fingerprint only: guard), driven
 * with the requests its page sends (DWR pre-condition, the modal page, the page's post of the applet's fields).
 */
public class BiometricLoginTest extends ExampleServer {

	/** The template the reader stand-in makes of src/test/resources/finger.png, as the applet writes it; guard's in import.sql. */
	static final String TEMPLATE = "66;-52;65;62;-123;-28;-9;13;-28;-43;-72;-13;46;26;104;93;-25;103;-118;86;-17;33;-9;85;-72;17;-33;-44;46;126;37;41;";

	private static final String USER = "&triesRtt=&login=guard&password=guard";

	/** What the login form's popupModalBiometric asks DWR's AjaxLoader.isCalledBiometric. */
	private String preCondition(String user) throws Exception {
		get("Home.do");
		String body = "callCount=1\nc0-scriptName=AjaxLoader\nc0-methodName=isCalledBiometric\nc0-id=1_1\nc0-param0=string:"
				+ URLEncoder.encode("/JHeatBiometricAction.do?action=preCondition&triesRtt=&login=" + user + "&password=" + user, StandardCharsets.UTF_8)
				+ "\nxml=true\n";
		return send(HttpRequest.newBuilder(URI.create(base + "dwr/exec/AjaxLoader.isCalledBiometric.dwr"))
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	private String scan(String template) throws Exception {
		return post("JHeatBiometricAction.do", "action", "authentic", "sectionName", "", "triesRtt", "", "login", "guard",
				"password", "guard", "fingerprint", template, "fingerprintquality", "2");
	}

	@Test
	public void enrolledUserLogsInWithTheFingerprint() throws Exception {
		assertTrue(preCondition("guard").contains("s0=true"));
		String page = get("JHeatBiometricAction.do?action=load" + USER);
		assertTrue(page, page.contains("name=\"biometricfingerprint\"") && page.contains("name=\"login\" value=\"guard\""));
		assertTrue(scan(TEMPLATE).contains("Access granted."));
	}

	/** A user without a fingerprint is not asked; a wrong read asks again until the tries limit (3), then refuses. */
	@Test
	public void wrongFingerprintIsRefusedAtTheTriesLimit() throws Exception {
		assertTrue(new BiometricLoginTest().preCondition("admin").contains("s0=false"));
		preCondition("guard");
		assertTrue(scan("1;2;3;").contains("popupModalBiometric();\n"));
		assertTrue(get("JHeatBiometricAction.do?action=load" + USER).contains("Try again"));
		scan("");
		String page = scan(TEMPLATE.replace("66;", "67;"));
		assertTrue(page, page.contains("Fingerprint does not match"));
		assertFalse(page.contains("Access granted."));
		assertFalse(get("JHeatBiometricAction.do?action=load" + USER).contains("Try again"));
	}
}
