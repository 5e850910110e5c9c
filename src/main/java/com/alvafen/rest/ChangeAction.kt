/*
 * Gson-mapped change entry: an action, its raw JSON payload, and the object type, channel, source
 * and location it concerns. All fields are nullable with null defaults, and
 * LocationsChangeResponse parses data into a location when type_of_object is "location".
 */
package com.alvafen.rest

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

open class ChangeAction(
    action: PushChanges.ChangesAction? = null,
    data: JsonObject? = null,
    type_of_object: String? = null,
    channel: String? = null,
    source: String? = null,
    location_id: Int? = null,
    location_avid: String? = null
) {

    @SerializedName("action")
    var action: PushChanges.ChangesAction? = action

    @SerializedName("data")
    var data: JsonObject? = data

    @SerializedName("type_of_object")
    var type_of_object: String? = type_of_object

    @SerializedName("channel")
    var channel: String? = channel

    @SerializedName("source")
    var source: String? = source

    @SerializedName("location_id")
    var location_id: Int? = location_id

    @SerializedName("location_avid")
    var location_avid: String? = location_avid
}
