/*
 * Backs a sensor controller's details screen: it records edits to a working copy and sends them to
 * the device over Bluetooth one message at a time. Each on...Changed handler writes into the
 * working copy's configuration and adds a string key to changesSet when the value differs from the
 * stored item. onSave either sends the whole configuration through the messaging helper, or walks
 * changesSet with sendChangesOverBLE; each acknowledgment callback removes its key on success and
 * calls sendChangesOverBLE again. When no keys remain or a failure is flagged, saveChanges commits
 * or resets, raises or resolves a configuration-error notification, and posts the outcome. The
 * retry object keeps a snapshot of pending keys so a failed save can be resent, and progress is
 * derived from acknowledged messages against the expected message count.
 */
package com.alvafen.app.device.details

import androidx.lifecycle.MutableLiveData
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.MMSConfigurationReadHelper
import com.alvafen.app.common.MMSensorMessagingHelper
import com.alvafen.app.common.MMSensorProgressListener
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.ALSMode
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.BehaviorChange
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.IdLocator
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.Product
import com.alvafen.util.AnimatedSavingProgress
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * Also acts as the MMSensorProgressListener handed to the messaging helper, so all-config sends
 * report each acknowledgment back through onMesssageResponse.
 */
@EBean
open class MMSensorControllerViewModel : BaseControllerDetailsViewModel<Controller>(),
    MMSensorProgressListener {

    companion object {

        private val TAG = MMSensorControllerViewModel::class.java.simpleName

        const val ALL_MESSAGES_LENGHT = 24

        /**
         * States posted to readingConfig while the controller's configuration is read back from
         * the device.
         */
        const val READING_CONFIG_IDLE = 0
        const val READING_CONFIG_ACTIVE = 1
        const val READING_CONFIG_INACTIVE_MESH = 2
        const val READING_CONFIG_NOT_REACHABLE = 3

        /**
         * States posted to saving and passed to updateProgress; only SAVING_SUCCESS skips the
         * message-count calculation.
         */
        const val SAVING_IDLE = 0
        const val SAVING_ACTIVE = 1
        const val SAVING_SUCCESS = 2
        const val SAVING_ERROR = 3

        const val TIME_DELAY1_MINUTES_DEFAULT = 5
        const val TIME_DELAY2_MINUTES_DEFAULT = 2

        /**
         * Timer and dimming slot indexes passed to sensorTimer and sensorDimming on hardware
         * without multi-association.
         */
        private const val TIMER_1 = 0
        private const val TIMER_2 = 1
        private const val DIMMING_1 = 0
        private const val DIMMING_2 = 1
        /**
         * Target id used by sendDim1 and sendDim2 on multi-association hardware when the stored
         * item has no associated operable item.
         */
        private const val DEFAULT_ASSOCIATION_ID = 8000L
    }

    @Bean
    protected lateinit var permissionsManager: PermissionsManager

    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    /**
     * Working copy taken from the session's dirty location copy in reset; every edit lands here,
     * while item keeps the stored values that edits are compared against.
     */
    protected lateinit var itemCopy: Controller

    var parent: Item? = null

    @Bean
    lateinit var mmSensorMessagingHelper: MMSensorMessagingHelper

    @Bean
    protected lateinit var configReadHelper: MMSConfigurationReadHelper

    val onSensorRemoved = ActionLiveData<NullModel>()
    val sensorReadStatus = ActionLiveData<SensorReadStatus>()
    val onSavingProgressUpdate = MutableLiveData<AnimatedSavingProgress>()
    /**
     * Keys of settings that differ from the stored item. mutableSetOf keeps insertion order, so
     * changes are sent in the order they were first made, with "active" held back by getNextKey.
     */
    protected val changesSet = mutableSetOf<String>()

    /**
     * Acknowledged messages in the current save; set back to 0 at the start of every save, retry
     * and saveChanges.
     */
    var successResponseCount = 0

    lateinit var controllerLocator: ItemLocator
    /**
     * Hours, minutes and seconds sent by sensorTimer; filled from the configuration by
     * setTimeArrays and replaced by the time-delay handlers.
     */
    var initialDelayHHMMSS: IntArray? = null
    var finalDelayHHMMSS: IntArray? = null

    /**
     * Set when a configuration-error notification already exists for this controller; makes
     * retries resend everything and progress count the full configuration. Cleared only by a
     * successful saveChanges.
     */
    var sendAllConfig = false

    val changeTrigger = ActionLiveData<Boolean>()
    val saving = MutableLiveData(SAVING_IDLE)
    val readingConfig = ActionLiveData<Int>()

    /**
     * Behavior id to kind of change; each entry counts as three messages in the progress total and
     * is sent by sendBehaviorChanges.
     */
    private val behaviorChanges = mutableMapOf<Long, BehaviorChange>()

    // Pending changes kept to resend them when a save is retried
    private val retry = object {
        // Set by a retry with select; makes saveChanges call reset instead of committing the dirty
        // copy to the session.
        var active = false
        // Set by any failed acknowledgment; once true the send loop stops sending and goes to
        // saveChanges.
        var error = false
        val changesSet = mutableSetOf<String>()
        val behaviorChanges = mutableMapOf<Long, BehaviorChange>()

        // Leaves both flags false and the snapshot empty; reset() skips this while error is set so
        // a failed save can still be retried.
        fun reset() {
            active = false
            error = false
            changesSet.clear()
            behaviorChanges.clear()
        }
    }

    /**
     * Turns read results into readingConfig states; a successful read goes straight on to saving.
     */
    private inner class MMSConfigReadCallback : MMSConfigurationReadHelper.MMSConfigurationReadCallback {
        override fun onMeshNotActive() {
            readingConfig.postValue(READING_CONFIG_INACTIVE_MESH)
        }

        override fun onNotReachable() {
            readingConfig.postValue(READING_CONFIG_NOT_REACHABLE)
        }

        /**
         * readConfig has already reset retry, so saveChanges here commits the dirty copy and posts
         * success unless something else set the error flag.
         */
        override fun onSuccess(controller: Controller) {
            readingConfig.postValue(READING_CONFIG_IDLE)
            saving.postValue(SAVING_ACTIVE)
            saveChanges()
        }

        /**
         * A null id clears the association; an id not found among the current location's operable
         * items leaves the copy's association unchanged.
         */
        override fun onAssociatedItemResponse(associatedItemAvId: Long?) {
            if (associatedItemAvId != null) {
                val associatedItem = session.currentLocation.findOperableItem(associatedItemAvId)
                if (associatedItem.isPresent) {
                    itemCopy.operableItem = associatedItem.get()
                    session.dirtyLocationsCopy.updateItem(itemCopy)
                }
            } else {
                itemCopy.operableItem = null
                session.dirtyLocationsCopy.updateItem(itemCopy)
            }
        }

    }

    /**
     * Falls back to the "tap to associate" prompt when the working copy has no operable item.
     */
    val associatedDeviceCellText: String
        get() {
            return itemCopy.operableItem?.name
                ?: application.getString(R.string.tap_to_associate_sensor)

        }

    /**
     * For three behaviors this gives "3 " followed by the behavior_s string; with none it shows
     * the configure prompt.
     */
    val behaviorsCellText: String
        get() {
            return if (itemCopy.behaviors.size > 0) {
                "${itemCopy.behaviors.size} ${application.getString(R.string.behavior_s)}"
            } else application.getString(R.string.tap_to_configure)
        }

    val config: ControllerConfiguration get() = itemCopy.controllerConfiguration

    val firmwareVersions: Array<String> get() = itemCopy.hardwareDescriptor.firmwares

    val product: Product get() = itemCopy.hardwareDescriptor.product

    val isAssociated: Boolean get() = itemCopy.hasOperableItem()

    /**
     * Behavior edits count here only through the "behavior" key that onBehaviorsChanged adds.
     */
    fun hasUnsavedChanges() = changesSet.isNotEmpty()

    /**
     * With a null locator nothing is reset and only the base initialization runs.
     */
    override fun initialize(
        locator: ItemLocator?,
        context: ViewModelContext?,
        reload: Boolean
    ) {
        locator?.let {
            // controllerLocator must be set before reset, which looks both copies up by it; reset
            // must run before fetchParent, which reads config from the new working copy.
            controllerLocator = it
            reset()
            fetchParent()
            configReadHelper.callback = MMSConfigReadCallback()
        }

        super.initialize(locator, context, reload)
    }

    /**
     * Only controllers of type AVI_ON_SENSOR with a parent avid found in the current location set
     * parent; otherwise parent keeps its previous value.
     */
    private fun fetchParent() {
        if (config.type == ControllerConfiguration.Type.AVI_ON_SENSOR) {
            val avid = config.parent?.avid
            if (avid != null) {
                val parentItem = currentLocation.findItem(avid)
                if (parentItem.isPresent) {
                    parent = parentItem.get()
                }
            }
        }
    }

    /**
     * With select, resends either the whole configuration or the retry snapshot copied back into
     * the pending sets; without it, saveChanges runs at once and nothing is sent.
     */
    fun onRetrySave(select: Boolean) {
        saving.postValue(MMSensorControllerViewModel.SAVING_ACTIVE)
        successResponseCount = 0
        if (select) {
            retry.active = true
            retry.error = false
            if (sendAllConfig) sendAllConfigOverBLE()
            else {
                changesSet.clear()
                changesSet.addAll(retry.changesSet)
                behaviorChanges.clear()
                behaviorChanges.putAll(retry.behaviorChanges)
                sendChangesOverBLE()
            }
        } else
            saveChanges()
    }

    fun onTimeDelay1Changed(hours: Int, minutes: Int, seconds: Int) {
        initialDelayHHMMSS = intArrayOf(hours, minutes, seconds)

        // For example 0 h, 5 min, 30 s gives 0*3600 + 5*60 + 30 = 330 seconds.
        config.initialDelay = hours * 3600 + minutes * 60 + seconds
        config.updateMSControlTime(hardwareDescriptorUtils)
        // Sending "time_delay_1" also sends the MS control time that updateMSControlTime derives
        // here.
        updateChanges("time_delay_1", config.initialDelay != item.controllerConfiguration.initialDelay)
    }

    fun onTimeDelay2Changed(hours: Int, minutes: Int, seconds: Int) {
        finalDelayHHMMSS = intArrayOf(hours, minutes, seconds)

        config.finalDelay = hours * 3600 + minutes * 60 + seconds
        updateChanges("time_delay_2", config.finalDelay != item.controllerConfiguration.finalDelay)
    }

    /**
     * Uses setValue rather than postValue, so it must be called on the main thread.
     */
    fun onSave(select: Boolean) {
        saving.value = SAVING_ACTIVE
        successResponseCount = 0
        if (select) {
            with(itemCopy) {
                val shouldSendConfig = aviOnNotificationsCenter.existsSensorConfigErrorNotification(
                    aviId
                )

                // An earlier configuration-error notification means the device may not match
                // stored values, so every setting is sent and the per-key sets are emptied.
                if (shouldSendConfig) {
                    sendAllConfig = true
                    changesSet.clear()
                    behaviorChanges.clear()
                    retry.reset()
                    sendAllConfigOverBLE()
                    updateProgress(SAVING_ACTIVE, 0)
                } else {
                    // Keys are trimmed first so the retry snapshot holds exactly what will be
                    // sent.
                    processKeysBeforeSaving()
                    retry.changesSet.clear()
                    retry.changesSet.addAll(changesSet)
                    retry.behaviorChanges.clear()
                    retry.behaviorChanges.putAll(behaviorChanges)
                    updateProgress(SAVING_ACTIVE, 0)
                    sendChangesOverBLE()
                }
            }
        } else {
            saveChanges()
        }
    }

    /**
     * After an association change on multi-association hardware with a target, sendAssociation
     * already sends both dim levels, so the separate "motion_level" and "dim_level" keys are
     * dropped.
     */
    protected open fun processKeysBeforeSaving() {
        with(changesSet) {
            if (contains("target_avid")) {
                with(item.hardwareDescriptor) {
                    if (supportsMultiAssociation()) {
                        if (itemCopy.hasOperableItem()) {
                            remove("motion_level")
                            remove("dim_level")
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed key stays in changesSet; the loop is still re-entered, sees retry.error and ends in
     * saveChanges.
     */
    internal fun sendNextChange(key: String) = object : MessageResponseCallback<AcknowledgeMessageResponse> {
        override fun onMessageEnd(
            response: AcknowledgeMessageResponse?,
            code: MessageResponseCode
        ) {
            if (code.isSuccess) {
                successResponseCount++
                changesSet.remove(key)
            } else
                retry.error = true

            updateProgress(SAVING_ACTIVE, successResponseCount)

            sendChangesOverBLE()
        }
    }

    /**
     * Same pattern for behaviors: success removes the id, failure flags an error, and
     * sendBehaviorChanges continues or hands back to the main loop.
     */
    private fun sendNextBehaviorChange(behaviorId: Long) = object : MessageResponseCallback<AcknowledgeMessageResponse> {
        override fun onMessageEnd(
            response: AcknowledgeMessageResponse?,
            code: MessageResponseCode
        ) {
            if (code.isSuccess) {
                successResponseCount++
                behaviorChanges.remove(behaviorId)
            } else {
                retry.error = true
            }
            updateProgress(SAVING_ACTIVE, successResponseCount)
            sendBehaviorChanges()
        }

    }

    /**
     * Runs on a background thread; clearing retry first keeps an earlier error or snapshot from
     * blocking the save started by a successful read.
     */
    @Background
    open fun readConfig() {
        readingConfig.postValue(READING_CONFIG_ACTIVE)
        retry.reset()

        configReadHelper.readControllerConfiguration(itemCopy)
    }

    /**
     * Skipped when the stored configuration does not need a first read.
     */
    fun readConfiguration() {
        if (item.controllerConfiguration.needFirstRead()) {
            readConfig()
        }
    }

    /**
     * Discards all edits: both pending sets are cleared, the dirty copy is cleaned and both the
     * working copy and the stored item are fetched again.
     */
    fun reset() {
        changesSet.clear()
        behaviorChanges.clear()
        session.cleanDirtyLocationsCopy()
        itemCopy = session.dirtyLocationsCopy.findItem(controllerLocator) as Controller
        itemCopy.hardwareDescriptor.product
        item = session.currentLocation.findItem(controllerLocator) as Controller

        setTimeArrays()

        // While the last save failed, the retry snapshot survives so onRetrySave can resend it.
        if (!retry.error) retry.reset()

        changeTrigger.postValue(false)
    }

    /**
     * End point of every send path, reached when the loop empties, stops on an error, or the
     * all-config send completes.
     */
    @Background
    override fun saveChanges() {
        updateProgress(SAVING_ACTIVE, 0)
        successResponseCount = 0
        // Successful keys were already removed, so the snapshot holds only failed and unsent
        // changes; if two of five succeeded, three are kept for retry.
        if (retry.error) {
            retry.changesSet.clear()
            retry.changesSet.addAll(changesSet)
            retry.behaviorChanges.clear()
            retry.behaviorChanges.putAll(behaviorChanges)
        }

        // Normal saves make the dirty copy the current location and refresh item; retries reset
        // instead.
        if (!retry.active) {
            session.setLocation(session.dirtyLocationsCopy)
            item = session.currentLocation.findItem(controllerLocator) as Controller
            confirmChanges()
        } else reset()

        if (retry.error) {
            aviOnNotificationsCenter.createSensorConfigErrorNotification(itemCopy.aviId)
            updateProgress(SAVING_ERROR, 0)
            saving.postValue(SAVING_ERROR)
        } else {
            sendAllConfig = false
            aviOnNotificationsCenter.updateLocalNotificationToResolved(
                AviOnLocalNotificationCode.SENSOR_CONFIG_ERROR, itemCopy.aviId,
                AviOnLocalNotificationTargetItemType.CONTROLLER,
                AviOnLocalNotificationActionType.CONFIGURE_SENSOR
            )
            saving.postValue(SAVING_SUCCESS)
            updateProgress(SAVING_SUCCESS, successResponseCount)
        }
    }

    /**
     * Pre-increment so the progress shown already includes this acknowledgment.
     */
    override fun onMesssageResponse(success: Boolean) {
        if (success) updateProgress(SAVING_ACTIVE, ++successResponseCount)
    }

    /**
     * Outside all-config mode the acknowledged count is added back because successful keys leave
     * changesSet: four keys give 4 + 0 = 4 at the start and 3 + 1 = 4 after one success.
     */
    override fun getAllConfigurationLenght(): Int {
        return if (sendAllConfig) {
            AnimatedSavingProgress.getAllConfigurationMaxMessages(
                controllerConfiguration,
                item.behaviors.size
            )
        } else
            changesSet.size + behaviorChanges.size * 3 + successResponseCount
    }

    /**
     * Sends one association from the stored item to aviId for the given event, with the primary
     * action set to the dim-value action code followed by the dim level.
     */
    internal fun associateAction(
        aviId: Long,
        dimValue: Int,
        eventId: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.associate(item, ControlledAction(eventId, aviId).apply {
            primaryAction =
                arrayListOf(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), dimValue)
        }, callback)
    }

    /**
     * Runs on a background thread; the helper's boolean result becomes the error flag and
     * saveChanges always follows.
     */
    @Background
    open fun sendAllConfigOverBLE() {
        mmSensorMessagingHelper.sendAllConfig(itemCopy, {
            retry.error = !it
            saveChanges()
        }, this)
    }

    open fun onActiveChanged(state: Boolean) {
        config.isOn = state
        updateChanges("active", state != item.controllerConfiguration.isOn)
    }

    fun onALSModeChanged(alsMode: ALSMode) {
        config.alsMode = alsMode.ordinal
        updateChanges(
            "als_ctr_operation_mode",
            alsMode.ordinal != item.controllerConfiguration.alsMode
        )
    }

    /**
     * The occupancy mode is kept only in OCCUPANCY mode and NOT_SET otherwise. Its key uses
     * updateSingleChange so the change trigger fires once, after "sensor_mode" is updated.
     */
    fun onMotionSensorModeChanged(motionSensorMode: MotionSensorMode, occupancyMode: OccupancyMode) {
        config.motionOperationMode = motionSensorMode.ordinal
        config.occupancyMode =
            if (motionSensorMode == MotionSensorMode.OCCUPANCY) occupancyMode.code else OccupancyMode.NOT_SET.code

        updateSingleChange(
            "occupancy_mode",
            occupancyMode.code != item.controllerConfiguration.occupancyMode && motionSensorMode == MotionSensorMode.OCCUPANCY
        )

        updateChanges(
            "sensor_mode",
            motionSensorMode.ordinal != item.controllerConfiguration.motionOperationMode
        )
    }

    fun onMotionSensitivityChanged(sensitivity: Int) {
        config.sensitivity = sensitivity
        updateChanges(
            "sensitivity",
            sensitivity != item.controllerConfiguration.sensitivity
        )
    }

    fun onDim1Changed(dim1: Int) {
        config.initialDimming = dim1
        updateChanges(
            "motion_level",
            dim1 != item.controllerConfiguration.initialDimming
        )
    }

    fun onDim2Changed(dim2: Int) {
        config.finalDimming = dim2
        updateChanges("dim_level", dim2 != item.controllerConfiguration.finalDimming)
    }

    /**
     * Compares association targets by aviId; clearing the target counts as a change only when the
     * stored item has one.
     */
    fun onAssociatedDeviceChanged(locator: ItemLocator?) {
        if (locator != null) {
            val associatedItem = findOperableItem(locator)
            itemCopy.operableItem = associatedItem
            session.dirtyLocationsCopy.updateItem(itemCopy)

            updateChanges("target_avid", associatedItem?.aviId != item.operableItem?.aviId)

        } else {
            itemCopy.operableItem = null
            session.dirtyLocationsCopy.updateItem(itemCopy)

            updateChanges("target_avid", item.operableItem != null)
        }
    }

    /**
     * Replaces the whole pending map; an empty map removes the "behavior" key.
     */
    fun onBehaviorsChanged(changes: Map<Long, BehaviorChange>) {
        behaviorChanges.clear()
        behaviorChanges.putAll(changes)
        updateChanges("behavior", changes.isNotEmpty())
    }

    fun onClosedLoopChanged(alsValue: Int) {
        config.alsValue = alsValue
        updateChanges("als_target_lux", alsValue != item.controllerConfiguration.alsValue)
    }

    fun onPhotocellSensitivityChanged(value: Int) {
        config.photocell = value
        updateChanges("photocell", value != item.controllerConfiguration.photocell)
    }

    // "active" is sent after the other pending changes
    private fun getNextKey(): String {
        // Callers ensure changesSet is not empty. With {"active", "sensitivity"} this returns
        // "sensitivity"; with only {"active"} it returns "active".
        val key = changesSet.elementAt(0)
        if (key == "active" && changesSet.size > 1) {
            return changesSet.elementAt(1)
        }
        return key
    }

    /**
     * Runs on a background thread; each branch sends one message whose callback re-enters this
     * method until the set is empty or an error is flagged.
     */
    @Background
    open fun sendChangesOverBLE() {
        if (!retry.error && hasUnsavedChanges()) {
            val chngKey = getNextKey()

            when (chngKey) {

                "active" -> {
                    sendActive(sendNextChange(chngKey))
                }

                "als_ctr_operation_mode" -> {
                    mmSensorMessagingHelper.sendALSMode(
                        item,
                        ALSMode.fromCode(config.alsMode),
                        sendNextChange(chngKey)
                    )
                }

                "target_avid" -> {
                    // The association path builds its own callback chain and ends with
                    // sendNextChange("target_avid").
                    sendAssociation()
                }

                "motion_level" -> {
                    sendDim1(config.initialDimming, sendNextChange(chngKey))
                }

                "dim_level" -> {
                    sendDim2(config.finalDimming, sendNextChange(chngKey))
                }

                "photocell" -> {
                    mmSensorMessagingHelper.sendPhotocell(
                        item,
                        config.photocell,
                        sendNextChange(chngKey)
                    )
                }

                "time_delay_1" -> {
                    // The timer acknowledgment is not checked; only the MS control time
                    // acknowledgment that follows decides whether "time_delay_1" succeeds.
                    initialDelayHHMMSS?.let { time ->
                        bleService?.sensorTimer(
                            meshAviId,
                            TIMER_1,
                            time[0],
                            time[1],
                            time[2],
                            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                override fun onMessageEnd(
                                    response: AcknowledgeMessageResponse?,
                                    code: MessageResponseCode
                                ) {
                                    sendMSControlTime(sendNextChange(chngKey))
                                }

                            })
                    }
                }

                "time_delay_2" -> {
                    finalDelayHHMMSS?.let { time ->
                        bleService?.sensorTimer(
                            meshAviId,
                            TIMER_2,
                            time[0],
                            time[1],
                            time[2],
                            sendNextChange(chngKey)
                        )
                    }
                }

                "sensor_mode" -> {
                    bleService?.writeConfiguration(
                        meshAviId, sendNextChange(chngKey),
                        BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE, config.motionOperationMode.toByte()
                    )
                }

                "occupancy_mode" -> {
                    bleService?.writeConfiguration(
                        meshAviId, sendNextChange(chngKey),
                        BluetoothLeService.MS_CTR_OCCUPANCY_MODE_VALUE, config.occupancyMode.toByte()
                    )
                }

                "sensitivity" -> {
                    sendMotionSensitivity(sendNextChange(chngKey))
                }

                "behavior" -> {
                    // sendBehaviorChanges removes the "behavior" key itself once every behavior
                    // change has been sent.
                    sendBehaviorChanges()
                }

                "als_target_lux" -> {
                    mmSensorMessagingHelper.sendALSLuxValue(
                        item,
                        config.alsValue,
                        sendNextChange(chngKey)
                    )
                }

                else -> {
                    // Keys with no sender are dropped so the loop can move on.
                    changesSet.remove(chngKey)
                    sendChangesOverBLE()
                }
            }

        } else {
            saveChanges()
        }
    }

    private fun sendMSControlTime(callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        mmSensorMessagingHelper.sendMsControlTime(
            itemCopy,
            config.msControlTime,
            config.supportExtendedMSControlTime(hardwareDescriptorUtils),
            callback
        )
    }

    /**
     * Sends the first pending behavior change. When the map is empty the outer block runs, removes
     * "behavior" and returns to the main loop.
     */
    private fun sendBehaviorChanges() {
        if (retry.error) {
            sendChangesOverBLE()
            return
        }
        if (behaviorChanges.keys.firstOrNull()?.let { behaviorId ->
                val behaviorChange = behaviorChanges[behaviorId]
                when (behaviorChange) {
                    BehaviorChange.CREATED ->
                        bleService?.associateSchedule(
                            mapOf(itemCopy.findBehavior(IdLocator(behaviorId)) to arrayListOf(item)),
                            sendNextBehaviorChange(behaviorId),
                            false, 0L, false, null, null
                        )
                    BehaviorChange.MODIFIED ->
                        bleService?.associateSchedule(
                            mapOf(itemCopy.findBehavior(IdLocator(behaviorId)) to arrayListOf(item)),
                            sendNextBehaviorChange(behaviorId),
                            false, 0L, false, null, null
                        )
                    // A deleted behavior is looked up on the stored item, not the working copy.
                    BehaviorChange.DELETED ->
                        bleService?.removeSchedule(
                            mapOf(item.findBehavior(IdLocator(behaviorId)) to arrayListOf(item)),
                            sendNextBehaviorChange(behaviorId)
                        )
                    else -> {
                        behaviorChanges.remove(behaviorId)
                        sendBehaviorChanges()
                    }
                }
            } == null) {
            changesSet.remove("behavior")
            sendChangesOverBLE()
        }
    }

    open fun sendMotionSensitivity(callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        bleService?.sensorSensitivity(meshAviId, config.sensitivity, callback)
    }

    /**
     * Multi-association hardware carries the dim level as a FIRST_EVENT association action; other
     * hardware uses dimming slot DIMMING_1.
     */
    fun sendDim1(dimming: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        if (item.hardwareDescriptor.supportsMultiAssociation())
            associateAction(item.operableItem?.aviId ?: DEFAULT_ASSOCIATION_ID, dimming, FIRST_EVENT, callback)
        else
            bleService?.sensorDimming(meshAviId, DIMMING_1, dimming, callback)
    }

    fun sendDim2(dimming: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        if (item.hardwareDescriptor.supportsMultiAssociation())
            associateAction(item.operableItem?.aviId ?: DEFAULT_ASSOCIATION_ID, dimming, SECOND_EVENT, callback)
        else
            bleService?.sensorDimming(meshAviId, DIMMING_2, dimming, callback)
    }

    /**
     * The on/off state is written together with motion mode, the ambient-light-sensor flag and the
     * ALS mode in one message.
     */
    open fun sendActive(callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        with(config) {
            bleService?.writeMMSActiveConfig(
                meshAviId, isOn,
                motionOperationMode.toByte(),
                product.hasAmbientLightSensor(),
                alsMode.toByte(), callback
            )
        }
    }

    /**
     * Splits the stored delays in seconds with getHours, getMinutes and getSeconds so unchanged
     * timers still have values to send.
     */
    private fun setTimeArrays() {
        initialDelayHHMMSS = intArrayOf(
            getHours(config.initialDelay),
            getMinutes(config.initialDelay),
            getSeconds(config.initialDelay)
        )
        finalDelayHHMMSS = intArrayOf(
            getHours(config.finalDelay),
            getMinutes(config.finalDelay),
            getSeconds(config.finalDelay)
        )
    }

    /**
     * Multi-association hardware chains three messages: FIRST_EVENT with the initial dim level,
     * SECOND_EVENT with the final one, then a THIRD_EVENT association. Other hardware sends one
     * FIRST_EVENT association. With no target, all associations are deleted.
     */
    fun sendAssociation() {
        if (itemCopy.operableItem != null) {
            var isDynamicAssociation = false
            if (item.hardwareDescriptor.supportsMultiAssociation()) {
                associateAction(itemCopy.operableItem.aviId,
                    config.initialDimming, FIRST_EVENT,
                    object : MessageResponseCallback<AcknowledgeMessageResponse> {
                        override fun onMessageEnd(
                            response: AcknowledgeMessageResponse?,
                            code1: MessageResponseCode
                        ) {
                            associateAction(
                                itemCopy.operableItem.aviId,
                                config.finalDimming, SECOND_EVENT,
                                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                    override fun onMessageEnd(
                                        response: AcknowledgeMessageResponse?,
                                        code2: MessageResponseCode
                                    ) {
                                        // A failure in either dim message flags an error, but the
                                        // third association is still sent and its result goes
                                        // through sendNextChange.
                                        if (code1.isSuccess) {
                                            if (!code2.isSuccess)
                                                retry.error = true
                                        } else {
                                            retry.error = true
                                        }
                                        bleService?.associate(
                                            itemCopy,
                                            ControlledAction(
                                                THIRD_EVENT,
                                                itemCopy.operableItem.aviId
                                            ), sendNextChange("target_avid")
                                        )
                                    }

                                })
                        }
                    })
                isDynamicAssociation = true
            } else {
                bleService?.let {
                    it.associate(itemCopy, sendNextChange("target_avid"), FIRST_EVENT)
                    isDynamicAssociation = true
                }
            }
            if (isDynamicAssociation)
                return
        }
        bleService?.deleteAllAssociations(meshAviId, sendNextChange("target_avid"))
    }

    /**
     * Publishes whether any change remains after this update.
     */
    protected fun updateChanges(key: String, changed: Boolean) {
        updateSingleChange(key, changed)
        changeTrigger.sendAction(hasUnsavedChanges())
    }

    protected fun updateSingleChange(key: String, changed: Boolean) {
        if (changed)
            changesSet.add(key)
        else
            changesSet.remove(key)
    }

    /**
     * The saving parameter shadows the field. With 10 expected messages and 3 acknowledged,
     * 3d*100/(10d) gives "30%"; integer division makes 1 of 3 "33%". A count above the total keeps
     * "100%", and nothing is posted when no messages are expected.
     */
    fun updateProgress(saving: Int, successResponseCount: Int) {
        var percentage = "100%"

        if (saving == SAVING_SUCCESS) {

            onSavingProgressUpdate.postValue(AnimatedSavingProgress("100%", "", saving))

        } else {

            val allMessages = getAllConfigurationLenght()

            if (allMessages > 0) {
                val totalTime = AnimatedSavingProgress.MESSAGE_DURATION_TIME_MILLIS * allMessages
                val elapsedTime = AnimatedSavingProgress.MESSAGE_DURATION_TIME_MILLIS * successResponseCount

                if (successResponseCount <= allMessages) {
                    if (successResponseCount == 0) {
                        if (this.successResponseCount != allMessages)
                            percentage = "0%"
                    } else
                        percentage = "${elapsedTime * 100 / totalTime}%"
                }

                // Remaining time is based on the field count, not the successResponseCount
                // parameter.
                val remainingTime = AnimatedSavingProgress.getRemainingTime(
                    this.successResponseCount,
                    allMessages,
                    AviOnApplication.getInstance().baseContext
                )

                onSavingProgressUpdate.postValue(
                    AnimatedSavingProgress(
                        percentage,
                        remainingTime,
                        saving
                    )
                )

            }
        }
    }
}
