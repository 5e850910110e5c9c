/*
 * Queues outgoing mesh commands, sends them through the injected sender, and matches incoming
 * device packets back to them. Messages that expect an acknowledgement wait in a list and go out
 * one at a time. The running flag marks one in flight, and a main-looper timeout retries it or
 * fails it. A matching response or a final timeout removes it and sends the head of the list next.
 * Messages that expect no acknowledgement go out at once, while multi-packet streams are kept per
 * device key until they are completed or cancelled.
 */
package com.alvafen.app.ble.gateway.csr.command;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.gateway.csr.command.parser.AcknowledgeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.AssociatedSensorResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ConfigurationMessageResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.CountResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.DataStreamResponse;
import com.alvafen.app.ble.gateway.csr.command.parser.FadeTimeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.FirmwareVersionResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.LuxValueResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.PingResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.RabIpResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.RabStatusResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.RawResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadColorResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadDateResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadDimResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadTableResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadTimeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WakeUpPushResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WifiScanResponseParser;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AssociatedSensorBLEResponseEvent;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.util.DataUtils;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeBackground;

/**
 * One shared instance. The underscore subclass supplies the session and sender and moves the
 * annotated methods onto background threads.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CSRMessageManager {

    private static final String TAG = CSRMessageManager.class.getSimpleName();

    @Bean
    protected AviOnSession session;

    @Bean
    protected DataModelMessageSender messageSender;

    /**
     * Acknowledged messages awaiting a reply, in queue order. Membership is tested with contains,
     * so equal messages are not queued twice, and entries leave only through proccessMessage.
     */
    private List<CSRMessage> messages = Lists.newArrayList();

    /**
     * Partial responses keyed by device id. A packet with index 0 creates an entry, and completion
     * or cancel drops it.
     */
    private Map<Long, DataStreamResponse> dataStreamResponses = Maps.newHashMap();

    /**
     * True from the moment an acknowledged message is sent until it is finished. While it is set,
     * newly queued messages wait instead of being sent.
     */
    private boolean running = false;

    /**
     * A single handle, so at most one timeout is pending across all queued messages.
     */
    private TimeoutHandle timeout = new TimeoutHandle();

    private EventManager eventManager = new EventManager();

    /**
     * Scheduling a new timeout always cancels the old one first, so only the most recently sent
     * message can time out.
     */
    private class TimeoutHandle {
        private CSRMessage message;

        /**
         * Timeouts fire on the main thread and then enter the synchronized messageTimeout.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable;

        public void cancel() {
            // The null check lets cancel be called when nothing is scheduled.
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                runnable = null;
            }
        }

        public void execute(CSRMessage message) {
            cancel();
            this.message = message;
            // The callback reads the message field when it runs. Because execute cancelled any
            // earlier callback first, that field still holds the message this callback was
            // scheduled for.
            runnable = () -> {
                AviOnLogger.i(TAG, "TimeoutHandle message timeout on " + this.message.timeout);
                CSRMessageManager.this.messageTimeout(this.message);
            };
            // postDelayed takes the message's own timeout in milliseconds.
            handler.postDelayed(runnable, message.getTimeout());
            AviOnLogger.i(TAG, "TimeoutHandle msg configured timeout is: " + this.message.getTimeout());
        }
    }

    /**
     * This runs on the same serial DATASTREAM queue as receiveDataStream, so completion is handled
     * after any packets already queued for that device.
     */
    @Background(serial = "DATASTREAM")
    public void dataStreamCompleted(long key) {
        DataStreamResponse dataStream = dataStreamResponses.get(key);
        if (dataStream != null) {
            AviOnLogger.i(TAG, "dataStreamCompleted from device: " + key + " data " + dataStream.toString());
            dataStream.dataStreamCompleted();
        }
        // The entry is removed whether or not it existed, so the next index-0 packet starts a
        // fresh stream.
        dataStreamResponses.remove(key);
    }

    public boolean existDataStream(long key) {
        return dataStreamResponses.containsKey(key);
    }

    public void cancelDataStream(long key) {
        this.dataStreamResponses.remove(key);
    }

    /**
     * The call is ignored when nothing is in flight or the message already left the queue, for
     * example when its reply was processed just before the timer fired. Otherwise the message is
     * retried while it still allows retries, and is failed with FAIL after that.
     */
    private synchronized void messageTimeout(CSRMessage message) {
        if (!running || !messages.contains(message)) {
            return;
        }
        if (message.shouldRetry()) {
            AviOnLogger.i(TAG, "messageTimeout shouldRetry");
            // The counter is decremented before resending, so a message that allows two retries is
            // sent three times in total before it fails.
            message.decrementRetryCounter();
            retry(message);
        } else {
            AviOnLogger.i(TAG, "messageTimeout processMessage");
            proccessMessage(message, null);
        }
    }

    /**
     * Finishes a message: it is removed, either the parser or a FAIL result is reported, and the
     * next queued message starts. running must be cleared before sendNextMessage is called, or
     * sendMessage would only see a busy queue and send nothing.
     */
    private void proccessMessage(CSRMessage message, ResponseParser response) {
        running = false;
        AviOnLogger.i(TAG, "proccessMessage remove message key: " + message.getKey());
        messages.remove(message);

        AviOnLogger.i(TAG, "processResponse() list size after remove: " + messages.size());

        if (response != null) {
            response.notifyMessage(message);
        } else {
            message.onMessageEnd(null, MessageResponseCode.FAIL);
        }
        sendNextMessage();
    }

    /**
     * running stays true here. The same message is sent again and its timer restarts with the full
     * timeout.
     */
    private void retry(CSRMessage message) {
        AviOnLogger.i(TAG, "Retry send to device " + message.getTargetId() + ": " + DataUtils.bytesToHex(message.getBody()) + " attempt " + message.getRetryAttempts());
        getMessageSender().send(message);
        timeout.execute(message);
    }

    /**
     * Null is ignored. A message without acknowledgement skips the queue and the timeout entirely.
     * An acknowledged message is queued and sent only when nothing is in flight. For example, if A
     * is in flight and B arrives, B waits until A is answered or fails.
     */
    private synchronized void sendMessage(CSRMessage message) {
        if (message == null) {
            return;
        }
        if (message.isAcknowledge()) {
            // When sendNextMessage passes the head back in, it is already queued, so it is sent
            // without being added a second time.
            if (!messages.contains(message)) {
                AviOnLogger.i(TAG, "message added to ACK message list, key ACK-KEY: " + message.getKey() + " verb: " + message.getVerb());
                messages.add(message);

                AviOnLogger.i(TAG, "processResponse() list size after adding...: " + messages.size());
            }

            if (!running) {
                running = true;
                getMessageSender().send(message);
                timeout.execute(message);
            }
        } else {
            getMessageSender().send(message);
        }
    }

    private void sendNextMessage() {
        if (!messages.isEmpty()) {
            sendMessage(Iterables.getFirst(messages, null));
        }
    }

    /**
     * A raw event is posted only for a positive key and a non-empty packet, stamped with the
     * current time.
     */
    protected void notifyNewBLEEventFromItem(long key, byte[] bytes) {
        if (key > 0 && bytes.length > 0) {
            AviOnLogger.i(TAG, "notifyNewBLEEventFromItem: " + key);
            eventManager.post(new AviOnBleDataEvent(key, bytes, DateUtils.get().now()));
        }
    }

    /**
     * Packet 0 builds the parser through createResponse and stores it, replacing any earlier
     * stream for that key. Later packets are appended to the stored parser, and packets for a key
     * with no stream are dropped. Only packet 0 goes through createResponse, so only packet 0 is
     * posted as a raw event.
     */
    @SupposeBackground
    public void processPartialResponse(long key, byte[] bytes, int index) {
        AviOnLogger.i(TAG, "Receive data from device " + key + ": " + DataUtils.bytesToHex(bytes));
        try {
            DataStreamResponse response = null;
            if (index == 0) {
                // If packet 0 yields a parser that is not a stream, the cast throws. The exception
                // is caught below, and nothing is stored.
                response = (DataStreamResponse) createResponse(key, bytes);

                if (response == null) {
                    AviOnLogger.i(TAG, "Receive unknown response for device " + key);
                    return;
                }
                this.dataStreamResponses.put(key, response);
            } else {
                response = this.dataStreamResponses.get(key);
                if( response != null)
                    response.appendNewData(bytes, index);
            }
            // After every packet that reaches a parser, the parser itself decides whether it has
            // enough data to notify.
            if( response != null)
                response.notifyIfNeed();
        } catch (ClassCastException e) {
            AviOnLogger.i(TAG, "ClassCastException " + e.getLocalizedMessage());
        }
    }

    /**
     * Matches a complete packet to a queued message by the parser's key, under the same lock as
     * sending and timeouts. The first queued message with an equal key is the only one considered.
     */
    @SupposeBackground
    public synchronized void processResponse(long key, byte[] bytes) {
        AviOnLogger.i(TAG, "Receive data from device " + key + ": " + DataUtils.bytesToHex(bytes));
        ResponseParser response = createResponse(key, bytes);

        if (response == null) {
            AviOnLogger.i(TAG, "Receive unknown response for device " + key);
            return;
        }

        long k = response.getKey();

        AviOnLogger.i(TAG, "processResponse() key ACK-KEY: " + k + " list size: " + messages.size());

        // The search runs on a copy, and the queue itself changes only in proccessMessage.
        List<CSRMessage> messageList = Lists.newArrayList(messages);
        for (CSRMessage m: messageList) {
            AviOnLogger.i(TAG, "--- ACK message list key: " + m.getKey());
        }

        Optional<CSRMessage> message = Iterables.tryFind(messageList, m -> m != null && k == m.getKey());

        boolean isAckMessage = false;
        if(message.isPresent())
            isAckMessage = message.get().isAcknowledge();

        AviOnLogger.i(TAG, "shouldValidateExistence " + response.shouldValidateExistence() + " isAckMessage " + isAckMessage);

        // A parser that skips the existence check still goes through the queue when its key
        // matches an acknowledged message, so that message is finished instead of timing out.
        if (!response.shouldValidateExistence() && !isAckMessage) {
            Log.d(TAG, "Call notifyMessage() without shouldValidateExistence()");

            response.notifyMessage();
        } else if (message.isPresent() && message.get().processResponse(key)) {
            // The timer is cancelled before proccessMessage runs. proccessMessage may send the
            // next message and schedule its timeout, which a later cancel would wipe out.
            timeout.cancel();
            proccessMessage(message.get(), response);
        } else if (message.isPresent()) {
            AviOnLogger.i(TAG, "message.isPresent() but not processResponse(deviceId) " + key);
        } else {
            AviOnLogger.i(TAG, "message.isPresent() FALSE");
        }
    }

    /**
     * The bytes are converted to hex only for the log, and the raw bytes are what get parsed.
     */
    @Background(serial = "DATASTREAM")
    public void receiveDataStream(long key, int index, byte[] hex) {
        String hexString = DataUtils.bytesToHex(hex);
        Log.d(TAG, "Device " + key + " package " + index + " data " + hexString);
        processPartialResponse(key, hex, index);
    }

    /**
     * Every packet is first posted as a raw event. Byte 0 selects the verb and byte 1 the noun.
     * Returns null for a packet shorter than two bytes or for a PUSH noun with no parser here.
     */
    private ResponseParser createResponse(long deviceId, byte[] response) {
        // The raw event goes out before any parsing. A one-byte packet is therefore still posted
        // even though no parser is returned.
        notifyNewBLEEventFromItem(deviceId, response);

        ResponseParser r = null;
        if (response.length > 1) {
            Verb verb = Verb.Companion.fromCode(response[0]);
            Noun noun = Noun.Companion.fromCode(response[1]);

            switch (verb) {
                case PUSH: {
                    // Push responses are dispatched by the noun's ordinal
                    switch (noun.ordinal()) {
                        // These cases depend on the declaration order of Noun constants, so adding
                        // or reordering constants changes which parser a PUSH packet gets.
                        case 0: {
                            r = new ReadDimResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case 10: {
                            r = new ReadColorResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case 9: {
                            r = new WakeUpPushResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case 22: {
                            r = new FirmwareVersionResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case 12: {
                            r = new WifiScanResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case 15: {
                            r = new RabStatusResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case 34: {
                            AssociatedSensorResponseParser associatedSensorResponseParser = new AssociatedSensorResponseParser(deviceId, verb, noun, response);
                            r = associatedSensorResponseParser;
                            // The sensor event is posted while parsing, before any queue matching,
                            // so it goes out even when no message matches the packet.
                            eventManager.post(new AssociatedSensorBLEResponseEvent(associatedSensorResponseParser.getAssociatedSensorResponse()));
                            break;
                        }
                    }
                    break;
                }
                // COUNT and PING choose their parser without looking at the noun.
                case COUNT: {
                    r = new CountResponseParser(deviceId, verb, noun, response);
                    break;
                }
                case PING: {
                    r = new PingResponseParser(deviceId, verb, noun, response);
                    break;
                }
                case READ: {
                    // Any READ noun not listed falls to RawResponseParser, so a READ packet of two
                    // or more bytes always yields a parser.
                    switch (noun) {
                        case DIMMING: {
                            r = new ReadDimResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case DATE: {
                            r = new ReadDateResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case TIME: {
                            r = new ReadTimeResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case FADE_TIME: {
                            r = new FadeTimeResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case COLOR: {
                            r = new ReadColorResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case ASSOCIATED_WIFI_NETWORK_STATUS: {
                            r = new RabStatusResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case RAB_IP: {
                            r = new RabIpResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case SCHEDULE_2: {
                            r = new ReadTableResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case SCENES: {
                            r = new ReadTableResponseParser(deviceId, verb, noun, response);
                            break;
                        }

                        case ASSOCIATION_2: {
                            r = new ReadTableResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case CONFIG: {
                            r = new ConfigurationMessageResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case AVION_SENSOR: {
                            r = new AssociatedSensorResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        case LUX_VALUE: {
                            r = new LuxValueResponseParser(deviceId, verb, noun, response);
                            break;
                        }
                        default:
                            r = new RawResponseParser(deviceId, verb, noun, response);
                            break;
                    }
                    break;
                }
                // Every verb not handled above is treated as an acknowledgement.
                default: {
                    r = new AcknowledgeResponseParser(deviceId, verb, noun, response);
                }
            }
        }
        return r;
    }

    public MessageSender getMessageSender() {
        return messageSender;
    }

    /**
     * This needs an authenticated session with a current location. Target 0 is sent with no item,
     * and any other id must be found in the location. Otherwise nothing is sent and the completion
     * is never called.
     */
    public void sendRaw(Verb cmd, Noun noun, long targetId, MessageResponseCallback completion, byte... args) {
        if (session.isAuthenticated() && session.getCurrentLocation() != null) {
            Optional<Item> item = session.getCurrentLocation().findItem(targetId);
            if (targetId == 0 || item.isPresent()) {
                sendMessage(CSRMessage.createRawMessage((item.isPresent())? item.get(): null, completion, args));
            }
        }
    }

    public void send(Verb verb, Noun noun, long targetId, byte... args) {
        send(verb, noun, targetId, null, args);
    }

    /**
     * Ids from 0x6001 to 0x7fff become a Group without any lookup. Id 0 is sent with no item, and
     * other ids must exist in the current location. For example, 0x6005 is sent even if it is not
     * in the location, while an unknown id such as 42 is silently dropped and its callback never
     * runs.
     */
    public void send(Verb cmd, Noun noun, long targetId, MessageResponseCallback completion, byte... args) {
        if (session.isAuthenticated() && session.getCurrentLocation() != null) {
            Optional<? extends Item> item;
            if (targetId >= 0x6001 && targetId <= 0x7fff) {
                item = Optional.of(new Group(targetId));
            } else {
                item = session.getCurrentLocation().findItem(targetId);
            }
            if (targetId == 0 || item.isPresent()) {
                sendMessage(CSRMessageFactory.create(cmd, noun, (item.isPresent())? item.get(): null, args, completion));
            }
        }
    }
}
