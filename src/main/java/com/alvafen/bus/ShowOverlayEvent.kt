package com.alvafen.bus

import com.alvafen.event.Event

/**
 * An overlay is shown again and asks for a new scan.
 */
class ShowOverlayEvent : Event
