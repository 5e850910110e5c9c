/*
 * Pushes sunrise/sunset configurations to devices over BLE one message at a time, starting each
 * next send from the previous message's callback. The public entry walks a set of operable items.
 * For each item, the sun configurations of its location are sent in list order with a flag saying
 * whether the item uses version 1 schedules. At both levels an iterator is the shared cursor, and
 * an AcknowledgeMessageResponse carries the result forward, with failIds merged into each newer
 * reply. When an iterator runs out, the last accumulated response goes to the caller's callback.
 */
package com.alvafen.app.device.schedule

import com.alvafen.app.AviOnApplication
import com.alvafen.app.LocationService.SunConfiguration
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.OperableItem
import org.androidannotations.annotations.App
import org.androidannotations.annotations.EBean

@EBean
open class SunConfigurationHelper {
    @App
    protected lateinit var application: AviOnApplication
    private val TAG = SunConfigurationHelper::class.java.simpleName
    /**
     * Sends one configuration per call and recurses from its callback, so the next configuration
     * goes out only after the device answers the previous one; an exhausted iterator ends the
     * chain with the accumulated response.
     */
    private fun processSunConfigurationForOperableItem(deviceId:Long, isV1: Boolean, iterator : Iterator<SunConfiguration>, resultResponse: AcknowledgeMessageResponse, responseCallback: MessageResponseCallback<AcknowledgeMessageResponse>){
        if(iterator.hasNext()) {
            val sunConfiguration = iterator.next()
            AviOnLogger.i(TAG, "processSunConfigurationForOperableItem month: ${sunConfiguration.month}")

            val bleCallback = object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse, msgResponseCode: MessageResponseCode) {
                    // Unions failures: if the accumulated response has failIds {5} and this reply
                    // has {7}, the reply becomes the new accumulator with {5, 7}.
                    acknowledgeMessageResponse.failIds = (acknowledgeMessageResponse.failIds + resultResponse.failIds).toMutableSet()
                    processSunConfigurationForOperableItem(deviceId,isV1, iterator,  acknowledgeMessageResponse, responseCallback)
                }
            }
            application.getBLEService().insertCurrentSunriseSunset(deviceId, sunConfiguration, isV1, bleCallback )
        }else{
            // The code reported is that of the last reply received, or SUCCESS when nothing was
            // sent; only failIds are combined across replies, and msgResponseCode is ignored.
            responseCallback.onMessageEnd(resultResponse, resultResponse.code)
        }
    }

    /**
     * Item-level counterpart of the configuration loop: the next item starts only after every
     * configuration of the current one has been answered.
     */
    private fun processSunConfigurationForOperableItemList(iterator : Iterator<OperableItem>, resultResponse: AcknowledgeMessageResponse, responseCallback: MessageResponseCallback<AcknowledgeMessageResponse>){
        if(iterator.hasNext()) {
            val operableItem = iterator.next()
            AviOnLogger.i(TAG, "processSunConfigurationForOperableItemList item: ${operableItem.name}")
            val location = operableItem.location
            val bleCallback = object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse, msgResponseCode: MessageResponseCode) {
                    acknowledgeMessageResponse.failIds = (acknowledgeMessageResponse.failIds + resultResponse.failIds).toMutableSet()
                    processSunConfigurationForOperableItemList(iterator,  acknowledgeMessageResponse, responseCallback)
                }
            }
            // An item that does not use V2 schedules is sent with isV1 set to true.
            configureSunriseSunsetForAllMonths(valuesSunConfiguration = location.sunriseSunset, deviceId = operableItem.aviId, operableItem.usesSchedulesV2().not(), responseCallback = bleCallback )
        }else{
            responseCallback.onMessageEnd(resultResponse, resultResponse.code)
        }
    }

    /**
     * A null or empty list still completes by reporting a fresh SUCCESS response at once, so the
     * item loop keeps moving.
     */
    private fun configureSunriseSunsetForAllMonths(valuesSunConfiguration: List<SunConfiguration>?,
                                                   deviceId: Long, isV1: Boolean, responseCallback: MessageResponseCallback<AcknowledgeMessageResponse>){
        val resultResponse = AcknowledgeMessageResponse(MessageResponseCode.SUCCESS)
        if (valuesSunConfiguration != null && valuesSunConfiguration.isNotEmpty()) {
            AviOnLogger.i(TAG, "configureSunriseSunsetForAllMonths sunConfigurationList qty: ${valuesSunConfiguration.size}")
            processSunConfigurationForOperableItem(deviceId, isV1, valuesSunConfiguration.iterator(), resultResponse, responseCallback )
        }else{
            responseCallback.onMessageEnd(resultResponse, resultResponse.code)
        }
    }

    /**
     * Public entry point; a null or empty set calls back at once with a new SUCCESS response and
     * sends no BLE message.
     */
    fun configureSunriseSunsetForAllMonths(items: Set<OperableItem>?,
                                                   callback: MessageResponseCallback<AcknowledgeMessageResponse>){
        val resultResponse = AcknowledgeMessageResponse(MessageResponseCode.SUCCESS)
        if (items != null && items.isNotEmpty()) {
            AviOnLogger.i(TAG, "configureSunriseSunsetForAllMonths items qty: ${items.size}")
            processSunConfigurationForOperableItemList(items.iterator(), resultResponse, callback )
        }else{
            callback.onMessageEnd(resultResponse, resultResponse.code)
        }

    }
}
