/*
 * Carries an OverlayType, and although the field is nullable, init always sets it from the
 * non-null argument.
 */
package com.alvafen.bus

import com.alvafen.app.common.OverlayDialog
import com.alvafen.event.Event

class RetryEvent(_overlayType: OverlayDialog.OverlayType) : Event {
    var overlayType: OverlayDialog.OverlayType? = null

    init {
        overlayType = _overlayType
    }

}
