/*
 * Gson model of the fetch-user response, holding credentials and a nested user with first and last
 * name, a marketing e-mail flag and that user's own credentials. The nested fields have no
 * accessors here, so only Gson's reflection fills them.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

public class FetchUserResponse {

    private CreateSessionResponse.Credentials credentials;

    private User user;

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }

    public User getUser() {
        return user;
    }

    public class User {

        /**
         * The JSON uses snake_case keys, mapped to these camelCase fields.
         */
        @SerializedName("first_name")
        private String firstName;

        @SerializedName("last_name")
        private String lastName;

        @SerializedName("marketing_emails")
        private boolean marketingEmails;

        private CreateSessionResponse.Credentials credentials;
    }

}
