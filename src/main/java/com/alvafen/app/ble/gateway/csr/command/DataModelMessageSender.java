/*
 * Builds the outgoing form of a CSR message and picks its route on each send from the BLE
 * service's current bridge logic. NODE and SAFE logic repack the body into fixed fields, add the
 * session's passphrase, sequence, source and ttl, and hand the result to the advertiser. Any other
 * logic passes the whole body and the target id to CloudDataSender, flagging data-stream messages.
 * Sending is marked to run on the UI thread.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.google.common.primitives.Shorts;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.nodeble.AdvertiserComponent;
import com.alvafen.nodeble.MessageData;
import com.alvafen.util.DataUtils;
import com.alvafen.util.FirebaseCustomKeys;
import com.calterex.csrmesh2.CloudDataSender;

import java.nio.ByteBuffer;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Sends messages over GATT or as advertisements, depending on the current bridge logic.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DataModelMessageSender implements MessageSender {

    private static final String TAG = DataModelMessageSender.class.getSimpleName();

    @Bean
    protected AviOnSession aviOnSession;

    @App
    protected AviOnApplication context;

    protected AdvertiserComponent advertiserComponent = new AdvertiserComponent();

    /**
     * The body must be at least ten bytes long. Bytes 0, 1 and 4 become single fields, bytes 2 and
     * 3 the node, and bytes 5 to 9 the payload. The target id is cast to short, which keeps only
     * its low 16 bits, so 0x16001 becomes 0x6001. An unauthenticated session gets an empty
     * passphrase.
     */
    private MessageData csrMessageToDataMessage(CSRMessage csrMessage) {
        byte[] node = ByteBuffer.allocate(2).array();
        byte[] payload = ByteBuffer.allocate(5).array();

        node[0] = csrMessage.getBody()[2];
        node[1] = csrMessage.getBody()[3];

        payload[0] = csrMessage.getBody()[5];
        payload[1] = csrMessage.getBody()[6];
        payload[2] = csrMessage.getBody()[7];
        payload[3] = csrMessage.getBody()[8];
        payload[4] = csrMessage.getBody()[9];

        MessageData messageData;
        messageData =
                new MessageData(
                        Shorts.toByteArray((short) csrMessage.getTargetId()),
                        csrMessage.getBody()[0],
                        csrMessage.getBody()[1],
                        node,
                        csrMessage.getBody()[4],
                        payload,
                        aviOnSession.isAuthenticated() ? aviOnSession.getCurrentLocation().getPassphrase() : "",
                        aviOnSession.getSequence(),
                        aviOnSession.getSource(),
                        aviOnSession.getTtl(),
                        MessageData.Type.COMMAND,
                        0);

        return messageData;
    }

    public AdvertiserComponent getAdvertiserComponent() {
        return advertiserComponent;
    }

    /**
     * The advertiser is initialized with the application after injection, so it is ready before
     * the first send.
     */
    @AfterInject
    protected void init() {
        advertiserComponent.initialize(context);
    }

    @Override
    @UiThread
    public void send(CSRMessage message) {

        // The target id is recorded as a crash-report custom key before the send is attempted.
        FirebaseCustomKeys.setDeviceID(message.getTargetId());

        BLEBridge.LogicType logic = context.getBLEService().getCurrentBLEBridgeLogic();

        // Any logic other than NODE or SAFE, including null, takes the cloud path.
        if (BLEBridge.LogicType.NODE.equals(logic) || BLEBridge.LogicType.SAFE.equals(logic)) {
            AviOnLogger.i(TAG,"Send message NODE to device "
                    + message.getTargetId() + ": " + DataUtils.bytesToHex(message.getBody()));
            advertiserComponent.advertiseMessage(csrMessageToDataMessage(message));
        } else {
            AviOnLogger.i(TAG,"Send message GATT to device "
                    + message.getTargetId() + ": " + DataUtils.bytesToHex(message.getBody()));
            // The target id is narrowed to int. The final flag is true only for
            // CSRDataStreamMessage instances.
            CloudDataSender.sendData((int)message.getTargetId(), message.getBody(),
                    message instanceof CSRDataStreamMessage);
        }
    }
}
