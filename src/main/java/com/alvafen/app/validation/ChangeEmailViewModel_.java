/*
 * Wires ChangeEmailViewModel by hand. Each constructor stores the context and runs init_, which
 * sets the context, creates a REST client and runs afterInject. changeEmail is re-routed onto
 * BackgroundExecutor so the network call leaves the caller's thread.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class ChangeEmailViewModel_
    extends ChangeEmailViewModel
{

    private ChangeEmailViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ChangeEmailViewModel_ getInstance_(Context context) {
        return new ChangeEmailViewModel_(context);
    }

    private void init_() {
        context = context_;
        // Every init_, including the one in rebind, builds a new client, and afterInject then
        // installs the error handler on that new client.
        myRestClient = new RestAPI_(context);
        afterInject();
    }

    @Override
    public void changeEmail() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ChangeEmailViewModel_.super.changeEmail();
                } catch (Throwable e) {
                    // Anything thrown by the request goes to the default uncaught-exception
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;
    private Object rootFragment_;

    public static ChangeEmailViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ChangeEmailViewModel_(context, rootFragment);
    }

    private ChangeEmailViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
