package br.com.lantatra.jheat.xml;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Le os arquivos XML do JHeat (configuracao, mapeamentos, tags e validadores).
 */
public class XMLValidator {

	/**
	 * A malformed file throws DocumentException. No DTD is bundled, so every attribute the parsers
	 * read unguarded must be written in the file.
	 */
	public static Document validate(InputStream stream) throws DocumentException {
		return new SAXReader().read(stream);
	}
}
