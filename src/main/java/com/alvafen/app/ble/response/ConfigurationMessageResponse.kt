/*
 * Response carrying one integer configuration value; it is open so specific settings can subclass
 * it.
 */
package com.alvafen.app.ble.response

open class ConfigurationMessageResponse(val configValue: Int) : MessageResponse()
