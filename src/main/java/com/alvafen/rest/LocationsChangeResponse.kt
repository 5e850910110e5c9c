/*
 * Gson-mapped page of location changes with a poll delay, a more-pages count and an update time;
 * helpers pick out changes of type location, parse their data into LocationDTO and convert the
 * delay.
 */
package com.alvafen.rest

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class LocationsChangeResponse {

    @SerializedName("delay")
    private var delay: Int = 0

    @SerializedName("more")
    var more: Int = 0

    @SerializedName("changes")
    val changes: List<ChangeAction> = emptyList()

    @SerializedName("updated_at")
    val lastUpdate: Long = -1

    @SerializedName("page")
    var page: String = ""

    fun getDelayWithValidationInSeconds(): Int {
        // Caps the wait at 15 s: a delay of 20 gives 20000 ms, which is over 15000, so 15; a delay
        // of 7 gives 7000 / 1000 = 7.
        return if (getDelay() > 15 * 1000) 15 else getDelay() / 1000
    }

    // The server sends the delay in seconds
    fun getDelay(): Int = delay * 1000

    fun getLocationActions(index: Int = 0): List<PushChangesResponse.LocationAction> {
        if (changes.isNotEmpty()) {
            val filteredList = changes.filter { it.type_of_object == "location" }
            return if (filteredList.isNotEmpty()) {
                // Only the entry at index is used, so the result holds at most one action, and an
                // index past the end of the filtered list throws here.
                val changeAction = filteredList[index]
                val locationAction = PushChangesResponse.LocationAction()
                locationAction.location = Gson().fromJson<PushChangesResponse.LocationDTO>(changeAction.data, PushChangesResponse.LocationDTO::class.java)
                locationAction.action = changeAction.action
                listOf(locationAction)
            } else {
                emptyList()
            }
        } else {
            return emptyList()
        }
    }


    fun getLocation(index: Int = 0): PushChangesResponse.LocationDTO? {
        // Any failure, such as an index out of range or data Gson cannot parse, yields null
        // instead of an exception.
        try {
            val filteredList = changes.filter { it.type_of_object == "location" }
            val changeAction = filteredList[index]
            return Gson().fromJson(changeAction.data, PushChangesResponse.LocationDTO::class.java)
        } catch (e: Exception) {
        }

        return null
    }

    fun hasValidLocation(): Boolean = getLocation() != null
    fun hasChanges(): Boolean = changes.isNotEmpty() && lastUpdate >= 0
    fun isFirstPage(): Boolean = page == "0"
    fun hasMore(): Boolean = more > 0
}
