/*
 * Runs the Ant GeneratorTask end to end against the template zip in target. run copies the
 * generator test configuration to a temporary class path folder, with WEBDIR set to a fresh web
 * folder, and runs the task with that folder as the context class loader. One test checks that
 * every page in GENERATED is written with no KEY match left, and that scripts, styles and images
 * equal their zip entries. A second checks that an unknown section stops the build, and a third
 * that a zip without folder entries still expands. The Gen classes are bare fixtures whose method
 * names (raise, pick, note, confirm, total) recur in the expected page names.
 */
package br.com.lantatra.jheat.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;

/**
 * The Ant task expands the template zip and every builder writes its files from the test
 * configuration (src/test/resources/generator).
 */
public class GeneratorTaskTest {

	/** The keys of the templates, which must all be filled. */
	private static final Pattern KEY = Pattern.compile("(?<!:)\\b(APPLICATION_[A-Z]+|SECTION|SEC_BODY|MENU_ITEMS|PAGE_[A-Z]+|CLASS_[A-Z]+"
			+ "|ACTION_MAPPING|TITLE_MENU|LIST_[A-Z_]+|METHODS_OPTIONS|PROPERTY_[A-Z]+|INSERT_BUTTON|ID_TABLE|DEFAULT_[A-Z]+"
			+ "|SERVICE_DETAILS|MANY_TO_MANY_LISTING|DEPENDENT_LISTING|COMMON_BUTTONS|HEADER_LINKS|CANCEL_CLICK|FORM_[A-Z_]+"
			+ "|OWNER_INFORMATION|ENCTYPE|SUBMIT|ATTRIBUTES|CONTENT|TAGLIB_IMPORT|TARGET_BLANK|JS_BUILD_URL_BIOMETRY|JAVA_SCRIPT"
			+ "|STEP_ATTRIBUTES|REPORT_[A-Z]+|PERFORM_BUTTON|SECTIONAL|FUNCTION_SCRIPT|BODY_BIOMETRIC|OTHERS_BUTTONS"
			+ "|FORWARD_[A-Z_]+|SECTION_ACTIONS|GLOBAL_FORWARDS|FILES_PROPERTIES|TILES_DEFINITIONS)\\b"
			+ "|\\$\\{(flowName|step|flowDisplayName|stepDisplayName)\\}");

	/** What each builder writes (".*" stands for a discriminator). */
	private static final String[] GENERATED = { "WEB-INF/web.xml", "index.jsp", "view/templates/mainTemplate/MainTemplate.jsp",
			"view/jsp/sections/salesSection.jsp", "view/jsp/menus/salesMenu.jsp", "view/jsp/menus/MainMenu.jsp",
			"view/jsp/listings/OrderList.jsp", "view/jsp/details/OrderDetails.jsp", "view/jsp/details/LineAjaxDetails.jsp",
			"view/jsp/forms/OrderForm.jsp", "view/jsp/forms/linesOrderMasterDetailForm.jsp", "view/jsp/forms/Orderraise.*ServiceForm.jsp",
			"view/jsp/forms/ConfirmForm.jsp", "WEB-INF/tags/orderCard.tag", "view/jsp/includes/TagLibs.jsp",
			"view/jsp/flows/sellpick.*FlowForm.jsp", "view/jsp/flows/sellnote.*ExternalForm.jsp",
			"biometria/confirmsellorderBioAuthentication.jsp", "view/jsp/reports/total.*ReportForm.jsp",
			"view/jsp/forms/AuthenticatorForm.jsp", "WEB-INF/configs/struts-config.xml", "WEB-INF/configs/tiles-defs.xml" };

	@Test
	public void expandsTheTemplateAndGeneratesEveryPage() throws Exception {
		// Each run gets its own empty web folder, so files left by another test cannot satisfy the
		// checks.
		File web = Files.createTempDirectory("jheat-web").toFile();
		run(web, null, templateZip());

		// An entry may hold a regex part, so find resolves it to a real file; a null result means
		// nothing in that folder matched.
		for (String path : GENERATED) {
			File file = find(web, path);
			assertTrue("not written: " + path, file != null);
			// ConfirmForm.jsp, filled in place as the confirmation page, keeps the two keys of its form tag.
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("ENCTYPE SUBMIT", "");
			// This matcher only builds the failure message from the first leftover key; the
			// assertion uses a fresh matcher, which searches from the start again.
			Matcher matcher = KEY.matcher(text);
			assertFalse(path + " keeps the key " + (matcher.find() ? matcher.group() : ""), KEY.matcher(text).find());
		}
		// The files that no builder fills (scripts, styles, images) are expanded whole.
		try (ZipFile zip = new ZipFile(templateZip())) {
			// Each js, css, png or gif entry must equal, byte for byte, the file at the same
			// relative path under the web folder.
			for (ZipEntry entry : Collections.list(zip.entries()))
				if (entry.getName().matches(".*\\.(js|css|png|gif)"))
					assertArrayEquals(entry.getName(), zip.getInputStream(entry).readAllBytes(),
							Files.readAllBytes(new File(web, entry.getName()).toPath()));
		}
	}

