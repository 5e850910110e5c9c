/*
 * Subclass of LogoutRunner that fills its injected fields from a Context and moves the two
 * background methods onto BackgroundExecutor. init_ takes the session from AviOnSession_ and uses
 * the context as the activity only when it is an AviOnActivity; otherwise it logs a warning and
 * leaves the field null. rebind repeats this for a new context. The overridden logout and doLogout
 * each queue a task that calls the superclass body, so the doLogout call made inside logout is
 * queued again as its own task.
 */
package com.alvafen.app.session;

import android.content.Context;
import android.util.Log;

import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.BackgroundExecutor;

public final class LogoutRunner_
    extends LogoutRunner
{

    private Context context_;
    private Object rootFragment_;

    private LogoutRunner_(Context context) {
        context_ = context;
        init_();
    }

    public static LogoutRunner_ getInstance_(Context context) {
        // Each call builds a fresh instance, so two callers never share one runner.
        return new LogoutRunner_(context);
    }

    private void init_() {
        aviOnSession = AviOnSession_.getInstance_(context_);
        if (context_ instanceof AviOnActivity) {
            aviOnActivity = ((AviOnActivity) context_);
        } else {
            Log.w("LogoutRunner_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext AviOnActivity won't be populated"));
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void doLogout() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LogoutRunner_.super.doLogout();
                } catch (Throwable e) {
                    // Throwables from the task body are handed to the thread's default
                    // uncaught-exception handler, so they are reported instead of vanishing inside
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void logout() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LogoutRunner_.super.logout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static LogoutRunner_ getInstance_(Context context, Object rootFragment) {
        return new LogoutRunner_(context, rootFragment);
    }

    private LogoutRunner_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
