/*
 * Controller association actions with one-byte codes: colour actions 0x01–0x05, dimming 0x08, 0x10
 * and 0x18, and scene trigger 0x20.
 */
package com.alvafen.app.ble.gateway.csr.command

enum class ControllerAssociationAction(code: Int) {
    CONTROLLER_ASSOCIATION_ACTION_NONE(0x00),
    CONTROLLER_ASSOCIATION_ACTION_COLOR_RGB(0x01),
    CONTROLLER_ASSOCIATION_ACTION_COLOR_WHITE(0x02),
    CONTROLLER_ASSOCIATION_ACTION_COLOR_HSL(0x03),
    CONTROLLER_ASSOCIATION_ACTION_COLOR_RGBW(0x04),
    CONTROLLER_ASSOCIATION_ACTION_COLOR_HSCCT(0x05),
    CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE(0x08),
    CONTROLLER_ASSOCIATION_ACTION_DIM_TRIM(0x10),
    CONTROLLER_ASSOCIATION_ACTION_DIM_LAST(0x18),
    CONTROLLER_ASSOCIATION_ACTION_SCENE_TRIGGER(0x20);

    /**
     * Every code is below 0x80, so narrowing to Byte and back with toInt keeps the value
     * unchanged.
     */
    val code: Byte = code.toByte()

    companion object {
        // Unknown codes fall back to NONE; for example, fromCode(0x06) returns NONE. @JvmStatic
        // lets Java call this as a static method.
        @JvmStatic
        fun fromCode(code: Int) = ControllerAssociationAction.values().find { it.code.toInt() == code } ?: CONTROLLER_ASSOCIATION_ACTION_NONE
    }
}
