/*
 * Builds batches of change records whose fields carry Gson @Expose and @SerializedName
 * annotations; each batch is a PushChanges object. Every static factory creates a batch, stamps it
 * with the current user's last-update value, adds one or more Change entries, and fills each
 * entry's data map with the string keys declared at the top. Item creates and updates go through
 * createItemPushChanges, and live state updates go through createOperableItemStatePushChange. In
 * both cases a FillPushChangesDataCallback supplies the change type and adds data after the common
 * avid field. Change.equals and itemId decide when two queued entries count as the same change.
 * createPendingPushChanges checks a queued list against the session's current location and drops
 * update entries whose item cannot be found there.
 */
package com.alvafen.rest;

import android.graphics.Color;
import android.webkit.URLUtil;

import com.google.common.primitives.Shorts;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.TargetItem;
import com.alvafen.domain.User;
import com.alvafen.domain.Week;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.NullOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PushChanges {

    /**
     * Log tag used only by createPendingPushChanges when it drops an update for an item that
     * cannot be found.
     */
    private static String TAG = "PushChanges";
    /**
     * The main id key in most data maps. Change.itemId reads this key back for every change type
     * except schedule and countdown, so any other factory must put the item id under it.
     */
    public static final String AVID = "avid";
    public static final String NAME = "name";
    public static final String STATE = "state";
    public static final String PAYLOAD = "payload";
    public static final String PRODUCT_CODE = "product_code";
    public static final String VENDOR_CODE = "vendor_code";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String RTC_CONFIGURED = "rtc_configured";
    public static final String REFRESH_PERIOD = "refresh_period";
    public static final String MESH_STATUS = "mesh_status";
    public static final String MESH_STATUS_DFU = "dfu";
    public static final String MESH_STATUS_SMC_DFU = "smc_dfu";
    public static final String MESH_STATUS_AVAILABLE = "available";
    public static final String MESH_STATUS_NO_BATTERY = "no_battery";
    public static final String MESH_STATUS_NOT_IN_RANGE = "not_in_mesh_range";
    public static final String MANDATORY_OTA = "mandatory_ota";
    public static final String FIRM_VERSIONS = "versions";
    public static final String RAB_AUTH_METHOD = "auth_method";
    public static final String RAB_OFFLINE = "offline";
    public static final String RAB_ONLINE = "online";
    public static final String RAB_SSID = "ssid";
    public static final String RAB_UPDATING = "updating";
    public static final String LOCATION_LATITUDE = "latitude";
    public static final String LOCATION_LONGITUDE = "longitude";
    public static final String LOCATION_DST = "dst";
    public static final String LOCATION_TIME_ZONE = "timezone";
    public static final String LOCATION_TTL = "ttl_value";
    public static String SCHEDULES = "schedules";
    /**
     * Change.itemId reads this key as the id of a schedule change, so every schedule factory must
     * put the schedule avid under it.
     */
    public static String SCHEDULE_ID = "schedule_id";
    public static String SCHEDULES_MIGRATION = "schedules_v2_migrated_with";
    public static final String GROUP_DEVICES = "devices";
    public static final String CHILDREN = "children";
    public static final String THUMBNAIL = "thumbnail";
    public static final String SCHEDULE_SUNRISE = "sunrise";
    public static final String SCHEDULE_SUNSET = "sunset";
    public static final String SCHEDULE_START = "start";
    public static final String SCHEDULE_END = "end";
    public static final String SCHEDULE_MODE = "mode";
    public static final String SCHEDULE_RANGE = "range";
    public static final String SCHEDULE_ON = "on";
    public static final String SCHEDULE_OFF = "off";
    public static final String SCHEDULE_ON_OFF = "on_off";
    public static final String SCHEDULE_DIM = "dim";
    public static final String SCHEDULE_DAYS = "days";
    public static final String BEHAVIOR_END_TIME = "end_time";
    public static final String BEHAVIOR_START_TIME = "start_time";
    public static final String BEHAVIOR_START_MODE = "start_mode";
    public static final String BEHAVIOR_END_MODE = "end_mode";
    public static final String BEHAVIOR_START_DAYS = "start_days";
    public static final String BEHAVIOR_END_DAYS = "end_days";
    public static final String BEHAVIOR_START_TRIGGER = "start_trigger";
    public static final String BEHAVIOR_END_TRIGGER = "end_trigger";
    public static final String BEHAVIOR_ACTIVE = "active";
    public static final String BEHAVIOR_START_OCCUPANCY_MODES = "start_occupancy_modes";
    public static final String BEHAVIOR_END_OCCUPANCY_MODES = "end_occupancy_modes";

    public static final String CONTROLLER_ACTIVE = "active";
    public static final String CONTROLLER_TYPE_DEVICE = "device";
    public static final String CONTROLLER_TYPE_GROUP = "group";
    public static final String CONTROLLER_TYPE_SCENE = "scene";

    /**
     * Key of the four-slot target list that createControllerAssociationData and
     * createSceneControllerConfigurationData build. Each slot is a map holding the index, type and
     * avid keys that follow.
     */
    public static final String CONTROLLER_TARGETS = "targets";
    public static final String CONTROLLER_TARGETS_INDEX = "index";
    public static final String CONTROLLER_TARGETS_TYPE = "type";
    public static final String CONTROLLER_TARGETS_AVID = "avid";
    public static final String CONTROLLER_TARGET_TYPE = "target_type";
    public static final String CONTROLLER_TARGET_AVID = "target_avid";
    public static final String CONTROLLER_DIM_VALUE = "motion_level";

    public static final String FEATURE = "feature";
    public static final String FEATURE_POWER = "on_off";
    public static final String FEATURE_DIM = "dim";
    public static final String FEATURE_FAN = "fan";
    public static final String FEATURE_HS_CCT = "hs_cct";
    public static final String FEATURE_WHITE = "white";
    public static final String FEATURE_RGB = "rgb";
    public static final String FEATURE_RGBW = "rgbw";
    public static final String FEATURE_CANDLELIGHT = "candlelight";
    public static final String FEATURE_SCENE_ACTION = "action";
    /**
     * The Change constructor picks one of these two values for the channel field from its mesh
     * flag.
     */
    private static String CHANNEL_VALUE_MESH = "mesh";
    private static String CHANNEL_VALUE_REMOTE = "remote";

    public static final String SENSOR_CONTROLLER_CONFIG = "configuration";
    public static final String SENSOR_CONTROLLER_ALS_TARGET_LUX = "als_target_lux";
    public static final String SENSOR_CONTROLLER_ALS_MODE = "als_ctr_operation_mode";
    public static final String SENSOR_CONTROLLER_MOTION_OPERATION_MODE = "sensor_mode";
    public static final String SENSOR_CONTROLLER_OCCUPANCY_MODE = "occupancy_mode";
    public static final String SENSOR_CONTROLLER_PHOTOCELL = "photocell";
    public static final String SENSOR_CONTROLLER_SENSITIVITY  = "sensitivity";
    public static final String SENSOR_CONTROLLER_INITIAL_DELAY = "time_delay_1";
    public static final String SENSOR_CONTROLLER_FINAL_DELAY = "time_delay_2";
    public static final String SENSOR_CONTROLLER_FINAL_DIM = "dim_level";
    public static final String SENSOR_DAYLIGHT_MODE = "daylight_mode";
    public static final String SENSOR_EVENT_2_ACTIVE = "event_2_active";
    public static final String SENSOR_3RD_PARTY = "3rd_party_sensor";
    public static final String SENSOR_3RD_PARTY_ACTIVE = "3rd_party_active";
    public static final String READ_AT = "read_at";
    public static final String SENSOR_SENSITIVITY_PRESET= "sensitivity_preset";
    public static final String SENSOR_MODEL = "sensor_model";

    public static final String CREE_BACKLIGHT_COLOR = "color";
    public static final String CREE_BACKLIGHT_INTENSITY = "intensity";
    public static final String CREE_BACKLIGHT_TONE_IS_ON = "tone";
    public static final String CREE_BACKLIGHT_COLOR_INDEX = "color_index";

    public static final String MS_CONTROL_TIME = "min_control_time";
    public static final String ALS_CONTROL_TIME = "als_control_time";
    public static final String SENSOR_PARENT = "parent";
    public static final String SENSOR_PHOTOCELL_SENSITIVITY = "lux_sensitivity";
    public static final String SENSOR_MOTION_SENSITIVITY = "motion_sensitivity";
    public static final String SENSOR_EVENT_1_DURATION = "event_1_duration";
    public static final String SENSOR_EVENT_1_DIM = "event_1_dim";
    public static final String SENSOR_EVENT_1_CCT = "event_1_cct";
    public static final String SENSOR_EVENT_2_DURATION = "event_2_duration";
    public static final String SENSOR_EVENT_2_DIM = "event_2_dim";
    public static final String SENSOR_EVENT_2_CCT = "event_2_cct";

    public static final String SCENE_MEMBERS = "members";
    public static final String SCENE_MEMBERS_ACTION = "action";
    public static final String SCENE_MEMBERS_TYPE = "type";
    public static final String SCENE_MEMBERS_TYPE_DEVICE = "device";
    public static final String SCENE_MEMBERS_TYPE_GROUP = "group";

    public static final String SCENE_CONTROLLER_ACTION = "action";
    public static final String SCENE_TRANSITION = "transition";
    public static final String SCENE_TRANSITION_START_MODE="start_mode";
    public static final String SCENE_TRANSITION_DURATION="duration";
    public static final String SCENE_TRANSITION_TARGET_SCENE_AVID="target_scene_avid";
    public static final String SCENE_TRANSITION_ACTIVE="active";

    public static final String SCENE_CONTROLLER_PRESET_MODE = "preset_mode_enabled";
    public static final String SCENE_CONTROLLER_CLASSIC_DIM_PERCENTAGE = "sc_classic_dim_percentage";
    public static final String SCENE_CONTROLLER_PRESETS_DIM_PERCENTAGE = "sc_presets_dim_percentage";
    public static final String SCENE_CONTROLLER_INVALID_STATE= "sc_invalid_state";

    public static final String SCENE_MEMBERS_STATE= "state";
    public static final String SCENE_MEMBERS_STATE_FEATURE= "feature";
    public static final String SCENE_MEMBERS_STATE_PAYLOAD= "payload";

    /**
     * Countdown keys. Change.itemId reads COUNTDOWN_TARGET_AVID as the id of a countdown change,
     * so both countdown factories must set it.
     */
    public static final String COUNTDOWN_TARGET_ACTION = "action";
    public static final String COUNTDOWN_TARGET_TIMER = "stimer";
    public static final String COUNTDOWN_TARGET_REMAINING = "remaining";
    public static final String COUNTDOWN_TARGET_AVID = "target_avid";
    public static final String COUNTDOWN_TARGET_TYPE = "target_type";

    /**
     * Values for a scene member's action field. updateSceneMember compares against ACTION_REMOVE
     * ignoring case to decide whether to leave out the member's state.
     */
    public static final String ACTION_REMOVE="remove";
    public static final String ACTION_ADD="add";
    public static final String ACTION_UPDATE="update";

    public static final String NOTIFICATION_ID = "avid";
    public static final String NOTIFICATION_CODE = "code";
    public static final String NOTIFICATION_LEVEL = "level";
    public static final String NOTIFICATION_ACTION = "action";
    public static final String NOTIFICATION_STATUS = "status";
    public static final String NOTIFICATION_TARGET_AVID = "avid";
    public static final String NOTIFICATION_TARGET_TYPE = "type";
    public static final String NOTIFICATION_TARGET = "target";
    public static final String NOTIFICATION_TARGETS = "targets";

    /**
     * Payload values that powerStateChanges sends for off and on.
     */
    private static int OFF_VALUE = 0;
    private static int ON_VALUE = 1;

    public static final String FAVORITE_POSITION = "favorite";

    public static final String BEHAVIOR = "behavior";
    public static final String BEHAVIORS = "behaviors";

    public static final String DEVICE_CONFIGURATION = "configurations";
    public static final String DEVICE_CONFIGURATION_DIM = "dim";
    public static final String DEVICE_CONFIGURATION_DIM_LOW = "low";
    public static final String DEVICE_CONFIGURATION_DIM_HIGH = "high";
    public static final String DEVICE_CONFIGURATION_SPEAKER = "speaker";
    public static final String DEVICE_CONFIGURATION_SPEAKER_MODE = "mode";
    public static final String DEVICE_CONFIGURATION_SPEAKER_PAIR = "pair";

    /**
     * The last update date and time
     */
    @SerializedName("updated_at")
    @Expose
    private long lastUpdate;

    /**
     * The list of all changes
     */
    @Expose
    private List<Change> changes = Lists.newArrayList();

    /**
     * Retrieves a list of all the changes
     *
     * @return a list of changes
     */
    public List<Change> getChanges() {
        // Returns the live list, not a copy, and the factories append to it directly.
        return changes;
    }

    /**
     * Sets a list of changes
     *
     * @param changes the list of changes
     */
    public void setChanges(List<Change> changes) {
        // Replaces the list reference. Later changes to the passed list are therefore visible
        // through this batch.
        this.changes = changes;
    }

    /**
     * Sets the date and time when the last changes were made
     *
     * @param lastUpdate last updated date
     */
    public void setLastUpdate(long lastUpdate) {
        // Every factory sets this from User.getInstance().getLastUpdate() before adding changes. A
        // batch that skips the call keeps the long default of 0.
        this.lastUpdate = lastUpdate;
    }

    /**
     * Adds the changes of one push changes object to this push changes object
     *
     * @param pushChanges the changes which will be added to this list of changes.
     */
    public void updateChanges(PushChanges pushChanges) {
        // Appends the other batch's changes after this batch's own, keeping their order and any
        // duplicates. This batch's lastUpdate is left unchanged.
        changes.addAll(pushChanges.getChanges());
    }

    /**
     * Creates a push changes object for a location
     *
     * @param action the type of action
     * @param location the location object
     * @param mesh the channel
     * @return the push changes object
     */
    public static PushChanges createPushChanges(
            ChangesAction action, final Location location, boolean mesh) {
        // For every action the data holds the location avid. CREATE and UPDATE also add the name,
        // coordinates, time zone offset and DST offset, so a DELETE carries only {"avid": id}.
        PushChanges pushChanges = new PushChanges();

        // create LastUpdate timeStamp
        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        // create Change object
        Change change = new Change(ChangesType.LOCATION, action, mesh, location);
        Map<String, Object> data = Maps.newHashMap();
        // The id is narrowed to int here, while updateTTLChanges stores the long unchanged. itemId
        // reads both back through Number.
        data.put(AVID, (int)location.getAviId());

        if (action.equals(ChangesAction.CREATE) || action.equals(ChangesAction.UPDATE)) {
            // add name
            data.put(NAME, String.valueOf(location.getName()));

            // add geo coordinate
            Double latitude = null;
            // When the location has no coordinate, both keys are still put, with null values.
            Double longitude = null;
            if (location.getCoordinate() != null) {
                latitude = location.getCoordinate().getLatitude();
                longitude = location.getCoordinate().getLongitude();
            }
            data.put(LOCATION_LATITUDE, latitude);
            data.put(LOCATION_LONGITUDE, longitude);
            data.put(LOCATION_TIME_ZONE, location.getTimeZoneOffset());
            data.put(LOCATION_DST, location.getDstOffset());
        }
        change.setData(data);

        // add change to push changes
        pushChanges.getChanges().add(change);
        return pushChanges;
    }

    public static PushChanges updateTTLChanges(int ttlValue, long locationId, boolean mesh) {
        // A LOCATION UPDATE whose data holds only the avid and ttl_value. The Change takes the raw
        // location id, so no Location object is needed.
        PushChanges pushChanges = new PushChanges();

        // create LastUpdate timeStamp
        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();
        // create Change object
        Change change = new Change(ChangesType.LOCATION, ChangesAction.UPDATE,  mesh, locationId);
        data.put(AVID, locationId);
        data.put(LOCATION_TTL, ttlValue);

        change.setData(data);

        // add change to push changes
        pushChanges.getChanges().add(change);
        return pushChanges;
    }

    public static PushChanges migrateScheduleLocationUpdateChange(Location location, boolean mesh) {
        // A LOCATION UPDATE carrying only the avid and the value from getScheduleMigratedOn under
        // SCHEDULES_MIGRATION.
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.LOCATION, ChangesAction.UPDATE, mesh, location);
        data.put(AVID, (int)location.getAviId());
        data.put(SCHEDULES_MIGRATION, location.getScheduleMigratedOn());

        change.setData(data);
        pushChanges.getChanges().add(change);
        return pushChanges;
    }

    public static PushChanges updateFavorites(List<OperableItem> changedFavorites,  boolean mesh) {
        // Adds one UPDATE change per item, in list order. An empty list gives a batch with no
        // changes.
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        for (OperableItem favorite : changedFavorites) {
            Change change = favoriteChange(favorite, mesh);
            pushChanges.getChanges().add(change);
        }

        return pushChanges;
    }

    public static Change favoriteChange(OperableItem operableItem, boolean mesh) {
        // The change type comes from the item's type tag through getChangesType. The data holds
        // only the avid and the favorite position.
        Change change = new Change(getChangesType(operableItem), ChangesAction.UPDATE, mesh, operableItem.getLocation());
        Map<String, Object> data = Maps.newHashMap();
        data.put(AVID, operableItem.getAviId());
        data.put(FAVORITE_POSITION, operableItem.getFavoritePosition());
        change.setData(data);
        return change;
    }

    public static Map<String, Object> createMcWongSensorControllerAssociationData(Controller controller) {
        // Starts from the common target and parent data of createControllerAssociationData, then
        // nests the sensor settings under "configuration". The configuration getters are copied
        // one by one to their own keys; for example, the initial dimming value goes under
        // "motion_level".
        Map<String, Object> data = createControllerAssociationData(controller);
        ControllerConfiguration configuration = controller.getControllerConfiguration();

        // reset the read_at timestamp
        configuration.setReadAt(null, controller);

        Map<String, Object> configurationData = Maps.newHashMap();
        configurationData.put(CONTROLLER_ACTIVE, configuration.isActive());
        configurationData.put(SENSOR_CONTROLLER_INITIAL_DELAY, configuration.getInitialDelay());
        configurationData.put(SENSOR_CONTROLLER_FINAL_DELAY, configuration.getFinalDelay());
        configurationData.put(CONTROLLER_DIM_VALUE, configuration.getInitialDimming());
        configurationData.put(SENSOR_CONTROLLER_FINAL_DIM, configuration.getFinalDimming());
        configurationData.put(SENSOR_CONTROLLER_SENSITIVITY, configuration.getSensitivity());
        configurationData.put(SENSOR_CONTROLLER_ALS_TARGET_LUX, configuration.getAlsValue());
        configurationData.put(SENSOR_CONTROLLER_MOTION_OPERATION_MODE, configuration.getMotionOperationMode());
        configurationData.put(SENSOR_CONTROLLER_ALS_MODE, configuration.getAlsMode());
        configurationData.put(SENSOR_CONTROLLER_PHOTOCELL, configuration.getPhotocell());
        configurationData.put(SENSOR_CONTROLLER_OCCUPANCY_MODE, configuration.getOccupancyMode());
        configurationData.put(MS_CONTROL_TIME, controller.getControllerConfiguration().getMsControlTime());
        configurationData.put(ALS_CONTROL_TIME, controller.getControllerConfiguration().getAlsControlTime());
        data.put(SENSOR_CONTROLLER_CONFIG, configurationData);
        // This key is added after the configuration map has been put into data. Because data holds
        // a reference to the same map, the entry still appears in the result.
        configurationData.put(READ_AT, configuration.getRead_at());
        return data;
    }

    public static Map<String, Object> createEcoSensorControllerAssociationData(Controller controller) {
        // Uses the same targets and parent as the other sensors but a different key set. Initial
        // delay, dimming and CCT go under event_1_*. The standby values go under event_2_*.
        // Sensitivity goes under motion_sensitivity, and the photocell value under
        // lux_sensitivity.
        Map<String, Object> data = createControllerAssociationData(controller);
        ControllerConfiguration configuration = controller.getControllerConfiguration();

        Map<String, Object> configurationData = Maps.newHashMap();
        // The literal "active" is the same string as CONTROLLER_ACTIVE.
        configurationData.put("active", configuration.isActive());
        configurationData.put(SENSOR_EVENT_1_DURATION, configuration.getInitialDelay());
        configurationData.put(SENSOR_EVENT_1_DIM, configuration.getInitialDimming());
        configurationData.put(SENSOR_EVENT_1_CCT, configuration.getCct());

        configurationData.put(SENSOR_EVENT_2_DURATION, configuration.getStandByDuration());
        configurationData.put(SENSOR_EVENT_2_DIM, configuration.getStandByDim());
        configurationData.put(SENSOR_EVENT_2_CCT, configuration.getStandbyCCT());
        configurationData.put(SENSOR_EVENT_2_ACTIVE, configuration.isEvent2Active());

        configurationData.put(SENSOR_DAYLIGHT_MODE, configuration.isDuskToDawnActive());
        configurationData.put(SENSOR_MOTION_SENSITIVITY, configuration.getSensitivity());
        configurationData.put(SENSOR_PHOTOCELL_SENSITIVITY, configuration.getPhotocell());

        data.put(SENSOR_CONTROLLER_CONFIG, configurationData);
        return data;
    }

    public static Map<String, Object> createAviOnSensorControllerAssociationData(Controller controller) {
        // Extends the McWong map instead of building a new one. It pulls the nested configuration
        // map back out with an unchecked cast and adds the third-party sensor, preset and model
        // fields to it.
        Map<String, Object> data = createMcWongSensorControllerAssociationData(controller);
        Map<String, Object> configurationData = (Map<String, Object>) data.get(SENSOR_CONTROLLER_CONFIG);

        // 3rd party sensor data
        configurationData.put(SENSOR_3RD_PARTY, controller.getControllerConfiguration().getThirdPartySensor());
        configurationData.put(SENSOR_3RD_PARTY_ACTIVE, controller.getControllerConfiguration().is3rdPartyOn());

        // Overwrites the READ_AT entry that createMcWongSensorControllerAssociationData already
        // set, using the same getter.
        configurationData.put(READ_AT, controller.getControllerConfiguration().getRead_at());

        configurationData.put(SENSOR_SENSITIVITY_PRESET, controller.getControllerConfiguration().getSensitivityPreset());
        configurationData.put(SENSOR_MODEL, controller.getControllerConfiguration().getSensorModel());
        return data;
    }

    public static Map<String, Object> createCreeBacklightControllerAssociationData(Controller controller) {
        // Targets and parent come from createControllerAssociationData. The backlight color, color
        // index, intensity and tone go into the configuration map. The "active" flag here comes
        // from isOn, not isActive.
        Map<String, Object> data = createControllerAssociationData(controller);
        ControllerConfiguration configuration = controller.getControllerConfiguration();

        Map<String, Object> configurationData = Maps.newHashMap();
        configurationData.put(CREE_BACKLIGHT_COLOR, configuration.getBackgroundColor());
        configurationData.put(CREE_BACKLIGHT_COLOR_INDEX, configuration.getBackgroundColorIndex());
        configurationData.put(CREE_BACKLIGHT_INTENSITY, configuration.getIntensity());
        configurationData.put(CONTROLLER_ACTIVE, configuration.isOn());
        configurationData.put(CREE_BACKLIGHT_TONE_IS_ON, configuration.isToneOn());
        data.put(SENSOR_CONTROLLER_CONFIG, configurationData);
        return data;
    }

    public static  Map<String, Object> createHardwareDescriptorData(HardwareDescriptorable hardwareDescriptorableItem) {
        // Flattens the hardware descriptor into product, vendor, MAC, firmware, mesh-status and
        // mandatory-OTA fields. Device, Rab and Controller creates all use it.
        Map<String, Object> hardwareDescriptor = Maps.newHashMap();
        HardwareDescriptor descriptor = hardwareDescriptorableItem.getHardwareDescriptor();
        hardwareDescriptor.put(PRODUCT_CODE,descriptor.getProductID());
        hardwareDescriptor.put(VENDOR_CODE, descriptor.getVendor());
        hardwareDescriptor.put(MAC_ADDRESS, descriptor.getMacAddress());
        hardwareDescriptor.put(FIRM_VERSIONS, descriptor.getFirmwares());
        // A missing mesh status is sent as an empty string, never as null.
        hardwareDescriptor.put(MESH_STATUS, descriptor.getMeshStatus() != null ? descriptor.getMeshStatus().toString() : "");
        hardwareDescriptor.put(MANDATORY_OTA, descriptor.getMandatoryOta());
        return hardwareDescriptor;
    }

    public static PushChanges createVersionPushChange(final HardwareDescriptorable hardwareDescriptorableItem, boolean mesh) {
        // Only Item instances produce a change. Any other HardwareDescriptorable gives a batch
        // with no changes.
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        if (hardwareDescriptorableItem instanceof Item) {
            Item item = ((Item)hardwareDescriptorableItem);

            ChangesType changesType = ChangesType.DEVICE;
            // Controller is checked before Rab. Any other item falls back to DEVICE.
            if (item instanceof Controller) {
                changesType = ChangesType.CONTROLLER;
            } else if (item instanceof  Rab) {
                changesType = ChangesType.RAB;
            }

            Change change = new Change(changesType, ChangesAction.UPDATE,  mesh, item.getLocation());
            Map<String, Object> data = Maps.newHashMap();
            data.put(AVID, item.getAviId());
            // putAll runs after AVID is set, so a descriptor change keyed "avid" would replace the
            // item id.
            data.putAll(hardwareDescriptorableItem.getHardwareDescriptor().getChanges());
            change.setData(data);
            pushChanges.getChanges().add(change);
        }
        return pushChanges;
    }

    public static Map<String, Object> createControllerAssociationData(Controller controller) {
        // Always produces four target slots, indexed 1 to 4. With a controlled item, slots 1 to 3
        // hold its avid and type and slot 4 holds -1 with an empty type. For example, a controller
        // of group 12 yields target_type "group", target_avid 12, three {12, "group"} slots and
        // one {-1, ""} slot.
        Map<String, Object> data = Maps.newHashMap();
        List<Map<String, Object>> controllerTargets = Lists.newArrayList();
        String targetType;


        // Find out if and what the controller controls
        if(controller.getOperableItem() != null) {
            Item.Tag tag = controller.getOperableItem().getTypeTag();
            // A SCENE tag maps to "scene" and a GROUP tag to "group". Every other tag is sent as
            // "device".
            if (Item.Tag.SCENE.equals(tag)){
                targetType = CONTROLLER_TYPE_SCENE;
            } else if (Item.Tag.GROUP.equals(tag)){
                targetType = CONTROLLER_TYPE_GROUP;
            } else {
                targetType = CONTROLLER_TYPE_DEVICE;
            }
            data.put(CONTROLLER_TARGET_TYPE, targetType);
            data.put(CONTROLLER_TARGET_AVID, controller.getOperableItem().getAviId());

            // targets 1 to 3 point at the controlled item, target 4 is left empty
            for (int i = 1; i <= 4; i++) {
                Map<String, Object> controllerTarget = Maps.newHashMap();
                controllerTarget.put(CONTROLLER_TARGETS_INDEX, i);

                if (i == 4) {
                    controllerTarget.put(CONTROLLER_TARGETS_AVID, -1L);
                    controllerTarget.put(CONTROLLER_TARGETS_TYPE, "");
                } else {
                    controllerTarget.put(CONTROLLER_TARGETS_AVID, controller.getOperableItem().getAviId());
                    controllerTarget.put(CONTROLLER_TARGETS_TYPE, targetType);
                }

                controllerTargets.add(controllerTarget);
            }
        } else {
            // Post -1 to remove targets
            data.put(CONTROLLER_TARGET_AVID, -1);
            for (int i = 1; i <= 4; i++) {
                Map<String, Object> controllerTarget = Maps.newHashMap();
                controllerTarget.put(CONTROLLER_TARGETS_INDEX, i);
                controllerTarget.put(CONTROLLER_TARGETS_AVID, -1);
                controllerTarget.put(CONTROLLER_TARGETS_TYPE, "");
                controllerTargets.add(controllerTarget);
            }
        }

        // put controller associations
        data.put(CONTROLLER_TARGETS, controllerTargets);

        // Set controller parent
        data.put(SENSOR_PARENT, controller.getControllerConfiguration().getParent());
        return data;
    }

    public static Map<String, Object> createSceneControllerConfigurationData(Controller controller, Controller oldController) {

        //scene controller preset config

        Map<String, Object> data = Maps.newHashMap();

        ControllerConfiguration config = controller.getControllerConfiguration();
        Map<String, Object> configMap = Maps.newHashMap();
        configMap.put(SCENE_CONTROLLER_PRESET_MODE, config.isPresetMode());
        configMap.put(SCENE_CONTROLLER_PRESETS_DIM_PERCENTAGE, config.getScPresetsDimPercentage()) ;
        configMap.put(SCENE_CONTROLLER_CLASSIC_DIM_PERCENTAGE, config.getScClassicDimPercentage());
        configMap.put(SCENE_CONTROLLER_INVALID_STATE, config.getScInvalidState());

        data.put(SENSOR_CONTROLLER_CONFIG, configMap);

        List<Map<String, Object>> controllerTargets = Lists.newArrayList();
        Set<ControlledAction> currentControlledActions = controller.getControlledActions();
        Set<ControlledAction> previousControlledActions = oldController.getControlledActions();

        for(ControlledAction action : currentControlledActions) {

            // An action present in both sets is sent only when its target differs from the old
            // controller's action at the same index. A new action is always sent.
            if (previousControlledActions.contains(action)) {
                // ControlledAction could be the same or there could have been a change
                if (action.getTarget() != oldController.getControlledItem(action.getIndex()).getTarget() ) {
                    // there has been a change of the target
                    updateSceneControllerAssociationData(action, controllerTargets, false);
                }
            } else {
                // new controlled action
                updateSceneControllerAssociationData(action, controllerTargets, false);
            }
        }

        // Actions that exist only in the old set are sent as removals, with avid -1 and an empty
        // type.
        for(ControlledAction action : previousControlledActions) {
            if (currentControlledActions.contains(action)) {
                // action has not been removed
            } else {
                // old action has been removed
                updateSceneControllerAssociationData(action, controllerTargets, true);
            }
        }


        // When nothing changed, the "targets" key is left out, so only the configuration map is
        // sent.
        if(controllerTargets.size() > 0) {
            data.put(CONTROLLER_TARGETS, controllerTargets);
        }
        return data;
    }

    public static List<Map<String, Object>> updateSceneControllerAssociationData(ControlledAction action, List<Map<String, Object>> controllerTargets, boolean remove) {
        // Appends one slot map to controllerTargets and returns that same list, so callers can
        // build up the list over several calls.
        Map<String, Object> controllerTarget = Maps.newHashMap();

        // The target is resolved in the session's current location through the AviOnSession_
        // singleton, not in a location passed in.
        Optional<OperableItem> target = AviOnSession_.getInstance_(AviOnApplication.getInstance()).getCurrentLocation().findAllOperableItem(action.getTarget());
        String type;

        // A removed action, or one whose target lookup fails the isPresent() check, is sent with an empty
        // type.
        if (!remove && target.isPresent()){
            if (Item.Tag.SCENE.equals(target.get().getTypeTag())){
                type = CONTROLLER_TYPE_SCENE;
            } else if (Item.Tag.GROUP.equals(target.get().getTypeTag())){
                type = CONTROLLER_TYPE_GROUP;
            } else {
                type = CONTROLLER_TYPE_DEVICE;
            }
        } else {
            type = "";
        }

        controllerTarget.put(CONTROLLER_TARGETS_TYPE, type);
        // For a removal, the avid is written as a long -1 and the action's own target is ignored.
        controllerTarget.put(CONTROLLER_TARGETS_AVID, remove ? (long)-1 : action.getTarget());
        controllerTarget.put(CONTROLLER_TARGETS_INDEX, action.getIndex());
        controllerTargets.add(controllerTarget);
        return controllerTargets;
    }

    public static Map<String, Object> createTimeKeeperAssociationData(Controller controller) {
        // Unlike the other controller builders, this one adds no targets and no parent, only the
        // RTC flag and the refresh period under "configuration".
        Map<String, Object> data = Maps.newHashMap();
        Map<String, Object> configurationData = Maps.newHashMap();
        configurationData.put(RTC_CONFIGURED, controller.getControllerConfiguration().getRtcConfigured());
        configurationData.put(REFRESH_PERIOD, controller.getControllerConfiguration().getRefreshPeriod());
        data.put(SENSOR_CONTROLLER_CONFIG, configurationData);
        return data;
    }


    /**
     * The description is the string stored in Change.typeOfObject. Change.equals, itemId and
     * createPendingPushChanges compare it ignoring case, so changing a description changes how
     * queued changes are matched.
     */
    public enum ChangesType {
        DEVICE("device"),
        LOCATION("location"),
        GROUP("group"),
        SCHEDULE("schedule"),
        CONTROLLER("controller"),
        RAB("rab"),
        SCENE("scene"),
        COUNTDOWN("countdown"),
        NOTIFICATION("notification"),
        UNKNOWN("unknown"),
        PRESET("preset");

        private String description;

        ChangesType(String description){
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public static Change associateSchedulesChange(OperableItem operableItem, boolean mesh) {

        Change change = new Change(getChangesType(operableItem), ChangesAction.UPDATE, mesh, operableItem.getLocation());

        Map<String, Object> data = Maps.newHashMap();

        data.put(AVID, operableItem.getAviId());

        // Guava's Lists.transform returns a lazy view. The avids are read from the item's schedule
        // list whenever the list is iterated, for example during serialization, not when this line
        // runs.
        List<Long> scheduleAvids = Lists.transform(operableItem.getSchedules(), new Function<Schedule, Long>() {
            @Override
            public Long apply(Schedule schedule) {
                return schedule.getAviId();
            }
        });
        data.put(SCHEDULES,scheduleAvids);
        change.setData(data);

        return change;
    }


    private static Behavior getById(Set<Behavior> all, Long index) {

        // check for an existing behavior
        for(Behavior b : all) {
            if (b.getBehaviorId() == index.longValue()) {
                return b;
            }
        }
        return null;
    }

    public static List<Map<String, Object>> updateBehaviorChanges(Set<Behavior> all, boolean upper) {
        // Walks a fixed id range and emits one map per id: an update for an existing behavior, or
        // a delete for a missing one. With upper true the range is 16 to 20 (5 maps); otherwise it
        // is 1 to 20 (20 maps). Behaviors with ids outside the range are ignored.
        Map<String, Object> changes;
        List<Map<String, Object>> changesList = Lists.newArrayList();

        for(long index = upper ? 16 : 1; index <= 20; index++) {

            Behavior b = getById(all, index);

            if (b != null) {
                // update if one exists already
                changes = buildBehaviorUpdate(b);

            } else {
                // delete if none exists
                changes = buildBehaviorDelete(index);
            }
            changesList.add(changes);
        }

        return changesList;
    }

    public static Map<String, Object> buildBehaviorUpdate(Behavior b) {
        // The behavior id appears both in the outer map and in the nested behavior map. Times are
        // sent as time strings, and modes, occupancy modes and triggers are converted to strings
        // by the Behavior's own helpers.
        Map<String, Object> change;

        //create behavior
        Map<String, Object> behaviorInner = Maps.newHashMap();
        behaviorInner.put(AVID, b.getBehaviorId());
        behaviorInner.put(NAME, b.getBehaviorName());
        behaviorInner.put(BEHAVIOR_START_TIME, b.getStartHourMinute().toTimeString());
        behaviorInner.put(BEHAVIOR_END_TIME, b.getEndHourMinute().toTimeString());
        behaviorInner.put(BEHAVIOR_START_MODE,b.getALSMSModeString(b.combinedStartAlsMsMode()));
        behaviorInner.put(BEHAVIOR_END_MODE,b.getALSMSModeString(b.combinedEndAlsMsMode()));
        behaviorInner.put(BEHAVIOR_START_OCCUPANCY_MODES,b.getOccupancyModesStrings(b.getStartOccupancyMode()));
        behaviorInner.put(BEHAVIOR_END_OCCUPANCY_MODES,b.getOccupancyModesStrings(b.getEndOccupancyMode()));
        behaviorInner.put(BEHAVIOR_START_TRIGGER,b.getOperationModeString(b.getStartOperationMode()));
        behaviorInner.put(BEHAVIOR_END_TRIGGER,b.getOperationModeString(b.getEndOperationMode()));
        behaviorInner.put(BEHAVIOR_ACTIVE,b.getActive());

        // create week
        behaviorInner.put(BEHAVIOR_START_DAYS, Week.Companion.toSyncValue(b.getStartWeek()));
        behaviorInner.put(BEHAVIOR_END_DAYS, Week.Companion.toSyncValue(b.getEndWeek()));

        // add behavior payload
        change = Maps.newHashMap();
        change.put(AVID, b.getBehaviorId());
        change.put(BEHAVIOR, behaviorInner);
        return change;
    }

    public static Map<String, Object> buildBehaviorDelete(Long index) {
        // A slot with no behavior is sent as its id with a null "behavior" value. This is the form
        // updateBehaviorChanges uses for every empty id in its range.
        Map<String, Object> change;
        change = Maps.newHashMap();
        change.put(AVID, index);
        change.put(BEHAVIOR, null);
        return change;
    }



    public static PushChanges associateSchedules(OperableItem operableItem, boolean mesh, Set<OperableItem> add, Set<OperableItem> remove, boolean separate, Location location) {

        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        if (!separate){
            pushChanges.getChanges().add(associateSchedulesChange(operableItem, mesh));
            // when associating schedules to a group or scene, update its members as well
            if (operableItem.getTypeTag().equals(Item.Tag.GROUP)){
                for (Device d : ((Group)operableItem).getDevices()){
                    if (d.usesSchedulesV2()) {
                        pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(d.getAviId()), mesh));
                    }
                }
            } else if (operableItem.getTypeTag().equals(Item.Tag.SCENE)){
                for (OperableItem oi : ((Scene)operableItem).getMembersItem()){
                    // A group inside a scene sends its v2 devices and then the group itself,
                    // whatever the group's own v2 flag. Non-group scene members are sent only when
                    // they use schedules v2.
                    if (oi.getTypeTag().equals(Item.Tag.GROUP)) {
                        for (Device d : ((Group) oi).getDevices()) {
                            if (d.usesSchedulesV2()) {
                                pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(d.getAviId()), mesh));
                            }
                        }
                        pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(oi.getAviId()), mesh));
                    } else {
                        if (oi.usesSchedulesV2()) {
                            pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(oi.getAviId()), mesh)) ;
                        }
                    }
                }
            }
        } else {
            // add and remove entries produce identical changes, because associateSchedulesChange
            // reads the item's current schedules. An item in both sets is sent twice. For a group,
            // only its v2 devices are sent, not the group itself.
            if (add != null && !add.isEmpty()){
                for (OperableItem oi : add) {
                    if (oi.getTypeTag().equals(Item.Tag.GROUP)){
                        for (Device d : ((Group)oi).getDevices()){
                            if (d.usesSchedulesV2()) {
                                pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(d.getAviId()), mesh));
                            }
                        }
                    } else if (oi.usesSchedulesV2()) {
                        pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(oi.getAviId()), mesh));
                    }
                }
            }
            if (remove != null && !remove.isEmpty()){
                for (OperableItem oi : remove) {
                    if (oi.getTypeTag().equals(Item.Tag.GROUP)){
                        for (Device d : ((Group) oi).getDevices()){
                            if (d.usesSchedulesV2()) {
                                pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(d.getAviId()), mesh));
                            }
                        }
                    } else if (oi.usesSchedulesV2()) {
                        pushChanges.getChanges().add(associateSchedulesChange(location.getOperableItem(oi.getAviId()), mesh));
                    }
                }
            }
        }

        return pushChanges;
    }

    private static Map<String, Object> getScheduleRangeMap(Schedule s){
        // start and end are time strings chosen by rangeDateToString. sunrise and sunset are each
        // mapped to "start", "end" or null by sunsetSunriseToString.
        Map<String, Object> range = Maps.newHashMap();

        range.put(SCHEDULE_START, rangeDateToString(s.getSunset(), s.getSunrise(), s.getEffectiveStartTime(), SunsetSunriseType.START));
        range.put(SCHEDULE_END, rangeDateToString(s.getSunset(), s.getSunrise(), s.getEffectiveEndTime(), SunsetSunriseType.END));
        range.put(SCHEDULE_SUNRISE, sunsetSunriseToString(s.getSunrise()));
        range.put(SCHEDULE_SUNSET, sunsetSunriseToString(s.getSunset()));

        return range;
    }


    private static ChangesType getChangesType(Item item){
        // Maps the item's type tag to the change type. Any tag not listed, such as a location or
        // notification tag, gives UNKNOWN.
        switch (item.getTypeTag()){
            case DEVICE:
                return ChangesType.DEVICE;
            case GROUP:
                return ChangesType.GROUP;
            case CONTROLLER:
                return ChangesType.CONTROLLER;
            case RAB:
                return ChangesType.RAB;
            case SCENE:
                return ChangesType.SCENE;
            default:
                return ChangesType.UNKNOWN;
        }
    }

    private static Long parseScheduleDim(long dim){
        // A dim of zero or less is sent as null, so "no dim" and zero look the same. For example,
        // 50 gives 50 and 0 gives null.
        return dim > 0 ? dim : null;
    }
    private static String parseScheduleMode(Schedule.OnOffMode mode){
        // Only ON and OFF have their own strings. Every other mode is sent as "on_off".
        switch (mode){
            case ON:
                return SCHEDULE_ON;
            case OFF:
                return SCHEDULE_OFF;
            default:
                return SCHEDULE_ON_OFF;
        }
    }

    public static PushChanges deleteScheduleChanges(Schedule schedule, Location parentLocation, boolean mesh) {
        // The delete carries only schedule_id, which is also the key itemId reads for schedule
        // changes. The location is passed in instead of being read from the schedule.
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.SCHEDULE, ChangesAction.DELETE,  mesh, parentLocation);

        data.put(SCHEDULE_ID,schedule.getAviId());

        change.setData(data);
        pushChanges.getChanges().add(change);

        return pushChanges;
    }

    public static PushChanges createScheduleChanges(Schedule schedule, boolean mesh){

        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.SCHEDULE, ChangesAction.CREATE,  mesh, schedule.getLocation());

        data.put(SCHEDULE_ID, schedule.getAviId());
        data.put(NAME, schedule.getName());

        List<String> scheduleDays = Lists.newArrayList();
        // Days are sent as their abbreviations, in the order getDays returns them.
        for (Day day : schedule.getDays()){
            scheduleDays.add(day.getAbbreviation());
        }
        data.put(SCHEDULE_MODE, parseScheduleMode(schedule.getOnOffMode()));
        data.put(SCHEDULE_DIM, parseScheduleDim(schedule.getDimValue()));
        data.put(SCHEDULE_DAYS, scheduleDays);

        Map<String, Object> range = getScheduleRangeMap(schedule);
        data.put(SCHEDULE_RANGE, range);

        change.setData(data);
        pushChanges.getChanges().add(change);

        List<OperableItem> associated = schedule.getOperableItems();

        for (OperableItem associatedItem : associated){
            pushChanges.getChanges().add(associateSchedulesChange(associatedItem, mesh));
        }

        return pushChanges;
    }


    public static PushChanges updateScheduleChanges(Schedule schedule, boolean mesh){
        // Sends the same payload as createScheduleChanges with action UPDATE, again followed by an
        // association change for each linked item.
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.SCHEDULE, ChangesAction.UPDATE, mesh, schedule.getLocation());

        data.put(SCHEDULE_ID, schedule.getAviId());
        data.put(NAME, schedule.getName());

        List<String> scheduleDays = Lists.newArrayList();
        for (Day day : schedule.getDays()){
            scheduleDays.add(day.getAbbreviation());
        }

        data.put(SCHEDULE_MODE, parseScheduleMode(schedule.getOnOffMode()));
        data.put(SCHEDULE_DIM, parseScheduleDim(schedule.getDimValue()));
        data.put(SCHEDULE_DAYS, scheduleDays);

        Map<String, Object> range = getScheduleRangeMap(schedule);
        data.put(SCHEDULE_RANGE, range);

        change.setData(data);
        pushChanges.getChanges().add(change);

        List<OperableItem> associated = schedule.getOperableItems();

        for (OperableItem associatedItem : associated){
            pushChanges.getChanges().add(associateSchedulesChange(associatedItem, mesh));
        }

        return pushChanges;
    }

    private static String sunsetSunriseToString(SunsetSunriseType type){
        // START becomes "start" and END becomes "end". Any other value, including null, gives
        // null.
        if (SunsetSunriseType.START.equals(type)){
            return SCHEDULE_START;
        } else if (SunsetSunriseType.END.equals(type)){
            return SCHEDULE_END;
        } else {
            return null;
        }
    }

    private static String rangeDateToString(SunsetSunriseType sunset, SunsetSunriseType sunrise, Time d, SunsetSunriseType selected) {
        // Net rule: an end tied to sunrise is sent as 06:00, one tied to sunset as 18:00, and an
        // end tied to neither is sent as its own time. When sunrise is not END, an END selection can
        // only have matched sunset, which is why that branch gives 18:00.
        if (selected.equals(sunset) || selected.equals(sunrise)) {
            // sunset / sunrise, need to be converted
            if (SunsetSunriseType.START.equals(selected)){
                // At this point the selection matched sunrise or sunset. If sunrise is not START,
                // then sunset must be. For example, sunrise=START with START selected gives 06:00,
                // and sunset=START with START selected gives 18:00.
                if(SunsetSunriseType.START.equals(sunrise)){
                    // the option is to be converted to sunrise, return default sunrise time (6am)
                    return new Time(6 , 0).toTimeString();
                } else {
                    // sunset 6pm
                    return new Time(18 , 0).toTimeString();
                }
            } else {
                // Example: sunrise=START and sunset=END with END selected matches sunset. Because
                // sunrise is not END, the result is 18:00.
                if(!SunsetSunriseType.END.equals(sunrise)){
                    // the option is to be converted to sunset, 18 is default sunset hour
                    return new Time(18 , 0).toTimeString();
                } else {
                    // the option is to be converted to sunrise, default sunrise is 6
                    return new Time(6 , 0).toTimeString();
                }
            }
        } else {
            // not associated with sunset / sunrise
            return d.toTimeString();
        }
    }

    public static PushChanges createCountdownChanges(OperableItem operableItem, boolean mesh){
        // A COUNTDOWN CREATE holding the countdown action, the timer, the remaining time, and the
        // target's type and avid.
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.COUNTDOWN, ChangesAction.CREATE, mesh, operableItem.getLocation());

        data.put(COUNTDOWN_TARGET_ACTION, operableItem.getCountdownAction().toString().toLowerCase(Locale.ROOT));
        data.put(COUNTDOWN_TARGET_TIMER, operableItem.getCountdown().getStimer());
        // The type tag is sent as its lowercase enum name; for example, GROUP becomes "group".
        data.put(COUNTDOWN_TARGET_TYPE, operableItem.getTypeTag().toString().toLowerCase(Locale.ROOT));
        data.put(COUNTDOWN_TARGET_AVID, operableItem.getAviId());
        data.put(COUNTDOWN_TARGET_REMAINING, operableItem.getCountdown().getRemaining());

        change.setData(data);
        pushChanges.getChanges().add(change);

        return pushChanges;
    }

    public static PushChanges deleteCountdownChanges(OperableItem operableItem, boolean mesh) {
        // The delete carries only the target type and avid. target_avid is enough for itemId and
        // for equals, which matches countdown changes by item alone.
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.COUNTDOWN, ChangesAction.DELETE, mesh, operableItem.getLocation());

        data.put(COUNTDOWN_TARGET_TYPE, operableItem.getTypeTag().toString().toLowerCase(Locale.ROOT));
        data.put(COUNTDOWN_TARGET_AVID, operableItem.getAviId());

        change.setData(data);
        pushChanges.getChanges().add(change);

        return pushChanges;
    }

    public static PushChanges createLocalNotificationChanges(AviOnLocalNotification aviOnLocalNotification, boolean mesh){
        // A NOTIFICATION CREATE. The Change takes the notification's own location id, and the data
        // holds the id, code, level, action and status, one "target" map, and a "targets" list
        // built the same way.
        PushChanges pushChanges = new PushChanges();
        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.NOTIFICATION, ChangesAction.CREATE, mesh, aviOnLocalNotification.getLocationId());

        data.put(NOTIFICATION_ID, aviOnLocalNotification.getAviId());
        data.put(NOTIFICATION_CODE, aviOnLocalNotification.getCode().getCodeValue());
        data.put(NOTIFICATION_LEVEL, aviOnLocalNotification.getLevel().getLevel());
        data.put(NOTIFICATION_ACTION, aviOnLocalNotification.getAction());
        data.put(NOTIFICATION_STATUS, aviOnLocalNotification.getStatus().getStatus());


        Map<String, Object> target = Maps.newHashMap();
        target.put(NOTIFICATION_TARGET_AVID, aviOnLocalNotification.getTarget().getTargetId());
        target.put(NOTIFICATION_TARGET_TYPE, aviOnLocalNotification.getTarget().getTargetType().getType());
        data.put(NOTIFICATION_TARGET, target);

        List<Map<String, Object>> targets = Lists.newArrayList();

        // Each TargetItem becomes a map with its avid and its type string. An empty target set
        // gives an empty list.
        for(TargetItem item  : aviOnLocalNotification.getTargets()) {
            Map<String, Object> t = Maps.newHashMap();
            t.put(NOTIFICATION_TARGET_AVID, item.getTargetId());
            t.put(NOTIFICATION_TARGET_TYPE, item.getTargetType().getType());
            targets.add(t);
        }

        data.put(NOTIFICATION_TARGETS, targets);

        change.setData(data);
        pushChanges.getChanges().add(change);
        return pushChanges;

    }

    public static PushChanges updateLocalNotificationChanges(AviOnLocalNotification aviOnLocalNotification, boolean mesh){
        // Builds exactly the same payload as createLocalNotificationChanges, with action UPDATE.
        PushChanges pushChanges = new PushChanges();
        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.NOTIFICATION, ChangesAction.UPDATE, mesh, aviOnLocalNotification.getLocationId());

        data.put(NOTIFICATION_ID, aviOnLocalNotification.getAviId());
        data.put(NOTIFICATION_CODE, aviOnLocalNotification.getCode().getCodeValue());
        data.put(NOTIFICATION_LEVEL, aviOnLocalNotification.getLevel().getLevel());
        data.put(NOTIFICATION_ACTION, aviOnLocalNotification.getAction());
        data.put(NOTIFICATION_STATUS, aviOnLocalNotification.getStatus().getStatus());

        Map<String, Object> target = Maps.newHashMap();
        target.put(NOTIFICATION_TARGET_AVID, aviOnLocalNotification.getTarget().getTargetId());
        target.put(NOTIFICATION_TARGET_TYPE, aviOnLocalNotification.getTarget().getTargetType().getType());
        data.put(NOTIFICATION_TARGET, target);

        List<Map<String, Object>> targets = Lists.newArrayList();

        for(TargetItem item  : aviOnLocalNotification.getTargets()) {
            HashMap<String, Object> t = Maps.newHashMap();
            t.put(NOTIFICATION_TARGET_AVID, item.getTargetId());
            t.put(NOTIFICATION_TARGET_TYPE, item.getTargetType().getType());
            targets.add(t);
        }

        data.put(NOTIFICATION_TARGETS, targets);

        change.setData(data);
        pushChanges.getChanges().add(change);
        return pushChanges;

    }

    public static PushChanges deleteLocalNotificationChanges(AviOnLocalNotification aviOnLocalNotification, boolean mesh){
        // A NOTIFICATION DELETE that carries only the notification id, under "avid".
        PushChanges pushChanges = new PushChanges();
        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Map<String, Object> data = Maps.newHashMap();

        Change change = new Change(ChangesType.NOTIFICATION, ChangesAction.DELETE, mesh, aviOnLocalNotification.getLocationId());

        data.put(NOTIFICATION_ID, aviOnLocalNotification.getAviId());

        change.setData(data);
        pushChanges.getChanges().add(change);
        return pushChanges;

    }

    /**
     * Change leaf for a push changes
     */
    public static class Change {
        /**
         * The location id
         */
        @Expose
        @SerializedName("location_avid")
        protected long locationID;
        /**
         * The type of object which is changed
         */
        @Expose
        @SerializedName("type_of_object")
        protected String typeOfObject;
        /**
         * The date and time when the change is made
         */
        @Expose
        @SerializedName("created_at")
        protected String createdAt;
        /**
         * The action which is done
         */
        @Expose
        protected String action;
        /**
         * The changed data
         */
        @Expose
        protected Map<String, Object> data;

        /**
         * The channel is written under its own field name, with the value "mesh" or "remote" set
         * by the constructor.
         */
        @Expose
        protected String channel;

        public Change(ChangesType type,  ChangesAction action, boolean mesh, Location location){
            // Delegates to the id constructor using the location's avid. A null location throws
            // before any field is set.
            this(type, action, mesh, location.getAviId());
        }

        public Change(ChangesType type, ChangesAction action, boolean mesh, long locationId) {
            // The action and type are stored as their description strings, and createdAt is taken
            // from the current time when the change is built. Data stays null until setData is
            // called, and equals and itemId expect it to be set.
            setAction(action.getDescription());
            setTypeOfObject(type.getDescription());
            setCreatedAt(new Date());
            setLocationID(locationId);
            channel = mesh ? CHANNEL_VALUE_MESH : CHANNEL_VALUE_REMOTE;
        }

        /**
         * Retrieves location id
         *
         * @return location id
         */
        public long getLocationID() {
            return locationID;
        }

        /**
         * Sets the location id
         *
         * @param locationID the location id
         */
        public void setLocationID(long locationID) {
            this.locationID = locationID;
        }

        /**
         * Retrieves the type of object
         *
         * @return the type of object
         */
        public String getTypeOfObject() {
            return typeOfObject;
        }

        /**
         * Sets the type of Object
         *
         * @param typeOfObject the type of object
         */
        public void setTypeOfObject(String typeOfObject) {
            this.typeOfObject = typeOfObject;
        }

        /**
         * Retrieves the created date and time
         *
         * @return the created date
         */
        public String getCreatedAt() {
            return createdAt;
        }

        /**
         * Sets the date and time when the change is created
         *
         * @param createdAt the created date
         */
        public void setCreatedAt(Date createdAt) {

            // Second precision with a numeric zone offset such as +0100, in the device's default
            // time zone. Locale.US keeps the digits ASCII. Building a new SimpleDateFormat on each
            // call means no instance of that non-thread-safe class is shared.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            this.createdAt = format.format(createdAt);
        }

        /**
         * Retrieves the action
         *
         * @return the action
         */
        public String getAction() {
            return action;
        }

        /**
         * Sets the action
         *
         * @param action the action
         */
        public void setAction(String action) {
            this.action = action;
        }

        /**
         * Retrieves the data
         *
         * @return the data
         */
        public Map<String, Object> getData() {
            return data;
        }

        /**
         * Sets the changed data
         *
         * @param data the data
         */
        public void setData(Map<String, Object> data) {
            this.data = data;
        }


        @Override
        public boolean equals(Object o) {
            if (o != null) {
                if (o instanceof Change) {
                    Change c = (Change) o;
                    if ((c.getLocationID() == this.getLocationID()) &&
                            c.getAction().equals(this.getAction()) &&
                            (c.getTypeOfObject().equals(this.getTypeOfObject()))) {
                        if (this.getTypeOfObject().equalsIgnoreCase(ChangesType.COUNTDOWN.getDescription())
                                || this.getTypeOfObject().equalsIgnoreCase(ChangesType.SCHEDULE.getDescription())) {
                            return (this.itemId() == c.itemId());
                        } else if (c.getAction().equals(ChangesAction.UPDATE.getDescription())) {
                            return (this.itemId() == c.itemId()) && this.getData().keySet().equals(c.getData().keySet());
                        } else {
                            return c.getData().equals(this.getData())
                                    && c.getCreatedAt().equals(this.getCreatedAt());
                        }
                    }
                }
            }
            return false;
        }

        public long itemId(){

            if (this.getTypeOfObject().equalsIgnoreCase(ChangesType.SCHEDULE.getDescription())) {
                return ((Number) this.getData().get(SCHEDULE_ID)).longValue();
            } else if (this.getTypeOfObject().equalsIgnoreCase(ChangesType.COUNTDOWN.getDescription())) {
                return ((Number) this.getData().get(COUNTDOWN_TARGET_AVID)).longValue();
            } else {
                return ((Number) this.getData().get(AVID)).longValue();
            }
        }

        @Override
        public int hashCode() {
            // Uses only location, action and type, which equals always requires to match, so equal
            // changes hash alike. Different items of one type and action in one location share a
            // hash.
            return (int)this.getLocationID() + this.getAction().hashCode() + this.getTypeOfObject().hashCode();
        }
    }

    /**
     * The Changes Action enum
     */
    public enum ChangesAction {
        @SerializedName("create")
        CREATE("create"),
        @SerializedName("update")
        UPDATE("update"),
        @SerializedName("delete")
        DELETE("delete");

        private String description;

        ChangesAction(String description){
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public static PushChanges createOperableItemStatePushChange(
            ChangesAction action, final OperableItem operableItem, boolean mesh, FillPushChangesDataCallback callback) {
        PushChanges pushChanges = new PushChanges();

        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());

        Change change = new Change(callback.getChangesType(), action, mesh, operableItem.getLocation());
        Map<String, Object> data = Maps.newHashMap();
        data.put(AVID, operableItem.getAviId());
        callback.fillIn(action, data);

        change.setData(data);
        pushChanges.getChanges().add(change);

        return pushChanges;
    }

    public static PushChanges createItemPushChanges(ChangesAction action, final Item item,
        boolean mesh, FillPushChangesDataCallback callback) {
        PushChanges pushChanges = new PushChanges();
        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());
        Change change = new Change(callback.getChangesType(), action, mesh, item.getLocation());
        Map<String, Object> data = Maps.newHashMap();
        data.put(AVID, item.getAviId());
        if (ChangesAction.CREATE.equals(action)) {
            data.put(NAME, String.valueOf(item.getName()));
            if (URLUtil.isValidUrl(item.getPictureID())) {
                data.put(THUMBNAIL, item.getPictureID());
            }
        }
        callback.fillIn(action, data);
        change.setData(data);
        pushChanges.getChanges().add(change);
        return pushChanges;
    }

    /**
     * Creates a push changes object for a new device created.
     *
     * @param action type of the action
     * @param device the new device object
     * @param mesh the channel
     * @return the new PushChanges object
     */
    public static PushChanges createPushChanges(ChangesAction action, final Device device,
        boolean mesh) {
        // A CREATE adds the hardware descriptor fields. An UPDATE adds whatever ChangesListener
        // reports for the device. A DELETE carries only the avid.
        return createItemPushChanges(action, device, mesh, new FillPushChangesDataCallback() {
            @Override
            public ChangesType getChangesType() {
                return ChangesType.DEVICE;
            }

            @Override
            public void fillIn(ChangesAction action, Map<String, Object> data) {
                switch (action) {

                    case CREATE:
                        data.putAll(createHardwareDescriptorData(device));
                        break;
                    case UPDATE:
                        data.putAll(ChangesListener.getInstance().getChanges(device, true));
                        break;
                    default:
                        break;

                }
            }
        });
    }

    /**
     * Creates a push changes object for a new group created
     *
     * @param action the type of the action
     * @param group the new group object
     * @param mesh the channel
     * @return the new push changes object
     */
    public static PushChanges createPushChanges(ChangesAction action, final Group group,
        boolean mesh) {
        // A CREATE sends the ids of the group's devices. An UPDATE sends the changes
        // ChangesListener reports for the group.
        return createItemPushChanges(action, group, mesh, new FillPushChangesDataCallback() {
            @Override
            public void fillIn(ChangesAction action, Map<String, Object> data) {
                switch (action) {
                    case CREATE:
                        data.put(GROUP_DEVICES, group.devicesId());
                        break;

                    case UPDATE:
                        data.putAll(ChangesListener.getInstance().getChanges(group, true));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public ChangesType getChangesType() {
                return ChangesType.GROUP;
            }
        });
    }

    /**
     * Creates a push changes object for a new scene created
     *
     * @param action the type of the action
     * @param scene the new scene object
     * @param mesh the channel
     * @return the new push changes object
     */
    public static PushChanges createPushChanges(ChangesAction action, final Scene scene,
        boolean mesh) {
        // A CREATE sends the transition, which is null when the scene has none, and every member
        // tagged "add" with its current state. An UPDATE uses ChangesListener.
        return createItemPushChanges(action, scene, mesh, new FillPushChangesDataCallback() {
            @Override
            public ChangesType getChangesType() {
                return ChangesType.SCENE;
            }

            @Override
            public void fillIn(ChangesAction action, Map<String, Object> data) {
                switch (action) {
                    case CREATE:
                        data.put(SCENE_TRANSITION, createTransition(scene));
                        data.put(SCENE_MEMBERS, createSceneMembers(scene));
                        break;
                    case UPDATE:
                        data.putAll(ChangesListener.getInstance().getChanges(scene, true));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static PushChanges createPendingPushChanges(List<PushChanges.Change> changes,
        AviOnSession session) {


        List<Change> keptChanges = Lists.newArrayList();

        // With no current location, an empty batch is returned. Its lastUpdate is never set and
        // stays 0.
        if(session.getCurrentLocation() == null) {
            // no current location, nothing to push
            return new PushChanges();
        }

        for (Change c : changes) {
            if (ChangesAction.UPDATE.description
                .equals(c.action)) {

                // Only UPDATE changes are filtered; creates and deletes always pass. An update
                // whose itemId lookup in the current location fails the isPresent() check is logged and
                // skipped. Notification and location updates are always kept (a location is no
                // item). The lookup uses itemId, so for a schedule update it is the schedule id that
                // is searched.
                if ((session.getCurrentLocation() == null || !session.getCurrentLocation()
                    .findItem(c.itemId()).isPresent())
                    && !ChangesType.NOTIFICATION.description.equals(c.typeOfObject)
                    && !ChangesType.LOCATION.description.equals(c.typeOfObject)) {
                    AviOnLogger.e(TAG, "createPendingPushChanges: remove update change on already deleted item");
                    if(session.getCurrentLocation() == null) {
                        // the current location is gone, drop all pending changes
                        return new PushChanges();
                    }
                    continue; // only preserve updates on items that exist
                }
            }
            // Non-update changes, and updates that pass the check, are kept in their original
            // order.
            keptChanges.add(c);
        }

        PushChanges pushChanges = new PushChanges();
        // create LastUpdate timeStamp
        pushChanges.setLastUpdate(User.getInstance().getLastUpdate());
        // The kept changes stay in their queued order in keptChanges.
        pushChanges.setChanges(Lists.newArrayList(keptChanges));
        return pushChanges;
    }

    /**
     * Creates a push changes object for a new Rab created
     *
     * @param action the type of the action
     * @param rab the new rab object
     * @param mesh the channel
     * @return the new push changes object
     */
    public static PushChanges createPushChanges(ChangesAction action, final Rab rab, boolean mesh) {
        // A CREATE adds the hardware descriptor fields. An UPDATE adds the changes ChangesListener
        // reports for the RAB.
        return createItemPushChanges(action, rab, mesh, new FillPushChangesDataCallback() {
            @Override
            public ChangesType getChangesType() {
                return ChangesType.RAB;
            }

            @Override
            public void fillIn(ChangesAction action, Map<String, Object> data) {
                switch (action) {
                    case CREATE: {
                        Map<String, Object> hardwareDescriptor = createHardwareDescriptorData(rab);
                        data.putAll(hardwareDescriptor);
                        break;
                    }
                    case UPDATE:
                        data.putAll(ChangesListener.getInstance().getChanges(rab, true));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Creates a push changes object for a new controller created.
     *
     * @param action the type of the action
     * @param controller the new controller object
     * @param mesh the channel
     * @return the new PushChanges object
     */
    public static PushChanges createPushChanges(ChangesAction action, final Controller controller,
        boolean mesh) {
        // Both CREATE and UPDATE send the hardware descriptor. For an UPDATE, the ChangesListener
        // entries are added after it and override any descriptor key they share.
        return createItemPushChanges(action, controller, mesh, new FillPushChangesDataCallback() {
            @Override
            public ChangesType getChangesType() {
                return ChangesType.CONTROLLER;
            }

            @Override
            public void fillIn(ChangesAction action, Map<String, Object> data) {
                switch (action) {
                    case CREATE:
                        data.putAll(createHardwareDescriptorData(controller));
                        data.putAll(controller.getChanges(controller));
                        break;
                    case UPDATE:
                        data.putAll(createHardwareDescriptorData(controller));
                        data.putAll(ChangesListener.getInstance().getChanges(controller, true));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static PushChanges candlelight(final OperableItem operableItem,
        final List<Integer> payload) {
        return createOperableItemStatePushChange(ChangesAction.UPDATE, operableItem, false,
            new FillPushChangesDataCallback() {
                @Override
                public ChangesType getChangesType() {
                    return Item.Tag.GROUP.equals(operableItem.getTypeTag()) ? ChangesType.GROUP
                        : ChangesType.DEVICE;
                }

                @Override
                public void fillIn(ChangesAction action, Map<String, Object> data) {
                    data.putAll(operableItemState(FEATURE_CANDLELIGHT, payload));
                }
            });
    }

    public static PushChanges dimStateChanges(final OperableItem item) {
        // The current dim is read from item.dim() inside fillIn, which runs during this call, so
        // the value sent is the one at call time.
        return createOperableItemStatePushChange(ChangesAction.UPDATE, item, false,
            new FillPushChangesDataCallback() {
                @Override
                public void fillIn(ChangesAction action, Map<String, Object> data) {
                    data.putAll(operableItemState(FEATURE_DIM, Lists.newArrayList(item.dim())));
                }

                @Override
                public ChangesType getChangesType() {
                    return Item.Tag.GROUP.equals(item.getTypeTag()) ? ChangesType.GROUP
                        : ChangesType.DEVICE;
                }
            });
    }

    public static PushChanges dimStateChanges(final int dim, final OperableItem item) {
        // Same as the other overload, but sends the given dim rather than the item's own value.
        return createOperableItemStatePushChange(ChangesAction.UPDATE, item, false,
            new FillPushChangesDataCallback() {
                @Override
                public ChangesType getChangesType() {
                    return Item.Tag.GROUP.equals(item.getTypeTag()) ? ChangesType.GROUP
                        : ChangesType.DEVICE;
                }

                @Override
                public void fillIn(ChangesAction action, Map<String, Object> data) {
                    data.putAll(operableItemState(FEATURE_DIM, Lists.newArrayList(dim)));
                }
            });
    }

    public static PushChanges sceneStateChanges(OperableItem operableItem,
        final BluetoothLeService.SceneAction sceneAction, boolean mesh) {
        return createOperableItemStatePushChange(ChangesAction.UPDATE, operableItem, mesh,
            new FillPushChangesDataCallback() {
                @Override
                public void fillIn(ChangesAction action, Map<String, Object> data) {
                    data.putAll(
                        operableItemState(SCENE_CONTROLLER_ACTION, Lists.newArrayList(sceneAction.ordinal())));
                }

                @Override
                public ChangesType getChangesType() {
                    return ChangesType.SCENE;
                }
            });
    }

    public static PushChanges powerStateChanges(final OperableItem item,
        final boolean on) {
        return createOperableItemStatePushChange(ChangesAction.UPDATE, item, false,
            new FillPushChangesDataCallback() {
                @Override
                public ChangesType getChangesType() {
                    return Item.Tag.GROUP.equals(item.getTypeTag()) ? ChangesType.GROUP
                        : ChangesType.DEVICE;
                }

                @Override
                public void fillIn(ChangesAction action, Map<String, Object> data) {
                    data.putAll(
                        operableItemState(FEATURE_POWER, Lists.newArrayList(on ? ON_VALUE : OFF_VALUE)));
                }
            });
    }

    public static PushChanges colorStateChanges(final OperableItem operableItem,
        final String feature, final List<Integer> payload) {
        return createOperableItemStatePushChange(ChangesAction.UPDATE, operableItem, false,
            new FillPushChangesDataCallback() {

                @Override
                public ChangesType getChangesType() {
                    return Item.Tag.GROUP.equals(operableItem.getTypeTag()) ? ChangesType.GROUP :
                        ChangesType.DEVICE;
                }

                @Override
                public void fillIn(ChangesAction action, Map<String, Object> data) {
                    data.putAll(operableItemState(feature, payload));
                }
            });
    }

    /**
     * Creates a list of scene members from a scene object
     *
     * @param scene the scene
     * @return list of scene members
     */
    public static List<Map<String, Object>> createSceneMembers(Scene scene) {
        // Every member is emitted with action "add" and its full state, in the order getMembers
        // returns them.
        List<Map<String, Object>> list = Lists.newArrayList();

        for (SceneMember member : scene.getMembers()) {
            updateSceneMember(member, ACTION_ADD, list);
        }

        return list;
    }

    /**
     * Updates an existing list of scene members
     *
     * @param member the scene member to be updated
     * @param action the type of action
     * @param list the list of scene members
     * @return the updated list of scene members
     */
    public static List<Map<String, Object>> updateSceneMember(SceneMember member,
        String action,
        List<Map<String, Object>> list) {
        // Any member whose tag is not DEVICE is labelled "group".
        Map<String, Object> sceneMember = Maps.newHashMap();
        sceneMember.put(SCENE_MEMBERS_ACTION, action);
        sceneMember.put(SCENE_MEMBERS_TYPE, Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag())
            ? SCENE_MEMBERS_TYPE_DEVICE : SCENE_MEMBERS_TYPE_GROUP);
        sceneMember.put(AVID, member.getOperableItem().getAviId());

        // update member state
        if (!action.equalsIgnoreCase(ACTION_REMOVE)) {
            List<Map<String, Object>> memberState = Lists.newArrayList();
            // Rebuilds the member's operations from its stored state before reading them, which
            // changes the member object.
            member.setOperationsFromState();
            for (Operation operation : member.getOperations()) {
                // Null operations are skipped, so a member can end up with an empty state list.
                if (!(operation instanceof NullOperation)) {
                    Map<String, Object> stateMap = Maps.newHashMap();
                    List<Integer> payload = Lists.newArrayList();

                    if (Operation.OperationType.POWER.equals(operation.getType())) {
                        stateMap.put(FEATURE, FEATURE_POWER);
                        payload.add(operation.get());
                    } else if (Operation.OperationType.DIMMING.equals(operation.getType())) {
                        stateMap.put(FEATURE, FEATURE_DIM);
                        payload.add(operation.get());
                    } else if (Operation.OperationType.COLOR.equals(operation.getType())) {
                        ColorOperation colorOperation = (ColorOperation) operation;
                        if (colorOperation.isColorModeRGB()) {
                            stateMap.put(FEATURE, FEATURE_RGB);
                            // Android's Color helpers take the 8-bit channels from the packed int,
                            // and the fourth value is always 0. For example, 0xFF8000 gives [255,
                            // 128, 0, 0].
                            int rgb = operation.get();
                            payload.add(Color.red(rgb));
                            payload.add(Color.green(rgb));
                            payload.add(Color.blue(rgb));
                            payload.add(0);
                        } else if (colorOperation.isColorModeRGBW()) {
                            stateMap.put(FEATURE, FEATURE_RGBW);
                            int rgb = operation.get();

                            // Same layout as RGB, but the fourth value is the white level from
                            // getWhiteRGBWValue.
                            int w = colorOperation.getWhiteRGBWValue();
                            payload.add(Color.red(rgb));
                            payload.add(Color.green(rgb));
                            payload.add(Color.blue(rgb));
                            payload.add(w);
                        } else if (colorOperation.isColorModeHSCCT()) {
                            stateMap.put(FEATURE, FEATURE_HS_CCT);
                            // hue
                            int scaledHue = (int) Math.round(colorOperation.get() / 359.0 * 255.0);
                            payload.add(scaledHue);
                            // saturation
                            payload.add(colorOperation.getSaturationValue());
                            // cct
                            byte[] cctBytes = Shorts.toByteArray(
                                (short) colorOperation
                                    .getCCT());
                            payload.add(cctBytes[0] & 0xFF);
                            payload.add(cctBytes[1] & 0xFF);
                        } else {
                            // White mode sends the two CCT bytes followed by 0, for example [10,
                            // 140, 0] for 2700.
                            stateMap.put(FEATURE, FEATURE_WHITE);
                            // cct
                            byte[] cctBytes = Shorts.toByteArray(
                                (short) colorOperation
                                    .getCCT());
                            payload.add(cctBytes[0] & 0xFF);
                            payload.add(cctBytes[1] & 0xFF);
                            payload.add(0);
                        }
                    } else if (Operation.OperationType.FAN_SPEED.equals(operation.getType())) {
                        // Fan speed sets only the feature, so its payload list stays empty.
                        stateMap.put(FEATURE, FEATURE_FAN);
                    }
                    stateMap.put(SCENE_MEMBERS_STATE_PAYLOAD, payload);
                    memberState.add(stateMap);
                }
            }
            sceneMember.put(SCENE_MEMBERS_STATE, memberState);
        }
        list.add(sceneMember);
        return list;
    }

    /**
     * Creates a map with the scene transition values
     *
     * @param scene the scene object
     * @return map with transition values
     */
    private static Map<String, Object> createTransition(Scene scene) {
        // Returns null when the scene has no transition. The scene CREATE then puts a null value
        // under "transition".
        Map<String, Object> transition = null;
        if (scene.getTransition() != null) {
            transition = Maps.newHashMap();
            transition
                .put(SCENE_TRANSITION_START_MODE,
                    scene.getTransition().getSelectedTransition().getDescription());
            transition
                .put(SCENE_TRANSITION_ACTIVE,
                    scene.getTransition().isTransitionEnabled());
            transition
                .put(SCENE_TRANSITION_DURATION, scene.getTransition().getDuration());
            transition
                .put(SCENE_TRANSITION_TARGET_SCENE_AVID, scene.getTransition().getTargetSceneId());
        }

        return transition;
    }

    /**
     * Creates a operable Item state map
     *
     * @param feature the feature description
     * @param payload the payload with the values
     * @return operable item state map with state and feature
     */
    private static Map<String, Object> operableItemState(String feature, List<Integer> payload) {
        // Wraps one feature in the state shape used by every state update. For example, power on
        // becomes {"state": [{"feature": "on_off", "payload": [1]}]}.
        Map<String, Object> feat = Maps.newHashMap();
        feat.put(FEATURE, feature);
        feat.put(PAYLOAD, payload);
        Map<String, Object> opMap = Maps.newHashMap();
        opMap.put(STATE, Lists.newArrayList(feat));
        return opMap;
    }

    /**
     * Both factories that take this callback build the Change, and so call getChangesType, before
     * calling fillIn with the action and the map that already holds avid.
     */
    private interface FillPushChangesDataCallback {

        void fillIn(ChangesAction action, Map<String, Object> data);

        ChangesType getChangesType();
    }

}
