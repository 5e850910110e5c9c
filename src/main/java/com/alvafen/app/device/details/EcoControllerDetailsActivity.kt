/*
 * Shows and edits one eco sensor controller's settings. These are its on/off state, the associated
 * device, the motion and standby events, and the motion and photocell sensitivity. Taps on cells
 * open sub-activities, whose results come back as bus events or activity results and are handed to
 * the view model. LiveData observers registered in init then call checkChanges, which redraws
 * every cell and the save menu item from the view model. Saving goes through showBTChangesSave.
 * For a battery-powered device, the send over BLE waits until onEvent(WakeUpPushEvent) sees a
 * wake-up for this item while the overlay dialog is up.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.ble.response.WakeUpMessageResponse
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.LevelConfiguredEvent
import com.alvafen.bus.LocationsSavedEvent
import com.alvafen.bus.TargetConfiguredEvent
import com.alvafen.bus.TimeDelayConfiguredEvent
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionEventSettingsData
import com.alvafen.domain.OperableItem
import com.alvafen.domain.User
import com.alvafen.util.AssociationComponent
import com.alvafen.util.HaloUtils
import com.alvafen.util.showHaloDownloadDialog
import com.alvafen.utilities.ConversionUtils
import com.alvafen.utilities.misc.KeyboardUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * Screen bound to the eco sensor settings layout; views are injected by AndroidAnnotations, and
 * the view model comes from createViewModel.
 */
@EActivity(R.layout.activity_eco_sensor_controller_settings)
open class EcoControllerDetailsActivity : BaseControllersDetailsActivity<EcoControllerDetailsViewModel>() {

    companion object {
        /**
         * Log tag for the AviOnLogger calls in this class.
         */
        private val TAG = EcoControllerDetailsActivity::class.java.simpleName

        private const val TAG_EXIT_DIALOG = "TAG_EXIT_DIALOG"

    }

    /**
     * Injected after the layout is inflated; touching any of these lateinit views before injection
     * throws.
     */
    @ViewById(R.id.active_cell)
    protected lateinit var activeCell: CustomCellView

    /**
     * Visible only when no device is associated and editing is permitted, as set at the end of
     * checkChanges.
     */
    @ViewById(R.id.eco_helper)
    protected lateinit var ecoHelper: View

    @ViewById(R.id.associated_device_cell)
    protected lateinit var associatedDeviceCell: CustomCellView

    @ViewById(R.id.motion_event_setting)
    protected lateinit var motionEventSettings: CustomCellView

    /**
     * Carries the toggle for event 2; its checked state mirrors viewModel.isEvent2Active().
     */
    @ViewById(R.id.stand_by_after)
    protected lateinit var standbyAfter: CustomCellView

    @ViewById(R.id.standby_setting)
    protected lateinit var standbySettings: CustomCellView

    @ViewById(R.id.motion_cell)
    protected lateinit var motionCell: CustomCellView

    @ViewById(R.id.photocell_cell)
    protected lateinit var photocellCell: CustomCellView

    /**
     * Kept so checkChanges can show, hide and recolor the save item later; while it is still null,
     * those menu updates do nothing.
     */
    var menu: Menu? = null

    /**
     * Uses the generated view model class bound to this activity.
     */
    override fun createViewModel(): EcoControllerDetailsViewModel {
        return EcoControllerDetailsViewModel_.getInstance_(this)
    }

    /**
     * This screen supplies no association component to the base class.
     */
    override fun getAssociationComponent(): AssociationComponent? {
        return null
    }

    /**
     * Delegates to confirmChanges rather than the view model's saveChanges.
     */
    override fun saveChanges() {
        viewModel.confirmChanges()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_eco_controller_details, menu)
        this.menu = menu

        // Save is visible only while the settings differ from what is stored.
        menu?.findItem(R.id.save)?.isVisible = viewModel.settingsChanged()

