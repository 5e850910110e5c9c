/*
 * Shared base for controller detail screens. It loads the controller into its view model from the
 * locator extra, fills the header, opens a child screen for each editable setting cell, and drives
 * the save, association, info-dialog and remove (unclaim) flows. Setup runs in a fixed order:
 * afterInject prepares the save/cancel helper and overlay helper, onCreate initializes the view
 * model and then the unclaim process and configuration, and afterViews calls the subclass init.
 * The overlayDialog and infoDialog fields are shared state: each is set when its dialog opens and
 * cleared by dismissOverlay, onDestroy or a dismiss event.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.alvafen.R
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.WakeUpMessageResponse
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.InfoDialog_
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper_
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.common.SettingsHeader
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.AssociateItemEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissInfoEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.util.AssociationComponent
import com.alvafen.util.DateUtils
import com.alvafen.utilities.ConversionUtils
import com.alvafen.utilities.misc.KeyboardUtils

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread

/**
 * Abstract and generic over the view model type. Concrete screens supply init, saveChanges and
 * getAssociationComponent, and the three interfaces route save/cancel, unclaim and view-model
 * callbacks back into this class.
 */
@EActivity
abstract class BaseControllersDetailsActivity<T : BaseControllerDetailsViewModel<*>> : ItemSettingsActivity<T>(), ViewModelContext,
        UnclaimInterface, SaveCancelHelper.SaveCancelInterface {

    /**
     * Injected helper whose edit mode gates canSave. It is initialized twice: once in afterInject
     * without a label, and again in onCreate with the save label.
     */
    @Bean
    lateinit var saveCancelHelper: SaveCancelHelper

    protected var forceRemoveDialog: AlertDialog? = null

    protected var isActiveValue: Boolean = false
    /**
     * Currently shown overlay; null means none is open. remove, save and onDeviceUnclaimProcess
     * set it, and dismissOverlay and onDestroy clear it.
     */
    protected var overlayDialog: OverlayDialog? = null
    /**
     * Info dialog opened from the menu. It stays set until a DismissInfoEvent, and every info
     * callback checks it first, so replies that arrive after it closes are ignored.
     */
    protected var infoDialog: InfoDialog? = null
    /**
     * Overlay variant chosen by remove and onDeviceUnclaimProcess before they build the overlay.
     */
    protected var overlayType: OverlayDialog.OverlayType = OverlayDialog.OverlayType.ALMOST_DONE
    /**
     * Set when save shows the almost-done overlay instead of sending changes; dismissOverlay
     * resets it.
     */
    protected var waitingForSave: Boolean = false
    /**
     * updateAssociatedItem sets this from isBatteryPowered after the user changes the association.
     * While it is true, save only shows an overlay and sends nothing.
     */
    protected var saveRequiresWakeUp: Boolean = false
    /**
     * True only while the info dialog is open; WakeUpPushEvent refreshes the dialog only then.
     */
    protected var showingInfoView: Boolean = false
    /**
     * Levels kept on the 0 to 255 scale. onClickLevelCell converts the motion, dim and photocell
     * levels to percentages before passing them on.
     */
    protected var motionLevelFrom0to255: Int = 1
    protected var dimLevelFrom0to255: Int = 1
    protected var alsLuxLevelFrom0to255: Int = 0
    /**
     * Slot parsed from a tapped association cell's tag. 0 means no specific slot, in which case
     * setUpOperableItems keeps the view model's pending item. updateAssociation also uses it as
     * the target slot.
     */
    @JvmField
    protected var slot: Int = 0
    /**
     * Forwarded to the sensor association screen when it is opened from a view.
     */
    protected var showUnlink: Boolean = false
    protected var photocellLevelFrom0to255: Int = 0
    /**
     * Index and value sent to the palette screen as its starting selection.
     */
    protected var colorIndexSelected: Int = 0
    protected var colorSelected: Int = 0
    /**
     * Hour, minute and second parts of the two time delays, passed as the starting selection to
     * the time delay screen.
     */
    protected var minuteDelay1: Int = 0
    protected var minuteDelay2: Int = 0
    protected var secondsDelay1: Int = 0
    protected var secondsDelay2: Int = 0
    protected var hourDelay2: Int = 0
    protected var hourDelay1: Int = 0
    protected var sensitivitySelected: Int = 3
    /**
     * Read from the view model in onCreate. While it is null, the ALS and MS cells open nothing.
     */
    var configuration: ControllerConfiguration? = null

    /**
     * Extra that identifies the controller. It must be set before onCreate reads it to initialize
     * the view model.
     */
    @Extra
    protected lateinit var locator: ItemLocator

    /**
     * Saving is offered only while the helper is in edit mode.
     */
    override fun canSave(): Boolean {
        return saveCancelHelper.isInEditMode
    }

    /**
     * Null means the screen has no association UI, and every use below checks for null before
     * calling it.
     */
    protected abstract fun getAssociationComponent(): AssociationComponent?

    @AfterInject
    protected open fun afterInject() {
        // Gives the helper this activity before the views exist; onCreate initializes it again
        // with the save label.
        saveCancelHelper.init(this, this)
        // Creates the overlay helper only if the inherited field is still unset, so an existing
        // instance is kept.
        if (overlayDialogHelper == null) {
            overlayDialogHelper = OverlayDialogHelper_.getInstance_(this)
        }
    }

    @AfterViews
    protected open fun afterViews() {
        // Subclasses fill their views in init. onCancelSelected calls it again to reload the
        // stored values.
        init()
    }

    abstract fun init()

    /**
     * Asks for confirmation first. Only the positive button shows progress and starts the forced
     * removal; cancelling does nothing.
     */
    override fun askForForceRemove() {
        val promptDialog = PromptDialog()
        promptDialog.configureOkCancel(R.string.broken_device_title, R.string.device_broken_text) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                publishProgress(R.string.unregistering_device, R.string.processing_message)
                unClaimProcess.forceRemove()
            }
        }
        promptDialog.show(activity.supportFragmentManager, TAG)
    }

    /**
     * Associates the controller with its own operable item through the BLE service. The result
     * code is only logged; the UI is not updated and nothing is retried.
     */
    protected fun associateALS() {
        AviOnLogger.i(TAG, "ALS associate for controller id: " + viewModel.item.aviId +
                " target: " + viewModel.item.operableItem.aviId + " ")
        val action = ControlledAction(3, viewModel.item.operableItem.aviId)
        bleService.associate(viewModel.item, action,
                object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(response: MessageResponse, code: MessageResponseCode) {
                        AviOnLogger.i(TAG, "ALS associate result code: " + code.isSuccess)
                    }
                })
    }

    /**
     * Copies the header's current title into the view model as the pending name.
     */
    protected fun changeControllerName() {
        viewModel.newName = settingsHeader.getItemTitle()
    }

    /**
     * Fills the header from the stored name and picture, not from pending edits; refresh is the
     * method that shows pending values.
     */
    protected fun configureHeader(settingsHeader: SettingsHeader) {
        settingsHeader.setItemImageSelected(true)
        settingsHeader.setDeviceType(viewModel.item.typeTag)
        settingsHeader.setItemTitle(viewModel.name)
                .setItemImageDate(viewModel.item.pictureLastUpdate)
                .setItemImage(viewModel.item.picture)
    }

    /**
     * Open so subclasses can add steps; the base only asks the view model to commit its changes.
     */
    protected open fun confirmSave() {
        viewModel.confirmChanges()
    }

    /**
     * Runs on the UI thread. Dismisses only while the screen is available and logs any exception,
     * but clears the field either way. waitingForSave is reset even when no overlay was open.
     */
    @UiThread
    protected open fun dismissOverlay() {
        if (overlayDialog != null) {
            if (isAvailable()) {
                try {
                    overlayDialog?.dismiss()
                } catch (e: Exception) {
                    AviOnLogger.e(TAG, e.toString())
                }

            }
            overlayDialog = null
        }
        waitingForSave = false
    }

    abstract fun saveChanges()

    /**
     * A null locator clears the association; otherwise the item is looked up in the session's
     * current location. The cell text is refreshed only when a view is given.
     */
    protected fun handleAssociationResult(locator: ItemLocator?, view: CustomCellView?) {
        if (locator == null) {
            viewModel.updateAssociatedItem(null)
        } else {
            viewModel.updateAssociatedItem(session.currentLocation.findOperableItem(locator))
        }
        view?.setValue(viewModel.getAssociatedDeviceText(this))
    }

    /**
     * True only for a battery-powered item when the mesh is inactive and canReachRab reports true;
     * isRemoveEnabled uses it to block removal in that case.
     */
    protected fun isBatteryPoweredAndConnectedThroughRab(): Boolean {
        if (viewModel.item.hardwareDescriptor.isBatteryPowered) {
            if (!bleService.isMeshActive() && aviOnApplication.canReachRab()) {
                return true
            }
        }
        return false
    }

    /**
     * Removal needs claiming permission for this item and must not hit the battery case above.
     */
    override fun isRemoveEnabled(): Boolean {
        return permissionsManager.isClaimingAvailable(viewModel.item) && !isBatteryPoweredAndConnectedThroughRab()
    }

    /**
     * Closes any open force-remove prompt and switches the open overlay into its unclaiming state.
     */
    @UiThread
    override fun onBatteryDeviceUnclaimProcess() {
        if (forceRemoveDialog != null) {
            forceRemoveDialog?.dismiss()
        }
        if (overlayDialog != null) {
            overlayDialog?.setUnclaiming()
        }
    }

    /**
     * Cancel hides the keyboard, reruns init so the views show the stored values again, and then
     * leaves edit mode.
     */
    override fun onCancelSelected() {
        KeyboardUtils.dismissKeyboard(activity, activity.currentFocus)
        init()
        saveCancelHelper.disableEditMode()
    }

    @UiThread
    open fun onClickALSCell(view: View) {
        if (configuration != null) {
            BehaviorModesActivity_.intent(this)
                    .controllerLocator(viewModel.locator)
                    .isALSModeOnly(true)
                    .start()
        }
    }


    /**
     * Three paths. A tagged view carries a slot number, which is parsed into slot and passed on as
     * text. An untagged view opens the base association screen for three of the sensor type
     * checks, or the sensor association screen for the rest. A null view opens the sensor
     * association screen without showUnlink. For example, tag "2" sets slot to 2, while a
     * non-numeric tag only shows a generic error toast.
     */
    open fun onClickAssociatedDeviceCell(view: View?) {
        if (view != null) {
            try {
                if (view.tag != null) {
                    // Slot is stored before launching, so a later updateAssociation targets the
                    // same slot.
                    slot = Integer.parseInt(view.tag.toString())
                    SensorAssociationActivity_.intent(this)
                            .slotString(view.tag.toString())
                            .locator(viewModel.locator)
                            .showUnlink(showUnlink)
                            .delayedAssociation(isECOSensor(viewModel.item))
                            .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
                } else {
                    if (isMcWongSensor(viewModel.item) || isAviOnSensor(viewModel.item) || isSceneControllerSensor(viewModel.item)) {
                        BaseAssociationActivity_.intent(this)
                                .controllerLocator(viewModel.locator)
                                .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
                    } else {
                        var title = getString(R.string.title_associated_device)
                        // ECO sensors get a different title and delayed association.
                        if (isECOSensor(viewModel.item)) {
                            title = getString(R.string.associated_device_s)
                        }
                        SensorAssociationActivity_.intent(this)
                                .title(title)
                                .locator(viewModel.locator)
                                .showUnlink(showUnlink)
                                .delayedAssociation(isECOSensor(viewModel.item))
                                .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
                    }
                }
            } catch (e: NumberFormatException) {
                Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show()
            }

        } else {
            // Same launch as the untagged fallback, except that showUnlink is not passed.
            var title = getString(R.string.title_associated_device)
            if (isECOSensor(viewModel.item)) {
                title = getString(R.string.associated_device_s)
            }
            SensorAssociationActivity_.intent(this)
                    .title(title)
                    .locator(viewModel.locator)
                    .delayedAssociation(isECOSensor(viewModel.item))
                    .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
        }
    }

    @UiThread
    open fun onClickBehaviorsCell(view: View) {
        BehaviorsListActivity_.intent(this)
                .controllerLocator(viewModel.locator)
                .start()
    }

    @UiThread
    open fun onClickColorCell(view: View) {
        PaletteActivity_.intent(this)
                .originalColorValue(colorSelected)
                .originalColorNumber(colorIndexSelected)
                .startForResult(BaseControllersDetailsActivity.BACKLIGHT_COLOR_SELECTED)
    }

    /**
     * The view tag must equal a ConfigType name, and each matching branch fills the builder for
     * that type. The screen is started even when the tag matches none of the branches.
     */
    @UiThread
    open fun onClickLevelCell(view: View?) {
        if (view != null && view.tag != null) {
            val intentBuilder = LevelConfigActivity_.intent(getActivity())
            val motionControlledDim = LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL
            if (motionControlledDim.name == view.tag.toString()) {
                // The dim level screen also receives the motion level as its maximum, so the dim
                // percentage can be limited by it.
                intentBuilder.configType(motionControlledDim)
                        .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(dimLevelFrom0to255))
                        .configuredMaxValuePercentage(ConversionUtils.convertValueFrom0to255toPercentage(motionLevelFrom0to255))
            }
            val motionControlledMotion = LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL
            if (motionControlledMotion.name == view.tag.toString()) {
                intentBuilder.configType(motionControlledMotion)
                        .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(motionLevelFrom0to255))
            }
            // The sensitivity branch also passes the locator, so the level screen knows which item
            // to configure.
            val motionControlledSensitivity = LevelConfigActivity.ConfigType.MOTION_SENSITIVITY
            if (motionControlledSensitivity.name == view.tag.toString()) {
                intentBuilder.configType(motionControlledSensitivity)
                        .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(motionLevelFrom0to255))
                        .itemLocator(viewModel.locator)
            }
            val photocellSensitivity = LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY
            if (photocellSensitivity.name == view.tag.toString()) {
                intentBuilder.configType(photocellSensitivity)
                        .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(photocellLevelFrom0to255))
            }
            val alsGroupLevel = LevelConfigActivity.ConfigType.ALS_CLOSED_LOOP
            if (alsGroupLevel.name == view.tag.toString()) {
                intentBuilder.configType(alsGroupLevel)
                        .configuredLevelPercentage(alsLuxLevelFrom0to255)
                        .meshAviId(viewModel.meshAviId)
            }
            intentBuilder.start()
        }
    }

    @UiThread
    open fun onClickMSCell(view: View) {
        if (configuration != null) {
            BehaviorModesActivity_.intent(this)
                    .controllerLocator(viewModel.locator)
                    .isMSModeOnly(true)
                    .start()
        }
    }

    /**
     * Both motion event cells require the item's operableItem; the !! throws if it is null.
     */
    @UiThread
    open fun onClickMotionEvent(view: View) {
        MotionEventSettingsActivity_.intent(this)
                .controllerLocator(viewModel.locator)
                .standByAfter(MotionEventSettingsActivity.MOTION_EVENT_SETTING)
                .locator(viewModel.item.operableItem!!.locator)
                .start()
    }

    @UiThread
    open fun onClickSensitivityCell(view: View) {
        SensitivityConfigActivity_.intent(getActivity())
                .configuredSensitivity(sensitivitySelected)
                .start()
    }

    @UiThread
    open fun onClickStandByEvent(view: View) {
        MotionEventSettingsActivity_.intent(this)
                .controllerLocator(viewModel.locator)
                .standByAfter(MotionEventSettingsActivity.STAND_BY_AFTER)
                .locator(viewModel.item.operableItem!!.locator)
                .start()
    }

    /**
     * The tag selects delay 1 or delay 2, and each passes its stored hour, minute and second. Any
     * other tag opens nothing.
     */
    @UiThread
    open fun onClickTimeCell(view: View?) {
        if (view != null && view.tag != null) {
            val timeDelay1 = TimeDelayConfigActivity.ConfigType.TIME_DELAY_1
            if (timeDelay1.name == view.tag.toString()) {
                TimeDelayConfigActivity_.intent(getActivity())
                        .configType(timeDelay1)
                        .title(resources.getString(R.string.time_delay_1))
                        .hourSelected(hourDelay1)
                        .minuteSelected(minuteDelay1)
                        .secondSelected(secondsDelay1)
                        .start()
            }
            val timeDelay2 = TimeDelayConfigActivity.ConfigType.TIME_DELAY_2
            if (timeDelay2.name == view.tag.toString()) {
                TimeDelayConfigActivity_.intent(getActivity())
                        .configType(timeDelay2)
                        .title(resources.getString(R.string.time_delay_2))
                        .hourSelected(hourDelay2)
                        .minuteSelected(minuteDelay2)
                        .secondSelected(secondsDelay2)
                        .start()
            }
        }
    }

    /**
     * Order matters here: the view model must be initialized from the locator before the unclaim
     * process and the configuration read its item.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        setActionBarTitle(getString(R.string.title_edit_controller))
        viewModel.initialize(locator, this)
        unClaimProcess.init(viewModel.item, this, bleService)
        saveCancelHelper.init(this, this, getString(R.string.save))
        configuration = viewModel.controllerConfiguration
    }

    @UiThread
    override fun onDateAndTimeNotUpdated() {
        if (infoDialog != null) {
            infoDialog?.updateDate(getString(R.string.no_sync))
            infoDialog?.updateTime(getString(R.string.no_sync))
        }
    }

    @UiThread
    override fun onDateInfoLoaded(date: String) {
        if (infoDialog != null) {
            infoDialog?.updateDate(date)
        }
    }

    /**
     * Drops the overlay reference before the activity is torn down.
     */
    override fun onDestroy() {
        overlayDialog = null
        super.onDestroy()
    }

    /**
     * Opens an unclaim overlay only if none is already shown, choosing the battery variant when
     * the unclaim process reports a battery device.
     */
    override fun onDeviceUnclaimProcess() {
        if (overlayDialog == null) {
            overlayType = if (unClaimProcess.isBatteryPowered()) {
                OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE
            } else {
                OverlayDialog.OverlayType.UNCLAIM
            }
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(overlayType)
                    .itemName(viewModel.name)
                    .build()
            overlayDialog!!.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
        }
    }

    /**
     * Refreshes only while the info dialog is open and the event belongs to this controller.
     */
    open fun onEvent(event: WakeUpPushEvent) {
        if (showingInfoView) {
            if (event.belongsTo(viewModel.item)) {
                refreshInfoView(event.response)
            }
        }
    }

    override fun onImageActive() {
        saveChanges()
    }

    /**
     * Device not in range: the positive button retries the unclaim, and the neutral button offers
     * forced removal. The prompt is added with commitAllowingStateLoss, so it is still shown after
     * the activity state has been saved.
     */
    @UiThread
    override fun onItemNotFound() {
        dismissOverlay()
        val promptDialog = PromptDialog()
        promptDialog.configure({ _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                unClaimProcess.unClaim()
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                askForForceRemove()
            }
        }, R.string.device_not_in_range, R.string.remove_failed,
                R.string.try_again, R.string.broken_device, R.string.cancel)
        supportFragmentManager.beginTransaction()
                .add(promptDialog, "com.alvafen.app.device.details.FAIL_REMOVE").commitAllowingStateLoss()
    }

    /**
     * Info pings the device and opens the info dialog. Every path returns true, and the superclass
     * result is ignored.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.menu_info -> {
                viewModel.ping()
                showCompleteInfo()
                return true
            }
            R.id.menu_save -> {
                onSaveSelected()
                return true
            }
        }
        return true
    }

    /**
     * If a pending name exists and the header has a title, the name is copied and edit mode ends.
     * The menu is refreshed every time.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        if (settingsHeader != null && settingsHeader.getItemTitle() != null && !viewModel.newName.equals("")) {
            changeControllerName()
            saveCancelHelper.disableEditMode()
        }
        supportInvalidateOptionsMenu()
    }

    override fun onSaveSelected() {
        saveChanges()
    }

    /**
     * Receivers registered here are unregistered in onStop.
     */
    override fun onStart() {
        super.onStart()
        unClaimProcess.registerReceivers()
    }

    override fun onStop() {
        super.onStop()
        // Pushes the model and posts UpdatedModelEvent, so listeners see the latest item each time
        // the screen stops.
        viewModel.notifyUpdateModel()
        unClaimProcess.unRegisterReceivers()
        eventManager.post(UpdatedModelEvent(viewModel.item))
    }

    @UiThread
    override fun onTimeInfoLoaded(time: String) {
        if (infoDialog != null) {
            infoDialog?.updateTime(time)
        }
    }

    /**
     * After a successful unclaim, closes the overlay and returns to the home screen.
     */
    @UiThread
    override fun onUnClaimCompleted() {
        dismissOverlay()
        backToHome()
    }

    /**
     * Closes both the overlay and the progress display before showing the failure message.
     */
    @UiThread
    override fun onUnClaimFail() {
        dismissOverlay()
        unpublishProgress()
        showMessage(R.string.unclaim_fail)
    }

    /**
     * The header prefers the pending name and picture and falls back to the stored ones when the
     * pending value is empty or null; for example, an empty newName shows name.
     */
    @UiThread
    override fun refresh() {
        if (settingsHeader != null) {
            settingsHeader.setItemTitle(if (viewModel.newName.length == 0) viewModel.name else viewModel.newName)
            settingsHeader.setItemImageDate(viewModel.item.pictureLastUpdate)
                    .setItemImage(if (viewModel.newPictureID == null || viewModel.newPictureID!!.length == 0) viewModel.pictureResource else viewModel.newPictureID.toString())
        }
        if (infoDialog != null) {
            infoDialog?.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.firmwares)
            infoDialog?.updateMACAddress(viewModel.hardwareDescriptorUtils.deviceMAC)
        }
    }

    /**
     * Updates the battery level from the wake-up reply, then the firmware versions from the view
     * model.
     */
    @UiThread
    open fun refreshInfoView(response: WakeUpMessageResponse) {
        if (infoDialog != null) {
            infoDialog?.updateBatteryLevel(response.batteryLevel)
        }
        if (infoDialog != null) {
            infoDialog?.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.firmwares)
        }
    }

    /**
     * For battery devices, an overlay is shown first, with a separate variant for scene
     * controllers. The unclaim starts in every case.
     */
    override fun remove() {
        if (unClaimProcess.isBatteryPowered()) {
            overlayType = OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE
            if (ControllerConfiguration.Type.SCENE_CONTROLLER == viewModel.item.controllerConfiguration.type) {
                overlayType = OverlayDialog.OverlayType.UNCLAIM_SCENE_CONTROLLER
            }
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(overlayType)
                    .itemName(viewModel.name)
                    .build()
            if (overlayDialog != null)
                overlayDialog!!.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
        }
        unClaimProcess.unClaim()
    }

    /**
     * With wake-up required, the method only shows the almost-done overlay and marks
     * waitingForSave; nothing is confirmed in that branch.
     */
    protected fun save() {

        if (saveRequiresWakeUp) {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(OverlayDialog.OverlayType.ALMOST_DONE)
                    .itemName(viewModel.name)
                    .build()
            if (overlayDialog != null)
                overlayDialog!!.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
            waitingForSave = true
        } else {
            // The association is sent only when the component reports a change and the item is not
            // battery powered; confirmSave runs either way.
            if (getAssociationComponent() != null && getAssociationComponent()!!.isAssociationChanged()
                    && !viewModel.isBatteryPowered) {
                updateAssociation()
            }
            confirmSave()
        }
    }

    /**
     * Returns the locator under the itemLocator key with RESULT_OK and closes the screen.
     */
    protected fun sendIntentForResultAndFinish(locator: ItemLocator?) {
        val i = Intent()
        i.putExtra("itemLocator", locator)
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    /**
     * Starts from the view model's pending item. With a nonzero slot that holds a controlled item,
     * it uses the session's matching item instead; the get() assumes that lookup finds one. The
     * device, group and scene lists then go to the component before updateAssociatedItem runs.
     */
    @UiThread
    open fun setUpOperableItems() {
        var item: OperableItem? = viewModel.newControlledOperableItem
        if (this.slot != 0) {
            val controlledItem = viewModel.item.getControlledItem(this.slot)
            if (controlledItem != null) {
                item = session!!.currentLocation.findOperableItem(controlledItem.target).get()
            }
        }
        if (getAssociationComponent() != null) {
            getAssociationComponent()!!.setUpOperableItems(viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), viewModel.name, item)
        }
        updateAssociatedItem()
    }

    /**
     * Battery-powered items get a dismiss-only dialog; others get refresh and sync actions, which
     * arrive as RefreshInfoEvent and SyncInfoEvent.
     */
    open fun showCompleteInfo() {
        infoDialog = InfoDialog_.builder()
                .infoType(if (viewModel.isBatteryPowered) InfoDialog.InfoType.DISMISS else InfoDialog.InfoType.REFRESH_AND_SYNC)
                .title(viewModel.name)
                .hardwareDescriptor(viewModel.item.hardwareDescriptor)
                .shouldDisplayCheckUp(false)
                .build()
        infoDialog!!.show(supportFragmentManager, "INFO_DIALOG_FRAGMENT_ID")
        showingInfoView = true
    }

    /**
     * The first call, made before the initial position is set, only reports the current
     * association. Later calls mean the user changed it, so they mark the component changed and
     * set saveRequiresWakeUp for battery items. The flag is set at the end in both cases.
     */
    @UiThread
    protected open fun updateAssociatedItem() {
        if (viewModel.newControlledOperableItem != null) {
            if (getAssociationComponent() != null) {
                getAssociationComponent()!!.showControlsButton(if (viewModel.newControlledOperableItem != null) viewModel.newControlledOperableItem!!.name else null)
            }
        } else {
            if (getAssociationComponent() != null) {
                getAssociationComponent()!!.showAssociateText(viewModel.item.name)
            }
        }
        if (getAssociationComponent() != null) {
            if (getAssociationComponent()!!.isInitialPositionSet()) {
                eventManager.post(AssociateItemEvent(viewModel.newControlledOperableItem != null, viewModel.newControlledOperableItem))
                saveRequiresWakeUp = viewModel.isBatteryPowered()
                getAssociationComponent()!!.setAssociationChanged(true)
            } else {
                if (viewModel.newControlledOperableItem != null) {
                    eventManager.post(AssociateItemEvent(true, viewModel.newControlledOperableItem))
                } else {
                    eventManager.post(AssociateItemEvent(false, null))
                }
            }
        }
        if (getAssociationComponent() != null) {
            getAssociationComponent()!!.setInitialPositionSet(true)
        }
    }

    /**
     * Uses the slot from the last tapped cell. A pending item is associated there; otherwise the
     * slot is cleared.
     */
    fun updateAssociation() {
        if (viewModel.newControlledOperableItem != null) {
            viewModel.associate(viewModel.newControlledOperableItem!!, slot)
        } else {
            viewModel.disassociate(slot)
        }
    }

    /**
     * Copies the header title as the pending name and saves straight away.
     */
    protected fun updateControllerName() {
        viewModel.newName = settingsHeader.getItemTitle()
        saveChanges()
    }

    /**
     * Sends the current time to the mesh id and reads the date back after the reply, whatever the
     * result code.
     */
    internal fun updateDate() {
        bleService.setDate(viewModel.meshAviId, DateUtils.get().now(), object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse, code: MessageResponseCode) {
                fetchDate()
            }
        })
    }

    /**
     * Trimming drops leading and trailing characters up to the space character before the title is
     * shown; the name is then saved through updateControllerName.
     */
    override fun updateName(name: String) {
        if (settingsHeader != null) {
            val trimmed = name.trim { it <= ' ' }
            settingsHeader.setItemTitle(trimmed)
        }
        updateControllerName()
    }

    /**
     * Pads each part to two digits; for example, 1, 5, 9 gives 01:05:09.
     */
    protected fun getTimeFormatted(hour: Int, minute: Int, second: Int): String {
        return String.format("%02d", hour) + ":" + getTimeFormatted(minute, second)
    }

    /**
     * For example, minute 7 and second 30 give 07:30.
     */
    protected fun getTimeFormatted(minute: Int, second: Int): String {
        val min = String.format("%02d", minute)
        val sec = String.format("%02d", second)
        return "$min:$sec"
    }

    /**
     * The info dialog's refresh action fetches the date again.
     */
    fun onEvent(event: RefreshInfoEvent) {
        fetchDate()
    }


    /**
     * Clearing both fields stops the wake-up refresh and the info callbacks from touching the
     * closed dialog.
     */
    fun onEvent(event: DismissInfoEvent) {
        showingInfoView = false
        infoDialog = null
    }

    open fun onEvent(event: DismissOverlayEvent) {
        dismissOverlay()
    }

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        supportInvalidateOptionsMenu()
    }

    /**
     * The sync action writes the phone's current time to the device, and updateDate then reads it
     * back.
     */
    fun onEvent(event: SyncInfoEvent) {
        updateDate()
    }


    companion object {
        internal val TAG = BaseControllersDetailsActivity::class.java.simpleName

        /**
         * Request codes passed to startForResult by the association and palette launches.
         */
        const val ASSOCIATED_DEVICE_CODE = 980
        const val BACKLIGHT_COLOR_SELECTED = 981

        val NON_READ_VALUE = "-"

        /**
         * Each predicate below compares only the controller's configuration type.
         */
        fun isAviOnSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.AVI_ON_SENSOR == controller.controllerConfiguration.type
        }

        fun isCreeSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.CREE_BACKLIGHT == controller.controllerConfiguration.type
        }

        fun isECOSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.ECO_SENSOR == controller.controllerConfiguration.type
        }

        fun isMcWongSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.MC_WONG_SENSOR == controller.controllerConfiguration.type
        }

        fun isSceneControllerSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.SCENE_CONTROLLER == controller.controllerConfiguration.type
        }

        fun isTimeKeeper(controller: Controller): Boolean {
            return ControllerConfiguration.Type.TIME_KEEPER == controller.controllerConfiguration.type
        }

        /**
         * Picks the detail screen by configuration type, checking the types in the order below;
         * any unmatched type opens the general screen. Each screen receives only the locator.
         */
        fun startControllersDetails(activity: Activity?, controller: Controller) {
            if (isMcWongSensor(controller)) {
                McWongControllerActivity_.intent(activity)
                        .locator(controller.locator)
                        .start()
            } else if (isAviOnSensor(controller)) {
                AviOnControllerActivity_.intent(activity)
                        .locator(controller.locator)
                        .start()
            } else if (isCreeSensor(controller)) {
                CreeBacklightControllerDetailsActivity_.intent(activity)
                        .locator(controller.locator)
                        .start()
            } else if (isECOSensor(controller)) {
                EcoControllerDetailsActivity_.intent(activity)
                        .locator(controller.locator)
                        .start()
            } else if (isSceneControllerSensor(controller)) {
                SceneControllerDetailsActivity_.intent(activity)
                        .locator(controller.locator)
                        .start()
            } else if (isTimeKeeper(controller)) {
                TimeKeeperControllerActivity_.intent(activity)
                        .locator(controller.locator)
                        .start()
            } else {
                ControllersDetailsActivity_.intent(activity)
                        .locator(controller.locator)
                        .start()
            }
        }
    }
}
