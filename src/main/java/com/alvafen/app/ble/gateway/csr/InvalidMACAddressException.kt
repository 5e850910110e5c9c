/*
 * Exception whose only content is the message passed to Exception.
 */
package com.alvafen.app.ble.gateway.csr

class InvalidMACAddressException(errorMessage: String) : Exception(errorMessage)
