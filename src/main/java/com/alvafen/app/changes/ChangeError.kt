/*
 * Holds a pushed change with its error codes as read by Gson; private setters leave filling the
 * fields to deserialization.
 */
package com.alvafen.app.changes

import com.alvafen.rest.PushChanges
import com.google.gson.annotations.Expose

class ChangeError {

    @Expose
    var change: PushChanges.Change? = null
        private set
    @Expose
    var error: Error? = null
        private set

    inner class Error {
        @Expose
        var errorCode: List<Int>? = null
            private set
    }}
