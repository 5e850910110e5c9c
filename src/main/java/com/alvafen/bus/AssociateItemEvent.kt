/*
 * Holds an isActive flag and a nullable OperableItem, both settable only from code in this module.
 */
package com.alvafen.bus

import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class AssociateItemEvent(isActive: Boolean, operableItem: OperableItem?) : Event {
    var isActive: Boolean = isActive
        internal set
    var operableItem: OperableItem? = operableItem
        internal set
}
