/*
 * Tracks accumulated field changes per registered observable. register stores a clone as a
 * baseline with an empty change map. notifyChanges asks the observable for its differences from
 * that baseline, merges them in and stores a new clone as the baseline, so each call reports only
 * what changed since the last one. Lookups rely on ChangesObservable's equals and hashCode.
 */
package com.alvafen.app.changes;

import android.util.Log;

import com.alvafen.app.logger.AviOnLogger;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class ChangesListener {

    private static String TAG = ChangesListener.class.getSimpleName();

    private static ChangesListener mInstance;

    private static Map<ChangesObservable, Map<String, Object>> observables;

    // Prevent direct instantiation
    private ChangesListener() {
        observables = Maps.newHashMap();
    }

    private ChangesObservable getBaseObservable(ChangesObservable changesObservable) {
        // A linear scan is needed because the map hands back values, not the stored key that holds
        // the baseline.
        for (ChangesObservable observable : observables.keySet()) {
            if (observable.equals(changesObservable)) {
                return observable;
            }
        }
        return null;
    }

    /**
     * Getting the singleton instance for this Listener
     */
    public static ChangesListener getInstance() {
        if( mInstance == null ) {
            mInstance = new ChangesListener();
        }
        return mInstance;
    }

    public void clear() {
        observables.clear();
    }

    public Map<String, Object> getChanges(ChangesObservable changesObservable, boolean needsToBeCleanedUp) {
        Map<String, Object> currentChanges = observables.get(changesObservable);
        AviOnLogger.d(TAG, "getChanges, currentChanges before clean: " + (currentChanges == null ? "none" : currentChanges.toString()));
        if (needsToBeCleanedUp) {
            AviOnLogger.d(TAG, "getChanges, cleaning...");
            Map<String, Object> emptyChanges = new HashMap<>();
            // The caller gets the old map and keeps the accumulated changes, while the stored
            // entry starts again empty.
            observables.put(changesObservable, emptyChanges);
        }
        AviOnLogger.d(TAG,"getChanges, currentChanges after clean: " + (currentChanges == null ? "none" : currentChanges.toString()));
        return currentChanges;
    }

    public Map<String, Object> getChanges(ChangesObservable changesObservable) {
        return getChanges(changesObservable, false);
    }


    public boolean hasChanges(ChangesObservable changesObservable) {
        Map<String, Object> currentChanges = observables.get(changesObservable);
        return currentChanges != null && !currentChanges.isEmpty();
    }

    public void notifyChanges(ChangesObservable changesObservable){
        Map<String, Object> newChanges = changesObservable.getChanges(getBaseObservable(changesObservable));
        Map<String, Object> currentChanges = observables.get(changesObservable);
        // Removing first matters: put with an equal key would keep the old key object and so the
        // stale baseline.
        observables.remove(changesObservable);
        if (currentChanges != null) {
            currentChanges.putAll(newChanges);
        }
        try {
            // An unregistered observable loses its new changes and is stored with a null map. If
            // cloning fails, the entry stays removed and its changes are lost.
            observables.put((ChangesObservable) changesObservable.clone(), currentChanges);
        } catch (CloneNotSupportedException e) {
            Log.w(TAG, "Observable couldn't be not updated");
        }
    }

    public void register(ChangesObservable changesObservable){
        Map<String, Object> changes = new HashMap<>();
        try {
            // Re-registering an equal observable keeps the existing key but resets its change map
            // to empty.
            observables.put((ChangesObservable) changesObservable.clone(), changes);
        } catch (CloneNotSupportedException e) {
            Log.w(TAG, "Observable couldn't be not registered");
        }
    }

    public void unregister(ChangesObservable changesObservable){
        observables.remove(changesObservable);
    }
}
