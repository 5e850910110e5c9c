/*
 * Applies change DTOs from a push-changes response to local domain objects: a controller's
 * behaviors, a mandatory OTA record, and a controller's operable item and controlled actions.
 * Behavior DTOs are partial, so each non-null field overwrites the matching behavior field and a
 * null field leaves the old value. updateControllerAssociationData walks the controller's target
 * list and calls generateControlledAction for each target it adds. That call turns the target into
 * either a scene trigger or a dim value, depending on what the location holds at that avid. The
 * class keeps no state; every method changes the controller or behavior passed in.
 */
package com.alvafen.app.changes

import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.domain.ALSMSOpMode
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Behavior
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ControllerConfiguration.Type
import com.alvafen.domain.Location
import com.alvafen.domain.MandatoryOta
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene
import com.alvafen.domain.Week
import com.alvafen.domain.schedule.Time
import com.alvafen.rest.PushChangesResponse.BehaviorAction
import com.alvafen.rest.PushChangesResponse.BehaviorDTO
import com.alvafen.rest.PushChangesResponse.ControllerDTO
import com.alvafen.rest.PushChangesResponse.ControllerTargetDTO
import com.alvafen.rest.PushChangesResponse.MandatoryOtaDTO
import com.alvafen.utilities.ConversionUtils
import com.google.common.collect.Lists

import org.androidannotations.annotations.EBean

@EBean
open class ChangesExecutorHelper {

    /**
     * Builds a new Behavior keyed by the DTO's avid and owned by the given id, then fills it
     * through the same partial update used for existing behaviors.
     */
    private fun createBehaviorFromDTO(behaviorDTO: BehaviorDTO, locationId: Long): Behavior {
        val behavior = Behavior(behaviorDTO.avid, controllerId = locationId)
        updateBehaviorFromDTO(behaviorDTO, behavior)
        return behavior
    }

    private fun updateBehaviorFromDTO(behaviorDTO: BehaviorDTO, behavior: Behavior) {
        behaviorDTO.name?.let { behavior.behaviorName = it }
        behaviorDTO.active?.let { behavior.active = it }
        // Only the first element is read, so a non-null days array must not be empty.
        behaviorDTO.startDays?.let {
            // First item in array contains the start weekday number.
            behavior.startWeek = Week.fromSyncValue(it[0])
        }
        behaviorDTO.endDays?.let {
            // First item in array contains the end weekday number.
            behavior.endWeek = Week.fromSyncValue(it[0])
        }
        behaviorDTO.startTime?.let { behavior.startHourMinute = Time.fromString(it) }
        behaviorDTO.endTime?.let { behavior.endHourMinute = Time.fromString(it) }
        behaviorDTO.startTrigger?.let { behavior.startOperationMode = ALSMSOpMode.fromSyncValue(it) }
        behaviorDTO.endTrigger?.let { behavior.endOperationMode = ALSMSOpMode.fromSyncValue(it) }
        behaviorDTO.startOccupancyModes?.let { behavior.startOccupancyMode = OccupancyMode.fromSyncValue(it) }
        behaviorDTO.endOccupancyModes?.let { behavior.endOccupancyMode = OccupancyMode.fromSyncValue(it) }
        // Start and end modes must be read after the triggers above, because they depend on the
        // operation mode just set. ALS forces the motion sensor mode to DISABLED_ON, and MS forces
        // the ALS mode to OFF. Any other mode decodes both from the same sync value.
        behaviorDTO.startMode?.let {
            behavior.startMSMode = if (behavior.startOperationMode !== ALSMSOpMode.ALS) MotionSensorMode.fromSyncValue(it) else MotionSensorMode.DISABLED_ON
            behavior.startALSMode = if (behavior.startOperationMode !== ALSMSOpMode.MS) ALSMode.fromSyncValue(it) else ALSMode.OFF
        }
        behaviorDTO.endMode?.let {
            behavior.endMSMode = if (behavior.endOperationMode !== ALSMSOpMode.ALS) MotionSensorMode.fromSyncValue(it) else MotionSensorMode.DISABLED_ON
            behavior.endALSMode = if (behavior.endOperationMode !== ALSMSOpMode.MS) ALSMode.fromSyncValue(it) else ALSMode.OFF
        }
    }

    /**
     * Returns null for a null DTO; otherwise it copies the five fields into a new MandatoryOta.
     */
    fun createMandatoryOta(mandatoryOtaDTO: MandatoryOtaDTO?): MandatoryOta? {
        return mandatoryOtaDTO?.let {
            MandatoryOta(mandatoryOtaDTO.id,
                         mandatoryOtaDTO.version,
                         mandatoryOtaDTO.message,
                         mandatoryOtaDTO.bootloaderId,
                         mandatoryOtaDTO.bootloaderVersion)
        }
    }

