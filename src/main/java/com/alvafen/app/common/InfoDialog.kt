/*
 * Shows a device's details (firmware, MAC address, battery, clock, IP, sensor type) for a
 * HardwareDescriptor passed in as fragment arguments, and talks to the rest of the app through its
 * own EventManager. afterViews subscribes the dialog, fills the views and posts a refresh request.
 * The buttons post refresh, sync and dismiss events. ConnectionEvent and FirmwareVersionPushEvent
 * both rerun updateViews. Battery, date and time are written only when their public update methods
 * are called. onDismiss posts a dismissal and unsubscribes, so the subscription lasts from view
 * setup until the dialog closes.
 */
package com.alvafen.app.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.alvafen.R
import com.alvafen.R.id
import com.alvafen.app.AviOnApplication
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissInfoEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.StringUtils
import com.alvafen.util.ViewUtils

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.FragmentArg

@EFragment(R.layout.info_dialog_layout)
open class InfoDialog : DialogFragment(), Subscriber {

    /**
     * Picks which buttons updateViews shows: DISMISS leaves only the dismiss button,
     * REFRESH_AND_SYNC shows all three, and null leaves them as the layout has them.
     */
    enum class InfoType {
        DISMISS,
        REFRESH_AND_SYNC
    }

    /**
     * Each dialog instance has its own EventManager; it is registered in afterViews and
     * unregistered in onDismiss.
     */
    private val eventManager = EventManager()

    @JvmField
    @Bean protected var permissionsManager: PermissionsManager? = null

    @JvmField
    @FragmentArg
    var infoType: InfoType? = null

    @JvmField
    @FragmentArg
    var hardwareDescriptor: HardwareDescriptor? = null

    @JvmField
    @FragmentArg
    var title: String? = null

    /**
     * When set, its firmwares and MAC address are shown in place of the descriptor's, and the
     * controller type row appears.
     */
    @JvmField
    @FragmentArg
    var sensorParent: SensorData? = null

    @JvmField
    @FragmentArg
    var shouldDisplayCheckUp: Boolean? = false

    private fun requestRefresh() {
        eventManager.post(RefreshInfoEvent())
    }

    /**
     * The title row copies the value row's visibility, so both appear only when sensorParent is
     * set; a null controllerType shows as empty text.
     */
    private fun updateSensorType() {
        view!!.findViewById<TextView>(R.id.controller_type_value).apply {
            if (sensorParent != null) {
                this.visibility = View.VISIBLE
            }else {
                this.visibility = View.GONE
            }
            view!!.findViewById<TextView>(R.id.controller_type_value).text = sensorParent?.controllerType ?: ""
        }

        view!!.findViewById<TextView>(R.id.controller_type_title).visibility = view!!.findViewById<TextView>(R.id.controller_type_value).visibility
    }

