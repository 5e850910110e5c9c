/*
 * Keeps the local model of locations and their devices, groups, scenes, controllers, RABs,
 * schedules, countdowns and local notifications in step with the server, and sends local user
 * actions to it. Outgoing actions are built as PushChanges and sent through pushChanges under the
 * lock and sync control inherited from RemoteExecutor. The response is fed back through
 * updateModel, and failures go to restExceptionHandler, which may store the change as pending for
 * sendPendingChanges to resend later. Incoming changes are pulled page by page by getAllChanges
 * into changesList, then applyChanges dispatches each ChangeAction by its type_of_object to an
 * update method that creates, updates or deletes the matching model object. Notification actions
 * are held back and applied after all other changes. Results are announced through local
 * broadcasts (MODEL_UPDATED or NO_CHANGES_APPLIED) and events posted on the private event manager.
 */
package com.alvafen.app.changes

import android.content.Intent
import android.graphics.Color
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.BluetoothLeService.CountdownAction
import com.alvafen.app.ble.gateway.csr.command.ColorMode
import com.alvafen.app.ble.response.ReadColorResponse
import com.alvafen.app.ble.response.event.ColorRemoteNotificationEvent
import com.alvafen.app.ble.response.event.DimmingRemoteNotificationEvent
import com.alvafen.app.favorites.FavoriteManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.login.ServerIssues
import com.alvafen.app.login.ServerIssuesHandler
import com.alvafen.app.login.errors.AvionServerIssue
import com.alvafen.app.settings.event.ItemUpdatedEvent
import com.alvafen.bus.DeviceNotInAccountFoundEvent
import com.alvafen.bus.FetchLocationEvent
import com.alvafen.bus.NewRabFirmwareVersionEvent
import com.alvafen.bus.OTICompletedEvent
import com.alvafen.bus.OTIInProgressEvent
import com.alvafen.bus.RabStatusUpdatedEvent
import com.alvafen.bus.UpdateCredentialsEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationAction
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationLevel
import com.alvafen.domain.AviOnLocalNotificationStatus
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Countdown
import com.alvafen.domain.Device
import com.alvafen.domain.Entity
import com.alvafen.domain.Favorite
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.Location
import com.alvafen.domain.MeshStatus
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Product
import com.alvafen.domain.Rab
import com.alvafen.domain.RemoteStatus
import com.alvafen.domain.Scene
import com.alvafen.domain.SceneMember
import com.alvafen.domain.TargetItem
import com.alvafen.domain.Transition
import com.alvafen.domain.User
import com.alvafen.domain.operation.ColorOperation
import com.alvafen.domain.operation.DimmingOperation
import com.alvafen.domain.operation.FanOperation
import com.alvafen.domain.operation.Operation
import com.alvafen.domain.operation.PowerOperation
import com.alvafen.domain.schedule.Day
import com.alvafen.domain.schedule.Schedule
import com.alvafen.domain.schedule.Time
import com.alvafen.event.EventManager
import com.alvafen.net.RemoteExecutor
import com.alvafen.persistence.LocationsManager
import com.alvafen.persistence.PersistenceUtils
import com.alvafen.persistence.ProductsManager
import com.alvafen.persistence.UserManager
import com.alvafen.rest.ChangeAction
import com.alvafen.rest.CreateSessionResponse
import com.alvafen.rest.ImageChange
import com.alvafen.rest.LocationsChangeResponse
import com.alvafen.rest.PushChanges
import com.alvafen.rest.PushChanges.ChangesAction
import com.alvafen.rest.PushChangesResponse
import com.alvafen.rest.PushChangesResponse.ControllerAction
import com.alvafen.rest.PushChangesResponse.ControllerDTO
import com.alvafen.rest.PushChangesResponse.CountdownDTO
import com.alvafen.rest.PushChangesResponse.DeviceAction
import com.alvafen.rest.PushChangesResponse.DeviceDTO
import com.alvafen.rest.PushChangesResponse.GroupAction
import com.alvafen.rest.PushChangesResponse.GroupDTO
import com.alvafen.rest.PushChangesResponse.HardwareDescriptorableDTO
import com.alvafen.rest.PushChangesResponse.LocalNotificationAction
import com.alvafen.rest.PushChangesResponse.LocalNotificationDTO
import com.alvafen.rest.PushChangesResponse.LocalNotificationTargetDTO
import com.alvafen.rest.PushChangesResponse.LocationAction
import com.alvafen.rest.PushChangesResponse.LocationDTO
import com.alvafen.rest.PushChangesResponse.MemberDTO
import com.alvafen.rest.PushChangesResponse.RabAction
import com.alvafen.rest.PushChangesResponse.RabDTO
import com.alvafen.rest.PushChangesResponse.SceneAction
import com.alvafen.rest.PushChangesResponse.SceneDTO
import com.alvafen.rest.PushChangesResponse.ScheduleAction
import com.alvafen.rest.PushChangesResponse.ScheduleDTO
import com.alvafen.rest.PushChangesResponse.ScheduleRangeDTO
import com.alvafen.rest.PushChangesResponse.StateDto
import com.alvafen.rest.PushChangesResponse.TransitionDTO
import com.alvafen.rest.PushChangesResponse.UnitDTO
import com.alvafen.rest.RestAPI
import com.alvafen.util.BitmapUtils
import com.alvafen.util.DateUtils
import com.alvafen.util.PictureMapper
import com.alvafen.util.PushChangesLockedException
import com.alvafen.util.StringUtils
import com.alvafen.utilities.misc.ThreadUtils
import com.google.common.base.Optional
import com.google.common.base.Predicate
import com.google.common.base.Strings
import com.google.common.collect.Collections2
import com.google.common.collect.ImmutableSet
import com.google.common.collect.Lists
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import java.math.BigInteger
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.androidannotations.annotations.App
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.rest.spring.annotations.RestService
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.springframework.http.HttpStatus
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.HttpStatusCodeException
import org.springframework.web.client.RestTemplate

/**
 * Singleton scope means one shared instance holds the paging cursor, the accumulated change list
 * and the collected notification actions for every caller, so a pull, an apply and
 * cleanChangesRequest all act on the same state.
 */
@EBean(scope = EBean.Scope.Singleton)
open class ChangesExecutor : RemoteExecutor() {

    @App
    protected lateinit var application: AviOnApplication

    @RestService
    protected lateinit var myRestClient: RestAPI

    @Bean
    protected lateinit var productsManager: ProductsManager

    @Bean
    protected lateinit var changeErrorParser: ChangeErrorParser

    @Bean
    protected lateinit var favoriteManager: FavoriteManager

    @Bean
    protected lateinit var locationsManager: LocationsManager

    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @Bean
    protected lateinit var changesExecutorHelper: ChangesExecutorHelper

    @Bean
    protected lateinit var avidsRangesManager: AvidsRangesManager

    /**
     * Private event bus for the dimming, color, RAB, location, credential and ItemUpdatedEvent
     * events posted while changes are applied.
     */
    @Suppress("UnstableApiUsage")
    private val eventManager = EventManager()

    /**
     * Highest retryCount among the pending changes. It is recomputed from zero on each
     * getPendingChanges call and is only written there, so it reflects the last batch gathered for
     * a resend.
     */
    var pendingChangesHighestRetry: Int = 0
        private set
    /**
     * Paging cursor sent with each getChanges request and replaced by the page value of every
     * response; cleanChangesRequest resets it to "0" so a new sync starts at the first page.
     */
    var page: String = "0"

    /**
     * Value taken from the last response and sent back with the next request; getAllChanges keeps
     * requesting pages while the response reports more.
     */
    var more: Int = 0
    /**
     * Accumulates the change actions of every page until the last page arrives, then applyChanges
     * runs over the whole list. getAllChanges never clears it; only cleanChangesRequest does, so
     * that call must come before a new download or earlier changes are applied again.
     */
    var changesList : MutableList<ChangeAction> = ArrayList()
    /**
     * Notification actions gathered during one applyChanges pass and applied only after all other
     * changes of that pass; cleared at the start of each pass.
     */
    var notificationActions: MutableList<LocalNotificationAction> = Lists.newArrayList()
    /**
     * Guard flag for updateCredentials: getAndSet(true) lets the first caller through and makes
     * concurrent callers return at once until the flag is set back to false.
     */
    private val updatingCredentials = AtomicBoolean()

    /**
     * Rebuilds a group's membership from an id list. A null list leaves the group as it is;
     * otherwise group.detach() runs first and each location device whose aviId is in the list is
     * added, so an empty list ends with no devices added. Ids with no matching device are ignored.
     */
    private fun addDevicesToGroup(devicesId: List<Long>?, group: Group, devices: Collection<Device>?) {
        devicesId?.let {
            group.detach()
            devices?.forEach {
                if (devicesId.contains(it.aviId)) {
                    group.addDevice(it)
                }
            }
        }
    }

    /**
     * Runs each collected notification action through updateLocalNotification against the given
     * location, in the order the actions were collected.
     */
    private fun applyNotifications(currentLocation: Location) {
        notificationActions.forEach {
            updateLocalNotification(it, currentLocation)
        }
    }

    /**
     * A null id list leaves the item's schedules unchanged. A non-null list replaces the item's
     * schedule list with an empty one and adds the item to each location schedule found by id;
     * missing ids are skipped. For example, ids [4, 9] where only schedule 4 exists leave the item
     * in schedule 4 alone.
     */
    private fun associateSchedule(schedules: List<Long>?, currentLocation: Location, operableItem: OperableItem) {
        schedules?.let {
            operableItem.schedules = Lists.newArrayList()
            schedules.forEach {
                val schedule: Schedule? = currentLocation.getSchedule(it)
                schedule?.addOperableItem(operableItem)
            }
        }
    }

    /**
     * Creates the hardware descriptor from the DTO's codes, MAC address, firmware list and
     * mandatory OTA data. The mesh status text is compared with the toString of DFU, SMC_DFU,
     * NOT_IN_MESH_RANGE and NO_BATTERY; any other text, null included, gives AVAILABLE.
     */
    private fun createHardwareDescriptor(controller: HardwareDescriptorableDTO, item: HardwareDescriptorable) {
        var meshStatus = MeshStatus.AVAILABLE
        when {
            MeshStatus.DFU.toString() == controller.meshStatus -> meshStatus = MeshStatus.DFU
            MeshStatus.SMC_DFU.toString() == controller.meshStatus -> meshStatus = MeshStatus.SMC_DFU
            MeshStatus.NOT_IN_MESH_RANGE.toString() == controller.meshStatus -> meshStatus = MeshStatus.NOT_IN_MESH_RANGE
            MeshStatus.NO_BATTERY.toString() == controller.meshStatus -> meshStatus = MeshStatus.NO_BATTERY
        }
        // Callers run this before updateRemoteStatus and meshStatusChange, which both write into
        // item.hardwareDescriptor.
        item.createHardwareDescriptor(controller.vendorCode,
                controller.productCode,
                controller.macAddress,
                controller.firmVersions,
                meshStatus,
                changesExecutorHelper.createMandatoryOta(controller.mandatoryOta))
    }

    /**
     * Fills the AVI_ON_SENSOR fields on top of the MC_WONG_SENSOR set: the shared fields are
     * copied first, then thirdPartySensor, is3rdPartyOn, read_at, sensitivityPreset and
     * sensorModel. It needs a non-null configDTO; fillControllerConfiguration calls it only after
     * checking.
     */
    private fun fillAviOnSensorController(dto: ControllerDTO, configuration: ControllerConfiguration) {
        fillMcWongSensorController(dto, configuration)
        configuration.thirdPartySensor = dto.configDTO!!.thirdPartySensor
        configuration.is3rdPartyOn = dto.configDTO!!.is3rdPartyOn
        configuration.read_at = dto.configDTO!!.read_at
        configuration.sensitivityPreset = dto.configDTO!!.sensitivityPreset
        configuration.sensorModel = dto.configDTO!!.sensorModel
    }

    /**
     * Picks the configuration type from the product codes and copies the matching config fields
     * onto the controller's configuration. Each fill runs only when configDTO is present, so a DTO
     * without a config block keeps the existing values; GENERIC copies nothing.
     */
    private fun fillControllerConfiguration(dto: ControllerDTO, controller: Controller) {
        when (getControllerConfigurationType(dto.vendorCode, dto.productCode)) {
            ControllerConfiguration.Type.SCENE_CONTROLLER -> {
                dto.configDTO?.let {
                    fillSceneController(dto, controller.getControllerConfiguration())
                }
            }
            ControllerConfiguration.Type.MC_WONG_SENSOR -> {
                dto.configDTO?.let {
                    fillMcWongSensorController(dto, controller.getControllerConfiguration())
                }
            }
            ControllerConfiguration.Type.ECO_SENSOR -> {
                dto.configDTO?.let {
                    fillEcoSensorController(dto, controller.getControllerConfiguration())
                }
            }
            ControllerConfiguration.Type.CREE_BACKLIGHT -> {
                dto.configDTO?.let {
                    fillCreeBacklightController(dto, controller.getControllerConfiguration())
                }
            }
            ControllerConfiguration.Type.AVI_ON_SENSOR -> {
                // parent is set before the configDTO check, so it is updated even when the DTO
                // carries no config block.
                controller.getControllerConfiguration().parent = dto.parent
                dto.configDTO?.let {
                    fillAviOnSensorController(dto, controller.getControllerConfiguration())
                }
            }
            ControllerConfiguration.Type.TIME_KEEPER -> {
                dto.configDTO?.let {
                    fillTimeKeeperController(dto, controller.getControllerConfiguration())
                }
            }
            ControllerConfiguration.Type.GENERIC -> {
            }
        }
    }

