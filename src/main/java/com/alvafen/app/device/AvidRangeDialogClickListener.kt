package com.alvafen.app.device

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.alvafen.app.changes.RangeType

/**
 * Holds the fragment and range type so the hide listener and the delayed request runnable can
 * reach both.
 */
internal class AvidRangeDialogClickListener(
        val fragment: SettingsFragment,
        val rangeType: RangeType
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Show the overlay; its button hides it again
        fragment.overlayDialogHelper.showAvidsRangeRequestDialog(
                fragment.fragmentManager,
                AvidRangeHideClickListener(this)
        )
        // Request more avids after a short delay
        Handler(Looper.getMainLooper()).postDelayed(AvidRangeRequestRunnable(this), SettingsFragment.AVID_DIALOG_DELAY_MS)
    }

}
