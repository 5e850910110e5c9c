/*
 * Static logging front end: each two-argument method sends a message at the matching
 * android.util.Log priority to one shared LogType. Each varargs overload instead sends it to every
 * LogType passed, in the order given.
 */
package com.alvafen.app.logger;

import android.util.Log;

public class AviOnLogger {

    /**
     * Starts as LogType.getDefault(), which is SERVER; being protected and non-final, it can be
     * reassigned from this package or a subclass.
     */
    protected static LogType defaultLogger = LogType.getDefault();

    public static void d(String TAG, String msg){
        defaultLogger.log(Log.DEBUG, TAG, msg);
    }

    public static void e(String TAG, String msg){
        defaultLogger.log(Log.ERROR, TAG, msg);
    }

    public static void i(String TAG, String msg){
        defaultLogger.log(Log.INFO, TAG, msg);
    }

    public static void v(String TAG, String msg){
        defaultLogger.log(Log.VERBOSE, TAG, msg);
    }

    public static void w(String TAG, String msg){
        defaultLogger.log(Log.WARN, TAG, msg);
    }

    /**
     * With no types passed the loop runs zero times and nothing is logged; the default logger is
     * not used as a fallback.
     */
    public static void d(String TAG, String msg, LogType... types){
        for(LogType type : types)
            type.log(Log.DEBUG, TAG, msg);
    }

    public static void e(String TAG, String msg, LogType... types){
        for(LogType type : types)
            type.log(Log.ERROR, TAG, msg);
    }

    public static void i(String TAG, String msg, LogType... types){
        for(LogType type : types)
            type.log(Log.INFO, TAG, msg);
    }

    public static void w(String TAG, String msg, LogType... types){
        for(LogType type : types)
            type.log(Log.WARN, TAG, msg);
    }
}
