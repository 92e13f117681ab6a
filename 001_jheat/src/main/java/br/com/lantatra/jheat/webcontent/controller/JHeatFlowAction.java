/*
 * Struts action that drives configured multi-step flows: start shows the first step of the flow
 * named in the request, and doProcess collects that step's parameters, runs its method on a new
 * instance of the flow class inside a Hibernate transaction, stores the return value, then
 * forwards to the next step, to Home after the last step, or streams a Jasper report. The other
 * actions keep working lists in the HTTP session (Ajax item lists, counter-keyed object maps and
 * update lists) that a step's collection parameters fill from and the views redraw. Every public
 * action clears the inherited actionMsg, brackets its work with HibernateUtil increment/decrement
 * calls, and writes two log records. On failure it logs, adds an error message and redisplays the
 * step or goes to "failure". doProcess checks a Struts token that start or the previous step saved
 * through prepare, so the steps must be run in order.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;
import br.com.lantatra.jheat.webcontent.utils.Report;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.ExternalStep;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.flow.StepReturn;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteCollection;
import br.com.lantatra.jheat.xml.paramtype.Insert;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.sectional.forward.Forward;
import br.com.lantatra.jheat.xml.sectional.forward.MappingForward;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.MethodCollection;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateInsert;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperRunManager;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.hibernate.Transaction;

/**
 * Holds no fields of its own; actionMsg, fieldsError, log and transactionManager are inherited and
 * are read and written across the helper methods during a single action call.
 */
public class JHeatFlowAction extends JHeatServiceAction {

    /**
     * Request attribute that holds the message key for the page's submit label; defineMessages
     * sets it.
     */
    public static final String OPERATION  = "operation";
    /**
     * Name of the request value that defineMessages hands to diffuseParameter.
     */
    public static final String FLOW_NAME  = "flowName";
    /**
     * Request parameter that names the current step; defineMessages also echoes it back as a
     * request attribute, so the next form submits the step it shows.
     */
    public static final String STEP       = "step";
    /**
     * Request parameter that names an external step of the flow. Both startExternalStep and
     * executeExternalStep use it.
     */
    public static final String EXTERNAL_STEP = "externalStep";


    /**
     * Opens the flow at its first step. When the flow is marked for immediate execution, the first
     * step is processed at once through doProcess. Otherwise the page is prepared: a token is
     * saved for committed steps, leftover session parameters are cleared, the request attributes
     * are set, and the first step's page is returned.
     */
    @Override
    @RoleAction("exec")
    public ActionForward start(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        actionMsg.clear();
        Flow flow = null;
        String sectionName = null;
        StepMethod stepMethod = null;
        // The step pages are drawn in edit mode and never in insert mode. doProcess and
        // startExternalStep set the same two attributes.
        request.setAttribute(ACCESS_INSERT, false);
        request.setAttribute(ACCESS_EDIT, true);
        try {
            HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
            sectionName = this.getSectionName(request);
            // The first configured step is cast to StepMethod, so the flow must have at least one
            // step and that step must not be another kind of Parameterizable.
            stepMethod = (StepMethod) flow.getSteps().get(0);
            // The "first" filter runs before the immediate-execution branch, so it also applies to
            // flows that skip the form.
            if (flow.hasFilterFirst())
            	flow.filter(flow.getFilterFirst(), request);
            
            if (flow.isImmediateExecution())
            	return this.doProcess(mapping, form, request, response, flow, stepMethod);
            
            // This must run before the page is shown. For a committed step it saves the token that
            // doProcess checks with isTokenValid on submit.
            this.prepare(request, stepMethod);
            // Session values left by an earlier run of this flow are removed, so a restarted flow
            // does not show stale data.
            this.clearSessionParamsInFirstStep(request, stepMethod);
			this.clearSessionParamsFlow(request, flow);
			this.defineMessages(request, flow, stepMethod);
			// The final true flag is the same one the error paths pass. After a step succeeds,
			// doProcess passes false instead.
			this.fillParams(request, flow.getKlass(), stepMethod, true);
            this.registerLog(request, flow, "Flow", "start", flow.getName(),  stepMethod.getName(), "");
            this.registerLog(flow, JHeatLogActionEnum.FLOW_START, "Flow started", stepMethod, null, request, null);
            // The forward name is built by getForward from the flow, section, step and
            // discriminator; see the example there.
            return mapping.findForward(this.getForward(flow, stepMethod, sectionName));
        }
        catch (Exception e) {
            // If the failure came before flow or stepMethod was assigned, the logging calls below
            // throw on null, and the inner catch records errors.noSuchService in addition to the
            // original error.
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			try {
				this.registerLog(request, flow, "Flow", "start", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "Exception at Flow Start", stepMethod, e, request, null);
			}
			catch (Exception e1) {
				this.includeErrorMessage(request, e1, "errors.noSuchService");
				e1.printStackTrace();
			}
            this.includeErrorMessage(request, e);
            return mapping.findForward("failure");
		}
        finally {
            // Runs on every exit, including the immediate-execution return, which keeps the
            // counter balanced with the increment at the top.
            HibernateUtil.decrementNumberRequests();
        }
    }

