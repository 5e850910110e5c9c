/*
 * Callback reporting a preset choice for a `COLOR_MODE`, carrying either one value or four.
 */
package com.alvafen.app.device.details

interface OnChangeValueListener {

    fun onPresetSelected(which: CompletePresetsView.COLOR_MODE, selected: Int, value: Int)

    fun onPresetSelected(
        which: CompletePresetsView.COLOR_MODE, selected: Int,
        value1: Int, value2: Int, value3: Int, value4: Int
    )
}
