// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: no analytics backend under Robolectric, so logged events are kept in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }
}
