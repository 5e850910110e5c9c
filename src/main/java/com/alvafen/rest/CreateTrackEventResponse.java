package com.alvafen.rest;

/**
 * Reply of POST {radar}/track: new credentials when the server has them, else none.
 */
public class CreateTrackEventResponse {

    private CreateSessionResponse.Credentials credentials;

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }
}
