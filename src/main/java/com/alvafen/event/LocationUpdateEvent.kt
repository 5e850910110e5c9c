package com.alvafen.event

import com.alvafen.domain.GeoCoordinate

/**
 *  Sent when a location is updated
 */
class LocationUpdateEvent (val coordinate: GeoCoordinate) : Event {
}
