/*
 * Applies a Time to Live value typed into a settings dialog. The chosen text goes into a shared
 * Ref so the code that built the listener can read it. It is then parsed and checked against
 * 1..127. A valid value that differs from the current one updates the session, its cell and the
 * changes service, and then either shows a toast or restarts the BLE service.
 */
package com.alvafen.app.device

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import com.alvafen.app.ble.Bridge.BLEBridge
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.util.AviOnEditText
import com.alvafen.utilities.misc.KeyboardUtils
import kotlin.jvm.internal.Ref

/**
 * Dialog listener that applies the Time to Live entered for every message.
 */
internal class TtlDialogListener(
    private val fragment: SettingsFragment,
    private val stringTTL: Ref.ObjectRef<String?>,
    private val input: AviOnEditText?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Positive button takes the typed text, falling back to the hint when empty
        stringTTL.element = (if (DialogInterface.BUTTON_POSITIVE == which) {
            if (input?.text.toString() != "") input?.text.toString() else (input as? EditText)?.hint
        } else {
            (input as? EditText)?.hint
        }).toString()

        KeyboardUtils.dismissKeyboard(fragment.context, input)

        // Values outside 1..127 or not numeric keep the current TTL
        val newTTL: Int? = try {
            // Example: "12" with a current value of 5 gives 12. "0", "128" or "abc" keep the
            // current ttl, which then equals oldTTL, so nothing changes.
            if (!(1 > Integer.valueOf(stringTTL.element) || 127 < Integer.valueOf(stringTTL.element))
            ) stringTTL.element?.toInt() else fragment.session.ttl
        } catch (nfe: NumberFormatException) {
            fragment.session.ttl
        }


        val oldTTL = fragment.session.ttl

        if (newTTL != null && oldTTL != newTTL) {
            fragment.session.ttl = newTTL
            fragment.ttlValueCellView.setValue(
                fragment.session.ttl.toString()
            )
            fragment.aviOnApplication.changesService.updateTTL(fragment.session.ttl)
            AviOnLogger.i(SettingsFragment.TAG, "session.ttl new value: $newTTL")
            // Under NODE or SAFE bridge logic the new TTL is only announced with a toast; any
            // other logic gets pauseAndResume instead, with no toast.
            if (BLEBridge.LogicType.NODE === fragment.aviOnApplication.bleService
                    .currentBLEBridgeLogic || BLEBridge.LogicType.SAFE === fragment.aviOnApplication.bleService
                    .currentBLEBridgeLogic
            ) {
                Toast.makeText(fragment.activity, "New TTL applied!", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            fragment.aviOnApplication.bleService.pauseAndResume()
        }

    }
}
