/*
 * Asks whether to force safe mode and stores the answer for the current user. Force writes true
 * and Do not Force writes false into credentials.isSafeModeEnabled of the User singleton. Either
 * button then shows the fragment's description in the safe mode cell, saves through UserManager
 * and dismisses. Cancelling with back or an outside tap keeps the old setting.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

/**
 * OnClickListener that lets the user force safe mode.
 */
internal class SafeModeClickListener(private val fragment: SettingsFragment) : View.OnClickListener {


    override fun onClick(v: View) {
        val SAFE_MODE_ENABLED = true
        val SAFE_MODE_DISABLED = false

        val alertDialog = AlertDialog.Builder(fragment.activity)
        alertDialog.setCancelable(true)
                .setTitle("Force safe mode?")
                .setPositiveButton("Force", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Set first, so the cell text and the saved user both reflect the new
                        // choice.
                        User.getInstance().credentials.isSafeModeEnabled = SAFE_MODE_ENABLED
                        fragment.safeModeCellView.setValue(fragment.getSafeModeDescription(SAFE_MODE_ENABLED))
                        UserManager.saveCurrentUser()
                        dialog.dismiss()
                    }
                })
                .setNegativeButton("Do not Force", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        User.getInstance().credentials.isSafeModeEnabled = SAFE_MODE_DISABLED
                        fragment.safeModeCellView.setValue(fragment.getSafeModeDescription(SAFE_MODE_DISABLED))
                        UserManager.saveCurrentUser()
                        dialog.dismiss()
                    }
                })
        val alert = alertDialog.create()
        alert.show()
    }
}
