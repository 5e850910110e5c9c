/*
 * Models the JSON body of a push-changes reply so that Gson can fill it by reflection, as the
 * SerializedName keys show. The top level carries the change list, a suggested delay, paging
 * fields and an update stamp. The nested DTOs describe locations, units (devices, scenes, groups,
 * controllers, RAB), schedules, countdowns, behaviors and notifications. Each Action wrapper pairs
 * one ChangesAction with one DTO. Gson writes backing fields directly, so private setters do not
 * block deserialization. Several getters turn raw wire values into app values on each read: the
 * delay in milliseconds, isUpdated, fetchID, the sunrise and sunset types, and transitionType.
 */
package com.alvafen.rest

import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.RelatedItem
import com.alvafen.domain.Transition.TransitionType
import com.alvafen.domain.schedule.SunsetSunriseType
import com.alvafen.rest.PushChanges.ChangesAction
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.gson.annotations.SerializedName

@SuppressWarnings("unused", "WeakerAccess")
class PushChangesResponse {

    /**
     * Starts as an empty list, so a reply without the key still gives callers a list to iterate.
     */
    @SerializedName("changes")
    val changes: List<ChangeAction> = emptyList()

    /**
     * Suggested time to wait until the next actuation. Received in seconds, returned in milliseconds
     */
    @SerializedName("delay")
    val delay: Int = 0
        get() = field * 1000

    @SerializedName("more")
    var more: Int = 0

    /**
     * -1 is the "not sent" marker that isUpdated tests against.
     */
    @SerializedName("updated_at")
    val lastUpdate: Long = -1

    /**
     * True for 0 and above, so a reply carrying updated_at of 0 still counts as updated, while the
     * -1 default does not.
     */
    val isUpdated: Boolean
        get() = lastUpdate >= 0L

    /**
     * Defaults to the empty string rather than null, so callers can read it without a null check.
     */
    @SerializedName("page")
    var page: String = ""

    /**
     * Base for every addressable unit; each subclass supplies only its tag, and the shared id,
     * location, name, schedules and display fields live here.
     */
    abstract inner class UnitDTO {

        @SerializedName("avid")
        var id: Long = 0
            private set

        /**
         * Getter-only in each subclass with no backing field, so Gson neither reads nor writes it.
         */
        protected abstract val tag: Item.Tag

        /**
         * Built anew on each access from the subclass tag and the id, e.g. tag SCENE with id 12
         * gives a locator for scene 12.
         */
        val unitLocator: ItemLocator
            get() = ItemLocator(tag, id)

        @SerializedName("location_avid")
        var locationId: Int = 0
            internal set

        var name: String? = null
            private set

        /**
         * Holds schedule ids as Longs; it is mutable so entries can be added after parsing.
         */
        val schedules: MutableList<Long> = Lists.newArrayList()

        val favorite: Int? = null

        @SerializedName("thumbnail")
        var thumbnail: String? = null
            private set

        @SerializedName("last_active_at")
        var last_active_at: String? = null
            private set

    }

    /**
     * Location record with coordinates, time-zone data, the DST flag and regeneration stamps.
     */
    inner class LocationDTO {

        @SerializedName("avid")
        var id: Long = 0
            private set

        /**
         * Temporal id, preferred over [id] by [fetchID] when positive.
         */
        @SerializedName("temp_avid")
        var temporalId: Long = 0
            private set

        /**
         * Falls back to id whenever temporalId is 0 or negative: temporalId 7 with id 42 yields 7,
         * and temporalId 0 with id 42 yields 42.
         */
        val fetchID: Long
            get() = if (temporalId > 0) temporalId else id

        var name: String? = null
            private set

        var passphrase: String? = null
            private set

        /**
         * Whether location is daylight-savings (1) or not (0)
         */
        var dst: Int = 0
            private set

        var latitude: Double? = null
            private set

        var longitude: Double? = null
            private set

        /**
         * Time offset from UTC at time of TTL regeneration
         */
        @SerializedName("timezone")
        var timeZone: Int = 0
            private set

        @SerializedName("timezone_id")
        var timeZoneId: String? = null
            private set

        @SerializedName("timezone_name")
        var timeZoneName: String? = null
            private set

        @SerializedName("merged_up")
        var mergedUp: Long = 0
            private set

        @SerializedName("ttl_value")
        var ttlValue: Int? = null
            private set

        @SerializedName("schedules_v2_migrated_with")
        var scheduleMigrated: String? = null
            private set

        @SerializedName("regenerated_at")
        var regeneratedAt: Long = 0
            private set

    }

