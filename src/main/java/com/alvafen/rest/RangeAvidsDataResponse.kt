/*
 * Gson-mapped avid ranges for one uuid, read from the JSON keys device and group.
 */
package com.alvafen.rest

import com.google.gson.annotations.SerializedName

class RangeAvidsDataResponse {

    @SerializedName("uuid")
    var uuid: String = ""

    @SerializedName("device")
    var device_avids_range: List<Int> = ArrayList()

    @SerializedName("group")
    var group_avids_range: List<Int> = ArrayList()
}
