/*
 * Holds a track-event response; only message is readable from outside, and only this class can set
 * it.
 */
package com.alvafen.rest

class TrackEventResponse {

    private var timestamp: String? = null
    private var level: String? = null
    private var uuid: String? = null
    private var event: String? = null
    var message: String? = null
        private set
}
