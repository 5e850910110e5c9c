/*
 * Event kinds; AvionEvent exposes the chosen constant's name as the event name.
 */
package com.alvafen.util.analytics

enum class AvionEvents {
	LOGIN,
	CLAIM,
	OTA,
	API_CALL,
	DEVICE_FOUND,
}
