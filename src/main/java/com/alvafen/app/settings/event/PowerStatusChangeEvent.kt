/*
 * Event carrying a single mutable boolean power status value.
 */
package com.alvafen.app.settings.event

import com.alvafen.event.Event

class  PowerStatusChangeEvent(var status: Boolean) : Event
