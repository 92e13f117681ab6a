package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.ViewGenerator;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe responsável por gerar as seções da nave.
 */
public class SectionBuilder extends ViewGenerator{
	
	/**
	 * Chave de arquivo para a seção.
	 */
	private final String FILE_KEY_SECTION = "SECTION";

	/**
	 * Chave de arquivo para o corpo do arquivo.
	 */
	private final String FILE_KEY_SEC_BODY = "SEC_BODY";
	
	
	/**
	 * Construtor da classe. 
	 * 
	 * @param con configuração do JHeat.
	 */
	public SectionBuilder(JHeatConfiguration con) {
		super(con);
	}

	
	/**
	 * Constrói a camada de visão das seções.
	 */
	@Override
	protected void buildView() throws Exception {
		buildHomeSections();
	}
	
	/**
	 * Método para montar seções na home.
	 */
	private void buildHomeSections() throws Exception {
		
		Map<String, String> strings = new HashMap<String, String>();
		
		for (Section section : getConfiguration().getSections()) {
			
			// Only top-level sections get their own file; NO_SECTION and subsections are skipped.
			if (Section.NO_SECTION.equals(section)) continue;
			if (section.isSubSection()) continue;
			
			strings.clear();
			strings.put(FILE_KEY_SECTION, buildSectionTitle(section));
			strings.put(FILE_KEY_SEC_BODY, buildSectionBody(section));
			
			// Writes one file per section from the shared Section.jsp template, named after the
			// section.
			FileUtils.putStrings(strings, 
					getFileNameFromTemplate("/view/jsp/sections/" + "Section.jsp"), 
					getFileNameFromTemplate("/view/jsp/sections/" + section.getName() + "Section.jsp"));

		}
		
	}

	/**
	 * Constrói o título da seção.
	 * 
	 * @return título da seção.
	 */
	private String buildSectionTitle(Section section) {
		// The description is appended directly to the display name with no separator.
		StringBuilder builder = new StringBuilder(section.getDisplayName());
		if (section.hasDescription()) {
			builder.append(section.getDescription());
		}
		return builder.toString();
	}

	/**
	 * Constrói o corpo da seção.
	 * 
	 * @return o corpo da seção.
	 */
	private String buildSectionBody(Section section) {
		StringBuilder builder = new StringBuilder("\n<div class=\"panel\">\n<dl>");
		
		for (Sectional sectional : getConfiguration().getSectionals()) {
			for (String sectionName : sectional.getSections()) {
				
				// Read-only ClassMappings never appear in a section body. The reversed
				// isAssignableFrom matches ClassMapping or its supertypes, not subclasses.
				if (sectional.getClass().isAssignableFrom(ClassMapping.class) &&
						((ClassMapping) sectional).getTypeMapping().equals("readonly")) continue;
				// A sectional that lists the same section twice is appended twice.
				if (!section.getName().equals(sectionName)) continue;
				
				// A section with no roles shows the entry as is; otherwise the entry goes through
				// includeRolePermission.
				appendToBody(builder, section.getRoles().isEmpty(), section.getName(), sectional);
			}
		}
		
		builder.append("\n</dl>\n</div>");
		return builder.toString();
	}

	/**
	 * Adiciona ao corpo da home o componente dado, incluindo ou não, dependendo do parâmetro, sua permissão de usuário.
	 * 
	 * @param builder corpo da home.
	 * @param noRoles não possui papéis?
	 * @param sectionName nome da seção.
	 * @param sectional componente proposto.
	 */
	private void appendToBody(StringBuilder builder, 
			boolean noRoles, String sectionName, Sectional sectional) {
		// The section name is joined with "&", so getLink() must already contain a query string.
		String string = "\n<dt><h2><a style=\"cursor:pointer;\" " +
				"onclick=\"location.href='"+sectional.getLink()+"&sectionName="+sectionName+"'\" > "+
				sectional.getDisplayName()+"</a></h2></dt>";
		if (sectional.hasDescription()) {
			string += "\n<dd>"+sectional.getDescription()+"</dd>";
		}
		
		if (noRoles) {
			builder.append(string);
		} else {
			builder.append(includeRolePermission(string, sectional));
		}
	}

	
}
