/*
 * Shows a cancelable three-button dialog for picking the stored BLE scan power when its settings
 * row is clicked. Each button writes one of three int codes into the credentials of the User
 * singleton. It then refreshes the fragment's power cell with the matching description, saves the
 * user through UserManager and closes the dialog. Backing out of the dialog leaves the stored
 * value as it was.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

/**
 * OnClickListener that lets the user pick the BLE scan power.
 */
internal class BleScanPowerClickListener(private val fragment: SettingsFragment) : View.OnClickListener {


    override fun onClick(v: View) {
        // Local codes stored as-is in credentials.connectionPower: low power 0, balanced 1, low
        // latency 2. The cell text for each comes from the fragment's
        // getConnectionPowerDescription.
        val SCAN_MODE_LOW_POWER = 0
        val SCAN_MODE_BALANCED = 1
        val SCAN_MODE_LOW_LATENCY = 2

        val alertDialog = AlertDialog.Builder(fragment.activity)
        alertDialog.setCancelable(true)
                .setTitle("Set BLE scan power")
                .setPositiveButton("LOW_POWER", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // The credential is set before the cell refresh and the save, so
                        // saveCurrentUser writes the value just chosen.
                        User.getInstance().credentials.connectionPower = SCAN_MODE_LOW_POWER
                        fragment.blePowerCellView.setValue(fragment.getConnectionPowerDescription(SCAN_MODE_LOW_POWER))
                        UserManager.saveCurrentUser()
                        dialog.dismiss()
                    }
                })
                .setNegativeButton("BALANCED", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        User.getInstance().credentials.connectionPower = SCAN_MODE_BALANCED
                        fragment.blePowerCellView.setValue(fragment.getConnectionPowerDescription(SCAN_MODE_BALANCED))
                        UserManager.saveCurrentUser()
                        dialog.dismiss()
                    }
                })
                .setNeutralButton("LOW_LATENCY (High Power)", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        User.getInstance().credentials.connectionPower = SCAN_MODE_LOW_LATENCY
                        fragment.blePowerCellView.setValue(fragment.getConnectionPowerDescription(SCAN_MODE_LOW_LATENCY))
                        UserManager.saveCurrentUser()
                        // This button calls cancel rather than dismiss; no cancel listener is set
                        // on this dialog, so it closes the same way as the others.
                        dialog.cancel()
                    }
                })

        val alert = alertDialog.create()
        alert.show()
    }
}
