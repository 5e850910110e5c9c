/*
 * Carries a color Int, where mode defaults to NOTHING, fromDevice to true, and hue, sat and cct to
 * -1.
 */
package com.alvafen.bus

import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.event.Event

class OnChangeColorEvent(val color: Int, val mode: CompletePresetsView.COLOR_MODE = CompletePresetsView.COLOR_MODE.NOTHING, val fromDevice: Boolean = true, val hue:Int = -1, val sat: Int = -1, val cct:Int =-1) : Event
