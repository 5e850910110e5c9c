package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /phone: the dialling code and the number to verify. The keys are the ones the
 * server names in its field errors.
 */
public class CreatePhone {

    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("phone_number")
    private String phoneNumber;

    public CreatePhone(String countryCode, String phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
