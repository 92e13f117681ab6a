// Stand-in for com.griaule.grfingerjava.GrFingerJavaException of the GrFinger fingerprint SDK.
package com.griaule.grfingerjava;

/**
 * A capture or extraction failure.
 */
public class GrFingerJavaException extends Exception {

	private static final long serialVersionUID = 1L;

	public GrFingerJavaException(String message) {
		super(message);
	}

	public GrFingerJavaException(String message, Throwable cause) {
		super(message, cause);
	}

}
