/*
 * Association state telling the UI that the selected tab's list is empty.
 */
package com.alvafen.app.device.details.ui.main

import com.alvafen.app.device.details.ui.main.ControllerAssociationFragment.ControllerAssociationType

data class EmptyState(val selectedType: ControllerAssociationType) : ControllerAssociationState()
