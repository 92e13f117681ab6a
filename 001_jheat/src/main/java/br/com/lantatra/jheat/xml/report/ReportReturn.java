/*
 * Report return built from an XML element through a SessionParam that supplies its name, display
 * name and type.
 */
package br.com.lantatra.jheat.xml.report;

import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SessionParam;

import org.dom4j.Element;

public class ReportReturn extends Return {
	
	private SessionParam internal;
	
	public SessionParam getInternal() {
		return internal;
	}

	public ReportReturn(Element element){
		// Uses the requestScope prefix and order 0, since returns take no display order.
		this.internal = new SessionParam(element, "requestScope.", 0);
		super.initialize(this.internal.getName(), this.internal.getDisplayName(), this.internal.getType());
	}
	
}
