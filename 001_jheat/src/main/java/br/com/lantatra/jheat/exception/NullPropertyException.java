package br.com.lantatra.jheat.exception;

/**
 * Define o erro a ser lançado Property must not be null.
 */
public class NullPropertyException extends Exception {

	private static final long serialVersionUID = 5246397022043531700L;

	public NullPropertyException() {
		super();
	}

	public NullPropertyException(String message) {
		super(message);
	}

	public NullPropertyException(String message, Throwable cause) {
		super(message, cause);
	}

	public NullPropertyException(Throwable cause) {
		super(cause);
	}

}
