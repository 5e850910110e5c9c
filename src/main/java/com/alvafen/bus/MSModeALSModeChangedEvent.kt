/*
 * Reports a ModeChanged kind together with MotionSensorMode, OccupancyMode and ALSMode values.
 */
package com.alvafen.bus

import com.alvafen.domain.ALSMode
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.event.Event

/**
 * Every parameter has a default, so a call with no arguments gives MS_MODE with all three modes
 * set to NOT_SET.
 */
class MSModeALSModeChangedEvent(val modeChanged: ModeChanged = ModeChanged.MS_MODE, val msMode: MotionSensorMode = MotionSensorMode.NOT_SET,
                                val occupancyMode: OccupancyMode = OccupancyMode.NOT_SET,
                                val alsMode: ALSMode = ALSMode.NOT_SET): Event {

    enum class ModeChanged{
        MS_MODE,
        ALS_MODE
    }
}
