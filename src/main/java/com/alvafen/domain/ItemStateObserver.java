package com.alvafen.domain;

/**
 * Told when the state of an observed item changes.
 */
public interface ItemStateObserver {

    void onStateChanged(ItemStateObservable stateObservable);
}
