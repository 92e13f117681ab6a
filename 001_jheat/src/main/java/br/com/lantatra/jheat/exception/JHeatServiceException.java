/*
 * Unchecked exception for service-layer errors; every constructor delegates to JHeatException, so
 * a cause given here is reported through that class's own getCause and getMessage.
 */
package br.com.lantatra.jheat.exception;

/**
 * Define o erro para exceções nos services
 */
public class JHeatServiceException extends JHeatException {

	private static final long serialVersionUID = -5907157787569769957L;

	public JHeatServiceException() {
		super();
	}

	public JHeatServiceException(String message) {
		super(message);
	}

	public JHeatServiceException(Throwable throwable) {
		super(throwable);
	}

	public JHeatServiceException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
