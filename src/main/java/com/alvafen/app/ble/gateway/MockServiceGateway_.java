/*
 * Lazily builds one gateway instance bound to the application context and fills its collaborator
 * fields from their own shared instances before the superclass afterInject hook runs.
 * sendUnclaimOnNodeAdvertiser is overridden so its superclass body runs later on a background
 * thread.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver_;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager_;
import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MockServiceGateway_
    extends MockServiceGateway
{

    private static MockServiceGateway_ instance_;
    private Context context_;
    private Object rootFragment_;

    private MockServiceGateway_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call creates and initializes the instance; later calls return it and ignore
     * their argument. The application context is kept rather than the caller's own context.
     */
    public static MockServiceGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set to null while the instance is built and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MockServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        messageManager = CSRMessageManager_.getInstance_(context_);
        session = AviOnSession_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    @Override
    protected void sendUnclaimOnNodeAdvertiser(final short deviceId) {
        // The superclass work runs after a 500 ms delay on a background thread, so this method
        // returns at once and its caller never sees the work finish or fail.
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 500L, "") {
                @Override
                public void execute() {
                    try {
                        MockServiceGateway_.super.sendUnclaimOnNodeAdvertiser(deviceId);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
    }

    private MockServiceGateway_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

}
