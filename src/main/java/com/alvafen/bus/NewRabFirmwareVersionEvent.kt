/*
 * Carries only a rabId, held as a read-only Long.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class NewRabFirmwareVersionEvent(val rabId: Long) : Event
