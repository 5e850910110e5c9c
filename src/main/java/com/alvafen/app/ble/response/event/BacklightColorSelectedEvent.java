package com.alvafen.app.ble.response.event;

import com.alvafen.event.Event;

/**
 * A backlight colour picked from the palette: its value and its number in the palette.
 */
public class BacklightColorSelectedEvent implements Event {

    private final int color;
    private final int number;
    private final boolean fromDevice;

    public BacklightColorSelectedEvent(int color, int number, boolean fromDevice) {
        this.color = color;
        this.number = number;
        this.fromDevice = fromDevice;
    }

    public int getColor() {
        return color;
    }

    public int getNumber() {
        return number;
    }

    public boolean isFromDevice() {
        return fromDevice;
    }
}
