package com.alvafen.app.settings.common

import android.view.View
import androidx.lifecycle.MutableLiveData

/**
 * Takes one liveData of type MutableLiveData<T> and returns a View for it.
 */
interface PObjectObserver<T> {

    fun observe(liveData: MutableLiveData<T>): View
}