    /**
     * Generate the controlled action for a controller target.
     *
     * @param location                The location which holds the target item.
     * @param controllerTargetDTO     The directive action information.
     * @param controllerConfiguration The controller configuration that selects the action and its dim value
     *
     * @return The source target action
     */
    fun generateControlledAction(location: Location, controllerTargetDTO: ControllerTargetDTO, controllerConfiguration: ControllerConfiguration): ControlledAction {
        // Only scene controllers get a primaryAction; for every other configuration type the
        // action carries just the index and avid.
        val controlledAction = ControlledAction(controllerTargetDTO.index, controllerTargetDTO.aviId)
        if (Type.SCENE_CONTROLLER === controllerConfiguration.type) {
            val actionType: Byte
            val actionIntValue: Int
            // If the avid resolves to a Scene in this location, the action triggers that scene and
            // passes the avid as its value. Otherwise it sets a dim level.
            val targetAvidExists = location.findItem(controllerTargetDTO.aviId).orNull() is Scene
            if (targetAvidExists) {
                actionType = ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_SCENE_TRIGGER.code
                actionIntValue = controllerTargetDTO.aviId.toInt()
            } else {
                actionType = ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code
                // Target indexes are 1-based. For example, index 2 in preset mode reads
                // scPresetsDimPercentage[1] and converts that percentage to the 0..255 range.
                actionIntValue = when (controllerConfiguration.isPresetMode) {
                    true -> ConversionUtils.convertPercentageToValue0to255(controllerConfiguration.scPresetsDimPercentage[controllerTargetDTO.index - 1])
                    false -> ConversionUtils.convertPercentageToValue0to255(controllerConfiguration.scClassicDimPercentage[controllerTargetDTO.index - 1])
                }
            }
            // The primary action is a two-element list of action code followed by value.
            controlledAction.primaryAction = Lists.newArrayList(actionType.toInt(), actionIntValue)
        }
        return controlledAction
    }

    /**
     * A present DTO updates the behavior with the same avid or adds a new one. A null DTO means
     * deletion: it removes the matching behavior, or does nothing if none matches.
     */
    fun updateBehavior(behaviorAction: BehaviorAction, controller: Controller) {
        behaviorAction.behavior?.let { behaviorDTO ->
            val behavior = controller.behaviors.find { it.aviId == behaviorAction.avid }
            when (behavior) {
                null -> controller.behaviors.add(createBehaviorFromDTO(behaviorDTO, controller.aviId))
                else -> updateBehaviorFromDTO(behaviorDTO, behavior)
            }
        } ?: controller.behaviors.find { it.aviId == behaviorAction.avid }?.let { controller.behaviors.remove(it) }
    }

    fun updateControllerAssociationData(location: Location, controllerDTO: ControllerDTO, controller: Controller) {
        // Update the operable item and the list of controlled items.
        controllerDTO.targetAviId?.let {
            // -1 explicitly clears the operable item. Any other avid replaces it only if the
            // location finds that item; an unknown avid leaves it unchanged.
            when (it) {
                -1L -> controller.operableItem = null
                else -> location.findAllOperableItem(it).orNull()?.let { controller.operableItem = it }
            }
        }
        controllerDTO.controllerTargetsDTO?.let {
            val isSceneController = Type.SCENE_CONTROLLER === controller.controllerConfiguration.type
            it.forEach {
                // A positive avid adds a target, a negative avid removes the target at that index,
                // and 0 is ignored.
                if (it.aviId > 0) {
                    // Scene controllers accept a target at any index; other controllers only use
                    // index 1.
                    if (isSceneController || it.index == 1) {
                        controller.addControlledItem(generateControlledAction(location, it, controller.controllerConfiguration))
                        // Because && binds tighter than ||, this reads as: not a scene controller,
                        // or index 1 in preset mode. Either case makes the found item the operable
                        // item.
                        if (!isSceneController || it.index == 1 && controller.controllerConfiguration.isPresetMode) {
                            location.findAllOperableItem(it.aviId).orNull()?.let {
                                controller.operableItem = it
                            }
                        }
                    }
                } else if (it.aviId < 0) {
                    // Removing index 1 also drops the operable item, since that index is the one
                    // that sets it.
                    controller.removeControlledItemAt(it.index)
                    if (it.index == 1) {
                        controller.operableItem = null
                    }
                }
            }
            // Runs after the loop, so a scene controller in classic mode always ends without an
            // operable item, whatever the targets set.
            if (isSceneController && !controller.controllerConfiguration.isPresetMode) {
                controller.operableItem = null
            }
        }
    }
}
