/*
 * Singleton callback that only logs whether a BLE candlelight-enable message succeeded; it ignores
 * the response body and takes the outcome from code.isSuccess.
 */
package com.alvafen.app.settings.viewmodel

import android.util.Log
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

/**
 * Log the result of enabling candlelight
 */
object CandlelightStatusChangeCallback : MessageResponseCallback<MessageResponse> {
    override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode) {
        // Writes a debug-level log only, so a failure raises nothing and the caller gets no result
        // back.
        Log.d(
            "BLE: Enable candlelight",
            if (code.isSuccess) "Candlelight active OK" else "Candlelight error"
        )
    }
}
