package com.alvafen.rest;

/**
 * Body of POST /sessions: the login e-mail and password.
 */
public class CreateSession {

    private String email;
    private String password;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
