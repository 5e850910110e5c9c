/*
 * Renders one discovered device as a row in the add-device list and lets the user tick it. `bind`
 * reads the row's checked state from the adapter's `checkedArray`, using the position the adapter
 * gives for the descriptor. It then fills in and enables the row if the device matches a known
 * product, and shows the MAC address and RSSI to test accounts. Tapping or long-pressing anywhere
 * on the row goes through `checkItem`'s click handler, which writes the new state back to the
 * adapter array and posts an `AddNewItemEvent`.
 */
package com.alvafen.app.device.add

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.AddNewItemEvent
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.util.PictureMapper

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById
import org.androidannotations.annotations.res.StringRes

@EViewGroup(R.layout.item_list_add_device)
open class AddNewDeviceItemView : RelativeLayout {

    /**
     * Each row view creates its own `EventManager`, and every check toggle is posted through it.
     */
    private val eventManager = EventManager()
    @ViewById(R.id.bg_layout)
    lateinit var bgLayout: View

    @ViewById(R.id.item_device_thumbnail)
    lateinit var imageView: ImageView

    @ViewById(R.id.item_name)
    lateinit var itemName: TextView

    @ViewById(R.id.item_device_mac)
    lateinit var macAddress: TextView

    @ViewById(R.id.item_action)
    lateinit var itemAction: TextView

    @ViewById(R.id.item_selected)
    lateinit var checkItem: CheckedTextView

    @Bean
    lateinit var permissionsManager: PermissionsManager

    @StringRes(R.string.tap_to_start)
    lateinit var tapToStart: String

    @StringRes(R.string.tap_to_add)
    lateinit var tapToAdd: String

    /**
     * Copied from the adapter's array at the start of each `bind`, so it reflects the state at
     * bind time rather than later clicks.
     */
    internal var isChecked: Boolean = false
    internal var unknownData: String = ""
    /**
     * Starts as true and is set again on every `bind`: false only when a product is found and
     * `aviId` is not -1.
     */
    internal var unknown = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    fun bind(descriptorable: HardwareDescriptorable, adapter: AddNewDeviceAdapter) {
        // `checkedArray` must have an entry at whatever index `getPosition` returns for this
        // descriptor.
        isChecked = adapter.checkedArray[adapter.getPosition(descriptorable)]
        checkItem.isChecked = isChecked
        bgLayout.isSelected = true
        macAddress.isSelected = isChecked
        val product = AviOnApplication.getInstance().productsManager.find(descriptorable)
        // A found product is not enough: an `aviId` of -1 still sends the row down the
        // unrecognized, disabled branch.
        if (product.isPresent && descriptorable.aviId != -1L) {
            unknown = false
            itemName.text = product.get().name
            itemAction.setText(R.string.tap_to_add)
            bgLayout.isEnabled = true
            checkItem.isEnabled = true
            PictureMapper.setImage(null, imageView, null, product.get().pictureURL, product.get().updatedAt)
            imageView.isActivated = true
            isEnabled = true
        } else {
            unknown = true
            itemName.text = context.getString(R.string.unrecognized)
            itemAction.text = ""
            if (descriptorable is Item && User.getInstance().credentials.isTestAccount) {
                val item = descriptorable as Item
                this.unknownData = item.getName()
            }
            bgLayout.isEnabled = false
            checkItem.isEnabled = false
            isEnabled = false
        }
        if (User.getInstance().credentials.isTestAccount) {
            macAddress.visibility = View.VISIBLE
            // When the formatted MAC is empty, `macAddress` keeps whatever text it had before.
            if (!descriptorable.hardwareDescriptor.formattedMacAddress.isEmpty()) {
                // The colons are stripped, the result is reformatted by `MACAddressSanitizer`, and
                // it is upper-cased. The RSSI is appended, giving text such as "<MAC> - rssi:
                // -60".
                val mac = descriptorable.hardwareDescriptor.formattedMacAddress.replace(":", "")
                val changedMac = MACAddressSanitizer.changeOriginalFormat(mac)
                val macFormatted = changedMac.toUpperCase()
                macAddress.text = macFormatted + " - rssi: " + descriptorable.hardwareDescriptor.currentRssi
            }
        } else {
            macAddress.visibility = View.GONE
        }

        // Row taps are forwarded to `checkItem`, so all toggling goes through the single handler
        // below.
        this.setOnClickListener {
            checkItem.performClick()
        }
        this.setOnLongClickListener {
            checkItem.performClick()
        }
        checkItem.setOnClickListener { v ->
            AviOnLogger.d(TAG, "checkItem.setOnClickListener")
            val checked = adapter.checkedArray
            val position = adapter.getPosition(descriptorable)

            // Stores the inverse of the view's current checked flag. `checkItem` itself is updated
            // from this array on the next `bind`.
            checked[position] = !(v as CheckedTextView).isChecked

            // Notify listeners whether the item is now checked
            eventManager.post(AddNewItemEvent(descriptorable, !v.isChecked))
        }
        // `performClick` returns a Boolean, which serves as the long-click listener's "consumed"
        // result.
        checkItem.setOnLongClickListener {
            checkItem.performClick()
        }
    }

    companion object {
        private val TAG = AddNewDeviceItemView::class.java.simpleName
    }
}
