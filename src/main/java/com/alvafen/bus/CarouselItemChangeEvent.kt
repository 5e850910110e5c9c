/*
 * Carries an isFromClick flag that only code in this module can reassign.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class CarouselItemChangeEvent(isFromClick: Boolean) : Event {
    var isFromClick: Boolean = isFromClick
        internal set
}
