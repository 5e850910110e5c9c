/*
 * Draws one row of the controller association list. The constructor inflates the row layout and
 * finds its views once. bind then fills the row from two inputs: the shared adapter item, which
 * holds the controller, the current associated item and the selected aviId, and the row's own
 * OperableItem. Row 0 gets bottom padding instead of a divider when a current associated item
 * exists, because the adapter puts that item first. The check mark follows selectedAviid, which
 * the adapter's click handler changes.
 */
package com.alvafen.app.device.details.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvafen.R
import com.alvafen.domain.OperableItem
import com.alvafen.util.PictureMapper

class AssociationViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater
    .inflate(R.layout.item_list_add_controller, parent, false)) {
    private var itemName: TextView? = itemView?.findViewById(R.id.item_name)
    private var itemImage: ImageView? = itemView?.findViewById(R.id.item_device_thumbnail)
    private var checkBox: CheckedTextView? = itemView?.findViewById(R.id.item_selected)
    private var selected_item_bottom_padding: View? = itemView?.findViewById(R.id.header_botton_padding)
    private var divider: View? = itemView?.findViewById(R.id.divider)
    private var connectedText: TextView? = itemView?.findViewById(R.id.connected_item)

    fun bind(position: Int, controllerAssociateAdapterItem: ControllerAssociateAdapterItem, currentItem: OperableItem, hostDeviceLabel: String) {

        // Safe calls make this null if any link from controller to parent is missing, and a null
        // value hides the connected tag on every row.
        val parentAviid = controllerAssociateAdapterItem.controller?.controllerConfiguration?.parent?.avid

        // Padding and divider are opposites. For example, row 0 with a current item shows the
        // padding and hides the divider, while row 1 hides the padding and shows the divider.
        selected_item_bottom_padding?.visibility =
                if (position == 0 && controllerAssociateAdapterItem.currentAssociatedItem != null)
                    VISIBLE
                else
                    GONE

        divider?.visibility = if (position == 0 && controllerAssociateAdapterItem.currentAssociatedItem != null)
            GONE
        else
            VISIBLE


        itemName?.text = currentItem.name

        connectedText?.visibility = if (parentAviid != null && currentItem.aviId == parentAviid) {
            VISIBLE
        } else {
            GONE
        }
        // The text is cleared on non-matching rows because a recycled holder may still show the
        // label from an earlier row.
        connectedText?.text = if (parentAviid != null && currentItem.aviId == parentAviid) {
            hostDeviceLabel
        } else {
            ""
        }

        // A cleared selection (null) unchecks every row, so at most the row matching the selected
        // aviId is checked.
        checkBox?.isChecked = controllerAssociateAdapterItem.selectedAviid != null && controllerAssociateAdapterItem.selectedAviid == currentItem.aviId

        currentItem.apply {
            // Inside apply, picture and pictureLastUpdate resolve on currentItem.
            PictureMapper.setImage(null, itemImage, picture, pictureLastUpdate)
        }
    }
}
