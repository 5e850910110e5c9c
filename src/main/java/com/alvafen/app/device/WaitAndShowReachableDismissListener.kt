package com.alvafen.app.device

import android.content.DialogInterface

/**
 * Only dismisses; a null dialog is skipped by the safe call.
 */
internal object WaitAndShowReachableDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
