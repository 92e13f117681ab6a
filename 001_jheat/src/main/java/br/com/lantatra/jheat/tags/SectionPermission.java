package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import javax.servlet.jsp.JspException;

/**
 * Ação de verificação da permissão do usuário logado em relação a uma secao especificada.
 * 
 */
@Deprecated
public class SectionPermission extends RolePermission {

	private static final long serialVersionUID = 6251444067702714388L;

	/**
	 * Nome da secao
	 */
	private String sectionName;

	/** Construtor padrao. */
	public SectionPermission() {}

	/**
	 * @return O nome da secao atual.
	 */
	public String getSectionName() {
		return sectionName;
	}

	/**
	 * Especifica o nome da sessao.
	 * 
	 * @param sectionName
	 *            O nome da sessao.
	 */
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		// Returns 2 to show the body and 0 to hide it. Without an authenticator the body is always
		// shown. Without session roles it is always hidden.
		JHeatConfiguration configuration = getConfiguration();
		if (configuration.getAuthenticator() == null)
			return 2;

		String[] roles = getSessionRoles();

		if (roles == null)
			return 0;

		for (String roleName : roles) {
			Role role = configuration.getRole(roleName);
			if (role == null)
				continue;
			// A role with no sections sees every section. Otherwise sectionName must be in its
			// list. Roles are checked in order and the first match grants access.
			if (!role.hasSections())
				return 2;

			for (String roleSectionName : role.getSections()) {
				if (roleSectionName.equals(getSectionName()))
					return 2;
			}
		}

		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see br.com.lantatra.jheat.tags.RolePermission#release()
	 */
	@Override
	public void release() {
		super.release();
		this.sectionName = null;
	}
}
