/*
 * Starts a repair of schedules and scenes: it shows the fragment's repair overlay, then asks the
 * schedule helper to migrate all schedules.
 */
package com.alvafen.app.device

import android.view.View
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

/**
 * OnClickListener that handles Schedule&Scene repair.
 */
internal class ScheduleRepairClickListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.overlayDialogHelper.showScheduleRepairDialog(fragment.fragmentManager)

        fragment.scheduleAndScenesHelper.migrateAllSchedules(object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse, messageResponseCode: MessageResponseCode) {
                // Runs whatever the response code is, so the overlay is hidden on failure too,
                // using the fragment's minimum overlay time.
                fragment.overlayDialogHelper.hideDialogWithTime(null, SettingsFragment.SCHEDULE_CHECKUP_MIN_OVERLAY_TIME)
            }
        })


    }
}
