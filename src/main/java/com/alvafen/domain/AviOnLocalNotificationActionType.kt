package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

/**
 * The local notification action type representation. See [AviOnLocalNotificationAction] for more
 * information about the AviOn local notification actions.
 *
 * @param type - the name of the action
 *
 * NONE - no action, also used when the type is unknown
 * SCHEDULE_REPAIR - schedule ota repair operation
 * OPEN_SETTINGS - open application settings
 * OPEN_SCHEDULES - open application schedules
 * OPEN_OTA - open application ota
 * GROUP_REPAIR - invoke group repair process
 * RECOVER_MESH_DEVICE - invoke recover brownout mesh device process
 * CONFIGURE_SENSOR - start configuration of sensor
 */
enum class AviOnLocalNotificationActionType(val type: String) {
    NONE("none"),
    SCHEDULE_REPAIR("schedule_repair"),
    OPEN_SETTINGS("open_settings"),
    OPEN_SCHEDULES("open_schedules"),
    OPEN_OTA("open_ota"),
    GROUP_REPAIR("group_repair"),
    RECOVER_MESH_DEVICE("recover_mesh_device"),
    /**
     * The match uses "sensor_config", not the constant name.
     */
    CONFIGURE_SENSOR("sensor_config");

    companion object {


        /**
         * Matching is exact and case-sensitive; unknown strings give NONE.
         */
        fun fromAction(action: String): AviOnLocalNotificationActionType {
            val types = AviOnLocalNotificationActionType.values()
            return Iterables.tryFind(Lists.newArrayList(*types)) { m ->
                m?.type == action
            }.or(NONE)
        }
    }
}
