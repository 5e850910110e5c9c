/*
 * View model that deletes the scene held in item and tells the UI when the scene is gone.
 * removeScene first clears other scenes' transitions that point at this scene. It then detaches
 * the scene from its members, schedules and controller, drops its local notifications and removes
 * it. If the mesh is active, it chains the removeSceneSchedules and deleteSceneMembers callbacks
 * before calling removedScene. removedScene records the deletion with changesService and sends a
 * SceneAction through sceneAction on the UI thread. Without an active mesh, the chain is skipped
 * and removedScene runs at once.
 */
package com.alvafen.app.settings.viewmodel

import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.device.details.BaseControllerDetailsViewModel
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.SceneAction
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Scene
import com.alvafen.domain.SceneMember
import com.alvafen.domain.TargetItem
import com.alvafen.domain.Transition
import com.google.common.collect.Lists
import org.androidannotations.annotations.EBean

@EBean
open class SceneSettingsViewModel : SettingsViewModel() {
    /**
     * Carries SceneAction(true) to observers once removedScene finishes.
     */
    private val sceneAction = ActionLiveData<SceneAction>()

    fun getSceneAction(): ActionLiveData<SceneAction> {
        return sceneAction
    }

    internal fun removedScene(scene: Scene) {
        AviOnLogger.d(TAG, "removeScene finished")
        changesService.itemDeleted(scene)
        // removedScene is reached both directly and from a BLE callback, so the action is posted
        // to the current activity's UI thread.
        AviOnApplication.getInstance().currentActivity.runOnUiThread {
            sceneAction.sendAction(SceneAction(true))
        }
    }

    fun removeScene() {
        AviOnLogger.d(TAG, "removeScene started")
        // This runs before the scene is torn down, while item still identifies it.
        removeStartFromSceneReferences()
        val scene = item as Scene
        // Copies the schedule list before the members and the controller are changed.
        val sceneSchedules = Lists.newArrayList(scene.schedules)
        for (sceneMember in scene.members) {
            // Skips members whose operable item is null or is no longer in the current location.
            if (sceneMember.operableItem != null && session.currentLocation.findOperableItem(sceneMember.operableItem.locator) != null) {
                session.currentLocation.findOperableItem(sceneMember.operableItem.locator)!!.removeFromScene(scene)
            }
        }
        for (schedule in sceneSchedules) {
            session.currentLocation.getSchedule(schedule.aviId)!!.removeOperableItem(scene)
        }


        com.alvafen.app.common.UnClaimProcess.removeItemFromController(scene, session)

        AviOnLogger.d(TAG, "removeScene deleteAllLocalNotificationsForItem")
        aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(TargetItem(item.aviId, AviOnLocalNotificationTargetItemType.SCENE))
        remove()
        val removeScheduleCallback: MessageResponseCallback<AcknowledgeMessageResponse> = object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                AviOnLogger.d(TAG, "removeScene deleteSceneMembers")
                val membersToRemove = Lists.newArrayList<SceneMember>()
                for (sceneMember in scene.members) {
                    // Only members whose operable item can still be found by aviId are sent for
                    // deletion on the mesh.
                    if (sceneMember.operableItem != null && session.currentLocation.findOperableItem(sceneMember.operableItem.aviId).isPresent) {
                        membersToRemove.add(sceneMember)
                    }
                }
                scheduleAndScenesHelper.deleteSceneMembers(scene, membersToRemove, true, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                        AviOnLogger.d(TAG, "removeScene callback for deleteSceneMembers")
                        removedScene(scene)
                    }
                })
            }
        }

        // With an active mesh, removal runs schedules, then members, then removedScene, and each
        // step starts from the previous step's callback.
        if (bleService!!.isMeshActive()) {
            AviOnLogger.d(TAG, "removeScene removeSceneSchedules")
            scheduleAndScenesHelper.removeSceneSchedules(sceneSchedules, scene.members.iterator(), true, removeScheduleCallback)
        } else {
            removedScene(scene)
        }
    }

    /**
     * removes the scene (settings/this scene) from the transition rules of the other scenes
     */
    fun removeStartFromSceneReferences() {
        // Example: removing scene 7 while scene 3 transitions to 7 resets scene 3 to FROM_STATUS
        // with target 0.
        val sceneId = item.aviId
        val sceneIdsToRemove = Lists.newArrayList<Long?>()
        for (scene in session.currentLocation.scenes) {
            // Ids are collected first and each scene is looked up again below; ids that are no
            // longer found are skipped.
            if (scene.transition != null && sceneId == scene.transition.targetSceneId) sceneIdsToRemove.add(scene.aviId)
        }

        for (aviId in sceneIdsToRemove) {
            val sceneToUpdateOpt = session.currentLocation.findItem(aviId!!)
            if (sceneToUpdateOpt.isPresent) {
                val sceneToUpdate = sceneToUpdateOpt.get() as Scene
                sceneToUpdate.transition.selectedTransition = Transition.TransitionType.FROM_STATUS
                sceneToUpdate.transition.setTargetSceneId(0L)
                // Each reset scene is reported as updated so that the change is recorded.
                com.alvafen.app.AviOnApplication.getInstance().changesService.itemUpdated(sceneToUpdate)
                com.alvafen.app.logger.AviOnLogger.i(TAG, "update scene to transition default: $aviId")
            }
        }
    }

    companion object {
        private val TAG = BaseControllerDetailsViewModel::class.java.simpleName
    }
}
