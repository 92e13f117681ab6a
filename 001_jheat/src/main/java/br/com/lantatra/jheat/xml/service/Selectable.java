/*
 * Name, type and display label that SelectParam exposes to its param types.
 */
package br.com.lantatra.jheat.xml.service;

public interface Selectable {

	public String getName();

	public Class getType();

	public String getDisplayName();

}
