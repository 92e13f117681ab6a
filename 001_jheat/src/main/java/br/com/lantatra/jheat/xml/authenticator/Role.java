package br.com.lantatra.jheat.xml.authenticator;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Mapeia o elemento &lt;role name="" sections="" actions=""/&gt;: um grupo de usuarios, as secoes
 * que ele ve (nenhuma = todas) e as acoes (RoleProcessor) que ele pode executar (sem o atributo
 * actions = todas). Dentro de um class-mapping, flow, report ou class-report o mesmo elemento
 * redefine as acoes de uma role global para aquele sectional.
 */
public class Role {

	private String name;
	private List<String> sections;
	private Set<RoleProcessor> processors;

	private Role(String name) {
		this.name = name;
		this.sections = new ArrayList<String>();
		this.processors = EnumSet.noneOf(RoleProcessor.class);
	}

	/**
	 * The role adds itself to the roles of each named section already parsed; unknown section
	 * names are reported later by the configuration.
	 */
	public Role(Element element, JHeatConfiguration configuration) {
		this(element.attributeValue("name"));
		StringTokenizer tokenizer = new StringTokenizer(element.attributeValue("sections", ""), ",");
		while (tokenizer.hasMoreTokens()) {
			String sectionName = tokenizer.nextToken().trim();
			if (sectionName.length() == 0) {
				continue;
			}
			// "a/b" names the subsection a_b, as in the section attribute of the sectionals.
			if (sectionName.indexOf('/') > 0) {
				sectionName = sectionName.replace('/', '_');
			}
			this.sections.add(sectionName);
			Section section = configuration.getSection(sectionName);
			if (section != null) {
				section.getRoles().add(this);
			}
		}
		String actions = element.attributeValue("actions");
		if (actions == null) {
			this.processors.addAll(EnumSet.allOf(RoleProcessor.class));
			return;
		}
		tokenizer = new StringTokenizer(actions, ",");
		while (tokenizer.hasMoreTokens()) {
			String action = tokenizer.nextToken().trim();
			RoleProcessor processor = RoleProcessor.getRoleProcessor(action);
			if (processor == null) {
				throw new JHeatException("Action '" + action + "' of role " + this.name + " is not one of read, write, insert, update, exec");
			}
			this.processors.add(processor);
		}
	}

	/**
	 * Adds to roles the names of the comma-separated list. Empty entries are skipped (the pages
	 * write lists such as "A,B,"); null or "" adds nothing. Each name must be a role of the
	 * configuration.
	 */
	public static void parseRoles(JHeatConfiguration configuration, List<String> roles, String unparsedRoles) {
		if (unparsedRoles == null) {
			return;
		}
		StringTokenizer tokenizer = new StringTokenizer(unparsedRoles, ",");
		while (tokenizer.hasMoreTokens()) {
			String roleName = tokenizer.nextToken().trim();
			if (roleName.length() == 0) {
				continue;
			}
			if (configuration.getRole(roleName) == null) {
				throw new JHeatException("Role '" + roleName + "' not found in the jheat.cfg.xml");
			}
			roles.add(roleName);
		}
	}

	/**
	 * The role of a logged-in user: the union of the actions of the named roles.
	 */
	public static Role getProcessedRole(JHeatConfiguration configuration, String[] roleNames) {
		return getProcessedRole(configuration, null, Arrays.asList(roleNames));
	}

	/**
	 * Union of the actions of the named roles, each taken from the sectional's own role of that
	 * name when it has one, else from the configuration. Unknown names add nothing.
	 */
	public static Role getProcessedRole(JHeatConfiguration configuration, Sectional sectional, List<String> roleNames) {
		Role processed = new Role(StringUtils.join(roleNames, ","));
		for (String roleName : roleNames) {
			Role role = sectional != null ? sectional.getRoleSectional(roleName) : null;
			role = role == null ? configuration.getRole(roleName) : role;
			if (role != null) {
				processed.processors.addAll(role.processors);
			}
		}
		return processed;
	}

	/**
	 * UNKNOWN is always allowed. Write (saving) is allowed with insert or update, and write allows
	 * both of them.
	 */
	public boolean isValideRole(RoleProcessor processor) {
		if (RoleProcessor.UNKNOWN.equals(processor) || this.processors.contains(processor)) {
			return true;
		}
		if (RoleProcessor.WRITE.equals(processor)) {
			return this.processors.contains(RoleProcessor.INSERT) || this.processors.contains(RoleProcessor.UPDATE);
		}
		return (RoleProcessor.INSERT.equals(processor) || RoleProcessor.UPDATE.equals(processor)) && this.processors.contains(RoleProcessor.WRITE);
	}

	public String getName() {
		return name;
	}

	public List<String> getSections() {
		return sections;
	}

	public boolean hasSections() {
		return !this.sections.isEmpty();
	}
}
