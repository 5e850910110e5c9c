/*
 * Shows candidate items with single selection. The init block puts the current associated item at
 * index 0 of the given list, which changes that list. Clicking a row toggles selectedAviid in the
 * shared item and reports the matching item to the listener. It then rebinds all rows so the check
 * marks follow.
 */
package com.alvafen.app.device.details.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alvafen.domain.OperableItem

class ControllerAsociationAdapter(
        private val itemListObject: ControllerAssociateAdapterItem,
        private val list: MutableList<OperableItem> = mutableListOf(), private val hostDeviceLabel: String = "",
        private val updateOnControllerAssociationListener: OnAssociationAdapterListener
) : RecyclerView.Adapter<AssociationViewHolder>() {

    /**
     * This runs once per adapter, so building two adapters over the same list would add the item
     * twice.
     */
    init {
        // add current associated item as first element
        itemListObject.currentAssociatedItem?.let { list.add(0, it) }
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: AssociationViewHolder, position: Int) =
            holder.bind(position, itemListObject, list[position], hostDeviceLabel)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssociationViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return AssociationViewHolder(inflater, parent)
                .onClick { _, position, _ ->

                    itemListObject.selectedAviid =
                            if (
                                    itemListObject.selectedAviid == null ||
                                    list[position].aviId != itemListObject.selectedAviid)

                                // This toggles the selection. If 5 is selected, tapping the row
                                // with aviId 5 clears it, and tapping the row with 7 selects 7.
                                list[position].aviId
                            else
                                null


                    // The listener gets the first item whose aviId equals the new selection.
                    updateOnControllerAssociationListener.onSelectItem(list.find { controllerAvailable ->
                        controllerAvailable.aviId ==
                                itemListObject.selectedAviid
                    })
                    // A full refresh is needed because the previously checked row changes too, not
                    // only the tapped one.
                    notifyDataSetChanged()

                }
    }
}
