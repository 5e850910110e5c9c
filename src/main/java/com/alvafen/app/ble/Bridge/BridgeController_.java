/*
 * Lazily built single instance of BridgeController, created with the application context on the
 * first getInstance_ call and returned unchanged afterwards. init_ takes context from the
 * application singleton, fills in the session and permission managers, and calls afterInject only
 * once those fields are set.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BridgeController_
    extends BridgeController
{

    private Context context_;

    private BridgeController_(Context context) {
        context_ = context;
    }

    /**
     * The view-change notifier is cleared while the instance is built and restored afterwards.
     */
    public static BridgeController_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BridgeController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static BridgeController_ instance_;

    private Object rootFragment_;

    private void init_() {
        context = AviOnApplication_.getInstance();
        aviOnSession = AviOnSession_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        afterInject();
    }

    private BridgeController_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

}
