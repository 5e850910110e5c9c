/*
 * Lazily built, process-wide instance of the device selector, wired with the application context
 * and the shared TrackEventExecutor. getInstance_ builds it on the first call, suspending the
 * view-change notifier during construction and then restoring the previous one. Later calls return
 * the same object, so every caller shares one device pool.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BluetoothLeDeviceSelector_
    extends BluetoothLeDeviceSelector
{

    private Context context_;

    private BluetoothLeDeviceSelector_(Context context) {
        context_ = context;
    }

    public static BluetoothLeDeviceSelector_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BluetoothLeDeviceSelector_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static BluetoothLeDeviceSelector_ instance_;

    private Object rootFragment_;

    /**
     * Runs once, straight after construction in getInstance_.
     */
    private void init_() {
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        context = context_;
    }

    private BluetoothLeDeviceSelector_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

}