        // When isBatteryPoweredAndConnectedThroughRab() holds, the save item stays visible but
        // greyed, and tapping it shows a message instead of saving.
        changeMenuItemColor(menu?.findItem(R.id.save), if (isBatteryPoweredAndConnectedThroughRab()) R.color.grey_6 else android.R.color.white)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                if (isBatteryPoweredAndConnectedThroughRab()) {
                    userMessage?.showStandaloneSensorCannotSaveByRAB()
                } else {
                    // All other cases go through the BLE save flow.
                    showBTChangesSave()
                }
                true
            }
            android.R.id.home -> {
                // The toolbar's up button behaves like back, prompting before unsaved changes are
                // dropped.
                exit()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Runs on the UI thread and re-runs init, so listeners and observers are set again on each
     * refresh.
     */
    @UiThread
    override fun refresh() {
        super.refresh()

        init()
    }

    override fun init() {
        // settingsHeader is configured before any cell listeners are set.
        configureHeader(settingsHeader)

        // Only a user change that differs from the model is forwarded. When checkChanges sets the
        // toggle to viewModel.isActive(), the values match and nothing is sent back.
        activeCell.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != viewModel.isActive()) {
                viewModel.onIsOnChanged(isChecked)
            }
        }

        standbyAfter?.toggleSwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != viewModel.isEvent2Active()) {
                viewModel.onIsEvent2ActiveChanged(isChecked)
            }
        }

        // A raw value of 0 shows as an empty cell instead of a percentage.
        viewModel.item.let { operableItem ->

            motionCell.setValue(if (operableItem.controllerConfiguration.sensitivity == 0) "" else ConversionUtils.convertValueFrom0to255toPercentageString(this@EcoControllerDetailsActivity, operableItem.controllerConfiguration.sensitivity))
            photocellCell.setValue(if (operableItem.controllerConfiguration.photocell == 0) "" else ConversionUtils.convertValueFrom0to255toPercentageString(this@EcoControllerDetailsActivity, operableItem.controllerConfiguration.photocell))

            // The Halo cell appears only if the product found for this item has an external link.
            // Otherwise the photocell cell's divider is hidden.
            HardwareDescriptorUtils().apply {
                init(operableItem)

                val product = getProduct()?.takeIf { product ->
                    product.externalLink != null
                }

                product?.let {
                    findViewById<CustomCellView_>(R.id.halo_custom_cell).apply {
                        visibility = View.VISIBLE
                        // The label is built from the link's name.
                        labelTv.text = "Open ${product.externalLink?.name}"
                    }
                } ?: photocellCell.dividerView.setVisibility(View.GONE)
            }
        }

        // Any change to the configuration or the association redraws the screen through
        // checkChanges.
        viewModel.mutableControllerConfiguration.observe(this, Observer<ControllerConfiguration> {
            checkChanges()
        })

        viewModel.mutableAssociatedItem.observe(this, Observer<OperableItem?> {
            checkChanges()
        })

        // Without edit permission every cell is disabled after setup.
        if (!permissionsManager.isControllerEditingAvailable()) {
            disableAllFields()
        }
    }

    /**
     * Turns off every cell, including the Halo cell. checkChanges calls this again whenever
     * editing is not permitted.
     */
    private fun disableAllFields() {
        activeCell.isEnabled = false
        associatedDeviceCell.isEnabled = false
        motionEventSettings.isEnabled = false
        standbyAfter.isEnabled = false
        standbySettings.isEnabled = false
        motionCell.isEnabled = false
        photocellCell.isEnabled = false
        findViewById<CustomCellView_>(R.id.halo_custom_cell).isEnabled = false
    }

    /**
     * Asks before leaving only when there are unsaved changes; otherwise finishes at once.
     */
    private fun exit() {
        if (viewModel.settingsChanged()) {
            val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.exit_without_saving_title)
                    .setMessage(R.string.exit_without_saving_text)
                    .setPositiveButton(getString(R.string.exit).toUpperCase(), { _, _ -> finish() })
                    .setNegativeButton(getString(R.string.cancel).toUpperCase(), { _, _ -> })
                    .create()

            // The dialog buttons can be restyled only once the dialog is shown, hence the show
            // listener.
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.grey_6))
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.main))
            }

            dialog.show()
        } else {
            finish()
        }
    }

    /**
     * Back goes through the same unsaved-changes prompt.
     */
    override fun onBackPressed() {
        exit()
    }

    override fun onCancelSelected() {
        // Reloads the view model from the controller's locator, dropping edits, then hides the
        // keyboard.
        viewModel.reset(viewModel.locator)
        KeyboardUtils.dismissKeyboard(activity, activity.currentFocus)
    }

    /**
     * Battery-powered devices cannot take changes right away, so a wake-up dialog is shown and the
     * send is made later in onEvent(WakeUpPushEvent). Devices on mains get the saving dialog and
     * an immediate save.
     */
    private fun showBTChangesSave() {
        val isBatteryPowered = viewModel.item.hardwareDescriptor.isBatteryPowered
        if (isBatteryPowered) {
            // Test accounts can simulate the device wake-up with a long click
            val wakeUpListener = when (session.isAuthenticated() && User.getInstance().credentials.isTestAccount) {
                true -> {
                    View.OnLongClickListener {
                        // Feeds a made-up wake-up for this device through the same handler a real
                        // push would reach.
                        onEvent(WakeUpPushEvent(viewModel.aviId, WakeUpMessageResponse(1, 1, 1, 1, 1)))
                        true
                    }
                }
                false -> null
            }


            overlayDialogHelper.showWakeUpForStandaloneConfigDialog(supportFragmentManager, wakeUpListener)
        } else {
            overlayDialogHelper.showSavingStandaloneDialog(supportFragmentManager)

            // With an active mesh, changes go straight over BLE; otherwise the view model's
            // saveChanges path is used.
            if (bleService.isMeshActive()) {
                viewModel.sendChangesOverBLE()
            } else {
                viewModel.saveChanges()
            }
        }
    }

    /**
     * Opens the event settings in standby mode, passing the standby dim, CCT, duration and
     * dusk-to-dawn flag. The !! throws if the configuration LiveData has no value yet.
     */
    @UiThread
    override fun onClickStandByEvent(view: View) {
        viewModel.mutableControllerConfiguration.value!!.apply {
            MotionEventSettingsActivity_.intent(this@EcoControllerDetailsActivity)
                    .standByAfter(MotionEventSettingsActivity.STAND_BY_AFTER)
                    .controllerLocator(viewModel.locator)
                    .locator(viewModel.mutableAssociatedItem.value?.locator)
                    .transportData(MotionEventSettingsData(
                            standByDim,
                            standbyCCT,
                            standByDuration,
                            isDuskToDawnActive)
                    )
                    .start()
        }
    }

    /**
     * Same screen as the standby event, but in motion mode with the initial dim, CCT and delay.
     */
    @UiThread
    override fun onClickMotionEvent(view: View) {
        viewModel.mutableControllerConfiguration.value!!.apply {
            MotionEventSettingsActivity_.intent(this@EcoControllerDetailsActivity)
                    .standByAfter(MotionEventSettingsActivity.MOTION_EVENT_SETTING)
                    .controllerLocator(viewModel.locator)
                    .locator(viewModel.mutableAssociatedItem.value?.locator)
                    .transportData(MotionEventSettingsData(
                            initialDimming,
                            cct,
                            initialDelay,
                            isDuskToDawnActive)
                    )
                    .start()
        }
    }

    /**
     * Three launch paths, all returning through onResult with ASSOCIATED_DEVICE_CODE. A tagged
     * view passes its tag as a slot; an untagged view passes a title. A null view passes a title
     * but omits showUnlink.
     */
    @UiThread
    override fun onClickAssociatedDeviceCell(view: View?) {
        view?.let {
            try {
                // A tagged cell carries the association slot number
                if (view.tag != null) {
                    // A tag of "2" sets slot to 2 and passes "2" as slotString. A non-numeric tag
                    // throws here, before slot changes, and ends in the error toast.
                    slot = view.tag.toString().toInt()
                    SensorAssociationActivity_.intent(this)
                            .slotString(view.tag.toString())
                            .locator(viewModel.locator)
                            .showUnlink(showUnlink)
                            .preselectedItem(viewModel.mutableAssociatedItem.value?.locator)
                            .delayedAssociation(true)
                            .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
                } else {
                    SensorAssociationActivity_.intent(this)
                            .title(getString(R.string.associated_device_s))
                            .locator(viewModel.locator)
                            .showUnlink(showUnlink)
                            .preselectedItem(viewModel.mutableAssociatedItem.value?.locator)
                            .delayedAssociation(true)
                            .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
                }
            } catch (e: NumberFormatException) {
                Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show()
            }
        } ?: run {
            SensorAssociationActivity_.intent(this)
                    .title(getString(R.string.associated_device_s))
                    .locator(viewModel.locator)
                    .preselectedItem(viewModel.mutableAssociatedItem.value?.locator)
                    .delayedAssociation(true)
                    .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
        }
    }

    @UiThread
    open fun onClickEcoHelper(view: View) {
        // The helper view forwards to the association picker only when the controller is on and
        // editing is permitted.
        if (viewModel.isActive() && permissionsManager.isControllerEditingAvailable()) {
            onClickAssociatedDeviceCell(view)
        }
    }

    override fun onClickLevelCell(view: View?) {
        // The view's tag must equal a ConfigType name. Any other tag still starts the level
        // screen, just without configuration.
        view?.takeIf { view.tag != null }?.let {
            LevelConfigActivity_.intent(activity)
                    .let {
                        if (LevelConfigActivity.ConfigType.MOTION_SENSITIVITY.name == view.tag.toString()) {
                            it
                                    .configType(LevelConfigActivity.ConfigType.MOTION_SENSITIVITY)
                                    .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(viewModel.mutableControllerConfiguration.value!!.sensitivity))
                                    .itemLocator(viewModel.locator)
                                    .isEcoSensor(true)
                        } else if (LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY.name == view.tag.toString()) {
                            it
                                    .configType(LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY)
                                    .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(viewModel.mutableControllerConfiguration.value!!.photocell))
                                    .isEcoSensor(true)
                        } else it
                    }
                    .start()
        }
    }

    /**
     * Routes the returned dim and CCT to event 1 or event 2; any other event value is ignored.
     */
    fun onEvent(event: TargetConfiguredEvent) {
        if (event.controllerEvent == TargetConfiguredEvent.ControllerEvent.EVENT_1)
            viewModel.onDimAndCCT1Changed(event.dim, event.cct)
        else if (event.controllerEvent == TargetConfiguredEvent.ControllerEvent.EVENT_2)
            viewModel.onDimAndCCT2Changed(event.dim, event.cct)
    }

    fun onEvent(event: LevelConfiguredEvent) {
        if (LevelConfigActivity.ConfigType.MOTION_SENSITIVITY == event.configType)
            // The level screen reports a raw 0 to 255 value, which goes unchanged to the view
            // model.
            viewModel.onMotionValueChanged(event.valueFrom0to255)
        else if (LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY == event.configType)
            viewModel.onPhotocellValueChanged(event.valueFrom0to255)
    }

    fun onEvent(event: TimeDelayConfiguredEvent) {
        if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1 == event.configType)
            viewModel.onDuration1Changed(event.minute, event.second)
        else if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2 == event.configType)
            // Only the second delay carries the full-night flag.
            viewModel.onDuration2Changed(event.minute, event.second, event.isFullNight)
    }


    override fun onEvent(event: ConnectionEvent) {

        AviOnLogger.i(TAG, "ConnectionEvent received, state: ${event.isConnected}")

        // On connect, a visible user message is dismissed. checkChanges then runs on every event
        // and may show the cannot-save message again.
        if (event.isConnected) {

            if (userMessage?.isBeingShown() == true) {
                userMessage?.dismiss()
            }

        }

        checkChanges()
    }

    override fun onEvent(event: WakeUpPushEvent) {
        super.onEvent(event)

        AviOnLogger.i(TAG, "WakeUpPushEvent id: ${event.aviId}")

        // Acts only while a dialog is up and the wake-up belongs to this item. It switches the
        // dialog to saving and sends the pending changes over BLE.
        if (overlayDialogHelper.isShowingDialog()) {
            if (event.belongsTo(viewModel.item)) {
                overlayDialogHelper.updateToSavingStandaloneDialog(supportFragmentManager)
                viewModel.sendChangesOverBLE()
            }
        }

    }

    @OnActivityResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
    fun onResult(
            resultCode: Int,
            @OnActivityResult.Extra locator: ItemLocator?
    ) {
        // Cancelled picks are ignored; an OK result hands over the locator, which may be null.
        if (resultCode == Activity.RESULT_OK) {
            viewModel.onOperableItemAssociated(locator)
        }
    }

    fun onEvent(event: LocationsSavedEvent) {
        AviOnLogger.i(TAG, "LocationUpdatedEvent")

        // The view model is told the locations were saved.
        viewModel.onLocationUpdated()
    }

    override fun dismissOverlay() {
        // Hides the overlay only if one is showing.
        if (overlayDialogHelper.isShowingDialog()) {
            overlayDialogHelper.hideDialog()
        }
    }

    @UiThread
    open fun onHaloAppClicked(view: View) {

        // With no Halo package name nothing happens. Inside run, this is the package name string.
        HaloUtils.getHaloPackageName(viewModel.item)?.run {

            val packageManager = packageManager

            if (HaloUtils.hasHaloApp(this, packageManager)) {

                // Any failure while launching the installed app is recorded to Crashlytics and
                // reported with a toast.
                try {
                    val intent = packageManager.getLaunchIntentForPackage(this)
                    startActivity(intent)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(InterruptedException("error_starting_halo_app${e.message}"))
                    Toast.makeText(this@EcoControllerDetailsActivity, getString(R.string.halo_view_error_open_message), Toast.LENGTH_SHORT).show()
                }


            } else {

                // When the app is missing, a download dialog is offered using the product's
                // external link name. If no link exists, the error is recorded and a toast is
                // shown.
                HardwareDescriptorUtils().let {
                    it.init(viewModel.item)
                    it.getProduct()?.externalLink?.let {
                        this@EcoControllerDetailsActivity.showHaloDownloadDialog(this, it.name)

                    } ?: run {
                        FirebaseCrashlytics.getInstance().recordException(InterruptedException("external_link_error"))
                        Toast.makeText(this@EcoControllerDetailsActivity, getString(R.string.halo_view_error_open_message), Toast.LENGTH_SHORT).show()
                    }
                }


            }


        }

    }

    /**
     * Runs on the UI thread after a 500 ms delay, and shows the dialog only if the activity is
     * still available.
     */
    @UiThread(delay = 500L)
    protected open fun showSavingOverlay() {

        if (this.isAvailable() == true) {

            overlayDialogHelper.showSavingDialog(supportFragmentManager, viewModel.name)
        }
    }

    @UiThread
    open fun checkChanges() {

        // The cannot-save message is shown on every redraw while
        // isBatteryPoweredAndConnectedThroughRab() holds.
        if (isBatteryPoweredAndConnectedThroughRab()) {
            userMessage?.showStandaloneSensorCannotSaveByRAB()
        }

        if (viewModel.settingsChanged()) {
            menu?.findItem(R.id.save)?.isVisible = true
            changeMenuItemColor(menu?.findItem(R.id.save), if (isBatteryPoweredAndConnectedThroughRab()) R.color.grey_6 else android.R.color.white)
        } else {
            menu?.findItem(R.id.save)?.isVisible = false
            // With no pending changes, the message is dismissed unless the same condition still
            // holds. An open dialog is switched to its saved state.
            if (!isBatteryPoweredAndConnectedThroughRab()) {
                userMessage?.dismiss()
            }

            if (overlayDialogHelper.isShowingDialog()) {
                overlayDialogHelper.updateToSavedStandaloneDialog(supportFragmentManager)
            }
        }

        // The !! throws if the configuration LiveData has no value yet.
        val configuration = viewModel.mutableControllerConfiguration.value!!

        with(activeCell) {
            setToggleStatus(viewModel.isActive())
        }

        with(standbyAfter) {
            setToggleStatus(viewModel.isEvent2Active())
        }

        with(associatedDeviceCell) {
            setValue(viewModel.getAssociatedDeviceText(this@EcoControllerDetailsActivity))
            isEnabled = viewModel.isActive()
        }

        with(motionEventSettings) {
            // The dependent cells need the controller on and a device associated. Standby settings
            // also need event 2 on. For example, active and associated with event 2 off leaves
            // standbyAfter enabled but standbySettings disabled.
            isEnabled = viewModel.isActive() && viewModel.hasOperableItemAssociated()
        }

        with(standbyAfter) {
            isEnabled = viewModel.isActive() && viewModel.hasOperableItemAssociated()
        }

        with(standbySettings) {
            isEnabled = viewModel.isActive() && viewModel.hasOperableItemAssociated() && viewModel.isEvent2Active()
        }

        with(motionCell) {
            isEnabled = viewModel.isActive() && viewModel.hasOperableItemAssociated()
            setValue(
                if (configuration.sensitivity == 0) ""
                else ConversionUtils.convertValueFrom0to255toPercentageString(this@EcoControllerDetailsActivity, configuration.sensitivity)
            )
        }

        with(photocellCell) {
            isEnabled = viewModel.isActive() && viewModel.hasOperableItemAssociated()
            setValue(
                if (configuration.photocell == 0) ""
                else ConversionUtils.convertValueFrom0to255toPercentageString(this@EcoControllerDetailsActivity, configuration.photocell)
            )
        }

        // Permission overrides the states above. When editing is allowed, the active and Halo
        // cells are enabled again, since an earlier disableAllFields may have turned them off.
        if (!permissionsManager.isControllerEditingAvailable()) {
            disableAllFields()
        } else {
            activeCell.isEnabled = true
            findViewById<CustomCellView_>(R.id.halo_custom_cell).isEnabled = true
        }

        // The helper is shown only when no device is associated and editing is permitted.
        ecoHelper.visibility = if (viewModel.mutableAssociatedItem.value == null && permissionsManager.isControllerEditingAvailable()) View.VISIBLE else View.GONE
    }


    /**
     * Recolors a menu title by wrapping it in a color span over its full length; a null item is
     * left alone.
     */
    private fun changeMenuItemColor(item: MenuItem?, color: Int) {
        item?.let {
            val s = SpannableString(item.title.toString())
            s.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@EcoControllerDetailsActivity, color)), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            item.title = s
        }
    }
}
