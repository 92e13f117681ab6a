/*
 * Three sample quality levels with Portuguese labels.
 */
package br.com.lantatra.jheat.biometry.applet;

public enum SampleQualityEnum implements DisplayableEnum {
	LOW("Baixa"), 
	MEDIUM("Média"), 
	HIGH("Alta"), 
	;
	
	private String description;

	private SampleQualityEnum(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return description;
	}

	/**
	 * Returns the constant at index i (0 LOW, 1 MEDIUM, 2 HIGH), or null for any other value.
	 */
	public static SampleQualityEnum fromInteger(int i) {
		try {
			return values()[i];
		} catch (Exception e) {
			return null;
		}
	}
}
