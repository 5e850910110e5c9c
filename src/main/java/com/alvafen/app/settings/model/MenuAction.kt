/*
 * Wraps a single SettingsViewModel.ScreenFeatures value as an immutable action payload.
 */
package com.alvafen.app.settings.model

import com.alvafen.app.settings.viewmodel.SettingsViewModel

data class MenuAction (
    val actionType: SettingsViewModel.ScreenFeatures
)
