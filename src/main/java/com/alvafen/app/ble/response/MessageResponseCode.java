/*
 * Maps raw numeric result codes to named outcomes, with a lookup that never returns null.
 */
package com.alvafen.app.ble.response;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public enum MessageResponseCode {

    FAIL(0x00),
    SUCCESS(0x01),
    OUT_OF_MEMORY(0x02),
    DUPLICATE(0x03),
    NOT_FOUND(0x04),
    RECEIVED(0x05),
    UNKNOWN(0x09),
    /**
     * Unlike the hexadecimal codes above it, this value is decimal 20, which is 0x14.
     */
    IGNORE(20)
    ;

    private int code;
    MessageResponseCode(int code) {
        this.code = code;
    }

    /**
     * Does a linear search over values(). Any code with no match, such as 7, gives UNKNOWN, and so
     * does 0x09, which UNKNOWN carries itself.
     */
    public static MessageResponseCode fromCode(final int code) {
        return Iterables.tryFind(Lists.newArrayList(values()), new Predicate<MessageResponseCode>() {
            @Override
            public boolean apply(MessageResponseCode messageResponseCode) {
                return messageResponseCode.code == code;
            }
        }).or(UNKNOWN);
    }

    public boolean isDuplicated() {
        return equals(DUPLICATE);
    }

    public boolean isSuccess() {
        return equals(SUCCESS);
    }
}
