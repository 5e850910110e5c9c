/*
 * Rate-limits posted runnables with a leading run and a trailing run. A post outside the delay
 * window runs at once. A post inside the window replaces the one pending runnable, which is
 * scheduled to run later, so only the latest filtered runnable survives.
 */
package com.alvafen.app.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvafen.app.ble.BluetoothLeService;

public class BufferingCommand extends DelayCommand {
    private static final String TAG = "BufferingCommand";

    private long lastTimestampExecuted = 0;
    private long lastTimestampFiltered = 0;
    private Runnable lastRunnableFiltered;
    /**
     * Built without a looper argument, so it binds to the looper of the thread that constructs the
     * command; immediate and trailing runs are posted here.
     */
    private Handler handler = new Handler();

    private BufferingCommand(long lightId, long delay, BluetoothLeService.CommandType type) {
        super(lightId, delay, type);
        lastCommandHandler = new Handler(Looper.getMainLooper());
        lastCommandRunnable = () -> {
            Long currentTime = System.currentTimeMillis();
            // Re-checks the window at fire time and records the trailing run as executed.
            if (lastTimestampExecuted <= currentTime - this.delay) {
                handler.post(lastRunnableFiltered);
                lastTimestampExecuted = currentTime;
            }
        };
    }

    public static BufferingCommand create(long lightId, long delay, BluetoothLeService.CommandType type) {
        return new BufferingCommand(lightId, delay, type);
    }

    private void reset() {
        cancel();
        lastRunnableFiltered = null;
    }

    public void cancel() {
        if (lastCommandRunnable != null) {
            lastCommandHandler.removeCallbacks(lastCommandRunnable);
        }
    }


    @Override
    public void post(Runnable runnable) {
        Long currentTimestamp = System.currentTimeMillis();
        // lastTimestampExecuted starts at 0, so the first post runs immediately; reset drops any
        // pending trailing run because this one supersedes it.
        if (lastTimestampExecuted <= currentTimestamp - delay) {
            reset();
            handler.post(runnable);
            lastTimestampExecuted = currentTimestamp;
            Log.d(TAG, "Send command");
        } else {
            //Reset added callback
            lastCommandHandler.removeCallbacks(lastCommandRunnable);
            lastRunnableFiltered = runnable;
            lastTimestampFiltered = currentTimestamp;

            //Associate callback for the last added pending command
            long newdelay = delay * 2 - (lastTimestampFiltered - lastTimestampExecuted);
            lastCommandHandler.postDelayed(lastCommandRunnable, newdelay);

            Log.d(TAG, "Filtered command");

        }
    }

}
