/*
 * Enumerates remote device states by lowercase description and parses incoming status strings into
 * them.
 */
package com.alvafen.domain

import java.util.Locale

/**
 * Describes the remote device current status
 */
enum class RemoteStatus(val description: String) {
    UNDEFINED("undefined"),
    ONLINE("online"),
    OFFLINE("offline"),
    UPDATING("updating"),
    CONFIGURING("configuring"),
    NOT_CONFIGURED("not_configured"),
    CONFIGURE("configure");

    companion object {

        /**
         * Lowercases the input with Locale.ROOT before an exact match, so "Online" maps to ONLINE
         * and unknown text yields UNDEFINED.
         */
        fun fromDescription(description: String): RemoteStatus =
            values().firstOrNull { it.description == description.lowercase(Locale.ROOT) } ?: UNDEFINED

    }

}
