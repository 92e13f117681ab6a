package shop;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class AuditLogTest extends ExampleServer {

	/** The example's log: path target/logs, a folder per date, a file per mapping. */
	private final File folder = new File("target/logs", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

	private long size(String file) {
		return new File(folder, file).length();
	}

	/** What was written to the file past the given size. */
	private String since(String file, long size) throws Exception {
		RandomAccessFile in = new RandomAccessFile(new File(folder, file), "r");
		try {
			byte[] text = new byte[(int) (in.length() - size)];
			in.seek(size);
			in.readFully(text);
			return new String(text, "UTF-8");
		} finally {
			in.close();
		}
	}

	/** Login, a class page, a flow's start and logout each write a line with the user's name to their mapping's file. */
	@Test
	public void actionsAreLoggedPerMapping() throws Exception {
		long login = size("authenticator.log"), product = size("Product.log"), checkout = size("checkout.log");
		get("Home.do");
		post("JHeatAuthenticatorAction.do", "action", "authentic", "triesRtt", "", "login", "admin", "password", "x", "submit", "x");
		login("admin", "admin");
		get("JHeatAction.do?action=list&className=shop.Product&sectionName=catalog");
		get("JHeatFlowAction.do?action=start&flowName=checkout&sectionName=sales");
		get("JHeatAuthenticatorAction.do?action=exit");

		String log = since("authenticator.log", login);
		assertTrue(log, log.contains(";LOGIN_ERROR;Authenticator;"));
		assertTrue(log, log.contains(";LOGIN_SUCCESS;Authenticator;Alice Admin;shop.Login;User logged in."));
		assertTrue(log, log.contains(";LOGOUT_SUCCESS;Authenticator;Alice Admin;shop.Login;Logout successful."));
		log = since("Product.log", product);
		assertTrue(log, log.contains(";CRUD_VIEW;Product;Alice Admin;shop.Product;"));
		log = since("checkout.log", checkout);
		assertTrue(log, log.contains(";FLOW_START;checkout;Alice Admin;checkout.chooseCustomer;Flow started"));
	}
}
