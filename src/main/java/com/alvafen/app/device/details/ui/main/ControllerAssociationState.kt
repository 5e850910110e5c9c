/*
 * Empty sealed base for association states; this file declares no subtypes.
 */
package com.alvafen.app.device.details.ui.main

sealed class ControllerAssociationState {
}
