/*
 * Action that targets a report. It checks the named report and each target-param name against the
 * configuration, and builds the report controller URL.
 */
package br.com.lantatra.jheat.xml.sectional.action;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.report.Report;
import br.com.lantatra.jheat.xml.service.AbstractType;

import org.dom4j.Element;

public class ReportAction extends Actionable{
	public ReportAction(Element element){
		super(element);
	}
	
	/**
	 * Throws on the first unknown report or param name; only param names are checked, never their
	 * values.
	 */
	public void validateMapping(JHeatConfiguration configuration){
		Report report = configuration.getReport(getName());
		if(report==null){
			throw new JHeatException("Report was not found with name "+getName());
		}
		
		for (ParamAction param : getParams()) {
			AbstractType paramType = report.getParam(param.getName());
			if(paramType==null){
				throw new JHeatException("Param was not found with name "+param.getName()+" in report "+getName());
			}
		}
	}

	/**
	 * For report R with param x=1 this gives
	 * "JHeatReportAction.do?action=process&reportName=R&sectionName=${...}&x=1".
	 */
	@Override
	public String getUrl() {
		return "JHeatReportAction.do?action=process" +
				"&reportName=" + getName()+
				"&sectionName=${jheat:sectionOfSectionalForRole('" + getName() + "',sessionScope.roles,sectionName,sessionScope.jHeatConfiguration)}"+
				getUrlParams();
	}
}
