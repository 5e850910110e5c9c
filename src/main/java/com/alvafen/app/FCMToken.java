/*
 * Wraps a single push token so that Gson writes it as a one-field JSON body.
 */
package com.alvafen.app;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the push-notification token registration.
 */
public class FCMToken {

    @SerializedName("token")
    private String token;

    public FCMToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
