/*
 * Callback that receives the acknowledgement and its response code when a schedule update
 * finishes.
 */
package com.alvafen.app.ble.gateway.csr

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

interface ScheduleProcessCallback {
    fun onUpdateCompleted(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode)
}
