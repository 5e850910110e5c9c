/*
 * Callback reporting the item chosen for a controller association, possibly null.
 */
package com.alvafen.app.device.details.ui.main

import com.alvafen.domain.OperableItem

interface OnControllerAssociationListener {
    fun onSelectedItem(selectedItem: OperableItem? = null)
}
