/*
 * Serializable holder for a sensor's MAC string, its firmware strings and its controller type.
 */
package com.alvafen.app.common

import java.io.Serializable

class SensorData(
        val macAddressString: String,
        val firmwares: Array<String>,
        val controllerType: String
) : Serializable
