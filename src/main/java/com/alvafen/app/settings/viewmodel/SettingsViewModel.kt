/*
 * Holds the state and actions behind an item's settings screen: it loads a device, group, scene or
 * controller through OperableItemRepository, gives each control its own MutableLiveData, and turns
 * slider, switch and preset callbacks into item updates, saved state, bus events and BLE commands.
 * Incoming data goes through init or onEvent into fillLiveDataItem. That method creates each
 * LiveData value once, and afterwards changes and reposts it only when the item's value differs.
 * User changes go the other way: a handler writes the item, saves it with updateItem, and only
 * when isFromUser is true and the value differs from the last one sent does it send a BLE command
 * and turn the item on. The companion build picks the subclass that matches the item's type and,
 * in scene-member mode, swaps in the scene member's copy of the item. init must run before any
 * other member, because item and liveDataItem are lateinit.
 */
package com.alvafen.app.settings.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.command.ColorMode
import com.alvafen.app.ble.response.AssociatedSensorResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.LumenPresetManager
import com.alvafen.app.common.UnClaimProcess
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.details.CompletePresetsView.COLOR_MODE
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.app.favorites.FavoriteManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.activity.OperableItemSettingsActivity
import com.alvafen.app.settings.event.ItemUpdatedEvent
import com.alvafen.app.settings.event.PowerStatusChangeEvent
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.app.settings.model.CurrentColorModeItem
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.ItemViewData
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.app.settings.repository.OperableItemRepository
import com.alvafen.app.settings.repository.OperableItemRepository_
import com.alvafen.app.settings.viewmodel.viewevents.CCTViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.CandlelightViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.DimmingViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.HueViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.PresetViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.RGBWViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.SaturationViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.SpeakerViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.TrimViewEvents
import com.alvafen.bus.OnChangeColorEvent
import com.alvafen.bus.SceneEditEvent
import com.alvafen.bus.UpdatedOperationEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Preset
import com.alvafen.domain.Product
import com.alvafen.domain.Scene
import com.alvafen.domain.SceneMember
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.util.AvionSensorHelper
import com.alvafen.util.CustomSeekBar.getColorFromAvailableRange
import com.alvafen.util.CustomSeekBar.getColorWhite
import com.alvafen.util.DateUtils
import com.alvafen.util.PictureMapper
import com.alvafen.utilities.ConversionUtils.convertValueFrom0to255toPercentage
import com.alvafen.utilities.misc.ColorsUtils
import com.google.common.collect.Lists

import java.io.FileNotFoundException
import java.util.ArrayList

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * base class that contains common properties and methods for AviOn settings
 */
