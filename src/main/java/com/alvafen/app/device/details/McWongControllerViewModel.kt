/*
 * Extends the MM sensor controller view model: before saving, a pending change to `sensor_mode` or
 * `als_ctr_operation_mode` is replaced by a change to `active`.
 */
package com.alvafen.app.device.details

import org.androidannotations.annotations.EBean

@EBean
open class McWongControllerViewModel: MMSensorControllerViewModel() {

    override fun processKeysBeforeSaving() {
        super.processKeysBeforeSaving()
        if(changesSet.contains("sensor_mode") || changesSet.contains("als_ctr_operation_mode")) {
            changesSet.remove("sensor_mode")
            changesSet.remove("als_ctr_operation_mode")
            changesSet.add("active")
        }
    }

}
