/*
 * Extends the displayable and access contracts with appending an item's HTML for one method index
 * and parameter source.
 */
package br.com.lantatra.jheat.xml.display;

import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.restrictions.Accessable;

public interface ServiceDisplayable extends Displayable, Accessable {

	void appendHTML(StringBuilder builder, String sessionParamName, int methodIndex, 
							Parameterizable parameterizable, boolean requiredLater);

}
