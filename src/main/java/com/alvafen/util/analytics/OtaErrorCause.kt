/*
 * Failure stages an OTAEvent can report; NONE is OTAEvent's default cause.
 */
package com.alvafen.util.analytics

enum class OtaErrorCause {
	PING,
	GATT_CONNECTION,
	WRITE_FIRM,
	VALIDATION,
	NONE
}
