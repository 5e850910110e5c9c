/*
 * Models a sensor read as reading, succeeded with an optional model, or failed.
 */
package com.alvafen.app.device.details

sealed class SensorReadStatus {
    class SensorStatusReading() : SensorReadStatus()
    class SensorStatusSuccess(val model: Int?) : SensorReadStatus()
    class SensorStatusFailed() : SensorReadStatus()
}
