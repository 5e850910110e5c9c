/*
 * Root of an acknowledgement chain that configures one controller a message at a time, holding the
 * view model and controller each later link reaches through its constructor references. Each end
 * of a message triggers the next send, from time2 through ALS control time, before claiming
 * resumes.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.Controller

class SendTime2Callback(
    val viewModel: AddNewDeviceFragmentViewModel,
    val controller: Controller
) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Time2 is 0 hours, 2 minutes, 0 seconds.
        val (hour, minutes, seconds) = Triple(0, 2, 0)

        // Passing this makes the sensitivity step the next link and the root of every later path.
        viewModel.mmsensorMessagingHelper.sendTime2(
            controller = controller,
            hours = hour,
            minutes = minutes,
            seconds = seconds,
            SendSensitivityCallback(this)
        )
    }
}
