package com.alvafen.rest;

/**
 * Body of POST /phone/confirmation: the token the user received by SMS.
 */
public class ValidatePhone {

    private String token;

    public ValidatePhone(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
