/*
 * Wires the bridge's ten collaborators from one context, calls afterInject once they are all set,
 * and turns each connection and scan method into a task for BackgroundExecutor. The bridge gets
 * its two resolvers from two getInstance_ calls, and each call builds a new one, so bleApiResolver
 * and bleApiResolverForSniffer keep separate state. Calls to the same method that carries a serial
 * name, such as connect, changeConnectionState or startScan, run one at a time in call order.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.response.dimming.BLEPushMessageResponseListener_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Not a singleton: every getInstance_ call builds and injects a new bridge. Every override below
 * only queues the parent method on BackgroundExecutor and returns at once.
 */
public final class SamsungBridge_
    extends SamsungBridge
{

    private Context context_;
    private Object rootFragment_;

    private SamsungBridge_(Context context) {
        context_ = context;
        init_();
    }

    private SamsungBridge_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static SamsungBridge_ getInstance_(Context context) {
        return new SamsungBridge_(context);
    }

    public static SamsungBridge_ getInstance_(Context context, Object rootFragment) {
        return new SamsungBridge_(context, rootFragment);
    }

    /**
     * afterInject comes last, after every field above is assigned, so it can use any of them; the
     * resolvers receive rootFragment_, which stays null when the one-argument constructor was
     * used.
     */
    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        permissionsManager = PermissionsManager_.getInstance_(context_);
        deviceSelector = BluetoothLeDeviceSelector_.getInstance_(context_);
        session = AviOnSession_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        pushMessageResponseListener = BLEPushMessageResponseListener_.getInstance_(context_);
        bleApiResolver = BLEApiResolver_.getInstance_(context_, rootFragment_);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
        permissionsHelper = PermissionsHelper_.getInstance_(context_);
        bleApiResolverForSniffer = BLEApiResolver_.getInstance_(context_, rootFragment_);
        afterInject();
    }

    /**
     * Re-runs init_ so every injected bean is fetched again for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        // Every bean is fetched again and afterInject runs a second time, so its setup is redone
        // for the new context and the old resolvers are replaced by new ones.
        init_();
    }

    @Override
    protected void changeConnectionState(final ConnectionState state) {
        // The serial name keeps state changes in call order, so a later state cannot be applied
        // before an earlier one.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "changeConnectionState") {
            @Override
            public void execute() {
                try {
                    // A Throwable from the parent is handed to the default uncaught-exception
                    // handler; it is not thrown back to the caller, who has already returned.
                    SamsungBridge_.super.changeConnectionState(state);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkScan(final byte[] scanRecord, final String hexString) {
        // scanRecord is passed on by reference, not copied, so the caller must not reuse that
        // buffer before the task runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.checkScan(scanRecord, hexString);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void decryptMessages(final byte[] scanRecord, final byte[] companyID, final String hexString) {
        // scanRecord and companyID are handed over as they are, so both must stay unchanged until
        // the task has run.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.decryptMessages(scanRecord, companyID, hexString);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.disconnect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void connect() {
        // Waits 500 ms, then runs on the BLE_CONNECTION queue, so a second connect made while one
        // is running waits for the first to finish.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "BLE_CONNECTION") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.connect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.onConnected();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scheduleScanTimeout() {
        // The parent body runs 6000 ms after this call unless the task is cancelled first through
        // its BLE_SCAN_TIMEOUT id with BackgroundExecutor.cancelAll.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("BLE_SCAN_TIMEOUT", 6000L, "") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.scheduleScanTimeout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void startScan() {
        // The startscan serial name makes overlapping startScan calls run one after another, never
        // at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "startscan") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.startScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void startScanWithDelay() {
        // The 500 ms wait is added here, before the parent body starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.startScanWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopScan() {
        // Returns at once; the scan has not stopped yet when the caller goes on.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.stopScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
