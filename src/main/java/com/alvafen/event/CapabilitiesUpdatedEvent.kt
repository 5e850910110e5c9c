package com.alvafen.event

/**
 *  An event for the event bus
 *
 *  CapabilitiesUpdatedEvent
 *  This event is used to let all consumers know that device capabilities have been updated.
 */
class CapabilitiesUpdatedEvent : Event {}
