package com.alvafen.app.ota;

/**
 * One CS (configuration store) key of the device: where it sits in the firmware image and, once
 * read from the device, its value. Offset and length count 16-bit words.
 */
public class CskeyItem {

    public final String name;
    public final int id;
    public final int offset;
    public final int length;
    public final byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[Math.max(length, 0) * 2];
    }
}
