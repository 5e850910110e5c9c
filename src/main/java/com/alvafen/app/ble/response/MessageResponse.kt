/*
 * Base for responses: it stores the raw body bytes and renders them as hex.
 */
package com.alvafen.app.ble.response

import com.alvafen.util.DataUtils
import java.io.Serializable

abstract class MessageResponse : Serializable {
    var body: ByteArray? = null
        get() = field
        set(responseBody) {
            field = responseBody
        }

    /**
     * Throws if body is still null, because !! is applied before the hex conversion.
     */
    val bodyString: String
        get() = DataUtils.bytesToHex(body!!)
}
