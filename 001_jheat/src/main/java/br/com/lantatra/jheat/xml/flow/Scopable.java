/*
 * Exposes the Scope in which an implementor's value is kept.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.xml.enums.Scope;

public interface Scopable {

	public abstract Scope getScope();

}
