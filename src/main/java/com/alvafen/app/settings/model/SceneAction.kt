/*
 * Immutable action carrying a single Boolean actionType flag.
 */
package com.alvafen.app.settings.model

data class SceneAction (
    val actionType: Boolean
)
