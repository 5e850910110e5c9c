/*
 * Stateless singleton callback that only logs the outcome of a firmware version query made after
 * claiming, under the view model's log tag.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger

object GetCurrentFirmwareVersionAfterClaimCallback : MessageResponseCallback<MessageResponse> {
    override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode) {
        // The response is logged only when it is non-null, while the code below is logged every
        // time.
        response?.let {
            AviOnLogger.d(AddNewDeviceFragmentViewModel.TAG, "getCurrentFirmwareVersionAfterClaim result ${it.toString()}")
        }

        AviOnLogger.d(AddNewDeviceFragmentViewModel.TAG, "getCurrentFirmwareVersionAfterClaim code ${code.toString()}")
    }
}
