/*
 * Keeps the list of controllers shown for cloning a configuration, plus a separate selection list
 * that each row edits through this adapter, since createAdapterItem gives every item a reference
 * back to it.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.Controller
import com.google.common.collect.Lists

class CloneConfigurationListAdapter(controllers: List<Controller>, controllerItem: Controller)
    : AviOnListAdapter<CloneControllerListAdapterItem, Controller>(controllers) {

    /**
     * Duplicates are allowed, remove drops only the first equal entry, and getSelectedControllers
     * returns this same list rather than a copy.
     */
    var controllersSelection: MutableList<Controller> = Lists.newArrayList()
    var controllerItem: Controller = controllerItem

    override fun createAdapterItem(controller: Controller): CloneControllerListAdapterItem {
        return CloneControllerListAdapterItem(controller, this)
    }

    fun addControllerToSelection(mController: Controller) {
        controllersSelection.add(mController)
    }

    fun removeControllerToSelection(mController: Controller) {
        controllersSelection.remove(mController)
    }

    fun getSelectedControllers(): List<Controller> {
        return controllersSelection
    }
}
