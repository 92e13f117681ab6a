/*
 * Holds the values that filters, group-bys and summary elements share: the name attribute, the
 * display-name attribute (empty by default), the owning report and the position the report
 * assigned.
 */
package br.com.lantatra.jheat.xml.classreport;

import br.com.lantatra.jheat.xml.display.Displayable;

import org.dom4j.Element;

class DisplayableImpl implements Displayable{

	private String name;

	private String displayName;

	private ClassReport classReport;

    private final int order;

	public DisplayableImpl(Element element, ClassReport classReport, int order) {
		// Null when the name attribute is missing; SummaryElement rejects that for every operation
		// except COUNT.
		this.name = element.attributeValue("name");
		this.displayName = element.attributeValue("display-name", "");		
		this.classReport = classReport;
        this.order = order;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ClassReport getClassReport() {
		return classReport;
	}

    public int getOrder() {
        return order;
    }

}
