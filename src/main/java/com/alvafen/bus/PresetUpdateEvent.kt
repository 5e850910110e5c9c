/*
 * Has no fields, so the Event's type carries its whole meaning.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class PresetUpdateEvent : Event
