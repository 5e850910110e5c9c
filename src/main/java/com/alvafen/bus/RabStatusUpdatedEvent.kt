/*
 * Carries a Rab in a public var, so any holder of the event may swap it.
 */
package com.alvafen.bus

import com.alvafen.domain.Rab
import com.alvafen.event.Event

class RabStatusUpdatedEvent(var rab: Rab):Event
