package com.calterex.internal.mesh.client.api;

/**
 * ApiException class
 * 
 */
public class ApiException extends Exception {

	/**
	 * API exception code
	 */
	int code = 0;
	/**
	 * API exception message
	 */
	String message = null;

	/**
	 * Default constructor
	 */
	public ApiException() {
	}

	/**
	 * Returns the message stored by this class, not the one in Exception, so it is null after the
	 * default constructor.
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Parameterized constructor
	 * 
	 * @param code : int
	 * @param message: String
	 */
	public ApiException(int code, String message) {
		this.code = code;
		this.message = message;
	}

}