    /**
     * Hardware unit that adds Wi-Fi style fields (SSID, authentication method) to the shared
     * hardware descriptor.
     */
    inner class RabDTO : HardwareDescriptorDTO() {

        @SerializedName("authentication_method")
        var authenticationMethod: Int = 0
            private set

        var ssid: String? = null
            private set

        override val tag: Item.Tag
            get() = Item.Tag.RAB

    }

    /**
     * # Controller DTO
     */
    inner class ControllerDTO : HardwareDescriptorDTO() {

        /**
         * The single-target fields sit alongside the targets list, so a controller may arrive with
         * either form filled.
         */
        @SerializedName("target_avid")
        var targetAviId: Long? = null
            private set

        @SerializedName("target_type")
        private var type: String? = null

        /**
         * RelatedItem is used as parsed; no mapping happens here.
         */
        @SerializedName("parent")
        var parent: RelatedItem? = null
            protected set

        @SerializedName("targets")
        var controllerTargetsDTO: List<ControllerTargetDTO>? = null
            private set

        @SerializedName("configuration")
        var configDTO: ControllerConfigurationDTO? = null
            private set

        @SerializedName("behaviors")
        var behaviorActionsDTO: List<BehaviorAction>? = null
            private set

        override val tag: Item.Tag
            get() = Item.Tag.CONTROLLER

    }

    inner class ControllerTargetDTO {

        @SerializedName("avid")
        var aviId: Long = 0

        var type: String? = null

        var index: Int = 0

    }

    /**
     * Flat mirror of a controller's configuration object, with one field per wire key; the event_1
     * and event_2 pairs hold the per-event dim, CCT and duration values.
     */
    inner class ControllerConfigurationDTO {

        @SerializedName("als_target_lux")
        var alsValue: Int = 0
            protected set

        @SerializedName("active")
        var isBacklightOn: Boolean = false
            protected set

        /**
         * Returns the same value as isBacklightOn, since both read the "active" key.
         */
        fun getIsActive(): Boolean = isBacklightOn

        @SerializedName("3rd_party_active")
        var is3rdPartyOn: Boolean = false
            protected set

        @SerializedName("color")
        var backlightColor: Long = 0
            protected set

        @SerializedName("occupancy_mode")
        var occupancyMode: Int = 0
            protected set

        @SerializedName("3rd_party_sensor")
        var thirdPartySensor: Boolean = false
            protected set

        @SerializedName("dim_level")
        var finalDimming: Int = 0
            protected set

        @SerializedName("time_delay_2")
        var finalDelay: Int = 0
            protected set

        @SerializedName("preset_mode_enabled")
        var isPresetMode: Boolean = false
            protected set

        @SerializedName("daylight_mode")
        var isDaylightModeActive: Boolean = false
            protected set

        @SerializedName("sensor_model")
        var sensorModel: Int? = null
            protected set

        @SerializedName("event_2_cct")
        var cct2: Int = 0
            protected set

        @SerializedName("event_1_cct")
        var cct1: Int = 0
            protected set

        /**
         * Starts at -1 rather than 0, unlike its neighbors.
         */
        @SerializedName("sensitivity")
        var sensitivity: Int = -1
            protected set

        @SerializedName("tone")
        var isToneOn: Boolean = false
            protected set

        @SerializedName("event_2_active")
        var isEvent2Active: Boolean = false
            protected set

        @SerializedName("sc_invalid_state")
        var scInvalidState: Boolean = false
            protected set

        @SerializedName("als_ctr_operation_mode")
        var alsMode: Int = 0
            protected set

        @SerializedName("event_2_dim")
        var dim2: Int = 0
            protected set

        @SerializedName("event_1_dim")
        var dim1: Int = 0
            protected set

        /**
         * Kept as raw percentages in the order received; this code checks neither length nor
         * range.
         */
        @SerializedName("sc_classic_dim_percentage")
        var scClassicDimPercentage: IntArray? = null
            protected set

        @SerializedName("rtc_configured")
        var rtcConfigured: Boolean = false
            protected set

        @SerializedName("event_2_duration")
        var duration2: Int = 0
            protected set

        @SerializedName("event_1_duration")
        var duration1: Int = 0
            protected set

        @SerializedName("sc_presets_dim_percentage")
        var scPresetsDimPercentage: IntArray? = null
            protected set

        @SerializedName("sensitivity_preset")
        var sensitivityPreset: Int = 0
            protected set

        /**
         * sensor operation mode
         *
         * 0 = passive 1= hybrid auto off 2 = hybrid
         */
        @SerializedName("sensor_mode")
        var motionOperationMode: Int = 0
            protected set

        @SerializedName("motion_level")
        var initialDimming: Int = 0
            protected set

        @SerializedName("color_index")
        var colorIndex: Int = 0
            protected set

        @SerializedName("intensity")
        var intensity: Int = 0
            protected set

        /**
         * Gson accepts either key for this field; when both appear, the one read last wins.
         */
        @SerializedName(value = "photocell", alternate = ["lux_sensitivity"])
        var photocell: Int = 0
            protected set

        @SerializedName("motion_sensitivity")
        var motion: Int = 0
            protected set

        @SerializedName("time_delay_1")
        var initialDelay: Int = 0
            protected set

        @SerializedName("refresh_period")
        var refreshPeriod: Int = 0
            protected set

        @SerializedName("read_at")
        var read_at: String? = null
            protected set

    }


