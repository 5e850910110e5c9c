/*
 * Callback for message responses and a total configuration count.
 */
package com.alvafen.app.common

interface MMSensorProgressListener {

    fun onMesssageResponse(zigbee: Boolean)

    fun getAllConfigurationLenght(): Int
}
