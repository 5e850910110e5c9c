/*
 * An empty Event that carries nothing but its type.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class DeviceNotInAccountFoundEvent : Event
