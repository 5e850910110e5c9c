/*
 * Shows and edits a backlight controller's settings: whether the backlight is on, its colour, the
 * tone switch and the associated device. init copies the item's controller configuration into the
 * cells. Each switch's listener is attached only after its initial state is set. colorSelected and
 * colorIndexSelected hold the current colour choice for init, configureColor, the colour event and
 * saveChanges. A picked colour is saved at once, while switch changes only enter edit mode until
 * saveChanges runs. A failed save can be retried through RetryEvent.
 */
package com.alvafen.app.device.details

import android.graphics.PorterDuff
import android.view.View
import android.widget.CompoundButton
import com.alvafen.R
import com.alvafen.app.ble.response.EmptyMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.event.BacklightColorSelectedEvent
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.ItemLocator
import com.alvafen.util.AssociationComponent
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_cree_controller_settings)
open class CreeBacklightControllerDetailsActivity : BaseControllersDetailsActivity<CreeBacklightControllerDetailsViewModel>() {
    companion object {
        private val TAG = CreeBacklightControllerDetailsActivity::class.java.simpleName
    }

    @ViewById(R.id.enable_backlight_cell)
    protected lateinit var enableBacklightCell: CustomCellView
    @ViewById(R.id.associated_device_cell)
    protected lateinit var associatedDeviceCell: CustomCellView
    @ViewById(R.id.color_selected_cell)
    protected lateinit var colorSelectedCell: CustomCellView
    @ViewById(R.id.tone_enable_cell)
    protected lateinit var toneEnableCell: CustomCellView
    @Bean
    protected lateinit var paletteAdapter: PaletteAdapter

    override fun createViewModel(): CreeBacklightControllerDetailsViewModel {
        return CreeBacklightControllerDetailsViewModel_.getInstance_(this)
    }

    override fun getAssociationComponent(): AssociationComponent? {
        return null
    }

