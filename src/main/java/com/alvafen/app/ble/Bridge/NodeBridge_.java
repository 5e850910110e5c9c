/*
 * Is the concrete NodeBridge instance that AndroidAnnotations' @EBean uses. Its constructors store
 * the context (and optionally rootFragment), then init_ fills every inherited dependency and calls
 * afterInject. Each background method is overridden to submit a BackgroundExecutor.Task that calls
 * the NodeBridge implementation. The Task's third argument is the serial key, so tasks sharing a
 * key run one after another. Throwables from any task are forwarded to the thread's default
 * uncaught exception handler.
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

public final class NodeBridge_
    extends NodeBridge
{

    /**
     * This context is passed to every getInstance_ call in init_ and is replaced by rebind.
     */
    private Context context;
    /**
     * Stays null when the one-argument constructor or factory is used. It is only passed on to
     * BLEApiResolver_.getInstance_.
     */
    private Object rootFragment;

    private NodeBridge_(Context context) {
        this.context = context;
        init_();
    }

    /**
     * Builds a new instance on every call; no instance is cached here.
     */
    public static NodeBridge_ getInstance_(Context context) {
        return new NodeBridge_(context);
    }

    /**
     * Every field is assigned before afterInject runs, so afterInject can use all of them. The two
     * resolver fields come from separate getInstance_ calls with the same arguments.
     */
    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        permissionsManager = PermissionsManager_.getInstance_(context);
        deviceSelector = BluetoothLeDeviceSelector_.getInstance_(context);
        session = AviOnSession_.getInstance_(context);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context);
        pushMessageResponseListener = BLEPushMessageResponseListener_.getInstance_(context);
        bleApiResolver = BLEApiResolver_.getInstance_(context, rootFragment);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context);
        permissionsHelper = PermissionsHelper_.getInstance_(context);
        bleApiResolverForSniffer = BLEApiResolver_.getInstance_(context, rootFragment);
        afterInject();
    }

    @Override
    protected void changeConnectionState(final ConnectionState state) {
        // The task has an empty id, zero delay and serial "changeConnectionState", so state
        // changes apply in call order. The change lands after this method returns, so a
        // getConnectionState read right after the call may still show the old state.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "changeConnectionState") {


            @Override
            public void execute() {
                try {
                    NodeBridge_.super.changeConnectionState(state);
                } catch (Throwable e) {
                    // Without this handoff, a throwable would stay inside the executor's worker
                    // thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void checkScan(final byte[] scanRecord, final String hexString) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkScan") {


            @Override
            public void execute() {
                try {
                    NodeBridge_.super.checkScan(scanRecord, hexString);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    @Override
    public void connect() {
        // The "BLE_CONNECTION" serial matches the annotation on NodeBridge.connect. Connect calls
        // therefore never overlap, and a connect issued from inside another connect waits its
        // turn.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "BLE_CONNECTION") {


            @Override
            public void execute() {
                try {
                    NodeBridge_.super.connect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void decryptMessages(final byte[] scanRecord, final byte[] sequenceANDsource, final String hexString) {
        // Has no serial key, unlike the scan and connection tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NodeBridge_.super.decryptMessages(scanRecord, sequenceANDsource, hexString);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    @Override
    public void disconnect() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NodeBridge_.super.disconnect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    @Override
    public void onConnected() {
        // The outer task only submits an inner task, so NodeBridge.onConnected runs after two
        // executor hops. The outer catch only sees failures from that submission.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                        @Override
                        public void execute() {
                            try {
                                NodeBridge_.super.onConnected();
                            } catch (Throwable e) {
                                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                            }
                        }
                    }
                    );
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    /**
     * Swaps the context and re-runs init_, which fetches every dependency again and calls
     * afterInject a second time. rootFragment keeps its earlier value.
     */
    public void rebind(Context context) {
        this.context = context;
        init_();
    }

    @Override
    public void startScan() {
        // Shares the "startConnectionScan" serial with stopScan. A stop queued after a start
        // therefore sees the isScanning flag that start set.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "startConnectionScan") {


            @Override
            public void execute() {
                try {
                    NodeBridge_.super.startScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    @Override
    public void stopScan() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "startConnectionScan") {


            @Override
            public void execute() {
                try {
                    NodeBridge_.super.stopScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );

    }

    /**
     * The two-argument factory keeps rootFragment, which init_ then passes to both resolver
     * lookups.
     */
    public static NodeBridge_ getInstance_(Context context, Object rootFragment) {
        return new NodeBridge_(context, rootFragment);
    }

    private NodeBridge_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
        init_();
    }

}
