/*
 * Edits one motion-sensitivity setting for the config type passed in, through three preset buttons
 * and, for the two AVI_ON types, a seek bar. Intent extras seed sensitivityValue and presetValue
 * in setInitialValues, which afterViews runs once the bar listener is attached. Button clicks, bar
 * drags and the select helpers then change those two fields. Back and the home arrow both go
 * through saveAndExit, which posts a SensitivityConfiguredEvent with the current pair and closes
 * the screen. For AVI_ON_UWAVE the buttons store a preset index in presetValue, while the other
 * types store the sensitivity itself.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.bus.SensitivityConfiguredEvent
import com.alvafen.domain.AvionSensitivityPresets
import com.alvafen.domain.ComplexPresets
import com.alvafen.domain.EmptyPresets
import com.alvafen.utilities.ConversionUtils
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_sensitivity)
open class SensitivityConfigActivity : AuthorizedAviOnActivity() {

    /**
     * Decides how the buttons are labelled and which of sensitivityValue or presetValue a button
     * writes; only the two AVI_ON types show the seek bar.
     */
    enum class ConfigType {
        MC_WONG_SENSITIVITY_LEVEL,
        AVI_ON_PIR_SENSITIVITY_LEVEL,
        AVI_ON_UWAVE_SENSITIVITY_LEVEL
    }

    companion object {
        val TAG = SensitivityConfigActivity::class.java.simpleName
        /**
         * Values written to sensitivityValue for MC_WONG_SENSITIVITY_LEVEL, and matched against
         * configuredSensitivity when the screen opens.
         */
        const val SENSITIVITY_LOW = 1
        const val SENSITIVITY_MEDIUM = 2
        const val SENSITIVITY_HIGH = 3
    }

    @ViewById(R.id.sensitivity_value) protected lateinit var sensitivityLabel: TextView
    @ViewById(R.id.seekbar) protected lateinit var seekBar: SeekBar

    @ViewById(R.id.sensitivity_low) protected lateinit var sensitivityLow: Button
    @ViewById(R.id.sensitivity_medium) protected lateinit var sensitivityMedium: Button
    @ViewById(R.id.sensitivity_high) protected lateinit var sensitivityHigh: Button

    /**
     * Filled from intent extras, and the initializers apply when an extra is absent. configType
     * has no default, so it must always be supplied. sensitivityPreset supplies the office, lowBay
     * and highBay ints that are compared and stored.
     */
    @Extra @JvmField protected var sensitivityPreset: AvionSensitivityPresets = EmptyPresets()
    @Extra protected lateinit var configType: ConfigType
    @Extra @JvmField protected var configuredSensitivity = -1
    @Extra @JvmField protected var configuredAviOnPreset = 0

    /**
     * Working copies edited on screen and posted on exit; seeded from the configured extras in
     * setInitialValues.
     */
    private var sensitivityValue = -1
    private var presetValue = 0


    @AfterViews protected fun afterViews() {
        seekBar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Setting progress from code, as the select helpers do, also lands here with fromUser
            // false, so only the label changes and sensitivityValue keeps the value that was set.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                sensitivityLabel.text = progress.toString()

                if (fromUser) {
                    // A drag stores the bar's percentage converted back with ConversionUtils, then
                    // lets PIR mode highlight a matching preset.
                    sensitivityValue = ConversionUtils.convertPercentageToValue0to255(progress)
                    matchButtonsSelectionWithProgress()
                }
            }
        })

        setInitialValues()
    }

    /**
     * No super call: saveAndExit finishes the activity itself after posting the result.
     */
    override fun onBackPressed() {
        saveAndExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(resources.getString(R.string.motion_sensitivity_title))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                saveAndExit()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * onPresetClicked must run before selectLow: for AVI_ON_UWAVE it puts the preset's threshold
     * into sensitivityValue, and selectLow then positions the bar from that value.
     */
    @Click(R.id.sensitivity_low) protected fun sensitivityLow() {
        onPresetClicked(sensitivityPreset.office)
        selectLow()
    }


    @Click(R.id.sensitivity_medium) protected fun sensitivityMedium() {
        onPresetClicked(sensitivityPreset.lowBay)
        selectMedium()
    }

    @Click(R.id.sensitivity_high) protected fun sensitivityHigh() {
        onPresetClicked(sensitivityPreset.highBay)
        selectHigh()
    }

    private fun isAviOn(): Boolean{
        return (configType == ConfigType.AVI_ON_PIR_SENSITIVITY_LEVEL || configType == ConfigType.AVI_ON_UWAVE_SENSITIVITY_LEVEL)
    }

    /**
     * Only AVI_ON_PIR reacts. A matching select helper also overwrites sensitivityValue with that
     * preset's exact value and moves the bar there, so a drag that matches a preset snaps to it.
     * AVI_ON_UWAVE drags leave the buttons as they were.
     */
    private fun matchButtonsSelectionWithProgress(){
        if(configType == ConfigType.AVI_ON_PIR_SENSITIVITY_LEVEL){
            when {
                sensitivityPreset.isOffice(sensitivityValue) -> selectLow()
                sensitivityPreset.isLowBay(sensitivityValue) -> selectMedium()
                sensitivityPreset.isHighBay(sensitivityValue) -> selectHigh()
                else -> selectNone()
            }
        }
    }

    /**
     * presetIndex is the preset value for the pressed button. A threshold is looked up only when
     * the presets are ComplexPresets and getPreset returns one; otherwise sensitivityValue is
     * unchanged.
     */
    private fun onPresetClicked(presetIndex:Int){
        if(configType == ConfigType.AVI_ON_UWAVE_SENSITIVITY_LEVEL){
            (sensitivityPreset as? ComplexPresets)?.getPreset(presetIndex)?.apply {
                sensitivityValue = threshold
            }
        }
    }

    /**
     * Reached from both back and the home arrow, so the event carries whatever pair is current on
     * either exit.
     */
    private fun saveAndExit() {
        unpublishProgress()
        eventManager.post(SensitivityConfiguredEvent(sensitivityValue, presetValue))
        finish()
    }

    /**
     * PIR stores the preset as the sensitivity, UWAVE stores it as presetValue and keeps
     * sensitivityValue, and MC_WONG stores 3. The bar is positioned from sensitivityValue in every
     * case, though setInitialValues makes the bar's layout visible only for the AVI_ON types.
     */
    private fun selectHigh(){
        when(configType){
            ConfigType.AVI_ON_PIR_SENSITIVITY_LEVEL    -> sensitivityValue = sensitivityPreset.highBay
            ConfigType.AVI_ON_UWAVE_SENSITIVITY_LEVEL  -> presetValue = sensitivityPreset.highBay
            ConfigType.MC_WONG_SENSITIVITY_LEVEL       -> sensitivityValue = SENSITIVITY_HIGH
        }

        sensitivityLow.isSelected = false
        sensitivityMedium.isSelected = false
        sensitivityHigh.isSelected = true

        seekBar.progress = ConversionUtils.convertValueFrom0to255toPercentage(sensitivityValue)
    }

    private fun selectLow(){
        when(configType){
            ConfigType.AVI_ON_PIR_SENSITIVITY_LEVEL    -> sensitivityValue = sensitivityPreset.office
            ConfigType.AVI_ON_UWAVE_SENSITIVITY_LEVEL  -> presetValue = sensitivityPreset.office
            ConfigType.MC_WONG_SENSITIVITY_LEVEL       -> sensitivityValue = SENSITIVITY_LOW
        }


        sensitivityLow.isSelected = true
        sensitivityMedium.isSelected = false
        sensitivityHigh.isSelected = false

        seekBar.progress = ConversionUtils.convertValueFrom0to255toPercentage(sensitivityValue)
    }

    private fun selectMedium(){
        when(configType){
            ConfigType.AVI_ON_PIR_SENSITIVITY_LEVEL    -> sensitivityValue = sensitivityPreset.lowBay
            ConfigType.AVI_ON_UWAVE_SENSITIVITY_LEVEL  -> presetValue = sensitivityPreset.lowBay
            ConfigType.MC_WONG_SENSITIVITY_LEVEL       -> sensitivityValue = SENSITIVITY_MEDIUM
        }

        sensitivityLow.isSelected = false
        sensitivityMedium.isSelected = true
        sensitivityHigh.isSelected = false

        seekBar.progress = ConversionUtils.convertValueFrom0to255toPercentage(sensitivityValue)
    }

    /**
     * Clears the highlights only; sensitivityValue, presetValue and the bar are left alone.
     */
    private fun selectNone(){
        sensitivityLow.isSelected = false
        sensitivityMedium.isSelected = false
        sensitivityHigh.isSelected = false
    }


    private fun setInitialValues(){
        sensitivityValue = configuredSensitivity
        presetValue = configuredAviOnPreset

        // AVI_ON types relabel the buttons as office, low bay and high bay, and show the bar at
        // the configured sensitivity.
        if(isAviOn()) {
            findViewById<LinearLayout>(R.id.seekbar_layout).visibility = View.VISIBLE
            seekBar.progress = ConversionUtils.convertValueFrom0to255toPercentage(sensitivityValue)

            sensitivityLow.text = getString(R.string.office)
            sensitivityMedium.text = getString(R.string.low_bay)
            sensitivityHigh.text = getString(R.string.high_bay)

            // UWAVE matches the stored preset index, while PIR matches the sensitivity itself. The
            // branches are checked in order by equality, so if two preset values were equal the
            // first would win; no match highlights nothing.
            val presetToMatch = if(configType == ConfigType.AVI_ON_UWAVE_SENSITIVITY_LEVEL) configuredAviOnPreset else configuredSensitivity

            when(presetToMatch){
                sensitivityPreset.office    -> selectLow()
                sensitivityPreset.lowBay    -> selectMedium()
                sensitivityPreset.highBay   -> selectHigh()
                else                        -> selectNone()
            }
        }
        else{
            sensitivityLow.text = getString(R.string.sensitivity_low)
            sensitivityMedium.text = getString(R.string.sensitivity_medium)
            sensitivityHigh.text = getString(R.string.sensitivity_high)

            // Anything outside 1..3, such as the default -1, matches no branch, so no button is
            // selected and the stored values stay as configured.
            when (configuredSensitivity) {
                SENSITIVITY_LOW     -> selectLow()
                SENSITIVITY_MEDIUM  -> selectMedium()
                SENSITIVITY_HIGH    -> selectHigh()
            }
        }
    }
}
