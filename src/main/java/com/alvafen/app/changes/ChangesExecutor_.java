/*
 * Supplies the shared ChangesExecutor, wires its collaborators and runs thumbnail saving off the
 * calling thread. The instance is built once from the application context, with the view notifier
 * set aside during construction. init then pulls in the shared session, managers and notifications
 * center, plus a fresh parser, a fresh helper and a new REST client. saveThumbnail is overridden
 * so the caller returns at once while the inherited logic runs on the BackgroundExecutor.
 */
package com.alvafen.app.changes;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.Nullable;

public final class ChangesExecutor_
        extends ChangesExecutor {

    private static ChangesExecutor_ instance_;

    private Context appContext;
    private Object rootFragment;

    private ChangesExecutor_(Context context) {
        appContext = context;
    }

    private ChangesExecutor_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
    }

    public static ChangesExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ChangesExecutor_(context.getApplicationContext());
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(appContext);
        // rootFragment is still null here because getInstance_ uses the one-argument constructor,
        // so the parser and helper receive a null fragment.
        changeErrorParser = ChangeErrorParser_.getInstance_(appContext, rootFragment);
        locationsManager = LocationsManager_.getInstance_(appContext);
        favoriteManager = FavoriteManager_.getInstance_(appContext);
        productsManager = ProductsManager_.getInstance_(appContext);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(appContext);
        avidsRangesManager = AvidsRangesManager_.getInstance_(appContext);
        changesExecutorHelper = ChangesExecutorHelper_.getInstance_(appContext, rootFragment);
        // context must be set before the REST client on the next line is built from it.
        context = appContext;
        myRestClient = new RestAPI_(context);
    }

    @Override
    public void saveThumbnail(@Nullable final String thumbnailUrl) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesExecutor_.super.saveThumbnail(thumbnailUrl);
                } catch (Throwable e) {
                    // A failure in the background save goes to the default uncaught-exception
                    // handler rather than being swallowed inside the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
