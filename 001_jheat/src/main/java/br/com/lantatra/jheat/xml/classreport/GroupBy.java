/*
 * Reads one group-by element of a report, together with the display-property children nested
 * inside it, and keeps those children in document order.
 */
package br.com.lantatra.jheat.xml.classreport;

import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class GroupBy extends DisplayableImpl implements Displayable{

    private List<DisplayProperty> displayProperties;

    public GroupBy(Element element, ClassReport classReport, int order){
        super(element, classReport, order);
        
        this.displayProperties = new ArrayList<DisplayProperty>();
        List elements = element.elements("display-property");
        // The loop index also serves as the property's order. It counts from 0 within this group
        // only, separately from the report-level display properties.
        for (int i = 0; i < elements.size(); i++) {
            Element e = (Element) elements.get(i);
            displayProperties.add(new DisplayProperty(e, i));
        }
    }

    public List<DisplayProperty> getDisplayProperties() {
        return displayProperties;
    }
}
