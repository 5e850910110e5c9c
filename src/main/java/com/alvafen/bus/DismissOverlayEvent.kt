package com.alvafen.bus

import com.alvafen.event.Event

/**
 * An overlay dialog was closed or cancelled.
 */
class DismissOverlayEvent : Event
