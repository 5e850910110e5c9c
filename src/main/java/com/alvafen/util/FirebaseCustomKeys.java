/*
 * Attaches diagnostic values to Crashlytics reports as custom keys under fixed labels. It also
 * sets the Crashlytics user id to the signed-in user's email, or clears it with null. Each setter
 * replaces the previous value for its key.
 */
package com.alvafen.util;

import com.alvafen.domain.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseCustomKeys {

    private static String CRASHLYTICS_KEY_DEVICE_ID = "Last known device id";
    private static String CRASHLYTICS_KEY_ANDROID_ID  = "Android ID";
    private static String CRASHLYTICS_KEY_LAST_UPDATE  = "Last update time";
    private static String CRASHLYTICS_KEY_SERVER_URL  = "Server URL";


    public static void setAndroidID(String id) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_ANDROID_ID, id);
    }

    public static void setDeviceID(long id) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_DEVICE_ID, id);
    }

    public static void setLastUpdate(long updateTimestamp) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_LAST_UPDATE, updateTimestamp);
    }

    public static void setServerURL(String address) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_SERVER_URL, address);
    }

    /**
     * The user id is fixed only when this is called, so it must be called again after
     * authentication changes.
     */
    public static void setupEmail() {
        User.getInstance();
        if (User.isAuthenticated()) {
            FirebaseCrashlytics.getInstance().setUserId(User.getInstance().getEmail());
        } else {
            FirebaseCrashlytics.getInstance().setUserId(null);
        }
    }
}
