/*
 * Checks each Struts request against the JHeat configuration's roles and sections before the
 * action runs, and redirects to the 403 page when access is refused. processRoles first publishes
 * upload settings (temp directory, memory threshold, application path) as request attributes, then
 * calls hasPermission. hasPermission resolves the target sectional (class mapping, flow or report)
 * from the request, tracks the current section in the session, and asks getRoleAction for the kind
 * of operation the called method is annotated with. When the session has expired,
 * redirectExpiredSession may forward to the roles page instead of the 403 redirect.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.webcontent.calendar.JHeatCalendarAction;
import br.com.lantatra.jheat.webcontent.controller.biometry.JHeatBiometricAction;
import br.com.lantatra.jheat.xml.authenticator.Role;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.authenticator.RoleProcessor;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Section;
import br.com.lantatra.jheat.xml.entity.Sectional;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.tiles.TilesRequestProcessor;

/**
 * Customização do Processador de requisições do Struts.
 */
public class RequestProcessor extends TilesRequestProcessor {

	private static final String ERROR_403 = "403Error.do";
	private static final String HOME = "getRoles.do";
	private static final String SECTION = "sectionName";

	public static final String REPOSITORY_PATH = "jheatRepositoryPath";
	public static final String SIZE_FILE_UPLOAD_THRESHOLD = "maxLengthFileUpload";

	private static final int DEFAULT_SIZE_THRESHOLD = 256 * 1024;
	public static final String TEMP_PATH_APPLICATION = "tempPathApplication";

