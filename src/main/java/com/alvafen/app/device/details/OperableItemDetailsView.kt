/*
 * Details-screen contract, beyond `ViewModelContext`, for loading components and refreshing shown
 * info.
 */
package com.alvafen.app.device.details

import com.alvafen.app.common.viewmodel.ViewModelContext

interface OperableItemDetailsView : ViewModelContext {
    fun loadViewComponents()
    fun refreshInfo()
    fun refreshCandlelightInfo()
    fun refreshColorInfo()
    fun sceneRemoved()
    fun groupMembersRemoved()
}
