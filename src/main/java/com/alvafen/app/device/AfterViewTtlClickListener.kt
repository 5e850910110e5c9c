/*
 * Opens a prompt dialog for editing the session TTL. It fills a numeric text field with the
 * current value and hands the field and a shared holder to TtlDialogListener. It then shows the
 * dialog and raises the keyboard on the field.
 */
package com.alvafen.app.device

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.common.PromptDialog
import com.alvafen.util.AviOnEditText
import com.alvafen.utilities.misc.KeyboardUtils
import kotlin.jvm.internal.Ref

internal class AfterViewTtlClickListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The value sits in a Ref so TtlDialogListener gets the same holder this method filled, not
        // a separate copy of the string.
        val ttl = Ref.ObjectRef<String?>()
        ttl.element = fragment.session.ttl.toString()

        // When the fragment has no context, input is null and that null still goes to the dialog
        // and keyboard calls.
        val input = fragment.context?.let { AviOnEditText(it) }?.apply {
            hint = ttl.element
            setText(ttl.element, TextView.BufferType.EDITABLE)
            inputType = InputType.TYPE_CLASS_NUMBER
            // Only three characters are accepted, so the largest entry is 999.
            filters = arrayOf(InputFilter.LengthFilter(3))
        }
        PromptDialog().apply {
            isCancelable = true
            configureOkCustomViewWithMessage(
                fragment.getString(R.string.ttl_value_title),
                fragment.getString(R.string.ttl_value_msg),
                input,
                TtlDialogListener(fragment, ttl, input)
            )
            // The !! throws if the fragment has no fragment manager.
            show(fragment.fragmentManager!!, SettingsFragment.TAG)
        }
        KeyboardUtils.showKeyboard(fragment.context, input)
    }
}
