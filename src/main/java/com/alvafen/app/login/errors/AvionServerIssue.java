/*
 * Wraps a Spring HttpStatusCodeException in an unchecked exception, storing it at construction and
 * returning the same reference from its getter.
 */
package com.alvafen.app.login.errors;

import org.springframework.web.client.HttpStatusCodeException;

public class AvionServerIssue extends RuntimeException {

	private HttpStatusCodeException genericError;

	public AvionServerIssue(HttpStatusCodeException genericError) {
		this.genericError = genericError;
	}

	public HttpStatusCodeException getGenericError() {
		return genericError;
	}
}
