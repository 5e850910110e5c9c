/*
 * A picker of up to three lumen presets. `init` fills the buttons from a list of `LumenPreset`,
 * highlights each button whose `highDim` equals the given value, hides unused buttons and attaches
 * one shared click listener. A click stores that preset's `highDim` in `selectedValue`, then
 * `selectPreset` moves the highlight and sends the value through `menuAction`. If the view is
 * disabled, it sends `INVALID_TRIM_VALUE` instead. `init` must run after the buttons are bound,
 * because they are `lateinit` and throw if read earlier.
 */
package com.alvafen.app.device.details

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.alvafen.R
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.domain.LumenPreset
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.generic_presets_lumens)
open class GenericLumensPresetView : RelativeLayout {

    companion object {
        const val MAX_TRIM_VALUE = 255
        const val INVALID_TRIM_VALUE = -1
    }

    /**
     * Starts at 255 and changes only on a click, never from `init`'s `selected` argument.
     */
    var selectedValue = MAX_TRIM_VALUE

    @ViewById(R.id.lm_preset_1)
    protected lateinit var lmPreset1: Button

    @ViewById(R.id.lm_preset_2)
    protected lateinit var lmPreset2: Button

    @ViewById(R.id.lm_preset_3)
    protected lateinit var lmPreset3: Button

    var menuAction: ActionLiveData<LumenPresetAction> = ActionLiveData()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun configurePresetValues(presetList: List<LumenPreset>, selected: Int) {
        // An empty list leaves all button texts and visibility untouched, but listeners are still
        // attached below.
        if (!presetList.isNullOrEmpty()) {
            lmPreset1.text = presetList[0].name
            lmPreset1.isSelected = (selected == presetList[0].highDim)
            // The nested size checks decide what is hidden: for example, a two-item list fills
            // buttons 1 and 2 and hides button 3.
            if (presetList.size > 1) {
                lmPreset2.text = presetList[1].name
                lmPreset2.isSelected = (selected == presetList[1].highDim)
                if (presetList.size > 2) {
                    lmPreset3.text = presetList[2].name
                    lmPreset3.isSelected = (selected == presetList[2].highDim)
                } else {
                    lmPreset3.visibility = GONE
                }
            } else {
                lmPreset2.visibility = GONE
                lmPreset3.visibility = GONE
            }
        }
        val listener = object : OnClickListener {
            override fun onClick(v: View) {
                // Without this guard, a click with an empty list would throw on `presetList[0]`.
                if (presetList.isEmpty()) return
                if (v === lmPreset1) {
                    selectedValue = presetList[0].highDim
                } else if (v === lmPreset2) {
                    selectedValue = presetList[1].highDim
                } else if (v === lmPreset3) {
                    selectedValue = presetList[2].highDim
                }
                // `selectPreset` reads `selectedValue`, so the assignment above must happen first.
                selectPreset(v)
            }
        }
        lmPreset1.setOnClickListener(listener)
        lmPreset2.setOnClickListener(listener)
        lmPreset3.setOnClickListener(listener)
    }

    private fun selectPreset(view: View) {
        // When disabled, the highlight stays where it was and -1 is sent, though `selectedValue`
        // has already been set by the listener.
        if (isEnabled) {
            lmPreset1.isSelected = false
            lmPreset2.isSelected = false
            lmPreset3.isSelected = false
            view.isSelected = true
            menuAction.sendAction(LumenPresetAction(selectedValue))
        } else {
            menuAction.sendAction(LumenPresetAction(INVALID_TRIM_VALUE))
        }
    }

    fun init(presetList: List<LumenPreset>, selected: Int) {
        configurePresetValues(presetList, selected)
    }

}
