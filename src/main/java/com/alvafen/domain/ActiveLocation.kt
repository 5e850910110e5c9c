package com.alvafen.domain

import com.alvafen.rest.CreateSessionResponse
import com.google.gson.annotations.Expose

/**
 * Contains information about active location current user currently active with.
 */
class ActiveLocation(activeLocation: CreateSessionResponse.ActiveLocation) {

    companion object {
        /**
         * pid's value until init copies the response pid.
         */
        const val UNKNOWN_PID: Long= -1
    }

    @Expose
    var lastActiveAt: String = ""

    @Expose
    var pid: Long = UNKNOWN_PID

    @Expose
    var capabilities: List<String> = ArrayList()

    @Expose
    var flags: List<String> = ArrayList()

    @Expose
    var rangeAvidsDto: AvidsRangesDTO? = null


    init {
        lastActiveAt = activeLocation.last_active_at
        pid = activeLocation.pid
        capabilities = activeLocation.capabilities

        // rangeAvidsDto stays null when the response has no range_avids.
        activeLocation.range_avids?.let { rangeAvidsDto = AvidsRangesDTO(it) }

    }

}
