/*
 * Reports one of three link states as two flags: connected() sets only connected, connecting()
 * sets only connecting, and disconnected() leaves both false.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class ConnectionEvent implements Event {
    private boolean connected;
    private boolean connecting;

    /**
     * The constructor sets only connected, and each factory assigns connecting afterwards, so no
     * factory yields both flags true.
     */
    private ConnectionEvent(boolean value) {
        connected = value;
    }

    public static ConnectionEvent connected() {
        ConnectionEvent connectionEvent = new ConnectionEvent(true);
        connectionEvent.connecting = false;
        return connectionEvent;
    }

    public static ConnectionEvent connecting() {
        ConnectionEvent connectionEvent = new ConnectionEvent(false);
        connectionEvent.connecting = true;
        return connectionEvent;
    }

    public static ConnectionEvent disconnected() {
        ConnectionEvent connectionEvent = new ConnectionEvent(false);
        connectionEvent.connecting = false;
        return connectionEvent;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
