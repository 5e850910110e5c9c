/*
 * Declares callbacks for the success or failure of removing a sensor association.
 */
package com.alvafen.util

interface OnRemoveSensorAssociationListener {
    fun onSuccess()
    fun onFail()
}
