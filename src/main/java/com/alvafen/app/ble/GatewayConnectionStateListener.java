package com.alvafen.app.ble;

/**
 * Told by a gateway how its link to the bridge changes.
 */
public interface GatewayConnectionStateListener {
    void onConnecting();

    void onConnected();

    void onDisconnecting();

    void onDisconnected();
}
