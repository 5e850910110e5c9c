/*
 * Reuses the MM sensor controller screen and layout, but creates `McWongControllerViewModel_` as
 * its view model.
 */
package com.alvafen.app.device.details

import com.alvafen.R
import org.androidannotations.annotations.EActivity

@EActivity(R.layout.activity_base_sensor_controller_settings)
open class McWongControllerActivity : MMSensorControllerActivity() {
    override fun createViewModel(): MMSensorControllerViewModel {
        return McWongControllerViewModel_.getInstance_(this)
    }
}
