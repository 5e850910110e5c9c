/*
 * Carries bus and CC-in activity flags; the inherited configValue is always 0.
 */
package com.alvafen.app.ble.response

class GuestMMSActiveMessageResponse(val busActive: Boolean, val ccActive: Boolean) :
    ConfigurationMessageResponse(0)
