/*
 * Subclass that fills PhoneValidationViewModel's inherited fields for a given context and moves
 * validatePhone and checkIfValidated onto BackgroundExecutor. Each getInstance_ call builds a new
 * instance, so each caller holds its own view model, poll Handler and poll chain.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class PhoneValidationViewModel_
    extends PhoneValidationViewModel
{

    private Context context_;
    private Object rootFragment_;

    private PhoneValidationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static PhoneValidationViewModel_ getInstance_(Context context) {
        return new PhoneValidationViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        // context must be set before the REST client is built from it. afterInject runs last
        // because it needs myRestClient for the error handler, and it creates the poll Handler.
        context = context_;
        myRestClient = new RestAPI_(context);
        afterInject();
    }

    /**
     * Replaces the REST client and poll Handler. Polls already posted to the old Handler are
     * removed by pausePolling before the replacement.
     */
    public void rebind(Context context) {
        pausePolling();
        context_ = context;
        init_();
    }

    @Override
    public void validatePhone() {
        // The superclass body runs on BackgroundExecutor, so the blocking REST call never runs on
        // the thread that called validatePhone. Any Throwable goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    PhoneValidationViewModel_.super.validatePhone();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    public void checkIfValidated() {
        // Queued polls call this override, so each poll's network work runs on the executor and
        // not on the Handler's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    PhoneValidationViewModel_.super.checkIfValidated();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    /**
     * rootFragment is only stored, and nothing here reads it.
     */
    public static PhoneValidationViewModel_ getInstance_(Context context, Object rootFragment) {
        return new PhoneValidationViewModel_(context, rootFragment);
    }

    private PhoneValidationViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