    /**
     * Device unit carrying a free-form configuration map, related child items and the operable
     * state list.
     */
    inner class DeviceDTO : HardwareDescriptorDTO(), IOperableItem {

        @SerializedName("configurations")
        var configurations: Map<String, Any>? = null
            private set

        @SerializedName("children")
        var children: List<RelatedItem>? = null
            private set

        override var state: List<StateDto>? = null

        override val tag: Item.Tag
            get() = Item.Tag.DEVICE

    }

    /**
     * # Scene DTO
     */
    inner class SceneDTO : UnitDTO(), IOperableItem {

        override var state: List<StateDto>? = null

        @SerializedName("transition")
        var transitionDTO: TransitionDTO? = null
            private set

        var members: List<MemberDTO>? = null
            private set

        override val tag: Item.Tag
            get() = Item.Tag.SCENE

    }

    /**
     * Group DTO
     */
    inner class GroupDTO : UnitDTO(), IOperableItem {

        override var state: List<StateDto>? = null

        /**
         * Ids of the devices in the group, read from the "devices" key.
         */
        @SerializedName("devices")
        val devicesId: MutableList<Long> = Lists.newArrayList()

        override val tag: Item.Tag
            get() = Item.Tag.GROUP

    }

    /**
     * Schedule entry with an optional day list, a dim level and a time range.
     */
    inner class ScheduleDTO {

        @SerializedName("schedule_id")
        var id: Long = 0
            private set
        val mode: String?
        var name: String? = null
            private set
        val days: List<String>? = null
        var dim: Long? = null
            private set
        var range: ScheduleRangeDTO? = null
            private set

        /**
         * Sets "on_off" whenever the constructor runs; a "mode" key written by reflection replaces
         * it.
         */
        init {
            mode = "on_off"
        }

    }

