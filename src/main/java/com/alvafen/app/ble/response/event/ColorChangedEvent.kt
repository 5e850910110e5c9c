package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.ReadColorResponse
import com.alvafen.domain.Entity

class ColorChangedEvent(private val pushEvent: ColorPushEvent) : PushEvent<ReadColorResponse>(pushEvent.aviId, pushEvent.response) {

    /**
     * Matching follows the wrapped push event, so both events match the same entities.
     */
    override fun belongsTo(entity: Entity): Boolean {
        return pushEvent.belongsTo(entity)
    }

    // Reads delegate to the wrapped push event; writes go to this event
    override var aviId: Long
        get() = pushEvent.aviId
        set(value) {
            super.aviId = value
        }

    /**
     * Always returns the wrapped event's response, not the one given to the superclass.
     */
    override fun getResponse(): ReadColorResponse {
        return pushEvent.response
    }

}
