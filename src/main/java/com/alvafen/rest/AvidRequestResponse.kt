/*
 * Gson-mapped response that wraps the list of avid ranges under the JSON key avids.
 */
package com.alvafen.rest

import com.google.gson.annotations.SerializedName

class AvidRequestResponse {
    @SerializedName("avids")
    var avids: List<RangeAvidsDataResponse> = ArrayList()
}
