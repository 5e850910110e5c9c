/*
 * The user's current rating state as the server reports it, with the average connection time and
 * days of use.
 */
package com.alvafen.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingInfo(
    @Expose @SerializedName("rate_status")
    val rateStatus: RatingStatus,
    @Expose @SerializedName("connection_average_time")
    val connectionAverageTime: Int,
    @Expose @SerializedName("days_of_use")
    val daysOfUse: Int
)
