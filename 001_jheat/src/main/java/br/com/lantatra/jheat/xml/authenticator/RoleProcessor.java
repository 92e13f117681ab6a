package br.com.lantatra.jheat.xml.authenticator;

/**
 * As acoes que uma role pode permitir. O nome e o usado em @RoleAction e no atributo roleAction
 * das tags de permissao.
 */
public enum RoleProcessor {

	READ("read"),
	WRITE("write"),
	INSERT("insert"),
	UPDATE("update"),
	EXEC("exec"),
	UNKNOWN("unknown");

	private String name;

	private RoleProcessor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null when no processor has that name.
	 */
	public static RoleProcessor getRoleProcessor(String name) {
		for (RoleProcessor processor : values()) {
			if (processor.name.equals(name)) {
				return processor;
			}
		}
		return null;
	}
}
