/*
 * Subclass that fills ValidationViewModel's inherited fields for a context. init_ sets the
 * application, session, location service, context and REST client, then runs afterInject.
 * checkIfValidated is moved onto BackgroundExecutor. rebind repeats the same setup for a new
 * context after clearing pending polls.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class ValidationViewModel_<V extends ValidationView>
    extends ValidationViewModel<V>
{

    private Context context_;

    private ValidationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static <V extends ValidationView> ValidationViewModel_<V> getInstance_(Context context) {
        return new ValidationViewModel_<V>(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        context = context_;
        // The REST client is built from context, which must be assigned first. afterInject runs
        // after it, since it uses myRestClient.
        myRestClient = new RestAPI_(context);
        afterInject();
    }

    /**
     * Re-runs init_, replacing the REST client and the poll Handler; polls already posted to the
     * old Handler are removed by pausePolling first.
     */
    public void rebind(Context context) {
        pausePolling();
        context_ = context;
        init_();
    }

    @Override
    public void checkIfValidated() {
        // The superclass check runs on BackgroundExecutor. Any Throwable goes to the default
        // uncaught-exception handler instead of being lost on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ValidationViewModel_.super.checkIfValidated();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    public static <V extends ValidationView> ValidationViewModel_<V> getInstance_(Context context, Object rootFragment) {
        return new ValidationViewModel_<V>(context, rootFragment);
    }

    /**
     * rootFragment is only stored, and nothing here reads it.
     */
    private ValidationViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    private Object rootFragment_;

}
