/*
 * Checked exception signalling that a value could not be set on a property; its four constructors
 * only forward a message and/or cause to Exception.
 */
package br.com.lantatra.jheat.exception;

/**
 * Define o erro a ser lançado Couldn't set property.
 */
public class InvalidPropertyValueException extends Exception {

	private static final long serialVersionUID = 5246397022043531700L;

	public InvalidPropertyValueException() {
		super();
	}

	public InvalidPropertyValueException(String arg0) {
		super(arg0);
	}

	public InvalidPropertyValueException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidPropertyValueException(Throwable cause) {
		super(cause);
	}

}
