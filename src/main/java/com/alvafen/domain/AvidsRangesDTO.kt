/*
 * Copies the group and device ranges and the uuid out of a range response. The field initialisers
 * run first and init then overwrites them. Only these @Expose fields are written by a Gson set to
 * honour that annotation.
 */
package com.alvafen.domain

import com.alvafen.rest.RangeAvidsDataResponse
import com.google.gson.annotations.Expose

class AvidsRangesDTO(avidsDataResponse: RangeAvidsDataResponse) {

    companion object {
        const val UNKNOWN_PID = -1
    }

    @Expose
    var group: List<Int> = ArrayList()

    @Expose
    var device: List<Int> = ArrayList()

    @Expose
    var uuid = ""

    init {
        group = avidsDataResponse.group_avids_range
        device = avidsDataResponse.device_avids_range
        uuid = avidsDataResponse.uuid
    }
}
