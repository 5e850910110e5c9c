package com.alvafen.bus

import com.alvafen.event.Event

/**
 * The info dialog asks for its data to be read again.
 */
class RefreshInfoEvent : Event
