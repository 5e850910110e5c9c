/*
 * Supplies the sender's single instance, wires the application and session, and then runs init so
 * the advertiser is initialized. send hands the real send to the UI thread with no delay, so
 * callers on any thread return immediately.
 */
package com.alvafen.app.ble.gateway.csr.command;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DataModelMessageSender_ extends DataModelMessageSender {
    private Context context_;
    private Object rootFragment_;

    private static DataModelMessageSender_ instance_;

    private DataModelMessageSender_(Context context) {
        context_ = context;
    }

    private DataModelMessageSender_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static DataModelMessageSender_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DataModelMessageSender_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * context must be assigned before init runs, because init passes it to the advertiser.
     */
    private void init_() {
        context = AviOnApplication_.getInstance();
        aviOnSession = AviOnSession_.getInstance_(context_);
        init();
    }

    @Override
    public void send(final CSRMessage message) {
        // The send is posted with no id and zero delay, so it runs on the UI thread after the
        // current call returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DataModelMessageSender_.super.send(message);
            }
        }, 0L);
    }
}
