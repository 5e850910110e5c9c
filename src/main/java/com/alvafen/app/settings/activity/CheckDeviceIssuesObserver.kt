/*
 * Maps the Int outcome of a device issue check to a message or action on the settings activity. It
 * removes itself after the first value it receives, so each new check needs a newly registered
 * observer.
 */
package com.alvafen.app.settings.activity

import android.content.Intent
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.DiscoverHelper
import com.alvafen.app.device.add.AddNewDeviceActivity_
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel

class CheckDeviceIssuesObserver(private val activity: OperableItemSettingsActivity, private val result: LiveData<Int>) : Observer<Int> {
    override fun onChanged(value: Int?) {
        when (value) {
            OperableItemSettingsViewModel.PING_DEVICE_FOUND -> activity.userMessage.showDeviceScannedAndNoIssuesFound()

            DiscoverHelper.DISCOVER_DEVICE_NOT_FOUND -> {
                // Retry starts a new check through the activity rather than reading this LiveData
                // again.
                activity.userMessage.showCouldNotConnectToDevice(View.OnClickListener {
                    activity.checkDeviceIssuesClicked()
                })
            }

            DiscoverHelper.DISCOVER_DEVICE_FOUND -> {
                activity.userMessage.showReachedPleaseWait()
                // The steps run in this order: wait message, flag, child-sensor check, then
                // removal. The cast requires the activity's viewModel to be an
                // OperableItemSettingsViewModel.
                activity.deviceDeletedFromCheck = true
                activity.checkIfhasChildSensorToRemove()
                (activity.viewModel as OperableItemSettingsViewModel).removeDeviceFromLocation()
                activity.userMessage.showAddBackTheDevice(View.OnClickListener {
                    activity.userMessage.dismiss()
                    // CLEAR_TOP closes any activities above an existing add-device screen, and
                    // this activity then finishes.
                    AddNewDeviceActivity_.intent(activity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
                    activity.finish()
                })
            }

            DiscoverHelper.DISCOVER_CONNECTION_MODE_ERROR -> {
                ActionUnavailableDialog.show(activity)
                activity.userMessage.dismiss()
            }
        }

        // Runs for every value, including codes not matched above, and those codes cause no UI
        // change.
        result.removeObserver(this)
    }
}
