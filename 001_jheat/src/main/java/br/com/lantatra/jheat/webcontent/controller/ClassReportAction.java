package br.com.lantatra.jheat.webcontent.controller;

import br.com.lantatra.jheat.xml.classreport.ClassReport;
import br.com.lantatra.molecular.HibernateUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ClassReportAction extends JHeatServiceAction {


    
	@Override
    public ActionForward start(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        actionMsg.clear();
        ClassReport cReport = null;
        try {
        	HibernateUtil.incrementNumberRequests();
            cReport = this.getClassReport(request);
            return mapping.findForward(this.getForward(cReport));
        } catch (Exception e) {
            log.error(this.getClassReportLogMessage(request, e, cReport));
            this.includeErrorMessage(request, "errors.noSuchService"); //$NON-NLS-1$
            return mapping.findForward("failure"); //$NON-NLS-1$
        } finally {
			HibernateUtil.decrementNumberRequests();
		}
    }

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
        return cReport.getName() + "CReport";
    }

}
