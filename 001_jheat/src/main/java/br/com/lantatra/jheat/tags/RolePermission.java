package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

/**
 * Ação de verificação da permissão do usuário logado em relação a uma ação.
 * 
 */
public class RolePermission extends JHeatTag {

	private static final long serialVersionUID = 6251444067702714388L;

	/**
	 * ACCESS_DENIED is 0, the same value as Tag.SKIP_BODY, so a denied check hides the tag body.
	 */
	private static final int ACCESS_GRANTED = 2;

	private static final int ACCESS_DENIED = 0;

	/**
	 * Roles específicas
	 */
	private String roles;

	/**
	 * Nome da ação da rota
	 */
	private String roleAction;
	
	/**
	 * Nome do sectional 
	 */
	private String sectional;

	/** Construtor padrao. */
	public RolePermission() {
		
	}

	/**
	 * @return As roles especificadas.
	 */
	public String getRoles() {
		return roles;
	}

	/**
	 * Especifica as roles.
	 * 
	 * @param roles
	 *            As roles a serem especificadas.
	 */
	public void setRoles(String roles) {
		this.roles = roles;
	}

	/**
	 * @return A roleAction especificada.
	 */
	public String getRoleAction() {
		return roleAction;
	}

	/**
	 * Especifica a roleAction.
	 * 
	 * @param roleAction
	 *            A roleAction a ser especificada.
	 */
	public void setRoleAction(String roleAction) {
		this.roleAction = roleAction;
	}
	
	/**
	 * @return the sectional
	 */
	public String getSectional() {
		return sectional;
	}

	/**
	 * @param sectional the sectional to set
	 */
	public void setSectional(String sectional) {
		this.sectional = sectional;
	}

	/**
	 * Obtem as roles específicas.
	 * 
	 * @return As roles específicas.
	 */
	protected List<String> getSpecificRoles() {
		List<String> specificRoles = new ArrayList<String>();
		// Role.parseRoles fills the list from the "roles" attribute. An empty list means the tag
		// names no specific roles.
		Role.parseRoles(getConfiguration(), specificRoles, roles);
		return specificRoles;
	}

	/**
	 * Obtem as roles obtidas a partir da session.
	 * 
	 * @return Roles do usuário.
	 */
	protected String[] getSessionRoles() {
		// The logged-in user's role names. This is null when the session has none.
		return (String[]) getSession().getAttribute("roles");
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		// Checks run in this order: no authenticator grants access; a section with no roles grants
		// access; otherwise only session roles that the current section allows are counted.
		JHeatConfiguration configuration = getConfiguration();

		// Caso não exista um autenticador não tem necessidade de verificar as
		// permissões, ou seja, tudo terá permissão.
		if (configuration.getAuthenticator() == null) {
			return ACCESS_GRANTED;
		}

		String sectionName = (String) getSession().getAttribute("sectionName");
		Section section = null;
		if (sectionName != null) {
			section = configuration.getSection(sectionName);

			//Secao sem roles, nao tem o que validar, retorna true.
			if(section.getRoles().isEmpty()){
				return ACCESS_GRANTED;
			}
		}

		List<String> loginRoles = new ArrayList<String>();
		String[] sessionRoles = getSessionRoles();
		if (sessionRoles != null) {
			loginRoles = Arrays.asList(sessionRoles);
		}
		
		Sectional sectional = getSectional(this.sectional, configuration);
		
		List<String> specificRolesList = getSpecificRoles();
		List<String> roles = new ArrayList<String>();

		// With no "sectionName" in the session, section stays null and roles stays empty, so both
		// branches below deny.
		if (section != null) {
			for (String role : loginRoles) {
				if (section.hasRole(role)) {
					roles.add(role);
				}
			}
		}

		if (specificRolesList.isEmpty()) {
			// Caso especifico, verificando se a Role de usuario tem permissao
			// para este metodo.
			boolean hasPermission = false;
			if(roles == null || (roles.isEmpty())) {
				return ACCESS_DENIED;
			} else {
				// roleAction may list several comma-separated actions. UNKNOWN grants access at
				// once, an unrecognised action throws, and the first action the processed role
				// allows grants access.
				List<String> roleActions = getSeparatedRoleAction(getRoleAction());
				
				for (String roleAction : roleActions) {
					RoleProcessor roleProcessor = RoleProcessor.getRoleProcessor(roleAction);

					if (roleProcessor == null) {
						throw new JspException("Don't found definition of RoleProcessor for roleAction '"
								+ getRoleAction() + "'.");
					} else if (roleProcessor.equals(RoleProcessor.UNKNOWN)) {
						return ACCESS_GRANTED;
					}
					
					// sectional is null here when the attribute is unset or matches no flow,
					// report or class mapping.
					Role role = Role.getProcessedRole(configuration, sectional, roles);
					
					hasPermission = role.isValideRole(roleProcessor);
					
					if (hasPermission)
						break;
				}
				
				return hasPermission ? ACCESS_GRANTED : ACCESS_DENIED;
			}
		} else {
			// Verificando se a Role de usuario de acordo com as Roles
			// especificas (existe nos argumentos especificos).
			boolean hasPermission = false;
			boolean hasRole = false;

			// At least one of the section-allowed roles must also be among the specific roles.
			for (String sessionRole : roles) {
				if (specificRolesList.contains(sessionRole)) {
					hasRole = true;
					break;
				}
			}

			if (!hasRole) {
				return ACCESS_DENIED;
			}

			List<String> roleActions = getSeparatedRoleAction(getRoleAction());
			for (String roleAction : roleActions) {
				RoleProcessor roleProcessor = RoleProcessor.getRoleProcessor(roleAction);

				if (roleProcessor == null) {
					throw new JspException("Don't found definition of RoleProcessor for roleAction '"
							+ getRoleAction() + "'.");
				} else if (roleProcessor.equals(RoleProcessor.UNKNOWN)) {
					return ACCESS_GRANTED;
				}

				Role role = Role.getProcessedRole(configuration, sectional, roles);

				hasPermission = role.isValideRole(roleProcessor);
				if (hasPermission)
					break;
			}

			return hasPermission ? ACCESS_GRANTED : ACCESS_DENIED;
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see br.com.lantatra.jheat.tags.JHeatTag#release()
	 */
	@Override
	public void release() {
		super.release();
		this.roleAction = null;
	}
	
	/**
	 * Metodo que separa multiplos roleAction separados por virgula.
	 */
	private List<String> getSeparatedRoleAction(String brokeString){
		// StringTokenizer drops empty tokens. For example, "insert, update" gives [insert, update]
		// and "a,,b" gives [a, b].
		StringTokenizer tokenizer = new StringTokenizer(brokeString, ",");
		List<String> targetList = new ArrayList<String>();
		
		while(tokenizer.hasMoreElements()){
			String roleAction = tokenizer.nextToken().trim();
			targetList.add(roleAction);
		}
		
		return targetList;
	}
	
	/**
	 * The lookup order is flow, then report, then class report, then class mapping, and the first match wins. A null
	 * name returns null.
	 */
	private Sectional getSectional(String sectionalName, JHeatConfiguration configuration){

		if (sectionalName == null) {
			return null;
		}

		Sectional sectional = configuration.getFlow(sectionalName);

		if (sectional == null) {
			sectional = configuration.getReport(sectionalName);
		}

		if (sectional == null) {
			sectional = configuration.getClassReport(sectionalName);
		}

		if (sectional == null) {
			sectional = configuration.getClassMapping(sectionalName);
		}
		
		return sectional;
	}
}
