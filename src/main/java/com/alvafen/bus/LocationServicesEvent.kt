package com.alvafen.bus

import com.alvafen.event.Event

/**
 * Whether the system location services are enabled.
 */
class LocationServicesEvent(val isEnabled: Boolean) : Event
