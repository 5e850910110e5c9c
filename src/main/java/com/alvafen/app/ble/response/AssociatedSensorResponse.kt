/*
 * Describes a sensor attached to a device: its target, status, model, hardware and firmware
 * versions, and a private bit mask of supported features. The helper methods decode that mask into
 * SensorFeature values. The active state starts as INACTIVE and changes only through setActive.
 * hasBusConnected and hasCCInConnected combine the active state with the mask, so setActive should
 * be called before relying on them.
 */
package com.alvafen.app.ble.response

class AssociatedSensorResponse(
    val bleTarget: Long = ZERO.toLong(),
    val status: Int = ZERO,
    val sensorModel: Int = ZERO,
    val hardwareVersion: Int = ZERO,
    val firmwareVersion: String = "",
    private val sensorFeatures: Int = ZERO
) : MessageResponse() {

    companion object {
        const val ZERO = 0
        const val SENSOR_MODEL_BUS_UNCONNECTED = 0xFF
    }

    var active = Active.INACTIVE
        private set

    /**
     * Unknown raw status numbers map to UNDEFINED rather than throwing.
     */
    enum class Status(val value: Int) {
        UNCONNECTED_UNCONFIGURED(0), CONNECTED_UNCONFIGURED(1), UNCONNECTED_CONFIGURED(2), CONNECTED_CONFIGURED(3), UNDEFINED(-1);

        companion object {
            fun fromValue(value: Int): Status {
                return Status.values().find { value == it.value } ?: UNDEFINED
            }
        }
    }

    enum class SensorFeature(val value: Int) {
        BUS_MOTION_SENSOR(1),
        BUS_AMBIENT_LIGHT_SENSOR(1.shl(1)),
        CC_IN_MOTION_SENSOR(1.shl(2));
    }

    /**
     * Works as two bits: bit 0 means bus and bit 1 means CC-in, so ACTIVE (3) covers both.
     */
    enum class Active(val value: Int) {
        INACTIVE(0),
        BUS_ONLY(1),
        CC_IN_ONLY(2),
        ACTIVE(3);

        fun isBusActive(): Boolean {
            return value == BUS_ONLY.value || value == ACTIVE.value
        }

        fun isCCInActive(): Boolean {
            return value == CC_IN_ONLY.value || value == ACTIVE.value
        }

        companion object {
            /**
             * Values outside 0 to 3, such as 4, fall back to INACTIVE.
             */
            fun fromValue(value: Int): Active {
                return Active.values().find { value == it.value } ?: INACTIVE
            }
        }
    }

    /**
     * Tests each bit on its own. For example, a mask of 5 yields BUS_MOTION_SENSOR and then
     * CC_IN_MOTION_SENSOR, in declaration order.
     */
    fun getSensorFeatures(): List<SensorFeature> {
        val features = mutableListOf<SensorFeature>()
        if (sensorFeatures.and(SensorFeature.BUS_MOTION_SENSOR.value) != ZERO) {
            features.add(SensorFeature.BUS_MOTION_SENSOR)
        }
        if (sensorFeatures.and(SensorFeature.BUS_AMBIENT_LIGHT_SENSOR.value) != ZERO) {
            features.add(SensorFeature.BUS_AMBIENT_LIGHT_SENSOR)
        }
        if (sensorFeatures.and(SensorFeature.CC_IN_MOTION_SENSOR.value) != ZERO) {
            features.add(SensorFeature.CC_IN_MOTION_SENSOR)
        }
        return features
    }

    /**
     * Returns null when the bus side is not active, so callers can tell an inactive bus apart from
     * an active bus with no bus features.
     */
    fun hasBusConnected(): Boolean? {
        return if (active.isBusActive()) hasSensorFeatureBus() else null
    }

    fun hasCCInConnected(): Boolean {
        return active.isCCInActive() && hasSensorFeatureCCIn()
    }

    /**
     * The combined mask is 1 + 2 = 3, so either bus motion or bus ambient light is enough to
     * return true.
     */
    fun hasSensorFeatureBus(): Boolean {
        return sensorFeatures.and(SensorFeature.BUS_MOTION_SENSOR.value + SensorFeature.BUS_AMBIENT_LIGHT_SENSOR.value) != 0
    }

    fun hasSensorFeatureCCIn(): Boolean {
        return sensorFeatures.and(SensorFeature.CC_IN_MOTION_SENSOR.value) != 0
    }

    fun setActive(value: Int) {
        active = Active.fromValue(value)
    }

    fun getStatusType(): Status {
        return Status.fromValue(status)
    }
}
