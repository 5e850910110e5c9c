/*
 * Carries a single on/off flag on the event bus; instances come only from the enable() and
 * disable() factories, since the constructor is private.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class BluetoothManagerEvent implements Event {
    private boolean enable = false;

    private BluetoothManagerEvent(boolean value){
        enable = value;

    }

    public static BluetoothManagerEvent disable(){
        return new BluetoothManagerEvent(false);
    }

    public static BluetoothManagerEvent enable(){
        return new BluetoothManagerEvent(true);
    }

    public boolean isEnable(){
        return enable;
    }
}