@EBean
open class SettingsViewModel : ViewModel(), DimmingViewEvents, HueViewEvents, CCTViewEvents,
    SaturationViewEvents, RGBWViewEvents, CandlelightViewEvents, PresetViewEvents, TrimViewEvents,
    SpeakerViewEvents {

    @Bean
    protected lateinit var hardwareDescriptorUtils: HardwareDescriptorUtils

    @Bean
    lateinit var permissionsManager: PermissionsManager

    /**
     * Bus for UI events from this instance (colour preview, power status, operation updated). It
     * is separate from the companion's staticEventManager, which carries the sticky SceneEditEvent
     * that build reads.
     */
    var eventManager = EventManager()

    @Bean
    lateinit var favoriteManager: FavoriteManager
    /**
     * build sets this to true when it is given a scene locator. The screen then edits this item as
     * a member of a scene.
     */
    var isSceneMemberMode = false
    /**
     * Holds the target of the most recent requestPicture or requestPictureProvider call. The
     * changePicture overloads read it, so one of those calls must come first.
     */
    private var requestedPictureUri: Uri? = null

    @Bean
    protected lateinit var avionSensorHelper: AvionSensorHelper


    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @Bean
    protected lateinit var unClaimProcess: UnClaimProcess<Device>

    @Bean
    lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper

    /**
     * Assigned in init. Like item and liveDataItem it is lateinit, so reading it before init
     * throws UninitializedPropertyAccessException.
     */
    lateinit var operableItemRepository: OperableItemRepository
    /**
     * The item every handler reads and writes. getSceneOperableItemMember may replace it with the
     * scene member's copy, and after that the handlers change that copy.
     */
    lateinit var item: OperableItem

    /**
     * Every init, and so every refresh, replaces this with a new instance. Observers of an earlier
     * instance stop getting updates, while the per-feature LiveData fields below keep their
     * instances.
     */
    lateinit var liveDataItem: MutableLiveData<ItemViewData>

    /**
     * A shared list that keeps growing. supportedFeatures appends to it and removes duplicates,
     * and getSupportedFeaturesForMainSection adds HALO_VIEW_APP_SUPPORT to it, which otherSettings
     * then reads.
     */
    var featureList = ArrayList<ScreenFeatures>()

    var notSupportedFeatureList = ArrayList<ScreenFeatures>()

    /**
     * True only when the scene locator given to build resolves to a stored item. Only then does
     * build load the scene member's copy of the item.
     */
    var inSceneModeCreated = false
    /**
     * The scene taken from the sticky SceneEditEvent. getSceneModifiedFun writes this item's
     * current operations back into it.
     */
    var sceneModified: Scene? = null

    /**
     * The repository must be set up with the locator before getOperableItem returns that item.
     * fillLiveDataItem then fills the LiveData values from it.
     */
    open fun init(context: Context, locator: ItemLocator) {
        operableItemRepository = OperableItemRepository_.getInstance_(context)
        operableItemRepository.initRepository(locator)
        item = operableItemRepository.getOperableItem()
        liveDataItem = MutableLiveData()
        fillLiveDataItem(item)
    }

    /**
     * Works the same as init: it reloads the item and replaces liveDataItem, so observers of
     * operableItem must attach again afterwards.
     */
    fun refresh(context: Context, locator: ItemLocator) {
        init(context, locator)
    }

    /**
     * Each block follows one pattern. If the LiveData has no value yet, it builds a holder and
     * posts it. Otherwise it changes the existing holder and posts it only when a watched value
     * changed, so unchanged values cause no observer calls. postValue hands the value to the main
     * thread later, and only the last value posted before that dispatch is delivered.
     */
    fun fillLiveDataItem(item: OperableItem) {
        // Reuses the existing ItemViewData when there is one, so observers get the same object
        // filled again rather than a new one.
        val itemViewData: ItemViewData? = if (liveDataItem.value == null) ItemViewData().fill(item) else liveDataItem.value?.fill(item)

        // The favourite flag comes from the favourite manager for the session's current location.
        // It is looked up by aviId on every fill.
        itemViewData?.isFavorite = favoriteManager.isFavorite(session.currentLocation, item.aviId)
        liveDataItem.postValue(itemViewData)

        if (item.supportColor()) {
            if (currentColorModeObservableItem.value == null) {
                // The colour-mode holder pairs the colour mode with the candlelight flag. A change
                // in either one causes a repost.
                val itemRGB = CurrentColorModeItem(item.colorMode(), item.isCandlelightActive)
                currentColorModeObservableItem.postValue(itemRGB)
            } else {
                currentColorModeObservableItem.value?.let { currentColorModeItem: CurrentColorModeItem ->
                    if (currentColorModeItem.colorModeItem != item.colorMode() || currentColorModeItem.isCandlelightActive != item.isCandlelightActive) {
                        currentColorModeItem.updateValue(item.colorMode(), item.isCandlelightActive)
                        currentColorModeObservableItem.postValue(currentColorModeItem)
                    }
                }
            }
        }

        if (item.supportDim()) {
            if (dimmingObservableItem.value == null) {
                // Dimming tracks the dim level, the on state and the mixed-dim flag. A change in
                // any of the three reposts the holder.
                val dimmingItem = DimmingViewDataItem().updateValue(item.dim(), item.isOn, item.hasMixedDim())
                dimmingObservableItem.postValue(dimmingItem)
            } else {
                dimmingObservableItem.value?.let { dimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != item.dim() || dimmingViewDataItem.powerOnOff != item.isOn || dimmingViewDataItem.dimmingGroupIsMixed != item.hasMixedDim()) {
                        dimmingViewDataItem.updateValue(item.dim(), item.isOn, item.hasMixedDim())
                        dimmingObservableItem.postValue(dimmingViewDataItem)
                    }
                }
            }
        }
        if (item.supportWhite()) {
            if (cctObservableItem.value == null) {
                val dimmingItem = DimmingViewDataItem().updateValue(item.cct(), item.isOn)
                // CCT is published only while the colour mode is WHITE or HSLCCT. In any other
                // mode the first pass leaves cctObservableItem empty, so a later fill in a
                // matching mode takes the creation branch instead.
                if (item.colorMode() == ColorMode.WHITE || item.colorMode() == ColorMode.HSLCCT) {
                    cctObservableItem.postValue(dimmingItem)
                }
            } else {
                cctObservableItem.value?.let { dimmingViewDataItem: DimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != item.cct()) {
                        if (item.colorMode() == ColorMode.WHITE || item.colorMode() == ColorMode.HSLCCT) {
                            dimmingViewDataItem.updateValue(item.cct(), item.isOn)
                            cctObservableItem.postValue(dimmingViewDataItem)
                        }
                    }
                }
            }
        }

        if (item.supportRGB() || item.supportRGBW()) {
            // The channels are unpacked from the ARGB colour. For item.color() 0xFF336699,
            // Color.red gives 0x33 (51), Color.green gives 0x66 (102) and Color.blue gives 0x99
            // (153).
            val red = Color.red(item.color())
            if (rObservableItem.value == null) {
                val dimmingItem = DimmingViewDataItem().updateValue(red, item.isOn)
                // The red, green and blue holders are published only in RGB or RGBW mode, both on
                // creation and on update.
                if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                    rObservableItem.postValue(dimmingItem)
                }
            } else {
                rObservableItem.value?.let { dimmingViewDataItem: DimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != red) {
                        if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                            dimmingViewDataItem.updateValue(red, item.isOn)
                            rObservableItem.postValue(dimmingViewDataItem)
                        }
                    }
                }
            }
            val green = Color.green(item.color())
            if (gObservableItem.value == null) {
                val dimmingItem = DimmingViewDataItem().updateValue(green, item.isOn)
                if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                    gObservableItem.postValue(dimmingItem)
                }
            } else {
                gObservableItem.value?.let { dimmingViewDataItem: DimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != green) {
                        if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                            dimmingViewDataItem.updateValue(green, item.isOn)
                            gObservableItem.postValue(dimmingViewDataItem)
                        }
                    }
                }
            }
            val blue = Color.blue(item.color())
            if (bObservableItem.value == null) {
                val dimmingItem = DimmingViewDataItem().updateValue(blue, item.isOn)
                if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                    bObservableItem.postValue(dimmingItem)
                }
            } else {
                bObservableItem.value?.let { dimmingViewDataItem: DimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != blue) {
                        if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                            dimmingViewDataItem.updateValue(blue, item.isOn)
                            bObservableItem.postValue(dimmingViewDataItem)
                        }
                    }
                }
            }


            // The white channel comes from getWhiteRGBW, not from the ARGB colour, and is
            // published only in RGBW mode.
            if (wObservableItem.value == null) {
                val dimmingItem = DimmingViewDataItem().updateValue(item.getWhiteRGBW(), item.isOn)
                if (item.colorMode() == ColorMode.RGBW) {
                    wObservableItem.postValue(dimmingItem)
                }
            } else {
                wObservableItem.value?.let { dimmingViewDataItem: DimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != item.getWhiteRGBW()) {
                        if (item.colorMode() == ColorMode.RGBW) {
                            dimmingViewDataItem.updateValue(item.getWhiteRGBW(), item.isOn)
                            wObservableItem.postValue(dimmingViewDataItem)
                        }
                    }
                }
            }



            Log.d("fillLiveDataItem", "RGB/W: ${item.color()} red: $red, green: $green and blue: $blue")
        }


        if (item.supportHue()) {
            if (hueObservableItem.value == null) {
                // The hue holder stores the whole item.color() value as its dimming field, and
                // only in HSLCCT mode.
                val dimmingItem = DimmingViewDataItem().updateValue(item.color(), item.isOn)
                if (item.colorMode() == ColorMode.HSLCCT) {
                    hueObservableItem.postValue(dimmingItem)
                }
            } else {
                hueObservableItem.value?.let { dimmingViewDataItem: DimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != item.color()) {
                        if (item.colorMode() == ColorMode.HSLCCT) {
                            dimmingViewDataItem.updateValue(item.color(), item.isOn)
                            hueObservableItem.postValue(dimmingViewDataItem)
                        }
                    }
                }
            }
        }

        if (item.supportSaturation()) {
            if (saturationObservableItem.value == null) {
                // Saturation follows the hue rule: it is posted only in HSLCCT mode and compared
                // by value alone.
                val dimmingItem = DimmingViewDataItem().updateValue(item.saturation(), item.isOn)
                if (item.colorMode() == ColorMode.HSLCCT) {
                    saturationObservableItem.postValue(dimmingItem)
                }
            } else {
                saturationObservableItem.value?.let { dimmingViewDataItem: DimmingViewDataItem ->
                    if (dimmingViewDataItem.dimming != item.saturation()) {
                        if (item.colorMode() == ColorMode.HSLCCT) {
                            dimmingViewDataItem.updateValue(item.saturation(), item.isOn)
                            saturationObservableItem.postValue(dimmingViewDataItem)
                        }
                    }
                }
            }
        }

        // supportsCandlelight returns false in this class, so this block runs only for subclasses
        // that override it.
        if (supportsCandlelight()) {
            if (candlelightObservableItem.value == null) {
                val candlelightItem = CandlelightViewDataItem().updateValue(item.isCandlelightActive)
                candlelightObservableItem.postValue(candlelightItem)
            } else {
                candlelightObservableItem.value?.let { candlelightViewDataItem ->
                    if (candlelightViewDataItem.isActive != item.isCandlelightActive) {
                        candlelightViewDataItem.updateValue(item.isCandlelightActive)
                        candlelightObservableItem.postValue(candlelightViewDataItem)
                    }
                }
            }
        }

        // Like candlelight, trimming depends on a hook that returns false here. Only the high-end
        // trim value is compared.
        if (hasAndSupportsTrimming()) {
            if (trimObservableItem.value == null) {
                val trimItem = TrimViewDataItem().updateValue(item.highTrim)
                trimObservableItem.postValue(trimItem)
            } else {
                trimObservableItem.value?.let { trimViewDataItem ->
                    if (trimViewDataItem.highEndTrim != item.highTrim) {
                        trimViewDataItem.updateValue(item.highTrim)
                        trimObservableItem.postValue(trimViewDataItem)
                    }
                }
            }
        }

        // A speakerMode of -1 skips the block. 0 maps to MASTER and 1 to SATELLITE, the same
        // numbers onSpeakerSettingsChange writes. Any other number gives a null mode.
        if (supportsSpeaker() && item.speakerMode != -1) {
            val mode: SpeakerModeMessageResponse.SpeakerMode? = when (item.speakerMode) {
                0 -> SpeakerModeMessageResponse.SpeakerMode.MASTER
                1 -> SpeakerModeMessageResponse.SpeakerMode.SATELLITE
                else -> null
            }
            // Unlike the other blocks, this one assigns a new object through setValue. LiveData
            // allows that only on the main thread, so for speaker items fillLiveDataItem must be
            // called there.
            speakerObservableItem.value = SpeakerViewDataItem(
                true,
                1,
                mode,
                false
            )
        }
    }

    /**
     * These getters return whatever the matching var field holds right now, so reassigning a field
     * changes what the getter returns.
     */
    val wValueObservableItem: MutableLiveData<DimmingViewDataItem>
        get() = wObservableItem

    val bValueObservableItem: MutableLiveData<DimmingViewDataItem>
        get() = bObservableItem

    val gValueObservableItem: MutableLiveData<DimmingViewDataItem>
        get() = gObservableItem

    val rValueObservableItem: MutableLiveData<DimmingViewDataItem>
        get() = rObservableItem

    val CCTObservable: MutableLiveData<DimmingViewDataItem>
        get() = cctObservableItem

    val candlelightObservable: MutableLiveData<CandlelightViewDataItem>
        get() = candlelightObservableItem

    val currentColorModeObservable: MutableLiveData<CurrentColorModeItem>
        get() = currentColorModeObservableItem

    val dimmingObservable: MutableLiveData<DimmingViewDataItem>
        get() = dimmingObservableItem

    val hueObservable: MutableLiveData<DimmingViewDataItem>
        get() = hueObservableItem

    val presetObservable: MutableLiveData<PresetViewDataItem>
        get() = presetSelectedObservable

    val saturationObservable: MutableLiveData<DimmingViewDataItem>
        get() = saturationObservableItem

    val trimObservable: MutableLiveData<TrimViewDataItem>
        get() = trimObservableItem

    /**
     * Each field holds the current UI state of one control. fillLiveDataItem fills them, and
     * removeAllObservers detaches the activity from them.
     */
    var wObservableItem: MutableLiveData<DimmingViewDataItem> = MutableLiveData<DimmingViewDataItem>()
    var bObservableItem = MutableLiveData<DimmingViewDataItem>()
    var gObservableItem = MutableLiveData<DimmingViewDataItem>()
    var rObservableItem = MutableLiveData<DimmingViewDataItem>()
    var dimmingObservableItem = MutableLiveData<DimmingViewDataItem>()
    var cctObservableItem = MutableLiveData<DimmingViewDataItem>()
    var hueObservableItem = MutableLiveData<DimmingViewDataItem>()
    var candlelightObservableItem = MutableLiveData<CandlelightViewDataItem>()
    var saturationObservableItem = MutableLiveData<DimmingViewDataItem>()
    var currentColorModeObservableItem = MutableLiveData<CurrentColorModeItem>()
    var presetSelectedObservable = MutableLiveData<PresetViewDataItem>()
    var trimObservableItem = MutableLiveData<TrimViewDataItem>()
    /**
     * getMMSensorLocal and readSensorStatusBLE both post here, and the BLE reply may overwrite the
     * local value.
     */
    var sensorStatusDataItem = MutableLiveData<SensorViewStatus>()
    var groupStatusObservableItem = MutableLiveData<DimmingViewDataItem>()
    var speakerObservableItem = MutableLiveData<SpeakerViewDataItem>()

    /**
     * The last values sent over BLE. They start at -1, so the first real value always differs and
     * is sent. A user change is sent only when it differs from these, so two callbacks at 120
     * produce one command. updateDevice also uses lastDimSent, and the RGB, RGBW and
     * sendMultipleRGB paths share the red, green and blue fields.
     */
    private var lastDimSent = -1
    private var lastWhiteCttSent = -1
    private var lastRedSent = -1
    private var lastGreenSent = -1
    private var lastBlueSent = -1
    private var lastRgbWhiteSent = -1
    private var lastHueSent = -1
    private var lastSaturationSent = -1
    private var lastHueCttSent = -1

    /**
     * Points the repository at another locator and returns that item. It does not assign item or
     * refresh any LiveData.
     */
    protected fun initRepository(itemLocator: ItemLocator): OperableItem {
        operableItemRepository.initRepository(itemLocator)
        return operableItemRepository.getOperableItem()
    }

    open fun read() {
    }

    open fun ping() {
    }

    /**
     * The type checks read item.typeTag, so after a scene-member swap they describe the member
     * copy.
     */
    open fun isGroup(): Boolean {
        return item.typeTag == Item.Tag.GROUP
    }

    open fun isScene(): Boolean {
        return item.typeTag == Item.Tag.SCENE
    }

    open fun isController(): Boolean {
        return item.typeTag === Item.Tag.CONTROLLER
    }

    open fun isDevice(): Boolean {
        return item.typeTag == Item.Tag.DEVICE
    }

    /**
     * Removes the item from the current location and saves. Unlike saveAndNotifyChanges, it does
     * not notify ChangesListener or the changes service.
     */
    open fun remove() {
        val location = currentLocation
        location.removeItem(item)
        save()
    }

    /**
     * Appends to the shared featureList instead of a new list, then removes duplicates in place.
     * Entries added elsewhere, such as HALO_VIEW_APP_SUPPORT, stay in the list. HUE also adds CCT,
     * so an item that supports both hue and white still lists CCT only once.
     */
    open val supportedFeatures: ArrayList<ScreenFeatures>
        get() {
            if (item.supportDim()) {
                featureList.add(ScreenFeatures.DIM)
            }
            if (supportsCandlelight()) {
                featureList.add(ScreenFeatures.CANDLELIGHT)
            }
            if (item.supportHue()) {
                featureList.add(ScreenFeatures.HUE)
                featureList.add(ScreenFeatures.CCT)
            }
            if (item.supportSaturation()) {
                featureList.add(ScreenFeatures.SATURATION)
            }
            if (item.supportRGB()) {
                featureList.add(ScreenFeatures.RGB)
            }
            if (item.supportRGBW()) {
                featureList.add(ScreenFeatures.RGBW)
            }
            if (item.supportWhite()) {
                featureList.add(ScreenFeatures.CCT)
            }
            if (item.supportPower()) {
                featureList.add(ScreenFeatures.POWER)
            }
            if (supportsLumenPresets()) {
                featureList.add(ScreenFeatures.LUMEN)
            }
            if (hasAndSupportsTrimming()) {
                featureList.add(ScreenFeatures.TRIM)
            }
            // distinct keeps the first occurrence and its order, so [DIM, HUE, CCT, CCT] becomes
            // [DIM, HUE, CCT].
            val uniqueFeatures = featureList.distinct()
            featureList.clear()
            featureList.addAll(uniqueFeatures)
            return featureList
        }

    @Background
    open fun addFavorite() {
        val currentLocation = session.currentLocation
        val position: Int = favoriteManager.addFavorite(currentLocation, item)
        // Only a position above 0 counts as added. Otherwise the item is left as it was and
        // nothing is saved.
        if (position > 0) {
            item.favoritePosition = position
            saveAndNotifyChanges()
        }
    }

    /**
     * Saves first, then passes the same item to ChangesListener and to the application's changes
     * service.
     */
    private fun saveAndNotifyChanges() {
        save()
        val changeListener = ChangesListener.getInstance()
        changeListener.notifyChanges(item)
        val changesService = application.changesService
        changesService.itemUpdated(item)
    }

    open fun forceRemove() {
    }

    /**
     * A hook that returns false in this class. It controls the candlelight block in
     * fillLiveDataItem and the CANDLELIGHT entries in the feature lists.
     */
    open fun supportsCandlelight(): Boolean {
        return false
    }

    /**
     * Returns an empty list here, so supportsLumenPresets is false unless a subclass overrides
     * this.
     */
    open fun getLumenPresets(): List<LumenPreset> {
        return ArrayList()
    }

    open fun showInfo(): Boolean {
        return false
    }

    open fun showOTAMenu(): Boolean {
        return false
    }

    open fun showForceOTAMenu(): Boolean {
        return false
    }

    /**
     * Builds a new list on each call from the type tag. Controllers and any other tag get an empty
     * list. For devices, HALO_VIEW_APP_SUPPORT appears only if getSupportedFeaturesForMainSection
     * has already put it in featureList, so that call must come first.
     */
    open val otherSettings: ArrayList<ScreenFeatures>
        get() {
            val otherFeatures: ArrayList<ScreenFeatures> = ArrayList()
            when (item.typeTag) {
                Item.Tag.SCENE -> {
                    otherFeatures.add(ScreenFeatures.SCENE_MEMBER)
                    otherFeatures.add(ScreenFeatures.SCENE_TRANSITION)
                    otherFeatures.add(ScreenFeatures.SCHEDULES)
                    otherFeatures.add(ScreenFeatures.COUNTDOWN)
                }

                Item.Tag.DEVICE -> {
                    otherFeatures.add(ScreenFeatures.SCHEDULES)
                    otherFeatures.add(ScreenFeatures.GROUPS)
                    otherFeatures.add(ScreenFeatures.SCENES)
                    otherFeatures.add(ScreenFeatures.COUNTDOWN)
                    if (featureList.contains(ScreenFeatures.HALO_VIEW_APP_SUPPORT)) {
                        otherFeatures.add(ScreenFeatures.HALO_VIEW_APP_SUPPORT)
                    }
                }

                Item.Tag.GROUP -> {
                    otherFeatures.add(ScreenFeatures.GROUPS_MEMBERS)
                    otherFeatures.add(ScreenFeatures.SCHEDULES)
                    otherFeatures.add(ScreenFeatures.SCENES)
                    otherFeatures.add(ScreenFeatures.COUNTDOWN)
                }

                else -> {}
            }
            return otherFeatures
        }

    open fun hasAndSupportsTrimming(): Boolean {
        return false
    }

    /**
     * Does nothing for items that are not a Device. For a Device it hands AvionSensorHelper the
     * full product list and the toggle state.
     */
    fun handleWiredSensorToggle(checked: Boolean) {
        val device = item as? Device
        if (device != null) {
            val productsManager = application.productsManager
            val products = productsManager.getProducts().productList
            avionSensorHelper.handleWiredSensorToggle(products, device, checked)
        }
    }

    open val whiteMin: Int
        get() = item.whiteMin
    open val whiteMax: Int
        get() = item.whiteMax

    open fun hasLumenPresets(): Boolean {
        return false
    }

    open fun hasGroupStatus(): Boolean {
        // Groups report group status by default, and subclasses may change this.
        return isGroup()
    }

    val isOn: Boolean
        get() = item.isOn

    open val isDeviceOn: Boolean
        get() = item.isOn

    /**
     * Reports false when bleService is null.
     */
    open val isMeshActive: Boolean
        get() = bleService?.isMeshActive ?: false

    open fun shouldUseLumenPresets(): Boolean? {
        // Returns null, not false, when bleService is null, so callers must handle three outcomes.
        return bleService?.isMeshActive
    }

    /**
     * Flips the item's power, sends it through updateDevice, then posts PowerStatusChangeEvent
     * with the state after the flip.
     */
    fun toggle(isFromUser: Boolean) {
        item.toggle()
        updateDevice(isFromUser)
        eventManager.post(PowerStatusChangeEvent(item.isOn))
    }

    /**
     * Uses a new HardwareDescriptorUtils for the given item, and the cast throws
     * ClassCastException when the item is not HardwareDescriptorable. When no product resolves, it
     * returns an empty mutable list.
     */
    fun getLumenPresetsForProduct(device: OperableItem): List<LumenPreset> {
        val hardwareDescriptorUtils = HardwareDescriptorUtils()
        hardwareDescriptorUtils.init(device as HardwareDescriptorable)
        if (hardwareDescriptorUtils.product != null) {
            val lumenPresetManager = LumenPresetManager()
            val product = hardwareDescriptorUtils.product
            return Lists.newArrayList(lumenPresetManager.getLumenPresetsForProduct(product))
        }
        return Lists.newArrayList<LumenPreset>()
    }

    val unclaimProcess: UnClaimProcess<Device>
        get() = unClaimProcess

    open fun initUnclaim(unclaimInterface: UnclaimInterface) {
    }

    open val isUpgradeable: Boolean
        get() = false

    open fun isFirmwareNeedsUpdate(): Boolean {
        return false
    }

    open val isBatteryPowered: Boolean
        get() = false

    open fun isTestAccount(): Boolean {
        // && stops early, so the credentials are read only after isAuthenticated returns true.
        return User.isAuthenticated() && User.getInstance().credentials.isTestAccount
    }

    open fun fetchDate(listener: OnDateTimeUpdateEvent) {
    }

    open val uncommonFeaturesForMainSection: ArrayList<ScreenFeatures>
        get() = ArrayList()

    /**
     * The advanced section lists only candlelight and trim, using the same hooks that
     * fillLiveDataItem checks.
     */
    open fun getSupportedFeaturesForAdvancedSection(): ArrayList<ScreenFeatures> {
        val itemFeatures: ArrayList<ScreenFeatures> = ArrayList()
        if (supportsCandlelight()) {
            itemFeatures.add(ScreenFeatures.CANDLELIGHT)
        }
        if (hasAndSupportsTrimming()) {
            itemFeatures.add(ScreenFeatures.TRIM)
        }
        return itemFeatures
    }

    /**
     * Groups, scenes and controllers get at most DIM and LUMEN. The colour controls come only from
     * a device's product capabilities, not from the item's own support flags.
     */
    open fun getSupportedFeaturesForMainSection(): ArrayList<ScreenFeatures> {
        val itemFeatures: ArrayList<ScreenFeatures> = ArrayList()
        if (item.supportDim()) {
            itemFeatures.add(ScreenFeatures.DIM)
        }

        // Color, CCT and Hue are hidden for groups
        if (isDevice()) {
            // The product is resolved through a new HardwareDescriptorUtils. If no product
            // resolves, no colour features are added.
            val hardwareDescriptorUtils = HardwareDescriptorUtils()
            hardwareDescriptorUtils.init((item as HardwareDescriptorable))
            val product = hardwareDescriptorUtils.product

            product?.let {
                if (product.hasFeature(Product.Feature.RGBW)) {
                    itemFeatures.add(ScreenFeatures.RGBW)
                }
                if (product.hasFeature(Product.Feature.RGB)) {
                    itemFeatures.add(ScreenFeatures.RGB)
                }
                // HUE and SATURATION together with WHITE or a CCT range give all three controls.
                // HUE with WHITE or a CCT range but no SATURATION gives HUE and CCT. SATURATION
                // alone gives SATURATION. For example, a HUE and WHITE product without SATURATION
                // yields HUE, CCT.
                if (product.hasFeature(Product.Feature.HUE)
                    && product.hasFeature(Product.Feature.SATURATION)
                    && (product.hasFeature(Product.Feature.WHITE)
                            || product.hasCCTRange())
                ) {
                    //Add all since device supports HSLCCT
                    itemFeatures.add(ScreenFeatures.HUE)
                    itemFeatures.add(ScreenFeatures.SATURATION)
                    itemFeatures.add(ScreenFeatures.CCT)
                } else if (product.hasFeature(Product.Feature.HUE) && (product.hasFeature(Product.Feature.WHITE) || product.hasCCTRange())) {
                    itemFeatures.add(ScreenFeatures.HUE)
                    itemFeatures.add(ScreenFeatures.CCT)
                } else if (product.hasFeature(Product.Feature.SATURATION)) {
                    itemFeatures.add(ScreenFeatures.SATURATION)
                }

                // Makes sure white-only or CCT-range products that fell through the hue branches
                // still list CCT, without adding it twice.
                if (product.hasCCTRange() || product.hasFeature(Product.Feature.WHITE)) {
                    if (!itemFeatures.contains(ScreenFeatures.CCT)) {
                        itemFeatures.add(ScreenFeatures.CCT)
                    }
                }

                if (product.getExternalLink() != null) {
                    // This writes to the shared featureList, not to itemFeatures, so the main
                    // section never shows this entry. otherSettings picks it up from featureList.
                    featureList.add(ScreenFeatures.HALO_VIEW_APP_SUPPORT)
                }
            }

        }

        if (supportsLumenPresets()) {
            itemFeatures.add(ScreenFeatures.LUMEN)
        }
        return itemFeatures
    }


    open fun supportsLumenPresets(): Boolean {
        return getLumenPresets().isNotEmpty()
    }

    open val itemForLumenPresets: OperableItem
        get() = item

    /**
     * Does nothing until fillLiveDataItem has created the colour-mode holder. After that it
     * refreshes the holder from the item and reposts it.
     */
    open fun updateColorMode() {
        currentColorModeObservableItem.value?.let{itemCurrentMode ->
            itemCurrentMode.updateValue(item.colorMode(), item.isCandlelightActive)
            currentColorModeObservableItem.postValue(itemCurrentMode)
        }
    }

    /**
     * The shared path for hue, saturation, CCT and HSLCCT presets. It switches the item to HSLCCT,
     * stores all three values and saves. The BLE hscct command and turnOn follow only when the
     * user made the change and at least one of the three values differs from the last triple sent.
     * Finally it posts an OnChangeColorEvent carrying a preview colour.
     */
    private fun onHSCCTChange(hue: Int, color_temperature_kelvins: Int, saturation: Int, isFromUser: Boolean) {
        AviOnLogger.d(
            TAG,
            "onHSCCTChange: hue: $hue, cct: $color_temperature_kelvins and saturation: $saturation"
        )
        // The mode must be set before updateColorMode, which reads item.colorMode() to refresh the
        // holder.
        item.colorMode(ColorMode.HSLCCT)
        updateColorMode()
        item.HSLCCT(hue, saturation, color_temperature_kelvins)
        item.setSaturation(saturation)
        updateItem(isFromUser)
        /*
        * Trigger BLE commands only when the control is updated from user
        */
        if (isFromUser && (lastHueSent != hue || lastSaturationSent != saturation || lastHueCttSent != color_temperature_kelvins)) {
            bleService?.hscct(item.aviId, hue, saturation, color_temperature_kelvins)
            turnOn(isFromUser)
            lastHueSent = hue
            lastSaturationSent = saturation
            lastHueCttSent = color_temperature_kelvins
        }


        // The preview colour blends the CCT white with the hue colour. A blendARGB ratio of 0
        // gives the white and 1 gives the hue colour. The divisor is a Float, so a percentage of
        // 50 becomes 0.5 rather than integer 0. If colorFromHue returns null, no event is posted.
        val color = ColorsUtils.colorFromHue(hue)
        val colorToSend = color?.toInt()?.let{
            ColorUtils.blendARGB(
                Color.parseColor(getColorWhite(color_temperature_kelvins)),
                it,
                convertValueFrom0to255toPercentage(saturation) / 100.toFloat()
            )
        }
        colorToSend?.let {
            eventManager.post(
                OnChangeColorEvent(
                    it, COLOR_MODE.HSLCCT, item.typeTag == Item.Tag.DEVICE,
                    hue, saturation, color_temperature_kelvins
                )
            )
        }
    }

    /**
     * For user changes the slider also controls power. Moving to 0 while on stores dim 255 and
     * turns the item off. Moving above 0 while off stores the value as the last dim and turns it
     * on. Otherwise, a lit item with a nonzero stored dim takes the new level. The item is saved
     * on every call, but the BLE dim command goes out only for user changes that differ from
     * lastDimSent.
     */
    override fun onDimmingChange(dimming: Int, isFromUser: Boolean) {
        AviOnLogger.d(TAG, "onDimmingChange: progress: $dimming, fromUser: $isFromUser")
        if (isFromUser) {
            if (dimming == 0 && item.isOn || item.isOff && dimming > 0) {
                if (item.isOff && dimming > 0) {
                    item.lastDim(dimming)
                    turnOn(true)
                }
                if (dimming == 0 && item.isOn) {
                    item.dim(255)
                    turnOff(true)
                }
            } else if (item.dim() != 0) {
                if (item.isOn) {
                    item.dim(dimming)
                    if (!item.isOn) {
                        turnOn(true)
                    }
                }
            }
        }
        updateItem(isFromUser)
        if (isFromUser && lastDimSent != dimming) {
            // Clears the mixed-dim flag once a user level is sent, so the next fillLiveDataItem
            // sees hasMixedDim as false.
            item.setHasMixedDim(false)
            bleService?.dim(item.aviId, dimming)
            lastDimSent = dimming
        }
    }

    /**
     * toggleOn and toggleOff post a fixed power state instead of reading it back like toggle does.
     */
    private fun toggleOn(isFromUser: Boolean) {
        item.toggleOn()
        updateDevice(isFromUser)
        eventManager.post(PowerStatusChangeEvent(true))
    }

    private fun toggleOff(isFromUser: Boolean) {
        item.toggleOff()
        updateDevice(isFromUser)
        eventManager.post(PowerStatusChangeEvent(false))
    }

    /**
     * Picks the command by what the item supports. Dimmable items get their dim level, only for
     * user changes that differ from lastDimSent. Scenes are started or stopped according to
     * isDeviceOn. Anything else gets a power command whatever isFromUser is. UpdatedOperationEvent
     * is posted in every case.
     */
    private fun updateDevice(isFromUser: Boolean) {
        if (item.supportDim()) {
            if (isFromUser && lastDimSent != item.dim()) {
                bleService?.dim(item.aviId, item.dim())
                lastDimSent = item.dim()
            }
        } else if (isScene()) {
            if (isDeviceOn) {
                bleService?.startScene(item as Scene)
            } else {
                bleService?.stopScene(item as Scene)
            }
        } else {
            bleService?.power(item.aviId, isDeviceOn)
        }
        eventManager.post(UpdatedOperationEvent())
    }

    /**
     * Saves the item through the repository on every call, but posts UpdatedOperationEvent only
     * for user changes.
     */
    private fun updateItem(isFromUser: Boolean) {
        operableItemRepository.updateItem()
        if (isFromUser) {
            eventManager.post(UpdatedOperationEvent())
        }
    }

    fun turnOn(isFromUser: Boolean) {
        // turnOn and turnOff combine the power change with updateItemViewState, so the main and
        // dimming LiveData show the new state.
        toggleOn(isFromUser)
        updateItemViewState()
    }

    fun turnOff(isFromUser: Boolean) {
        toggleOff(isFromUser)
        updateItemViewState()
    }

    /**
     * Refreshes only holders that already exist. If fillLiveDataItem has not created them yet,
     * nothing is posted.
     */
    private fun updateItemViewState() {
        liveDataItem.value?.let { itemViewData ->
            itemViewData.fill(item)
            liveDataItem.postValue(itemViewData)
        }
        dimmingObservableItem.value?.let { dimmingViewDataItem ->
            dimmingViewDataItem.updateValue(item.dim(), item.isOn, item.hasMixedDim(), false)
            dimmingObservableItem.postValue(dimmingViewDataItem)
        }
    }

    /**
     * @param uri Picture URI
     */
    @Throws(FileNotFoundException::class)
    fun changePicture(uri: Uri) {
        // requestPicture runs first, as the argument is evaluated. It sets requestedPictureUri,
        // which then becomes the stored picture ID.
        PictureMapper.preparePicture(uri, requestPicture())
        changePicture(requestedPictureUri.toString())
    }

    /**
     * @param bitmap bitmap
     */
    fun changePicture(bitmap: Bitmap) {
        // Writes the bitmap to the URI from an earlier requestPicture or requestPictureProvider
        // call, then stores that URI as the picture.
        val context = AviOnApplication.getInstance().applicationContext
        PictureMapper.saveBitmap(bitmap, requestedPictureUri, context)
        changePicture(requestedPictureUri.toString())
    }

    @Throws(FileNotFoundException::class)
    fun changePicture() {
        PictureMapper.preparePicture(requestPicture())
        changePicture(requestedPictureUri.toString())
    }

    /**
     * Records the picture ID and time, marks the picture as not uploaded, then saves and notifies.
     * setValue must run on the main thread, unlike the postValue calls in fillLiveDataItem.
     */
    private fun changePicture(picture: String) {
        item.setPictureID(picture)
        val dateUtils: DateUtils = DateUtils.get()
        item.setPictureLastUpdate(dateUtils.currentTimeInMillis)
        item.setPictureUploaded(false)

        save()
        val changeListener = ChangesListener.getInstance()
        changeListener.notifyChanges(item)
        val itemViewData = liveDataItem.value
        val copy: ItemViewData? = itemViewData?.fill(item)
        liveDataItem.setValue(copy)
    }

    /**
     * After the rename, each child of a Device gets the new host name through AvionSensorHelper.
     * Then the main LiveData is refreshed with setValue, which also needs the main thread.
     */
    fun changeName(name: String) {
        item.setName(name)
        save()
        val changeListener = ChangesListener.getInstance()
        changeListener.notifyChanges(item)
        if (item is Device && ((item as Device).children.isNotEmpty())) {
            for (sensor in (item as Device).children) {
                avionSensorHelper.updatedHostName(name, sensor)
            }
        }
        val itemViewData = liveDataItem.value
        val copy: ItemViewData? = itemViewData?.fill(item)
        liveDataItem.setValue(copy)
    }

    /**
     * Gives read-only access to liveDataItem. After init or refresh it returns the new instance.
     */
    open val operableItem: LiveData<ItemViewData>?
        get() = liveDataItem

    /**
     * Must receive the same activity that registered the observers, because removeObservers only
     * detaches observers tied to that lifecycle owner.
     */
    fun removeAllObservers(operableItemSettingsActivity: OperableItemSettingsActivity) {
        dimmingObservableItem.removeObservers(operableItemSettingsActivity)
        rObservableItem.removeObservers(operableItemSettingsActivity)
        gObservableItem.removeObservers(operableItemSettingsActivity)
        bObservableItem.removeObservers(operableItemSettingsActivity)
        wObservableItem.removeObservers(operableItemSettingsActivity)
        cctObservableItem.removeObservers(operableItemSettingsActivity)
        hueObservableItem.removeObservers(operableItemSettingsActivity)
        saturationObservableItem.removeObservers(operableItemSettingsActivity)
        candlelightObservableItem.removeObservers(operableItemSettingsActivity)
        trimObservableItem.removeObservers(operableItemSettingsActivity)
        groupStatusObservableItem.removeObservers(operableItemSettingsActivity)
        currentColorModeObservableItem.removeObservers(operableItemSettingsActivity)
        presetSelectedObservable.removeObservers(operableItemSettingsActivity)
        speakerObservableItem.removeObservers(operableItemSettingsActivity)
    }

    /**
     * Runs in the background like addFavorite. Only an item whose favourite position is above 0 is
     * removed, then saved and notified.
     */
    @Background
    open fun removeFavorite() {
        if (item.favoritePosition > 0) {
            val location = session.currentLocation
            favoriteManager.removeFavorite(location, item)
            item.removeFavorite()
            saveAndNotifyChanges()
        }
    }

    /**
     * Sets requestedPictureUri from the item's identifier. The changePicture overloads read it
     * afterwards.
     */
    fun requestPicture(): Uri? {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        return requestedPictureUri
    }

    /**
     * Wraps the allocated file in a FileProvider content URI for cases where the URI is handed to
     * another app. The authority string must match the provider the app declares, or getUriForFile
     * throws IllegalArgumentException.
     */
    fun requestPictureProvider(context: Context): Uri? {
        requestedPictureUri = FileProvider.getUriForFile(
            context,
            "com.alvafen.fileprovider",
            PictureMapper.allocatePictureFile(item.identifier)
        )
        return requestedPictureUri
    }

    open fun setFavorite(isChecked: Boolean) {
        if (isChecked) {
            AviOnLogger.d(TAG, "Add item to Favorites")
            addFavorite()
        } else {
            AviOnLogger.d(TAG, "Remove item from Favorites")
            removeFavorite()
        }
    }

    /**
     * Check if product/Device supports SensorConfiguration
     * @return True if supports SensorConfiguration
     */
    fun supportSensorConfiguration(): Boolean {
        Log.d(TAG, "supportSensorConfiguration: ${item.aviId}")
        // Returns false for items without a hardware descriptor and when the descriptor is null.
        return if (item.isHardwareDescriptorable) {
            val hardwareDescriptor = (item as HardwareDescriptorable?)!!.hardwareDescriptor
            hardwareDescriptor?.supportMMSSensor() ?: false
        } else false
    }

    /**
     * Check if product/Device supports a speaker
     * @return True if supports a speaker
     */
    fun supportsSpeaker(): Boolean {
        // Uses the same descriptor lookup as supportSensorConfiguration, so non-descriptor items
        // report no speaker.
        return if (item.isHardwareDescriptorable) {
            val hardwareDescriptor = (item as HardwareDescriptorable?)!!.hardwareDescriptor
            hardwareDescriptor?.supportsSpeaker() ?: false
        } else false
    }

    fun getMMSensorStatus() {
        // Posts the locally known status first, without waiting for BLE. The BLE read, when the
        // service is available, may post a newer status later.
        getMMSensorLocal()
        if (session.isBLEServiceAvailable) {
            readSensorStatusBLE()
        }
    }

    fun getMMSensorLocal() {
        // Casts to Device, so this must be called only for devices. The first child is taken as
        // the sensor and resolved to a Controller in the current location. The controller is null
        // when there is no child, the item is not found or it is of another type.
        val device = item as Device
        val hardwareDescriptor = device.getHardwareDescriptor()
        val supportsCCIn = hardwareDescriptor.getProduct().supportsCCIn()
        var controller: Controller? = null
        val sensor = device.getChildren().firstOrNull()
        if (sensor != null) {
            controller = this.session.getCurrentLocation().findItem(sensor.avid).orNull() as? Controller
        }
        sensorStatusDataItem.postValue(SensorViewStatus(supportsCCIn, controller))
    }

    fun readSensorStatusBLE() {
        val ble = application.bleService
        // Asks the mesh about the sensor attached to this item. Nothing is posted when the reply
        // fails or the item is not a Device.
        ble.checkAvionSensorStatus(item.meshAviId, object: MessageResponseCallback<AssociatedSensorResponse?> {

            override fun onMessageEnd(response: AssociatedSensorResponse?, messageResponseCode: MessageResponseCode) {
                if (messageResponseCode.isSuccess) {
                    if (item is Device) {
                        val device = item as Device
                        // If the bus is connected, it registers the reported sensor, syncs the
                        // CC-in toggle and then checks the stored child. If not, it posts a status
                        // with hasBusConnected set to false.
                        if (response!!.hasBusConnected()?: false) {
                            val productsManager = application.productsManager
                            val products = productsManager.getProducts()
                            val productList = products.productList

                            // filter Sensor Product by Model
                            var productMMSensor = productList.firstOrNull {
                                // A product matches when its sensor model equals the reported
                                // model and it is a controller. A null aviOnSensorModel gives
                                // null, which never equals the reported model.
                                val isSensor = it.aviOnSensorModel?.toInt() == response.sensorModel && it.isController
                                isSensor
                            }

                            if (productMMSensor != null) {
                                avionSensorHelper.addAviOnSensor(
                                        device,
                                        productMMSensor,
                                        response
                                )
                            }

                            // This path only ever turns the wired-sensor toggle on. It never turns
                            // it off.
                            if (response.hasCCInConnected()) {
                                avionSensorHelper.handleWiredSensorToggle(
                                        application.productsManager.products.productList,
                                        device,
                                        true
                                )
                            }


                            //Update FW
                            val sensor = device.children.firstOrNull()
                            if (sensor != null) {
                                val node = session.currentLocation.findItem(sensor.avid)
                                // The child points to an item that is no longer in the location.
                                // It is dropped from the device, the session is saved, and a
                                // status without a controller is posted.
                                if (!node.isPresent) {
                                    device.children.remove(sensor)
                                    session.save()

                                    sensorStatusDataItem.postValue(
                                            SensorViewStatus(
                                                    device.hardwareDescriptor.product.supportsCCIn()
                                            )
                                    )
                                } else {
                                    val controller = node.get() as? Controller
                                    if (controller != null) {
                                        // The firmware list is replaced with a one-element array
                                        // only when the reported version is not already in it. The
                                        // change is then saved and both listeners are notified. If
                                        // the version is already listed, nothing is saved.
                                        if (!controller.hardwareDescriptor.firmwares.contains(
                                                        response.firmwareVersion
                                                )
                                        ) {
                                            controller.hardwareDescriptor.firmwares =
                                                    arrayOf(
                                                            response.firmwareVersion
                                                    )
                                            session.save()

                                            val changeListener =
                                                    ChangesListener.getInstance()
                                            changeListener.notifyChanges(controller)
                                            this@SettingsViewModel.changesService.itemUpdated(controller)
                                        }

                                        sensorStatusDataItem.postValue(
                                            SensorViewStatus(
                                                    device.hardwareDescriptor.product.supportsCCIn(),
                                                    controller
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            // When no bus is connected, the controller is still resolved from the
                            // first child, if one exists, so the screen can show it.
                            sensorStatusDataItem.postValue(
                                    SensorViewStatus(
                                            device.hardwareDescriptor.product.supportsCCIn(),
                                            if (device.children.firstOrNull() != null) session.currentLocation.findItem(device.children.firstOrNull()!!.avid).orNull() as? Controller else null,
                                            false
                                    )
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * The cast requires a HardwareDescriptorable item. It returns null when no product resolves.
     * The value comes from the product's external link, and getSupportedFeaturesForMainSection
     * checks that link is not null before it offers HALO_VIEW_APP_SUPPORT.
     */
    val haloPackageName: String?
        get() {
            val hardwareDescriptorUtils = HardwareDescriptorUtils()
            hardwareDescriptorUtils.init(item as HardwareDescriptorable)

            val product = hardwareDescriptorUtils.product
            if (product != null) {
                return product.externalLink!!.link
            }
            return null
        }

    val haloAppName: String?
        get() {
            // Does the same lookup as haloPackageName but returns the link's name.
            val hardwareDescriptorUtils = HardwareDescriptorUtils()
            hardwareDescriptorUtils.init(item as HardwareDescriptorable)

            val product = hardwareDescriptorUtils.product
            if (product != null) {
                return product.externalLink!!.name
            }
            return null
        }

    /**
     * True if selection is about to remove third party sensor
     * @return
     */
    fun isAboutToRemoveThirdPartySensor(isChecked: Boolean): Boolean {
        //If toggle is already ON -> don't show dialog
        if (!isChecked) {
            // Only an unchecked toggle can lead to the prompt. The device's first child is
            // resolved to a Controller, and if that controller's product has aviOnSensorModel -1
            // it is third party. No device, no child or no controller gives false.
            val device = item as? Device
            val isThirdPartySensor = device?.children?.firstOrNull()?.let { sensor ->
                val controller = session.currentLocation.findItem(sensor.avid).orNull() as? Controller
                controller?.let { it.hardwareDescriptor.product.aviOnSensorModel == -1 }
            } ?: false
            if (isThirdPartySensor) {
                return true
            }
        }
        return false
    }

    override fun onHueChange(progress: Int, isFromUser: Boolean) {
        // Combines the new hue with the current CCT and saturation from their holders. Either
        // value is 0 when its holder is empty.
        onHSCCTChange(progress, cctObservableItem.value?.dimming ?: 0, saturationObservableItem.value?.dimming ?: 0, isFromUser)
    }

    override fun onCCTChange(progress: Int, isFromUser: Boolean) {
        AviOnLogger.d(TAG, "onCCTChange: progress: $progress, fromUser: $isFromUser")
        // If the item supports hue (for a group, every member does), CCT is sent as part of
        // HSLCCT. Otherwise it becomes a plain white command, with a preview colour taken from the
        // whiteMin to whiteMax range.
        if (checkCapability(COLOR_MODE.HUE)) {
            onHSCCTChange(hueObservableItem.value?.dimming ?: 0, progress, saturationObservableItem.value?.dimming?: 0, isFromUser)
        } else {
            val colorWhite = Color.parseColor(
                getColorFromAvailableRange(
                    item.whiteMin,
                    item.whiteMax,
                    progress
                )
            )
            eventManager.post(OnChangeColorEvent(colorWhite, COLOR_MODE.WHITE))
            item.setColorAndMode(ColorMode.WHITE, progress)
            updateColorMode()
            updateItem(isFromUser)
            // Sent only for user changes that differ from lastWhiteCttSent, then the item is
            // turned on.
            if (isFromUser && lastWhiteCttSent != progress) {
                bleService?.white(item.aviId, progress)
                turnOn(isFromUser)
                lastWhiteCttSent = progress
            }
        }
    }

    override fun onSaturationChange(progress: Int, isFromUser: Boolean) {
        onHSCCTChange(hueObservableItem.value?.dimming ?: 0, cctObservableItem.value?.dimming ?: 0, progress, isFromUser)
    }

    /**
     * Full presets: HSLCCT uses the preset's hue, kelvins and saturation. RGB and RGBW unpack
     * preset.color into channels, and RGBW also takes preset.white. Null presets and other modes
     * are ignored.
     */
    override fun onPresetSelected(preset: Preset?, mode: COLOR_MODE, isFromUser: Boolean) {
        if (mode == COLOR_MODE.HSLCCT) {
            if (preset != null) {
                onHSCCTChange(preset.hue, preset.kelvins, preset.saturation, isFromUser)
            }
        } else if (mode == COLOR_MODE.RGB) {
            if (preset != null) {
                onRGBChange(Color.red(preset.color), Color.green(preset.color), Color.blue(preset.color), isFromUser)
            }
        } else if (mode == COLOR_MODE.RGBW && preset != null) {
            onRGBWChange(Color.red(preset.color), Color.green(preset.color), Color.blue(preset.color), preset.white, isFromUser)
        }
    }

    /**
     * Single-value presets: COLOR routes the value as a hue and WHITE as a CCT. RGB and RGBW
     * unpack a packed colour, with the RGBW white forced to 0.
     */
    override fun onPresetSelected(color: Int, mode: COLOR_MODE, isFromUser: Boolean) {
        if (mode == COLOR_MODE.COLOR) {
            onHueChange(color, isFromUser)
        } else if (mode == COLOR_MODE.WHITE) {
            onCCTChange(color, isFromUser)
        } else if (mode == COLOR_MODE.RGB) {
            onRGBChange(Color.red(color), Color.green(color), Color.blue(color), isFromUser)
        } else if (mode == COLOR_MODE.RGBW) {
            onRGBWChange(Color.red(color), Color.green(color), Color.blue(color), 0, isFromUser)
        }
    }

    /**
     * For a group, the capability must hold for every device, and an empty group yields true
     * because the loop never runs. For example, a group with one RGBW device and one RGB-only
     * device fails the RGBW check.
     */
    private fun checkCapability(mode: COLOR_MODE): Boolean {
        var supported: Boolean
        if (item.typeTag == Item.Tag.GROUP) {
            supported = true
            for (deviceInGroup in (item as Group).devices) {
                supported = supported && checkCapability(mode, deviceInGroup)
            }
        } else {
            supported = checkCapability(mode, item)
        }
        return supported
    }

    private fun checkCapability(mode: COLOR_MODE, item: OperableItem): Boolean {
        // Only RGBW, RGB and HUE are checked here. Every other mode reports false.
        return when (mode) {
            COLOR_MODE.RGBW -> item.supportRGBW()
            COLOR_MODE.RGB -> item.supportRGB()
            COLOR_MODE.HUE -> item.supportHue()
            else -> false
        }
    }

    override fun onCandlelightStatusChange(isActive: Boolean, isFromUser: Boolean) {
        // Saves the flag and refreshes the colour-mode holder, which also carries the candlelight
        // state. The BLE enable command goes out only for user changes, and its reply is ignored.
        item.setCandlelightIsActive(isActive)
        updateItem(isFromUser)
        updateColorMode()
        if (isFromUser) {
            bleService?.enableCandlelight(item.aviId, isActive) { _, _ -> }
        }
    }

    /**
     * Posts the preview event on every call. The item is rewritten when the colour or white
     * differs, or whenever the user made the change. The BLE rgbw command also requires at least
     * one of the four channels to differ from the last values sent.
     */
    open fun onRGBWChange(red: Int, green: Int, blue: Int, rgbWhite: Int, isFromUser: Boolean) {
        val rgbValue = Color.rgb(red, green, blue)

        AviOnLogger.d(TAG, "onRGBWChange: $rgbValue red: $red, green: $green and blue: $blue")
        eventManager.post(OnChangeColorEvent(rgbValue))

        // For example, a programmatic call with the item's current colour and white does nothing
        // beyond posting the event.
        if ((item.color() != rgbValue || item.getWhiteRGBW() != rgbWhite) || isFromUser) {
            item.setColorAndMode(ColorMode.RGBW, rgbValue)
            updateColorMode()
            item.whiteRGBW(rgbWhite)
            updateItem(isFromUser)
            if (isFromUser && (lastRedSent != red || lastGreenSent != green || lastBlueSent != blue || lastRgbWhiteSent != rgbWhite)) {
                bleService?.rgbw(item.aviId, red, green, blue, rgbWhite)
                turnOn(isFromUser)
                lastRedSent = red
                lastGreenSent = green
                lastBlueSent = blue
                lastRgbWhiteSent = rgbWhite
            }
        }
    }

    /**
     * The channel dedupe fields are shared with RGBW. After an RGBW send, an RGB send with the
     * same red, green and blue is not sent over BLE.
     */
    open fun onRGBChange(red: Int, green: Int, blue: Int, isFromUser: Boolean) {
        val rgbValue = Color.rgb(red, green, blue)

        AviOnLogger.d(TAG, "onRGBChange RGB: $rgbValue red: $red, green: $green and blue: $blue")
        eventManager.post(OnChangeColorEvent(rgbValue, COLOR_MODE.RGB))

        if (item.color() != rgbValue || isFromUser) {
            item.setColorAndMode(ColorMode.RGB, rgbValue)
            updateColorMode()
            updateItem(isFromUser)
            if (isFromUser && (lastRedSent != red || lastGreenSent != green || lastBlueSent != blue)) {
                bleService?.rgb(item.aviId, red, green, blue)
                turnOn(isFromUser)
                lastRedSent = red
                lastGreenSent = green
                lastBlueSent = blue
            }
        }
    }

    /**
     * Reads all four channel holders, using 0 for any empty one. sendRGBW forces RGBW. Otherwise
     * RGBW is chosen only when the item (for a group, every member) supports it.
     */
    override fun onAnyRGBWValuesChange(isFromUser: Boolean, sendRGBW: Boolean) {
        val red: Int = rObservableItem.value?.dimming ?: 0
        val green: Int  = gObservableItem.value?.dimming ?: 0
        val blue: Int  = bObservableItem.value?.dimming ?: 0
        val white: Int  = wObservableItem.value?.dimming ?: 0

        if (sendRGBW) {
            onRGBWChange(red, green, blue, white, isFromUser)
        } else {
            when {
                checkCapability(COLOR_MODE.RGBW) -> {
                    onRGBWChange(red, green, blue, white, isFromUser)

                }
                else -> {
                    onRGBChange(red, green, blue, isFromUser)
                }
            }
        }
    }

    fun sendMultipleRGB(
            red: Int,
            green: Int,
            blue: Int,
            whiteRGBW: Int,
            isFromUser: Boolean
    ) {
        val rgbValue = Color.rgb(red, green, blue)

        AviOnLogger.d(TAG, "sendMultipleRGB RGB: $rgbValue red: $red, green: $green and blue: $blue")
        eventManager.post(OnChangeColorEvent(rgbValue, COLOR_MODE.RGBW))

        // Works like onRGBWChange, but the white channel is written only when it changed.
        if (item.color() != rgbValue || item.getWhiteRGBW() != whiteRGBW || isFromUser) {
            item.setColorAndMode(ColorMode.RGBW, rgbValue)
            updateColorMode()
            if (item.getWhiteRGBW() != whiteRGBW) {
                item.whiteRGBW(whiteRGBW)
            }
            updateItem(isFromUser)
            if (isFromUser && (lastRedSent != red || lastGreenSent != green || lastBlueSent != blue || lastRgbWhiteSent != whiteRGBW)) {
                // A group gets rgb if any device supports RGB and rgbw if any supports RGBW, so a
                // mixed group gets both. A single item is always sent both commands.
                if (item is Group) {
                    val sendRGBOnly = (item as Group).devices.any { device -> device.supportRGB() }
                    if (sendRGBOnly) {
                        bleService?.rgb((item as Group).aviId, red, green, blue)
                    }
                    val sendRGBW = (item as Group).devices.any { device -> device.supportRGBW() }
                    if (sendRGBW) {
                        bleService?.rgbw((item as Group).aviId, red, green, blue, whiteRGBW)
                    }
                } else {
                    bleService?.rgb(item.aviId, red, green, blue)
                    bleService?.rgbw(item.aviId, red, green, blue, whiteRGBW)
                }
                turnOn(isFromUser)
                lastRedSent = red
                lastGreenSent = green
                lastBlueSent = blue
                lastRgbWhiteSent = whiteRGBW
            }
        }
    }

    /**
     * Triggered when speaker mode settings switch is changed from UI and user selects on/off
     */
    override fun onSpeakerSettingsChange(speakerMode: SpeakerModeMessageResponse.SpeakerMode, isFromUser: Boolean) {
        val modeInteger =  if (speakerMode == SpeakerModeMessageResponse.SpeakerMode.MASTER){
            0
        } else{
            1 //Any other mode is stored as satellite
        }
        // The mode is only stored and saved. No BLE command is sent from here.
        item.setSpeakerMode(modeInteger)
        updateItem(isFromUser)
    }

    /**
     * Triggered when user selects a value for trim
     */
    override fun onTrimChange(trim: Int, isFromUser: Boolean) {
        // The trim value is only stored and saved. No BLE command is sent from here.
        item.setHighTrim(trim)
        updateItem(isFromUser)
    }

    /**
     * Sensor status for the screen. controller is null when none is resolved, and hasBusConnected
     * defaults to true and is false only in the BLE branch where no bus is connected.
     */
    class SensorViewStatus(
        val supportsCCIn: Boolean,
        val controller: Controller? = null,
        val hasBusConnected: Boolean = true
    )

    /**
     * Finds this item's member by SceneMember equality. indexOf gives -1 when there is none and
     * getOrNull(-1) is null, so the scene is returned unchanged. Otherwise the member gets the
     * current item and its operations and is marked as modified.
     */
    fun getSceneModifiedFun(): Scene? {
        val sceneMember = SceneMember(item)
        val sceneModifiedPosition: Int = sceneModified?.members?.indexOf(sceneMember) ?: -1

        val sceneOperableItemMember: SceneMember? = sceneModified?.members?.getOrNull(sceneModifiedPosition)
        sceneOperableItemMember?.operableItem = item
        sceneOperableItemMember?.setOperations(Lists.newArrayList(item.operations.values()))
        sceneOperableItemMember?.setModifiedState(true)
        return sceneModified
    }

    fun onEvent(itemUpdatedEvent: ItemUpdatedEvent) {
        // Reacts only to updates for this item's aviId. It reloads the item from the repository
        // and refills the LiveData, skipping a null result. The reloaded object is not assigned to
        // item.
        if (itemUpdatedEvent.deviceId.compareTo(item.aviId) == 0) {
            val updatedItem = operableItemRepository.getOperableItem(itemUpdatedEvent.deviceId)
            if (updatedItem != null) {
                fillLiveDataItem(updatedItem)
            }
        }
    }

    enum class ScreenFeatures {
        DIM, CANDLELIGHT, COLOR, CCT, HUE, RGB, HSLCCT, RGBW, R, G, B, W, SATURATION, POWER,
        DEVICE, GROUPS, GROUPS_MEMBERS, SCENES, SCHEDULES, COUNTDOWN, TRANSITION, MEMBER, SCENE_MEMBER, SCENE_TRANSITION, TRIM, LUMEN,
        HALO_VIEW_APP_SUPPORT, SPEAKER, CONNECTED_HARDWARE
    }

    companion object {
        private val TAG: String = SettingsViewModel::class.java.simpleName

        /**
         * Shared by all instances. getSceneOperableItemMember reads the sticky SceneEditEvent from
         * it.
         */
        var staticEventManager = EventManager()

        /**
         * Resolves the locator once to read the type tag, then creates and inits the matching
         * AndroidAnnotations bean: groups, scenes, or everything else. Scene-member mode is set
         * for groups and other items when sceneItemLocator is given, but never for scenes. A null
         * itemLocator returns a plain OperableItemSettingsViewModel without init, so its lateinit
         * fields stay unset.
         */
        fun build(context: Context, itemLocator: ItemLocator?, sceneItemLocator: ItemLocator?): SettingsViewModel {
            return itemLocator?.let {locator ->
                val operableItemRepository = OperableItemRepository_.getInstance_(AviOnApplication.getInstance().applicationContext)
                operableItemRepository.initRepository(locator)
                when (operableItemRepository.item.typeTag) {
                    Item.Tag.GROUP -> {
                        val groupSettingsViewModel = GroupSettingsViewModel_.getInstance_(AviOnApplication.getInstance().applicationContext)
                        groupSettingsViewModel.init(AviOnApplication.getInstance().applicationContext, locator)
                        groupSettingsViewModel.isSceneMemberMode = sceneItemLocator != null
                        if (groupSettingsViewModel.isSceneMemberMode) {
                            // True only when the scene locator resolves in the repository, and
                            // only then is the member copy loaded.
                            groupSettingsViewModel.inSceneModeCreated =
                                    sceneItemLocator?.let { operableItemRepository.find(it) } != null
                            if (groupSettingsViewModel.inSceneModeCreated) {
                                getSceneOperableItemMember(groupSettingsViewModel)
                            }
                        }
                        groupSettingsViewModel
                    }
                    Item.Tag.SCENE -> {
                        val sceneSettingsViewModel = SceneSettingsViewModel_.getInstance_(AviOnApplication.getInstance().applicationContext)
                        sceneSettingsViewModel.init(context, locator)
                        sceneSettingsViewModel
                    }
                    else -> {
                        val operableItemSettingsViewModel = OperableItemSettingsViewModel_.getInstance_(AviOnApplication.getInstance().applicationContext)
                        operableItemSettingsViewModel.init(AviOnApplication.getInstance().applicationContext, locator)
                        operableItemSettingsViewModel.isSceneMemberMode =
                            sceneItemLocator != null
                        if (operableItemSettingsViewModel.isSceneMemberMode) {
                            operableItemSettingsViewModel.inSceneModeCreated =
                                    sceneItemLocator?.let { operableItemRepository.find(it) } != null
                            if (operableItemSettingsViewModel.inSceneModeCreated) {
                                getSceneOperableItemMember(operableItemSettingsViewModel)
                            }
                        }
                        operableItemSettingsViewModel
                    }
                }
            }?: run {
                OperableItemSettingsViewModel()
            }
        }

        private fun getSceneOperableItemMember(viewModel: SettingsViewModel) {
            // The cast requires a sticky SceneEditEvent to be present. The member's operations are
            // applied to its own item copy, which then replaces viewModel.item. If no member
            // matches, item stays as it was and the LiveData is refilled from it.
            val sceneEditEvent = staticEventManager.getSticky(SceneEditEvent()) as SceneEditEvent
            viewModel.sceneModified = sceneEditEvent.scene
            val sceneMember = SceneMember(viewModel.item)
            val sceneModifiedPosition = viewModel.sceneModified?.members?.indexOf(sceneMember)
            val sceneOperableItemMember = sceneModifiedPosition?.let { position -> viewModel.sceneModified?.members?.getOrNull(position) }
            val operableItem = sceneOperableItemMember?.operableItem
            operableItem?.overrideOperations(sceneOperableItemMember.getOperations())
            operableItem?.let { viewModel.item = it }
            viewModel.fillLiveDataItem(viewModel.item)
        }
    }
}
