package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.PushEvent;

/**
 * A response that a device may also push unasked; it turns itself into its event.
 */
public interface PushMessageResponse<T extends PushEvent> extends PushMessage {
}
