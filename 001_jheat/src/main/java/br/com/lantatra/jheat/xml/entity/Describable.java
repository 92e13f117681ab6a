package br.com.lantatra.jheat.xml.entity;

/**
 * Identifica se um elemento xml tem descrição.
 */
public interface Describable {
	
	/**
	 * Nome do campo contendo a descrição.
	 */
	public static final String DESCRIPTION = "description";
	
	/**
	 * Identifica se o objeto fornece descrição.
	 * @return <code>true</code> se o objeto fornece descrição,
	 * 		   <code>false</code> em caso contrário.
	 */
	public boolean hasDescription();
	
	/**
	 * Retorna a descrição do objeto.
	 * @return descrição do objeto.
	 */
	public String getDescription();

}
