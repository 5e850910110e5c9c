/*
 * Keeps the behavior being added or edited for one controller and publishes it through
 * behaviorLiveData. initialize, performDeletion and refreshData run in the background against the
 * session's dirty copy of locations and post their results back. initialize must run first,
 * because it sets controllerLocator, which the other methods read.
 */
package com.alvafen.app.device.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alvafen.app.common.ViewModel
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

@EBean
open class BehaviorViewModel : ViewModel() {

    val behavior: Behavior?
        get() = this.behaviorLiveData.value

    /**
     * Returns null until initialize's posted value has reached behaviorLiveData.
     */
    val behaviorId: IdLocator?
        get() {
            val behavior = this.behavior
            if (behavior != null) {
                return IdLocator(behavior.behaviorId)
            }
            return null
        }

    lateinit var controllerLocator: ItemLocator

    val behaviorLiveData = MutableLiveData<Behavior>()

    @Background
    open fun initialize(
        controllerLocator: ItemLocator,
        locator: IdLocator?
    ) {
        this.controllerLocator = controllerLocator

        val controller =
            this.session.dirtyLocationsCopy.findItem(this.controllerLocator) as Controller

        val existingBehaviors = controller.behaviors

        // A non-null locator edits an existing behavior, and null creates a new one.
        if (locator != null) { // EDIT mode
            val behavior = controller.findBehavior(locator)
            this.behaviorLiveData.postValue(behavior)
        } else { // ADD case
            // The next id is chosen from the existing behaviors and from whether the product has a
            // sensor configuration.
            val newBehaviorId = this.session.dirtyLocationsCopy.getNextBehaviorId(
                    existingBehaviors,
                    controller.hardwareDescriptor?.product?.hasAviOnSensorConfig() == true)
            val behavior = Behavior(newBehaviorId, controllerId = this.controllerLocator.key)
            // The new behavior joins the controller's list in the dirty copy before it is posted.
            controller.behaviors.add(behavior)
            this.behaviorLiveData.postValue(behavior)
        }
    }

    /**
     * Returns a new LiveData that receives true once the background deletion has finished.
     */
    fun deleteBehavior(): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        this.performDeletion(result)
        return result
    }

    fun toggleActive(isActive: Boolean) {
        val behavior = this.behavior
        // If no behavior is loaded yet, it reloads instead, and the requested active state is not
        // applied.
        if (behavior != null) {
            behavior.active = isActive
        } else {
            this.refreshData()
        }
    }

    @Background
    open fun performDeletion(result: MutableLiveData<Boolean>) {
        val behavior = this.behavior
        if (null != behavior) {
            val controller =
                this.session.dirtyLocationsCopy.findItem(this.controllerLocator) as Controller
            controller.behaviors.remove(behavior)
        }
        // True is posted even when no behavior was loaded and nothing was removed.
        result.postValue(true)
    }

    @Background
    open fun refreshData() {
        val behavior = this.behavior
        if (behavior != null) {
            // Looks the behavior up again by id so observers get the instance currently held in
            // the dirty copy.
            this.behaviorLiveData.postValue(
                    (this.session.dirtyLocationsCopy
                            .findItem(this.controllerLocator) as Controller)
                                    .findBehavior(IdLocator(behavior.behaviorId)))
        }
    }

}
