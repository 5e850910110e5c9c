package com.alvafen.bus

import com.alvafen.event.Event

/**
 * A palette cell was picked: its number and its color.
 */
class ColorPickedEvent(val number: Int, val color: Int) : Event
