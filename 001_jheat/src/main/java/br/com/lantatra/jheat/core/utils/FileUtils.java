package br.com.lantatra.jheat.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Fills the placeholders of the template files. A placeholder is the literal text of its key; every
 * occurrence is replaced by the literal value, the longest keys first, so that a key that is the prefix
 * of another one doesn't break it.
 */
public class FileUtils {

	private static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * Fills the key in the file itself.
	 */
	public static void putKeyValue(String key, String value, String file) throws IOException {
		putKeyValue(key, value, file, file);
	}

	/**
	 * Writes the source file, with the key filled, to the target file.
	 */
	public static void putKeyValue(String key, String value, String source, String target) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		putStrings(map, source, target);
	}

	/**
	 * Fills the keys of the map in the file itself.
	 */
	public static void putKeyValue(Map map, String file) throws IOException {
		putStrings(map, file, file);
	}

	/**
	 * Writes the source file, with the keys of the map filled, to the target file.
	 */
	public static void putKeyValue(Map map, String source, String target) throws IOException {
		putStrings(map, source, target);
	}

	/**
	 * Writes the source file, with the keys of the map filled, to the target file.
	 */
	public static void putStrings(Map<String, String> map, String source, String target) throws IOException {
		String text = replaceAll(map, source);
		File file = new File(target);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(CHARSET));
	}

	/**
	 * Returns the text of the template with the keys of the map filled; writes nothing.
	 */
	public static String replaceAll(Map<String, String> map, String templateFile) throws IOException {
		String text = new String(Files.readAllBytes(new File(templateFile).toPath()), CHARSET);
		List<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		for (String key : keys) {
			Object value = map.get(key);
			text = StringUtils.replace(text, key, value == null ? "" : value.toString());
		}
		return text;
	}
}
