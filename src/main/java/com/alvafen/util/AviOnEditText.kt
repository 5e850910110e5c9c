/*
 * Defines an edit text whose three constructors all run the same init, so fields created in code
 * or inflated from layouts get the default font, sentence capitalisation, a tinted background and
 * select-all on focus.
 */
package com.alvafen.util

import android.content.Context
import android.graphics.PorterDuff
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.alvafen.R

class AviOnEditText : AppCompatEditText {
    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        FontUtils.applyDefaultFont(this)
        setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // SRC_IN replaces the background's colours with the tint while keeping its shape.
        background.setColorFilter(resources.getColor(R.color.main_light), PorterDuff.Mode.SRC_IN)
        setSelectAllOnFocus(true)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }
}
