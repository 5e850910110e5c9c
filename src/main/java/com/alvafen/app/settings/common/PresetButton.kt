/*
 * Provides a clickable preset tile that inflates its own layout, labels itself with a preset's
 * name, fills a rounded background with a colour, and shows a check mark when an incoming value is
 * close to the preset. The companion factories build a tile, store the colour, recolour a mutated
 * background drawable, assign the preset and apply fixed LinearLayout sizes. Selection is driven
 * either directly through toggleActiveColor or through OnPresetSelectedEvent delivered to onEvent.
 * setEnabled switches the background between the stored colour and a disabled colour.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvafen.R
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.bus.OnPresetSelectedEvent
import com.alvafen.domain.Preset
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.utilities.misc.ColorsUtils

class PresetButton : RelativeLayout, Subscriber {
    var preset: Preset? = null
        set(value) {
            field = value
            // Needs the inflated layout so presetBtn exists; a null preset clears the label.
            findViewById<TextView>(R.id.presetBtn).text = value?.name
        }
    var mode: CompletePresetsView.COLOR_MODE? = null
    /**
     * Colour restored by setEnabled(true); stays 0 until a factory or setColor sets it.
     */
    var presetColorSelected: Int = 0
    var eventManager: EventManager = EventManager()

    constructor(context: Context) : super(context) {
        // Registration with the event manager happens only in this constructor, so tiles created
        // from XML never receive onEvent calls.
        eventManager.register(this)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    // The given default style is ignored; the preset button content style is always applied.
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, 0, R.style.PresetButtonContent) {
        init(context)
    }

    companion object {
        /**
         * Used through isInRange, which excludes both ends: RGB target 120 accepts 116..124 per
         * channel, CCT target 2700 accepts 2601..2799.
         */
        val PRESET_RGB_TOLERANCE = 5
        val PRESET_CCT_TOLERANCE = 100

        /**
         * Uses the preset's own colour for the background, set before the preset so the label and
         * colour appear together.
         */
        fun getNewPreset(preset: Preset, context: Context): PresetButton {
            val presetBtn = PresetButton(context)
            presetBtn.presetColorSelected = preset.color
            val params = LinearLayout.LayoutParams(
                                context.resources
                                    .getDimension(R.dimen.width_size_programmatically)
                                    .toInt(),
                                context.resources
                                    .getDimension(R.dimen.height_size_programmatically)
                                    .toInt())


            // mutate() gives this tile its own drawable state, so setColor on it does not recolour
            // other views using the same shape resource.
            presetBtn.findViewById<RelativeLayout>(R.id.buttonContainer).background =
                context.resources.getDrawable(R.drawable.preset_2700_shape).mutate()
            (presetBtn.findViewById<RelativeLayout>(R.id.buttonContainer).background.current as GradientDrawable).setColor(
                presetBtn.presetColorSelected)
            presetBtn.preset = preset
            presetBtn.layoutParams = params

            return presetBtn
        }

        /**
         * Same as the other factory, but the background colour comes from colorSelected instead of
         * preset.color.
         */
        fun getNewPreset(context: Context, colorSelected: Int, preset: Preset): PresetButton {
            val presetBtn = PresetButton(context)
            presetBtn.presetColorSelected = colorSelected
            val params = LinearLayout.LayoutParams(
                context.resources
                    .getDimension(R.dimen.width_size_programmatically)
                    .toInt(),
                context.resources
                    .getDimension(R.dimen.height_size_programmatically)
                    .toInt())

            presetBtn.findViewById<RelativeLayout>(R.id.buttonContainer).background =
                context.resources.getDrawable(R.drawable.preset_2700_shape).mutate()
            (presetBtn.findViewById<RelativeLayout>(R.id.buttonContainer).background.current as GradientDrawable).setColor(
                colorSelected)
            presetBtn.preset = preset
            presetBtn.layoutParams = params

            return presetBtn
        }
    }

    private fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaches the inflated children directly to this view; every findViewById in the class
        // depends on it.
        inflater.inflate(R.layout.preset_button, this, true)
    }

    fun getPresetBtnContainer(): LinearLayout {
        return findViewById(R.id.presetBtnContainer)
    }

    fun getRemoveButton(): View? {
        return findViewById<ImageView>(R.id.deletePreset)
    }

    fun getPresetButton(): TextView {
        return findViewById(R.id.presetBtn)
    }

    fun setColor(color: Int) {
        presetColorSelected = color
        findViewById<TextView>(R.id.presetBtn).setBackgroundColor(color)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Skips recolouring while buttonContainer has not been inflated yet.
        if (findViewById<RelativeLayout>(R.id.buttonContainer) != null) {
            (findViewById<RelativeLayout>(R.id.buttonContainer).background.current as GradientDrawable).setColor(
                if (enabled) presetColorSelected else resources.getColor(R.color.preset_disabled_bg))
        }
    }

    fun isCustomPreset() = preset?.isCustomPreset

    //region ColorSetter
    fun setRemoveVisible() {
        findViewById<ImageView>(R.id.deletePreset).visibility = View.VISIBLE
    }

    fun setPresetSelected(selected: Boolean) {
        findViewById<ImageView>(R.id.presetSelected).visibility =
            if (selected) View.VISIBLE else View.GONE
    }

    fun setPrestOnClickListener(onClickListener: OnClickListener) {
        setOnClickListener(onClickListener)
    }

    fun getColorValuePreset() = preset?.color ?: null

    /**
     * Throws if no preset is set, unlike the colour and hue getters, which return null.
     */
    fun getCctValuePreset() = preset!!.kelvins

    fun getWhiteValuePreset() = preset!!.white

    fun getHueValuePreset() = preset?.hue ?: null

    fun toggleActiveColor(color: Int) {
        preset?.let {
            // Selected when color is non-zero and any test passes: RGB channels within 5, within
            // 100 of kelvins, within 4 of a non-zero hue, or an exact match; e.g. kelvins 2700 and
            // color 2750 selects. Color 0 always clears the mark, and a null preset leaves it
            // unchanged.
            setPresetSelected(
                color != 0 && (isSimilarColor(it.color,
                    color) || isSimilarTemperature(it.kelvins,
                    color) || (color >= it.hue - 4 && color <= it.hue + 4 && it.hue != 0) || color == it.color))
        }
    }

    private fun isSimilarColor(color1: Int, color2: Int): Boolean {
        // Compares red, green and blue separately; alpha is ignored.
        return isInRange(Color.red(color2),
            Color.red(color1),
            PRESET_RGB_TOLERANCE) && isInRange(
            Color.blue(color2),
            Color.blue(color1),
            PRESET_RGB_TOLERANCE) && isInRange(
            Color.green(color2),
            Color.green(color1),
            PRESET_RGB_TOLERANCE)
    }

    private fun isSimilarTemperature(kelvins: Int, color: Int) =
        isInRange(color, kelvins, PRESET_CCT_TOLERANCE)

    private fun isInRange(value: Int, target: Int, range: Int): Boolean =
        value in (target - range + 1) until (target + range)

    //endregion

    fun onEvent(event: OnPresetSelectedEvent) {
        // First branch: the seekbar value (progress + minWhiteValue) lies strictly within 100 of a
        // non-zero kelvins, e.g. 2000 + 950 = 2950 against 3000. Second: preset.color lies between
        // the colours for hue progress-5 and progress+5, compared as signed ints. Either way the
        // mark shows only if the event's preset name matches; otherwise the mark is left as it
        // was.
        when {
            ((event.customSeekbar.progress + event.customSeekbar.minWhiteValue > preset!!.kelvins - PRESET_CCT_TOLERANCE) && (event.customSeekbar.progress + event.customSeekbar.minWhiteValue < preset!!.kelvins + PRESET_CCT_TOLERANCE) && preset!!.kelvins != 0) -> {
                findViewById<ImageView>(R.id.presetSelected).visibility =
                    if (event.preset.name ==
                        preset!!.name) View.VISIBLE else View.GONE
            }
            (ColorsUtils.colorFromHue(event.customSeekbar.progress + PRESET_RGB_TOLERANCE)!! > preset!!.color && ColorsUtils.colorFromHue(
                event.customSeekbar.progress - PRESET_RGB_TOLERANCE)!! < preset!!.color) -> {
                findViewById<ImageView>(R.id.presetSelected).visibility =
                    if (event.preset.name ==
                        preset!!.name) View.VISIBLE else View.GONE
            }
        }

    }
}
