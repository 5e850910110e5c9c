/*
 * A DelayCommand that debounces: each post replaces any still-pending runnable, so only the last
 * one posted within the delay window runs, and it runs on the main thread.
 */
package com.alvafen.app.common;

import android.os.Handler;
import android.os.Looper;

import com.alvafen.app.ble.BluetoothLeService;

public class ThrottledCommand extends DelayCommand {

    private ThrottledCommand(long delay) {
        super(delay);
    }

    private ThrottledCommand(long ownerId, long delay, BluetoothLeService.CommandType type) {
        super(ownerId, delay, type);
    }

    public static ThrottledCommand create(long delay) {
        return new ThrottledCommand(delay);
    }

    public static ThrottledCommand create(long ownerId, long delay, BluetoothLeService.CommandType type) {
        return new ThrottledCommand(ownerId, delay, type);
    }

    @Override
    public void post(final Runnable runnable) {

        // The handler is created lazily on the main looper at the first post.
        if (lastCommandHandler == null) {
            lastCommandHandler = new Handler(Looper.getMainLooper());
        }
        // Example: posts at 0 ms and 60 ms with a 100 ms delay run only the second runnable, at
        // 160 ms.
        cancel();
        lastCommandRunnable = runnable;
        lastCommandHandler.postDelayed(runnable, delay);
    }

    public void cancel() {
        // The reference is kept after removal, so calling cancel again is harmless.
        if (lastCommandRunnable != null) {
            lastCommandHandler.removeCallbacks(lastCommandRunnable);
        }
    }

}
