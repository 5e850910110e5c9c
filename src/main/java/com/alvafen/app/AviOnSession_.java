/*
 * Lazily builds one shared AviOnSession for the process. It then fills each collaborator field
 * from that collaborator's own getInstance_ factory, or, for the REST client, a new instance, and
 * only afterwards runs afterInject. getInstance_ owns construction, and init_ fixes the order of
 * injection. getPushNotificationMessage is overridden so the inherited work runs later on a
 * background task rather than on the caller's thread.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.radar.RadarManager_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnSession_ extends AviOnSession {

    /**
     * Null until the first getInstance_ call; every later call returns this same object.
     */
    private static AviOnSession_ instance_;
    private Context context_;
    private Object rootFragment_;

    private AviOnSession_(Context context) {
        context_ = context;
    }

    private AviOnSession_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AviOnSession_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is cleared while the session and its beans are built, then
            // restored, so construction does not register anything with a notifier that happens to
            // be active at the call site.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored rather than the caller's, so the long-lived
            // singleton does not keep an Activity alive.
            instance_ = new AviOnSession_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        locationsManager = LocationsManager_.getInstance_(context_);
        // rootFragment_ is always null here, because getInstance_ only uses the one-argument
        // constructor.
        radarManager = RadarManager_.getInstance_(context_, rootFragment_);
        locationService = LocationService_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
        appDataCollector = AppDataCollector_.getInstance_(context_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        productsManager = ProductsManager_.getInstance_(context_);
        myRestClient = new RestAPI_(context_);
        // afterInject runs only after every field above has been assigned, so it can rely on all
        // of them.
        afterInject();
    }

    @Override
    public void getPushNotificationMessage() {
        // The task has empty id and serial and a delay of 2 * 1000 = 2000 ms, so the inherited
        // method runs about two seconds later off the calling thread, and this call returns at
        // once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2 * 1000, "") {
            @Override
            public void execute() {
                try {
                    AviOnSession_.super.getPushNotificationMessage();
                } catch (final Throwable e) {
                    // A Throwable from the deferred work is handed to the process default
                    // uncaught-exception handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