    /**
     * Time range for a schedule; the sunrise and sunset keys hold raw strings that the getters
     * below turn into enum values.
     */
    inner class ScheduleRangeDTO {

        var start: String? = null
            private set
        var end: String? = null
            private set

        @SerializedName("sunrise")
        private var sunriseValue: String? = null
        @SerializedName("sunset")
        private var sunsetValue: String? = null

        /**
         * Matching ignores case, so "START" gives START and "End" gives END; null or any other
         * text, such as "noon", gives NONE.
         */
        private fun sunsetSunriseTypeFromString(string: String?): SunsetSunriseType = when {
            string == null -> SunsetSunriseType.NONE
            "end".equals(string, ignoreCase = true) -> SunsetSunriseType.END
            "start".equals(string, ignoreCase = true) -> SunsetSunriseType.START
            else -> SunsetSunriseType.NONE
        }

        /**
         * Worked out from the raw string on every read, so the value always reflects the stored
         * string.
         */
        val sunrise: SunsetSunriseType
            get() = sunsetSunriseTypeFromString(sunriseValue)

        val sunset: SunsetSunriseType
            get() = sunsetSunriseTypeFromString(sunsetValue)
    }

    /**
     * One feature state: a feature name plus an integer payload whose meaning depends on the
     * feature.
     */
    inner class StateDto {

        var feature: String? = null
            private set
        val payload: List<Int>? = null

    }

    /**
     * Shared by devices, scenes, groups and scene members so that their state lists can be handled
     * alike.
     */
    private interface IOperableItem {

        var state: List<StateDto>?

    }

    /**
     * Adds the firmware and connectivity fields shared by RAB, controller and device units,
     * keeping the JSON keys on the overriding fields.
     */
    abstract inner class HardwareDescriptorDTO : UnitDTO(), HardwareDescriptorableDTO {

        @SerializedName("mandatory_ota") override var mandatoryOta: MandatoryOtaDTO? = null
        @SerializedName("mac_address") override var macAddress: String? = null
        @SerializedName("product_code")  override var productCode: Int = 0
        @SerializedName("vendor_code") override var vendorCode: Int = 0
        @SerializedName("remote_status") override var remoteStatus: String? = null
        @SerializedName("mesh_status") override var meshStatus: String? = null
        @SerializedName("versions") override var firmVersions: Array<String>? = null

    }

    /**
     * Details of an over-the-air update the unit is flagged for, including the bootloader version
     * and id.
     */
    inner class MandatoryOtaDTO {

        @SerializedName("id")
        var id: Int? = null

        @SerializedName("message")
        var message: String? = null

        @SerializedName("version")
        var version: String? = null

        @SerializedName("bootloader_version")
        var bootloaderVersion: String? = null

        @SerializedName("bootloader_id")
        var bootloaderId: Int? = null

    }

    /**
     * Lets code read hardware fields without knowing which concrete unit type it holds.
     */
    interface HardwareDescriptorableDTO {

        var mandatoryOta: MandatoryOtaDTO?
        var macAddress: String?
        var productCode: Int
        var vendorCode: Int
        var remoteStatus: String?
        var meshStatus: String?
        var firmVersions: Array<String>?

    }

    /**
     * Describes how a scene is entered: duration, enabled flag, start mode and target scene id.
     */
    inner class TransitionDTO constructor() {

        var duration: Int = 0
            private set

        @SerializedName("start_mode")
        var startMode: String? = null
            private set

        @SerializedName("active")
        var transitionEnabled: Boolean = false
            private set

        @SerializedName("target_scene_avid")
        var sceneId: Long = 0
            private set

        /**
         * Compares startMode exactly, including case, with the FROM_OFF description first and then
         * the FROM_SCENE description; any other value yields FROM_STATUS.
         */
        val transitionType: TransitionType
            get() {
                if (TransitionType.FROM_OFF.description == startMode) {
                    return TransitionType.FROM_OFF
                } else if (TransitionType.FROM_SCENE.description == startMode) {
                    return TransitionType.FROM_SCENE
                }
                return TransitionType.FROM_STATUS
            }

    }

    /**
     * One entry of a scene's member list, naming the member by id and type with an action and its
     * own state.
     */
    inner class MemberDTO : IOperableItem {

        @SerializedName("avid")
        var aviId: Int = 0
            private set

        var type: String? = null
            private set

        var action: String? = null
            private set

        override var state: List<StateDto>? = null

    }