	@Override
	public boolean processRoles(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws IOException, ServletException {
		// The module config is read from the request attribute Struts stores under MODULE_KEY; it
		// supplies the temp directory and memory file size below.
		ModuleConfig ac = (ModuleConfig) request.getAttribute(Globals.MODULE_KEY);

		request.setAttribute(REPOSITORY_PATH, this.getRepositoryPath(ac));
		request.setAttribute(SIZE_FILE_UPLOAD_THRESHOLD, convertSizeToBytes(ac.getControllerConfig().getMemFileSize(), DEFAULT_SIZE_THRESHOLD));
		// These attributes are set on every request, before the permission check, so they are
		// present even when access is refused.
		request.setAttribute(TEMP_PATH_APPLICATION, this.servlet.getServletContext().getRealPath(""));
		
		boolean result = false;

		
		Object objectRoles = request.getSession().getAttribute("roles"); 
		// The session's "roles" attribute is expected to be a String array; when it is absent,
		// roles is null and hasPermission takes its no-roles branch.
		String[] roles = (String[]) objectRoles;
		
		result = this.hasPermission(request, mapping, roles);
		boolean hasAuthenticator = false;
		try {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			hasAuthenticator = configuration.getAuthenticator() != null;
		} catch(Exception e) {}
		if(!request.isRequestedSessionIdValid() && hasAuthenticator && !result){
			this.redirectExpiredSession(request, response, mapping);
			// If redirectExpiredSession forwarded, the response is committed and a later
			// sendRedirect would fail, so the method stops here with false.
			if (response.isCommitted()) {
				return false;
			}
		}
		if (!result) {
			response.sendRedirect(ERROR_403);
		}
		return result;
	}
	
	
	private void redirectExpiredSession(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws ServletException, IOException{
		
		String sectionName = (String) request.getAttribute(SECTION);
		
		// The expired-session message is set for every path without "JHeatAuthenticatorAction",
		// and also for "getRoles" paths when a section name attribute is present.
		if((mapping.getPath().contains("getRoles") && sectionName != null) || (!mapping.getPath().contains("JHeatAuthenticatorAction"))){
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("message.session.expired"));
			request.setAttribute(Globals.ERROR_KEY, errors);
		}
		
		// The forward to getRoles.do happens only for paths that are neither the roles page nor
		// the authenticator action.
		if(!mapping.getPath().contains("getRoles") && !mapping.getPath().contains("JHeatAuthenticatorAction")){
			RequestDispatcher dispatcher = request.getRequestDispatcher(HOME);
			dispatcher.forward(request, response);
		}
	}

	private boolean hasPermission(HttpServletRequest request, ActionMapping mapping, String[] roles) {
		try {
			JHeatConfiguration configuration = AbstractJHeatAction.getConfiguration(request);
			Sectional sectional = getSectional(request, configuration);
			String sectionName = getSectionName(request, configuration, sectional);
			// Names of the current section's subsections; if the sectional lists a subsection
			// rather than the section itself, access is granted through it.
			Set<String> subSectionsParent = new HashSet<String>();
			
			Section section = configuration.getSection(sectionName);
			if (section != null){
				for ( Section subSection :section.getSubSections() ) {
					subSectionsParent.add(subSection.getName());
				}
			}
				
			// nenhuma autenticação foi definida
			if (configuration.getAuthenticator() == null) {
				// With no authenticator configured, every request is allowed.
				return true;
			}

			// Mapeamentos sem nome, o authenticator e as ações internas são liberados
			if (mapping.getName() == null || (
					mapping.getPath().equals("/" + configuration.getAuthenticator().getMethod().getName()) ||
					mapping.getPath().equals("/" + JHeatAuthenticatorAction.class.getSimpleName()) ||
					mapping.getPath().equals("/" + JHeatCalendarAction.class.getSimpleName()) ||
					mapping.getPath().equals("/" + JHeatBiometricAction.class.getSimpleName()) ||
					mapping.getPath().equals("/Home")
					)) {
				return true;
			}

			// A download of an object kept in the user's own session (no className) may pass; one
			// read by className and id is checked like any other read.
			String action = request.getParameter("action");
			if (action != null && action.equals("download") && request.getParameter("className") == null) {
				// A download with no className parameter is allowed before any role is checked.
				return true;
			}

			//verificando se o usuário tem o modulo para acessar a seção
			boolean hasRole = false;
			// hasRole and hasAccessGranted are set only when sectional is non-null and keep their
			// values across loop iterations; with a null sectional both stay false, so only roles
			// whose action resolves to UNKNOWN can count as allowed.
			boolean hasAccessGranted = false;
			
			if (roles != null) {
				int quantAllowed = 0;
				for (String currentRole : roles) {
					boolean hasPermission = true;
					Role role = null;
					// Procurando se a role está no contexto local ou global
					role = sectional != null ? sectional.getRoleSectional(currentRole) : null;
					// A role defined on the sectional takes precedence over the configuration-wide
					// role of the same name.
					role = role == null ? configuration.getRole(currentRole) : role;

					if (role != null) {
						String roleAction = getRoleAction(request, mapping);
						RoleProcessor roleProcessor = RoleProcessor.getRoleProcessor(roleAction);

						// Vai validar se o mapeamento possui as ações do módulo
						if (role.isValideRole(roleProcessor)) {
							// Ações desconhecidas não são verificadas
							if (!RoleProcessor.UNKNOWN.equals(roleProcessor)) {
								// Sectional: flows, reports, crud e outros.

								if(sectional != null){
									hasRole = sectional.getRoles().contains(currentRole);
									boolean hasSection = sectional.getSections().contains(sectionName);
									
									// The labelled block lets the loop stop at the first matching
									// subsection, whose name is then stored in the session as the
									// current section.
									verify: if(!hasSection){
										for(String subSection :  subSectionsParent){
											hasSection = hasSection || sectional.getSections().contains(subSection);
											if(hasSection){
												request.getSession().setAttribute(SECTION, subSection);
												break verify;
											}
										}
									}

									hasAccessGranted = hasSection || sectional.isGlobalLink();
								}

								// A READ action other than "list" needs the role or the section
								// access; every other checked case needs both.
								if (RoleProcessor.READ.equals(roleProcessor) && (action != null && !"list".equals(action))) {
									// Para leitura com ação diferente de List,
									// basta ter o módulo ou o acesso à seção
									if (!hasRole && !hasAccessGranted) {
										hasPermission = false;
									}
								} else {
									// Para todos os outros módulos & ações não terá
									// exceção
									if (!hasRole || !hasAccessGranted) {
										hasPermission = false;
									}
								}
							}

							if (hasPermission) {
								quantAllowed++;
							}
						}

					}
				}
				// One allowing role is enough: with roles {"a","b"}, if only "b" passes,
				// quantAllowed is 1 and access is granted.
				return quantAllowed > 0;
				// seção não possui role. Somente o global é que está
				// sendo analisado.
			} else {

				// With no roles in the session, access is granted only when the sectional has no
				// roles at all, or when one of its sections has an empty role list.
				if (sectional != null) {
					if ((sectional.getRoles() == null || (sectional.getRoles() != null && sectional.getRoles().isEmpty()))) {
						return true;
					} else {
						for (String sectionString : sectional.getSections()) {
							Section sectionSec = configuration.getSection(sectionString);
							if (sectionSec.getRoles().isEmpty()) {
								return true;
							}
						}
					}
				}
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during the check refuses access.
			return false;
		}
	}

	private String getSectionName(HttpServletRequest request, JHeatConfiguration configuration, Sectional sectional) {
		String sectionName = (String) request.getSession().getAttribute(SECTION);
		String sectionRequest = request.getParameter(SECTION);
		
		// A sectionName request parameter replaces the session value and also stores that
		// section's display name as "sectionDescription".
		if (sectionRequest != null) {
			request.getSession().setAttribute(SECTION, sectionRequest);
			Section section = configuration.getSection(sectionRequest);
			if(section != null){
				request.getSession().setAttribute("sectionDescription", section.getDisplayName());
			}
			sectionName = (String) request.getSession().getAttribute(SECTION);
		}
		return sectionName;
	}

	private Sectional getSectional(HttpServletRequest request, JHeatConfiguration configuration) {
		String className = request.getParameter("className");
		className = className != null ? className : (String)request.getAttribute("className");
		String reportName = request.getParameter("reportName");
		reportName = reportName != null ? reportName : (String)request.getAttribute("reportName");
		
		String flowName = request.getParameter("flowName");
		flowName = flowName != null ? flowName : (String)request.getAttribute("flowName");
		
		Sectional sectional = null;

		// The three lookups run in order and each non-null name overwrites the previous result, so
		// a report name beats a flow name, which beats a class name.
		if (className != null) {
			sectional = configuration.getClassMapping(className);
		}
		
		if (flowName != null) {
			sectional = configuration.getFlow(flowName);
		}
		if (reportName != null) {
			sectional = configuration.getReport(reportName);
		}
		return sectional;
	}

	
	
	/**
	 * Método que captura a ação do módulo...
	 */
	private String getRoleAction(HttpServletRequest request, ActionMapping mapping) throws Exception {
		String mappingType = mapping.getType();
		if (mappingType != null) {
			// The mapping's action class is loaded by name; a ClassNotFoundException propagates to
			// hasPermission, which then refuses access.
			Class klass = Class.forName(mappingType);
			String action = request.getParameter("action");
			//Se for null, então o mesmo não possui o método action, passando, automaticamente, para a List, que sempre possui permissão
			if(action == null){
				return RoleProcessor.UNKNOWN.getName();
			}
			// The RoleAction annotation is looked up for the method named by the action parameter;
			// its value names the RoleProcessor used for the check.
			RoleAction roleAction = ReflectionHelper.getRoleActionAnnotation(klass, action);
			if (roleAction != null) {
				return roleAction.value();
			}
		}
		return RoleProcessor.UNKNOWN.getName();
	}

	/**
	 * Obtém o diretório temporário usado no upload de arquivos.
	 */
	private String getRepositoryPath(ModuleConfig mc) {
		String tempDir = mc.getControllerConfig().getTempDir();

		if (tempDir == null || tempDir.length() == 0) {
			if (this.servlet != null) {
				ServletContext context = this.servlet.getServletContext();
				// The servlet container publishes its per-application temp directory as a File
				// under this standard attribute.
				File tempDirFile = (File) context.getAttribute("javax.servlet.context.tempdir");

				tempDir = tempDirFile.getAbsolutePath();
			}

			if (tempDir == null || tempDir.length() == 0) {
				// Falls back to the JVM temp directory when neither the controller config nor the
				// servlet context supplied a path.
				tempDir = System.getProperty("java.io.tmpdir");
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("File upload temp dir: " + tempDir);
		}

		return tempDir;
	}


	private long convertSizeToBytes(String sizeString, long defaultReturn) {
		int multiplier = 1;

		// Only upper-case K, M and G suffixes are recognised; "512k" keeps the suffix, fails to
		// parse and yields the default.
		if (sizeString.endsWith("K")) {
			multiplier = 1024;
		} else if (sizeString.endsWith("M")) {
			multiplier = 1024 * 1024;
		} else if (sizeString.endsWith("G")) {
			multiplier = 1024 * 1024 * 1024;
		}

		if (multiplier != 1) {
			sizeString = sizeString.substring(0, sizeString.length() - 1);
		}

		long size = 0;

		try {
			size = Long.parseLong(sizeString);
		} catch (NumberFormatException nfe) {
			size = defaultReturn;
			// Resetting the multiplier keeps the default in plain bytes: "abcM" returns 262144,
			// not 262144 × 1048576.
			multiplier = 1;
		}

		// Example: "2M" sets multiplier 1048576, parses "2" and returns 2097152.
		return size * multiplier;
	}
}
