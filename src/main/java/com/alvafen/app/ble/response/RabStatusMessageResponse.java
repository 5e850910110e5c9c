/*
 * Carries a parsed status from the BLEStatus parser and converts itself into a push event tagged
 * with a device id.
 */
package com.alvafen.app.ble.response;

import com.alvafen.app.ble.gateway.csr.command.parser.RabStatusResponseParser;
import com.alvafen.app.ble.response.event.PushEvent;
import com.alvafen.app.ble.response.event.RabStatusPushEvent;

public class RabStatusMessageResponse extends MessageResponse implements PushMessageResponse<RabStatusPushEvent> {
    /**
     * A public, mutable field: any holder can swap the status after construction.
     */
    public RabStatusResponseParser.BLERabStatus status;

    public RabStatusMessageResponse(RabStatusResponseParser.BLERabStatus status) {
        this.status = status;
    }

    @Override
    public PushEvent createEvent(long deviceId) {
        // The event receives this response itself along with the device id.
        return new RabStatusPushEvent(deviceId, this);
    }
}