    override fun init() {
        super.configureHeader(settingsHeader)
        associatedDeviceCell.setValue(viewModel.getAssociatedDeviceText(this))
        val controllerConfiguration = viewModel.item.getControllerConfiguration()
        colorSelectedCell.setValue(resources.getString(R.string.cree_backlight_color_select))
        // The old listener is removed before setChecked, so loading the stored state (also on
        // refresh) does not run the listener and switch into edit mode.
        enableBacklightCell.getToggleSwitch().setOnCheckedChangeListener(null)
        enableBacklightCell.getToggleSwitch().setChecked(controllerConfiguration.isOn)
        enableBacklightCell.getToggleSwitch().setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                saveCancelHelper?.enableEditMode()
                // Zero means no colour has been chosen yet. Flipping the switch either way then
                // picks the first palette colour at FIRST_POSITION, so the swatch has something to
                // show.
                if (colorSelected == 0) {
                    colorSelected = paletteAdapter.interpolateColors(PaletteAdapter.FIRST_INITIAL_COLOR, PaletteAdapter.FIRST_FINAL_COLOR, 0)
                    colorIndexSelected = PaletteItemView.FIRST_POSITION
                    configureColor(colorSelected, colorIndexSelected)
                }
                enableDisableColor(isChecked)
            }
        })
        enableDisableColor(controllerConfiguration.isOn)
        // If the stored colour converts to 0, configureColor hides the swatch.
        colorSelected = controllerConfiguration.backgroundColor.toInt()
        colorIndexSelected = controllerConfiguration.backgroundColorIndex
        configureColor(colorSelected, colorIndexSelected)
        toneEnableCell.getToggleSwitch().setOnCheckedChangeListener(null)
        toneEnableCell.getToggleSwitch().setChecked(controllerConfiguration.isToneOn)
        toneEnableCell.getToggleSwitch().setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                saveCancelHelper?.enableEditMode()
            }
        })
        // This runs last, so for the colour cell the permission check is combined with the
        // backlight state.
        checkEnableDisableElements()
    }

    /**
     * The branch tests the fields colorSelected and colorIndexSelected, not the parameters. Every
     * caller here passes those same fields, so the two agree.
     */
    private fun configureColor(color: Int, colorIndex: Int) {
        if (colorSelected != 0) {
            colorSelectedCell.getColorSelectedView().getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN)
            colorSelectedCell.setValue(colorIndex.toString())
            colorSelectedCell.setValueColor(resources.getColor(R.color.grey_5))
            colorSelectedCell.getColorSelectedView().setVisibility(View.VISIBLE)
            // The white entry gets a bordered drawable in place of a tint. The filter is cleared
            // first so no tint carries over.
            if (colorIndexSelected == PaletteItemView.WHITE_POSITION) {
                colorSelectedCell.getColorSelectedView().getBackground().clearColorFilter()
                colorSelectedCell.getColorSelectedView().setBackground(resources.getDrawable(R.drawable.black_color_picker_border_thin))
            }
        } else {
            colorSelectedCell.getColorSelectedView().getBackground().clearColorFilter()
            colorSelectedCell.getColorSelectedView().setVisibility(View.GONE)
        }
    }

    @UiThread
    protected open fun checkEnableDisableElements() {
        // Every cell needs editing permission. The colour cell also needs the backlight switch to
        // be on.
        val enable = permissionsManager.isControllerEditingAvailable()
        associatedDeviceCell.setEnabled(enable)
        enableBacklightCell.setEnabled(enable)
        colorSelectedCell.setEnabled(enable && enableBacklightCell.getToggleSwitch().isChecked())
        toneEnableCell.setEnabled(enable)
    }

    /**
     * Enable or disable the choose color cell
     *
     * @param turnOn color cell state (on / off)
     */
    fun enableDisableColor(turnOn: Boolean) {
        // This ignores permissions. In init, checkEnableDisableElements runs afterwards and
        // applies them.
        colorSelectedCell.setEnabled(turnOn)
    }

    /**
     * Applies a colour chosen on the palette and saves it straight away. Calling setChecked(true)
     * fires the switch listener only if the switch was off, and that listener turns on edit mode.
     * disableEditMode comes after it, so this immediate save does not leave the screen in edit
     * mode.
     */
    fun onEvent(event: BacklightColorSelectedEvent) {
        if (event.getNumber() == PaletteItemView.WHITE_POSITION) {
            colorSelectedCell.getColorSelectedView().setBackground(resources.getDrawable(R.drawable.black_color_picker_border_thin))
        } else {
            colorSelectedCell.getColorSelectedView().getBackground().setColorFilter(event.getColor(), PorterDuff.Mode.SRC_IN)
        }
        colorSelectedCell.setValueColor(resources.getColor(R.color.grey_5))
        colorSelectedCell.setValue("" + event.getNumber().toString())
        colorSelectedCell.getColorSelectedView().setVisibility(View.VISIBLE)
        colorSelected = event.getColor()
        colorIndexSelected = event.getNumber()
        enableBacklightCell.getToggleSwitch().setChecked(true)
        saveCancelHelper?.disableEditMode()
        // The switch is always checked at this point. EmptyMessageResponse means nothing here
        // reacts to the result.
        viewModel.saveBacklightColor(colorSelected, colorIndexSelected, 0,
                enableBacklightCell.getToggleSwitch().isChecked(), EmptyMessageResponse())
    }

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected())
        // A connection change re-applies the enabled state of the cells.
        checkEnableDisableElements()
    }

    @UiThread
    override fun refresh() {
        super.refresh()
        // init reloads every cell from the item's configuration, so switch changes that were not
        // saved are replaced.
        init()
    }

    override fun saveChanges() {
        // The saving dialog stays up until the callback either hides it or turns it into the error
        // dialog.
        overlayDialogHelper.showSavingDialog(supportFragmentManager, getString(R.string.saving_backlight_settings))
        viewModel.saveChanges(object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                // A failed save shows the error, whose Retry saves again, and keeps edit mode.
                if (code?.isSuccess == true) {
                    // Edit mode ends only after the dialog has finished hiding.
                    overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() { override fun onFinish() { saveCancelHelper?.disableEditMode() } })
                } else {
                    overlayDialogHelper.updateToGenericSaveErrorDialog()
                }
            }
        }, colorSelected, colorIndexSelected, 0,
                enableBacklightCell.getToggleSwitch().isChecked(), toneEnableCell.getToggleSwitch().isChecked())
    }

    fun onEvent(event: RetryEvent) {
        // The save runs again once the error dialog of a failed save has closed.
        if (event.overlayType == OverlayDialog.OverlayType.BLE_SAVING) {
            // Only the BLE saving overlay triggers a retry, so retries from other overlays are
            // ignored here.
            overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() { override fun onFinish() { saveChanges() } })
        }
    }

    @OnActivityResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
    fun onResult(resultCode: Int, @OnActivityResult.Extra locator: ItemLocator?) {
        // Any other result code, such as a cancel, leaves the association unchanged. locator may
        // still be null when the result is OK.
        if (resultCode == android.app.Activity.RESULT_OK) {
            handleAssociationResult(locator, associatedDeviceCell)
        }
    }

}
