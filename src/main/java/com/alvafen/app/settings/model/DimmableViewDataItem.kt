/*
 * Interface exposing only a read-only power on/off status flag.
 */
package com.alvafen.app.settings.model

interface DimmableViewDataItem {

    val powerOnOffStatus : Boolean
}
