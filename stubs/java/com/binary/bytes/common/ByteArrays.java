// Stand-in for com.binary.bytes.common.ByteArrays (a byte-conversion library): hands on to Guava's Bytes.
package com.binary.bytes.common;

import com.google.common.primitives.Bytes;

import java.util.Collection;

public final class ByteArrays {
    private ByteArrays() {
    }

    public static byte[] concat(byte[]... arrays) {
        return Bytes.concat(arrays);
    }

    /** Each number narrowed to a byte, in order. */
    public static byte[] toArray(Collection<? extends Number> values) {
        return Bytes.toArray(values);
    }
}
