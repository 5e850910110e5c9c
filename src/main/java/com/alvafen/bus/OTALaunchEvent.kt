/*
 * Carries an Item whose reference only code in this module can reassign.
 */
package com.alvafen.bus

import com.alvafen.domain.Item
import com.alvafen.event.Event

class OTALaunchEvent(item: Item): Event {
    var item: Item = item
        internal set

}
