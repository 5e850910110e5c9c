package com.alvafen.bus

import com.alvafen.event.Event

/**
 * The user chose to discard the pending changes of an overlay.
 */
class DiscardChangesEvent : Event
