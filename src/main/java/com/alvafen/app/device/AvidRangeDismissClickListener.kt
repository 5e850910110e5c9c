/*
 * Click handler that only dismisses the dialog it was clicked in, if any.
 */
package com.alvafen.app.device

import android.content.DialogInterface

internal object AvidRangeDismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