    /**
     * Copies the backlight color, color index, intensity, backlight and tone flags and sensor
     * model. Every read uses !!, so configDTO must be non-null, as checked by the caller.
     */
    private fun fillCreeBacklightController(dto: ControllerDTO, configuration: ControllerConfiguration) {
        configuration.backgroundColor = dto.configDTO!!.backlightColor
        configuration.backgroundColorIndex = dto.configDTO!!.colorIndex
        configuration.intensity = dto.configDTO!!.intensity
        configuration.isOn = dto.configDTO!!.isBacklightOn
        configuration.isToneOn = dto.configDTO!!.isToneOn
        configuration.sensorModel = dto.configDTO!!.sensorModel
    }

    /**
     * let without a safe call also runs when configDTO is null, so the !! reads would throw in
     * that case; callers reach this only after a null check. duration1, dim1 and cct1 feed the
     * active values, and duration2, dim2 and cct2 the stand-by values.
     */
    private fun fillEcoSensorController(dto: ControllerDTO, configuration: ControllerConfiguration) {
        dto.configDTO.let {
            configuration.isActive = dto.configDTO!!.getIsActive()
            configuration.duration = dto.configDTO!!.duration1
            configuration.initialDimming = dto.configDTO!!.dim1
            configuration.cct = dto.configDTO!!.cct1
            configuration.standByDuration = dto.configDTO!!.duration2
            configuration.standByDim = dto.configDTO!!.dim2
            configuration.standbyCCT = dto.configDTO!!.cct2
            configuration.isEvent2Active = dto.configDTO!!.isEvent2Active
            configuration.isDuskToDawnActive = dto.configDTO!!.isDaylightModeActive
            configuration.motionSensitivity = dto.configDTO!!.motion
            configuration.photocell = dto.configDTO!!.photocell
        }
    }

    /**
     * Copies the dimming and delay pairs, sensitivity, alsValue, alsMode, motion and occupancy
     * modes, photocell and read_at; isActive is taken from the DTO's isBacklightOn. Like the other
     * fill methods it needs configDTO non-null.
     */
    private fun fillMcWongSensorController(dto: ControllerDTO, configuration: ControllerConfiguration) {
        dto.configDTO.run {
            configuration.isActive = dto.configDTO!!.isBacklightOn
            configuration.initialDimming = dto.configDTO!!.initialDimming
            configuration.initialDelay = dto.configDTO!!.initialDelay
            configuration.finalDimming = dto.configDTO!!.finalDimming
            configuration.finalDelay = dto.configDTO!!.finalDelay
            configuration.sensitivity = dto.configDTO!!.sensitivity
            configuration.alsValue = dto.configDTO!!.alsValue
            configuration.motionOperationMode = dto.configDTO!!.motionOperationMode
            configuration.alsMode = dto.configDTO!!.alsMode
            configuration.photocell = dto.configDTO!!.photocell
            configuration.occupancyMode = dto.configDTO!!.occupancyMode
            configuration.read_at = dto.configDTO!!.read_at
        }
    }

    /**
     * isPresetMode and scInvalidState are always overwritten, while the two dim percentage values
     * are replaced only when the DTO carries them and are otherwise kept.
     */
    private fun fillSceneController(dto: ControllerDTO, configuration: ControllerConfiguration) {
        // Preset Mode or Manual Mode
        configuration.isPresetMode = dto.configDTO!!.isPresetMode

        // Preset Mode value
        dto.configDTO?.scPresetsDimPercentage?.let {
            configuration.scPresetsDimPercentage = it
        }

        // Manual Mode value
        dto.configDTO?.scClassicDimPercentage?.let {
            configuration.scClassicDimPercentage = it
        }

        configuration.scInvalidState = dto.configDTO!!.scInvalidState
    }

    /**
     * Copies rtcConfigured and refreshPeriod; it needs configDTO non-null like the other fill
     * methods.
     */
    private fun fillTimeKeeperController(dto: ControllerDTO, configuration: ControllerConfiguration) {
        dto.configDTO.run {
            configuration.rtcConfigured = dto.configDTO!!.rtcConfigured
            configuration.refreshPeriod = dto.configDTO!!.refreshPeriod
        }
    }

    /**
     * Builds a notification object with local id 0 from the DTO. A missing level becomes WARNING,
     * a missing status CREATED and a missing single-target type DEVICE. The single target must be
     * non-null or the !! throws; the extra targets list is passed in separately.
     */
    private fun generateLocalNotification(localNotificationDTO: LocalNotificationDTO, currentLocation: Location, items: List<TargetItem>): AviOnLocalNotification {
        return AviOnLocalNotification(
                0,
                localNotificationDTO.aviId,
                currentLocation.aviId,
                AviOnLocalNotificationCode.fromCode(localNotificationDTO.code),
                if (localNotificationDTO.level != null) AviOnLocalNotificationLevel.fromLevel(localNotificationDTO.level!!) else AviOnLocalNotificationLevel.WARNING,
                localNotificationDTO.action,
                if (localNotificationDTO.status != null) AviOnLocalNotificationStatus.fromStatus(localNotificationDTO.status!!) else AviOnLocalNotificationStatus.CREATED,
                TargetItem(localNotificationDTO.target!!.avid, if (localNotificationDTO.target!!.type != null) AviOnLocalNotificationTargetItemType.fromTargetType(localNotificationDTO.target!!.type!!) else AviOnLocalNotificationTargetItemType.DEVICE),
                items
        )
    }

    private fun getErrorFromResponse(bodyAsString: String): ChangeError {
        return changeErrorParser.parse(bodyAsString)
    }

    /**
     * Turns a scene member's state DTOs into operations for the item with that aviId. If the item
     * is not in the location or the list is null, the result is empty. Features other than the
     * seven handled ones are skipped, and each handled one reads payload with !!, so a null
     * payload throws.
     */
    private fun getOperationsList(aviId: Int, stateList: List<StateDto>?, currentLocation: Location): List<Operation> {
        val operations: MutableList<Operation> = Lists.newArrayList()
        val operableItem = currentLocation.findAllOperableItem(aviId.toLong())
        if (operableItem.isPresent() && (stateList != null)) {
            for (stateDto in stateList) {
                // The power value is first set from payload[0] and then replaced by whether it is
                // above zero: payload [0] gives off and [200] gives on.
                if ("on_off" == stateDto.feature) {
                    val powerOperation = PowerOperation(operableItem.get())
                    powerOperation.set(stateDto.payload!![0])
                    powerOperation.set(powerOperation.get() > 0)
                    operations.add(powerOperation)
                } else if ("dim" == stateDto.feature) {
                    val dimmingOperation = DimmingOperation(operableItem.get())
                    dimmingOperation.set(stateDto.payload!![0])
                    operations.add(dimmingOperation)
                } else if ("rgb" == stateDto.feature) {
                    val colorOperation = ColorOperation(operableItem.get(), ColorMode.RGB)
                    // Alpha is fixed at 255, so payload [255, 0, 0] gives opaque red, 0xFFFF0000.
                    colorOperation.set(Color.argb(255, stateDto.payload!![0], stateDto.payload[1], stateDto.payload[2]))
                    operations.add(colorOperation)
                } else if ("white" == stateDto.feature) {
                    val colorOperation = ColorOperation(operableItem.get(), ColorMode.WHITE)
                    val numberAsArray = ByteArray(2)
                    numberAsArray[0] = stateDto.payload!![0].toByte()
                    numberAsArray[1] = stateDto.payload[1].toByte()
                    // BigInteger reads the two bytes big-endian, with the first byte high: payload
                    // [10, 40] gives 10 * 256 + 40 = 2600.
                    colorOperation.set(BigInteger(numberAsArray).toInt())
                    operations.add(colorOperation)
                } else if ("rgbw" == stateDto.feature) {
                    val colorOperation = ColorOperation(operableItem.get(), ColorMode.RGBW)
                    colorOperation.set(Color.argb(255, stateDto.payload!![0], stateDto.payload[1], stateDto.payload[2]))
                    colorOperation.setWhiteRGBWValue(stateDto.payload[3])
                    operations.add(colorOperation)
                } else if ("hs_cct" == stateDto.feature) {
                    val colorOperation = ColorOperation(operableItem.get(), ColorMode.HSLCCT)
                    // Scales a hue byte from 0..255 to degrees 0..359 with rounding: 128 gives
                    // round(128 / 255 * 359) = round(180.2) = 180, and 255 gives 359.
                    val pushedHue = Math.round(stateDto.payload!![0].toDouble() / 255 * 359).toInt()
                    colorOperation.set(pushedHue)
                    colorOperation.setSaturationValue(stateDto.payload[1])
                    val numberAsArray = ByteArray(2)
                    numberAsArray[0] = stateDto.payload[2].toByte()
                    numberAsArray[1] = stateDto.payload[3].toByte()
                    // Uses the same two-byte packing as the white case, with payload[2] as the
                    // high byte and payload[3] as the low byte.
                    colorOperation.setCCT(BigInteger(numberAsArray).toInt())
                    operations.add(colorOperation)
                } else if ("fan" == stateDto.feature) {
                    val fanOperation = FanOperation(operableItem.get())
                    fanOperation.set(stateDto.payload!![0])
                    operations.add(fanOperation)
                }
            }
        }
        return operations
    }

    /**
     * Merges every pending change of the current user into one PushChanges bound to the current
     * session, adding each later batch with updateChanges. It returns null when nothing is
     * pending. It also recomputes pendingChangesHighestRetry; for example, retry counts 0, 3 and 1
     * leave it at 3.
     */
    private fun getPendingChanges(): PushChanges? {
        pendingChangesHighestRetry = 0
        var res: PushChanges? = null

        val watts: User = User.getInstance()
        val lKeepMe = watts.changes.pendingChanges
        for (lAction in lKeepMe) {
            if (lAction.retryCount > pendingChangesHighestRetry) {
                pendingChangesHighestRetry = lAction.retryCount
            }
            val lChanges: PushChanges = PushChanges.createPendingPushChanges(lAction.changes, session)

            if (res == null) {
                res = lChanges
            } else {
                res.updateChanges(lChanges)
            }
        }

        return res
    }

    /**
     * Used when the user is no longer authorized: sync is stopped first, then the application
     * forces logout.
     */
    private fun logoutBroadcast() {
        AviOnApplication.getInstance().changesService.stopSync()
        AviOnApplication.getInstance().forceLogout()
    }

    /**
     * Maps the lowercase status text to a MeshStatus. Unknown text or null leaves the current
     * status, unlike createHardwareDescriptor, which falls back to AVAILABLE. The item must
     * already have its hardwareDescriptor.
     */
    private fun meshStatusChange(hardwareDescriptorable: HardwareDescriptorable, meshStatus: String?) {
        meshStatus?.let {
            when(meshStatus) {
                "dfu" -> hardwareDescriptorable.hardwareDescriptor.meshStatus = MeshStatus.DFU
                "smc_dfu" -> hardwareDescriptorable.hardwareDescriptor.meshStatus = MeshStatus.SMC_DFU
                "not_in_mesh_range" -> hardwareDescriptorable.hardwareDescriptor.meshStatus = MeshStatus.NOT_IN_MESH_RANGE
                "no_battery" -> hardwareDescriptorable.hardwareDescriptor.meshStatus = MeshStatus.NO_BATTERY
                "available" -> hardwareDescriptorable.hardwareDescriptor.meshStatus = MeshStatus.AVAILABLE
                else -> return@let
            }
        }
    }

    /**
     * Shorthand with no entity, so the broadcast carries no entity id extra.
     */
    private fun notifyModelUpdated(action: ChangesAction?) {
        notifyModelUpdated(action, null)
    }

    /**
     * Notify model updated.
     *
     * Notifies that some entity of the model was updated.
     * Views can subscribe to listen the broadcast receiver to update UI.
     *
     * @param action the action performed on the entity
     * @param entity the entity changed
     */
    fun notifyModelUpdated(action: ChangesAction?, entity: Entity?) {
        // -1 marks "no entity"; the id overload adds the entity id extra only for values of zero
        // or more.
        val locationEntityId = if (entity != null) {
            entity.aviId
        } else {
            -1
        }
        notifyModelUpdated(action, locationEntityId)
    }

