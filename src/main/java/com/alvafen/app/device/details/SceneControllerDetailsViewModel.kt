/*
 * Keeps a scene controller's four slot associations as an original and an edited
 * AssociationStatus, and turns the difference into a queue of per-slot operations sent over BLE
 * one at a time. resetStatuses loads the original from the item and its configuration, then copies
 * it into the current status. onItemSelected and onPresetDimSelected edit only the current status.
 * On save, onSaveConfirmed builds associationSteps. Each executeStep call sends the head step; its
 * callback removes that step and posts a running count, or posts stepErrorEvent and leaves the
 * step at the head. updateItemAndSave writes the current status into the item and flags its
 * configuration invalid until stepsFinished clears the flag.
 */
package com.alvafen.app.device.details

import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene
import com.alvafen.utilities.ConversionUtils
import com.alvafen.utilities.SingleLiveEvent
import com.google.common.collect.Lists
import org.androidannotations.annotations.EBean

@EBean
open class SceneControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>() {

    companion object {
        private val TAG = SceneControllerDetailsViewModel::class.java.simpleName
        /**
         * Slots are addressed 1..SLOTS everywhere in this class and stored at index slot - 1.
         */
        val SLOTS = 4
    }

    /**
     * A null action makes executeStep disassociate the slot; a non-null action is sent as an
     * association.
     */
    class Operation(val slot: Int, val action: ControlledAction? = null)

    /**
     * In preset mode only presetAssociation and the per-slot dim percentages matter, one item for
     * all slots; otherwise each slot holds its own action.
     */
    class AssociationStatus {
        private val slots = arrayOfNulls<ControlledAction>(SLOTS)
        private val presetDims = IntArray(SLOTS)
        var preset = false
        var presetAssociation: OperableItem? = null

        /**
         * Compares field by field through safe calls, so two empty slots compare equal.
         */
        fun areActionsEqual(first: ControlledAction?, second: ControlledAction?): Boolean {
            return first?.index == second?.index && first?.target == second?.target && first?.trigger == second?.trigger &&
                    first?.primaryActionValue == second?.primaryActionValue
        }

        /**
         * Stores the other status's action and item references as they are, without building new
         * objects.
         */
        fun copyFrom(otherStatus: AssociationStatus) {
            preset = otherStatus.preset
            presetAssociation = otherStatus.presetAssociation

            for (i in 1..SLOTS) {
                setAssociation(i, otherStatus.getAssociation(i))
                setPresetDim(i, otherStatus.getPresetDim(i))
            }
        }

        /**
         * Preset statuses compare only the preset item's aviId and the dims; classic statuses
         * compare only the slot actions, so dims that differ in classic mode do not count as a
         * change.
         */
        override fun equals(other: Any?): Boolean {
            (other as? AssociationStatus)?.let {
                return if (preset) {
                    it.preset && presetAssociation?.aviId == it.presetAssociation?.aviId &&
                            presetDims.contentEquals(it.presetDims)
                } else {
                    if (it.preset) {
                        false
                    } else {
                        for (i in 0 until SLOTS) {
                            if (!areActionsEqual(slots[i], it.slots[i])) {
                                return false
                            }
                        }
                        true
                    }
                }
            } ?: return false
        }

        /**
         * The slot is 1-based, so slot 0 or SLOTS + 1 throws an index exception.
         */
        fun getAssociation(slot: Int) = slots[slot - 1]
        fun getPresetDim(slot: Int) = presetDims[slot - 1]
        fun setAssociation(slot: Int, action: ControlledAction?) {
            slots[slot - 1] = action
        }
        fun setPresetDim(slot: Int, percent: Int) {
            presetDims[slot - 1] = percent
        }
    }

    /**
     * Consumed from the head by onStepResult, so its size is the number of steps still to send.
     */
    val associationSteps = mutableListOf<Operation>()
    /**
     * Carries the count of completed steps; onSaveConfirmed resets it to 0 before the first step.
     */
    val stepCompletedEvent = SingleLiveEvent<Int>()
    val stepErrorEvent = SingleLiveEvent<Void>()

    var originalStatus = AssociationStatus()
    var currentStatus = AssociationStatus()

    var totalSteps = 0
    var saving = false
    /**
     * 0 selects the preset item, 1..SLOTS a classic slot, and -1 means nothing; onItemSelected
     * reads it and resets it.
     */
    var selectedSlot: Int = -1

