package br.com.lantatra.jheat.webcontent.biometry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the fingerprint SDK's native libraries on this machine and reads its licence data. Both
 * live in LIBS_DIR: the libraries are unpacked there from the zip the SDK ships, and the licence
 * is the file LICENSE_FILE there, with the keys hardwareKey and productKey.
 */
public class GriauleInstaller {

	public static final File LIBS_DIR = new File(System.getProperty("user.home"), ".grfinger");

	public static final String LICENSE_FILE = "license.properties";

	private static boolean installed;

	/**
	 * Unpacks the zip into LIBS_DIR and loads every native library of this platform in it, once
	 * per JVM. A null zip (none on the classpath) has nothing to install; a zip without a library
	 * for this platform throws UnsupportedOperationException.
	 */
	public static synchronized void install(URL zip) throws IOException {
		if (installed || zip == null) {
			return;
		}
		String libraryName = System.mapLibraryName("");
		String extension = libraryName.substring(libraryName.lastIndexOf('.'));
		boolean loaded = false;
		ZipInputStream in = new ZipInputStream(zip.openStream());
		try {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}
				File file = new File(LIBS_DIR, entry.getName());
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
				if (file.getName().endsWith(extension)) {
					System.load(file.getAbsolutePath());
					loaded = true;
				}
			}
		} finally {
			in.close();
		}
		if (!loaded) {
			throw new UnsupportedOperationException("No fingerprint SDK library for " + System.getProperty("os.name"));
		}
		installed = true;
	}

	/**
	 * Index 0 is the hardware key and index 1 the product key.
	 */
	public static String[] extractHardwareAndProductKey() throws FileNotFoundException, IOException {
		Properties license = new Properties();
		InputStream in = new FileInputStream(new File(LIBS_DIR, LICENSE_FILE));
		try {
			license.load(in);
		} finally {
			in.close();
		}
		return new String[] { license.getProperty("hardwareKey"), license.getProperty("productKey") };
	}

}
