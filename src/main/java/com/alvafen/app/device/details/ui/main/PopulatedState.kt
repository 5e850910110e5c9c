/*
 * Association state carrying the adapter data for a non-empty tab list.
 */
package com.alvafen.app.device.details.ui.main

data class PopulatedState(val controllerAssociateStateProps: ControllerAssociateAdapterItem) : ControllerAssociationState()
