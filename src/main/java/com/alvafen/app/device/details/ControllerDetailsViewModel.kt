/*
 * Controller-typed form of the shared details view model, injectable as an AndroidAnnotations
 * bean.
 */
package com.alvafen.app.device.details

import com.alvafen.domain.Controller
import org.androidannotations.annotations.EBean

@EBean
open class ControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>() {

    companion object {
        private val TAG = ControllerDetailsViewModel::class.java.simpleName
    }
}
