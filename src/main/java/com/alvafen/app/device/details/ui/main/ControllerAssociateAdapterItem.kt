/*
 * Shared state for the association list: the controller, the candidates, the current associated
 * item and the mutable selected aviId that each row reads.
 */
package com.alvafen.app.device.details.ui.main

import com.alvafen.domain.Controller
import com.alvafen.domain.OperableItem

class ControllerAssociateAdapterItem(
        var controller: Controller? = null,
        val list: List<OperableItem> = mutableListOf(),
        val currentAssociatedItem: OperableItem? = null,
        var selectedAviid: Long? = null
)
