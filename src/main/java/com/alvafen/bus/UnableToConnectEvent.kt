package com.alvafen.bus

import com.alvafen.event.Event

/**
 * No bridge could be connected.
 */
class UnableToConnectEvent : Event
