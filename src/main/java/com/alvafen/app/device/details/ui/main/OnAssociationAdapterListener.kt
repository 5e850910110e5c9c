/*
 * Callback an association adapter uses to report a picked item, possibly null.
 */
package com.alvafen.app.device.details.ui.main

import com.alvafen.domain.OperableItem

interface OnAssociationAdapterListener {
    fun onSelectItem(selectedItem: OperableItem? = null)
}