    /**
     * Queues only the slots that must change. Example: preset on both sides, same item, only slot
     * 3's dim differs, so one Operation for slot 3 is queued. A new preset item, or a switch
     * between modes, rewrites all four slots.
     */
    private fun generateStepsForAssociation() {
        associationSteps.clear()
        when {
            currentStatus.preset -> {
                when {
                    originalStatus.preset -> {
                        when {
                            // both null
                            currentStatus.presetAssociation == null &&
                                    originalStatus.presetAssociation == null -> {}
                            // This branch is reached only when the two items are not both null, so
                            // the current item is used with a non-null assertion.
                            currentStatus.presetAssociation?.aviId == originalStatus.presetAssociation?.aviId -> {
                                for (i in 1..SLOTS) {
                                    if (currentStatus.getPresetDim(i) != originalStatus.getPresetDim(i)) {
                                        associationSteps.add(Operation(i, getControlledAction(i,
                                                currentStatus.presetAssociation!!, currentStatus.getPresetDim(i))))
                                    }
                                }
                            }
                            else -> {
                                // If the preset item was cleared, every slot gets a null action
                                // and is disassociated.
                                associationSteps.addAll((1..SLOTS).map { slot: Int ->
                                    Operation(slot, currentStatus.presetAssociation?.let { item ->
                                        getControlledAction(slot, item, currentStatus.getPresetDim(slot)) })
                                })
                            }
                        }
                    }
                    else -> {
                        associationSteps.addAll((1..SLOTS).map { slot: Int->
                            Operation(slot, currentStatus.presetAssociation?.let { item ->
                                getControlledAction(slot, item, currentStatus.getPresetDim(slot))
                            }) })
                    }
                }
            }
            // Leaving preset mode rewrites all four slots with the classic actions; empty slots
            // become disassociations.
            originalStatus.preset -> {
                associationSteps.addAll((1..SLOTS).map { slot: Int -> Operation(slot, currentStatus.getAssociation(slot)) })
            }
            else -> {
                for (i in 1..SLOTS) {
                    if (!currentStatus.areActionsEqual(currentStatus.getAssociation(i), originalStatus.getAssociation(i))) {
                        associationSteps.add(Operation(i, currentStatus.getAssociation(i)))
                    }
                }
            }
        }
        // Kept separately because associationSteps shrinks as steps complete, so progress can be
        // shown as done out of total.
        totalSteps = associationSteps.size
    }

    /**
     * Builds primaryAction as [action code, value]. A dim percentage is rescaled to 0..255, so 100
     * is converted before sending. A trigger value is passed unchanged.
     */
    private fun getControlledAction(slot: Int, item: OperableItem, value: Int, trigger: Boolean = false): ControlledAction {
        return ControlledAction(slot, item.aviId).apply {
            val action: Byte
            var actionValue = value
            if (trigger) {
                action = ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_SCENE_TRIGGER.code
            } else {
                action = ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code
                actionValue = ConversionUtils.convertPercentageToValue0to255(value)
            }
            primaryAction = Lists.newArrayList(action.toInt(), actionValue)
        }
    }

    /**
     * The head is removed only on success, so after an error the same step is sent again on the
     * next executeStep call.
     */
    private fun onStepResult(success: Boolean) {
        if (success) {
            associationSteps.removeAt(0)
            stepCompletedEvent.postValue((stepCompletedEvent.value?: 0) + 1)
        } else {
            stepErrorEvent.postValue(null)
        }
    }

    /**
     * Queues every slot regardless of the original status, rewriting the whole controller.
     */
    private fun regenerateAllSteps() {
        associationSteps.clear()
        if (currentStatus.preset) {
            associationSteps.addAll((1..SLOTS).map { slot: Int ->
                Operation(slot, currentStatus.presetAssociation?.let { item ->
                    getControlledAction(slot, item, currentStatus.getPresetDim(slot))
                })
            })
        } else {
            associationSteps.addAll((1..SLOTS).map { slot: Int -> Operation(slot, currentStatus.getAssociation(slot)) })
        }
        totalSteps = associationSteps.size
    }

    override fun doAfterInit() {
        super.doAfterInit()
        resetStatuses()
    }

