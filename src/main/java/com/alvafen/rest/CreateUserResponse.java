/*
 * Gson model of the create-user response: active location, credentials, user and a list of
 * location actions. Fields are matched by their own names, except activeLocation, which maps to
 * active_location. Only the active location and credentials have setters, so only those two can be
 * replaced after parsing.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateUserResponse {

    @SerializedName("active_location")
    private CreateSessionResponse.ActiveLocation activeLocation;

    private CreateSessionResponse.Credentials credentials;

    private CreateSessionResponse.User user;

    /**
     * Holds PushChangesResponse.LocationAction entries, not plain locations.
     */
    private List<PushChangesResponse.LocationAction> locations;

    public CreateSessionResponse.ActiveLocation getActiveLocation() {
        return activeLocation;
    }

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }

    public List<PushChangesResponse.LocationAction> getLocations() {
        return locations;
    }

    public CreateSessionResponse.User getUser() {
        return user;
    }

    public void setActiveLocation(CreateSessionResponse.ActiveLocation activeLocation) {
        this.activeLocation = activeLocation;
    }

    public void setCredentials(CreateSessionResponse.Credentials credentials) {
        this.credentials = credentials;
    }
}
