package com.alvafen.bus

import com.alvafen.event.Event

/**
 * Posted once downloaded firmware files are available; it carries no payload.
 */
class AvailableFirmwareEvent : Event
