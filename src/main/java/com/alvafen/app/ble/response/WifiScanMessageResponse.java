/*
 * Result of a Wi-Fi scan holding the list of networks found and a completion flag. It converts
 * itself into a push event for a given device.
 */
package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.WifiScanPushEvent;

import java.util.List;

public class WifiScanMessageResponse extends MessageResponse implements PushMessageResponse<WifiScanPushEvent>{

    private List<Wifi> wifiList;
    private boolean wifisCompleted;

    /**
     * The list reference is stored as given, and getWifiList returns that same reference.
     */
    public WifiScanMessageResponse(List<Wifi> wifiList, boolean wifisCompleted) {
        this.wifiList = wifiList;
        this.wifisCompleted = wifisCompleted;
    }

    public List<Wifi> getWifiList() {
        return wifiList;
    }

    public boolean isWifisCompleted() {
        return wifisCompleted;
    }

    @Override
    public WifiScanPushEvent createEvent(long deviceId) {
        // The event wraps this response, including its list and flag, together with the device id.
        return new WifiScanPushEvent(deviceId, this);
    }
}
