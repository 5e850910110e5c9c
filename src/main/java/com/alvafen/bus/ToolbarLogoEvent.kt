/*
 * Event carrying a show-logo flag, copied from the constructor argument in init.
 */
package com.alvafen.bus

import com.alvafen.event.Event

class ToolbarLogoEvent(isShowLogo: Boolean) : Event {

    var isShowLogo: Boolean = false
        internal set

    init {

        this.isShowLogo = isShowLogo
    }
}
