/*
 * Instantiates CustomBridge with its collaborators and moves each annotated method onto
 * AndroidAnnotations' BackgroundExecutor. Each getInstance_ call builds a new bridge, yet the
 * device selector it injects is the shared singleton. Every override submits a task that runs the
 * superclass body; tasks with the same serial id run one after another, and a Throwable goes to
 * the thread's default uncaught-exception handler. Because superclass bodies call these methods
 * through the instance, calls such as stopScan inside initializeConnection are queued, not run
 * inline.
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

public final class CustomBridge_
    extends CustomBridge
{

    private Context context_;

    private CustomBridge_(Context context) {
        context_ = context;
        init_();
    }

    public static CustomBridge_ getInstance_(Context context) {
        return new CustomBridge_(context);
    }

    private Object rootFragment_;

    /**
     * Fields are assigned before afterInject so that it can use them; rebind repeats the whole
     * injection with a new context.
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

    @Override
    protected void changeConnectionState(final ConnectionState state) {
        // Carries no serial id, so this task is not ordered against the other queued tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "changeConnectionState") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.changeConnectionState(state);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkScan(final byte[] scanRecord, final String address) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkScan") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.checkScan(scanRecord, address);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void connect() {
        // Serial BLE_CONNECTION makes queued connect calls run one after another, matching the
        // annotation on CustomBridge.connect.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "BLE_CONNECTION") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.connect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void connectWithDelay() {
        // The 1000 ms delay and empty serial id mean the retry starts a second later and then
        // queues connect on BLE_CONNECTION.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.connectWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void decryptMessages(final byte[] scanRecord, final byte[] messages, final String address) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.decryptMessages(scanRecord, messages, address);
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
                    CustomBridge_.super.disconnect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        // Submits a task that in turn submits the superclass call, so onConnected runs two
        // executor hops after the caller returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                        @Override
                        public void execute() {
                            try {
                                CustomBridge_.super.onConnected();
                            } catch (Throwable e) {
                                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                            }
                        }
                    });
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Replaces the context and re-runs init_, so every collaborator is looked up again for the new
     * context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void startScan() {
        // Serial startConnectionScan keeps overlapping startScan calls from interleaving.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "startConnectionScan") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.startScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopScan() {
        // With no serial id, a queued stopScan is not ordered against a queued startScan.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.stopScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same construction as getInstance_(Context), but with rootFragment stored before init_ passes
     * it to BLEApiResolver_.
     */
    public static CustomBridge_ getInstance_(Context context, Object rootFragment) {
        return new CustomBridge_(context, rootFragment);
    }

    private CustomBridge_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
