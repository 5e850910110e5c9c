/*
 * Binds one colour channel (R, G, B or W) of a shared RGBWViewDataItem LiveData to a slider row,
 * with a text field that echoes the slider's progress. Data flows both ways: observed values move
 * the slider for the chosen channel, and user drags write that channel back, recompute the color
 * from r, g and b, and post the same item again. `mode` is read both in the observer and in the
 * slider listener, so setMode must run before observe is called or the slider is touched.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.settings.model.RGBWViewDataItem
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.util.CustomSeekBar
import com.alvafen.utilities.misc.ColorsUtils

open class RGBWRowView : LinearLayout, SeekBar.OnSeekBarChangeListener,
        PObjectObserver<RGBWViewDataItem> {

    /**
     * The code-only constructor skips attribute reading and goes straight to inflation.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttributes(context, attrs)
        init(context)
    }

    private fun init(context: Context) {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the inflated children become children of this row and the
        // findViewById calls below resolve against it.
        inflater.inflate(R.layout.new_rgbw_row_view, this, true)
        // The container starts enabled and selected; setEnabled later changes only the enabled
        // state.
        findViewById<RelativeLayout>(R.id.colorSliderContainer).isEnabled = true
        findViewById<RelativeLayout>(R.id.colorSliderContainer).isSelected = true
        // The text field starts with the slider's initial progress, before any data arrives.
        findViewById<EditText>(R.id.colorValue).setText(findViewById<CustomSeekBar>(R.id.slider).progress.toString())
        findViewById<CustomSeekBar>(R.id.slider).setOnSeekBarChangeListener(this)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val styleAttribs = context.obtainStyledAttributes(
            attrs,
            R.styleable.RGBWRowView, 0, 0
        )
        styleAttribs.recycle()
    }


    /**
     * Reading this before setMode throws UninitializedPropertyAccessException.
     */
    lateinit var mode: SettingsViewModel.ScreenFeatures

    /**
     * Sets the slider to the selected channel, e.g. mode G with item.g = 120 sets progress 120.
     * Assigning progress fires onProgressChanged with fromUser false, so only the text is updated
     * and nothing is posted back. Features other than R, G, B and W leave the slider unchanged.
     */
    private fun updateSliderWithValue(item: RGBWViewDataItem) {
        when (mode) {
            SettingsViewModel.ScreenFeatures.R -> findViewById<CustomSeekBar>(R.id.slider)?.apply {
                setMode(CustomSeekBar.DIM_MODE.MODE_R_VALUE)
                progress = item.r
            }
            SettingsViewModel.ScreenFeatures.G -> findViewById<CustomSeekBar>(R.id.slider)?.apply {
                setMode(CustomSeekBar.DIM_MODE.MODE_G_VALUE)
                progress = item.g
            }
            SettingsViewModel.ScreenFeatures.B -> findViewById<CustomSeekBar>(R.id.slider)?.apply {
                setMode(CustomSeekBar.DIM_MODE.MODE_B_VALUE)
                progress = item.b
            }
            SettingsViewModel.ScreenFeatures.W -> findViewById<CustomSeekBar>(R.id.slider)?.apply {
                setMode(CustomSeekBar.DIM_MODE.MODE_W_VALUE)
                progress = item.w
            }
            else -> {
            }
        }
    }

    /*
     * -----------------------SeekBarListener-----------------------
     */

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Runs for both programmatic and user changes, so the text always matches the slider.
        findViewById<EditText>(R.id.colorValue).setText(progress.toString())
        if (fromUser) {
            // This is the object currently held by the LiveData, changed in place and then posted
            // again.
            val newItem = observable.value
            when (mode) {
                SettingsViewModel.ScreenFeatures.R -> newItem!!.r = progress
                SettingsViewModel.ScreenFeatures.G -> newItem!!.g = progress
                SettingsViewModel.ScreenFeatures.B -> newItem!!.b = progress
                SettingsViewModel.ScreenFeatures.W -> newItem!!.w = progress
                else -> {
                }
            }
            // color is derived from r, g and b only, so a W change re-posts the same color, e.g.
            // r=200, g=10, b=0 gives the same color whatever w is.
            newItem!!.color = ColorsUtils.rgbColor(1, newItem.r, newItem.g, newItem.b)!!

            // postValue delivers asynchronously on the main thread, and observers then set the
            // slider to the value it already shows.
            observable.postValue(newItem)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    override fun setEnabled(isEnabled: Boolean) {
        super.setEnabled(isEnabled)
        // Forwards the enabled state to the inner container as well.
        findViewById<RelativeLayout>(R.id.colorSliderContainer).isEnabled = isEnabled
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        // Not stored: the row listens to its own slider
    }


    /*
     * -----------------------PObjectObserver-----------------------
     */

    lateinit var observable: MutableLiveData<RGBWViewDataItem>

    /**
     * The context must be an AppCompatActivity, because it is used as the lifecycle owner. Each
     * non-null value then refreshes the slider.
     */
    override fun observe(observable: MutableLiveData<RGBWViewDataItem>): RGBWRowView {
        this.observable = observable
        (context as AppCompatActivity).let {
            observable.observe(it, object : Observer<RGBWViewDataItem> {
                override fun onChanged(it: RGBWViewDataItem?) {
                    this@RGBWRowView.updateSliderWithValue(it!!)
                }
            })
        }
        return this
    }

    /*
    * -----------------------Builder pattern-----------------------
    */

    fun setMode(mode: SettingsViewModel.ScreenFeatures): RGBWRowView {
        // Returns this so setup can chain, e.g. setMode(...).observe(liveData).
        this.mode = mode;
        return this
    }
}
