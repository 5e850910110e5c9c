/*
 * An empty Event with nothing but its type.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class SaveCancelCompletedEvent : Event
