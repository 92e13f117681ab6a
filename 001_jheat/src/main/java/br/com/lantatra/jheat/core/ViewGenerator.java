package br.com.lantatra.jheat.core;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe abstrata implementando a interface {@link GeneratorInterface} que deve
 * agrupar as partes comuns a todas as classes dedicadas respons√°veis por gerar
 * as camadas de visualizaÁ„o do projeto.
 */

public abstract class ViewGenerator extends AbstractGenerator {

	/** Constante que indica o caminho para a pasta do projeto */
	protected final static String PATH_HOME = "/view/jsp/";

	/** Constante que indica o caminho base para a pasta das telas de listagem */
	protected final static String PATH_LISTINGS = PATH_HOME + "listings/";

	/** Constante que indica o caminho para a pasta das telas de formulario */
	public final static String PATH_FORMS = PATH_HOME + "forms/";

	/** Constante que indica o caminho para a pasta dos includes */
	public final static String PATH_INCLUDES = PATH_HOME + "includes/";

	/** Constante que indica o caminho para a pasta dos fluxos */
	public final static String PATH_FLOWS = PATH_HOME + "flows/";

	/** Constante que indica o caminho base para a pasta das telas de relatorios */
	protected final static String PATH_REPORTS = PATH_HOME + "reports/";

	/** Constante que indica o caminho base para a pasta das telas de detalhes */
	protected final static String PATH_DETAILS = PATH_HOME + "details/";

	/**
	 * Constante que indica o caminho base para a pasta das telas de menu da
	 * aplicacao
	 */
	protected final static String PATH_MENUS = PATH_HOME + "menus/";

	/** Constante que indica o caminho base para a pasta das secoes */
	protected final static String PATH_SECTIONS = PATH_HOME + "sections/";

	/** Constante que indica o caminho base para a pasta de configuracoes */
	protected final static String PATH_CONFIGS = "/WEB-INF/configs/";

	/** Constante String para a chave 'PAGE_TITLE' */
	protected final String FILE_KEY_PAGE_TITLE = "PAGE_TITLE";

	/** Constante String para a chave 'LIST_COLUMNS' */
	protected final String FILE_KEY_LIST_COLUMNS = "LIST_COLUMNS";

	/** Constante String para a chave 'CLASS_ID' */
	protected final String FILE_KEY_CLASS_ID = "CLASS_ID";

	/** Constante String para a chave 'CLASS_NAME' */
	protected final String FILE_KEY_CLASS_NAME = "CLASS_NAME";

	/**
	 * Constante String para a chave 'ACTION_MAPPING'
	 */
	protected final String FILE_KEY_ACTION_MAPPING = "ACTION_MAPPING";

	/**
	 * Constante String para a chave 'PAGE_CONTENT'
	 */
	public final static String FILE_KEY_BLANK_PAGE_CONTENT = "PAGE_CONTENT";

	private static Log log = LogFactory.getLog(ViewGenerator.class);

	public ViewGenerator(JHeatConfiguration configuration) {
		super(configuration);
	}

	/**
	 * @inheritDoc
	 * 
	 *             Responsavel por chamar o metodo {@link #buildView()}, que
	 *             ser√° implementado pelas classes filhas
	 */
	public void build() {
		// Failures are logged with the concrete subclass name and rethrown as JHeatException with
		// only the message. Inside Generator.build this stops the remaining builders.
		try {
			buildView();
			log.info(this.getClass().getSimpleName() + " files successfully generated.");
		} catch (Exception e) {
			log.error("Error on "+ this.getClass().getSimpleName() +" files generation.", e);
			throw new JHeatException(e.getMessage());
		}
	}

	/**
	 * Metodo que ira gerar as telas da classe especificada.
	 * 
	 * @throws Exception
	 */
	protected abstract void buildView() throws Exception;

	/**
	 * Concatena as permissoes a um determinado codigo.
	 * 
	 * @param codigo
	 * @param sectional
	 * @return o cofigo com as permissoes concatenadas.
	 */
	protected String includeRolePermission(String codigo, Sectional sectional) {
		// Builds attributes such as roleAction="p" sectional="s" roles="ADMIN,USER,". Every role
		// is followed by a comma, so the list keeps a trailing one. For a ClassMapping the
		// sectional value is the name of getKlass(); otherwise it is the sectional's own name.
		StringBuilder permission = new StringBuilder("roleAction=\"");

		permission.append(sectional.getRoleProcessor().getName() + "\"");
		permission.append(" sectional=\"");

		if (ClassMapping.class.isInstance(sectional)) {
			ClassMapping cm = (ClassMapping) sectional;
			permission.append(cm.getKlass().getName() + "\"");
		} else
			permission.append(sectional.getName() + "\"");

		// The roles attribute is only emitted when the sectional declares specific roles.
		if (sectional.hasSpecificRoles()) {
			permission.append(" roles=\"");
			for (String string : sectional.getRoles()) {
				permission.append(string).append(",");
			}
			permission.append("\"");
		}

		return includeRolePermission(codigo, permission.toString());
	}

	/**
	 * Concatena as permissoes a um determinado codigo.
	 * 
	 * @param codigo
	 * @param processor
	 * @return o cofigo com as permissoes concatenadas.
	 */
	protected String includeRolePermission(String codigo, RoleProcessor processor) {
		// Emits only the roleAction attribute, with no sectional or roles.
		String permission = "roleAction=\"" + processor.getName() + "\"";
		return includeRolePermission(codigo, permission);
	}

	/**
	 * Concatena as permissoes a um determinado codigo.
	 * 
	 * @param codigo
	 * @param permissao
	 * @return o cofigo com as permissoes concatenadas.
	 */
	protected String includeRolePermission(String codigo, String permissao) {
		// Without a configured authenticator the code is returned unchanged, so permission tags
		// only appear in applications that authenticate.
		if (getConfiguration().getAuthenticator() == null) {
			return codigo;
		}

		// Output is a newline, the opening tag with the given attributes, the code, another
		// newline and the closing tag.
		StringBuilder permission = new StringBuilder("\n<jheat:rolePermission ");
		permission.append(permissao);
		permission.append(" >");
		permission.append(codigo);
		permission.append("\n</jheat:rolePermission>");
		return permission.toString();
	}

	protected String includeSectionPermission(String codigo, Section section) {
		// Same rule as includeRolePermission: with no authenticator there is no wrapper. Otherwise
		// the code is wrapped in a sectionPermission tag keyed by the section name.
		if (getConfiguration().getAuthenticator() == null) {
			return codigo;
		}

		StringBuilder permission = new StringBuilder("\n<jheat:sectionPermission ");

		permission.append("sectionName=\"");
		permission.append(section.getName());
		permission.append("\">");
		permission.append(codigo);
		permission.append("\n</jheat:sectionPermission>");
		return permission.toString();
	}

}
