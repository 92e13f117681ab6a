package br.com.lantatra.jheat.xml.biometry;

/**
 * Objects offering a label for display. getDisplayName returns the text shown to users.
 */
public interface DisplayableEnum {
	/** Retorna o nome para exibição do objeto */
	public String getDisplayName();
}
