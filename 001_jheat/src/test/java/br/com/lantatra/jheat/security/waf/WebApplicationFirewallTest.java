package br.com.lantatra.jheat.security.waf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class WebApplicationFirewallTest {

	/**
	 * The rules come from the file the class names: content matching a rule is refused with that rule's
	 * message, other content passes.
	 */
	@Test
	public void filtersWithTheRulesOfItsFile() throws Exception {
		File file = new File(WebApplicationFirewall.xmlFileName);
		FileWriter writer = new FileWriter(file);
		writer.write("<rules><rule pattern=\"&lt;script\" exception=\"Script injection\"/>"
				+ "<rule pattern=\"' *or +'1' *= *'1\" exception=\"SQL injection\"/></rules>");
		writer.close();
		try {
			WebApplicationFirewall.filtrar("A plain <b>comment</b>");
			try {
				WebApplicationFirewall.filtrar("x' OR '1'='1");
				fail();
			} catch (SecurityException e) {
				assertEquals("SQL injection", e.getMessage());
			}
			try {
				WebApplicationFirewall.filtrar("<SCRIPT>alert(1)</SCRIPT>");
				fail();
			} catch (SecurityException e) {
				assertEquals("Script injection", e.getMessage());
			}
		} finally {
			file.delete();
		}
	}
}
