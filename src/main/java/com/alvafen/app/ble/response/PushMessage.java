/*
 * Factory contract that turns a message into a push event bound to a device id.
 */
package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.PushEvent;

public interface PushMessage<T extends PushEvent> {
    T createEvent(long deviceId);
}
