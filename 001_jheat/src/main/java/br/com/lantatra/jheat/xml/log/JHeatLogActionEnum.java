/*
 * Lists every log event the framework can record. Each constant carries a human-readable
 * description, a log string and a log level, and the getters return them unchanged. The constants
 * fall into general and startup events, login and logout, class-mapping (CRUD) operations, flows
 * and reports. The last four groups repeat a common pattern of start, item and object changes,
 * validation, user and general exceptions, and end.
 */
package br.com.lantatra.jheat.xml.log;

public enum JHeatLogActionEnum {

	/**
	 * For these general and startup events the log string can differ from the constant name:
	 * LOG_START, STARTUP, PARSE and PARSE_ERROR gain a JHEAT_ prefix, INFORMATION and WARNING are
	 * shortened, and STARTUP_VALIDATION_ERROR becomes JHEAT_VALIDATION_ERROR. Code that matches on
	 * name() and code that matches on getLogString() will therefore see different text.
	 */
	LOG_START("Log started.", "JHEAT_LOG_START", 0),
	INFORMATION("Information", "INFO", 0),
	WARNING("Warning", "WARN", 0),
	ERROR("Error", "ERROR", 0),
	DEBUG("Debug", "DEBUG", 0),
	STARTUP("Start up", "JHEAT_STARTUP", 0),
	PARSE("Parsing", "JHEAT_PARSE", 0),
	PARSE_ERROR("Error while Parsing", "JHEAT_PARSE_ERROR", 0),
	STARTUP_VALIDATION_ERROR("Validation error", "JHEAT_VALIDATION_ERROR", 0),	
	UNEXPECTED_EXCEPTION("Unexpected Exception", "UNEXPECTED_EXCEPTION", 0),
	/**
	 * From here on every log string is identical to its constant name.
	 */
	LOGIN_SUCCESS("Login successful", "LOGIN_SUCCESS", 0),
	LOGIN_ERROR("Login error", "LOGIN_ERROR", 0),
	LOGIN_VALIDATION_ERROR("Login validation error", "LOGIN_VALIDATION_ERROR", 0),
	LOGIN_VALIDATION_EXCEPTION("Login validation exception", "LOGIN_VALIDATION_EXCEPTION", 0),
	LOGIN_USER_EXCEPTION("User exception on Login", "LOGIN_USER_EXCEPTION", 0),
	LOGIN_TURINGTEST_FAILURE("Turing Test failed", "LOGIN_TURINGTEST_FAILURE", 0),
	LOGIN_EXCEPTION("Exception on Login", "LOGIN_EXCEPTION", 0),	
	LOGOUT_SUCCESS("Logout Successful", "LOGOUT_SUCCESS", 0),
	LOGOUT_ERROR("Logout Successful", "LOGOUT_ERROR", 0),
	/**
	 * In the CRUD, FLOW and REPORT groups many descriptions repeat (for example "addItem" and
	 * "Exception at addItem"), so only the constant or its log string identifies an action.
	 */
	CRUD_START("Class-mapping Started", "CRUD_START", 0),	
	CRUD_VIEW("Class-mapping being showed", "CRUD_VIEW", 0),	
	CRUD_INSERT("Class-mapping insertion", "CRUD_INSERT", 0),	
	CRUD_UPDATE("Class-mapping update", "CRUD_UPDATE", 0),
	CRUD_DELETE("Object deleted", "CRUD_DELETE", 0),
	CRUD_DELETE_EXCEPTION("Exception at Object deletion","CRUD_DELETE_EXCEPTION", 0),
	CRUD_ADDITEM("addItem", "CRUD_ADDITEM", 0),
	CRUD_ADDITEM_EXCEPTION("Exception at addItem", "CRUD_ADDITEM_EXCEPTION", 0),
	CRUD_REMOVEITEM("addItem", "CRUD_REMOVEITEM", 0),
	CRUD_REMOVEITEM_EXCEPTION("Exception at addItem", "CRUD_REMOVEITEM_EXCEPTION", 0),
	CRUD_ADDOBJECT("addObject", "CRUD_ADDOBJECT", 0),
	CRUD_ADDOBJECT_EXCEPTION("Exception at addItem", "CRUD_ADDOBJECT_EXCEPTION", 0),
	CRUD_LOAD_COLLECTION("Loading a existent collection", "CRUD_LOAD_COLLECTION", 0),
	CRUD_REMOVEOBJECT("removeObject", "CRUD_REMOVEOBJECT", 0),
	CRUD_REMOVEOBJECT_EXCEPTION("Exception at addItem", "CRUD_REMOVEOBJECT_EXCEPTION", 0),
	CRUD_VALIDATION("Validation", "CRUD_VALIDATION", 0),
	CRUD_VALIDATION_ERROR("Validation error on class-mapping", "CRUD_VALIDATION_ERROR", 0),
	CRUD_VALIDATION_EXCEPTION("Validation exception on class-mapping", "CRUD_VALIDATION_EXCEPTION", 0),
	CRUD_USER_EXCEPTION("User exception on class-mapping", "CRUD_USER_EXCEPTION", 0),
	CRUD_EXCEPTION("Exception on class-mapping", "CRUD_EXCEPTION", 0),	
	CRUD_END("Class-mapping operation finshed", "CRUD_END", 0),
	FLOW_ACTION("Flow action", "FLOW_ACTION", 0),
	FLOW_START("Flow started", "FLOW_START", 0),
	FLOW_STEP("Flow step", "FLOW_STEP", 0),
	FLOW_ADDITEM("addItem", "FLOW_ADDITEM", 0),
	FLOW_ADDITEM_EXCEPTION("Exception at addItem", "FLOW_ADDITEM_EXCEPTION", 0),
	FLOW_REMOVEITEM("addItem", "FLOW_REMOVEITEM", 0),
	FLOW_REMOVEITEM_EXCEPTION("Exception at addItem", "FLOW_REMOVEITEM_EXCEPTION", 0),
	FLOW_ADDOBJECT("addObject", "FLOW_ADDOBJECT", 0),
	FLOW_ADDOBJECT_EXCEPTION("Exception at addItem", "FLOW_ADDOBJECT_EXCEPTION", 0),		
	FLOW_REMOVEOBJECT("removeObject", "FLOW_REMOVEOBJECT", 0),
	FLOW_REMOVEOBJECT_EXCEPTION("Exception at addItem", "FLOW_REMOVEOBJECT_EXCEPTION", 0),	
	FLOW_VALIDATION_ERROR("Validation error on flow", "FLOW_VALIDATION_ERROR", 0),
	FLOW_VALIDATION_EXCEPTION("Validation exception on flow", "FLOW_VALIDATION_EXCEPTION", 0),
	FLOW_USER_EXCEPTION("User exception on flow", "FLOW_USER_EXCEPTION", 0),
	FLOW_EXCEPTION("Exception on flow", "FLOW_EXCEPTION", 0),	
	FLOW_END("Flow finished successfully", "FLOW_END", 0),
	REPORT_START("Report started", "REPORT_START", 0),
	REPORT_EXECUTE("Report executed", "REPORT_EXECUTE", 0),
	REPORT_ADDITEM("addItem", "REPORT_ADDITEM", 0),
	REPORT_ADDITEM_EXCEPTION("Exception at addItem", "REPORT_ADDITEM_EXCEPTION", 0),
	REPORT_REMOVEITEM("addItem", "REPORT_REMOVEITEM", 0),
	REPORT_REMOVEITEM_EXCEPTION("Exception at addItem", "REPORT_REMOVEITEM_EXCEPTION", 0),
	REPORT_ADDOBJECT("addObject", "REPORT_ADDOBJECT", 0),
	REPORT_ADDOBJECT_EXCEPTION("Exception at addItem", "REPORT_ADDOBJECT_EXCEPTION", 0),		
	REPORT_REMOVEOBJECT("removeObject", "REPORT_REMOVEOBJECT", 0),
	REPORT_REMOVEOBJECT_EXCEPTION("Exception at addItem", "REPORT_REMOVEOBJECT_EXCEPTION", 0),	
	REPORT_VALIDATION_ERROR("Report validation error", "REPORT_VALIDATION_ERROR", 0),
	REPORT_VALIDATION_EXCEPTION("Report validation exception", "REPORT_VALIDATION_EXCEPTION", 0),
	REPORT_USER_EXCEPTION("User exception on report", "REPORT_USER_EXCEPTION", 0),
	REPORT_EXCEPTION("Exception on report", "REPORT_EXCEPTION", 0),	
	REPORT_END("Report finished successfully", "REPORT_END", 0);
	
	/**
	 * Free text for display; not unique across constants.
	 */
	private String description;
	/**
	 * Unique per constant in the list above.
	 */
	private String logString;
	/**
	 * Every constant passes 0, so this value does not currently separate one action from another.
	 */
	private int logLevel;
	
	private JHeatLogActionEnum(String description, String logString, int logLevel) {
		this.description = description;
		this.logString = logString;
		this.logLevel = logLevel;
	}
	
	public String getDescription() {
		return this.description;
	}

	public String getLogString() {
		return logString;
	}

	public int getLogLevel() {
		return logLevel;
	}
}
