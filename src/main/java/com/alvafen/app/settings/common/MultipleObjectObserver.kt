package com.alvafen.app.settings.common

import android.view.View
import androidx.lifecycle.s
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.PresetViewDataItem

/**
 * Adds one method per stream; U is the payload type for the colour-mode stream only.
 */
interface MultipleObjectObserver<T, U> : PObjectObserver<T> {

    fun observeColorMode(liveData: s<U>): View

    fun observeDimming(liveData: s<DimmingViewDataItem>): View

    fun observeSaturation(liveData: s<DimmingViewDataItem>): View

    fun observePreset(liveData: s<PresetViewDataItem>): View

    fun observeCCT(liveData: s<DimmingViewDataItem>): View
}
