/*
 * Orders controllers by their name values using compareValues, the natural ordering of those
 * names.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.Controller

class ControllerNameComparator : Comparator<Controller> {
    override fun compare(controller: Controller, other: Controller) = compareValues(controller.name, other.name)
}
