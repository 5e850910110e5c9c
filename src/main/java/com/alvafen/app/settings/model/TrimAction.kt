/*
 * Immutable action carrying a single Int highDim value for trim.
 */
package com.alvafen.app.settings.model

data class TrimAction (
    val highDim: Int
)
