/*
 * Injects the context and session into BLEApiResolver, runs its init, and moves the six scan start
 * and stop calls off the caller's thread. Both constructors end in init_, so the parent's init
 * always sees both fields set; rebind repeats the same path for a new context. The two other start
 * methods wait 150 ms and startMeshScan waits 250 ms before the parent body runs, while the stop
 * methods are queued with no delay.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Not a singleton: every getInstance_ call builds and injects a new resolver. The scan methods are
 * queued on BackgroundExecutor with their delays.
 */
public final class BLEApiResolver_
    extends BLEApiResolver
{

    private Context context_;
    private Object rootFragment_;

    /**
     * Both constructors are private, so getInstance_ is the only way to build a resolver.
     */
    private BLEApiResolver_(Context context) {
        context_ = context;
        init_();
    }

    private BLEApiResolver_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static BLEApiResolver_ getInstance_(Context context) {
        return new BLEApiResolver_(context);
    }

    public static BLEApiResolver_ getInstance_(Context context, Object rootFragment) {
        return new BLEApiResolver_(context, rootFragment);
    }

    /**
     * session is set before init runs, so init can use it; after a rebind, it holds whatever
     * AviOnSession_ returns for the new context.
     */
    private void init_() {
        context = context_;
        session = AviOnSession_.getInstance_(context_);
        init();
    }

    /**
     * Re-runs init_ so every injected bean is fetched again for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void startConnectionScan() {
        // The delay counts from this call: the parent scan starts 150 ms later on a background
        // thread, and any failure goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 150L, "") {
            @Override
            public void execute() {
                try {
                    BLEApiResolver_.super.startConnectionScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void startMeshConnectableScan() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 150L, "") {
            @Override
            public void execute() {
                try {
                    BLEApiResolver_.super.startMeshConnectableScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void startMeshScan() {
        // The task id lets BackgroundExecutor.cancelAll drop this mesh scan while it is still
        // waiting out its 250 ms.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("startMeshScan", 250L, "") {
            @Override
            public void execute() {
                try {
                    BLEApiResolver_.super.startMeshScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopConnectionScan() {
        // No delay: the parent stop runs as soon as a background thread takes the task, and this
        // call returns before the scan has stopped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BLEApiResolver_.super.stopConnectionScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopMeshConnectionScan() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BLEApiResolver_.super.stopMeshConnectionScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopMeshScan() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BLEApiResolver_.super.stopMeshScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
