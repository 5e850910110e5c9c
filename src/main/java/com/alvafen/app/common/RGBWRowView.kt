/*
 * Shows a labelled slider row with a name label, a slider and a text field that echoes the
 * slider's progress. The name comes from the colorName layout attribute, which the constructor
 * reads; the views are used only after the annotation framework binds them and calls afterViews.
 * Each progress change updates the echoed number and is then passed to the listener registered
 * through setOnSeekBarChangeListener.
 */
package com.alvafen.app.common

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.alvafen.R
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.rgbw_row_view)
open class RGBWRowView : LinearLayout, SeekBar.OnSeekBarChangeListener {

    @ViewById(R.id.color_slider_container)
    protected lateinit var colorSliderContainer: LinearLayout

    @ViewById(R.id.dimming_color)
    protected lateinit var colorSlider: SeekBar

    @ViewById(R.id.color_name)
    protected lateinit var colorName: TextView

    @ViewById(R.id.color_value)
    protected lateinit var colorValue: TextView

    /**
     * Reads the bound slider, so it works only after view binding.
     */
    val progressValue: Int
        get() = colorSlider.progress
    val slider: SeekBar
        get() = colorSlider

    private var textColorName: String = ""
    private var wrappedSeekbarChangeListener: SeekBar.OnSeekBarChangeListener? = null

    constructor(context: Context) : super(context)
    /**
     * Only this constructor reads attributes, so rows built with the other two keep an empty name.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * By the time this runs, textColorName has been set in the constructor, and the value text
     * starts at the slider's current progress.
     */
    private fun init(context: Context) {
        colorName.text = textColorName
        colorSliderContainer.setEnabled(true)
        colorSliderContainer.setSelected(true)
        colorValue.text = colorSlider.progress.toString()
        colorSlider.setOnSeekBarChangeListener(this)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.RGBWRowView, 0, 0
        )
        try {
            // First attribute of the RGBWRowView styleable: the color name text
            this.textColorName = typedArray.getString(R.styleable.RGBWRowView_colorName) ?: ""
        } catch (e: Exception) {
            Log.e("TAG", " RGBW Component: Error loading attributes")
        } finally {
            // Recycling in finally returns the typed array even when reading fails.
            typedArray.recycle()
        }
    }

    @AfterViews
    fun afterViews() {
        init(context)
    }

    /**
     * The wrapped listener must be set before any progress change, or the non-null assertion
     * throws.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        colorValue.text = progress.toString()
        wrappedSeekbarChangeListener!!.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Storing the caller's listener, instead of replacing this view's own listener on the slider,
     * keeps the value label updating.
     */
    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        wrappedSeekbarChangeListener = listener
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The slider container stays enabled whatever the row's state
        colorSliderContainer.setEnabled(true)
    }


}
