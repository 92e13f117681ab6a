/*
 * Marker type joining list parameters with session property references.
 */
package br.com.lantatra.jheat.xml.paramtype;

import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;

public interface ListParamType extends SessionPropertyRef {
	
}
