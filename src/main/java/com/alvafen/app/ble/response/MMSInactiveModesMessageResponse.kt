/*
 * Carries the alsMode and msMode values; the inherited configValue is always 0.
 */
package com.alvafen.app.ble.response

class MMSInactiveModesMessageResponse(val alsMode: Int, val msMode: Int) :
    ConfigurationMessageResponse(0)
