package shop;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DetailsTest extends ExampleServer {

	/** Calls AjaxLoader.method(args) the way DWR 1's engine.js does; the script that comes back. */
	static String dwr(ExampleServer client, String method, String... args) throws Exception {
		StringBuilder body = new StringBuilder("callCount=1\nc0-scriptName=AjaxLoader\nc0-methodName=" + method + "\nc0-id=1_1\n");
		for (int i = 0; i < args.length; i++)
			body.append("c0-param").append(i).append("=string:").append(URLEncoder.encode(args[i], StandardCharsets.UTF_8).replace("+", "%20")).append('\n');
		return client.send(HttpRequest.newBuilder(URI.create(base + "dwr/exec/AjaxLoader." + method + ".dwr"))
				.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body + "xml=true\n")));
	}

	/** R3: details show the many-to-many and dependent lists; a row's ajax details come over DWR. */
	@Test
	public void detailsAndAjaxDetails() throws Exception {
		login("admin", "admin");
		String page = get("JHeatAction.do?sectionName=catalog&action=details&className=shop.Product&id=3");
		assertTrue(page, page.contains("Six strings") && page.contains(">gift<") && page.contains(">Eve<"));
		assertTrue(page, page.contains("JHeat.ajaxReadDetails('Review',2,'/JHeatAction.do?action=ajaxDetails"));
		String script = dwr(this, "getBody", "viewReview2", "/JHeatAction.do?action=ajaxDetails&sectionName=catalog&className=shop.Review&id=2");
		assertTrue(script, script.contains("viewReview2") && script.contains("Sounds good") && script.contains("_handleResponse"));
	}
}
