package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST /phone: whether the server accepted the dialling code.
 */
public class CreatePhoneResponse {

    @SerializedName("country_code_valid")
    private boolean countryCodeValid;

    public boolean isCountryCodeValid() {
        return countryCodeValid;
    }
}
