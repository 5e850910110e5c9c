/*
 * Describes what a controller input does for one target: a trigger plus a primary and a secondary
 * action. Each action is a list whose first entry is a ControllerAssociationAction ordinal and
 * whose remaining entries are values. Gson serializes the exposed fields.
 */
package com.alvafen.domain

import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.google.gson.annotations.Expose

data class ControlledAction(
    @Expose var target: Long = 0,
    @Expose var index: Int = -1,
    @Expose var trigger: ControllerActionTrigger = ControllerActionTrigger.TAP,
    @Expose var primaryAction: List<Int> = listOf(
        ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_NONE.ordinal,
        0
    ),
    @Expose var secondaryAction: List<Int> = listOf(
        ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_NONE.ordinal,
        0
    ),
) {
    constructor(target: Long) : this() {
        this.target = target
    }

    constructor(index: Int, target: Long) : this() {
        this.index = index
        this.target = target
    }

    /**
     * Equality, and hashCode below, consider only index and trigger, so target and actions are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        other as ControlledAction
        return index == other.index && trigger.ordinal == other.trigger.ordinal
    }

    fun getPrimaryActionType() = ControllerAssociationAction.fromCode(primaryAction[0])

    val primaryActionValue get() = if (primaryAction.size > 1) primaryAction[1] else 0

    fun getSecondaryActionType() = ControllerAssociationAction.fromCode(secondaryAction[0])

    /**
     * Returns a view of every entry after the action code, which is empty when only the code is
     * present.
     */
    fun getSecondaryActionValues() = secondaryAction.subList(1, secondaryAction.size)

    override fun hashCode(): Int {
        return this.index.plus(this.trigger.ordinal)
    }
}
