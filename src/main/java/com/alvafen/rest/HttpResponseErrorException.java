/*
 * Carries the parsed error body of a failed HTTP reply alongside its status.
 */
package com.alvafen.rest;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * A non-2xx reply whose body carried field errors.
 */
public class HttpResponseErrorException extends HttpStatusCodeException {

    private final ServerErrorResponse error;

    public HttpResponseErrorException(HttpStatus statusCode, ServerErrorResponse error) {
        // The superclass keeps only the status; the field errors are held in error.
        super(statusCode);
        this.error = error;
    }

    public ServerErrorResponse getError() {
        return error;
    }
}
