/*
 * Defines two input kinds, COMBO and CHECK, each built with a lowercase label.
 */
package br.com.lantatra.jheat.xml.enums;

public enum ConstantsInputTypeEnum {
	
	COMBO("combo"),
	CHECK("check");
	
	@SuppressWarnings("unused")
	private String type;
	
	private ConstantsInputTypeEnum(String type){
		this.type = type;
	}

}
