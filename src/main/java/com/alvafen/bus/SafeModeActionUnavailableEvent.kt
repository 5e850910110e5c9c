/*
 * An empty Event that conveys only its type.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class SafeModeActionUnavailableEvent : Event
