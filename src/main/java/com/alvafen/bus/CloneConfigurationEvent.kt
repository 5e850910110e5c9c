/*
 * Pairs a Controller with an isSelected flag as a read-only Event.
 */
package com.alvafen.bus

import com.alvafen.domain.Controller
import com.alvafen.event.Event

class CloneConfigurationEvent(val controller: Controller, val isSelected: Boolean) : Event
