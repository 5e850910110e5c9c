package com.alvafen.bus

import com.alvafen.event.Event

/**
 * The info dialog asks for the item's date and time to be synchronised.
 */
class SyncInfoEvent : Event
