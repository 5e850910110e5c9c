/*
 * Carries a changed flag and a BehaviorAttributeChanged value, both with internal setters.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class BehaviorChangedEvent(behaviorHasChanged: Boolean, attributeChanged: BehaviorAttributeChanged): Event{

    /**
     * init always replaces this MODE_FROM initializer with the constructor argument, so MODE_FROM
     * never survives construction.
     */
    var behaviorAttributeChanged: BehaviorAttributeChanged = BehaviorAttributeChanged.MODE_FROM
        internal set
    var behaviorHasChanged: Boolean = behaviorHasChanged
        internal set
    init {
        behaviorAttributeChanged = attributeChanged
    }

    enum class BehaviorAttributeChanged {
        MODE_FROM,
        MODE_TO,
        TIME_FROM,
        TIME_TO
    }
}
