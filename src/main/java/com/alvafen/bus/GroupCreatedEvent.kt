/*
 * Wraps one non-null OperableItem as a read-only Event.
 */
package com.alvafen.bus

import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class GroupCreatedEvent(val operableItem: OperableItem) : Event
