/*
 * Extends the single-value observer contract with one method per lighting control. Each method
 * takes a MutableLiveData and returns a View for it. U types the colour mode data, while dimming,
 * saturation and CCT share DimmingViewDataItem.
 */
package com.alvafen.app.settings.common

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.PresetViewDataItem

interface MultipleObjectObserver<T, U> : PObjectObserver<T> {

    fun observeColorMode(liveData: MutableLiveData<U>): View

    fun observeDimming(liveData: MutableLiveData<DimmingViewDataItem>): View

    fun observeSaturation(liveData: MutableLiveData<DimmingViewDataItem>): View

    fun observePreset(liveData: MutableLiveData<PresetViewDataItem>): View

    fun observeCCT(liveData: MutableLiveData<DimmingViewDataItem>): View
}
