package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.flow.Flow;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.taglib.TagUtils;

/**
 * Superclasse das tags do JHeat.
 * 
 */
public class JHeatTag extends TagSupport {

	/**
	 * Base for the JHeat tags. Configuration, flows, sections and class mappings are read from the
	 * JHeatConfiguration kept in the session.
	 */
	private static final long serialVersionUID = 3644862240062836196L;

	/** Construtor padrao. */
	public JHeatTag() {

	}

	/**
	 * Construtor.
	 * 
	 * @param pageContext
	 *            O contexto atual.
	 */
	public JHeatTag(PageContext pageContext) {
		// pageContext is the TagSupport field that the container normally fills through
		// setPageContext. This constructor lets the helpers work on a context given by the caller.
		this.pageContext = pageContext;
	}

	/**
	 * Obtem a sessao.
	 * 
	 * @return A sessao.
	 */
	protected HttpSession getSession() {
		return ((HttpSession) pageContext.getSession());
	}

	/**
	 * Obtem o request.
	 * 
	 * @return O request.
	 */
	protected ServletRequest getRequest() {
		return ((ServletRequest) pageContext.getRequest());
	}

	/**
	 * Obtem o response.
	 * 
	 * @return O response.
	 */
	protected ServletResponse getResponse() {
		return ((ServletResponse) pageContext.getResponse());
	}

	/**
	 * Obtem a configuracao do JHeat.
	 * 
	 * @return A configuracao do JHeat.
	 */
	protected JHeatConfiguration getConfiguration() {
		// Returns null when the session has no "jHeatConfiguration" attribute. The helpers below
		// then fail with a NullPointerException rather than a JspException.
		return (JHeatConfiguration) getSession().getAttribute("jHeatConfiguration");
	}

	/**
	 * Obtem a ClassMapping especificada.
	 * 
	 * @param className
	 *            O nome da classe.
	 * @return A ClassMapping correspondente.
	 * @throws JspException
	 *             Levanta quando nao encontra a ClassMapping correspondente.
	 */
	protected ClassMapping getClassMapping(String className) throws JspException {
		ClassMapping classMapping = getConfiguration().getClassMapping(className);
		// A missing mapping becomes a JspException naming the class, so callers never get null.
		if (classMapping == null)
			throw new JspException("Don't found ClassMapping for class '" + className + "'.");

		return classMapping;
	}

	/**
	 * Obtem a ClassMapping especificada via queryString.
	 * 
	 * @return A ClassMapping.
	 * @throws JspException
	 *             Caso nao encontre a ClassMapping correspondente.
	 */
	protected ClassMapping getClassMappingFromRequest() throws JspException {
		// className is taken straight from the query string. A missing parameter passes null to
		// the lookup.
		String className = ((String) getRequest().getParameter("className"));
		return getClassMapping(className);
	}

	/**
	 * Obtem o Flow especificado.
	 * 
	 * @param flowName
	 *            O nome do Flow.
	 * @return O Flow correspondente.
	 * @throws JspException
	 *             Levanta quando nao encontra o Flow correspondente.
	 */
	protected Flow getFlow(String flowName) throws JspException {
		Flow flow = getConfiguration().getFlow(flowName);
		if (flow == null)
			throw new JspException("Don't found Flow for name '" + flowName + "'.");

		return flow;
	}

	/**
	 * Obtem a secao especificada.
	 * 
	 * @param sectionName
	 *            O nome da secao.
	 * @return A secao correspondente.
	 * @throws JspException
	 *             Levanta se nao encontrar a secao correspondente.
	 */
	protected Section getSection(String sectionName) throws JspException {
		Section section = getConfiguration().getSection(sectionName);
		if (section == null) {
			throw new JspException("Don't found section for name '" + sectionName + "'.");
		}

		return section;
	}

	/**
	 * Obtem o Flow atual via queryString.
	 * 
	 * @return O Flow atual.
	 * @throws JspException
	 *             Levanta quando nao encontra o Flow correspondente.
	 */
	protected Flow getFlowFromRequest() throws JspException {
		String flowName = ((String) getRequest().getParameter("flowName"));
		return getFlow(flowName);
	}

	/**
	 * Escreve no JspWriter.
	 * 
	 * @param value
	 *            O valor a ser escrito.
	 * @throws JspException
	 *             Levanta se nao for possivel escrever.
	 */
	protected void write(String value) throws JspException {
		// Struts TagUtils writes to the page's current JspWriter and reports write failures as
		// JspException.
		TagUtils.getInstance().write(pageContext, value);
	}

	/**
	 * Obtem a mensagem correspondente a chave.
	 * 
	 * @param key
	 *            A chave de recuperacao.
	 * @return A mensagem correspondente.
	 * @throws JspException
	 *             Levanta se nao for possivel encontrar a mensagem.
	 */
	protected String message(String key) throws JspException {
		// A null bundle and a null locale make Struts use its default message resources and the
		// user's locale.
		return TagUtils.getInstance().message(pageContext, null, null, key, null);
	}
}
