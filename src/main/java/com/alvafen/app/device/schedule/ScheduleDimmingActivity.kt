/*
 * Lets the user pick a dimming level for a schedule and hands it back to the calling screen as a
 * result. The user can choose either the last saved level or a custom percentage set on a seek
 * bar. The incoming percentage extra decides the starting mode in init, which runs after the views
 * are bound. Both cells' click listeners and the seek bar listener write the same
 * dimValuePercentage field and put the save helper into edit mode. Save scales the percentage to
 * 0-255 and returns it with RESULT_OK, while cancel and home finish without setting a result.
 */
package com.alvafen.app.device.schedule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.device.details.CustomCellView
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.util.MultipleStateSeekBar

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_schedule_dimming)
open class ScheduleDimmingActivity : AuthorizedAviOnActivity(), SaveCancelHelper.SaveCancelInterface, LifecycleOwner {

    companion object {
        private val TAG = ScheduleDimmingActivity::class.java.simpleName

        /**
         * Percentage set when the custom cell is tapped, and the label shown when the incoming
         * value is not positive.
         */
        const val VALUE_DEFAULT = 50

        const val VALUE_MAX = 100

        /**
         * Lowest selectable percentage; seek bar progress is offset by this amount, so progress 0
         * means 5 percent and progress 95 means 100.
         */
        const val VALUE_MIN = 5

        /** The last dimming value saved.  */
        const val VALUE_LAST = -1
    }

    @ViewById
    protected lateinit var lastDimCell: CustomCellView

    @ViewById
    protected lateinit var customValueCell: CustomCellView

    @ViewById(R.id.custom_value_container)
    protected lateinit var customValueContainer: View

    @ViewById(R.id.value_selector)
    protected lateinit var seekBarCustomValue: MultipleStateSeekBar

    @ViewById(R.id.custom_value_text)
    protected lateinit var customValueText: TextView

    @ViewById(R.id.min_value_text)
    protected lateinit var minValueText: TextView

    @ViewById(R.id.max_value_text)
    protected lateinit var maxValueText: TextView

    @Bean
    open lateinit var saveCancelHelper: SaveCancelHelper

    /**
     * Both the starting value and the value that is saved; zero or below, including the VALUE_LAST
     * default, means last-level mode.
     */
    @Extra
    @JvmField
    protected var dimValuePercentage: Long = VALUE_LAST.toLong()

    private var model: TrimmingViewModel? = null

    @AfterInject
    protected open fun afterInject() {
        // Registers this activity with the helper; canSave then follows the helper's edit mode.
        saveCancelHelper.init(this, this)
    }

    @AfterViews
    fun afterViews() {
        init()
    }

    private fun backToHome() {
        finish()
    }

    /**
     * Unchecks only the last-level cell; callers check the custom cell themselves before or after
     * calling this.
     */
    private fun configureCustomAsActive() {
        lastDimCell.isChecked = false
        customValueContainer.isEnabled = true
        seekBarCustomValue.setMixedValuesState(false)
        seekBarCustomValue.isEnabled = true
        seekBarCustomValue.isSelected = true

        customValueText.setTextColor(getColor(R.color.main))
        minValueText.setTextColor(getColor(R.color.grey_2))
        maxValueText.setTextColor(getColor(R.color.grey_2))
    }

    private fun configureCustomAsDisabled() {
        customValueCell.isChecked = false
        customValueContainer.isEnabled = false
        seekBarCustomValue.setMixedValuesState(true)
        seekBarCustomValue.setProgress(45)
        seekBarCustomValue.isEnabled = false
        seekBarCustomValue.isSelected = false

        customValueText.setTextColor(getColor(R.color.grey_6))
        minValueText.setTextColor(getColor(R.color.grey_6))
        maxValueText.setTextColor(getColor(R.color.grey_6))
    }

    /**
     * Save becomes possible only after a cell tap or a seek bar change has called enableEditMode.
     */
    override fun canSave(): Boolean {
        return saveCancelHelper.isInEditMode
    }

    protected fun init() {
        // A positive percentage opens in custom mode; for example, 30 gives progress 25. Zero or
        // below opens in last-level mode with the seek bar disabled.
        if (dimValuePercentage > 0L) {
            customValueCell.isChecked = true
            configureCustomAsActive()
            // The seek bar's progress starts at VALUE_MIN
            seekBarCustomValue.setProgress(dimValuePercentage.toInt() - VALUE_MIN)
        } else {
            lastDimCell.isChecked = true
            configureCustomAsDisabled()
        }

        lastDimCell.setOnClickListener {
            // Evaluates to true unless both cells were already checked, so in the usual
            // one-checked state a tap leaves this cell checked.
            lastDimCell.isChecked = !lastDimCell.isChecked || !customValueCell.isChecked
            saveCancelHelper.enableEditMode()
            configureCustomAsDisabled()
            // Assigned after the seek bar reset above, so the saved value is the last-level marker
            // rather than a seek bar value.
            dimValuePercentage = VALUE_LAST.toLong()
        }

        customValueCell.setOnClickListener {
            customValueCell.isChecked = !customValueCell.isChecked || !lastDimCell.isChecked
            saveCancelHelper.enableEditMode()
            configureCustomAsActive()
            dimValuePercentage = VALUE_DEFAULT.toLong()
        }

        // Shows the incoming percentage in custom mode and VALUE_DEFAULT otherwise.
        customValueText.text = if ((dimValuePercentage > 0L)) getString(R.string.dim_level_value, dimValuePercentage) else getString(R.string.dim_level_value, VALUE_DEFAULT)

        // Progress range 0..95 maps to 5..100 percent.
        seekBarCustomValue.max = VALUE_MAX - VALUE_MIN
        seekBarCustomValue.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Example: progress 20 becomes 25 percent.
                dimValuePercentage = progress.toLong() + VALUE_MIN
                customValueText.text = getString(R.string.dim_level_value, dimValuePercentage)
                // fromUser is not checked, so programmatic progress changes also mark the screen
                // as edited.
                saveCancelHelper.enableEditMode()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    override fun onCancelSelected() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(getString(R.string.schedule_dim_title))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes without setting a result, just like cancel.
            android.R.id.home -> backToHome()

            R.id.menu_save -> {
                onSaveSelected()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSaveSelected() {
        val intent = Intent()
        // Converts the percentage to the 0-255 range
        intent.putExtra("dimmingValue", Math.round(dimValuePercentage.toDouble() * 255 / 100))
        // For 50 percent the extra is 128 (127.5 rounded up), and for 100 it is 255. In last-level
        // mode the -1 marker becomes -3. Math.round returns a Long, so the extra is stored as a
        // Long.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
