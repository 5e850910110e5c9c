/*
 * Gson-mapped reply to session creation, holding tokens and verification state in Credentials, the
 * server's update time, and the active location with its avid ranges, flags and capabilities.
 */
package com.alvafen.rest

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CreateSessionResponse {

    var credentials: Credentials? = null

    @SerializedName("updated_at")
    var lastUpdate: Long = 0
        /**
         * Only deserialization sets this value, since code outside the class can read it but not
         * assign it, and it stays 0 when the key is absent.
         */
        private set

    @SerializedName("active_location")
    var activeLocation = ActiveLocation()

    inner class Credentials {
        @SerializedName("auth_token")
        var authToken: String? = null

        @SerializedName("refresh_token")
        var refreshToken: String? = null

        @SerializedName("expiration_date")
        var expirationDate: String? = null

        // Holds the enum constant's name as a string and defaults to NO, while phone verification
        // maps straight to the enum and defaults to null.
        @SerializedName("email_verification")
        var emailVerification: String = com.alvafen.domain.Credentials.Verification.NO.name

        @SerializedName("email_verified")
        var emailVerified: Boolean = false

        @SerializedName("phone_verification")
        var phoneVerification: com.alvafen.domain.Credentials.Verification? = null

        @SerializedName("phone_verified")
        var isPhoneVerified: Boolean = false

        var role: com.alvafen.domain.Credentials.Role? = null

        var capabilities: List<String> = emptyList()
    }

    inner class ActiveLocation : Serializable {

        @SerializedName("range_avids")
        var range_avids: RangeAvidsDataResponse? = null

        @SerializedName("last_active_at")
        var last_active_at: String = ""

        @SerializedName("pid")
        var pid: Long = -1

        @SerializedName("capabilities")
        var capabilities: List<String> = ArrayList()

        @SerializedName("flags")
        var flags: List<String> = ArrayList()
    }

    inner class User {
        val id: Int = 0
    }
}
