/*
 * Carries a single Item.Tag as a read-only Event payload.
 */
package com.alvafen.bus

import com.alvafen.domain.Item
import com.alvafen.event.Event

class FilterCarouselClickEvent(val itemTag: Item.Tag) : Event
