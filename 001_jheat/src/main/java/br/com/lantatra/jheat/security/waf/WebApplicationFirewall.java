package br.com.lantatra.jheat.security.waf;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApplicationFirewall {
	
	public static final String xmlFileName = "C:\\regras.xml";
			
	private static List<Pattern> patterns;
	private static List<Rule> rules;
	
	public static void filtrar(String conteudo) throws Exception{
		Matcher matcher;

		for (int i=0; i<patterns.size(); i++){
		
			Pattern p = patterns.get(i);
			
			matcher = p.matcher(conteudo.toLowerCase());
			if (matcher.find()){
				throw new  java.lang.SecurityException(rules.get(i).getException());
			}
			
			
		}
		
	}
}
