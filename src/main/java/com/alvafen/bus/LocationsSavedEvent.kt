/*
 * An empty Event whose type alone is the message.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class LocationsSavedEvent : Event