    /**
     * Broadcasts NO_CHANGES_APPLIED with the action and, when given, the entity id. Unlike
     * notifyModelUpdated, it posts no ItemUpdatedEvent.
     */
    private fun notifyNoChangesApplied(action: ChangesAction?, entity: Entity?) {
        AviOnLogger.d(TAG, "notifyNoChangesApplied call")
        val intent = Intent(NO_CHANGES_APPLIED)
        intent.putExtra(CHANGE_ACTION, action)
        if (entity != null) intent.putExtra(CHANGE_ACTION_ENTITY_ID, entity.aviId)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * A missing dim value maps to -1.
     */
    private fun parseScheduleDim(dimValue: Long?): Long {
        return dimValue?.toLong() ?: -1
    }

    /**
     * Maps "on", "off" and "on_off" to their modes; null or any other text also gives ONOFF.
     */
    private fun parseScheduleMode(mode: String?): Schedule.OnOffMode {
        return when (mode) {
            "on" -> Schedule.OnOffMode.ON
            "off" -> Schedule.OnOffMode.OFF
            "on_off" -> Schedule.OnOffMode.ONOFF
            else ->  Schedule.OnOffMode.ONOFF
        }
    }

    /**
     * Filters a notification action list. Every non-CREATE action is kept. A CREATE is kept only
     * if its notification is non-null, has CREATED status and no UPDATE or DELETE for the same
     * aviId appears anywhere in the list. For example, CREATE 7 plus DELETE 7 keeps only the
     * DELETE, and a CREATE whose status is not CREATED is dropped.
     */
    private fun purgeSolvedNotifications(localNotificationActions: List<LocalNotificationAction>): List<LocalNotificationAction> {
        val newList   = Lists.newArrayList<LocalNotificationAction>()
        for (action in localNotificationActions) {
            when {
                action.action != PushChanges.ChangesAction.CREATE -> {
                    newList.add(action)
                }
                action.localNotification != null -> {
                    val verifySolved = AviOnLocalNotificationStatus.CREATED.status == action.localNotification!!.status
                    if (verifySolved) {
                        var hasUpdateOrDelete = false
                        for (innerAction in localNotificationActions) {
                            if (innerAction.localNotification != null && innerAction.localNotification!!.aviId == action.localNotification!!.aviId &&
                                    innerAction.action != PushChanges.ChangesAction.CREATE) {
                                hasUpdateOrDelete = true
                            }
                        }
                        if (!hasUpdateOrDelete) {
                            newList.add(action)
                        }
                    }
                }
            }
        }
        return newList
    }

    /**
     * Stores a failed push as pending so it can be resent later, and returns whether it was
     * stored. Nothing is stored when the user is not authenticated or the failure is a client
     * error with status 400. Other failures, such as 401, 404, server errors or non-HTTP
     * exceptions, leave the status null or non-400 and are saved.
     */
    private fun saveChanges(changes: PushChanges, e: Exception): Boolean {
        var res = false
        if (User.isAuthenticated()) {
            var status: HttpStatus? = null
            if (e is HttpClientErrorException) {
                status = e.statusCode
            }
            if (HttpStatus.BAD_REQUEST != status) {
                AviOnLogger.d(TAG, "saving changes as pending")
                User.getInstance().changes.addPendingChanges(changes.changes)
                UserManager.saveCurrentUser()
                res = true
            }
        }
        return res
    }

    /**
     * Reads the optional dim trim and speaker mode settings from the untyped configurations map.
     * Gson decodes numbers in such maps as Double, hence the casts and toInt: {"dim": {"high":
     * 90.0, "low": 10.0}} gives highTrim 90 and lowTrim 10. A key that is present with a null
     * value makes the !! throw.
     */
    private fun setDeviceConfigurations(dto: DeviceDTO, device: Device) {
        dto.configurations?.run {
            if (containsKey("dim")) {
                val dimConfig = this["dim"] as Map<*, *>?
                dimConfig?.let {
                    if (dimConfig.containsKey("high")) {
                        val highTrim = dimConfig["high"] as Double?
                        device.highTrim = highTrim!!.toInt()
                    }
                    if (dimConfig.containsKey("low")) {
                        val lowTrim = dimConfig["low"] as Double?
                        device.lowTrim = lowTrim!!.toInt()
                    }
                }
            }
            if (containsKey("speaker")) {
                val speakerConfig = this["speaker"] as Map<*, *>?
                speakerConfig?.let {
                    if (speakerConfig.containsKey("mode")) {
                        val mode= speakerConfig["mode"] as Double?
                        device.setSpeakerMode(mode!!.toInt())
                    }
                }
            }
        }
    }

    /**
     * A favorite value above zero stores a favorite at that position and records it on the item.
     * Exactly zero removes the favorite and sets the position to 0. Null or a negative value
     * leaves favorites untouched. The item must be non-null in both setting cases.
     */
    private fun setFavorite(currentLocation: Location, operableItem: OperableItem?, data: UnitDTO?) {
        if (data?.favorite != null && data.favorite > 0) {
            AviOnLogger.d(TAG, "add fav from changes")
            favoriteManager.addFavorite(currentLocation, Favorite(data.favorite,  operableItem!!.aviId))
            operableItem.favoritePosition =  data.favorite
        } else if (data?.favorite != null && data.favorite == 0) {
            AviOnLogger.d(TAG, "remove fav from changes")
            favoriteManager.removeFavorite(currentLocation, operableItem)
            operableItem!!.favoritePosition = data.favorite
        }
    }

    /**
     * Runs its work through ThreadUtils.execute. Only a non-null thumbnail that differs from the
     * item's current pictureURL changes anything: the URL and last-update time are set, the
     * picture is marked uploaded, the session is saved and an UPDATE is broadcast for the item.
     */
    private fun setThumbnail(thumbnail: String?, item: Item) {
        ThreadUtils.execute {
            if (thumbnail != null && thumbnail != item.pictureURL) {
                val dateUtils = DateUtils.get()
                val now = dateUtils.getCurrentTimeInMillis()
                item.pictureURL = thumbnail
                item.pictureLastUpdate = now
                item.setPictureUploaded(true)
                session.save()
                AviOnLogger.d(TAG, "setThumbnail call")
                notifyModelUpdated(ChangesAction.UPDATE, item)
            }
        }
    }

    /**
     * Applies a pushed state list to an item's operations and posts dimming and color events per
     * feature. Nothing happens for a null list, a null item, or a hardware item that is offline.
     * Two pre-scans run first: whether any on_off entry exists, and the first dim value (255 if
     * there is none), which the on_off branch reports as the level when powering on.
     */
    private fun stateChange(operableItem: OperableItem?, stateDtos: List<StateDto>?) {
        if (stateDtos != null && operableItem != null) {
            if (operableItem.isHardwareDescriptorable && !(operableItem as HardwareDescriptorable).hardwareDescriptor.isOnline){
                return
            }
            var power = false
            for (stateDto in stateDtos) {
                if ("on_off" == stateDto.feature) {
                    power = true
                    break
                }
            }
            // For example, states [on_off [1], dim [128]] give power = true and dimValue = 128, so
            // the on_off branch reports 128; with on_off [0] it reports 0.
            var dimValue = 255
            for (stateDto in stateDtos) {
                if ("dim" == stateDto.feature) {
                    dimValue = if (stateDto.payload!!.size > 0) stateDto.payload[0] else 255
                    break
                }
            }
            // Transition starts at 1 and changes only when a dim entry carries a second payload
            // byte, so the new value affects only the events of later entries.
            var transition = 1
            for (stateDto in stateDtos) {
                if (stateDto.payload != null) {
                    val payload = stateDto.payload
                    // An empty payload counts as 0; an entry with a null payload is skipped
                    // entirely.
                    var value = if (payload.size > 0) stateDto.payload[0] else 0
                    when (stateDto.feature) {
                        "on_off" -> try {
                            operableItem.operations.power().set(value > 0,false)
                            if (operableItem.operations.hasDim()) {
                                val ubdatedValue = if (value > 0) dimValue else 0
                                eventManager.post(DimmingRemoteNotificationEvent(operableItem, ubdatedValue, transition))
                            } else {
                                eventManager.post(DimmingRemoteNotificationEvent(operableItem, value, transition))
                            }
                        } catch (e: Exception) {
                            AviOnLogger.e(TAG, "Error pushing feature power: $e")
                        }
                        "dim" -> if (operableItem.operations.hasDim()) {
                            try {
                                // A dim of 0 that arrives together with an on_off entry while the
                                // light is on is raised to 255.
                                if (value == 0 && power) {
                                    val lights = operableItem.operations.power()
                                    if (lights.isOn) {
                                        value = 255
                                    }
                                }
                                operableItem.operations.dim().set(value,false)
                                // A second payload byte is the transition: the dim value is set
                                // again with the flag true for non-group items, and a transition
                                // of 0 marks the item as having mixed dim.
                                if (stateDto.payload.size > 1) {
                                    transition = stateDto.payload[1]
                                    operableItem.operations.dim().set(value, Item.Tag.GROUP != operableItem.typeTag)
                                    operableItem.setHasMixedDim(transition == 0)
                                }
                                // When an on_off entry is present and the transition is nonzero,
                                // no dim event is posted; the on_off branch posts its own event
                                // for the same list.
                                if (!(power && transition != 0)) {
                                    eventManager.post(
                                            DimmingRemoteNotificationEvent(
                                                    operableItem,
                                                    value,
                                                    transition
                                            )
                                    )
                                }
                            } catch (e: Exception) {
                                AviOnLogger.e(TAG, "Error pushing feature dim: $e")
                            }
                        }
                        "rgb" -> if (operableItem.operations.hasRGB()) {
                            try {
                                val readColorResponse = ReadColorResponse.createRGB(
                                        stateDto.payload[0],
                                        stateDto.payload[1],
                                        stateDto.payload[2]
                                )
                                eventManager.post(
                                        ColorRemoteNotificationEvent(
                                                operableItem,
                                                readColorResponse
                                        )
                                )
                                // The three bytes are read big-endian as one integer: [0x12, 0x34,
                                // 0x56] gives 0x123456.
                                val numberAsArray = byteArrayOf(stateDto.payload[0].toByte(), stateDto.payload[1].toByte(), stateDto.payload[2].toByte())
                                val color = BigInteger(numberAsArray).toInt()
                                operableItem.operations.color().setColorMode(ColorMode.RGB)
                                operableItem.operations.color().set(color)
                            } catch (e: Exception) {
                                AviOnLogger.e(TAG, "Error pushing feature rgb: $e")
                            }
                        }
                        "white" -> if (operableItem.operations.hasWhite()) {
                            try {
                                // The two bytes are read big-endian: [0x0A, 0x28] gives 2600,
                                // which is used as the CCT.
                                val numberAsArray = byteArrayOf(stateDto.payload[0].toByte(), stateDto.payload[1].toByte())
                                val cct = BigInteger(numberAsArray).toInt()
                                val readColorResponse = ReadColorResponse.createCCT(cct)
                                eventManager.post(
                                        ColorRemoteNotificationEvent(
                                                operableItem,
                                                readColorResponse
                                        )
                                )
                                operableItem.operations.color().setColorMode(ColorMode.WHITE)
                                operableItem.operations.color().setCCT(cct)
                            } catch (e: Exception) {
                                AviOnLogger.e(TAG, "Error pushing feature white: $e")
                            }
                        }
                        "rgbw" -> if (operableItem.operations.hasRGBW()) {
                            try {
                                val r = stateDto.payload[0]
                                val g = stateDto.payload[1]
                                val b = stateDto.payload[2]
                                val w = stateDto.payload[3]
                                val readColorResponse = ReadColorResponse.createRGBW(r, g, b, w)
                                eventManager.post(
                                        ColorRemoteNotificationEvent(
                                                operableItem,
                                                readColorResponse
                                        )
                                )
                                val numberAsArray = ByteArray(4)
                                numberAsArray[0] = stateDto.payload[0].toByte()
                                numberAsArray[1] = stateDto.payload[1].toByte()
                                numberAsArray[2] = stateDto.payload[2].toByte()
                                val rgbw = BigInteger(numberAsArray).toInt()
                                operableItem.operations.color().setColorMode(ColorMode.RGBW)
                                operableItem.operations.color().set(rgbw)
                                operableItem.operations.color().setWhiteRGBWValue(stateDto.payload[3])
                            } catch (e: Exception) {
                                AviOnLogger.e(TAG, "Error pushing feature rgbw: $e")
                            }
                        }
                        "hs_cct" -> if (operableItem.operations.hasHue() && operableItem.operations.hasWhite()) {
                            try {
                                val h = stateDto.payload[0]
                                val s = stateDto.payload[1]
                                val numberAsArray = ByteArray(2)
                                numberAsArray[0] = stateDto.payload[2].toByte()
                                numberAsArray[1] = stateDto.payload[3].toByte()
                                val cct = BigInteger(numberAsArray).toInt()
                                operableItem.operations.color().updateHSCCTFromResponse(h, s, cct)
                                operableItem.colorMode(ColorMode.HSLCCT)
                                val readColorResponse = ReadColorResponse.createHSCCT(h, s, cct)
                                eventManager.post(
                                        ColorRemoteNotificationEvent(
                                                operableItem,
                                                readColorResponse
                                        )
                                )
                            } catch (e: Exception) {
                                AviOnLogger.e(TAG, "Error pushing feature hs_cct: $e")
                            }
                        }
                    }
                }
            }
            // Runs once, after all entries have been applied.
            operableItem.updateOperationsState()
        }
    }

    /**
     * When the DTO carries behavior actions, each is applied to the controller through the helper
     * and a single UPDATE is broadcast for the controller; without them nothing happens.
     */
    private fun updateBehaviors(controller: ControllerDTO?, parentController: Controller) {
        controller?.behaviorActionsDTO?.let {
            it.forEach { behaviorData ->
                changesExecutorHelper.updateBehavior(behaviorData, parentController)
            }
            notifyModelUpdated(ChangesAction.UPDATE, parentController)
        }
    }

    /**
     * Applies one controller change. CREATE is skipped when an item with the same unit locator
     * already exists; UPDATE and DELETE are skipped when none does.
     */
    private fun updateController(controllerAction: ControllerAction, currentLocation: Location) {

        val controller: ControllerDTO? = controllerAction.controller
        when (controllerAction.action) {
            ChangesAction.CREATE -> {
                if (currentLocation.findItem(controller!!.unitLocator) != null) return

                val parentController = Controller(controller.id)
                parentController.name = controller.name
                setThumbnail(controller.thumbnail, parentController)
                parentController.pictureURL = controller.thumbnail

                // The config fields are filled before type is stored on the configuration; both
                // use the type derived from the vendor and product codes.
                fillControllerConfiguration(controller, parentController)
                parentController.getControllerConfiguration().type = getControllerConfigurationType(
                        controller.vendorCode,
                        controller.productCode
                )
                changesExecutorHelper.updateControllerAssociationData(currentLocation, controller, parentController)

                // The descriptor is created before the item is added and before remote and mesh
                // status are written into it.
                createHardwareDescriptor(controller, parentController)
                updateBehaviors(controller , parentController)

                currentLocation.addItem(parentController)

                updateRemoteStatus(parentController, controller.remoteStatus)
                meshStatusChange(parentController, controller.meshStatus)
                // New items are registered with ChangesListener. The broadcast carries the DTO id,
                // the same value passed to the Controller constructor.
                ChangesListener.getInstance().register(parentController)

                AviOnLogger.d(TAG, "updateController call CREATE")
                notifyModelUpdated(controllerAction.action, controller.id)
            }
            ChangesAction.UPDATE -> {
                if (currentLocation.findItem(controller!!.unitLocator) == null) return

                val parentController = currentLocation.findItem(controller.unitLocator) as Controller
                // An empty or null name leaves the current name.
                if (!StringUtils.isNullOrEmpty(controller.name)) {
                    parentController.name = controller.name
                }
                updateFirmwareVersion(controller, parentController)
                setThumbnail(controller.thumbnail, parentController)
                fillControllerConfiguration(controller, parentController)
                changesExecutorHelper.updateControllerAssociationData(currentLocation, controller, parentController)

                updateBehaviors(controller, parentController)
                updateRemoteStatus(parentController, controller.remoteStatus)
                meshStatusChange(parentController, controller.meshStatus)

                // The mandatory OTA value is replaced on every update with whatever the helper
                // builds from the DTO value.
                parentController.hardwareDescriptor.mandatoryOta = changesExecutorHelper.createMandatoryOta(controller.mandatoryOta)

                AviOnLogger.d(TAG, "updateController call UPDATE: ${parentController.name}")
                notifyModelUpdated(controllerAction.action, parentController)

            }
            ChangesAction.DELETE -> {
                if (currentLocation.findItem(controller!!.unitLocator) == null) return

                val parentController = currentLocation.findItem(controller.unitLocator) as Controller
                // The location link is cleared before removal, and the broadcast uses the DTO id
                // because the item is no longer in the location.
                parentController.setLocation(null)
                currentLocation.removeItem(parentController)
                AviOnLogger.d(TAG, "updateController call DELETE")
                notifyModelUpdated(controllerAction.action, controller.id)
            }
            else -> {
            }
        }
    }

    /**
     * A fresh, empty Countdown is made for every action: CREATE fills it, and DELETE uses it to
     * clear the item's countdown.
     */
    private fun updateCountdown(action: PushChangesResponse.CountdownAction, currentLocation: Location) {
        val countdown: CountdownDTO? = action.countdown
        val itemCountdown = Countdown()

        when (action.action) {
            ChangesAction.CREATE -> {
                itemCountdown.setStimer(countdown!!.stimer)
                itemCountdown.setRemaining(countdown.remaining)

                // A target not found in the location is skipped, apart from the log line.
                val operableItem = currentLocation.findAllOperableItem(countdown.targetAviId!!)
                if (operableItem.isPresent) {
                    operableItem.get().setActiveCountdown(true)
                    operableItem.get().setCountdown(itemCountdown)
                    // The action defaults to OFF and is switched to ON or FLASH when the DTO text
                    // equals the lowercase enum name, e.g. "flash"; any other text stays OFF.
                    operableItem.get().setCountdownAction(CountdownAction.OFF)
                    if (CountdownAction.ON.toString().lowercase() == countdown.action) {
                        operableItem.get().setCountdownAction(CountdownAction.ON)
                    } else if (CountdownAction.FLASH.toString().lowercase() == countdown.action) {
                        operableItem.get().setCountdownAction(CountdownAction.FLASH)
                    }
                    // The countdown service starts timing from the remaining value sent by the
                    // server.
                    AviOnApplication.getInstance().countdownService.startNewCountdown(operableItem.get(), countdown.remaining)
                    notifyModelUpdated(action.action, operableItem.get())
                }
                AviOnLogger.d(TAG, "updateCountdown call CREATE -> stimer: ${countdown.stimer} | remaining: ${countdown.remaining}")
            }
            ChangesAction.DELETE -> {
                val operableItemDel = currentLocation.findAllOperableItem(countdown!!.targetAviId!!)
                if (operableItemDel.isPresent) {
                    operableItemDel.get().setActiveCountdown(false)
                    operableItemDel.get().setCountdown(itemCountdown)
                    operableItemDel.get().setCountdownAction(CountdownAction.OFF)
                    AviOnApplication.getInstance().countdownService.stopTimer(operableItemDel.get())
                    // The item stays in the model, so the removal is broadcast as an UPDATE of
                    // that item.
                    notifyModelUpdated(ChangesAction.UPDATE, operableItemDel.get())
                }
                AviOnLogger.d(TAG, "updateCountdown call DELETE")
            }
            else -> {

            }
        }
    }

    private fun updateDevice(deviceAction: DeviceAction, currentLocation: Location) {
        val device: DeviceDTO? = deviceAction.device

        when (deviceAction.action) {
            ChangesAction.CREATE -> {
                // An item with the same locator normally blocks creation. It is replaced only when
                // its name contains "Recovered", it has a hardware descriptor and its product's
                // vendor code is 30; in every other case the change is ignored.
                if (currentLocation.findItem(device!!.unitLocator) != null) {
                    if (!currentLocation.findItem(device.unitLocator).getName().contains("Recovered")) {
                        return
                    }
                    if (!currentLocation.findItem(device.unitLocator).isHardwareDescriptorable) {
                        return
                    }
                    val hardwareDescriptor: HardwareDescriptor = (currentLocation.findItem(device.unitLocator) as HardwareDescriptorable).hardwareDescriptor
                    val lProduct: Product = hardwareDescriptor.getProduct()

                    if (lProduct.getVendorCode() == 30) {
                        currentLocation.removeItem(currentLocation.findItem(device.unitLocator))
                    } else {
                        return
                    }


                }

                // aviId is set explicitly to the DTO id, in addition to the constructor argument.
                val newDevice = Device(device.id)
                newDevice.name = device.name
                newDevice.aviId = device.id
                setThumbnail(device.thumbnail, newDevice)
                newDevice.pictureURL = device.thumbnail
                newDevice.children = device.children
                createHardwareDescriptor(device, newDevice)
                associateSchedule(device.schedules, currentLocation, newDevice)
                setFavorite(currentLocation, newDevice, device)

                currentLocation.addItem(newDevice)

                //Registering device and updating Device type related data
                ChangesListener.getInstance().register(newDevice)
                // Product and operations are set up after the device is added and registered, and
                // before stateChange, which works through the device's operations.
                Device.setUpProductAndOperations(newDevice)

                stateChange(newDevice, device.state)
                setDeviceConfigurations(device,newDevice)
                updateRemoteStatus(newDevice, device.remoteStatus)
                meshStatusChange(newDevice, device.meshStatus)
                AviOnLogger.d(TAG, "updateDevice call CREATE")
                notifyModelUpdated(deviceAction.action, device.id)
            }
            ChangesAction.UPDATE -> {
                if (currentLocation.findItem(device!!.unitLocator) == null) return

                // Unlike CREATE, no product or operations setup is run; the existing device is
                // updated in place.
                val deviceToUpdate = currentLocation.findItem(device.unitLocator) as Device
                if (!StringUtils.isNullOrEmpty(device.name)) {
                    deviceToUpdate.name = device.name
                }
                updateFirmwareVersion(device, deviceToUpdate)
                setThumbnail(device.thumbnail, deviceToUpdate)

                deviceToUpdate.children = device.children
                associateSchedule(device.schedules, currentLocation, deviceToUpdate)
                setFavorite(currentLocation, deviceToUpdate, device)

                stateChange(deviceToUpdate, device.state)
                setDeviceConfigurations(device, deviceToUpdate)
                updateRemoteStatus(deviceToUpdate, device.remoteStatus)
                meshStatusChange(deviceToUpdate, device.meshStatus)
                deviceToUpdate.hardwareDescriptor.mandatoryOta = changesExecutorHelper.createMandatoryOta(device.mandatoryOta)
                AviOnLogger.d(TAG, "updateDevice call UPDATE")
                notifyModelUpdated(deviceAction.action, deviceToUpdate)
            }
            ChangesAction.DELETE -> {
                // A missing device ends the change. Otherwise the device is removed from every
                // scene's members and every schedule's item list before it leaves the location, so
                // no scene or schedule keeps a reference to it.
                val toRemove = currentLocation.findItem(device!!.unitLocator) as Device? ?: return
                for (scene: Scene in toRemove.getScenes()) {
                    val member = scene.getCurrentMember(toRemove)
                    if (member != null) {
                        scene.removeMember(member)
                    }
                }
                for (schedule: Schedule in toRemove.getSchedules()) {
                    schedule.getOperableItems().remove(toRemove)
                }
                toRemove.setLocation(null)
                currentLocation.removeItem(toRemove)
                AviOnLogger.d(TAG, "updateDevice call DELETE")
                notifyModelUpdated(deviceAction.action, device.id)
            }
            else -> {
            }
        }
    }

    /**
     * Merges the DTO's firmware list into the item's list by index. Null, empty and "0.0.0"
     * entries are skipped; for the others, the list is padded with "0.0.0" up to that index and
     * the entry is written. For example, firmwares ["1.0.0"] and incoming [null, "2.1.0"] give
     * ["1.0.0", "2.1.0"].
     */
    private fun updateFirmwareVersion(controller: HardwareDescriptorableDTO?, item: HardwareDescriptorable) {
        val defaultFirmwareVersion = "0.0.0"
        controller?.firmVersions?.let {
            for(i in it.indices){
                if (!StringUtils.isNullOrEmpty(it[i]) && it[i] !=  defaultFirmwareVersion) {
                    var currentFirmwareVersionValue = defaultFirmwareVersion
                    if(item.hardwareDescriptor.firmwares.size>i){
                        currentFirmwareVersionValue = item.hardwareDescriptor.firmwares[i]
                    }
                    // The range size..i is empty when the index already exists, so padding only
                    // happens for indexes past the end.
                    for (j in item.hardwareDescriptor.firmwares.size..i) {
                        item.hardwareDescriptor.addFirmware(defaultFirmwareVersion, j)
                    }
                    item.hardwareDescriptor.firmwares[i] = it[i]

                    // For RAB products a NewRabFirmwareVersionEvent is posted when the version at
                    // that index changes, compared ignoring case. A first version at a new index
                    // differs from "0.0.0", so it also posts the event.
                    if(item.hardwareDescriptor.product.isRab.equals(true) && !it[i].equals(currentFirmwareVersionValue,true)){
                        eventManager.post(NewRabFirmwareVersionEvent(item.aviId))
                    }
                }
            }
        }
    }

    /**
     * Applies one group change, then applies the DTO's state for CREATE and UPDATE. CREATE is
     * skipped when an operable item with the locator exists; UPDATE and DELETE are skipped when
     * none does. Early returns also skip the state step.
     */
    private fun updateGroup(groupAction: GroupAction, currentLocation: Location) {

        val group: GroupDTO? = groupAction.group
        var groupUpdated: Group? = null

        when(groupAction.action) {
            ChangesAction.CREATE -> {
                if (currentLocation.findOperableItem(group!!.unitLocator) != null) {
                    val groupFound: Group = currentLocation.findOperableItem(group.unitLocator) as Group
                    return
                }

                groupUpdated = Group(group.id)
                groupUpdated.name = group.name
                setThumbnail(group.thumbnail, groupUpdated)
                groupUpdated.pictureURL = group.thumbnail

                // Membership comes from the DTO's device id list, matched against the location's
                // devices.
                val devicesId: List<Long>? = group.devicesId
                val devices = currentLocation.getDevices()
                addDevicesToGroup(devicesId, groupUpdated, devices)

                associateSchedule(group.schedules, currentLocation, groupUpdated)
                setFavorite(currentLocation, groupUpdated, group)

                currentLocation.addItem(groupUpdated)
                ChangesListener.getInstance().register(groupUpdated)
                AviOnLogger.d(TAG, "updateGroup call CREATE")
                // The CREATE and DELETE broadcasts carry no entity id.
                notifyModelUpdated(groupAction.action)
            }
            ChangesAction.UPDATE -> {
                if (currentLocation.findOperableItem(group!!.unitLocator) == null) return

                groupUpdated = currentLocation.findOperableItem(group.unitLocator) as Group
                if (!StringUtils.isNullOrEmpty(group.name)) {
                    groupUpdated.name = group.name
                }
                setThumbnail(group.thumbnail, groupUpdated)
                associateSchedule(group.schedules, currentLocation, groupUpdated)

                setFavorite(currentLocation, groupUpdated, group)

                var devicesId: List<Long>? = group.devicesId
                var devices = currentLocation.getDevices()
                addDevicesToGroup(devicesId, groupUpdated, devices)
                AviOnLogger.d(TAG, "updateGroup call UPDATE")
                notifyModelUpdated(groupAction.action, groupUpdated)
            }
            ChangesAction.DELETE -> {
                if (currentLocation.findOperableItem(group!!.unitLocator) == null) return

                groupUpdated = currentLocation.findOperableItem(group.unitLocator) as Group
                // The group's scene memberships are removed before it leaves the location.
                for (scene: Scene in groupUpdated.getScenes()) {
                    val member = scene.getCurrentMember(groupUpdated)
                    if (member != null) {
                        scene.removeMember(member)
                    }
                }
                groupUpdated.setLocation(null)
                currentLocation.removeItem(groupUpdated)
                AviOnLogger.d(TAG, "updateGroup call DELETE")
                notifyModelUpdated(groupAction.action)
            }
            else -> {}
        }

        groupUpdated?.run {
            if (groupUpdated.getLocation() != null) { // null when the group was deleted
                // The operations handler is recreated with an empty set before stateChange applies
                // the pushed state.
                groupUpdated.createOperationsHandler(ImmutableSet.of())
                stateChange(groupUpdated, group!!.state)
            }
        }
    }

    /**
     * Applies one notification change. CREATE adds a notification only when none with the same
     * aviId exists for this location and its code is not NONE. UPDATE and DELETE are passed to the
     * notifications center by aviId and location id.
     */
    private fun updateLocalNotification(localNotificationAction: LocalNotificationAction, currentLocation: Location) {
        val localNotification: LocalNotificationDTO? = localNotificationAction.localNotification
        when (localNotificationAction.action) {
            ChangesAction.CREATE -> {
                val localNotificationFinded = aviOnNotificationsCenter.getLocalNotification(localNotification!!.aviId, currentLocation.aviId)
                if (localNotificationFinded == null && AviOnLocalNotificationCode.fromCode(localNotification.code) !=  AviOnLocalNotificationCode.NONE) {
                    // A notification needs either a single target or a non-empty targets list;
                    // with neither, it is dropped.
                    if ((localNotification.target == null) && (localNotification.targets == null || localNotification.targets!!.isEmpty())) {
                        return
                    }

                    // The single target is looked up among the location's items. The result is
                    // absent when there is no single target or no such item.
                    val targetItemTemp: Optional<Item> = if(localNotification.target != null) {
                        currentLocation.findItem(localNotification.target!!.avid)
                    } else {
                        Optional.absent()
                    }
                    val targetsTemp: ArrayList<TargetItem> = Lists.newArrayList()

                    // Entries of the targets list with no type default to ITEM, whereas the single
                    // target in generateLocalNotification defaults to DEVICE.
                    if (localNotification.targets != null) {
                        for (target: LocalNotificationTargetDTO in localNotification.targets!!) {
                            targetsTemp.add (
                                TargetItem(
                                    target.avid,
                                    if (target.type != null) {AviOnLocalNotificationTargetItemType.fromTargetType(target.type!!
                                    ) } else {
                                        AviOnLocalNotificationTargetItemType.ITEM
                                    }
                                )
                            )
                        }
                    }

                    var unknownItem = false

                    // ITEM_NOT_IN_CLOUD is resolved at once and reported to the changes service.
                    // If the target item exists locally, it is reported as created and nothing is
                    // stored. If the target is a device, RAB or controller that is not local, the
                    // DTO is rewritten into an ITEM_NOT_IN_ACCOUNT notification; any other target
                    // type ends here. This branch needs the single target to be non-null.
                    if (localNotification.code == AviOnLocalNotificationCode.ITEM_NOT_IN_CLOUD.codeValue) {
                        val notification: AviOnLocalNotification = generateLocalNotification(localNotification, currentLocation, targetsTemp)
                        notification.status = AviOnLocalNotificationStatus.RESOLVED
                        application.changesService.notificationUpdate(notification)

                        val type: String? = localNotification.target!!.type

                        if (targetItemTemp.isPresent) {
                            application.changesService.itemCreated(targetItemTemp.get())
                            return
                        } else if (AviOnLocalNotificationTargetItemType.DEVICE.type == type || AviOnLocalNotificationTargetItemType.RAB.type == type || AviOnLocalNotificationTargetItemType.CONTROLLER.type == type) {
                            // No second ITEM_NOT_IN_ACCOUNT is made when one already exists for
                            // the same avid with type ITEM, and none is made when isHaloBranding()
                            // is true.
                            if (aviOnNotificationsCenter.getLocalNotificationByCodeAndTarget(AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT.codeValue, TargetItem(localNotification.target!!.avid, AviOnLocalNotificationTargetItemType.ITEM)) != null) {
                                return
                            } else if (AviOnApplication.isHaloBranding()) {
                                return
                            } else {
                                val currentTime: Date = DateUtils.get().now()
                                val action = HashMap<String, String>()
                                action[AviOnLocalNotificationAction.TYPE.action] = AviOnLocalNotificationActionType.RECOVER_MESH_DEVICE.type

                                // The rewritten notification gets the current time in milliseconds
                                // as its aviId, a RECOVER_MESH_DEVICE action, CRITICAL level and
                                // target type ITEM. It is flagged so that it is also sent to the
                                // changes service below.
                                localNotification.aviId = currentTime.time
                                localNotification.code = AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT.codeValue
                                localNotification.action = action
                                localNotification.level = AviOnLocalNotificationLevel.CRITICAL.level
                                localNotification.target!!.type = AviOnLocalNotificationTargetItemType.ITEM.type
                                unknownItem = true
                                eventManager.post(DeviceNotInAccountFoundEvent())
                            }
                        } else {
                            return
                        }
                    }

                    // The notification is stored only when the single target exists locally or the
                    // targets list is non-empty.
                    if (!targetItemTemp.isPresent && targetsTemp.isEmpty()) {
                        return
                    }

                    val notification: AviOnLocalNotification = generateLocalNotification(localNotification, currentLocation, targetsTemp)
                    aviOnNotificationsCenter.addLocalNotification(notification)

                    // Only rewritten ITEM_NOT_IN_ACCOUNT notifications are also created through
                    // the changes service.
                    if (unknownItem) {
                        application?.let {
                            it.changesService?.let {
                                it.notificationCreate(notification)
                            }
                        }
                    }

                    AviOnLogger.d(TAG, "updateLocalNotification call CREATE")
                    notifyModelUpdated(localNotificationAction.action)
                }
            }
            ChangesAction.UPDATE -> {
                aviOnNotificationsCenter.updateNotificationChangesExecutor(localNotification!!.aviId, currentLocation.aviId, localNotification.action, localNotification.status)
                AviOnLogger.d(TAG, "updateLocalNotification call UPDATE")
                notifyModelUpdated(localNotificationAction.action)
            }
            ChangesAction.DELETE -> {
                aviOnNotificationsCenter.deleteNotificationChangesExecutor(localNotification!!.aviId, currentLocation.aviId)
                AviOnLogger.d(TAG, "updateLocalNotification call DELETE")
                notifyModelUpdated(localNotificationAction.action)
            }
            else -> {
            }
        }
    }


    /**
     * Applies one location change. Nothing happens unless the user is authenticated and the action
     * reports changes. CREATE and UPDATE look locations up by fetchID, DELETE by id, and no model
     * broadcast is sent here.
     */
    private fun updateLocation(locationAction: LocationAction) {

        if (!User.isAuthenticated()) {
            return
        }

        val locationDto: LocationDTO? = locationAction.location
        if (!locationAction.hasChanges()) {
            return
        }

        when (locationAction.action) {
            ChangesAction.CREATE -> {

                // A location merged or regenerated after the user's last update replaces the
                // stored copy. With lastUpdate 1000 and mergedUp 1500, the old location with that
                // fetchID is removed before the new one is added.
                var regenerateLocation = ((locationDto!!.mergedUp > User.getInstance().lastUpdate)) || ((locationDto.regeneratedAt > User.getInstance().lastUpdate))

                if(regenerateLocation) {
                    val oldLocation: Optional<Location> = locationsManager.findLocation(locationDto.fetchID)

                    if (oldLocation.isPresent) {
                        AviOnLogger.d(TAG, "updateLocation call REGENERATE")
                        locationsManager.removeLocation(oldLocation.get())
                    }
                }

                AviOnLogger.d(TAG, "updateLocation call CREATE")
                // A new Location is always built and added for CREATE, whether or not an old one
                // was removed, and a FetchLocationEvent is posted.
                val location = Location(AviOnApplication.getInstance().applicationContext)
                location.fillData(locationDto)
                locationsManager.addLocation(location)

                eventManager.post(FetchLocationEvent())

            }
            ChangesAction.UPDATE -> {
                AviOnLogger.d(TAG, "updateLocation call UPDATE")
                if (!User.isAuthenticated()) {
                    return
                }

                val locationToUpdate: Optional<Location> = locationsManager.findLocation(locationDto!!.fetchID)
                if (locationToUpdate.isPresent) {
                    // An unknown fetchID is ignored; a found location is updated from the DTO and
                    // then saved through the manager.
                    locationToUpdate.get().update(locationDto)
                    locationsManager.updateLocation(locationToUpdate.get())
                }
            }
            ChangesAction.DELETE -> {
                AviOnLogger.d(TAG, "updateLocation call DELETE")
                val deleteLocation = locationsManager.findLocation(locationDto!!.id)
                if (deleteLocation.isPresent) {
                    locationsManager.removeLocation(deleteLocation.get())
                }
            }
            else -> {
            }
        }
    }

    /**
     * Applies one RAB change. CREATE is skipped when an item with the locator exists; UPDATE and
     * DELETE are skipped when none does.
     */
    private fun updateRab(rabAction: RabAction, currentLocation: Location) {
        val rab: RabDTO? = rabAction.rab

        when (rabAction.action) {
            ChangesAction.CREATE -> {
                if (currentLocation.findItem(rab!!.unitLocator) != null) return

                val newRab: Rab = Rab(rab.id)
                newRab.name = rab.name
                setThumbnail(rab.thumbnail, newRab)
                newRab.pictureURL = rab.thumbnail
                newRab.ssid = rab.ssid
                // Same order as for controllers: descriptor first, then the item is added, then
                // remote and mesh status are written.
                createHardwareDescriptor(rab, newRab)
                currentLocation.addItem(newRab)
                updateRemoteStatus(newRab, rab.remoteStatus)
                meshStatusChange(newRab, rab.meshStatus)
                ChangesListener.getInstance().register(newRab)
                AviOnLogger.d(TAG, "updateRab call CREATE")
                notifyModelUpdated(rabAction.action)
            }
            ChangesAction.UPDATE -> {
                if (currentLocation.findItem(rab!!.unitLocator) == null) return

                val rabToUpdate: Rab = currentLocation.findItem(rab.unitLocator) as Rab
                if (!StringUtils.isNullOrEmpty(rab.name)) {
                    rabToUpdate.name = rab.name
                }

                // The SSID, authentication method and status events are handled only when a remote
                // status is present; an empty or null status skips all of them.
                if (!Strings.isNullOrEmpty(rab.remoteStatus)) {

                    val hasNewSSID = !Strings.isNullOrEmpty(rab.ssid)
                    val remoteStatus: RemoteStatus? = RemoteStatus.fromDescription(rab.remoteStatus!!)
                    if (hasNewSSID) {
                        rabToUpdate.ssid = rab.ssid
                    }
                    // The authentication method is picked by its ordinal in
                    // Rab.AuthenticationMethod.values(), so the DTO number must be a valid index;
                    // UNDEFINED keeps the current method.
                    val authenticationMethod: Rab.AuthenticationMethod? = Rab.AuthenticationMethod.values()[rab.authenticationMethod]
                    if(authenticationMethod!= Rab.AuthenticationMethod.UNDEFINED){
                        rabToUpdate.authenticationMethod = authenticationMethod
                    }

                    val prevRemoteStatus = rabToUpdate.hardwareDescriptor.remoteStatus
                    rabToUpdate.hardwareDescriptor.remoteStatus = remoteStatus

                    // RabStatusUpdatedEvent is posted on every update that carries a status,
                    // whether it changed or not.
                    eventManager.post(RabStatusUpdatedEvent(rabToUpdate))

                    // OTA events fire only on a real change to a defined status. Any change to
                    // UPDATING posts OTIInProgressEvent, and UPDATING followed by ONLINE posts
                    // OTICompletedEvent. ONLINE after any status other than UPDATING posts
                    // neither.
                    if (remoteStatus != prevRemoteStatus && remoteStatus != RemoteStatus.UNDEFINED){
                        when {
                            remoteStatus == RemoteStatus.UPDATING -> {
                                eventManager.post(OTIInProgressEvent(rabToUpdate))
                            }
                            prevRemoteStatus == RemoteStatus.UPDATING && remoteStatus == RemoteStatus.ONLINE -> {
                                eventManager.post(OTICompletedEvent(rabToUpdate))
                            }
                        }
                    }
                }

                updateFirmwareVersion(rab, rabToUpdate)

                // updateRemoteStatus ignores an empty status, so when the block above was skipped
                // the status stays as it was.
                updateRemoteStatus(rabToUpdate, rab.remoteStatus)
                meshStatusChange(rabToUpdate, rab.meshStatus)
                setThumbnail(rab.thumbnail, rabToUpdate)
                AviOnLogger.d(TAG, "updateRab call UPDATE")
                notifyModelUpdated(rabAction.action, rabToUpdate)

            }
            ChangesAction.DELETE -> {
                if (currentLocation.findItem(rab!!.unitLocator) == null) return

                val rabToRemove: Rab = currentLocation.findItem(rab.unitLocator) as Rab
                rabToRemove.setLocation(null)
                currentLocation.removeItem(rabToRemove)
                AviOnLogger.d(TAG, "updateRab call DELETE")
                notifyModelUpdated(rabAction.action)
            }
            else -> {
            }
        }
    }

    /**
     * An empty or null status leaves the descriptor unchanged; otherwise the text is mapped with
     * RemoteStatus.fromDescription.
     */
    private fun updateRemoteStatus(operableItem: HardwareDescriptorable, remoteStatus: String?) {
        if (!Strings.isNullOrEmpty(remoteStatus)) {
            val remStatus: RemoteStatus? = RemoteStatus.fromDescription(remoteStatus!!)
            operableItem.hardwareDescriptor.remoteStatus = remStatus
        }
    }

    /**
     * Applies schedule changes in order, skipping entries whose action is null.
     */
    private fun updateSchedules(scheduleActions: List<ScheduleAction>, currentLocation: Location) {
        for (scheduleAction in scheduleActions) {
            val schedule: ScheduleDTO? = scheduleAction.schedule
            val action: ChangesAction = scheduleAction.action ?: continue

            when (action) {
                ChangesAction.CREATE -> {
                    // This return leaves the whole method, so any later entries in the list are
                    // not applied; updateModel always passes a one-element list.
                    if (currentLocation.getSchedule(schedule!!.id) != null) return

                    val week: ScheduleRangeDTO? = schedule.range
                    // Without a range, or without a start or end inside it, start and end default
                    // to Time(6, 0) and Time(18, 0).
                    var start = Time(6, 0)
                    var end = Time(18, 0)

                    if (week != null) {
                        if (week.start != null) start = Time.fromString(week.start)
                        if (week.end != null) end = Time.fromString(week.end)
                    }

                    val newSchedule: Schedule = currentLocation.createSchedule(start, end)
                    newSchedule.aviId = schedule.id
                    newSchedule.name = schedule.name
                    if (week != null) {
                        newSchedule.sunset = week.sunset
                        newSchedule.sunrise = week.sunrise
                    }
                    newSchedule.setOnOffMode(parseScheduleMode(schedule.mode))
                    newSchedule.setDimValue(parseScheduleDim(schedule.dim))

                    // Each day text is matched to a Day by abbreviation; texts with no match are
                    // dropped.
                    val newDays: MutableList<Day> = Lists.newArrayList()
                    if (schedule.days != null) {
                        for (j in schedule.days.indices) {
                            for (day in Day.all()) {
                                if (day.abbreviation == schedule.days[j]) {
                                    newDays.add(day)
                                    break
                                }
                            }
                        }
                    }
                    newSchedule.setDays(newDays)

                    AviOnLogger.d(TAG, "updateSchedule call CREATE")
                    notifyModelUpdated(scheduleAction.action, newSchedule)
                }
                ChangesAction.UPDATE -> {
                    // A missing schedule ends the method.
                    val scheduleToUpdate: Schedule = currentLocation.getSchedule(schedule!!.id) ?: return

                    if (!StringUtils.isNullOrEmpty(schedule.name))
                        scheduleToUpdate.name = schedule.name
                    val week: ScheduleRangeDTO? = schedule.range

                    // Start and end are replaced only by non-empty texts and otherwise kept from
                    // the effective times; sunset and sunrise are copied whenever a range is
                    // present.
                    if (week != null) {
                        var newStart = scheduleToUpdate.getEffectiveStartTime()
                        var newEnd = scheduleToUpdate.getEffectiveEndTime()
                        if (!StringUtils.isNullOrEmpty(week.start)) {
                            newStart = Time.fromString(week.start)
                        }
                        if (!StringUtils.isNullOrEmpty(week.end)) {
                            newEnd = Time.fromString(week.end)
                        }
                        scheduleToUpdate.setTiming(newStart, newEnd)
                        scheduleToUpdate.sunset = week.sunset
                        scheduleToUpdate.sunrise = week.sunrise
                    }
                    // Mode, dim and days change only when the DTO carries them; a present but
                    // empty days list clears all days.
                    if (schedule.mode != null) {
                        scheduleToUpdate.setOnOffMode(parseScheduleMode(schedule.mode))
                    }
                    if (schedule.dim != null) {
                        scheduleToUpdate.setDimValue(parseScheduleDim(schedule.dim))
                    }
                    if (schedule.days != null) {
                        val newDays: MutableList<Day> = Lists.newArrayList()
                        for (j in schedule.days.indices) {
                            for (day in Day.all()) {
                                if (day.abbreviation == schedule.days[j]) {
                                    newDays.add(day)
                                    break
                                }
                            }
                        }
                        scheduleToUpdate.setDays(newDays)
                    }
                    AviOnLogger.d(TAG, "updateSchedule call UPDATE")
                    notifyModelUpdated(scheduleAction.action, scheduleToUpdate)
                }
                ChangesAction.DELETE -> {
                    val scheduleToDelete = currentLocation.getSchedule(schedule!!.id)
                    if (scheduleToDelete != null) {
                        // The location link is cleared before removal; unknown ids are ignored
                        // without a broadcast.
                        scheduleToDelete.setLocation(null as Location?)
                        currentLocation.removeSchedule(scheduleToDelete)
                        AviOnLogger.d(TAG, "updateSchedule call DELETE")
                        notifyModelUpdated(scheduleAction.action, schedule.id)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Applies a list of server changes in order. Location changes apply at once, and notification
     * changes are collected and applied last. Every other type goes to updateModel(change,
     * location) against the session's current location and is dropped when there is none. The
     * current location is then saved through the locations manager before the notifications run.
     */
    fun applyChanges(changes: List<ChangeAction>) {
        notificationActions.clear()

        for (item: ChangeAction in changes) {
            if (item.type_of_object == PushChanges.ChangesType.LOCATION.description) {
                val action = LocationAction()
                action.action = item.action
                // A new Gson instance parses each change's data into the DTO for its type.
                action.location = Gson().fromJson(item.data, LocationDTO::class.java)
                updateLocation(action)
            } else if (item.type_of_object == PushChanges.ChangesType.NOTIFICATION.description) {
                val notificationAction = LocalNotificationAction()
                notificationAction.action = item.action
                notificationAction.localNotification = Gson().fromJson(item.data, LocalNotificationDTO::class.java)

                // keep only the latest action for each notification
                notificationActions.removeIf { it.localNotification?.aviId == notificationAction.localNotification?.aviId }
                // With CREATE for notification 5 followed by UPDATE for 5, only the UPDATE
                // remains.
                notificationActions.add(notificationAction)
            } else {
                val currentLocation: Location? = session.currentLocation
                if (currentLocation != null) updateModel(item, currentLocation)
            }
        }
        if (locationsManager != null) {
            locationsManager.updateLocation(session.currentLocation)
        }

        // The session's current location is read again after the loop, and notifications are
        // applied against it.
        var currentLocationApply = session.currentLocation
        applyNotifications(currentLocationApply)
    }

    /**
     * Sends a candlelight change for an item and favorite positions. Like the other push methods,
     * it builds the change, pushes it, applies the response and broadcasts an UPDATE for the item.
     */
    fun candlelight(operableItems: OperableItem?, favoritePosition: List<Int>?) {
        var changes: PushChanges? = null
        try {
            changes = PushChanges.candlelight(operableItems, favoritePosition)

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            notifyModelUpdated(ChangesAction.UPDATE, operableItems)
        } catch (ex: Exception) {
            // changes stays null when building failed, so nothing is saved as pending in that
            // case. pushChanges handles request failures itself and returns an empty response;
            // this catch sees the locked exception and errors from building or applying the
            // changes.
            restExceptionHandler(ex, ChangesAction.UPDATE, operableItems, changes)
        }
    }


    fun cleanChangesRequest(){
        more = 0
        page = "0"
        notificationActions.clear()
        changesList.clear()
    }

    /**
     * Pushes a color state given as a color profile name and its values.
     */
    fun colorOperableItem(operableItem: OperableItem?, colorProfile: String?, values: List<Int>?) {
        var changes: PushChanges? = null
        try {
            changes = PushChanges.colorStateChanges(operableItem, colorProfile, values)

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            notifyModelUpdated(ChangesAction.UPDATE, operableItem)
        } catch (ex: Exception) {
            restExceptionHandler(ex, ChangesAction.UPDATE, operableItem, changes)
        }
    }

    /**
     * Pushes a dim level for the item, following the same build, push, apply and broadcast path.
     */
    fun dimOperableItem(operableItem: OperableItem?, dimValue: Int) {
        var changes: PushChanges? = null
        try {
            changes = PushChanges.dimStateChanges(dimValue, operableItem)

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            notifyModelUpdated(ChangesAction.UPDATE, operableItem)
        } catch (ex: Exception) {
            restExceptionHandler(ex, ChangesAction.UPDATE, operableItem, changes)
        }
    }

    /**
     * Downloads all pages of changes and applies them once the last page arrives. A full download
     * first resets the session's locations and pulls from time 0. A null response, from a locked
     * executor or an unauthorized request, gives GENERIC_ERROR.
     */
    @NotNull
    fun getAllChanges(fullDownload: Boolean): ServerIssues {
        try {
            if (fullDownload) {
                session.resetLocations()
            }
            val changesResponse: LocationsChangeResponse? = pullChanges(fullDownload)
            changesResponse?.run {

                // The first page of a full download must contain changes and a valid location;
                // otherwise CHANGES_ERROR is returned and nothing is applied.
                if (fullDownload && changesResponse.isFirstPage()) {
                    if (changesResponse.changes.isEmpty()) {
                        return ServerIssues.CHANGES_ERROR
                    } else if ((changesResponse.isFirstPage()) && (!changesResponse.hasValidLocation())) {
                        return ServerIssues.CHANGES_ERROR
                    }
                }

                // Qualified with this@ChangesExecutor because inside run the bare names would
                // resolve to the response's own more and page.
                this@ChangesExecutor.more = changesResponse.more
                this@ChangesExecutor.page = changesResponse.page

                changesList.addAll(changesResponse.changes)

                // Recurses once per further page, and each call pulls with the updated page and
                // more. Only on the last page is lastUpdate stored and the accumulated list
                // applied.
                if (hasMore()) {
                    return getAllChanges(fullDownload)
                } else {
                    session.user.lastUpdate = changesResponse.lastUpdate
                    applyChanges(changesList)
                    unlockIfNeeded()
                    return ServerIssues.NONE
                }
            }
        } catch (ex: Exception) {
            Log.d(TAG, "getAllChanges ::: restExceptionHandler: " + ex)
            restExceptionHandler(ex, ChangesAction.UPDATE, null, null)
            ex.printStackTrace()
            unlockIfNeeded()
            // Errors are passed to restExceptionHandler and mapped to a ServerIssues value by
            // ServerIssuesHandler.
            return ServerIssuesHandler.getAllChangesErrorCause(ex)
        }
        return ServerIssues.GENERIC_ERROR
    }

    /**
     * Derives a controller configuration type from the product found for the codes; the first
     * matching rule wins. An AVI_ON_SENSOR config comes first, a motion sensor with behaviors is
     * MC_WONG_SENSOR and one without is ECO_SENSOR, vendor 22 with product 3 is CREE_BACKLIGHT,
     * custom association plus multiple controller is SCENE_CONTROLLER, and the time keeper feature
     * is TIME_KEEPER. An unknown product, or no match, gives GENERIC.
     */
    fun getControllerConfigurationType(vendorCode: Int, productCode: Int): ControllerConfiguration.Type {
        productsManager.find(vendorCode, productCode)
            .let {
                it.run {
                    if (isPresent) {
                        get().run {
                            when {
                                hasAviOnSensorConfig() -> {
                                    return ControllerConfiguration.Type.AVI_ON_SENSOR
                                }
                                hasFeature(Product.Feature.MOTION_SENSOR) && hasFeature(Product.Feature.BEHAVIORS) -> {
                                    return ControllerConfiguration.Type.MC_WONG_SENSOR
                                }
                                hasFeature(Product.Feature.MOTION_SENSOR) -> {
                                    return ControllerConfiguration.Type.ECO_SENSOR
                                }
                                vendorCode == 22 && productCode == 3 -> {
                                    return ControllerConfiguration.Type.CREE_BACKLIGHT
                                }
                                hasFeature(Product.Feature.CUSTOM_ASSOCIATION) && hasFeature(Product.Feature.MULTIPLE_CONTROLLER) -> {
                                    return ControllerConfiguration.Type.SCENE_CONTROLLER
                                }
                                hasFeature(Product.Feature.TIME_KEEPER) -> {
                                    return ControllerConfiguration.Type.TIME_KEEPER
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }

        return ControllerConfiguration.Type.GENERIC
    }

    /**
     * Gives the base executor the RestTemplate of the generated REST client.
     */
    override fun getRestTemplate(): RestTemplate {
        return myRestClient.getRestTemplate()
    }

    protected override fun getTag(): String {
        return TAG
    }

    fun powerOperableItem(operableItem: OperableItem?, ispowerOn: Boolean) {
        var changes: PushChanges? = null
        try {
            changes = PushChanges.powerStateChanges(operableItem, ispowerOn)

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            notifyModelUpdated(ChangesAction.UPDATE, operableItem)
        } catch (ex: Exception) {
            restExceptionHandler(ex, ChangesAction.UPDATE, operableItem, changes)
        }
    }

    /**
     * Fetches one page of changes. It returns null without a request when the executor is locked.
     * Otherwise it locks, asks for changes since the user's lastUpdate (0 for a full download) in
     * the active location, and always unlocks in finally.
     */
    @Nullable
    fun pullChanges(fullDownload: Boolean): LocationsChangeResponse? {
        AviOnLogger.i(TAG, "pull changes")

        if (isLocked()) {
            AviOnLogger.w(TAG, "pull changes aborted")
            return null
        }

        lock()

        var res: LocationsChangeResponse? = null

        val latestUpdate: Long = if (!fullDownload) {
            User.getInstance().lastUpdate
        } else {
            0
        }

        val pid: Long = User.getInstance().activeLocation.pid
        try {

            res = myRestClient?.getChanges(latestUpdate, page, pid, more)

        } catch (ex: java.lang.Exception) {
            AviOnLogger.i(TAG, "Error getting changes from server")
            ex.printStackTrace()
            restExceptionHandler(ex, ChangesAction.UPDATE, null, null)

            // A 401 is absorbed after restExceptionHandler has started a credential refresh,
            // leaving null. Other HTTP statuses become AvionServerIssue, and non-HTTP errors are
            // rethrown as they are.
            if (ex is HttpStatusCodeException) {
                if (ex.statusCode != HttpStatus.UNAUTHORIZED) {
                    throw AvionServerIssue(ex)
                }
            } else {
                throw ex
            }

        } finally {
            unlockIfNeeded()
        }

        return res
    }

    /**
     * Online push: failures go through restExceptionHandler and may be saved as pending.
     */
    @NotNull
    @Throws(PushChangesLockedException::class)
    fun pushChanges(@Nullable changes: PushChanges?): PushChangesResponse {
        return pushChanges(changes, false)
    }

    @Nullable
    fun pullChanges(): LocationsChangeResponse? {
        return pullChanges(false)
    }

    /**
     * Sends changes for the active location and returns the server's response, or an empty
     * PushChangesResponse on failure. It throws PushChangesLockedException before doing anything
     * when locked.
     */
    @NotNull
    @Throws(PushChangesLockedException::class)
    fun pushChanges(@Nullable changes: PushChanges?, offline: Boolean): PushChangesResponse {
        AviOnLogger.i(TAG, "push changes")

        val res = PushChangesResponse()

        if (isLocked()) {
            AviOnLogger.w(TAG, "push changes aborted")
            throw PushChangesLockedException()
        }

        val aviOnApp : AviOnApplication  = AviOnApplication.getInstance()
        // Sync is stopped before the lock is taken, and it is restarted with startSync(false) in
        // finally, on success and failure alike.
        aviOnApp.changesService.stopSync()

        lock()
        try {
            // pid comes from the user's active location, not from the session's current location.
            val pid: Long = User.getInstance().activeLocation.pid
            return myRestClient.pushChanges(changes, pid)
        } catch (ex: HttpClientErrorException) {
            // For a resend of pending changes (offline true) that failed with a status other than
            // 400 or 401, the batch is only marked failed and the user is saved. In all other
            // failures restExceptionHandler runs, and with offline true it saves nothing as
            // pending. For example, an online push failing with 503 is stored as pending, while an
            // offline one is marked failed.
            if (offline && (ex.statusCode != HttpStatus.BAD_REQUEST && ex.statusCode != HttpStatus.UNAUTHORIZED)) {
                User.getInstance().changes.changeFailed()
                UserManager.saveCurrentUser()
            } else {
                restExceptionHandler(ex, ChangesAction.UPDATE, null, changes, offline)
            }
        } catch (ex: HttpServerErrorException) {
            if (offline && (ex.statusCode != HttpStatus.BAD_REQUEST && ex.statusCode != HttpStatus.UNAUTHORIZED)) {
                User.getInstance().changes.changeFailed()
                UserManager.saveCurrentUser()
            } else {
                restExceptionHandler(ex, ChangesAction.UPDATE, null, changes, offline)
            }
        } catch (ex: Exception) {
            restExceptionHandler(ex, ChangesAction.UPDATE, null, changes, offline)
        } finally {
            AviOnLogger.d(TAG, "")
            unlockIfNeeded()
            AviOnApplication.getInstance().changesService.startSync(false)
            AviOnLogger.i(TAG, "push changes finished")
        }
        return res
    }

    /**
     * Builds the change for the item's type tag, passing the BLE service's isMeshActive flag, then
     * pushes it and broadcasts the given action for the item.
     */
    fun pushItemChange(item: Item, action: ChangesAction?) {
        var changes: PushChanges? = null
        try {

            val isMeshActive = session.getBluetoothLeService().isMeshActive
            changes = when (item.getTypeTag()) {
                Item.Tag.DEVICE -> {
                    PushChanges.createPushChanges(action, item as Device, isMeshActive)
                }
                Item.Tag.GROUP -> {
                    PushChanges.createPushChanges(action, item as Group, isMeshActive)
                }
                Item.Tag.SCENE -> {
                    PushChanges.createPushChanges(action, item as Scene, isMeshActive)
                }
                Item.Tag.CONTROLLER -> {
                    PushChanges.createPushChanges(action, item as Controller, isMeshActive)
                }
                Item.Tag.RAB -> {
                    PushChanges.createPushChanges(action, item as Rab, isMeshActive)
                }
            }

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            AviOnLogger.d(TAG, "pushItemChange call")
            notifyModelUpdated(action, item)
        } catch (ex: Exception) {
            restExceptionHandler(ex, action, item, changes)
        }
    }

    /**
     * Pushes an UPDATE carrying the item's version data; an argument that is not an Item is
     * broadcast without an entity.
     */
    fun pushItemVersionChange(item: HardwareDescriptorable?) {
        val action: ChangesAction = ChangesAction.UPDATE
        var changes: PushChanges? = null
        try {

            val isMeshActive = session.getBluetoothLeService().isMeshActive

            changes = PushChanges.createVersionPushChange(item, isMeshActive)

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            AviOnLogger.d(TAG, "pushItemChange call")
            notifyModelUpdated(action, item as? Item)
        } catch (ex: Exception) { restExceptionHandler(ex, action, item as? Item, changes) }
    }

    /**
     * Pushes a location change and broadcasts the given action with the location as the entity.
     */
    fun pushLocationChange(location: Location?, action: ChangesAction?) {
        var changes: PushChanges? = null
        try {
            val isMeshActive = session.getBluetoothLeService().isMeshActive
            changes = PushChanges.createPushChanges(action, location, isMeshActive)

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            AviOnLogger.d(TAG, "pushLocationChange call")
            notifyModelUpdated(action, location)
        } catch (ex: java.lang.Exception) {
            restExceptionHandler(ex, action, location, changes)
        }
    }

    /**
     * Asks the server to regenerate changes and returns whether the response has any. It does not
     * apply them: updateModel for a LocationsChangeResponse only stores the database version and
     * last update time. It returns false when locked or on any error, which is only logged.
     */
    fun regenerateChanges(): Boolean {
        AviOnLogger.i(TAG, "regenerate changes")

        if (isLocked()) {
            AviOnLogger.w(TAG, "regenerate changes aborted")
            return false
        }

        lock()
        try {
            var res = false

            val changesResponse: LocationsChangeResponse = myRestClient.regenerateChanges()
            updateModel(changesResponse)
            res = changesResponse.hasChanges()

            return res
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.d(TAG, "regenerateChanges ::: restExceptionHandler: " + ex)
        } finally {
            unlockIfNeeded()
            AviOnLogger.i(TAG, "regenerate changes finished")
        }
        return false
    }

    fun restExceptionHandler(@NotNull ex: Exception, @Nullable changeAction: ChangesAction?, @Nullable entity: Entity?, @Nullable pendingAction: PushChanges?) {
        restExceptionHandler(ex, changeAction, entity, pendingAction, false)
    }

    /**
     * Handles a failed request. An unauthenticated user is logged out; an HTTP 401 starts a
     * credential refresh, other HTTP errors log the response body, and other errors log their
     * message. Then MODEL_UPDATED is broadcast only if there was a change to push, the push was
     * online and saveChanges stored it; otherwise NO_CHANGES_APPLIED is broadcast. For example, an
     * online dim push failing with 500 is saved and reported as updated, while a 400 is reported
     * as not applied.
     */
    fun restExceptionHandler(@NotNull ex: Exception, @Nullable changeAction: ChangesAction?, @Nullable entity: Entity?, @Nullable pendingAction: PushChanges?, offline: Boolean) {
        if (!User.isAuthenticated()) {
            AviOnLogger.e(TAG, "User unauthorized")
            logoutBroadcast()
        }
        if (ex is HttpStatusCodeException) {
            val statusCode = ex.statusCode
            if (statusCode == HttpStatus.UNAUTHORIZED) {
                updateCredentials()
            } else {
                Log.e(TAG, "Server response: " + ex.responseBodyAsString)
            }
        } else {
            val message = ex.message
            if (message != null) {
                Log.e(TAG, message)
            }
        }
        if (pendingAction == null || offline || !saveChanges(pendingAction, ex)) {
            notifyNoChangesApplied(changeAction, entity)
        } else {
            AviOnLogger.d(TAG, "restExceptionHandler call")
            notifyModelUpdated(changeAction, entity)
        }
    }

    @Background
    open fun saveThumbnail(link: String?) {
        if (!StringUtils.isNullOrEmpty(link)) {
            try {
                PictureMapper.saveBitmap(link)
                Log.d(TAG, "ok to download image")
            } catch (e: Exception) {
                Log.e(TAG, "Fail to download image")
            }
        }
    }

    /**
     * Pushes a scene action with its boolean value for the item.
     */
    fun sceneChangeAction(operableItem: OperableItem?, sceneAction: BluetoothLeService.SceneAction?, value: Boolean) {
        var changes: PushChanges? = null
        try {
            changes = PushChanges.sceneStateChanges(operableItem, sceneAction, value)

            val responseBody: PushChangesResponse = pushChanges(changes)

            updateModel(responseBody)
            notifyModelUpdated(ChangesAction.UPDATE, operableItem)
        } catch (ex: Exception) { restExceptionHandler(ex, ChangesAction.UPDATE, operableItem, changes) }
    }

    /**
     * Uploads local pictures not yet marked uploaded, location by location, under the executor
     * lock. When the lock is held or a location has nothing to upload, it instead downloads
     * thumbnails for the session's operable items whose picture is not downloaded; this runs once
     * for each such location.
     */
    fun sendDevicesImages() {
        Log.d(TAG, "sendDevicesImages, lock: " + isLocked())
        // items whose picture has not been uploaded yet
        val pendingUpdate = Predicate<Item> { item -> item != null && !item.isPictureUploaded }
        for (location: Location in locationsManager.getLocations()) {
            val pendingDeviceImages = Collections2.filter(location.items, pendingUpdate)
            if (!isLocked() && pendingDeviceImages.iterator().hasNext()) {
                try {
                    lock()
                    Log.d(TAG, "sendDevicesImages lock")
                    for (item: Item in pendingDeviceImages) {
                        Log.d(TAG, "image for operableItem: $item")

                        // Hardware items use the devices type; other items use the groups type
                        // when tagged GROUP and the scenes type otherwise.
                        var imageType = ImageChange.DEVICES_TYPE
                        if (item !is HardwareDescriptorable) {
                            imageType = if (Item.Tag.GROUP == item.getTypeTag()) {
                                ImageChange.GROUPS_TYPE
                            } else {
                                ImageChange.SCENES_TYPE
                            }
                        }

                        val encodedImage: String? = BitmapUtils.encodeImageFromPath(item.pictureID)
                        // Items whose picture cannot be encoded are skipped. Each upload failure
                        // is logged and the loop moves on, and the lock is released in finally.
                        if (!StringUtils.isNullOrEmpty(encodedImage)) {
                            try {
                                // The image change is stamped with the user's lastUpdate, and the
                                // response's lastUpdate is then stored through updateModel.
                                val pushDate: Long = User.getInstance().lastUpdate
                                val imageChange = ImageChange(pushDate, encodedImage, imageType)
                                val pushImagesResponse: LocationsChangeResponse? = myRestClient.sendImage(location.aviId, imageType, item.aviId, imageChange)
                                updateModel(pushImagesResponse)
                            } catch (ex: Exception) {
                                AviOnLogger.e(TAG, "Fail to send image")
                            }
                        }
                    }
                } catch (ex: Exception) {
                    AviOnLogger.e(TAG, "Fail to send image loop")
                } finally {
                    unlockIfNeeded()
                }
                Log.d(TAG, "sendDevicesImages unlock")
            } else {
                Log.d(TAG, "pending image download")
                val operableItems = session.operableItems
                for (operableItem: OperableItem in operableItems) {
                    if (!operableItem.isPictureDownloaded) {
                        Log.d(TAG, "download Thumbnail")
                        saveThumbnail(operableItem.pictureURL)
                    }
                }
            }
        }
    }

    /**
     * Resends all pending changes as one offline push. The pending list is copied before sending
     * so that only those changes are marked completed. The model is applied and the user saved
     * only when the response reports isUpdated. Any exception, including a locked executor, is
     * only recorded to Crashlytics. With nothing pending, getPendingChanges gives null and that
     * null is pushed.
     */
    fun sendPendingChanges() {
        try {
            if (User.isAuthenticated()) {
                val sentChanges : ArrayList<PendingChange> = ArrayList()
                sentChanges.addAll(User.getInstance().changes.pendingChanges)
                val responseBody: PushChangesResponse = pushChanges(getPendingChanges(), true)
                if (responseBody.isUpdated) {
                    updateModel(responseBody)
                    User.getInstance().changes.changesCompleted(sentChanges)
                    UserManager.saveCurrentUser()
                    AviOnLogger.d(TAG, "sendPendingChanges call")
                    notifyModelUpdated(ChangesAction.UPDATE)
                }
            }
        } catch (ex: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    fun updateCredentials(credentials: CreateSessionResponse.Credentials?, user: User, activeLocation: CreateSessionResponse.ActiveLocation) {
        user.updateCredentials(credentials, activeLocation)
    }

    /**
     * Refreshes the session credentials at most once at a time; a call made while another is
     * running returns at once. For an authenticated user it stops sync, requests a new session,
     * saves the user, refreshes products and posts UpdateCredentialsEvent. A 401 logs the user out
     * and other errors are logged. The flag is reset after every attempt.
     */
    fun updateCredentials() {
        if (!updatingCredentials.getAndSet(true)) {
            if (User.isAuthenticated()) {
                val user: User = User.getInstance()
                try {
                    AviOnApplication.getInstance().changesService.stopSync()
                    val response: CreateSessionResponse = myRestClient.updateSession()
                    updateCredentials(response.credentials, user, response.activeLocation)
                    User.setCurrentUser(user)
                    UserManager.saveCurrentUser()
                    productsManager.updateProductsFromServer()
                    eventManager.post(UpdateCredentialsEvent())
                    AviOnLogger.d(TAG, "Updated credentials")
                } catch (ex: HttpClientErrorException) {
                    if (ex.statusCode == HttpStatus.UNAUTHORIZED) {
                        AviOnLogger.e(TAG, "User unauthorized")
                        logoutBroadcast()
                    } else {
                        Log.e(TAG, "Server response: " + ex.responseBodyAsString)
                    }
                } catch (ex: Exception) {
                    val message = ex.message
                    if (message != null) {
                        Log.e(TAG, message)
                    }
                }
            }
            updatingCredentials.set(false)
        }
    }

    /**
     * Applies the response's changes only for an authenticated user, and stores its lastUpdate
     * unless the app is logging in.
     */
    fun updateModel(changesResponse: PushChangesResponse) {
        if (User.isAuthenticated()) {
            applyChanges(changesResponse.changes)
        }
        if (!AviOnApplication.getInstance().isLoggingIn) {
            val user: User = User.getInstance()
            user.lastUpdate = changesResponse.lastUpdate
            User.setCurrentUser(user)
            UserManager.saveCurrentUser()
        }
    }

    /**
     * Applies one scene change. CREATE is skipped when an item with the locator exists; UPDATE and
     * DELETE are skipped when none does.
     */
    fun updateScene(sceneAction: SceneAction, currentLocation: Location) {
        val scene: SceneDTO? = sceneAction.scene

        when (sceneAction.action) {
            ChangesAction.CREATE -> {
                if (currentLocation.findItem(scene!!.unitLocator) != null) return

                val newScene: Scene = Scene(scene.id)
                newScene.name = scene.name
                setThumbnail(scene.thumbnail, newScene)
                newScene.pictureURL = scene.thumbnail

                stateChange(newScene, scene.state)
                associateSchedule(scene.schedules, currentLocation, newScene)
                setFavorite(currentLocation, newScene, scene)

                // A Transition is always added; it keeps its default values when the DTO has no
                // transition data.
                val newSceneTransition: Transition = Transition()
                val fetchTransition: TransitionDTO? = scene.transitionDTO
                fetchTransition?.let {
                    newSceneTransition.setSelectedTransition(fetchTransition.transitionType)
                    newSceneTransition.setTransitionEnabled(fetchTransition.transitionEnabled)
                    newSceneTransition.setTargetSceneId(fetchTransition.sceneId)
                    newSceneTransition.setDuration(fetchTransition.duration)
                }
                newScene.addTransition(newSceneTransition)

                // Members whose items are not in the location are skipped; every other member gets
                // its operations built from its state list.
                scene.members?.let {
                    for (memberDTO: MemberDTO in it) {
                        val operableItem = currentLocation.findAllOperableItem(memberDTO.aviId.toLong())
                        if (operableItem.isPresent) {
                            val member: SceneMember
                            val currentMember: List<StateDto>? = memberDTO.state
                            val item: OperableItem = operableItem.get()
                            member = SceneMember(item, getOperationsList(memberDTO.aviId, currentMember, currentLocation))
                            newScene.addMember(member)
                        }
                    }
                }


                currentLocation.addItem(newScene)
                ChangesListener.getInstance().register(newScene)

                AviOnLogger.d(TAG, "updateScene call CREATE")
                notifyModelUpdated(sceneAction.action)
            }
            ChangesAction.UPDATE -> {
                val sceneToUpdate: Scene = currentLocation.findItem(scene!!.unitLocator) as Scene? ?: return

                sceneToUpdate.name = scene.name
                setThumbnail(scene.thumbnail, sceneToUpdate)
                sceneToUpdate.pictureURL = scene.thumbnail

                stateChange(sceneToUpdate, scene.state)
                associateSchedule(scene.schedules, currentLocation, sceneToUpdate)
                setFavorite(currentLocation, sceneToUpdate, scene)

                val fetchTransition: TransitionDTO? = scene.transitionDTO
                val existingSceneTransition: Transition = sceneToUpdate.getTransition()
                fetchTransition?.let {
                    existingSceneTransition.setSelectedTransition(fetchTransition.transitionType)
                    existingSceneTransition.setTransitionEnabled(fetchTransition.transitionEnabled)
                    existingSceneTransition.setTargetSceneId(fetchTransition.sceneId)
                    existingSceneTransition.setDuration(fetchTransition.duration)
                }

                sceneToUpdate.addTransition(existingSceneTransition)

                scene.members?.let {
                    for (member: MemberDTO in it) {
                        val operableItem = currentLocation.findOperableItem(member.aviId.toLong())
                        if (operableItem.isPresent) {
                            // The member action "remove" removes the member for that item.
                            // "update" takes the existing member equal to a SceneMember of that
                            // item and adds it again. Any other action adds a new member with
                            // operations built from the DTO state.
                            if ("remove" == member.action) {
                                sceneToUpdate.removeMember(SceneMember(currentLocation.findOperableItem(member.aviId.toLong()).get()))
                            } else {
                                val memeberUpdated: List<StateDto>? = member.state
                                val operationsList = getOperationsList(member.aviId, memeberUpdated, currentLocation)
                                val sceneMember = if ("update" == member.action) sceneToUpdate.getMembers().get(sceneToUpdate.getMembers().indexOf(SceneMember(currentLocation.findOperableItem(member.aviId.toLong()).get()))) else SceneMember(currentLocation.findOperableItem(member.aviId.toLong()).get(), operationsList)
                                sceneToUpdate.addMember(sceneMember)
                            }
                        }
                    }
                }

                AviOnLogger.d(TAG, "updateScene call UPDATE")
                notifyModelUpdated(sceneAction.action, sceneToUpdate)
            }
            ChangesAction.DELETE -> {
                val sceneToDelete: Scene = currentLocation.findItem(scene!!.unitLocator) as Scene? ?: return
                if (currentLocation.findItem(scene.unitLocator) == null) return

                sceneToDelete.setLocation(null)
                currentLocation.removeItem(sceneToDelete)

                AviOnLogger.d(TAG, "updateScene call DELETE")
                notifyModelUpdated(sceneAction.action)
            }
            else -> {
            }
        }
    }


    /**
     * Broadcasts MODEL_UPDATED with the action and, when the id is zero or more, the entity id,
     * then posts ItemUpdatedEvent. action must not be null: the broadcast is sent first and the !!
     * then throws.
     */
    fun notifyModelUpdated(@Nullable action: ChangesAction?, locationEntityId: Long) {
        AviOnLogger.d(TAG, "notifyModelUpdated call")
        val intent = Intent(MODEL_UPDATED)
        intent.putExtra(CHANGE_ACTION, action)
        if (locationEntityId >= 0) intent.putExtra(CHANGE_ACTION_ENTITY_ID, locationEntityId)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        @Suppress("UnstableApiUsage")
        eventManager.post(ItemUpdatedEvent(action!!, locationEntityId))
    }

    /**
     * Applies no change list. For an authenticated user with a response, it only records the
     * current database version and the response's lastUpdate, then saves the user.
     */
    fun updateModel(@Nullable changesResponse: LocationsChangeResponse?) {

        if (User.isAuthenticated() && changesResponse != null) {
            val user: User = User.getInstance()

            // If all goes good, must updating our local database to latest
            user.databaseVersion = PersistenceUtils.getDBVersion()
            user.lastUpdate = changesResponse.lastUpdate
            User.setCurrentUser(user)
            UserManager.saveCurrentUser()
        }
    }

    /**
     * Dispatches one change that is neither a location nor a notification, by its type_of_object,
     * to the matching update method, parsing its data with Gson; unknown types are ignored.
     */
    fun updateModel(change : ChangeAction, currentLocation: Location) {

        if (change.type_of_object == PushChanges.ChangesType.DEVICE.description) {
            val action = DeviceAction()
            action.action = change.action
            action.device = Gson().fromJson(change.data, DeviceDTO::class.java)
            updateDevice(action, currentLocation)
        } else if (change.type_of_object == PushChanges.ChangesType.CONTROLLER.description) {
            val action = ControllerAction()
            action.action = change.action
            action.controller = Gson().fromJson(change.data, ControllerDTO::class.java)
            updateController(action, currentLocation)
        } else if (change.type_of_object == PushChanges.ChangesType.RAB.description) {
            val action = RabAction()
            action.action = change.action
            action.rab = Gson().fromJson(change.data, RabDTO::class.java)
            updateRab(action, currentLocation)
        } else if (change.type_of_object == PushChanges.ChangesType.GROUP.description) {
            val action = GroupAction()
            action.action = change.action
            action.group = Gson().fromJson(change.data, GroupDTO::class.java)
            updateGroup(action, currentLocation)
        } else if (change.type_of_object == PushChanges.ChangesType.SCENE.description) {
            val action = SceneAction()
            action.action = change.action
            action.scene = Gson().fromJson(change.data, SceneDTO::class.java)
            updateScene(action, currentLocation)
        } else if (change.type_of_object == PushChanges.ChangesType.COUNTDOWN.description) {
            val action = PushChangesResponse.CountdownAction()
            action.action = change.action
            action.countdown = Gson().fromJson(change.data, CountdownDTO::class.java)
            updateCountdown(action, currentLocation)
        } else if (change.type_of_object == PushChanges.ChangesType.SCHEDULE.description) {
            val action = ScheduleAction()
            action.action = change.action
            action.schedule = Gson().fromJson(change.data, ScheduleDTO::class.java)
            updateSchedules(listOf(action), currentLocation)
        }
    }

    /**
     * Broadcast actions and extra keys are the class simple name plus a suffix, so MODEL_UPDATED
     * is "ChangesExecutorMODEL_UPDATED".
     */
    companion object {
        private val TAG = ChangesExecutor::class.java.simpleName
        private const val DEFAULT_FIRMWARE = "0.0.0"

        @JvmField
        @NotNull
        val MODEL_UPDATED = ChangesExecutor.TAG + "MODEL_UPDATED"

        @JvmField
        @NotNull
        val NO_CHANGES_APPLIED = ChangesExecutor.TAG + "NO_CHANGES_APPLIED"

        @JvmField
        @NotNull
        val CHANGE_ACTION = ChangesExecutor.TAG + "CHANGE_ACTION"

        /**
         * Long extra that is present only when the entity id is zero or more.
         */
        @JvmField
        @NotNull
        val CHANGE_ACTION_ENTITY_ID = ChangesExecutor.TAG + "CHANGE_ACTION_ENTITY_ID"
    }
}
