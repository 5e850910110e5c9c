package com.alvafen.app.settings.model

import androidx.lifecycle.m
import androidx.lifecycle.s
import androidx.lifecycle.t

open class ActionLiveData<T> : s<T>() {

    override fun observe(owner: m, observer: t<in T>) {

        // A second observer throws, so each action reaches one observer only.
        if (hasObservers()) {
            throw (Throwable("Only one observer at a time may subscribe to a ActionLiveData"))
        }

        // Deliver each non-null action once, then clear it
        super.observe(owner, t{
            // Null is the cleared state set after delivery and is never passed on.
            if (it == null) {
                return@t
            }
            observer.onChanged(it)
            // Clearing after delivery stops a later subscriber from receiving the same action
            // again.
            value = null
        })
    }

    fun sendAction(action: T) {
        value = action
    }
}
