package com.alvafen.bus

import com.alvafen.event.Event

/**
 * Posted when the scan first reports a BLE device; it carries no payload.
 */
class BLEDeviceFoundEvent : Event