    /**
     * Sends only the head step and does nothing when the queue is empty or bleService is null. The
     * caller must call it again after each completion to advance.
     */
    fun executeStep() {
        associationSteps.firstOrNull()?.let { step ->
            val action = step.action
            if (action == null) {
                bleService?.disassociate(item, object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(message: MessageResponse?, code: MessageResponseCode?) {
                        onStepResult(code!!.isSuccess)
                    }
                }, step.slot)
            } else {
                bleService?.associate(item, action, object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(message: MessageResponse?, code: MessageResponseCode?) {
                        onStepResult(code!!.isSuccess)
                    }
                })
            }
        }
    }

    /**
     * Relies on AssociationStatus.equals, so it follows that method's mode-dependent rules.
     */
    fun hasChanges() = originalStatus != currentStatus

    fun isFurtherStepNecessary() = associationSteps.isNotEmpty()

    fun isInvalidState() = item.controllerConfiguration.scInvalidState

    /**
     * A scene becomes a trigger action whose value is the scene's aviId; any other item becomes a
     * dim action at percent, or 100 when none is given. A null locator clears the selection's
     * association. A selection that does not match the current mode is ignored, and the selected
     * slot is reset either way.
     */
    fun onItemSelected(itemLoc: ItemLocator?, percent: Int? = null) {
        val operableItem: OperableItem? = itemLoc?.let { findOperableItem(itemLoc) }
        when {
            selectedSlot == 0 && currentStatus.preset -> {
                currentStatus.presetAssociation = operableItem
            }
            selectedSlot > 0 && !currentStatus.preset -> {
                currentStatus.setAssociation(selectedSlot, operableItem?.let { item ->
                    when (item) {
                        is Scene -> getControlledAction(selectedSlot, item, item.aviId.toInt(), true)
                        else -> getControlledAction(selectedSlot, item, percent ?: 100)
                    }
                })
            }
        }
        selectedSlot = -1
    }

    fun onPresetDimSelected(slot: Int, percent: Int) {
        currentStatus.setPresetDim(slot, percent)
    }

    /**
     * The counter is set synchronously rather than posted, so it reads 0 before the first step
     * result arrives.
     */
    fun onSaveConfirmed(regenerateAll: Boolean) {
        if (regenerateAll) {
            regenerateAllSteps()
        } else {
            generateStepsForAssociation()
        }
        stepCompletedEvent.value = 0
    }

    /**
     * Preset dims come from the stored controlled items converted back from 0..255, falling back
     * to the configured percentages for empty slots. Ending with a copy makes hasChanges false
     * until the user edits something.
     */
    fun resetStatuses() {
        originalStatus.apply {
            preset = controllerConfiguration.isPresetMode
            if (preset) {
                presetAssociation = item.operableItem
                for (i in 1..SLOTS) {
                    item.getControlledItem(i)?.let { ci ->
                        setPresetDim(i, ConversionUtils.convertValueFrom0to255toPercentage(ci.primaryActionValue))
                    } ?: run {
                        setPresetDim(i, controllerConfiguration.scPresetsDimPercentage[i-1])
                    }
                }
            } else {
                for (i in 1..SLOTS) {
                    setAssociation(i, item.getControlledItem(i))
                    setPresetDim(i, controllerConfiguration.scPresetsDimPercentage[i-1])
                }
            }
        }
        currentStatus.copyFrom(originalStatus)
    }

    /**
     * Clears the invalid flag set by updateItemAndSave, which marks that the full step sequence
     * has been sent.
     */
    fun stepsFinished() {
        item.controllerConfiguration.scInvalidState = false
        saveAndUpdate()
    }

    /**
     * Rebuilds the item's controlled items from scratch rather than patching them. It sets
     * scInvalidState so that isInvalidState reports the device as out of sync until stepsFinished
     * runs. saving is set and confirmChanges called even when there are no changes.
     */
    fun updateItemAndSave() {
        if (hasChanges()) {
            item.removeAllControlledItem()
            item.operableItem = null
            controllerConfiguration.isPresetMode = currentStatus.preset
            if (currentStatus.preset) {
                currentStatus.presetAssociation?.let { pa ->
                    item.operableItem = pa
                    for (i in 1..SLOTS) {
                        item.addControlledItem(getControlledAction(i, pa, currentStatus.getPresetDim(i)))
                        item.controllerConfiguration.scPresetsDimPercentage[i-1] =
                                currentStatus.getPresetDim(i)
                    }
                } ?: run {
                    // With no preset item, only the dim percentages are stored; the item keeps no
                    // controlled items.
                    for (i in 1..SLOTS) {
                        item.controllerConfiguration.scPresetsDimPercentage[i-1] =
                                currentStatus.getPresetDim(i)
                    }
                }
                item.controllerConfiguration.scClassicDimPercentage =
                        ControllerConfiguration.DEFAULT_SC_CLASSIC_DIM_PERCENTAGE
            } else {
                // Empty classic slots add nothing, so the item holds only the associated slots.
                for (i in 1..SLOTS) {
                    currentStatus.getAssociation(i)?.let { a ->
                        item.addControlledItem(a)
                        item.controllerConfiguration.scClassicDimPercentage[i-1] =
                                ConversionUtils.convertValueFrom0to255toPercentage(a.primaryActionValue)
                    }
                }
            }

            item.controllerConfiguration.scInvalidState = true
        }
        saving = true
        confirmChanges()
    }
}
