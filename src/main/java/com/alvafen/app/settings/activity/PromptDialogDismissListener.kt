/*
 * Dismisses the wrapped PromptDialog on any dialog button click, whichever dialog or button id
 * fired it.
 */
package com.alvafen.app.settings.activity

import android.content.DialogInterface
import com.alvafen.app.common.PromptDialog

class PromptDialogDismissListener(private val promptDialog: PromptDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        promptDialog.dismiss()
    }
}
