/*
 * A serializable user account with a login, a password, a display name, roles kept in a single
 * string and a fingerprint as raw bytes; toString returns the display name.
 */
package shop;

import java.io.Serializable;

public class User implements Serializable {

	private Long id;
	private String login;
	private String password;
	private String name;
	private String roles;
	/**
	 * The getter and setter pass this array reference itself, not a copy, so a caller changing its
	 * bytes changes this user's fingerprint.
	 */
	private byte[] fingerprint;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public byte[] getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(byte[] fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String toString() {
		return name;
	}
}
