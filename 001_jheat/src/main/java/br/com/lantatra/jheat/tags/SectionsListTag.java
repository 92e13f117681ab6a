package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Montagem da listagem de Sectional em uma lista HTML.
 * 
 * SectionsListTag
 * 
 */
public class SectionsListTag extends RolePermission {

	private static final long serialVersionUID = -3480321368747017762L;

	/** Construtor padrao. */
	public SectionsListTag() {}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		// Writes one list item per visible top-level section. Subsections are skipped in
		// appendSection.
		StringBuffer builder = new StringBuffer();

		JHeatConfiguration configuration = getConfiguration();

		if (configuration != null) {
			// Without an authenticator, every section except NO_SECTION is listed. With one, only
			// canSee filters the sections.
			if (configuration.getAuthenticator() == null) {
				for (Section section : configuration.getSections()) {
					if (!Section.NO_SECTION.equals(section))
						appendSection(builder, section);
				}
			} else {
				String[] roles = getSessionRoles();
				for (Section section : getConfiguration().getSections()) {
					if (canSee(section, roles))
						appendSection(builder, section);
				}
			}
		}

		write(builder.toString());

		// Always returns 2, whatever was listed.
		return 2;
	}

	/**
	 * Adiciona uma secao ao StringBuffer.
	 * 
	 * @param builder
	 *            O StringBuffer a ser preenchido.
	 * @param section
	 *            A secao a ser adicionada.
	 */
	protected void appendSection(StringBuffer builder, Section section) {
		if (section.isSubSection()) {
			return;
		}

		builder.append("\n<li id=\"section_").append(section.getName()).append("\" class=\"");
		builder.append(pageTitle(section));
		builder.append("\">");

		builder.append("<a href=\"");
		builder.append(((HttpServletRequest) getRequest()).getContextPath());
		builder.append("/");
		// getDefaultLink also writes the closing quote and '>' of the href, so the span must
		// follow it directly.
		builder.append(getDefaultLink(section));

		String sectionDescription = section.getDisplayName() != null ? section.getDisplayName() : "";

		builder.append("<span>").append(sectionDescription).append("</span>");

		builder.append("</a>");
		builder.append("</li>");
	}

	private String pageTitle(Section section) {
		// The section whose name equals the request attribute "pageTitle" gets the class
		// "selected". When the attribute is not set, no section is selected.
		Object pageTitle = getRequest().getAttribute("pageTitle");
		return pageTitle != null && pageTitle.toString().equals(section.getName()) ? "selected" : "";
	}

	/**
	 * Verifica se o usuario tem as roles necessarias para ver a secao.
	 * 
	 * @param section
	 *            A secao a ser validada.
	 * @param roles
	 *            As roles do usuario logado.
	 * @return Verdadeiro se o usuario tem permissao para a secao.
	 */
	private boolean canSee(Section section, String[] roles) {
		// Without session roles, only sections that need no roles are shown. Unknown role names
		// are skipped, and a role with no sections sees everything.
		if (roles == null)
			return section.getRoles().isEmpty();

		for (String roleName : roles) {
			Role role = getConfiguration().getRole(roleName);
			if (role != null) {
				if (!role.hasSections())
					return true;

				for (String roleSectionName : role.getSections()) {
					if (roleSectionName.equals(section.getName()))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Retorna o Link padrao de uma secao.
	 * 
	 * @param section
	 *            A secao referida.
	 * @return O link padrao da secao.
	 */
	private String getDefaultLink(Section section) {
		StringBuilder builder = new StringBuilder();

		Collection<ClassMapping> mappings = getConfiguration().getClassMappings().values();

		// Caso haja um default target, o hyperLink retornara ao Sectional
		// especificado por esse default target (caso contrario, apontara para a
		// acao da propria secao).
		String defaultTarget = section.getDefaultTarget();

		// The default target is matched by name against class mappings, then flows, reports and
		// class reports. "&sectionName=" is appended to that sectional's link. An unmatched target
		// yields an empty link.
		if (defaultTarget != null && !defaultTarget.equals("")) {
			Sectional sectional = null;

			for (ClassMapping klass : mappings) {
				if (defaultTarget.equals(klass.getName())) {
					sectional = klass;
					break;
				}
			}

			if (sectional == null)
				sectional = getConfiguration().getFlow(defaultTarget);

			if (sectional == null)
				sectional = getConfiguration().getReport(defaultTarget);

			if (sectional == null)
				sectional = getConfiguration().getClassReport(defaultTarget);

			if (sectional != null) {
				builder.append(sectional.getLink());
				builder.append("&sectionName=").append(section.getName()).append("\">");

				return builder.toString();
			}

			return "\">";
		}

		// For example, section "cadastro" gives cadastro.do?sectionName=cadastro followed by the
		// closing quote and '>'.
		builder.append(section.getName());
		builder.append(".do").append("?").append("sectionName")
				.append("=").append(section.getName()).append(
						"\">");

		return builder.toString();
	}

}
