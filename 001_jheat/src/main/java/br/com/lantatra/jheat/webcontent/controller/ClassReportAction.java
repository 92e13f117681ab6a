/*
 * Runs a configured class report. It reads filter values from the request, queries objects of the
 * report's class, groups them, computes summary figures, and forwards to a view named after the
 * report. The processing, add and remove steps have nothing to do and return null. HibernateUtil
 * request counting wraps the whole run. Any exception is logged and leads to the 'failure' forward
 * with a noSuchService message.
 */
package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.tags.FunctionsEL;
import br.com.lantatra.jheat.xml.classreport.ClassReport;
import br.com.lantatra.jheat.xml.classreport.Filter;
import br.com.lantatra.jheat.xml.classreport.OrderMode;
import br.com.lantatra.jheat.xml.classreport.SummaryElement;
import br.com.lantatra.jheat.xml.classreport.math.BasicMathOperations;
import br.com.lantatra.jheat.xml.classreport.math.BasicOperations;
import br.com.lantatra.molecular.HibernateUtil;
import br.com.lantatra.molecular.ImplDAO;
import br.com.lantatra.molecular.parameter.OrderBy;
import br.com.lantatra.molecular.parameter.OrderByDesc;
import br.com.lantatra.molecular.parameter.ParameterInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ClassReportAction extends JHeatServiceAction {


    
	@Override
    public ActionForward start(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Cleared before each run so that messages from an earlier request do not carry over.
        actionMsg.clear();
        ClassReport cReport = null;
        try {
        	HibernateUtil.incrementNumberRequests();
            cReport = this.getClassReport(request);
            request.setAttribute("classReport", cReport);
            // The filters sent with a value restrict the objects; an empty not-null filter shows the
            // form alone (with a message once the form was sent).
            List<ParameterInterface> params = new ArrayList<ParameterInterface>();
            for (Filter filter : cReport.getFilters()) {
                String value = request.getParameter(filter.getName());
                if (value != null && value.length() > 0) {
                    // Each filter's operator turns its name and string value into a query
                    // parameter.
                    params.add(filter.getOperator().getParameter(filter.getName(), value));
                } else if (filter.isNotNull()) {
                    if (value != null) this.includeErrorMessage(request, "errors.notNullProperty", filter.getDisplayName());
                    // Returning here skips the query, so the groups and summaries attributes stay
                    // unset.
                    return mapping.findForward(this.getForward(cReport));
                }
            }
            if (cReport.getOrderBy().length() > 0) {
                // Ordering is added after the filters, and any order mode other than DESC sorts
                // ascending.
                params.add(OrderMode.DESC.equals(cReport.getOrderMode()) ? new OrderByDesc(cReport.getOrderBy()) : new OrderBy(cReport.getOrderBy()));
            }
            List objects = ImplDAO.findByParam(params, cReport.getKlass());
            // Grouped by the first group-by; with none, one group with an empty key.
            request.setAttribute("classReportGroups", cReport.getGroups().isEmpty() ? Collections.singletonMap("", objects)
                    : FunctionsEL.groupCollection(objects, cReport.getGroups().get(0).getName()));
            // Each summary element's figure (the BasicMathOperations getter named by its math), by display name.
            Map<String, Object> summaries = new LinkedHashMap<String, Object>();
            for (SummaryElement summary : cReport.getSummaries()) {
                // Without a property name, the figure is the object count: twelve matching objects
                // give 12.
                Object value = objects.size();
                if (summary.getName() != null && summary.getName().length() > 0) {
                    BasicOperations operations = BasicOperations.newInstance(objects, summary.getName());
                    // Methods are matched by name ignoring case, so an operation named MAX would
                    // select getMax. If no method matches, the count stays as the figure.
                    for (Method method : BasicMathOperations.class.getMethods()) {
                        if (method.getName().equalsIgnoreCase("get" + summary.getMathOperation().name())) value = method.invoke(operations);
                    }
                }
                summaries.put(summary.getDisplayName(), value);
            }
            request.setAttribute("classReportSummaries", summaries);
            return mapping.findForward(this.getForward(cReport));
        } catch (Exception e) {
            log.error(this.getClassReportLogMessage(request, e, cReport));
            this.includeErrorMessage(request, "errors.noSuchService"); //$NON-NLS-1$
            return mapping.findForward("failure"); //$NON-NLS-1$
        } finally {
			HibernateUtil.decrementNumberRequests();
		}
    }

    /**
     * Class reports have no processing, add or remove steps, so these return a null forward.
     */
    @Override
    public ActionForward doProcess(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    @Override
    public ActionForward addItem(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    @Override
    public ActionForward removeItem(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        return null;
    }
    
    private String getForward(ClassReport cReport) {
        // The forward name is the report name plus 'CReport', so a report named sales forwards to
        // 'salesCReport'.
        return cReport.getName() + "CReport";
    }

}
