/*
 * Lists the gestures that can trigger a ControlledAction, whose equality compares their ordinals.
 */
package com.alvafen.domain

enum class ControllerActionTrigger {
    TAP, DOUBLE_TAP, LONG_PRESS
}
