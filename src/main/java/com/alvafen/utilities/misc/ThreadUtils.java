/*
 * Runs work on a shared pool of scheduled threads, now or after a delay, and pauses the calling
 * thread.
 */
package com.alvafen.utilities.misc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background work and pauses.
 */
public class ThreadUtils {

    /**
     * One pool of four threads for the whole process.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4);

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void execute(Runnable runnable, long delayInMillis) {
        // The delay counts from this call.
        EXECUTOR.schedule(runnable, delayInMillis, TimeUnit.MILLISECONDS);
    }

    public static void sleep(long seconds) {
        sleepInMillis(TimeUnit.SECONDS.toMillis(seconds));
    }

    public static void sleepInMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early and the interrupt flag is set again, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
