package com.alvafen.rest;

import java.util.Map;

/**
 * Error body of a failed call: {"error": {"field": ["message", ...]}}.
 */
public class ServerErrorResponse {

    private Map<String, Object> error;

    public Map<String, Object> getError() {
        return error;
    }
}
