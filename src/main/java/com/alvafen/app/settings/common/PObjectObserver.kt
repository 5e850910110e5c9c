package com.alvafen.app.settings.common

import android.view.View
import androidx.lifecycle.s

/**
 * Takes one liveData of type s<T> and returns a View for it.
 */
interface PObjectObserver<T> {

    fun observe(liveData: s<T>): View
}
