/*
 * Joins one condition to the next and gives its expression symbol.
 */
package br.com.lantatra.jheat.xml.restrictions;

public enum LogicOperation{
	
	AND("&&"),
	OR("||");
	
	private String symbol;
	
	private LogicOperation(String symbol){
		this.symbol = symbol;		
	}
	
	public String getSymbol(){
		return this.symbol;
	}	
	
}