    /**
     * Submits one step and moves to the next. The flow argument is always replaced by the flow
     * named in the request. A null stepMethod is looked up from the STEP parameter. Execution
     * happens only when no messages are pending and biometric authentication (if configured) did
     * not fail. Afterwards a committed step is committed and its token reset, and control goes to
     * a report, to Home, to a mapped URL, or to the next step's page.
     */
    public ActionForward doProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, Flow flow, StepMethod stepMethod) {
        String stepName = "";
        String sectionName = "";
    	String bioIdentifier = "";
        Transaction tx = null;
        request.setAttribute(ACCESS_INSERT, false);
        request.setAttribute(ACCESS_EDIT, true);
        try {
        	HibernateUtil.incrementNumberRequests();
		  	flow = this.getFlow(request);
            sectionName = this.getSectionName(request);
            if(stepMethod == null) {
	            stepName = request.getParameter(STEP);
	            stepMethod = flow.getStep(stepName);
            }
            // When the step cannot be resolved, the exception is caught below. The null step makes
            // getForward return "failure", so the user leaves the flow.
            if (stepMethod == null){
            	this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "Step not Found", null, null, request, null);
                throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            }
            
            /**
             * Indica se o step já foi executado antes desta requisição (na requisição ou na sessão da autenticação biométrica).
             * */
            Boolean execute = true;
            // executeExternalStep sets this attribute before forwarding here, so a step whose work
            // an external step already did is not invoked twice.
            Boolean stepAlreadyExecuted = (Boolean) request.getAttribute("stepAlreadyExecute");
            // With biometric authentication, the outcome arrives in the result_authentic request
            // attribute. Pending state is kept in session entries suffixed with the bio
            // identifier: the already-executed flag and any saved ActionMessages.
            BioAuth bioAuth = stepMethod.getBioAuth();
            if (bioAuth != null){
            	bioIdentifier = bioAuth.getBioIdentifier(request);
            	execute = (Boolean) request.getAttribute("result_authentic");

            	// The session flag is consulted only when the request did not already say the step
            	// ran; a true request attribute takes precedence.
            	if(stepAlreadyExecuted == null || !stepAlreadyExecuted){
            		stepAlreadyExecuted = (Boolean) request.getSession().getAttribute("stepAlreadyExecute"+bioIdentifier);
            	}

            	/**
            	 * Recuperando ActionMessages (erros e warnings) da sessão de autenticação biométrica.
            	 */
            	ActionMessages actionMsgBio = (ActionMessages) request.getSession().getAttribute("bioActionMsg"+bioIdentifier);
            	// Saved biometric messages replace the current messages and are shown as errors.
            	// Because actionMsg is then non-empty, the step is not executed further down.
            	if (actionMsgBio != null) {
                	this.actionMsg.clear();
                	this.actionMsg.add(actionMsgBio);
                	super.saveErrors(request, actionMsg);
            	}
            	else {
            		this.actionMsg.clear();
            	}
            	// A missing authentication result counts as success, so a request that did not
            	// pass through the biometric check still executes.
            	if (execute == null){
            		execute = true;
            	}
            	// After a successful authentication, the per-identifier session entries are
            	// removed so they cannot be applied again to a later submission.
            	if (execute){
            		request.getSession().removeAttribute("stepAlreadyExecute"+bioIdentifier);
            		request.getSession().removeAttribute("bioActionMsg"+bioIdentifier);
            		request.getSession().removeAttribute("stepAlreadyExecute"+bioIdentifier);
            	}
            }
            else {
        		// Without biometric authentication, messages left from an earlier action on this
        		// instance are discarded before parameters are read.
        		this.actionMsg.clear();
            }
            // A missing flag means the step has not run yet, so it will be invoked.
            if (stepAlreadyExecuted == null){
            	stepAlreadyExecuted = false;
            }

          	// The session and transaction are opened before the parameters are read. The finally
          	// block rolls back any transaction that was neither committed nor rolled back, so
          	// every path that does not reach tx.commit discards its changes.
          	this.beginHibernateSession(request);
            tx = transactionManager.beginTransaction();
            Map<AbstractType,Object> inputMap = new HashMap<AbstractType,Object>();
            // inputMap is filled while parameters are collected and is later passed to the step
            // log record. Steps without parameters receive StepMethod.NO_PARAM.
            Object[] params = stepMethod.hasParams()? getMethodParams(request, stepMethod.getParams(), inputMap): StepMethod.NO_PARAM;
            // Pending messages or a failed authentication skip execution entirely. The
            // per-identifier session entries are dropped, and control falls through to redisplay
            // the same step.
            if (!actionMsg.isEmpty() || !execute){
            	/**
            	 * Step não executado: descarta os dados da autenticação biométrica guardados na sessão
            	 */
            	request.getSession().removeAttribute("stepAlreadyExecute"+bioIdentifier);
            	request.getSession().removeAttribute("bioActionMsg"+bioIdentifier);
            	request.getSession().removeAttribute("stepAlreadyExecute"+bioIdentifier);
			}
			else {
				// Only committed steps are token-checked. A resubmitted form, or one that lacks
				// the token saved by prepare, restarts the flow at its first step: a fresh token
				// is saved, flow session params are cleared, and restartForward picks the page.
				if (stepMethod.isCommitted() && !this.isTokenValid(request)) {
					this.includeErrorMessage(request, "errors.token");
					stepMethod = (StepMethod) flow.getSteps().get(0);
					this.prepare(request, stepMethod);
					this.clearSessionParamsFlow(request, flow);
					this.defineMessages(request, flow, stepMethod);
					this.fillParams(request, flow.getKlass(), stepMethod, true);
					return mapping.findForward(this.restartForward(flow,sectionName));
				}
				Object returm = null;
				// When already executed, the validators and the method are skipped, but the
				// commit, the filters and the move to the next step still happen.
				if (!stepAlreadyExecuted){
					ValidatorExecuter vExe = new ValidatorExecuter(this);
					vExe.execValidators(stepMethod.getInputValidators(), request);
					// A new flow-class instance is created for every invocation, so step methods
					// share no instance state between requests. Results travel only through
					// StepReturn scopes.
					returm = stepMethod.invoke(flow.getKlass().newInstance(), params, request);
					// A non-void return is placed in its configured scope by StepReturn.put. Later
					// steps and session parameters read it from there.
					if (!stepMethod.getReturn().equals(Return.VOID)) {
						StepReturn stepReturn = (StepReturn) stepMethod.getReturn();
						stepReturn.put(request, returm);
					}
					// Output validators run after the return value has been stored, so they can
					// inspect it.
					vExe.execValidators(stepMethod.getOutputValidators(), request);
				}
				if (stepMethod.isCommitted()) {
					// The session is flushed before commit so pending changes are written inside
					// this transaction. The state checks avoid committing twice.
					if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack()){
						transactionManager.openSession().flush();
						tx.commit();
					}
					// Resetting the token means the same submission cannot pass isTokenValid a
					// second time.
					this.resetToken(request);
				}
	            // On the step just before the last one, the "last" filter runs. A report flow then
	            // writes the report straight into the response and returns null, so Struts
	            // performs no forward.
	            if (flow.isBeforeLastStep(stepMethod)) {
	                 if (flow.hasFilterLast())
	                	 flow.filter(flow.getFilterLast(), request);
	                if (flow.isReport()){
	                	this.buildReport(request, response, stepMethod, returm, flow);
	                	return null;
	                }
	            }
	            // Finishing the last step ends the flow with a success message and sends the user
	            // to the Home forward.
	            if (flow.isLastStep(stepMethod)) {
	                this.includeSuccessMessage(request, "success.operationCompleteSuccessfully");
	                this.registerLog(flow, JHeatLogActionEnum.FLOW_END, "Flow ended successfully", stepMethod, null, request, null);
	                return mapping.findForward("Home");
	            }
	            // A step return may choose a forward. When its target is a MappingForward, control
	            // goes to that URL and skips the session-parameter reload and the advance below.
	            Forward forward = StepReturn.class.isInstance(stepMethod.getReturn()) ? ((StepReturn) stepMethod.getReturn()).processForward(request, stepMethod) : null;
	            if (forward != null && forward.getTargetForward() instanceof MappingForward)
	            	return new ActionForward(((MappingForward) forward.getTargetForward()).getURL(request, stepMethod));
            	// Session parameters needed by the next step are refreshed before the next step is
            	// chosen for display.
            	this.reloadSessionParams(request, flow, stepMethod);
	            this.registerLog(request, flow, "Flow", "process", flow.getName(), stepMethod.getName(), "");
	            this.registerLog(flow, JHeatLogActionEnum.FLOW_STEP, "Flow Step", stepMethod, null, request, inputMap);
	            // getOrder is the step's index in the steps list. For example, at order 2 the
	            // collection params of the step at index 1 are cleared, because the user has moved
	            // past it.
	            int index = stepMethod.getOrder();
	            if( !flow.isFirstStep(stepMethod) ) {
		            this.clearCollectionParams(request, (Parameterizable) flow.getSteps().get(index - 1));
	            }
	            // A forward from the step return selects the next step by name. Without one, the
	            // next index is used; for example, order 2 goes to the step at index 3.
	            String stepForward = this.getStepNameForward(request, stepMethod);
				if(!StringUtils.isEmpty(stepForward))
					stepMethod = flow.getStep(stepForward);
				else
		            stepMethod = (StepMethod) flow.getSteps().get(++index);
	            // The next step gets its own token if it is committed, and its collection
	            // parameters start empty.
	            this.prepare(request, stepMethod);
	            this.clearCollectionParams(request, stepMethod);
			}
            // Both the skipped and the executed paths end here. They show whichever step
            // stepMethod now holds: the same step when execution was skipped, the next one
            // otherwise.
            this.defineMessages(request, flow, stepMethod);
			this.fillParams(request, flow.getKlass(), stepMethod, false);
			return mapping.findForward(this.getForward(flow, stepMethod, sectionName));
		}
    	catch (Throwable e) {
        	printStackTrace(e);
            try {
				log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.registerLog(request, flow, "Flow", "process", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "Exception at flow execution", stepMethod, e, request, null);
				this.defineMessages(request, flow, stepMethod);
				this.fillParams(request, flow.getKlass(), stepMethod, true);
				this.fillParamsRequest(request, stepMethod);
			}
			catch (Exception e1) {
				this.printStackTrace(e1);
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
            // getForward returns "failure" when flow or stepMethod is still null.
            return mapping.findForward(this.getForward(flow, stepMethod, sectionName));
		}
    	finally {
			HibernateUtil.decrementNumberRequests();
    		try {
	            // Rolls back whatever this request left open. A rollback failure is only logged,
	            // so it cannot hide the forward chosen above.
	            if ((tx != null) && !tx.wasCommitted() && !tx.wasRolledBack())
	                tx.rollback();
			}
			catch (Exception e) {
				log.fatal(e.getMessage());
			}
    	}
    }
    
    /**
     * Método responsável por definir o forward do step de acordo como Flow > Step > processForward
     * @param request
     * @param stepMethod
     * @return String - Nome do step forward antes da palavra Flow/ExternalStep
     * @throws Exception
     */
	private String getStepNameForward(HttpServletRequest request, StepMethod stepMethod) throws Exception {
		// Only a StepReturn can carry a forward. A VOID return, or a forward that resolves to
		// null, yields the empty string, and callers then take the next step by index.
		StepReturn stepReturn;
		String stepForward = "";
		if( StepReturn.class.isInstance(stepMethod.getReturn()) ){
			stepReturn = (StepReturn) stepMethod.getReturn();
			// processForward is evaluated again on each call. doProcess and reloadSessionParams
			// each call this method, so it should not depend on being run only once.
			Forward forward = stepReturn.processForward(request, stepMethod);
			if(forward != null){
				stepForward = forward.getTargetForward().getName();
			}
		}
		return stepForward;
	}

	/**
	 * Writes the report returned by the step method into the response. The return value must be a
	 * Report with at least one data row.
	 */
	private void buildReport(HttpServletRequest request, HttpServletResponse response, StepMethod stepMethod, Object returm,	Flow flow) throws Exception {
		if (!(returm instanceof Report))
			throw new JHeatException("O Método "+stepMethod.getName()+" deveria retornar uma instância da classe : br.com.lantatra.jheat.webcontent.utils.Report.");
		Report report = (Report) returm;
		if(report.getDataSource() == null || report.getDataSource().isEmpty())
			throw new JHeatException("Relatório sem página!");
		JRDataSource dataSource;
		// The data-source type is chosen from the first row only. Map rows use the map data source
		// and any other rows use the bean data source, so every row must be of the same kind.
		if (report.getDataSource().get(0) instanceof Map)
			dataSource = new JRMapCollectionDataSource((java.util.Collection) report.getDataSource());
		else
			dataSource = new JRBeanCollectionDataSource(report.getDataSource());
		// Only the PDF output is matched explicitly. Every other ReportType, including null, is
		// rendered as HTML.
		Report.ReportType output = flow.getReportOutput();
		try {
			if (Report.ReportType.PDF.equals(output)) {
				response.setContentType("application/pdf");
				// The download name comes from the flow name; for example, a flow named sales is
				// sent as sales.pdf.
				response.setHeader("Content-Disposition", "attachment;filename=\"" + flow.getName() + ".pdf\"");
				// The compiled report is read from the classpath and the stream is closed by
				// try-with-resources. PDF goes to the response's output stream, while the HTML
				// path writes through getWriter.
				try (InputStream reportStream = this.getClass().getClassLoader().getResourceAsStream(report.getResourcePath())) {
					JasperRunManager.runReportToPdfStream(reportStream, response.getOutputStream(), report.getParameters(), dataSource);
				}
			}else
				lerHTML(report.getResourcePath(), report.getParameters(), dataSource, response, request);
		}
		catch (Exception e) {
			// The stack trace is printed and the exception is rethrown, so doProcess's catch still
			// reports it and the transaction is rolled back there.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
     * Preenche o relatório e o exporta em HTML para a resposta
     * @param sourceReport
     * @param parametros
     * @param dataSource
     * @param response
     * @param request
     * @throws Exception
     */
    private void lerHTML(String sourceReport, Map<String, Object> parametros, JRDataSource dataSource, HttpServletResponse response, HttpServletRequest request ) throws Exception{

    	JasperPrint jasperPrint;
    	try (InputStream reportStream = this.getClass().getClassLoader().getResourceAsStream(sourceReport)) {
    		jasperPrint = JasperFillManager.fillReport(reportStream, parametros, dataSource);
    	}

		JRHtmlExporter exporter = new JRHtmlExporter();
	    exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
	    exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, response.getWriter());

	    // The exporter puts generated images into this map. Both the map and the filled print are
	    // stored in the session, under the key the JasperReports image servlet reads, so images
	    // referenced as image?image=<name> can be served on later requests.
	    Map imagesMap = new HashMap();
	    request.getSession().setAttribute("IMAGES_MAP", imagesMap);
	    request.getSession().setAttribute("net.sf.jasperreports.j2ee.jasper_print", jasperPrint);

	    exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
	    exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "image?image=");

	    exporter.exportReport();
    }
    
    @Override
    @RoleAction("exec")
    public ActionForward doProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	return doProcess(mapping, form, request, response, null, null);
    }

    /**
     * Saves a Struts token only for committed steps. This matches doProcess, which checks the
     * token only for those steps.
     */
    private void prepare(HttpServletRequest request, StepMethod stepMethod) {
        if (stepMethod.isCommitted())
            this.saveToken(request);
    }

    /**
     * Builds the forward for the first step the same way getForward does, but always with the
     * "Flow" suffix. For a flow "order", section "Adm" and first step "select", the name is
     * "order", "Adm", "select", then the step's discriminator, then "Flow".
     */
    private String restartForward(Flow flow,String sectionName) {
        StepMethod stepMethod = (StepMethod) flow.getSteps().get(0);
        return flow.getName() + sectionName + stepMethod.getName() + stepMethod.getDiscriminator() + "Flow";
    }

    @Override
	@RoleAction("exec")
    public ActionForward addItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        actionMsg.clear();
        Flow flow = null;
        StepMethod stepMethod = null;
        try {
        	HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
            String stepName = request.getParameter(STEP);
            stepMethod = flow.getStep(stepName);
            if(stepMethod == null)
            	throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            String collectionParamName = request.getParameter("collection");
            String collectionName = BuilderUtils.getPropertyName(collectionParamName);
            boolean isUpdateCollection = false;
            ParamCollection collectionParam = null;
            String updateParamName = request.getParameter("updateParam");
            if(StringUtils.isEmpty(updateParamName)){
            	collectionParam = (CollectionParam) stepMethod.getParam(collectionParamName);
            }
            else{
            	UpdateParam updateParam = (UpdateParam) stepMethod.getParam(updateParamName);
            	collectionParam = (ParamCollection) updateParam.getParam(collectionParamName);
            	isUpdateCollection = true;
            }
            if(collectionParam == null)
            	throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);

			// The session list is created on first use and written back at the end of a successful
			// call, so later calls and the step submission see the accumulated items.
			Object object = request.getSession().getAttribute(collectionName + "collection");
			if (object == null)
            	object = new ArrayList();
            Collection collection = (Collection) object;

		    String value = request.getParameter(collectionName);

		    // An empty selection only shows a warning. The early return still runs finally, and
		    // the session list is left untouched.
		    if(StringUtils.isEmpty(value)){
		    	this.includeErrorMessage(request, "warning.noSelectItem",collectionParam.getDisplayName());
		        return mapping.findForward("showAjaxItems");
		    }
		    // The selected value must be a numeric id, because it is passed to new Long. Any other
		    // text throws and is reported by the catch below.
		    Object newItem = ImplDAO.findById(new Long(value), collectionParam.getType());
		    // The display text is read from the parameter <collection>_<search property name>,
		    // which assumes the param type is AutoCompleteCollection.
		    String name = request.getParameter(collectionName+"_"+((AutoCompleteCollection)collectionParam.getParamType()).getSearchProperty().getName());

			AjaxItem item = new AjaxItem(name, value, true);
            // Duplicates are detected with AjaxItem.equals. A duplicate adds errors.noDuplicate
            // and changes nothing.
            if (!collection.contains(item)){
                if(isUpdateCollection){
                    // The object being edited is the session attribute named by updateParam, or
                    // one of its properties when the update declares a property.
                    Object updateObject = request.getSession().getAttribute(updateParamName);
                    UpdateCollection updateCollection = (UpdateCollection) collectionParam;
					if(updateCollection.getUpdate().hasProperty())
						updateObject = ReflectionHelper.getField(updateObject,updateCollection.getUpdate().getProperty());

                	Object ownerCollection = updateObject;
                    String fieldName = updateCollection.getFieldName();
                    // A dotted field name means the collection belongs to a nested object. For
                    // example, with fieldName "address.phones" the owner becomes the object's
                    // address property, and invokeMethodCollection falls back to it when the main
                    // object lacks the method.
                    if(StringUtils.contains(fieldName,".")){
                    	String propertyDependent = StringUtils.substringBeforeLast(fieldName, ".");
                    	ownerCollection = ReflectionHelper.getField(updateObject,propertyDependent);
                    }
                    // Nothing is attached to the edited object unless an include method is
                    // configured. A plain include method name is called reflectively with the new
                    // entity; otherwise the configured insert MethodCollection runs.
                    if(updateCollection.hasIncludeMethod()){
						if (updateCollection.hasInsertValidation())
							invokeMethodCollection(updateCollection.getInsertValidation(), request, updateCollection.getInsertValidation().instanceObjectValidation(),ownerCollection, newItem, ((AutoCompleteCollection)collectionParam.getParamType()).get(updateCollection, request));
						if(!StringUtils.isEmpty(updateCollection.getIncludeMethod()))
							ReflectionHelper.invokeVoidMethod(updateObject, updateCollection.getIncludeMethod(), newItem);
						else
							invokeMethodCollection(updateCollection.getMethodInsert(), request, updateObject,ownerCollection, newItem);
					}

                }
                else if (collectionParam.hasInsertValidation())
					invokeMethodCollection(collectionParam.getInsertValidation(), request, collectionParam.getInsertValidation().instanceObjectValidation(),null, newItem, ((AutoCompleteCollection)collectionParam.getParamType()).get(collectionParam, request));
                // Adding happens after validation and attachment, so an exception from either
                // leaves the item out of the list.
                collection.add(item);
            }
            else
                this.includeErrorMessage(request, "errors.noDuplicate", collectionName);
			this.defineMessages(request, flow, stepMethod);
            this.registerLog(request, flow, "Flow", "addItem", flow.getName(), stepMethod.getName(), "");
            this.registerLog(flow, JHeatLogActionEnum.FLOW_ADDITEM, "addItem", stepMethod, null, request, null);
            request.getSession().setAttribute(collectionName + "collection", collection);
            request.setAttribute("collection", collectionParam.getName());
            request.setAttribute("onDelete", AutoCompleteCollection.getOnDelete(collectionParam));
        }
        catch (Exception e) {
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "addItem", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_ADDITEM_EXCEPTION, "Exception addItem", stepMethod, e, request, null);
			}
			catch (Exception e1) {
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
        }
        finally {
        	HibernateUtil.decrementNumberRequests();
        }
	    return mapping.findForward("showAjaxItems");
	}

    @Override
    @RoleAction("exec")
    public ActionForward removeItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        actionMsg.clear();
        Flow flow = null;
        StepMethod stepMethod = null;
        try {
        	HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
            String stepName = request.getParameter(STEP);
            stepMethod = flow.getStep(stepName);
            if(stepMethod == null)
            	throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            String collectionParamName = request.getParameter("collection");
            String collectionName = BuilderUtils.getPropertyName(collectionParamName);
            boolean isUpdateCollection = false;
            ParamCollection collectionParam = null;
            String updateParamName = request.getParameter("updateParam");
            if(StringUtils.isEmpty(updateParamName))
            	collectionParam = (CollectionParam) stepMethod.getParam(collectionParamName);
            else{
            	UpdateParam updateParam = (UpdateParam) stepMethod.getParam(updateParamName);
            	collectionParam = (ParamCollection) updateParam.getParam(collectionParamName);
            	isUpdateCollection = true;
            }
            if(collectionParam == null)
            	throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);

			Object object = request.getSession().getAttribute(collectionName + "collection");
			if (object == null)
            	object = new ArrayList();
            Collection collection = (Collection) object;

            String value = request.getParameter("itemValue");
			// The probe item carries only the value. Removal therefore depends on AjaxItem.equals
			// matching the listed item.
			AjaxItem item = new AjaxItem(null,value,true);
            collection.remove(item);
            if(isUpdateCollection){
            	Class type = collectionParam.getType();
            	UpdateCollection updateCollection = (UpdateCollection) collectionParam;
            	
            	Object objectValue = ImplDAO.findById(new Long(value), type);
            	// Here the edited object is read from the session under the update's own name, and
            	// the update property, if any, is applied to it.
            	Object mainObject = request.getSession().getAttribute(updateCollection.getUpdate().getName());
            	if (updateCollection.getUpdate().hasProperty())
            		mainObject = ReflectionHelper.getField(mainObject, updateCollection.getUpdate().getProperty());
            	
            	Object ownerCollection = mainObject;
                if(StringUtils.contains(collectionParamName,".")){
                	String propertyDependent = StringUtils.substringBeforeLast(collectionName, ".");
                	ownerCollection = ReflectionHelper.getField(mainObject,propertyDependent);
                }

            	Object collectionObjects = ReflectionHelper.getField(mainObject, updateCollection.getName());

                Collection collectionUpdate = (Collection) collectionObjects;
                String methodName = request.getParameter("methodName");
            	// Without methodName, every element of the object's collection that equals the
            	// loaded entity is removed through the iterator, which keeps the iteration valid
            	// while removing.
            	if (StringUtils.isEmpty(methodName)) {
					for (Iterator iterator = collectionUpdate.iterator(); iterator.hasNext();) {
						Object ob = (Object) iterator.next();
						boolean delete = false;
						if (ob.equals(objectValue))
							iterator.remove();
					}
				}
				else {
					ClassMapping classMapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(objectValue.getClass().getName());
					Object idItem = ReflectionHelper.getField(objectValue, classMapping.getIdName());
					
					// When the requested method is the exclude method and is not declared as a
					// MethodCollection, it is called by reflection on the main object. If that
					// call throws, it is retried on the nested owner.
					if(methodName.equals(updateCollection.getExcludeMethod()) && !updateCollection.hasMethod(updateCollection.getExcludeMethod())){
						try {
							ReflectionHelper.invokeVoidMethod(mainObject, methodName, objectValue);
						} catch (Exception e) {
							ReflectionHelper.invokeVoidMethod(ownerCollection, methodName, objectValue);
						}
					}
					else {
						invokeMethodCollection(updateCollection.getMethodListing(methodName), request, mainObject,ownerCollection, objectValue);
					}
					// An entity without an id is also removed through the remove method for the
					// collection field.
					if (idItem == null)
						ReflectionHelper.invokeRemoveMethodOf(mainObject, updateCollection.getFieldName(), objectValue);
				}
            }
			this.defineMessages(request, flow, stepMethod);
            this.registerLog(request, flow, "Flow", "removeItem", flow.getName(), stepMethod.getName(), "");
            this.registerLog(flow, JHeatLogActionEnum.FLOW_REMOVEITEM, "removeItem", stepMethod, null, request, null);
            request.getSession().setAttribute(collectionName + "collection", collection);
            request.setAttribute("collection", collectionParam.getName());
            request.setAttribute("onDelete", AutoCompleteCollection.getOnDelete(collectionParam));
        }
        catch (Exception e) {
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "removeItem", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_REMOVEITEM_EXCEPTION, "Exception at removeItem", stepMethod, e, request, null);
			}
			catch (Exception e1) {
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
        }
        finally {
        	HibernateUtil.decrementNumberRequests();
        }
        return mapping.findForward("showAjaxItems");
	}
    
    @RoleAction("exec")
	public ActionForward addObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	this.actionMsg.clear();
        Flow flow = null;
        StepMethod stepMethod = null;
        CollectionParam collectionParam = null;
		String forward = "";
		Object newItem = null;
        boolean isPropertyInsert = false;
		try {
			HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
            String stepName = request.getParameter(STEP);
            stepMethod = flow.getStep(stepName);
            
            if(stepMethod == null)
            	throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            String collectionParamName = request.getParameter("collection");
            collectionParam = (CollectionParam) stepMethod.getParam(collectionParamName);
            if(collectionParam == null)
            	throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);
            forward = collectionParam.getStep().getName() + collectionParamName;
			Object object = request.getSession().getAttribute(collectionParamName + JHeatServiceAction.MAP_CONTROL);
			// A missing map also resets the counter to 0, so the keys of a fresh map start at 1.
			if (object == null) {
            	object = new HashMap<Long, Object>();
				this.setController(request, collectionParam, 0L);
			}
			Map<Long, Object> mapControl = (Map<Long, Object>)object;
			
			// An Insert param type means the form fields belong to the insert mapping. The flag
			// also selects the class mapping used for many-to-many ids and for the redisplayed
			// object.
			isPropertyInsert = Insert.class.isInstance(collectionParam.getParamType());
			ClassMapping mappingInsert = getClassMappingInsert(request, isPropertyInsert);
			// The ids chosen for many-to-many fields are published as request attributes before
			// fillObject, so the new object can be built with them.
			this.retrieveManyToManyInsert(request, mappingInsert, collectionParam.getName());
			
			newItem = this.fillObject(request, form, isPropertyInsert, null);
			
			request.setAttribute("fieldsError_"+collectionParamName, this.fieldsError);
			// The item is only stored when building the object produced no messages. Otherwise the
			// field errors published above are shown with the form.
			if(this.actionMsg.isEmpty())
				this.processItem(request, collectionParam, mapControl, newItem);
			
			request.getSession().setAttribute(collectionParamName + JHeatServiceAction.MAP_CONTROL, mapControl);
			this.defineMessages(request, flow, stepMethod);
			this.registerLog(request, flow, "Flow", "addObject", flow.getName(), stepMethod.getName(), "");
			this.registerLog(flow, JHeatLogActionEnum.FLOW_ADDOBJECT, "Exception addItem", stepMethod, null, request, null);
			
			// The fragment is refilled using a new flow-class instance. The error paths pass true
			// for the last argument instead of false.
			this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), false);
			if (isPropertyInsert)
				request.setAttribute("object", newItem);
			// limpa os valores dos campos do insert
			this.fillParametersInsert(request);
		}
        catch (Exception e) {
        	// The partly built object is still published on failure, so the form can show what was
        	// entered.
        	if (isPropertyInsert)
        		request.setAttribute("object", newItem);
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "addObject", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_ADDOBJECT_EXCEPTION, "Exception addObject", stepMethod, e, request, null);
				this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), true);
			}
			catch (Exception e1) {
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
        }
        finally {
        	HibernateUtil.decrementNumberRequests();
        }
        // If the failure came before the collection param was resolved, forward is still the empty
        // string.
        return mapping.findForward(forward);
	}

	/**
	 * For each many-to-many of the insert mapping, the ids held in the session list
	 * <name>_<collection>collection (or <name>collection without a collection) are copied into a
	 * String[] request attribute named <name>_<collection>.
	 */
	private void retrieveManyToManyInsert(HttpServletRequest request, ClassMapping mapping, String collectionName) throws Exception {
		for (ManyToMany manyToMany : mapping.getManyToManies().values()) {
		    String propertyName = !StringUtils.isEmpty(collectionName) ? manyToMany.getName() + "_" + collectionName : manyToMany.getName();
		    String propertyParameter = propertyName + "collection";
			Object objectCollection = request.getSession().getAttribute(propertyParameter);
			if (objectCollection == null)
				objectCollection = new ArrayList<AjaxItem>();
			
			Collection<AjaxItem> collection = (Collection<AjaxItem>)objectCollection;
			Iterator<AjaxItem> objects = collection.iterator();
			// The array is sized to the whole list, and empty values are skipped without shifting.
			// Items with values "4", "" and "9" give {"4", "9", null}.
			String[] idsItem = new String[collection.size()];
			
			int index = 0;
			while (objects.hasNext()) {
				AjaxItem item = objects.next();
				
				if (!StringUtils.isEmpty(item.getValue()))
					idsItem[index++] = item.getValue();
			}
			request.setAttribute(propertyName, idsItem);
		}
	}

	@RoleAction("exec")
	public ActionForward updateCollection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	this.actionMsg.clear();
        Flow flow = null;
        StepMethod stepMethod = null;
        UpdateCollection collectionParam = null;
		String forward = "";
		Object newItem = null;
		String updateParamName = "";
        boolean isPropertyInsert = false;
		try {
			HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
            String stepName = request.getParameter(STEP);
            stepMethod = flow.getStep(stepName);
            if(stepMethod == null)
            	throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            String collectionParamName = request.getParameter("collection");
            updateParamName = request.getParameter("updateParam");

			String count = request.getParameter("count");
			// The count parameter separates several lists of the same collection on one page. A
			// count of 2 gives the suffix "_2", and a blank or missing count gives no suffix.
			count = ((count != null) && !StringUtils.isBlank(count)) ? "_" + count : "";
			
			// recuperando o parametro de coleções
            collectionParam = (UpdateCollection) ((UpdateParam)stepMethod.getParam(updateParamName)).getParam(collectionParamName);
            if(collectionParam == null)
            	throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);
            forward = collectionParam.getStep().getName() + collectionParamName;
			Object object = request.getSession().getAttribute(BuilderUtils.getPropertyName(collectionParam.getUpdate().getIdParam()) + "_" + collectionParamName + "_" + "update_list_control" + count);
			if (object == null)
            	object = new ArrayList<Object>();
			List mapControl = (List)object;
			
			isPropertyInsert = UpdateInsert.class.isInstance(collectionParam.getParamType());
			ClassMapping mappingInsert = getClassMappingInsert(request, isPropertyInsert);
			this.retrieveManyToManyInsert(request, mappingInsert, collectionParam.getName());
			
			// newItem stays null when messages are already pending, and processCollectionUpdate
			// then adds nothing.
			if (this.actionMsg.isEmpty())
				newItem = this.fillObject(request, form, isPropertyInsert, null);
			request.setAttribute("fieldsError", this.fieldsError);
			this.processCollectionUpdate(request, collectionParam, mapControl, newItem);
			request.getSession().setAttribute(BuilderUtils.getPropertyName(collectionParam.getUpdate().getIdParam()) + "_" + collectionParamName + "_" + "update_list_control" + count, mapControl);
			request.setAttribute("countList", request.getParameter("count"));
			this.defineMessages(request, flow, stepMethod);
			this.registerLog(request, flow, "Flow", "updateCollection", flow.getName(), stepMethod.getName(), "");
			this.registerLog(flow, JHeatLogActionEnum.FLOW_ACTION, "updateCollection", stepMethod, null, request, null);
			
			// The fragment is redrawn from the edited object stored under the plain updateParam
			// name, without the count suffix.
			this.fillCollectionInsert(collectionParam, request, request.getSession().getAttribute(updateParamName), false);
			if (isPropertyInsert)
				request.setAttribute("object", newItem);
			// limpa os valores dos campos do insert
			this.fillParametersInsert(request);
		}
        catch (Exception e) {
        	if (isPropertyInsert)
        		request.setAttribute("object", newItem);
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "updateCollection", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "updateCollection", stepMethod, e, request, null);
				this.fillCollectionInsert(collectionParam, request, request.getSession().getAttribute(updateParamName), true);
			}
			catch (Exception e1) {
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
        }
        finally {
        	HibernateUtil.decrementNumberRequests();
        }
        return mapping.findForward(forward);
	}

	@Override
	protected void populateObject(HttpServletRequest request, ActionForm form, boolean isPropertyInsert, Map<AbstractType,Map<Object,Object>> propertyChangesMap, Object object, List<String> errorParameters) throws Exception, ClassNotFoundException {
		super.populateObject(request, form, isPropertyInsert, propertyChangesMap, object, errorParameters);
		Flow flow = this.getFlow(request);
		String stepName = request.getParameter(STEP);
		StepMethod stepMethod = flow.getStep(stepName);
		String collectionParamName = request.getParameter("collection");
		String updateParamName = request.getParameter("updateParam");
		if (!StringUtils.isEmpty(updateParamName)) {
			UpdateCollection collectionParam = (UpdateCollection) ((UpdateParam)stepMethod.getParam(updateParamName)).getParam(collectionParamName);
			ClassMapping classMapping = getClassMapping(request, collectionParam.getType().getName());
			Object objectOwner = request.getSession().getAttribute(updateParamName);
			if (collectionParam.getUpdate().hasProperty())
				objectOwner = ReflectionHelper.getField(objectOwner, collectionParam.getUpdate().getProperty());
			if (classMapping.hasDepends()) {
				Object dependent = objectOwner;
				String collectionName = collectionParam.getFieldName();
				if(StringUtils.contains(collectionName,".")){
                	String propertyDependent = StringUtils.substringBeforeLast(collectionName, ".");
                	dependent = ReflectionHelper.getField(objectOwner,propertyDependent);
                }
				ManyToOne manyToOne = classMapping.getManyToOne(classMapping.getDepends());
				// The link is set only when the parent is an instance of the many-to-one class
				// configured for that property; otherwise the property is left as populated.
				if (manyToOne.getKlass().isInstance(dependent))
					ReflectionHelper.setField(object, classMapping.getDepends(), dependent);
			}
		}
	}
	
	/**
	 * Blanks the insert-form request attributes after an object has been added. Booleans are reset
	 * to false and everything else to "". Each many-to-one clears both its own field and its
	 * <name>.<default property> field.
	 */
	private void fillParametersInsert(HttpServletRequest request) throws Exception {
		Collection<MappingProperty> properties = getPropertiesInsert(request);
		for (MappingProperty property : properties) {
			this.clearParametersInsert(request, property.getName(), property.getPropertyType().equals(PropertyType.BOOLEAN));
		}
		ClassMapping mappingInsert = getClassMappingInsert(request, true);
		for (SelectProperty selectProperty : mappingInsert.getSelectProperties().values()) {
			this.clearParametersInsert(request, selectProperty.getName(), false);
		}
		for (EnumProperty enumProperty : mappingInsert.getEnumProperties().values()) {
			this.clearParametersInsert(request, enumProperty.getName(), false);
		}
		for (ManyToOne manyToOne : mappingInsert.getManyToOnes().values()) {
			String field = manyToOne.getName() + "." + manyToOne.getDefaultProperty().getName();
			this.clearParametersInsert(request, manyToOne.getName(), false);
			this.clearParametersInsert(request, field, false);
		}
	}
	
	private void clearParametersInsert(HttpServletRequest request, String propertyName, boolean isBoolean) {
		String parameterCollection = request.getParameter("collection");
		// The attribute name includes the collection when one is in the request. A property price
		// with collection items clears the name that getPropertyName gives for "price_items".
		String propertyParameter = parameterCollection != null ? propertyName + "_" + parameterCollection : propertyName;
		propertyParameter = BuilderUtils.getPropertyName(propertyParameter);
		if (!isBoolean)
			request.setAttribute(propertyParameter, "");
		else
			request.setAttribute(propertyParameter, false);
	}

	/**
	 * Adds newItem to the session update list and attaches it to the edited object. Nothing is
	 * added when the class validation fails, messages are pending, newItem is null, or the list
	 * already contains an equal object.
	 */
	private void processCollectionUpdate(HttpServletRequest request, UpdateCollection collectionParam, List<Object> mapControl, Object newItem) throws Exception {
		ClassMapping classMapping = getClassMapping(request, collectionParam.getType().getName());
		Boolean canAdd = true;
		if (classMapping.hasValidation())
			canAdd = classMapping.validate(newItem, request);
		if (canAdd && this.actionMsg.isEmpty() && (newItem != null)) {
			if (!mapControl.contains(newItem)) {
				String count = request.getParameter("count");
				count = ((count != null) && !StringUtils.isBlank(count)) ? "_" + count : "";

				// The edited object is read from the session under the update name plus the count
				// suffix, so each counted list edits its own object.
				Object object = request.getSession().getAttribute(collectionParam.getUpdate().getName() + count);
				if(collectionParam.getUpdate().hasProperty())
					object = ReflectionHelper.getField(object, collectionParam.getUpdate().getProperty());
				
				Object ownerCollection = object;
				
                String collectionName = collectionParam.getFieldName();
                if(StringUtils.contains(collectionName,".")){
                	String propertyDependent = StringUtils.substringBeforeLast(collectionName, ".");
                	ownerCollection = ReflectionHelper.getField(object,propertyDependent);
                }
				if (collectionParam.hasInsertValidation())
					invokeMethodCollection(collectionParam.getInsertValidation(), request, collectionParam.getInsertValidation().instanceObjectValidation(),ownerCollection, newItem, mapControl);
				// The include method is tried on the edited object first and then, on any
				// exception, on the nested owner. Without an include method, the insert
				// MethodCollection is used.
				if(!StringUtils.isEmpty(collectionParam.getIncludeMethod())){
					try {
						ReflectionHelper.invokeVoidMethod(object, collectionParam.getIncludeMethod(), newItem);
					}
					catch(Exception e) {
						ReflectionHelper.invokeVoidMethod(ownerCollection, collectionParam.getIncludeMethod(), newItem);
					}
				}
				else
					invokeMethodCollection(collectionParam.getMethodInsert(), request, object,ownerCollection, newItem);
				// The list gains the item only after attachment succeeded, because an exception
				// above skips this line.
				mapControl.add(newItem);
			}
			else
				includeErrorMessage(request, "errors.noDuplicate", classMapping.getDisplayName());
		}
	}

	/**
	 * Invokes a configured method with the external values first, followed by each configured
	 * param read from the request. Params whose INSERT restriction, or failing that EDIT
	 * restriction, denies access are left out of the argument list.
	 */
	private void invokeMethodCollection(MethodCollection methodCollection, HttpServletRequest request,Object object, Object ownerCollection, Object... externalParams) throws Exception, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		
		// The collection is reset first because an exception in an earlier call can skip the reset
		// at the end and leave old values behind.
		methodCollection.setObjectCollection(null);
		List<Object> paramsList = new ArrayList<Object>();
		
		for (Object item : externalParams) 
			paramsList.add(item);
		for (AbstractType param : methodCollection.getParams()) {
			AccessRestriction restriction = param.getAccessRestriction(AccessType.INSERT);
			restriction = ((restriction == null) ? param.getAccessRestriction(AccessType.EDIT) : restriction);
			if (restriction != null) {
				try {
					if (!restriction.isAccessible(null, request))
						continue;
				}
				catch (InvalidPropertyValueException e) {
					// A value error while checking a restriction is printed, and the param is
					// still added as if accessible.
					e.printStackTrace();
				}
			}
			Object paramValue = getMethodParam(request, param);
			paramsList.add(paramValue);
		}
		// The external values are also exposed on the MethodCollection while it runs. When it
		// declares no params, NO_PARAM is passed and the external values reach it only this way.
		methodCollection.setObjectCollection(externalParams);
		Object[] params = methodCollection.hasParams()? paramsList.toArray(): StepMethod.NO_PARAM;

		try{
			methodCollection.invoke(object, params, request);	
		}
		catch(NoSuchMethodException e) {
			// A missing method on the object is retried on the nested owner. Without an owner, the
			// NoSuchMethodException propagates to the calling action.
			if(ownerCollection == null)
				throw e;
				methodCollection.invoke(ownerCollection, params, request);
		}
		methodCollection.setObjectCollection(null);
	}

	/**
	 * Processa o novo item e adiciona a coleção. Se a coleção possuir validações, elas são executadas após a validação local do item ser realizada.
	 * @param request
	 * @param collectionParam
	 * @param mapControl
	 * @param newItem
	 * @throws Exception
	 */
	private void processItem(HttpServletRequest request, CollectionParam collectionParam, Map<Long, Object> mapControl, Object newItem) throws Exception {
		ClassMapping classMapping = getClassMapping(request, collectionParam.getType().getName());
		Boolean canAdd = true;

		if (classMapping.hasValidation())
			canAdd = classMapping.validate(newItem, request);

		if (canAdd && this.actionMsg.isEmpty() && (newItem != null)) {
			Collection collection = mapControl.values();
			if (collectionParam.hasInsertValidation())
				invokeMethodCollection(collectionParam.getInsertValidation(), request, collectionParam.getInsertValidation().instanceObjectValidation(), null, newItem, collection);
			if (!collection.contains(newItem)){
				// The counter only grows. With the counter at 3, the item is stored under key 4
				// and the counter becomes 4, so keys freed by deleteObject are never reused while
				// the counter lives.
				Long sizeControl = this.getController(request, collectionParam);
				this.setController(request, collectionParam, ++sizeControl);
				mapControl.put(sizeControl, newItem);
			}
			else
				includeErrorMessage(request, "errors.noDuplicate", classMapping.getDisplayName());
		}
	}

	@RoleAction("exec")
	public ActionForward removeObjectCollection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();
		Flow flow = null;
		StepMethod stepMethod = null;
		UpdateCollection collectionParam = null;
		String forward = "";
		String updateParamName = null;
		String count = request.getParameter("count");
		count = ((count != null) && !StringUtils.isBlank(count)) ? "_" + count : "";
		
		try {
			HibernateUtil.incrementNumberRequests();
			flow = this.getFlow(request);
			String stepName = request.getParameter(STEP);
			stepMethod = flow.getStep(stepName);
			if (stepMethod == null)
				throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
			String collectionParamName = request.getParameter("collection");
			updateParamName = request.getParameter("updateParam");
			collectionParam = (UpdateCollection) ((UpdateParam)stepMethod.getParam(updateParamName)).getParam(collectionParamName);
			if(collectionParam == null)
				throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);
			forward = collectionParam.getStep().getName() + collectionParamName;
			Object object = request.getSession().getAttribute(BuilderUtils.getPropertyName(collectionParam.getUpdate().getIdParam()) + "_" + collectionParamName + "_" + "update_list_control" + count);
			if(object == null)
				object = new ArrayList<Object>();
			List mapControl = (List)object;
			Long id = getId(request);
			if (id > 0) {
				// The list position is id minus one. For example, id 3 removes the element at
				// index 2.
				Object item = mapControl.get(id.intValue() - 1);
				mapControl.remove(id.intValue() - 1);
				ClassMapping classMapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(item.getClass().getName());
				Object idItem = ReflectionHelper.getField(item, classMapping.getIdName());

				Object mainObject = request.getSession().getAttribute(updateParamName + count);
				if(collectionParam.getUpdate().hasProperty())
					mainObject = ReflectionHelper.getField(mainObject,collectionParam.getUpdate().getProperty());
			    
				// methodName must be present, because equals is called on it.
				String methodName = request.getParameter("methodName");

				// Without a nested owner, a configured listing method that the edited object lacks
				// makes invokeMethodCollection rethrow.
				if(methodName.equals(collectionParam.getExcludeMethod()) && !collectionParam.hasMethod(collectionParam.getExcludeMethod()))
					ReflectionHelper.invokeVoidMethod(mainObject, methodName, item);
				else
					invokeMethodCollection(collectionParam.getMethodListing(methodName), request, mainObject,null, item);
				// An item without an id is also taken out of the edited object's collection field
				// through its remove method.
				if (idItem == null)
					ReflectionHelper.invokeRemoveMethodOf(mainObject, collectionParam.getFieldName(), item);
			}
			request.getSession().setAttribute(BuilderUtils.getPropertyName(collectionParam.getUpdate().getIdParam()) + "_" + collectionParamName + "_" + "update_list_control" + count, mapControl);
			request.setAttribute("countList", request.getParameter("count"));
			this.defineMessages(request, flow, stepMethod);
			this.registerLog(request, flow, "Flow", "removeObjectCollection", flow.getName(), stepMethod.getName(), "");
			this.registerLog(flow,JHeatLogActionEnum.FLOW_REMOVEOBJECT, "removeObjectCollection", stepMethod, null, request, null);
			this.fillCollectionInsert(collectionParam, request, request.getSession().getAttribute(updateParamName + count),false);
		}
		catch (Exception e) {
			log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "removeObjectCollection", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow,JHeatLogActionEnum.FLOW_REMOVEOBJECT_EXCEPTION, "Exception at removeObjectCollection", stepMethod, e, request, null);
				this.fillCollectionInsert(collectionParam, request, request.getSession().getAttribute(updateParamName + count), true);
				request.setAttribute("countList", request.getParameter("count"));
			}
			catch (Exception e1) {
				log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
			this.includeErrorMessage(request, e);
		}
		finally {
			HibernateUtil.decrementNumberRequests();
		}
		return mapping.findForward(forward);
	}

	@RoleAction("exec")
	public ActionForward deleteObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        actionMsg.clear();
        Flow flow = null;
        StepMethod stepMethod = null;
        CollectionParam collectionParam = null;
		String forward = "";
		try {
			HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
            String stepName = request.getParameter(STEP);
            stepMethod = flow.getStep(stepName);
            if(stepMethod == null)
            	throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            String collectionParamName = request.getParameter("collection");
            collectionParam = (CollectionParam) stepMethod.getParam(collectionParamName);
            if(collectionParam == null)
            	throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);
            // Unlike the other collection actions, this forward name uses the param's
            // Parameterizable name rather than its step name.
            forward = collectionParam.getParameterizable().getName() + collectionParamName;
			Object object = request.getSession().getAttribute(collectionParamName + JHeatServiceAction.MAP_CONTROL);
			if (object == null) {
            	object = new HashMap();
				this.setController(request, collectionParam, 0L);
			}
			Map mapControl = (Map)object;
			Long id = getId(request);
			if (id > 0)
				mapControl.remove(id);
			
			request.getSession().setAttribute(collectionParamName + JHeatServiceAction.MAP_CONTROL, mapControl);
			this.defineMessages(request, flow, stepMethod);
			this.registerLog(request, flow, "Flow", "deleteObject", flow.getName(), stepMethod.getName(), "");
			this.registerLog(flow, JHeatLogActionEnum.FLOW_REMOVEOBJECT, "Exception addItem", stepMethod, null, request, null);
			
			this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), false);
		}
		catch (Exception e) {
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "deleteObject", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_REMOVEOBJECT_EXCEPTION, "Exception addItem", stepMethod, e, request, null);
				this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), true);
			}
			catch (Exception e1) {
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
        }
        finally {
        	HibernateUtil.decrementNumberRequests();
        }
        return mapping.findForward(forward);
	}

	@RoleAction("exec")
	public ActionForward refreshObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();
		Flow flow = null;
		StepMethod stepMethod = null;
		ParamCollection collectionParam = null;
		String forward = "";
		try {
			HibernateUtil.incrementNumberRequests();
			flow = this.getFlow(request);
			String stepName = request.getParameter(STEP);
			stepMethod = flow.getStep(stepName);
			if (stepMethod == null)
				throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
			String collectionParamName = request.getParameter("collection");
			// recuperando o parametro de coleções
			collectionParam = (ParamCollection) stepMethod.getParam(collectionParamName);
			if(collectionParam == null)
				throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);
			Long sizeControl = this.getController(request, collectionParam);
			if ((sizeControl == null) || sizeControl.equals(0L))
				this.setController(request, collectionParam, 0L);
			forward = collectionParam.getStep().getName() + collectionParamName;
			this.defineMessages(request, flow, stepMethod);
			this.registerLog(request, flow, "Flow", "refreshObjects", flow.getName(), stepMethod.getName(), "");
			this.registerLog(flow, JHeatLogActionEnum.FLOW_ACTION, "Refresh Objects", stepMethod, null, request, null);
			
			this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), false);
		}
		catch (Exception e) {
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "refreshObjects", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_ACTION, "Refresh Objects", stepMethod, e, request, null);
				this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), true);
			}
			catch (Exception e1) {
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
        }
        finally {
        	HibernateUtil.decrementNumberRequests();
        }
        return mapping.findForward(forward);
	}

	@RoleAction("exec")
	public ActionForward fillCollectionUpdate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		actionMsg.clear();
		Flow flow = null;
		StepMethod stepMethod = null;
		UpdateCollection collectionParam = null;
		String updateParamName = "";
		String forward = "";
		try {
			HibernateUtil.incrementNumberRequests();
			flow = this.getFlow(request);
			String stepName = request.getParameter(STEP);
			stepMethod = flow.getStep(stepName);
			if(stepMethod == null)
				throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
			String collectionParamName = request.getParameter("collection");
			String count = request.getParameter("count");
			count = ((count != null) && !StringUtils.isBlank(count)) ? "_" + count : "";
			updateParamName = request.getParameter("updateParam");
			// recuperando o parametro de coleções
			collectionParam = (UpdateCollection) ((UpdateParam)stepMethod.getParam(updateParamName)).getParam(collectionParamName);
			if(collectionParam == null)
				throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);
			
			List mapControl = (List)request.getSession().getAttribute(BuilderUtils.getPropertyName(collectionParam.getUpdate().getIdParam()) + "_" + collectionParamName + "_" + "update_list_control" + count);
			if (mapControl == null) {
				mapControl = new ArrayList();
				UpdateParam updateObject = (UpdateParam)stepMethod.getParam(updateParamName);
				Object object = request.getSession().getAttribute(updateObject.getName());
				// The edited object is re-read through the update's operation when it has an id.
				// Any failure during that re-read is ignored and the session object is used as is.
				if(updateObject.hasProperty())
					object = ReflectionHelper.getField(object, updateObject.getProperty());
				try {
					ClassMapping classMapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(updateObject.getType().getName());
					Long idIter = (Long)ReflectionHelper.getField(object, classMapping.getIdName());
					if (idIter != null)
						object = updateObject.getOperation().execute(object, idIter, classMapping.getKlass());
				}
				catch (Exception e) {
				}
				if (object != null) {
					Object fieldValue = ReflectionHelper.getField(object, collectionParam.getFieldName());
					// Only a collection-valued field seeds the list; a null or non-collection
					// field leaves it empty.
					if ((fieldValue != null) && (Collection.class.isAssignableFrom(fieldValue.getClass()))) {
						Collection collection = (Collection) fieldValue;
						mapControl.addAll(collection);
					}
				}
			}
			request.getSession().setAttribute(BuilderUtils.getPropertyName(collectionParam.getUpdate().getIdParam()) + "_" + collectionParamName + "_" + "update_list_control" + count, mapControl);
			request.setAttribute("countList", request.getParameter("count"));
			forward = collectionParam.getStep().getName() + collectionParamName;
			this.defineMessages(request, flow, stepMethod);
			this.registerLog(request, flow, "Flow", "fillCollectionUpdate", flow.getName(), stepMethod.getName(), "");
			this.registerLog(flow, JHeatLogActionEnum.FLOW_ACTION, "Filling a Collection Update", stepMethod, null, request, null);
			
			this.fillCollectionInsert(collectionParam, request, request.getSession().getAttribute(updateParamName),false);
			
		}
		catch (Exception e) {
			log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "fillCollectionUpdate", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "Filling a Collection Update", stepMethod, e, request, null);
				this.fillCollectionInsert(collectionParam, request, request.getSession().getAttribute(updateParamName), true);
			}
			catch (Exception e1) {
				log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
			this.includeErrorMessage(request, e);
		}
		finally {
			HibernateUtil.decrementNumberRequests();
		}
		return mapping.findForward(forward);
	}

	/**
	 * The counter for a collection is kept in the session under SIZE_CONTROL followed by the param
	 * name.
	 */
	public void setController(HttpServletRequest request, ParamCollection param, Long value) {
		request.getSession().setAttribute(JHeatServiceAction.SIZE_CONTROL+param.getName(),value);
	}
	
	/**
	 * A missing or unparsable counter reads as 0, so callers never receive null from this method.
	 */
	public Long getController(HttpServletRequest request, ParamCollection param) {
		Object object = request.getSession().getAttribute(JHeatServiceAction.SIZE_CONTROL+param.getName());
		Long sizeControl = null;
		try {
			sizeControl = new Long(object.toString());
		}
		catch (Exception e) {
			sizeControl = 0L;
		}
		return sizeControl;
	}

	/**
	 * Redraws an Ajax item list, storing it back under the raw collection parameter name followed
	 * by "collection", and an empty list when none exists yet.
	 */
	public ActionForward reloadItems(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        actionMsg.clear();
        Flow flow = null;
        StepMethod stepMethod = null;
		CollectionParam collectionParam = null;
		try {
			HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
            String stepName = request.getParameter(STEP);
            stepMethod = flow.getStep(stepName);
            if(stepMethod == null)
            	throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            String collectionParamName = request.getParameter("collection");
            collectionParam = (CollectionParam) stepMethod.getParam(collectionParamName);
            if(collectionParam == null)
            	throw new JHeatException("Not found collection param '"+collectionParamName+"' in step "+stepName);
			Object object = request.getSession().getAttribute(collectionParamName + "collection");
			if (object == null)
            	object = new ArrayList();
            Collection collection = (Collection) object;
			this.defineMessages(request, flow, stepMethod);
            this.registerLog(request, flow, "Flow", "reloadItems", flow.getName(), stepMethod.getName(), "");
            this.registerLog(flow, JHeatLogActionEnum.FLOW_ACTION, "reloadItems", stepMethod, null, request, null);
			this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), false);
            request.getSession().setAttribute(collectionParamName + "collection", collection);
            request.setAttribute("collection", collectionParam.getName());
            request.setAttribute("onDelete", AutoCompleteCollection.getOnDelete(collectionParam));
        }
        catch (Exception e) {
            log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
			this.defineMessages(request, flow, stepMethod);
			try {
				this.registerLog(request, flow, "Flow", "reloadItems", flow.getName(), stepMethod.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "reloadItems", stepMethod, e, request, null);
				this.fillCollectionInsert(collectionParam, request, flow.getKlass().newInstance(), true);
			}
			catch (Exception e1) {
                log.fatal(this.getFlowLogMessage(request, e, flow, stepMethod));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
            this.includeErrorMessage(request, e);
        }
        finally {
        	HibernateUtil.decrementNumberRequests();
        }
        return mapping.findForward("showAjaxItems");
    }

    /**
     * Publishes the names and labels the step page needs. Only the last step gets the finalize
     * label; every other step gets the next label.
     */
    private void defineMessages(HttpServletRequest request, Flow flow, StepMethod step) {
        String operation = flow.isLastStep(step)? "pageOptions.finalizeOperation": "pageOptions.nextOperation";
        this.diffuseParameter(request, FLOW_NAME);
        request.setAttribute(STEP, step.getName());
        request.setAttribute(OPERATION, operation);
        request.setAttribute("flowDisplayName", flow.getDisplayName());
        request.setAttribute("stepDisplayName", step.getDisplayName());
        request.setAttribute("stepPrintName", step.getPrintName());
    }

    /**
     * Builds flow name + section + step name + discriminator + suffix. An external step "scan" in
     * flow "order" and section "Adm" becomes "order", "Adm", "scan", the discriminator, then
     * "ExternalStep"; any other step ends in "Flow".
     */
    private String getForward(Flow flow, StepMethod step, String sectionName) {
        if( (flow == null) || (step == null) )
            return "failure";
        String termination = ExternalStep.class.isInstance(step)?"ExternalStep":"Flow";
        return flow.getName() + sectionName + step.getName() + step.getDiscriminator() + termination;
    }

	/**
	 * Refreshes the session values that the next step declares. The next step is chosen as in
	 * doProcess. A name provided by the authenticator is reloaded with the type its getter
	 * returns. Any other name is matched against session-scoped returns of the steps before the
	 * current one.
	 */
	private void reloadSessionParams(HttpServletRequest request, Flow flow, StepMethod stepMethod) throws Exception {
        String stepForward = this.getStepNameForward(request, stepMethod);
		StepMethod nextStep = null;
		if (!StringUtils.isEmpty(stepForward))
			nextStep = flow.getStep(stepForward);
		else
			nextStep = (StepMethod) flow.getSteps().get(stepMethod.getOrder()+1);
		
        for (SessionParam sessionParam : nextStep.getSessionParams()) {
        	Authenticator authenticator = AbstractJHeatAction.getConfiguration(request).getAuthenticator();
        	
			if (authenticator != null) {
				SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
				
				if (sessionProperty != null) {
					// The getter name is built from the param name: a param "user" uses getUser.
					// getMethod throws if the authenticator class has no such public getter.
					Method method = authenticator.getKlass().getMethod("get" + StringUtils.capitalize(sessionParam.getName()));
					String type = method.getReturnType().getName();
					
					this.reloadSessionParams(request, sessionParam, type, Scope.SESSION);
					continue;
				}
			}
		    // Only steps with a lower order are scanned, so the current step's own return is not
		    // considered here.
		    for (int j = 0; j < stepMethod.getOrder(); ++j) {
                StepMethod cursorStep = (StepMethod) flow.getSteps().get(j);
                Return returm = cursorStep.getReturn();
                if (returm != null && returm.getName().equals(sessionParam.getName()) && !returm.equals(Return.VOID) &&  ((StepReturn)returm).getScope().isSession()) {
		    		String type = returm.getType().getName();
					this.reloadSessionParams(request, sessionParam, type, Scope.SESSION);
		    	}
		    }
        }
	}
	
	/**
	 * Reads the current value of a session param. When a class mapping exists for its type, the
	 * value and its id (which must be a Long) are passed through the param's operation. The result
	 * is stored back into the given scope.
	 */
	private void reloadSessionParams(HttpServletRequest request, SessionParam sessionParam, String type, Scope scope) throws Exception {
		Flow.SessionParamImpl param = new Flow.SessionParamImpl(sessionParam, type, scope);
		
        Object paramValue = param.get(request);

        ClassMapping classMapping = AbstractJHeatAction.getConfiguration(request).getClassMappingByName(param.getType().getName());
        if (classMapping != null) {
            Object idIter = ReflectionHelper.getField(paramValue, classMapping.getIdName());
            paramValue = param.getOperation().execute(paramValue, (Long)idIter, classMapping.getKlass());
        }
        param.getScope().put(request, paramValue, param);
	}

	/**
	 * Tracks checkbox selections in a session set of string ids. Op 1 selects ids, 2 selects all,
	 * 3 deselects ids and 4 clears. The op and paramName parameters must be present.
	 */
	public ActionForward selectObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ClassNotFoundException {
		int operation = Integer.valueOf(request.getParameter("op").toString());
		String paramName = request.getParameter("paramName").toString();

		// count comes from a request attribute, not a parameter, and is appended without an
		// underscore.
		String count = (String) request.getAttribute("count");
		count = ((count != null) && !StringUtils.isBlank(count)) ? count : "";

		Set<String> selectedObjects = (Set<String>) request.getSession().getAttribute(paramName + "SelectedObjects" + count);
		if (selectedObjects == null) {
			selectedObjects = new HashSet<String>();
			request.getSession().setAttribute(paramName + "SelectedObjects" + count, selectedObjects);
		}
		// The "all" marker inverts the set. While it is present, the listed ids are exclusions.
		// For example, op 2 followed by op 3 with "5,7" leaves {all, 5, 7}, meaning everything
		// except 5 and 7, and op 1 with "5" then re-includes 5.
		if (operation == 1) {
			String[] ids = request.getParameter("ids").toString().split(",");
			for (String id : ids) {
				if (selectedObjects.contains("all"))
					selectedObjects.remove(id);
				else
					selectedObjects.add(id);
			}
		}
		if (operation == 2) {
			selectedObjects.clear();
			selectedObjects.add("all");
		}
		if (operation == 3) {
			String[] ids = request.getParameter("ids").toString().split(",");
			for (String id : ids) {
				if (selectedObjects.contains("all"))
					selectedObjects.add(id);
				else
					selectedObjects.remove(id);
			}
		}
		if (operation == 4)
			selectedObjects.clear();	
		return mapping.findForward("showAjaxItems");
	}
	
	/**
	 * Sets one property on objects in an update list and returns null, so no forward follows. An
	 * id of 0 or less sets every item; id 2 sets only the second one.
	 */
	public ActionForward ckeckAlltObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ClassNotFoundException {
		String collectionParamName = request.getParameter("collection");
		String updateParamName = request.getParameter("idUpdateParam");
		String propertyName = request.getParameter("propertyName");
		String count = request.getParameter("count");
		
		count = ((count != null) && !StringUtils.isBlank(count)) ? "_" + count : "";
		
		Boolean value = null;
		
		String booleanValue = request.getParameter("value");
		
		// An empty value or the text "null" sets the property to null; anything else is parsed
		// with Boolean.valueOf, so any text other than "true" (ignoring case) gives false.
		if (!StringUtils.isEmpty(booleanValue) && !booleanValue.equals("null"))
			value = Boolean.valueOf(request.getParameter("value"));
		
		Long id = getId(request);
		// The list must already exist in the session, because it is iterated or indexed without a
		// null check.
		List mapControl = (List)request.getSession().getAttribute(BuilderUtils.getPropertyName(updateParamName) + "_" + BuilderUtils.getPropertyName(collectionParamName) + "_" + "update_list_control" + count);
		if (id <= 0L) {
			for (Object item : mapControl) 
				ReflectionHelper.setField(item, propertyName, value);
		}
		else {
			Object item = mapControl.get(id.intValue() - 1);
			ReflectionHelper.setField(item, propertyName, value);
		}
		request.getSession().setAttribute(BuilderUtils.getPropertyName(updateParamName) + "_" + BuilderUtils.getPropertyName(collectionParamName) + "_" + JHeatServiceAction.UPDATE_LIST_CONTROL + count, mapControl);
		return null;
	}

	/**
	 * Shows the page of an external step named by EXTERNAL_STEP. Unlike start, it runs no filter
	 * and clears no session params. It still saves a token when the step is committed.
	 */
	public ActionForward startExternalStep(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ClassNotFoundException {
		actionMsg.clear();
        Flow flow = null;
        String sectionName = null;
        ExternalStep externalStep = null;
        request.setAttribute(ACCESS_INSERT, false);
        request.setAttribute(ACCESS_EDIT, true);
        try {
        	HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
          	String externalStepName = request.getParameter(EXTERNAL_STEP);
            externalStep = flow.getExternalStep(externalStepName);
            
            if (externalStep == null) {
            	this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "External Step not Found", null, null, request, null);
                throw new JHeatException("Not found external step '"+externalStepName+"' in flow "+flow.getName());
            }
            sectionName = this.getSectionName(request);
            this.prepare(request, externalStep);
            this.defineMessages(request, flow, externalStep);
            
            this.fillParams(request, flow.getKlass(), externalStep, true);
            this.registerLog(request, flow, "Flow", "startExternalFlow", flow.getName(), externalStep.getName(), "");
            this.registerLog(flow, JHeatLogActionEnum.FLOW_START, "Flow started", externalStep, null, request, null);
            return mapping.findForward(this.getForward(flow, externalStep, sectionName));
        }
        catch (Exception e) {
        	log.error(this.getFlowLogMessage(request, e, flow, externalStep));
			try {
				this.registerLog(request, flow, "Flow", "startExternalFlow", flow.getName(), externalStep.getName(), e.getMessage());
				this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "Exception at External Step Start", externalStep, e, request, null);
			}
			catch (Exception e1) {
				this.includeErrorMessage(request, e1, "errors.noSuchService");
				e1.printStackTrace();
			}
            this.includeErrorMessage(request, e);
            return mapping.findForward("failure");
		}
        finally {
            HibernateUtil.decrementNumberRequests();
        }
	}

	/**
	 * Runs an external step attached to the step named by STEP. The method is invoked on a new
	 * instance of the external step's own service class. The call opens a session but starts no
	 * transaction here. Afterwards it either forwards into process or redisplays the owner step.
	 */
	public ActionForward executeExternalStep(ActionMapping mapping,	ActionForm form, HttpServletRequest request,	HttpServletResponse response) throws ClassNotFoundException {
		actionMsg.clear();
        Flow flow = null;
        StepMethod stepMethod = null;
        String sectionName = null;
        ExternalStep externalStep = null;
        request.setAttribute(ACCESS_INSERT, false);
        request.setAttribute(ACCESS_EDIT, true);
        try {
        	HibernateUtil.incrementNumberRequests();
          	flow = this.getFlow(request);
          	String stepName = request.getParameter(STEP);
            stepMethod = flow.getStep(stepName);
            
            if (stepMethod == null) {
            	this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "External Step not Found", null, null, request, null);
                throw new JHeatException("Not found step method '"+stepName+"' in flow "+flow.getName());
            }
            String externalStepName = request.getParameter(EXTERNAL_STEP);
            externalStep = flow.getExternalStep(externalStepName);
            if (externalStep == null) {
            	this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "Step not Found", null, null, request, null);
                throw new JHeatException("Not found external step '"+externalStepName+"' in flow "+flow.getName());
            }
            sectionName = this.getSectionName(request);

          	this.beginHibernateSession(request);
            Map<AbstractType,Object> inputMap = new HashMap<AbstractType,Object>();
            Object[] params = externalStep.hasParams()? getMethodParams(request, externalStep.getParams(), inputMap): StepMethod.NO_PARAM;
            
			// Pending messages, for example from reading parameters, skip the invocation and
			// redisplay the owner step.
			if (this.actionMsg.isEmpty()) {
				ValidatorExecuter vExe = new ValidatorExecuter(this);
				vExe.execValidators(externalStep.getInputValidators(), request);
				Object returm = externalStep.invoke(externalStep.getServiceKlass().newInstance(), params, request);
				if (!externalStep.getReturn().equals(Return.VOID)) {
					StepReturn stepReturn = (StepReturn)externalStep.getReturn();
					stepReturn.put(request, returm);
				}
				vExe.execValidators(externalStep.getOutputValidators(), request);
				this.registerLog(request, flow, "Flow", "executeExternalStep", flow.getName(), externalStep.getName(), "");
				this.registerLog(flow, JHeatLogActionEnum.FLOW_STEP, "Flow External Step", externalStep, null, request, inputMap);
				// When configured to move on, the request is forwarded (not redirected) to the
				// process action, so doProcess sees stepAlreadyExecute. True means the owner
				// step's method is not invoked again, and false means it still runs.
				if (externalStep.isForwardNextStep()) {
					if (!externalStep.isExecuteOwnerStep())
						request.setAttribute("stepAlreadyExecute", true);
					else
						request.setAttribute("stepAlreadyExecute", false);
	                return new ActionForward("/JHeatFlowAction.do?action=process&sectionName="+sectionName);
				}
			}
            // Without forwarding, the owner step is shown again with a fresh token when it is
            // committed.
            this.prepare(request, stepMethod);
			this.defineMessages(request, flow, stepMethod);
			this.fillParams(request, flow.getKlass(), stepMethod, false);
		}
        catch (Exception e) {
       		try {
       			log.error(this.getFlowLogMessage(request, e, flow, stepMethod));
    			this.registerLog(request, flow, "Flow", "executeExternalStep", flow.getName(), externalStep.getName(), e.getMessage());
    			this.registerLog(flow, JHeatLogActionEnum.FLOW_EXCEPTION, "Exception at flow execution", externalStep, e, request, null);
    			this.defineMessages(request, flow, stepMethod);
    			this.fillParams(request, flow.getKlass(), stepMethod, true);
    			this.fillParamsRequest(request, stepMethod);
    		}
    		catch (Exception e1) {
                this.printStackTrace(e1);
                log.fatal(this.getFlowLogMessage(request, e, flow, externalStep));
    			this.includeErrorMessage(request, e1, "errors.noSuchService");
    		}
            this.includeErrorMessage(request, e);
        }
        finally {
            HibernateUtil.decrementNumberRequests();
        }
        // If the owner step was never resolved, getForward returns "failure".
        return mapping.findForward(this.getForward(flow, stepMethod, sectionName));
	}

}
