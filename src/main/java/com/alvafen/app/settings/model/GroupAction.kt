/*
 * Immutable value holding a single boolean action type flag.
 */
package com.alvafen.app.settings.model

data class GroupAction (val actionType : Boolean)
