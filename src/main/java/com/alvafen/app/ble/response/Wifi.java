/*
 * One network from a Wi-Fi scan, holding a number, name, signal, auth mode and, optionally, raw
 * SSID bytes.
 */
package com.alvafen.app.ble.response;

public class Wifi {
    private int number;
    private String name;
    private int signal;
    private int authMode;
    /**
     * This stays null when the four-argument constructor is used; getSsidBytes hands back this
     * same array.
     */
    byte[] ssidBytes;

    public Wifi(int number, String name, int signal, int authMode) {
        this.number = number;
        this.name = name;
        this.signal = signal;
        this.authMode = authMode;
    }

    public Wifi(int number, String name, byte[] ssidBytes,int signal, int authMode){
        this.ssidBytes = ssidBytes;
        this.number = number;
        this.name = name;
        this.signal = signal;
        this.authMode = authMode;
    }

    public int getAuthMode() {
        return authMode;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public int getSignal() {
        return signal;
    }

    public byte[] getSsidBytes() {
        return ssidBytes;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only name and auth mode, so two entries that differ only in number, signal
        // or ssidBytes count as equal. A null name throws here.
        if(o instanceof Wifi) {
            Wifi other = (Wifi) o;
            return this.getName().equals(other.getName()) && this.getAuthMode() == other.getAuthMode();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This is consistent with equals because it combines the same two fields: the name's hash
        // is XORed with the auth mode.
        return getName().hashCode() ^ getAuthMode();
    }
}
