/*
 * Struts dispatch action that runs configured reports and manages the item lists behind
 * autocomplete collection parameters. start shows the empty report form, and doProcess reads and
 * validates the inputs, runs the report and shows its result. Within doProcess, the report
 * method's result is cached in the session, each displayed collection is wrapped in a session
 * PaginatedResult, and READ restriction values are published as request attributes for the view.
 * addItem and removeItem edit a session list of AjaxItem for one collection parameter and answer
 * with the showAjaxItems view. Every action increments HibernateUtil's request counter on entry
 * and decrements it in finally, so any return or exception path still decrements.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.webcontent.ajax.extensions.AjaxItem;
import br.com.lantatra.jheat.webcontent.utils.PaginatedResult;
import br.com.lantatra.jheat.xml.authenticator.RoleAction;
import br.com.lantatra.jheat.xml.display.CollectionDisplay;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.log.JHeatLogActionEnum;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteCollection;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.report.ReportReturn;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.restrictions.PropertyRestriction;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.molecular.HibernateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The handlers share the actionMsg field inherited from the base action, so each handler clears it
 * first; doProcess later reads it to decide whether the inputs were accepted.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class JHeatReportAction extends JHeatServiceAction{
	
	public JHeatReportAction() {
		super();
	}
	
	@RoleAction("exec")
	public ActionForward start(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		
		this.actionMsg.clear();
		Report report = null;
		String sectionName = null;

		// Report pages always render as editable and never as an insert form, whatever the caller
		// requested.
		request.setAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT, false);
		request.setAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT, true);

		try {
			HibernateUtil.incrementNumberRequests();
			
			report = this.getReport(request);

			sectionName = this.getSectionName(request);
			
			// A null return attribute means a fresh form shows no result from an earlier run in
			// the same request.
			this.setReturn(request, report, null);
			
			this.clearCollectionParams(request, report);
			
			this.registerLog(request, report, "Report", "start", report.getName(), report.getMethodName(), "");			
			this.registerLog(report, JHeatLogActionEnum.REPORT_START, "Report Started", null, null, request, null);

			/**
			 * Pega a instancia de uma classe auxiliar que serve para montar o comportamento dos
			 * params
			 */

			this.fillParams(request, report.getKlass(), report, true);
			
			return mapping.findForward(this.forward(report, sectionName));
		} catch (Exception e) {
			// If getReport threw, report is still null and these logging calls throw too; the
			// inner catch then reports that second exception, and the original one is still logged
			// and shown below.
			try {
				this.registerLog(request, report, "Report", "start", report.getName(), report.getMethodName(), e.getMessage());
				this.registerLog(report, JHeatLogActionEnum.REPORT_EXCEPTION, "Exception on Report Start", null, e, request, null);
			} catch (Exception e1) {
				log.error(this.getReportLogMessage(request, e1, report));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
			log.error(this.getReportLogMessage(request, e, report));
			this.includeErrorMessage(request, e, "errors.noSuchService");
			return mapping.findForward("failure");
		} finally {
			HibernateUtil.decrementNumberRequests();
		}
	}

	@SuppressWarnings("deprecation")
	@RoleAction("exec")
	public ActionForward doProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		this.actionMsg.clear();
		Report report = null;
		String sectionName = null;

		request.setAttribute(AbstractCRUDJHeatAction.ACCESS_INSERT, false);
		request.setAttribute(AbstractCRUDJHeatAction.ACCESS_EDIT, true);

		try {
			HibernateUtil.incrementNumberRequests();
			
			report = this.getReport(request);
			
			sectionName = this.getSectionName(request);

			// getMethodParams fills this map with each parameter's value, and the same map is
			// passed to the REPORT_EXECUTE log entry after the run.
			Map<AbstractType, Object> inputMap = new HashMap<AbstractType, Object>();
			Object[] params = this.getMethodParams(request, report.getParams(), inputMap);

			// Conversion problems found by getMethodParams leave messages in actionMsg; the report
			// is then not invoked, but the form parameters are still refilled and the normal
			// forward is used.
			if (this.actionMsg.isEmpty()) {
				ValidatorExecuter vExe = null; 

				// Executa os validadores de entrada
				if (report.getMethod().getInputValidators().size() > 0) {
					vExe = new ValidatorExecuter(this);
					vExe.execValidators(report.getMethod().getInputValidators(), request);
				}
				// A request that only changes page (paginatedCollection present) reuses the cached
				// result; any other request, or a paging request with no cache, runs the report
				// again. For example, "?paginatedCollection=items&page=3" after a run does not
				// invoke the report.
				boolean hasPaginatedCollection = request.getParameter("paginatedCollection") != null;
				Object sessionReportReturn = request.getSession().getAttribute(report.getName() + "_" + report.getDiscriminator() + "_ReportReturn");
				
				if(!hasPaginatedCollection || sessionReportReturn == null){
					// A new instance of the report class is created for every run via newInstance,
					// so that class needs an accessible no-argument constructor.
					sessionReportReturn = report.invoke(report.getKlass().newInstance(), params, request);
					
					HttpSession session = request.getSession();
					session.setAttribute(report.getName() + "_" + report.getDiscriminator() + "_ReportReturn", sessionReportReturn);

					// After a fresh run, the cached PaginatedResult of each displayed collection
					// is dropped, so the loop below rebuilds it from the new data instead of
					// showing pages of the old result.
					if(ReportReturn.class.isInstance(report.getReturn())){
						ReportReturn reportReturn = (ReportReturn)report.getReturn();
						for (CollectionDisplay collectionDisplay : reportReturn.getInternal().getCollectionDisplay()) {
							PaginatedResult collectionPaginatedResult = (PaginatedResult) session.getAttribute(collectionDisplay.getName()+"ReportPaginatedResult");
							if(collectionPaginatedResult != null){
								session.removeAttribute(collectionDisplay.getName()+"ReportPaginatedResult");
							}
						}
					}
				}

				// A VOID report exposes no result, and no pagination or restriction attributes are
				// set.
				if (!report.getReturn().equals(Return.VOID)) {
					this.setReturn(request, report, sessionReportReturn);
					
					if(ReportReturn.class.isInstance(report.getReturn())){
						ReportReturn reportReturn = (ReportReturn)report.getReturn();

						String collectionToPaginate = request.getParameter("paginatedCollection");
						String pageStr = request.getParameter("page");
						int page;
						
						// A missing or non-numeric page parameter falls back to page 1;
						// Integer.valueOf(null) throws NumberFormatException, which the catch
						// absorbs.
						try {
							page = Integer.valueOf(pageStr);
						} catch (Exception e) {
							page = 1;
						}

						// Each collection's PaginatedResult is built lazily from the result field
						// named by getFieldName, copied into an ArrayList and cached in the
						// session under "<display name>ReportPaginatedResult". Only the collection
						// named in paginatedCollection changes page, so the other tables keep
						// their current page.
						for (CollectionDisplay collectionDisplay : reportReturn.getInternal().getCollectionDisplay()) {
							PaginatedResult collectionPaginatedResult = (PaginatedResult) request.getSession().getAttribute(collectionDisplay.getName()+"ReportPaginatedResult");
							
							if(collectionPaginatedResult == null){
								Collection<?> collection = (Collection<?>) ReflectionHelper.getField(sessionReportReturn, collectionDisplay.getFieldName());
								
								// A null collection field stores no PaginatedResult, so it is
								// looked up again on the next request.
								if(collection != null){
									collectionPaginatedResult = new PaginatedResult(new ArrayList(collection), collectionDisplay.getPagesize(), collectionDisplay.getDefaultSort());
									
									request.getSession().setAttribute(collectionDisplay.getName()+"ReportPaginatedResult",collectionPaginatedResult);
								}
							}
							
							if(collectionPaginatedResult != null && collectionDisplay.getName().equals(collectionToPaginate)){
								collectionPaginatedResult.setPageNum(page);
							}
						}

						// READ restrictions are gathered in a fixed order: the return itself, its
						// internal definition, then each Accessable displayable. Each property
						// value is parsed by its type and set under its id name. When two
						// properties share an id name, the later one overwrites the earlier in the
						// request, so a displayable's value wins.
						List<AccessRestriction> restrictions = new ArrayList<AccessRestriction>();
						AccessRestriction accessRestriction = reportReturn.getAccessRestriction(AccessType.READ);
						if(accessRestriction != null){
							restrictions.add(accessRestriction);
						}
						accessRestriction = reportReturn.getInternal().getAccessRestriction(AccessType.READ);
						if(accessRestriction != null){
							restrictions.add(accessRestriction);
						}
						
						for (Displayable displayable : reportReturn.getInternal().getDisplayables()) {
							if(Accessable.class.isInstance(displayable)){
								Accessable propertyAccess = (Accessable) displayable;
								AccessRestriction access = propertyAccess.getAccessRestriction(AccessType.READ);
								if(access != null){	
									restrictions.add(access);
								}
							}
						}
						
						for (AccessRestriction access : restrictions) {
							for (PropertyRestriction property : access.getProperties()) {
								request.setAttribute(property.getIdName(), property.getType().parse(property.getValue()));
							}
						}
					}
				}

				this.clearCollectionParams(request, report);

				this.registerLog(request, report, "Report", "process", report.getName(), report.getMethodName(), "");			
				this.registerLog(report, JHeatLogActionEnum.REPORT_EXECUTE, "Report execution", report.getMethod(), null, request, inputMap);

				// Executa os validadores de saída
				if (report.getMethod().getOutputValidators().size() > 0) {
					// The executer created for the input validators is reused when there is one.
					if (vExe == null) {
						vExe = new ValidatorExecuter(this);
					}
					vExe.execValidators(report.getMethod().getOutputValidators(), request);
				}
			}
			// Runs also when actionMsg blocked execution, so the form is shown again with the
			// submitted parameters.
			this.fillParams(request, report.getKlass(), report, true);


		} catch (Exception e) {
			// On failure the result attribute is cleared and the form refilled. If that recovery
			// also throws, the original exception is logged as fatal and the secondary one shown.
			try {
				this.registerLog(request, report, "Report", "process", report.getName(), report.getMethodName(), e.getMessage());
				this.registerLog(report, JHeatLogActionEnum.REPORT_EXCEPTION, "Exception at Report execution", report.getMethod(), null, request, null);
				log.error(this.getReportLogMessage(request, e, report));
				this.setReturn(request, report, null);
				this.fillParams(request, report.getKlass(), report, true);
			} catch (Exception e1) {
				log.fatal(this.getReportLogMessage(request, e, report));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
			// After an exception, control falls through to the forward below, so the user sees the
			// report page with errors rather than "failure", unless the report itself was not
			// found.
			this.includeErrorMessage(request, e);
		} finally {
			HibernateUtil.decrementNumberRequests();
		}

		
		// Reached after success and failure alike; a report that could not be found goes to failure.
		if (report == null) {
			return mapping.findForward("failure");
		}
		return mapping.findForward(this.processForward(report, sectionName));
	}
	
	// The request attribute name comes from the report's return definition, so the view reads the
	// result under that name.
	private void setReturn(HttpServletRequest request, Report report, Object value) {
		request.setAttribute(report.getReturn().getName(), value);
	}

	// Ajax responses swap the "ReportForm" suffix for "Report", so the same prefix selects either
	// the bare result view or the full form.
	private String processForward(Report report, String sectionName) {
		return report.hasResponseByAjax() ? this.forward(report, sectionName, "Report") : this.forward(report, sectionName);
	}
	
	private String forward(Report report, String sectionName) {
		return this.forward(report, sectionName, "ReportForm");
	}
	private String forward(Report report, String sectionName, String suffix) {
		// The forward name is a plain concatenation; report "sales", section "Main" and
		// discriminator "A" give "salesMainAReportForm", or "salesMainAReport" over Ajax.
		return report.getName() + sectionName + report.getDiscriminator() + suffix;
	}
	
	@RoleAction("exec")
	public ActionForward addItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Adds one selected autocomplete item to the session list of the collection parameter
		// named by the "collection" request parameter.
		this.actionMsg.clear();
		Report report = null;
		CollectionParam collectionParam = null;

		try {
			HibernateUtil.incrementNumberRequests();
			
			report = this.getReport(request);
			String collectionParamName = request.getParameter("collection");
			// The cast requires the named parameter to be a CollectionParam; any other type fails
			// here with ClassCastException, which the catch handles like any other error.
			collectionParam = (CollectionParam)report.getParam(collectionParamName);
			
			if (collectionParam == null) {
				throw new JHeatException("Not found collection param '" + collectionParamName + "' in report " + report.getName());
			}
			// The list lives in the session under the parameter name plus "collection"; for
			// example, a parameter "cities" uses the key "citiescollection".
			Object object = request.getSession().getAttribute(collectionParamName + "collection");
			
			if (object == null) {
				object = new ArrayList();
			}
			Collection collection = (Collection) object;
			String value = request.getParameter(collectionParam.getName());
			
			// An empty selection only adds a warning and returns early; finally still decrements
			// the counter.
			if (StringUtils.isEmpty(value)) {
				this.includeErrorMessage(request, "warning.noSelectItem", collectionParam.getDisplayName());
				return mapping.findForward("showAjaxItems");
			}
			// The item's label is read from the request parameter named after the autocomplete's
			// search property, so the param type must be AutoCompleteCollection.
			String name = request.getParameter(((AutoCompleteCollection)collectionParam.getParamType()).getSearchProperty().getName());
			AjaxItem item = new AjaxItem(name, value, true);
			
			// Duplicates are skipped according to AjaxItem.equals, so adding the same selection
			// twice keeps one entry.
			if (!collection.contains(item)) {
				collection.add(item);
			}
			// Stored back every time, so a list created above on first use is kept in the session.
			request.getSession().setAttribute(collectionParamName + "collection", collection);
			request.setAttribute("collection", collectionParam.getName());
			request.setAttribute("onDelete", AutoCompleteCollection.getOnDelete(collectionParam));
			
			this.registerLog(request, report, "Report", "addItem", report.getName(), report.getMethodName(), "");			
			this.registerLog(report, JHeatLogActionEnum.REPORT_ADDITEM, "addItem", null, null, request, null);
			
			this.fillCollectionInsert(collectionParam, request, report.getKlass().newInstance(), false);
		} catch (Exception e) {
			try {
				this.registerLog(request, report, "Report", "addItem", report.getName(), report.getMethodName(), e.getMessage());
				this.registerLog(report, JHeatLogActionEnum.REPORT_ADDITEM_EXCEPTION, "Exception at addItem", null, e, request, null);
				log.error(this.getReportLogMessage(request, e, report));
				this.fillCollectionInsert(collectionParam, request, report.getKlass().newInstance(), true);
			} catch (Exception e1) {
				log.fatal(this.getReportLogMessage(request, e, report));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
			this.includeErrorMessage(request, e);
		} finally {
			HibernateUtil.decrementNumberRequests();
		}
		return mapping.findForward("showAjaxItems");
	}
	
	@RoleAction("exec")
	public ActionForward removeItem(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		this.actionMsg.clear();

		Report report = null;
		CollectionParam collectionParam = null;
		try {
			HibernateUtil.incrementNumberRequests();
			
			report = this.getReport(request);
			String collectionParamName = request.getParameter("collection");
			collectionParam = (CollectionParam)report.getParam(collectionParamName);
			
			if (collectionParam == null) {
				throw new JHeatException("Not found collection param '" + collectionParamName + "' in report " + report);
			}
			Object object = request.getSession().getAttribute(collectionParamName + "collection");
			
			if (object == null) {
				object = new ArrayList();
			}
			Collection collection = (Collection)object;
			String value = request.getParameter("itemValue");
			// The probe item has a null label; which stored item is removed depends only on
			// AjaxItem.equals. A value that is not in the list leaves it unchanged.
			AjaxItem item = new AjaxItem(null, value, true);
			
			collection.remove(item);
			
			request.getSession().setAttribute(collectionParamName + "collection", collection);
			request.setAttribute("collection", collectionParam.getName());
			request.setAttribute("onDelete", AutoCompleteCollection.getOnDelete(collectionParam));
			
			this.registerLog(request, report, "Report", "removeItem", report.getName(), report.getMethodName(), "");			
			this.registerLog(report, JHeatLogActionEnum.REPORT_REMOVEITEM, "removeItem", null, null, request, null);
			
			this.fillCollectionInsert(collectionParam, request, report.getKlass().newInstance(), false);
		} catch (Exception e) {
			try {
				this.registerLog(request, report, "Report", "removeItem", report.getName(), report.getMethodName(), e.getMessage());
				this.registerLog(report, JHeatLogActionEnum.REPORT_REMOVEITEM_EXCEPTION, "removeItem", null, e, request, null);
				log.error(this.getReportLogMessage(request, e, report));
				this.fillCollectionInsert(collectionParam, request, report.getKlass().newInstance(), true);
			} catch (Exception e1) {
				log.fatal(this.getReportLogMessage(request, e, report));
				this.includeErrorMessage(request, e1, "errors.noSuchService");
			}
			this.includeErrorMessage(request, e);
		} finally {
			HibernateUtil.decrementNumberRequests();
		}
		return mapping.findForward("showAjaxItems");
	}

}
