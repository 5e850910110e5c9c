/*
 * Log destinations: LOCAL writes only to logcat. SERVER also appends to the Crashlytics log and,
 * for an authenticated user whose credentials have logging active, to the file logger singleton.
 */
package com.alvafen.app.logger;

import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.domain.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public enum LogType {
    LOCAL {
        public void log(int level, String TAG, String text) {
            Log.println(level, TAG, text);
        }
    },

    SERVER {
        public void log(int level, String TAG, String text) {
            // Example: level 3 with tag Net and text ok is recorded as (3)(Net) : ok.
            FirebaseCrashlytics.getInstance().log("(" + level + ")" + "(" + TAG + ")" + " : " + text);
            Log.println(level, TAG, text);
            // Credentials are checked for null before isLoggingActive, so a signed-in user without
            // credentials skips file logging.
            if(User.isAuthenticated() && User.getInstance().getCredentials() != null && User.getInstance().getCredentials().isLoggingActive()){
                FileLoggerExecutor_.getInstance_(AviOnApplication.getInstance()).log(level,TAG,text);
            }
        }
    };

    public static LogType getDefault() {
        return SERVER;
    }

    public abstract void log(int level, String TAG, String text);

}
