/*
 * Lets a caller flag an element as the last field of a form.
 */
package br.com.lantatra.jheat.xml.entity;

public interface Posicionable {
	public void setLastFieldForm(boolean lastFieldForm);
}
