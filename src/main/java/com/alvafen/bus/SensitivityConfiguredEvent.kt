/*
 * Event carrying a configured sensitivity and preset value, both defaulting to zero.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class SensitivityConfiguredEvent(val sensitivityValue: Int = 0,
                                 val presetValue: Int = 0) : Event
