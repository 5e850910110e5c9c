/*
 * Request body for creating an account, filled through setters and turned into JSON by Gson.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /users: the new account's e-mail, password, names and marketing consent.
 */
public class CreateUser {

    /**
     * Gson reads the fields, not the accessors, so unannotated fields keep their own names as JSON
     * keys.
     */
    private String email;
    private String password;
    /**
     * Gson writes these fields under the snake_case names given here.
     */
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    /**
     * The consent flag goes out as marketing_emails and stays false when never set.
     */
    @SerializedName("marketing_emails")
    private boolean marketingOptIn;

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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isMarketingOptIn() {
        return marketingOptIn;
    }

    public void setMartketingOptIn(boolean marketingOptIn) {
        this.marketingOptIn = marketingOptIn;
    }
}
