/*
 * Serializable example bean for a city with an id, a name and its owning State; toString gives the
 * name, null until set.
 */
package shop;

import java.io.Serializable;

public class City implements Serializable {

	private Long id;
	private String name;
	private State state;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String toString() {
		return name;
	}
}
