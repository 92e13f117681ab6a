/*
 * Builds one report definition from a dom4j element. The constructor passes the element to
 * Service, then reads the link attribute and the sort settings. doInit then collects the filter,
 * group-by and display-property children, plus the summary-element entries under an optional
 * summary child. Filter, GroupBy and SummaryElement each receive this report, so they can use its
 * name and mapping. Callers read the parsed lists and sort settings back through the getters.
 */
package br.com.lantatra.jheat.xml.classreport;

import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.service.Service;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ClassReport extends Service implements Sectional, Sortable{

    private String propertyLink;

	private List<Filter> filters;

	private List<GroupBy> groups;

	private List<SummaryElement> summaries;

    private List<DisplayProperty> displayProperties;

    private SortableImpl sortable;

    public ClassReport(Element element, JHeatConfiguration conf, int order) {
        super(element, conf, order);
        // Defaults to an empty string when the link attribute is absent.
        this.propertyLink = element.attributeValue("link", "");
        this.sortable = new SortableImpl(element);
        // Runs after the super call, so the child objects built here see a report whose Service
        // part is already constructed; Filter, for example, calls getName() on it in its error
        // message.
        doInit(element);
    }

    /**
     * All four lists are created before any parsing, so each getter returns an empty list, never
     * null, even when the summary child is missing. Each kind of child is numbered from 0 in
     * document order; for example, three filter elements get orders 0, 1 and 2.
     */
    private void doInit(Element element) {
        this.filters = new ArrayList<Filter>();
        this.groups = new ArrayList<GroupBy>();
        this.summaries = new ArrayList<SummaryElement>();
        
        this.displayProperties = new ArrayList<DisplayProperty>();

        int order = 0;
        for (Object object : element.elements("filter")) {
			this.filters.add(new Filter((Element) object, this, order++));
		}

        order = 0;
        for (Object object : element.elements("group-by")) {
			this.groups.add(new GroupBy((Element) object, this, order++));
		}
        
        order = 0;
        for (Object object : element.elements("display-property")) {
            displayProperties.add(new DisplayProperty((Element) object, order++));
        }

        Element summary = element.element("summary");
        // Without a summary element the summaries list simply stays empty.
        if (summary == null) {
            return;
        }

        order = 0;
        for (Object object : summary.elements("summary-element")) {
			this.summaries.add(new SummaryElement((Element) object, this, order++));
		}
    }

	public String getLink() {
		// The report name is appended as is, without URL encoding.
		return new StringBuilder("ClassReportAction.do?action=start&classReportName=").append(getName()).toString();
	}

    public ClassMapping getClassMapping() {
        // Looks the mapping up in the configuration by the fully qualified name of the report's
        // class.
        return getConfiguration().getClassMapping(getKlass().getName());
    }

    public String getPropertyLink() {
        return propertyLink;
    }

    public String getOrderBy() {
        return this.sortable.getOrderBy();
    }

    public OrderMode getOrderMode() {
        return this.sortable.getOrderMode();
    }
	
	public List<Filter> getFilters() {
		return filters;
	}

	public List<GroupBy> getGroups() {
		return groups;
	}

	public List<DisplayProperty> getDisplayProperties() {
		return displayProperties;
	}

	public List<SummaryElement> getSummaries() {
		return summaries;
	}

	public String getTypeSectional() {
		return "ClassReport";
	}

    
}