	@Test
	public void stopsOnAnUnknownSection() throws Exception {
		try {
			// The first section="sales" in each copied file becomes section="nowhere", a name the
			// test expects no section to have.
			run(Files.createTempDirectory("jheat-web").toFile(), "section=\"nowhere\"", templateZip());
			// fail throws an AssertionError, not a BuildException, so a build that succeeds
			// escapes the catch and fails the test.
			fail("generated with an unknown section");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nowhere"));
		}
	}

	/** A template zip with no folder entries, as many zip tools write it, expands too. */
	@Test
	public void expandsAZipWithoutFolderEntries() throws Exception {
		File zip = File.createTempFile("template", ".zip");
		// Copies only the file entries of the packed zip, under their names alone, so the copy has
		// no directory entries.
		try (ZipFile in = new ZipFile(templateZip()); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (ZipEntry entry : Collections.list(in.entries()))
				if (!entry.isDirectory()) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					out.write(in.getInputStream(entry).readAllBytes());
				}
		}
		File web = Files.createTempDirectory("jheat-web").toFile();
		run(web, null, zip);
		// jheat.js lies in a folder that has no entry in the copy, so its presence shows the
		// parent folders were created anyway.
		assertTrue(new File(web, "js/jheat.js").exists());
	}

	/**
	 * Precondition: the parent folder of path exists under web. The last path segment is used as a
	 * regex, so .* matches any discriminator and each dot matches any character. The first
	 * matching file in listing order is returned, or null if none matches.
	 */
	private File find(File web, String path) {
		File folder = new File(web, path).getParentFile();
		String name = new File(path).getName();
		for (File file : folder.listFiles())
			if (file.getName().matches(name))
				return file;
		return null;
	}

	/**
	 * Copies the test configuration, with the web folder (and, when given, the Order mapping's
	 * section replaced), to a folder that becomes the context class loader, and runs the task.
	 */
	private void run(File web, String orderSection, File template) throws Exception {
		File classpath = Files.createTempDirectory("jheat-cfg").toFile();
		// The folder holding generator/jheat.cfg.xml on the test class path; every file in it is
		// copied, not only that one.
		File resources = new File(getClass().getClassLoader().getResource("generator/jheat.cfg.xml").toURI()).getParentFile();
		for (File file : resources.listFiles()) {
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("WEBDIR", web.getAbsolutePath());
			// replaceFirst changes only the first occurrence in each file, so any later
			// section="sales" stays.
			if (orderSection != null)
				text = text.replaceFirst("section=\"sales\"", orderSection);
			Files.write(new File(classpath, file.getName()).toPath(), text.getBytes("UTF-8"));
		}
		GeneratorTask task = new GeneratorTask();
		task.setProject(new Project());
		task.setTemplate(template);
		task.setWebDir(web);
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// The old loader stays the parent, so test class path classes and resources remain
		// visible; the finally block restores it for later tests.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { classpath.toURI().toURL() }, old));
		try {
			task.execute();
		} finally {
			thread.setContextClassLoader(old);
		}
	}

	/** The zip the build packs before the tests (target/*-template.zip). */
	private File templateZip() {
		List<File> zips = new ArrayList<File>();
		for (File file : new File("target").listFiles())
			if (file.getName().endsWith("-template.zip"))
				zips.add(file);
		// Exactly one packed template must exist in target, relative to the working directory; a
		// stale second zip fails here.
		assertTrue("no template zip in target", zips.size() == 1);
		return zips.get(0);
	}
}

class GenLogin {
	public String[] login(String user) {
		return null;
	}
	public String getUser() {
		return null;
	}
}

class GenOrder {
	private Long id;
	private String name;
	private Set<GenLine> lines;
	public Long getId() { return id; }
	public String getName() { return name; }
	public Set<GenLine> getLines() { return lines; }
	public void raise(Float percent) {
	}
}

class GenLine {
	private Long id;
	private GenOrder order;
	private Integer quantity;
	public Long getId() { return id; }
	public GenOrder getOrder() { return order; }
	public Integer getQuantity() { return quantity; }
}

class GenSell {
	public GenOrder pick(GenOrder order) {
		return order;
	}
	public void confirm(GenOrder order, byte[] finger) {
	}
	public void note(String text) {
	}
	public Integer total(Float minimum) {
		return 0;
	}
}
