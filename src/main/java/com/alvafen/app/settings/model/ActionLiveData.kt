/*
 * LiveData for one-shot actions: sendAction sets the value, and observe admits only one observer
 * at a time, wrapping it so that each delivered action is cleared.
 */
package com.alvafen.app.settings.model

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

open class ActionLiveData<T> : MutableLiveData<T>() {

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        if (hasObservers()) {
            throw (Throwable("Only one observer at a time may subscribe to a ActionLiveData"))
        }

        // Deliver each non-null action once, then clear it
        super.observe(owner, Observer{
            if (it == null) {
                return@Observer
            }
            observer.onChanged(it)
            // Clearing stops a re-subscribing observer from getting the same action again, and the
            // null dispatch this causes is dropped by the check above.
            value = null
        })
    }

    fun sendAction(action: T) {
        value = action
    }
}
