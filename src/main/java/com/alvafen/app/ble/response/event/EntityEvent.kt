/*
 * Base event matched to an entity by equal aviId, which defaults to 0 and which subclasses can
 * override.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.domain.Entity
import com.alvafen.event.Event

abstract class EntityEvent : Event {

    open fun belongsTo(entity: Entity): Boolean {
        return aviId == entity.aviId
    }

    open var aviId: Long = 0

}
