/*
 * Provides the manager's single instance and wires its session and sender from their own single
 * instances. The two stream methods are handed to the serial DATASTREAM background executor, so
 * callers return at once and packets and completions run one at a time in submission order. The
 * two response methods instead run in place and require the caller to already be on a background
 * thread.
 */
package com.alvafen.app.ble.gateway.csr.command;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CSRMessageManager_ extends CSRMessageManager {
    private Context context_;
    private Object rootFragment_;

    private static CSRMessageManager_ instance_;

    private CSRMessageManager_(Context context) {
        context_ = context;
    }

    private CSRMessageManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * The instance is created on first use from the application context. The view-change notifier
     * is set aside during init and restored afterwards.
     */
    public static CSRMessageManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CSRMessageManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        messageSender = DataModelMessageSender_.getInstance_(context_);
    }

    @Override
    public void dataStreamCompleted(final long key) {
        // The task has no id or delay, and it uses the DATASTREAM serial key. Any exception it
        // throws is passed to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "DATASTREAM") {
            public void execute() {
                try {
                    CSRMessageManager_.super.dataStreamCompleted(key);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void processPartialResponse(long key, byte[] bytes, int index) {
        // This fails when called from the main thread instead of running there.
        BackgroundExecutor.checkBgThread();
        super.processPartialResponse(key, bytes, index);
    }

    @Override
    public void processResponse(long key, byte[] bytes) {
        BackgroundExecutor.checkBgThread();
        super.processResponse(key, bytes);
    }

    @Override
    public void receiveDataStream(final long key, final int index, final byte[] hex) {
        // This shares the DATASTREAM key with dataStreamCompleted, so a completion queued after a
        // packet runs after that packet is handled.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "DATASTREAM") {
            public void execute() {
                try {
                    CSRMessageManager_.super.receiveDataStream(key, index, hex);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
