/*
 * Lists the ten fingers, from the left little finger to the right little finger, each with a
 * Portuguese display label returned by getDisplayName.
 */
package br.com.lantatra.jheat.xml.biometry;

public enum FingerEnum implements DisplayableEnum{

	MINIMO_ESQUERDO("Mínimo esquerdo"),
	ANELAR_ESQUERDO("Anelar esquerdo"),
	MEDIO_ESQUERDO("Médio esquerdo"),
	INDICADOR_ESQUERDO("Indicador esquerdo"),
	POLEGAR_ESQUERDO("Polegar esquerdo"),
	POLEGAR_DIREITO("Polegar direito"),
	INDICADOR_DIREITO("Indicador direito"),
	MEDIO_DIREITO("Médio direito"),
	ANELAR_DIREITO("Anelar direito"),
	MINIMO_DIREITO("Mínimo direito");

	
	private String description;
	
	FingerEnum(String description){
		this.description = description;
	}
	
	@Override
	public String getDisplayName() {
		return description;
	}
	
	/**
	 * Maps a position 0 to 9 back to its constant; any other index makes the array access fail,
	 * and that failure is turned into null.
	 */
	public static FingerEnum fromInteger(int i){
		try{
		return FingerEnum.values()[i];
		}catch (Exception e) {
			return null;
		}
	}
}
