/*
 * Has no fields, so the class type is the entire content of this Event.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class ControllerReadUpdatedEvent : Event
