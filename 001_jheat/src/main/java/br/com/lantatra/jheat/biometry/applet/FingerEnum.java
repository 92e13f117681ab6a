/*
 * Ten finger constants with Portuguese display labels, ordered from MINIMO_ESQUERDO to
 * MINIMO_DIREITO.
 */
package br.com.lantatra.jheat.biometry.applet;

public enum FingerEnum implements DisplayableEnum {
	MINIMO_ESQUERDO("Mínimo esquerdo"), 
	ANELAR_ESQUERDO("Anelar esquerdo"), 
	MEDIO_ESQUERDO("Médio esquerdo"), 
	INDICADOR_ESQUERDO("Indicador esquerdo"), 
	POLEGAR_ESQUERDO("Polegar esquerdo"), 
	POLEGAR_DIREITO("Polegar direito"), 
	INDICADOR_DIREITO("Indicador direito"),
	MEDIO_DIREITO("Médio direito"),
	ANELAR_DIREITO("Anelar direito"),
	MINIMO_DIREITO("Mínimo direito")
	;

	private String description;

	private FingerEnum(String description) {
		this.description = description;
	}
	
	public String getDisplayName() {
		return description;
	}

	/**
	 * Maps an index back to its constant; any index outside 0 to 9 makes the array access throw,
	 * which is caught and turned into null, so callers must check for null.
	 */
	public static FingerEnum fromInteger(int i) {
		try {
			return values()[i];
		} catch (Exception e) {
			return null;
		}
	}
}
