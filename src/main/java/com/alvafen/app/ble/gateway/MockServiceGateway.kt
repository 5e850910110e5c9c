/*
 * Singleton gateway that overrides CSRMeshServiceGateway so sensor calls return fixed successful
 * results after a 100 ms sleep. Turning enabled on or off starts or closes the services. Every
 * fabricated reply uses mockedPushSender as its sender id.
 */
package com.alvafen.app.ble.gateway

import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.AssociatedSensorResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.utilities.misc.ThreadUtils
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class MockServiceGateway : CSRMeshServiceGateway() {

    /**
     * The setter runs close() or initializeServices() before it stores the field, so those calls
     * still see the previous value of enabled.
     */
    open var enabled = false
        set(value) {
            when (value) {
                false -> close()
                else -> initializeServices()
            }
            field = value
        }

    val mockedPushSender = 38511L

    /**
     * Empty override, so the parent's afterInject work never runs for this bean.
     */
    override fun afterInject() {}

    override fun checkAssociatedSensors() {
        // Blocks the caller for 100 ms, then passes a push frame to messageManager on another
        // thread; its first two bytes match Verb.PUSH (0x0B) and Noun.AVION_SENSOR (0x5B).
        ThreadUtils.sleepInMillis(100L)
        ThreadUtils.execute(Runnable {
            messageManager.processResponse(
                mockedPushSender, byteArrayOf(0x0B.toByte(), 0x5B, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00))
        })
    }

    override fun checkAvionSensorStatus(id: Long, callback: MessageResponseCallback<AssociatedSensorResponse>?) {
        ThreadUtils.sleepInMillis(100L)
        // The `!!` throws NullPointerException for a null callback; otherwise the reply is
        // CONNECTED_CONFIGURED with version "0.0.0".
        callback!!.onMessageEnd(AssociatedSensorResponse(mockedPushSender, AssociatedSensorResponse.Status.CONNECTED_CONFIGURED.value, 0, 0, "0.0.0", 0), MessageResponseCode.SUCCESS)
    }

    override fun deleteAllAssociations(id: Long, callback: MessageResponseCallback<AcknowledgeMessageResponse>?) {
        ThreadUtils.sleepInMillis(100L)
        super.deleteAllAssociations(id, callback)
        // After the parent call returns, a non-null callback is also given a SUCCESS
        // acknowledgement from here.
        callback?.onMessageEnd(AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), AcknowledgeMessageResponse(MessageResponseCode.SUCCESS).code)
    }

    private val acknowledgeMessageResponse = AcknowledgeMessageResponse(MessageResponseCode.SUCCESS)

}
