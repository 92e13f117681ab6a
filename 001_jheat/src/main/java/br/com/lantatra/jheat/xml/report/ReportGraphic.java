/*
 * Lets a report return render itself as chart markup for a report.
 */
package br.com.lantatra.jheat.xml.report;

public interface ReportGraphic {

	public String getGraphicHtml(Report report);
}
