/*
 * Builds the byte body of one mesh command and tracks its delivery state. The main constructor
 * puts a five-byte header (verb code, noun code, two target bytes, message id) in front of the
 * caller's bytes, while the raw constructor takes a body whose header is already in place. Both
 * pad the result through the overridable padRightWithZeroes. configureTarget records which device
 * ids must answer, processResponse removes them as replies arrive, and the retry counter and
 * timeout govern resends.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.gateway.csr.MessageIDGenerator;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class CSRMessage {

    private static int DATA_BLOCK_MAX_BYTES = 10;
    private static int DEFAULT_MESSAGE_TIMEOUT = 2000;
    private static int MAX_RETRY_NUMBER = 1;

    private Verb verb;
    private Noun noun;
    private byte[] payload;
    private MessageResponseCallback callback;
    protected int retryCount;
    protected int timeout;
    private int retryAttempts;

    private byte[] body;
    private int messageId;
    private long targetId;
    /**
     * Devices still expected to reply; processResponse removes them one at a time.
     */
    private List<Long> devicesId;
    private long key;
    /**
     * True only when a callback was supplied; it decides whether a real message id is drawn.
     */
    private boolean acknowledge;

    public CSRMessage(Verb verb, Noun noun, Item targetItem, byte[] value) {
        this(verb, noun, targetItem, value, null);
    }

    /**
     * A group target expects replies from every member device. A scene expects replies from every
     * member, with group members expanded into their devices. Any other item counts as a single
     * device. Groups and scenes put their id, narrowed to a short, into the two target bytes; a
     * single device or a null target leaves two zero bytes.
     */
    private byte[] configureTarget(Item targetItem) {
        byte[] targetBytes = ByteBuffer.allocate(2).array();
        targetId = 0L;
        devicesId = Lists.newArrayList();
        if (targetItem != null) {
            if (Item.Tag.GROUP.equals(targetItem.getTypeTag())) {
                Group group = (Group) targetItem;
                targetId = 0L;
                devicesId = Lists.newArrayList(group.devicesId());
                short id = (short) targetItem.getAviId();
                targetBytes = Shorts.toByteArray(id);
            } else if (Item.Tag.SCENE.equals(targetItem.getTypeTag())) {
                Scene scene = (Scene) targetItem;
                targetId = 0L;
                devicesId = Lists.newArrayList();
                for (SceneMember sceneMember : scene.getMembers()) {
                    if (Item.Tag.GROUP.equals(sceneMember.getOperableItem().getTypeTag())) {
                        devicesId.addAll(((Group) sceneMember.getOperableItem()).devicesId());
                    } else {
                        devicesId.add(sceneMember.getOperableItemAviId());
                    }
                }
                short id = (short) targetItem.getAviId();
                targetBytes = Shorts.toByteArray(id);
            } else {
                targetId = targetItem.getAviId();
                devicesId = Lists.newArrayList(new Long[] { targetItem.getAviId() });
            }
        }
        return targetBytes;
    }

    public static CSRMessage createRawMessage(Item targetItem, MessageResponseCallback callback,
        byte[] payload) {
        return new CSRMessage(targetItem, payload, callback);
    }

    /**
     * Packs verb code, noun code and message id into one lookup key; for example, verb 1, noun 2
     * and id 3 give 65536 + 512 + 3 = 66051.
     */
    public static long generateKey(Verb verb, Noun noun, int messageId) {
        return (long) (verb.getCode() << 16) + (noun.getCode() << 8) + messageId;
    }

    private int generateMessageId() {
        int messageId = 0;
        if (acknowledge) {
            messageId = (int) MessageIDGenerator.getInstance().get();
        }
        return messageId;
    }

    /**
     * Resets retries to 1 and the timeout to 2000 ms, so subclasses that need other values must
     * set them after this runs.
     */
    protected void configureMessage(Verb verb, Noun noun, int messageId, byte[] payload,
        MessageResponseCallback callback) {
        this.verb = verb;
        this.noun = noun;
        this.payload = payload;
        this.callback = callback;

        this.retryCount = MAX_RETRY_NUMBER;
        this.retryAttempts = 0;
        this.timeout = DEFAULT_MESSAGE_TIMEOUT;

        this.messageId = messageId;
        this.key = CSRMessage.generateKey(verb, noun, messageId);
    }

    /**
     * Each retry doubles the wait, so a default message waits 2000 ms, then 4000 ms on its one
     * retry.
     */
    public void decrementRetryCounter() {
        this.retryCount--;
        this.retryAttempts++;
        this.timeout = timeout * 2;
    }

    public byte[] getBody() {
        return body;
    }

    public long getKey() {
        return key;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public long getTargetId() {
        return targetId;
    }

    public int getTimeout() {
        return timeout;
    }

    public Verb getVerb() {
        return verb;
    }

    public boolean isAcknowledge() {
        return acknowledge;
    }

    public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
        if (callback != null) {
            callback.onMessageEnd(messageResponse, messageResponseCode);
        }
    }

    /**
     * Bodies are cut or zero-filled to exactly 10 bytes; for example, an 8-byte body gains two
     * zeros.
     */
    protected byte[] padRightWithZeroes(byte[] payload) {
        return Arrays.copyOf(payload, CSRMessage.DATA_BLOCK_MAX_BYTES);
    }

    /**
     * Returns true once every expected device has answered. An id that is not in the list, such as
     * a repeated reply, removes nothing.
     */
    public boolean processResponse(Long deviceId) {
        devicesId.remove(deviceId);
        return devicesId.isEmpty();
    }

    public boolean shouldRetry() {
        return retryCount > 0;
    }

    public CSRMessage(Item targetItem, byte[] value, MessageResponseCallback callback) {

        // The raw body follows the same header layout, so payload[2] is value[4], the message id
        // byte, and value must hold at least five bytes. The bytes returned by configureTarget are
        // discarded here because the target is already encoded in value.
        byte[] payload = Arrays.copyOfRange(value, 2, value.length);

        acknowledge = (callback != null);
        configureMessage(Verb.Companion.fromCode(value[0]),
            Noun.Companion.fromCode(value[1]),
            payload[2], payload, callback);

        configureTarget(targetItem);

        body = padRightWithZeroes(value);
    }

    public CSRMessage(Verb verb, Noun noun, Item targetItem, byte[] value,
        MessageResponseCallback callback) {
        // acknowledge must be set before generateMessageId reads it, and configureMessage stores
        // messageId before the header uses it. Example: a 3-byte value gives a 5 + 3 = 8-byte
        // body.
        acknowledge = (callback != null);
        configureMessage(verb, noun, generateMessageId(), value, callback);

        byte[] targetBytes = configureTarget(targetItem);
        byte[] requestBytes = Bytes.concat(new byte[] { verb.getCode(), noun.getCode() },
            targetBytes, new byte[] { (byte) messageId });
        value = Bytes.concat(requestBytes, value);

        body = padRightWithZeroes(value);
    }
}
