/*
 * Loads the configtest configuration and checks what it resolves: the authenticator and its login
 * method, the inherited sections and roles of a class mapping, the rejection of names that point
 * nowhere, and the union and override rules of roles. load puts a context class loader holding
 * only the configtest folder in place around ConfigFactory.getConfiguration. assertRejected
 * validates a minimal configuration built around a body and expects a JHeatException containing
 * the given text. Login and Item are the classes the loaded configuration is checked to map.
 */
package br.com.lantatra.jheat.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConfigurationTest {

	/**
	 * Its two parameters let the test check that only the one named password is marked as a
	 * password.
	 */
	public static class Login {
		public String[] login(String user, String password) {
			return null;
		}
		public String getUser() {
			return null;
		}
	}

	public static class Item {
	}

	/**
	 * Loads configtest/jheat.cfg.xml through ConfigFactory, the folder being the thread's context
	 * class loader as in a web application.
	 */
	private JHeatConfiguration load() throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		URL folder = getClass().getClassLoader().getResource("configtest/");
		// A null parent leaves only the bootstrap loader above the folder, so the test class path
		// cannot supply the configuration.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { folder }, null));
		try {
			return ConfigFactory.getConfiguration();
		} finally {
			thread.setContextClassLoader(old);
		}
	}

	private void assertRejected(String body, String message) throws Exception {
		String xml = "<jheat-configuration application-title='t' application-description='d' application-context='/tmp'>"
				+ body + "</jheat-configuration>";
		try {
			// A JHeatException from validating or building passes when its message holds the text;
			// fail's AssertionError is not caught, so an accepted body fails the test.
			new JHeatConfiguration(XMLValidator.validate(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
			fail("accepted: " + body);
		} catch (JHeatException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void loadsConfigurationWithAuthenticatorAndMappings() throws Exception {
		JHeatConfiguration configuration = load();

		assertEquals("Test", configuration.getApplicationTitle());
		Authenticator authenticator = configuration.getAuthenticator();
		assertEquals(Login.class, authenticator.getKlass());
		assertTrue(authenticator.includeRtt());
		assertEquals(2, authenticator.getTriesRtt());
		assertTrue(authenticator.getSessionProperty("user").isUniqueContext());
		assertEquals("login", authenticator.getMethod().getName());
		assertFalse(authenticator.getMethod().isPassword(authenticator.getMethod().getParam("user")));
		assertTrue(authenticator.getMethod().isPassword(authenticator.getMethod().getParam("password")));

		// Class mappings are keyed by the fully qualified class name.
		ClassMapping item = configuration.getClassMappings().get(Item.class.getName());
		assertEquals(Arrays.asList("sales"), item.getSections());
		// clerk sees section sales, so the mapping of that section inherits it
		assertEquals(Arrays.asList("clerk"), item.getRoles());
	}

	@Test
	public void rejectsUnknownNames() throws Exception {
		// Each body refers to a section, report or default target that the test expects to be
		// absent.
		assertRejected("<include mapping-file='config-test-bad-section.xml'/>", "Not found section nowhere of ClassMapping item");
		assertRejected("<include mapping-file='config-test-bad-report.xml'/>", "Not found report nothing");
		assertRejected("<sections><section name='a' display-name='A' default-target='nothing'/></sections>", "Target nothing don't contain section a");
	}

	@Test
	public void rolesGrantSectionsAndActions() throws Exception {
		JHeatConfiguration configuration = load();

		List<String> names = new ArrayList<String>();
		// Names accumulate in the given list: the trailing comma adds no empty name, and a null
		// string adds nothing.
		Role.parseRoles(configuration, names, "clerk,boss,");
		Role.parseRoles(configuration, names, null);
		assertEquals(Arrays.asList("clerk", "boss"), names);

		Role clerk = configuration.getRole("clerk");
		assertTrue(clerk.hasSections());
		assertTrue(configuration.getSection("sales").hasRole("clerk"));
		// Section stock exists but does not list clerk, so hasRole is false there.
		assertFalse(configuration.getSection("stock").hasRole("clerk"));
		assertFalse(configuration.getRole("boss").hasSections());

		assertTrue(clerk.isValideRole(RoleProcessor.READ));
		assertTrue(clerk.isValideRole(RoleProcessor.UNKNOWN));
		assertFalse(clerk.isValideRole(RoleProcessor.WRITE));
		// the user's role is the union of the roles; write allows insert and update
		Role user = Role.getProcessedRole(configuration, new String[] { "clerk", "boss" });
		assertTrue(user.isValideRole(RoleProcessor.UPDATE));
		assertFalse(user.isValideRole(RoleProcessor.EXEC));
		// the mapping's own clerk role (read, insert) wins over the global one
		ClassMapping item = configuration.getClassMappings().get(Item.class.getName());
		Role inItem = Role.getProcessedRole(configuration, item, Arrays.asList("clerk"));
		assertTrue(inItem.isValideRole(RoleProcessor.INSERT));
		assertFalse(inItem.isValideRole(RoleProcessor.EXEC));
	}
}
