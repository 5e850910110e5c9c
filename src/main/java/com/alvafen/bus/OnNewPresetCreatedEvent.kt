/*
 * Pairs a title String with a color Int as a read-only Event.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class OnNewPresetCreatedEvent(val title: String, val color: Int) : Event
