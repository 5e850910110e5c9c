/*
 * Sets the service's session and notifications-manager fields from their getInstance_ factories.
 * intent() builds start intents that target this subclass.
 */
package com.alvafen.app.countdown;

import android.content.Context;

import com.alvafen.app.AviOnNotificationsManager_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class CountdownService_ extends CountdownService {

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        session = AviOnSession_.getInstance_(this);
        aviOnNotificationsManager = AviOnNotificationsManager_.getInstance_(this);
    }

    public void onCreate() {
        // init_ must run before super.onCreate, which reads the session.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            // Targets this subclass, so the started service is the one whose fields are filled in
            // onCreate.
            super(context, CountdownService_.class);
        }
    }
}
