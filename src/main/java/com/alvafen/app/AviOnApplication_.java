/*
 * Generated subclass that injects AviOnApplication's beans before its onCreate runs and moves
 * updateProductsFromServer onto a background executor.
 */
package com.alvafen.app;

import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.RestAPI_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class AviOnApplication_
    extends AviOnApplication
{

    /**
     * Separate from the parent's instance field; set in onCreate or replaced by setForTesting.
     */
    private static AviOnApplication INSTANCE_;

    public static AviOnApplication getInstance() {
        return INSTANCE_;
    }

    /**
     * Assigns every bean field and only then calls afterInject, so afterInject sees a fully
     * injected application.
     */
    private void init_() {
        locationService = LocationService_.getInstance_(this);
        session = AviOnSession_.getInstance_(this);
        firmwareManager = FirmwareManager_.getInstance_(this, null);
        productsManager = ProductsManager_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        appDataManager = AppDataManager_.getInstance_(this, null);
        appDataCollector = AppDataCollector_.getInstance_(this);
        aviOnUncaughtHandler = AviOnUncaughtHandler_.getInstance_(this);
        myRestClient = new RestAPI_(this);
        afterInject();
    }

    public static void setForTesting(AviOnApplication application) {
        INSTANCE_ = application;
    }


    @Override
    public void onCreate() {
        // Set before injection and before the parent's onCreate, which runs initHelpers.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    @Override
    public void updateProductsFromServer() {
        // Queued with no delay. Any Throwable from the parent method goes to the default uncaught
        // handler, which initHelpers replaced.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AviOnApplication_.super.updateProductsFromServer();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }


}
