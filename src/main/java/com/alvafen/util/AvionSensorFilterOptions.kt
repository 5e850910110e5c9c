/*
 * Lists sensor filter choices, each carrying the byte passed to its constructor.
 */
package com.alvafen.util

enum class AvionSensorFilterOptions(val byte: Byte) {
    ALL_DEVICES(0),
    CONNECTED_ANY_STATE(1),
    CONNECTED_UNCONFIGURED(2),
}
