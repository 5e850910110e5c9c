/*
 * Two range kinds, device and group, each with a lowercase string value.
 */
package com.alvafen.app.changes

enum class RangeType(val range_type: String) {
    DEVICE("device"),
    GROUP("group")
}
