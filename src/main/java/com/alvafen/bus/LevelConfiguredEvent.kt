/*
 * Carries a ConfigType, two level values and a setup flag.
 */
package com.alvafen.bus

import com.alvafen.app.device.details.LevelConfigActivity
import com.alvafen.event.Event

class LevelConfiguredEvent(val configType: LevelConfigActivity.ConfigType, val valuePercentage: Int, val valueFrom0to255: Int, isSetup: Boolean) : Event {
    /**
     * init always replaces this true default with the constructor's isSetup.
     */
    var isSetup: Boolean = true

    init {
        this.isSetup = isSetup
    }
}
