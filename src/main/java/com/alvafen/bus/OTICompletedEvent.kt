package com.alvafen.bus

import com.alvafen.domain.Item
import com.alvafen.event.Event

/**
 * The over-the-internet update of the item finished.
 */
class OTICompletedEvent(val item: Item) : Event
