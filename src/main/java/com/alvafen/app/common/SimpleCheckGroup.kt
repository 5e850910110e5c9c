/*
 * A CheckGroup whose item views are plain CheckBoxes, each labelled with its item's toString text.
 */
package com.alvafen.app.common

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

class SimpleCheckGroup<I>(context: Context, attrs: AttributeSet) : CheckGroup<I, CheckBox>(context, attrs) {

    /**
     * Creates a fresh box on every call; a null item is labelled "null".
     */
    override fun buildView(item: I): CheckBox {
        val checkBox = CheckBox(context)
        checkBox.text = item.toString()
        return checkBox
    }
}
