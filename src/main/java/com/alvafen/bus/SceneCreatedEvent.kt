/*
 * Wraps one non-null OperableItem as a read-only Event payload.
 */
package com.alvafen.bus

import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class SceneCreatedEvent(val operableItem: OperableItem) : Event
