/*
 * Subclass of ProductsManager that supplies one process-wide instance bound to the application
 * context. It wires the session, firmware manager, cached-products interceptor and REST client
 * when first built. It also runs checkForFirmware on AndroidAnnotations' BackgroundExecutor after
 * a delay, so callers return at once.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.CachedProductsInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductsManager_
    extends ProductsManager
{

    private Context context_;
    private Object rootFragment_;
    private static ProductsManager_ instance_;

    private ProductsManager_(Context context) {
        context_ = context;
    }

    private ProductsManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ProductsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProductsManager_(context.getApplicationContext());
            instance_ .init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Dependencies are set before getInstance_ returns, so refresh and update calls find
     * myRestClient and aviOnSession non-null.
     */
    private void init_() {
        aviOnSession = AviOnSession_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
        cachedProductsInterceptor = CachedProductsInterceptor_.getInstance_(context_);
        myRestClient = new RestAPI_(context_);
    }

    protected void checkForFirmware() {
        // The 1000L delay matches the @Background(delay = 1000) on the parent method: the firmware
        // work is queued about one second later.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            public void execute() {
                try {
                    ProductsManager_.super.checkForFirmware();
                } catch (Throwable e) {
                    // A failure while queuing is handed to the default uncaught-exception handler
                    // instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

}
