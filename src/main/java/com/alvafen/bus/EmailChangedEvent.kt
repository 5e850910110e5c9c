package com.alvafen.bus

import com.alvafen.event.Event

/**
 * The account's e-mail address was changed.
 */
class EmailChangedEvent : Event
