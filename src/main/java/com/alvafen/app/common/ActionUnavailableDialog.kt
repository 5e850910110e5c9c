/*
 * Shows a one-button alert saying the user lacks permission for an action; its OK button has an
 * empty handler, so tapping it only closes the dialog.
 */
package com.alvafen.app.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.alvafen.R

class ActionUnavailableDialog
{
    companion object
    {
        fun show(context : Context)
        {
            val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.safe_mode_action_unavailable_title)
                .setMessage(R.string.you_do_not_have_permissions)
                .setPositiveButton(R.string.ok, { _: DialogInterface?, _: Int -> })
                .create()

            // The button is recoloured in the show listener because an AlertDialog's buttons exist
            // only once it is shown.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.main))
            }

            dialog.show()
        }
    }
}
