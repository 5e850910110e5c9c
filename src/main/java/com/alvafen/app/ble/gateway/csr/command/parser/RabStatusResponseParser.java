/*
 * Parses a one-byte status, read unsigned from payload index 3, into a BLERabStatus and publishes
 * it as a RabStatusMessageResponse. As a push parser it posts an event when notified, yet it asks
 * for existence checks on READ replies.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.RabStatusMessageResponse;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public class RabStatusResponseParser extends PushParser<RabStatusMessageResponse> {

    public BLERabStatus status;

    public RabStatusResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
    }

    @Override
    protected void parse() {
        int statusCode = payload[3] & 0xFF;
        status = BLERabStatus.fromCode(statusCode);
    }

    @Override
    public boolean shouldValidateExistence() {
        // Replaces the push default of false: only READ replies are checked, and pushes and other
        // verbs are not.
        return getVerb().equals(Verb.READ);
    }

    @Override
    protected RabStatusMessageResponse createNotificationResponse() {
        return new RabStatusMessageResponse(status);
    }

    public enum BLERabStatus {

        OFFLINE(0),
        ONLINE(1),
        CONNECTED_TO_SERVER(2),
        CONNECTING(0xF0),
        UNKNOWN(0xFF);

        private int statusValue;

        BLERabStatus(int statusValue) {
            this.statusValue = statusValue;
        }

        public static BLERabStatus fromCode(final int statusCode) {
            // Linear search over all constants by wire value, where a code with no match falls
            // back to UNKNOWN. For example, 0xF0 gives CONNECTING but 0x05 gives UNKNOWN.
            return Iterables.tryFind(Lists.newArrayList(BLERabStatus.values()), new Predicate<BLERabStatus>() {
                @Override
                public boolean apply(BLERabStatus input) {
                    return statusCode == input.statusValue;
                }
            }).or(BLERabStatus.UNKNOWN);
        }

    }
}
