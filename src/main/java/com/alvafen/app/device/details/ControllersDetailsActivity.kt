/*
 * Shows a controller's settings screen and saves its edits and association. A save either finishes
 * at once or, when saveRequiresWakeUp is set, shows an overlay and waits for a WakeUpPushEvent for
 * this item before finishing. While the activity is started, it also refreshes whenever the
 * model-updated broadcast arrives.
 */
package com.alvafen.app.device.details

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvafen.R
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.util.AssociationComponent
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.controller_settings)
open class ControllersDetailsActivity : AssociationActivity() {

    companion object {
        private val TAG = ControllersDetailsActivity::class.java.simpleName
    }

    @ViewById(R.id.associate_component)
    protected lateinit var associationComponentView: AssociationComponent

    @ViewById(R.id.text_create)
    protected lateinit var textCreateTv: TextView

    @ViewById(R.id.text_unlink)
    protected lateinit var textUnlinkTv: TextView

    /**
     * Registered in onStart and unregistered in onStop, so refreshes happen only while the
     * activity is started.
     */
    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            refresh()
        }
    }

    override fun afterInit() {
        // Cleared here, so saveChanges takes the immediate path unless the flag is set again.
        saveRequiresWakeUp = false

        super.configureHeader(settingsHeader)
    }

    override fun getAssociationComponent(): AssociationComponent? = associationComponentView
    override fun getCreateNewTextView(): TextView? = textCreateTv
    override fun getUnlinkTextView(): TextView? = textUnlinkTv

    override fun onEvent(event: WakeUpPushEvent) {
        // With no pending save, or for another item, the event only passes through to
        // super.onEvent.
        if (waitingForSave) {
            if (event.belongsTo(viewModel.item)) {
                AviOnLogger.i(TAG, "WakeUpPushEvent for me!")

                updateAssociation()
                confirmSave()
                // Cleared after the save so a later wake-up for the same item does not save again.
                waitingForSave = false

                overlayDialog?.dismiss()
                saveCancelHelper.disableEditMode()
            }
        }
        super.onEvent(event)
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(changesBroadcastReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(changesBroadcastReceiver)
    }

    override fun saveChanges() {
        if (saveRequiresWakeUp) {
            overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.ALMOST_DONE)
                .itemName(viewModel.getName())
                .build()
            overlayDialog?.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
            // The save is put off until onEvent, which finishes it when the matching wake-up
            // arrives.
            waitingForSave = true
        } else {
            if (getAssociationComponent()?.isAssociationChanged() == true) {
                // The association is sent here only for controllers that are not battery powered;
                // confirmSave runs either way.
                if (!viewModel.isBatteryPowered()) {
                    updateAssociation()
                }
            }
            confirmSave()
            saveCancelHelper.disableEditMode()
        }
    }
}