    /**
     * The Action wrappers are nested, not inner, so each pairs a ChangesAction with one DTO
     * without needing an enclosing response instance.
     */
    class DeviceAction {

        var action: ChangesAction? = null

        var device: DeviceDTO? = null

    }

    class SceneAction {

        var action: ChangesAction? = null

        var scene: SceneDTO? = null

    }

    class GroupAction {

        var action: ChangesAction? = null

        var group: GroupDTO? = null

    }

    class ControllerAction {

        var action: ChangesAction? = null

        var controller: ControllerDTO? = null

    }

    class RabAction {

        var action: ChangesAction? = null

        var rab: RabDTO? = null

    }

    class ScheduleAction {

        var action: ChangesAction? = null

        var schedule: ScheduleDTO? = null

        /**
         * Both parts must be present; either one missing means there is nothing to apply.
         */
        fun hasChanges(): Boolean = action != null && schedule != null

    }

    class LocationAction {

        var action: ChangesAction? = null

        var location: LocationDTO? = null

        /**
         * Same rule as for schedules: a change needs both the location and the action.
         */
        fun hasChanges(): Boolean = location != null && action != null

    }

    /**
     * Unlike the schedule and location wrappers, this one has no hasChanges check, so callers must
     * test both fields for null themselves.
     */
    class CountdownAction {

        var action: ChangesAction? = null

        var countdown: CountdownDTO? = null
    }

    /**
     * Timer aimed at one target given by type and id; remaining and stimer are kept as Longs
     * exactly as received.
     */
    inner class CountdownDTO {

        var remaining: Long = 0

        var action: String? = null

        @SerializedName("target_type")
        var type: String? = null

        @SerializedName("target_avid")
        var targetAviId: Long? = null

        var id: Int = 0

        var stimer: Long = 0

    }

    /**
     * Pairs a behavior with an id of its own, separate from the id inside BehaviorDTO.
     */
    inner class BehaviorAction {

        var avid: Long = 0

        var behavior: BehaviorDTO? = null
            private set
    }

    /**
     * Start and end rules for a controller behavior, each with mode, trigger, time, days and
     * occupancy modes, all kept as strings.
     */
    inner class BehaviorDTO {

        @SerializedName("start_occupancy_modes")
        var startOccupancyModes: List<String>? = null

        @SerializedName("start_mode")
        var startMode: String? = null

        @SerializedName("start_days")
        var startDays: List<String>? = null

        @SerializedName("end_occupancy_modes")
        var endOccupancyModes: List<String>? = null

        @SerializedName("start_trigger")
        var startTrigger: String? = null

        @SerializedName("end_trigger")
        var endTrigger: String? = null

        @SerializedName("end_time")
        var endTime: String? = null

        @SerializedName("end_mode")
        var endMode: String? = null

        @SerializedName("start_time")
        var startTime: String? = null

        @SerializedName("end_days")
        var endDays: List<String>? = null

        var active: Boolean? = null

        var name: String? = null

        var avid: Long = 0
    }

    class LocalNotificationAction {

        var action: ChangesAction? = null

        /**
         * The wire key is "notification", not the property name.
         */
        @SerializedName("notification")
        var localNotification: LocalNotificationDTO? = null

    }

    inner class LocalNotificationTargetDTO {

        var type: String? = null
        var avid: Long = 0
    }

    /**
     * Carries both a single target and a target list, as the payload may fill either.
     */
    inner class LocalNotificationDTO {
        @SerializedName("avid")
        var aviId: Long = 0

        var code: Int = 0
        var status: String? = null
        var level: String? = null
        var target: LocalNotificationTargetDTO? = null
        var targets: List<LocalNotificationTargetDTO>? = null
        /**
         * String-to-string pairs taken as sent.
         */
        var action: HashMap<String, String> = Maps.newHashMap()
    }

    companion object {

        /**
         * Compile-time constant, so its value is inlined wherever it is used.
         */
        const val RESOLVED = "resolved"

    }

}
