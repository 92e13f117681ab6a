/*
 * A serializable state record with an id, a code and a name; toString returns the name alone, so
 * it is null while the name is unset.
 */
package shop;

import java.io.Serializable;

public class State implements Serializable {

	private Long id;
	private String code;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
