package com.alvafen.radar

import com.google.gson.annotations.Expose

/**
 * Holds a list of Radar events.
 */
class Events(
    @Expose
    var eventsList: List<RadarData> = ArrayList<RadarData>()
) {
    /**
     * Only checks the held list; a new instance starts empty.
     */
    val isEmpty: Boolean
        get() = eventsList.isEmpty()

}
