package com.alvafen.rest;

/**
 * Body of PUT /user: the new e-mail and the current password.
 */
public class ChangeEmailRequest {

    private String email;
    private String password;

    public ChangeEmailRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
