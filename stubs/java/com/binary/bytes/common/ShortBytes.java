// Stand-in for com.binary.bytes.common.ShortBytes (a byte-conversion library): hands on to Guava's Shorts.
package com.binary.bytes.common;

import com.google.common.primitives.Shorts;

public final class ShortBytes {
    private ShortBytes() {
    }

    /** Big-endian: 0x1234 gives {0x12, 0x34}. */
    public static byte[] toByteArray(short value) {
        return Shorts.toByteArray(value);
    }
}
