package com.alvafen.bus

import com.alvafen.event.Event

/**
 * The info dialog was dismissed.
 */
class DismissInfoEvent : Event
