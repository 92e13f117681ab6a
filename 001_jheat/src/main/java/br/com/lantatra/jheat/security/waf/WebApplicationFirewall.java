/*
 * Rejects text that matches any regular expression from an XML rules file read once from the fixed
 * path xmlFileName. filtrar calls load on first use, then tests the lowercased input against each
 * pattern in turn. On the first match it throws a SecurityException carrying the message of the
 * rule at the same index.
 */
package br.com.lantatra.jheat.security.waf;

import br.com.lantatra.jheat.xml.XMLValidator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class WebApplicationFirewall {
	
	public static final String xmlFileName = "C:\\regras.xml";
			
	private static volatile List<Pattern> patterns;
	private static volatile List<Rule> rules;
	
	public static void filtrar(String conteudo) throws Exception{
		Matcher matcher;
		if (patterns == null)
			load();

		for (int i=0; i<patterns.size(); i++){
		
			Pattern p = patterns.get(i);
			
			// Input is lowercased but patterns are compiled without flags, so rule patterns must
			// be written in lowercase to match.
			matcher = p.matcher(conteudo.toLowerCase());
			if (matcher.find()){
				throw new  java.lang.SecurityException(rules.get(i).getException());
			}
			
			
		}
		
	}

	/**
	 * Reads the rules of the file xmlFileName: a root element holding &lt;rule pattern exception/&gt;.
	 */
	private static synchronized void load() throws Exception {
		// Checked again inside the lock so only the first of several concurrent callers reads the
		// file.
		if (patterns != null)
			return;
		List<Pattern> newPatterns = new ArrayList<Pattern>();
		List<Rule> newRules = new ArrayList<Rule>();
		InputStream stream = new FileInputStream(xmlFileName);
		try {
			for (Object element : XMLValidator.validate(stream).getRootElement().elements("rule")) {
				Rule rule = new Rule((Element) element);
				newRules.add(rule);
				newPatterns.add(Pattern.compile(rule.getPattern()));
			}
		} finally {
			stream.close();
		}
		// Both lists are filled in the same loop, so index i matches in each; rules is published
		// before patterns, and since filtrar only tests patterns for null, rules is already set
		// once patterns is seen.
		rules = newRules;
		patterns = newPatterns;
	}
}
