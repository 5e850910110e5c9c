/*
 * Subclass of EmailValidationViewModel that fills its inherited fields from a Context and runs two
 * of its calls off the UI thread. Each instance comes from getInstance_, whose constructor stores
 * the context and calls init_ right away, so every field is set before the caller gets the object.
 * checkIfValidated and resendValidationEmail queue the superclass work on BackgroundExecutor and
 * return at once.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class EmailValidationViewModel_
    extends EmailValidationViewModel
{

    private Context context_;
    private Object rootFragment_;

    private EmailValidationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static EmailValidationViewModel_ getInstance_(Context context) {
        return new EmailValidationViewModel_(context);
    }

    /**
     * Order matters: context is assigned before the RestAPI_ client is built from it, and
     * afterInject runs last so it sees every field filled.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        context = context_;
        myRestClient = new RestAPI_(context);
        afterInject();
    }

    public void rebind(Context context) {
        // Polling is paused before the context is swapped; init_ then rebuilds every field and
        // calls afterInject again on the new context.
        pausePolling();
        context_ = context;
        init_();
    }

    public static EmailValidationViewModel_ getInstance_(Context context, Object rootFragment) {
        return new EmailValidationViewModel_(context, rootFragment);
    }

    private EmailValidationViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public void checkIfValidated() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    EmailValidationViewModel_.super.checkIfValidated();
                } catch (Throwable e) {
                    // A failure goes to the default uncaught exception handler, so it surfaces as
                    // an uncaught error instead of vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void resendValidationEmail(final String email) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    EmailValidationViewModel_.super.resendValidationEmail(email);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
