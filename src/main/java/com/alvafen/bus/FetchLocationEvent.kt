/*
 * An empty Event with no fields, so only its type carries meaning.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class FetchLocationEvent : Event