    /**
     * Rerun on every connection and firmware push event, so it has to set visibility on both sides
     * of each condition it checks.
     */
    private fun updateViews() {
        val app = AviOnApplication.getInstance()
        val meshActive = app.isMeshActive
        when (infoType) {
            InfoType.DISMISS -> {
                view?.findViewById<TextView>(R.id.button_refresh)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.button_sync)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.dismiss)?.visibility = View.VISIBLE
            }
            InfoType.REFRESH_AND_SYNC -> {
                view?.findViewById<TextView>(R.id.button_refresh)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.button_sync)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.dismiss)?.visibility = View.VISIBLE
            }
            else -> {}
        }
        // Whatever InfoType chose, refresh and sync stay disabled while the mesh is inactive.
        ViewUtils.enableDisableView(view?.findViewById<TextView>(R.id.button_refresh), meshActive)
        ViewUtils.enableDisableView(view?.findViewById<TextView>(R.id.button_sync), meshActive)
        view!!.findViewById<View>(R.id.top_panel).background = resources.getDrawable(R.drawable.rounded_top_dark_layout)
        view?.findViewById<View>(R.id.title_divider)?.setBackgroundColor(resources.getColor(R.color.white))
        view!!.findViewById<TextView>(R.id.title_text).setTextColor(resources.getColor(R.color.white))
        view!!.findViewById<TextView>(R.id.title_text).gravity = Gravity.CENTER
        // Everything below needs the descriptor; without one, the title and the device rows keep
        // their layout defaults.
        hardwareDescriptor?.let { hd ->
            view?.findViewById<TextView>(R.id.title_text)?.text = title
            if (hd.hasClock()) {
                view?.findViewById<LinearLayout>(R.id.date_layout)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<LinearLayout>(R.id.date_layout)?.visibility = View.GONE
                // Without a clock the sync button is hidden even in REFRESH_AND_SYNC mode,
                // overriding the choice made above.
                view?.findViewById<TextView>(R.id.button_sync)?.visibility = View.GONE
            }

            if (hd.isBatteryPowered) {
                view?.findViewById<TextView>(R.id.battery_title)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.battery_value)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.wake_up_text)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<TextView>(R.id.battery_title)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.battery_value)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.wake_up_text)?.visibility = View.GONE
            }
            // sensorParent takes priority over the descriptor for both firmware and MAC address.
            sensorParent?.let {
                updateFirmwareVersions(it.firmwares)
                updateMACAddress(it.macAddressString)
            } ?: run {
                updateFirmwareVersions(hd.firmwares)
                updateMACAddress(hd.formattedMacAddress)
            }

            updateSensorType()
            updateRabIp(hardwareDescriptor?.ip)

            // The product row is shown only for test accounts, formatted as "name / vendor", for
            // example "Bulb / Acme".
            if (User.getInstance().credentials.isTestAccount) {
                view?.findViewById<TextView>(R.id.product_title)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.product_value)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.product_value)
                    ?.let { it.text = java.lang.String.format("%s / %s", hd.product.name, hd.product.vendorName)
            }
        }
    }
    }

    /**
     * Registration comes first, so the dialog is already subscribed when its own refresh request
     * goes out.
     */
    @AfterViews
    fun afterViews() {
        eventManager.register(this)
        updateViews()
        requestRefresh()
    }

    @Click
    fun button_refresh() {
        eventManager.post(RefreshInfoEvent())
    }

    @Click
    fun button_sync() {
        eventManager.post(SyncInfoEvent())
    }

    @Click
    override open fun dismiss() {
        eventManager.post(DismissInfoEvent())
        super.dismiss()
    }

    /**
     * A cancelable, untitled dialog using InfoDialogTheme; cancelling with the back key still ends
     * in onDismiss.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.InfoDialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        return dialog
    }

    /**
     * Dismissals that do not pass through dismiss(), such as cancelling, still post
     * DismissInfoEvent and unsubscribe here.
     */
    override fun onDismiss(dialog: DialogInterface) {
        eventManager.post(DismissInfoEvent())
        eventManager.unregister(this)
        super.onDismiss(dialog)
    }

    fun onEventMainThread(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        updateViews()
    }

    /**
     * Maps a percentage to one of three labels: below 80 gives recharge, 80 to 89 gives low, and
     * 90 or above gives good; for example, 85 gives low.
     */
    fun updateBatteryLevel(battery: Int) {
        if (!StringUtils.isNullOrEmpty(battery.toString())) {
            val batteryStatus = when {
                battery < RECHARGE -> getString(R.string.recharge)
                battery < LOW -> getString(R.string.low)
                else -> getString(R.string.good)
            }
            view?.findViewById<TextView>(R.id.battery_value)?.text = batteryStatus
        }
    }

    /**
     * A null or empty date, or a missing view, leaves the previous text unchanged.
     */
    fun updateDate(date: String?) {
        if (!StringUtils.isNullOrEmpty(date) && view?.findViewById<TextView>(R.id.date_value) != null) {
            view?.findViewById<TextView>(R.id.date_value)?.text = date
        }
    }

    /**
     * First sets the update status row from the descriptor, which is visible only under AviOn
     * branding. It then joins the installed versions with " / ", so ["1.2", "3.4"] becomes "1.2 /
     * 3.4". A null or empty array leaves the firmware text unchanged.
     */
    fun updateFirmwareVersions(firmwares: Array<String>? = null) {
        hardwareDescriptor?.let { hd ->
            view!!.findViewById<TextView>(R.id.firmware_updates_value).apply {
                if (AviOnApplication.isAviOnBranding()) {
                    this.visibility = View.VISIBLE
                } else {
                    this.visibility = View.GONE
                }
            }
            view!!.findViewById<TextView>(R.id.firmware_updates_title).visibility = view!!.findViewById<TextView>(R.id.firmware_updates_value).visibility

            // "Ready" needs both flags; needing an update without one being available shows the
            // "available" string instead.
            if (hd.isFirmwareNeedsUpdate && hd.isFirmwareUpdateAvailable) {
                context?.let { view!!.findViewById<TextView>(R.id.firmware_updates_value).text = it.getString(R.string.firmware_ready, hd.firmwareToUpdate().version) }
            } else if (hd.isFirmwareNeedsUpdate) {
                context?.let { view!!.findViewById<TextView>(R.id.firmware_updates_value).text = it.getString(R.string.firmware_available, hd.firmwareToUpdate().version) }
            } else {
                context?.let { view!!.findViewById<TextView>(R.id.firmware_updates_value).text = it.getString(R.string.firmware_no_update) }
            }
        }
        firmwares?.let {
            if (it.isNotEmpty()) {
                var nordicVersionsText = ""
                for (i in it.indices) {
                    nordicVersionsText += (if (i > 0) " / " else "") + it[i]
                }
                view!!.findViewById<TextView>(R.id.firmware_value).text = nordicVersionsText
            }
        }
    }

    /**
     * Colons are stripped before the sanitizer's formatting and the result is uppercased; empty
     * input leaves the field unchanged.
     */
    fun updateMACAddress(macAddressString: String) {
        if (!StringUtils.isNullOrEmpty(macAddressString)) {
            val value = view?.findViewById<TextView>(R.id.mac_address_value)
            value?.let {
                value.text = MACAddressSanitizer.changeOriginalFormat(macAddressString.replace(":", "")).uppercase()
            }
        }
    }

    /**
     * The IP rows show only for a RAB product with a non-empty IP; without a descriptor nothing
     * changes.
     */
    fun updateRabIp(rabIp: String?) {
        hardwareDescriptor?.let {
            if (it.product.isRab && !StringUtils.isNullOrEmpty(rabIp)) {
                view?.findViewById<TextView>(R.id.rab_ip_title)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.rab_ip_value)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.rab_ip_value)?.text = rabIp
            } else {
                view?.findViewById<TextView>(R.id.rab_ip_title)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.rab_ip_value)?.visibility = View.GONE
            }
        }
    }

    fun updateTime(time: String?) {
        if (!StringUtils.isNullOrEmpty(time) && view?.findViewById<TextView>(R.id.time_value) != null) {
            view?.findViewById<TextView>(R.id.time_value)?.text = time
        }
    }

    fun onEventMainThread(event: FirmwareVersionPushEvent?) {
        updateViews()
    }

    companion object {
        private val TAG = InfoDialog::class.java.simpleName
        /**
         * Battery thresholds for updateBatteryLevel: values below RECHARGE show recharge, and
         * values below LOW show low.
         */
        private const val LOW = 90
        private const val RECHARGE = 80
        const val INFO_DIALOG_FRAGMENT_ID = "INFO_DIALOG_FRAGMENT_ID"
    }
}
