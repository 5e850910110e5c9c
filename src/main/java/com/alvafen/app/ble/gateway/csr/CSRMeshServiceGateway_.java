/*
 * Keeps one lazily created CSRMeshServiceGateway for the whole app, wiring in the message manager,
 * session, event tracker, BLE issue solver and permissions manager from their shared instances
 * before the afterInject hook runs. sendUnclaimOnNodeAdvertiser is overridden so its superclass
 * body runs later on a background thread.
 */
package com.alvafen.app.ble.gateway.csr;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver_;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager_;
import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CSRMeshServiceGateway_
    extends CSRMeshServiceGateway
{

    private static CSRMeshServiceGateway_ instance_;
    private Context context_;
    private Object rootFragment_;

    private CSRMeshServiceGateway_(Context context) {
        context_ = context;
    }

    public static CSRMeshServiceGateway_ getInstance_(Context context) {
        // Only the first call constructs; the view-change notifier is held as null while init_
        // runs and is then put back.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CSRMeshServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Every field is assigned first so that afterInject, called last, can use them.
     */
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
        // There is a 500 ms delay, and the call returns before the superclass method even starts.
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 500L, "") {
                @Override
                public void execute() {
                    try {
                        CSRMeshServiceGateway_.super.sendUnclaimOnNodeAdvertiser(deviceId);
                    } catch (Throwable e) {
                        // A Throwable from the deferred call is handed to the default
                        // uncaught-exception handler.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
    }

    private CSRMeshServiceGateway_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

}
