/*
 * Opens the behavior settings screen for a tapped behavior of a controller.
 */
package com.alvafen.app.device.details

import android.content.Context
import com.alvafen.domain.Behavior
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator

open class BehaviorListHandlers(val context: Context) {

    /**
     * Passes the controller's locator and the behavior's aviId wrapped in IdLocator.
     */
    fun onClickItem(behavior: Behavior, locator: ItemLocator) {
        BehaviorSettingsActivity_.intent(context)
                .controllerLocator(locator)
                .behaviorId(IdLocator(behavior.aviId))
                .start()
    }

}
