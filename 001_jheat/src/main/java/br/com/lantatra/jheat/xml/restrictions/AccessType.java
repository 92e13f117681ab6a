/*
 * Kinds of access a restriction applies to.
 */
package br.com.lantatra.jheat.xml.restrictions;

public enum AccessType {
	
	INSERT,
	READ,
	EDIT
}
