/*
 * Ant task that can first unpack a template zip into a web directory and then runs the default
 * Generator's build. execute only extracts when a template is set. extract validates the settings,
 * defaulting webDir to the template's folder and optionally deleting the existing directory, then
 * expands each zip entry under webDir. Generator failures are rethrown as BuildException; main
 * runs just the build step, without extraction.
 */
package br.com.lantatra.jheat.task;

import br.com.lantatra.jheat.core.Generator;
import br.com.lantatra.jheat.exception.JHeatException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.MatchingTask;


public class GeneratorTask extends MatchingTask {
	private File webDir = null;

	private File template = null;

	private boolean drop = false;

	public void setWebDir(File webDir) {
		this.webDir = webDir;
	}

	public void setTemplate(File template) {
		this.template = template;

	}

	public void setDrop(boolean drop) {
		this.drop = drop;
	}

	public void execute() throws BuildException {
		if (this.template != null)
			extract();
		try {
			Generator.getDefaultGenerator().build();
		} catch (JHeatException e) {
			throw new BuildException("Generator failed: " + e.getMessage(), e);
		} catch (Exception e1) {
			throw new BuildException(e1);
		}
	}

	private void extract() {

		// webDir is restored afterwards, so a default picked in validate from the template's
		// parent does not stick to this task instance for later runs.
		File savedDest = webDir;
		try {
			validate();
			extractTemplate();
		} finally {
			webDir = savedDest;
		}
	}

	private void validate() throws BuildException {
		if (this.template == null) {
			throw new BuildException("No template specified", super.location);
		}
		if (!this.template.exists()) {
			throw new BuildException("Template doesn't exist", super.location);
		}
		if (template.isDirectory()) {
			throw new BuildException("Cannot expand a directory", super.location);
		}
		if (this.webDir == null) {
			// With template /build/site.zip and no webDir, webDir becomes /build; that directory
			// holds the template, so the drop check below leaves it alone.
			webDir = new File(template.getParent());
		}
		// With drop set, the whole existing web directory is deleted before expanding, unless it holds the template.
		if ((this.drop == true) && (webDir.exists() == true) && (this.webDir.isDirectory() == true)
				&& !template.getAbsolutePath().startsWith(webDir.getAbsolutePath() + File.separator)) {
			log("Deleting web directory " + this.webDir.getAbsolutePath());
			removeDir(webDir);
		}
	}

	private void extractTemplate() {

		log("Expanding template " + this.template.getAbsolutePath() + " to " + this.webDir.getAbsolutePath());

		FileOutputStream out = null;
		ZipFile zip = null;
		InputStream is = null;
		ZipEntry entry;
		java.io.File filename;

		try {
			zip = new ZipFile(this.template);
			Enumeration<? extends ZipEntry> files = zip.entries();

			while (files.hasMoreElements()) {
				entry = files.nextElement();
				filename = new java.io.File(this.webDir.getAbsolutePath() + File.separator + entry.getName());
				if (entry.isDirectory()) {
					filename.mkdirs();
				} else {
					// Parent folders are created for each file, so a file entry listed before its
					// folder entry still gets written.
					if (filename.getParentFile() != null)
						filename.getParentFile().mkdirs();
					out = new FileOutputStream(filename.getAbsolutePath());
					is = zip.getInputStream(entry);
					// The whole entry is read into memory before writing.
					out.write(is.readAllBytes());
					is.close();
					is = null;
					out.close();
					// Nulling each stream after closing stops the finally block from closing it a
					// second time.
					out = null;
				}
			}
		} catch (Exception e) {
			// Any failure is reported with the task's location, and files already written stay on
			// disk.
			throw new BuildException("Problem expanding template", e, super.location);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ignore) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException ignore) {
				}
			if (zip != null)
				try {
					zip.close();
				} catch (IOException ignore) {
				}
		}
	}

	protected void removeDir(File dir) {
		// File.list returns null when the path is not a readable directory; treating that as empty
		// lets the final delete decide whether to fail.
		String[] list = dir.list();
		File file;

		if (list == null)
			list = new String[0];
		for (int i = 0; i < list.length; i++) {
			String s = list[i];
			file = new File(dir, s);
			if (file.isDirectory()) {
				// Depth-first recursion empties each subdirectory before it is deleted.
				removeDir(file);
			} else {
				if (!file.delete())
					throw new BuildException("Unable to delete file " + file.getAbsolutePath());
			}
		}
		// The first failed delete aborts with BuildException, leaving the tree partly removed.
		if (!dir.delete())
			throw new BuildException("Unable to delete directory " + dir.getAbsolutePath());
	}
	
	/**
	 * Command-line entry that ignores its arguments and only runs the build.
	 */
	public static void main(String[] args) throws Exception {
		try {
			Generator.getDefaultGenerator().build();
		} catch (JHeatException e) {
			throw new BuildException("Generator failed: " + e.getMessage(), e);
		} catch (Exception e1) {
			throw new BuildException(e1);
		}
	}
}
