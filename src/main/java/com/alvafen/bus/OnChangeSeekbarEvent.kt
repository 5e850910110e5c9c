/*
 * Carries a single color Int as a read-only Event.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class OnChangeSeekbarEvent(val color: Int) : Event
