/*
 * Lets a type supply its restriction for a given access type.
 */
package br.com.lantatra.jheat.xml.restrictions;

public interface Accessable {

	public AccessRestriction getAccessRestriction(AccessType editAction);
	
}
