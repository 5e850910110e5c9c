/*
 * Wraps an OperableItem as a read-only Event payload.
 */
package com.alvafen.bus

import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class ScheduleMaxLimitOldFirmEvent(val operableItem: OperableItem) : Event
