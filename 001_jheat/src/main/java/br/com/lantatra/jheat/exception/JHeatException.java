/*
 * Unchecked base exception of the framework that keeps its cause in its own field rather than in
 * the superclass, so getCause returns that field and getMessage falls back to the cause's text
 * when no message was given.
 */
package br.com.lantatra.jheat.exception;

/**
 * Define o erro padrão do framework
 */
public class JHeatException extends RuntimeException {

	private static final long serialVersionUID = 172581339647231827L;

	private Throwable throwable = null;
	
	public JHeatException() {
		super();
	}

	public JHeatException(String arg0) {
		super(arg0);
	}

	/**
	 * The cause is not passed to super, so the inherited message stays null and getMessage returns
	 * throwable.toString().
	 */
	public JHeatException(Throwable arg0) {
		throwable = arg0;
	}
	
	public JHeatException(String message, Throwable throwable) {
		super(message);
		this.throwable = throwable;
	}

	@Override
	public Throwable getCause() {
		return throwable;
	}

	@Override
	public String getMessage() {
		if (super.getMessage() != null) {
			return super.getMessage();
		} else {
			if (throwable != null) {
				return throwable.toString();
			} else {
				return null;
			}
		}
	}

}
