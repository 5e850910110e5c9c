/*
 * Server thresholds for asking for a rating: minimum successful connections, maximum average time
 * and minimum days of app use.
 */
package com.alvafen.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingConfiguration(
    @Expose @SerializedName("min_success_connections")
    val minSuccessConnections: Int,
    @Expose @SerializedName("max_avg_time")
    val maxAvgTime: Int,
    @Expose @SerializedName("min_days_app_use")
    val minDaysAppUse: Int
)
