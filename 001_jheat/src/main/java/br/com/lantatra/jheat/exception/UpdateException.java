/*
 * Checked exception for a failed update; each constructor just forwards its message and/or cause
 * to Exception.
 */
package br.com.lantatra.jheat.exception;

public class UpdateException extends Exception {

	private static final long serialVersionUID = 5246397022043531700L;

	public UpdateException() {
		super();
	}

	public UpdateException(String msg) {
		super(msg);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpdateException(Throwable cause) {
		super(cause);
	}
}
