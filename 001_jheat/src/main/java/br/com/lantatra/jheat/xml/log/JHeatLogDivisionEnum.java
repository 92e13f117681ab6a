/*
 * Maps each log division constant to a lowercase text form returned by getDescription.
 * MAPPING_TYPE becomes "mapping-type", while FULL_DATE, FULL_TIME and SESSION_PARAM lose their
 * underscore.
 */
package br.com.lantatra.jheat.xml.log;

public enum JHeatLogDivisionEnum {
	
	
	NONE("none"),

	SECTION("section"),

	MAPPING("mapping"),

	MAPPING_TYPE("mapping-type"),

	DATE("date"),
	
	FULL_DATE("fulldate"),

	TIME("time"),
	
	FULL_TIME("fulltime"),

	CLASS("class"),

	CLASSNAME("classname"),
	
	SESSION_PARAM("sessionparam");
	
	
	private String description;
	
	private JHeatLogDivisionEnum(String description){
		this.description = description;
	}
	
	public String getDescription(){
		return this.description; 
	}

}
