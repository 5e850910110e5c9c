/*
 * Describes one API call for analytics, with device, app, request and timing details, and flattens
 * them into a Bundle under fixed upper-case keys. The event always carries OK status and the
 * API_CALL name, whatever apiCode holds.
 */
package com.alvafen.util.analytics

import android.os.Bundle

class ApiCallEvent(
	val id: String,
	val osVersion: String,
	val phoneModel: String,
	val appVersion: String,
	val appBranding: String,
	val apiMethod: String,
	val apiPath: String,
	val apiCode: Int,
	val apiResponseTime: Long,
	val apiRetry: Int,
	val phoneBleMesh: Boolean,
	val userToken: String?
) : AvionEvent(AvionEventStatus.OK, AvionEvents.API_CALL) {

	override val parameters: Bundle
		get() {
			val bundle = Bundle()
			bundle.putString("ID", id)
			// PLATFORM has no matching field; it is always this constant.
			bundle.putString("PLATFORM", "Android")
			bundle.putString("OS_VERSION", osVersion)
			bundle.putString("PHONE_MODEL", phoneModel)
			bundle.putString("APP_VERSION", appVersion)
			bundle.putString("APP_BRANDING", appBranding)
			bundle.putString("API_METHOD", apiMethod)
			bundle.putString("API_PATH", apiPath)
			bundle.putInt("API_CODE", apiCode)
			bundle.putLong("API_RESPONSE_TIME_MS", apiResponseTime)
			bundle.putInt("API_RETRY", apiRetry)
			bundle.putBoolean("PHONE_BLE_MESH", phoneBleMesh)
			// A null userToken is still put under its key, with a null value.
			bundle.putString("USER_TOKEN", userToken)

			return bundle
		}

	override fun toString(): String {
		// A null userToken prints as 'null' inside the quotes.
		return "ApiCallEvent(id='$id', osVersion='$osVersion', phoneModel='$phoneModel', appVersion='$appVersion', appBranding='$appBranding', apiMethod='$apiMethod', apiPath='$apiPath', apiCode=$apiCode, apiResponseTime=$apiResponseTime, apiRetry=$apiRetry, phoneBleMesh=$phoneBleMesh, userToken='$userToken')"
	}
}
