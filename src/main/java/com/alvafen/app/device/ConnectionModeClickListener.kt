/*
 * Shows a cancelable two-button dialog that switches the current user between node mode and local
 * Bluetooth. Each button stores a boolean in credentials.isNodeModeEnabled of the User singleton
 * and shows its description in the fragment's node mode cell. It then saves the user through
 * UserManager and dismisses the dialog; backing out changes nothing.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

/**
 * OnClickListener that lets the user pick the connection mode.
 */
internal class ConnectionModeClickListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        val NODE_MODE_ENABLED = true
        val NODE_MODE_DISABLED = false

        val alertDialog = AlertDialog.Builder(fragment.activity)
        alertDialog.setCancelable(true)
                .setTitle("Set connection mode")
                .setPositiveButton("Alternative Bluetooth", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Alternative Bluetooth maps to node mode on (true) and Local Bluetooth
                        // below maps to false. The value is set before saving, so the saved user
                        // carries the new choice.
                        User.getInstance().credentials.isNodeModeEnabled = NODE_MODE_ENABLED
                        fragment.nodeModeCellView.setValue(fragment.getNodeModeDescription(NODE_MODE_ENABLED))
                        UserManager.saveCurrentUser()
                        dialog.dismiss()
                    }
                })
                .setNegativeButton("Local Bluetooth", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        User.getInstance().credentials.isNodeModeEnabled = NODE_MODE_DISABLED
                        fragment.nodeModeCellView.setValue(fragment.getNodeModeDescription(NODE_MODE_DISABLED))
                        UserManager.saveCurrentUser()
                        dialog.dismiss()
                    }
                })
        val alert = alertDialog.create()
        alert.show()
    }


}
