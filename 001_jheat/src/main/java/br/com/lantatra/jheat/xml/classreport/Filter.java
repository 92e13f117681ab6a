/*
 * Reads one filter element of a report: its scope, its restriction operation, its not-null flag
 * and an optional session-property-ref. The session-property-ref is only accepted together with a
 * lookup attribute. Bad configuration fails inside the constructor, so any Filter that exists has
 * passed these checks.
 */
package br.com.lantatra.jheat.xml.classreport;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.Scopable;
import br.com.lantatra.jheat.xml.restrictions.RestrictionFactory;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Filter extends DisplayableImpl implements Displayable, Scopable {

    private Scope scope;
	private RestrictionFactory rFactory;
	private String sessionPropertyRef;
    private String lookup;
    private boolean notNull;

    public Filter(Element element, ClassReport classReport, int order) {
        super(element, classReport, order);

        // Defaults to the user scope when the scope attribute is absent.
        this.scope = Scope.getScope(element.attributeValue("scope",
                Scope.USER.getName()));

        // Defaults to EQUALS. The value is trimmed and upper-cased before valueOf, so " equals "
        // matches EQUALS, and a name with no matching constant throws IllegalArgumentException.
        this.rFactory = RestrictionFactory.valueOf(element.attributeValue("operation",
                RestrictionFactory.EQUALS.name()).trim().toUpperCase());
        
        // parseBoolean gives true only for "true" in any letter case. An absent attribute counts
        // as true, and any other text counts as false.
        this.notNull = Boolean.parseBoolean(element.attributeValue("not-null", "true"));
        this.sessionPropertyRef = element.attributeValue("session-property-ref");
        this.lookup = element.attributeValue("lookup");
        // An empty session-property-ref passes this check as if it were absent, but
        // hasSessionPropertyRef still reports true for it.
        if (StringUtils.isNotEmpty(sessionPropertyRef) && StringUtils.isEmpty(lookup)) {
        	throw new JHeatException(new StringBuilder("Session-property-ref ").append(sessionPropertyRef)
        			.append(" requires lookup attribute in filter ").append(getName())
        			.append(" of the class-report ").append(classReport.getName())
        			.toString());
        }
    }

    public String getLookup() {
		return lookup;
	}

    public RestrictionFactory getOperator() {
        return this.rFactory;
    }

    public Scope getScope() {
        return this.scope;
    }
    
    public boolean isNotNull() {
		return notNull;
	}
    
    public String getSessionPropertyRef() {
    	return sessionPropertyRef;
    }
    
    public boolean hasSessionPropertyRef() {
		// True whenever the attribute is present, whatever its text.
		if (sessionPropertyRef != null)
			return true;
		return false;
	}
}
