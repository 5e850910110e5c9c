package com.alvafen.domain;

/**
 * Something whose on/off state can be watched.
 */
public interface ItemStateObservable {

    void addStateObserver(ItemStateObserver itemStateObserver);

    void removeStateObserver(ItemStateObserver itemStateObserver);
}
