/*
 * Event carrying a possibly null OperableItem for a carousel update.
 */
package com.alvafen.bus

import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class UpdatedCarouselEvent(val operableItem: OperableItem?) : Event
