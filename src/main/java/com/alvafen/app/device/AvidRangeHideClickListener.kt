/*
 * Button handler that hides the overlay dialog of the fragment held by the wrapped listener.
 */
package com.alvafen.app.device

import android.view.View

internal class AvidRangeHideClickListener(private val listener: AvidRangeDialogClickListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener.fragment.overlayDialogHelper.hideDialog()
    }

}
