package br.com.lantatra.jheat.core;

/**
 * Interface para geradores.
 */
public interface GeneratorInterface {

	
	/**
	 * Responsavel pela invocacao do mecanismo de geracao
	 */
	void build();
	
}
