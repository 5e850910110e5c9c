/*
 * Gson-mapped response that pairs the user's rating info with the server's rating thresholds.
 */
package com.alvafen.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingResponse(
    @Expose @SerializedName("rating_info")
    val ratingInfo: RatingInfo,
    @Expose @SerializedName("rating_config")
    val ratingConfig: RatingConfiguration
)
