/*
 * Lists one controller's behaviors and compares them between the session's current location and
 * its dirty copy. Both methods find the controller through controllerLocator, which must be
 * assigned before either is called. fetchBehaviors runs in the background and publishes through
 * LiveData with postValue, while compareChanges runs on the caller's thread and returns a map
 * keyed by behavior id.
 */
package com.alvafen.app.device.details

import androidx.lifecycle.MutableLiveData
import com.alvafen.app.common.ViewModel
import com.alvafen.domain.Behavior
import com.alvafen.domain.BehaviorChange
import com.alvafen.domain.Controller
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.schedule.Schedule
import com.alvafen.util.SchedulesLimitHelper
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class BehaviorsListViewModel : ViewModel() {

    /**
     * Filled from the dirty copy, so it shows unsaved edits.
     */
    val behaviorLiveData = MutableLiveData<List<Behavior>>()
    val excessSchedules = MutableLiveData<List<Schedule>>()

    lateinit var controllerLocator: ItemLocator
    @Bean
    protected lateinit var schedulesLimitHelper: SchedulesLimitHelper

    /**
     * Set by fetchBehaviors from the current location; stays 0 until that call has run.
     */
    var maxBehaviors = 0

    /**
     * Behaviors that have not changed get no entry. Example: current ids [1,2] and dirty ids [2,3]
     * give 1 DELETED, 3 CREATED, and 2 MODIFIED only if one of the compared fields differs.
     */
    fun compareChanges(): HashMap<Long, BehaviorChange> {
        val result = hashMapOf<Long, BehaviorChange>()

        val currentBehaviors = (session.currentLocation.findItem(controllerLocator) as Controller).sortedBehaviors
        val currentBehaviorsId = currentBehaviors.map { it.behaviorId }

        val dirtyLocationBehaviors =
            (session.dirtyLocationsCopy.findItem(controllerLocator) as Controller).sortedBehaviors
        val dirtyLocationsBehaviorsId = dirtyLocationBehaviors.map { it.behaviorId }

        // An id present in both lists is visited twice, and the second pass writes the same value
        // to the same key.
        val allBehaviorsId = currentBehaviorsId + dirtyLocationsBehaviorsId

        for (id in allBehaviorsId) {
            // Ids equal to zero are skipped and never reach the result.
            if (id != 0L) {
                val currentBehavior =
                    (session.currentLocation.findItem(controllerLocator) as Controller).findBehavior(IdLocator(id))
                val dirtyBehavior =
                    (session.dirtyLocationsCopy.findItem(controllerLocator) as Controller).findBehavior(IdLocator(id))

                when {
                    currentBehavior != null && dirtyBehavior == null -> {
                        result[id] = BehaviorChange.DELETED
                    }
                    currentBehavior == null && dirtyBehavior != null -> {
                        result[id] = BehaviorChange.CREATED
                    }
                    // Compares the week, time and mode fields one by one, and any single
                    // difference marks the id MODIFIED.
                    currentBehavior!!.active != dirtyBehavior!!.active ||
                            currentBehavior.startWeek != dirtyBehavior.startWeek ||
                            currentBehavior.startHourMinute != dirtyBehavior.startHourMinute ||
                            currentBehavior.startALSMode != dirtyBehavior.startALSMode ||
                            currentBehavior.startMSMode != dirtyBehavior.startMSMode ||
                            currentBehavior.startOccupancyMode != dirtyBehavior.startOccupancyMode ||
                            currentBehavior.endWeek != dirtyBehavior.endWeek ||
                            currentBehavior.endHourMinute != dirtyBehavior.endHourMinute ||
                            currentBehavior.endALSMode != dirtyBehavior.endALSMode ||
                            currentBehavior.endMSMode != dirtyBehavior.endMSMode ||
                            currentBehavior.endOccupancyMode != dirtyBehavior.endOccupancyMode -> {
                        result[id] = BehaviorChange.MODIFIED
                    }
                }
            }
        }

        return result
    }

    @Background
    open fun fetchBehaviors() {
        val controller = session.dirtyLocationsCopy.findItem(controllerLocator) as Controller
        val hardwareDescriptor = controller.hardwareDescriptor
        val hasAviOnSensorConfig = hardwareDescriptor.product.hasAviOnSensorConfig()
        // The limit comes from the current location, while the list posted below comes from the
        // dirty copy.
        maxBehaviors = session.currentLocation.getMaxBehaviors(hasAviOnSensorConfig)
        if (hasAviOnSensorConfig) {
            // Only published when the product has this sensor config; otherwise excessSchedules
            // keeps its previous value.
            excessSchedules.postValue(schedulesLimitHelper.excessDeviceSchedules)
        }
        behaviorLiveData.postValue(
            controller.sortedBehaviors
                .toList()
        )
    }
}
