/*
 * Turns an error response body into a ChangeError, returning null when the body is null or cannot
 * be parsed.
 */
package com.alvafen.app.changes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.androidannotations.annotations.EBean;

@EBean
public class ChangeErrorParser {

    public ChangeError parse(String body) {
        try{
            final GsonBuilder gson = new GsonBuilder();
            // Only ChangeError fields marked with @Expose are read from the JSON.
            gson.excludeFieldsWithoutExposeAnnotation();
            Gson gsonParser = gson.create();

            if(body != null) {
                return gsonParser.fromJson(body, ChangeError.class);
            }
        } catch (Exception e) {
            // Parse failures are reported to Crashlytics with the message and raw body, and the
            // method then falls through to null.
            InterruptedException exception = new InterruptedException("Exception:" + e.getMessage() + "Error parsing response = " + body);
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        return null;

    }
}
