/*
 * Handles the wired sensor switch. If the view model reports that the change would remove a
 * third-party sensor, the user must confirm in an overlay dialog first. Otherwise the change
 * applies at once.
 */
package com.alvafen.app.settings.activity

import android.view.View
import android.widget.CompoundButton
import com.alvafen.bus.DismissOverlayEvent

class WiredSensorToggleListener(private val activity: OperableItemSettingsActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (activity.viewModel.isAboutToRemoveThirdPartySensor(isChecked)) {
            activity.overlayDialogHelper
                    .showRemoveWiredSensorDialog(activity.supportFragmentManager, View.OnClickListener {
                        // Confirming runs the same three steps, in the same order, as the branch
                        // that needs no confirmation.
                        activity.viewModel.handleWiredSensorToggle(isChecked)
                        activity.onEvent(DismissOverlayEvent())
                        activity.viewModel.getMMSensorLocal()
                    }, View.OnClickListener {
                        activity.onEvent(DismissOverlayEvent())
                        // Declining applies nothing, and the safe call skips this step when the
                        // activity has no sensorComponent.
                        activity.sensorComponent?.onToggleDeclined()
                    })
        } else {
            activity.viewModel.handleWiredSensorToggle(isChecked)
            activity.onEvent(DismissOverlayEvent())
            activity.viewModel.getMMSensorLocal()
        }
    }
}
