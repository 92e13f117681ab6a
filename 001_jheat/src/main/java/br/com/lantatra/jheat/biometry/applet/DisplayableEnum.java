/*
 * Lets an enum give a readable label for display.
 */
package br.com.lantatra.jheat.biometry.applet;

public interface DisplayableEnum {
	public String getDisplayName();
}
