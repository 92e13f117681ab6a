package br.com.lantatra.jheat.xml;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.DocumentException;

/**
 * Cria a configuracao do JHeat a partir do recurso jheat.cfg.xml do classpath.
 */
public class ConfigFactory {

	public static final String CONFIGURATION_FILE = "jheat.cfg.xml";

	/**
	 * The file is looked up on the thread's context class loader first, then on the loader of this
	 * class. Each call parses the file again; callers keep the result (the actions in the session).
	 * 
	 * @return the configuration, or null when jheat.cfg.xml is not on the classpath
	 */
	public static JHeatConfiguration getConfiguration() {
		InputStream stream = null;
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		if (contextClassLoader != null) {
			stream = contextClassLoader.getResourceAsStream(CONFIGURATION_FILE);
		}
		if (stream == null) {
			stream = ConfigFactory.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE);
		}
		if (stream == null) {
			return null;
		}
		try {
			return new JHeatConfiguration(XMLValidator.validate(stream));
		}
		catch (DocumentException e) {
			throw new JHeatException("Error of parse in filename: " + CONFIGURATION_FILE + "  Description error: " + e.getMessage(), e);
		}
		finally {
			try {
				stream.close();
			}
			catch (IOException e) {
				// nada a fazer, o documento ja foi lido
			}
		}
	}
}
