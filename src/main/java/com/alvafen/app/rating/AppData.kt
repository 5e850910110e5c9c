/*
 * Persisted usage record for app rating: a queue of connection times, a last-open date defaulting
 * to now, three failure counters and a rating status, all marked @Expose so Gson writes them.
 */
package com.alvafen.app.rating

import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils
import com.google.gson.annotations.Expose
import java.util.Date
import java.util.LinkedList

class AppData(
        @Expose val connectionData: LinkedList<Long> = LinkedList(),
        @Expose var dateLastOpenApp: Date = DateUtils.get().now(),
        @Expose var crashCounter: Int = 0,
        @Expose var claimingErrors: Int = 0,
        @Expose var otaFails: Int = 0,
        @Expose var ratingStatus: RatingStatus = RatingStatus.UNDER_REVIEW)
