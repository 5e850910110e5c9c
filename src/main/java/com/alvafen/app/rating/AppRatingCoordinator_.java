/*
 * Keeps one app-wide AppRatingCoordinator and moves each rating operation off the caller's thread.
 * getInstance_ builds it lazily from the application context, and init_ fills in its collaborators
 * and then calls initAuth. Each overridden method queues the superclass version: network and
 * status work goes to the background executor, and the rating dialog goes to the UI thread. Every
 * call returns at once, before its work has run.
 */
package com.alvafen.app.rating;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.rest.RatingStatus;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class AppRatingCoordinator_
    extends AppRatingCoordinator
{

    private Context context_;
    private Object rootFragment_;

    private AppRatingCoordinator_(Context context) {
        context_ = context;
    }

    private AppRatingCoordinator_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AppRatingCoordinator_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and then restored, so init_
            // runs with none set.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppRatingCoordinator_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static AppRatingCoordinator_ instance_;

    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        // rootFragment_ is always null on this path, and the data manager is a new instance, not
        // the one held by AppDataCollector.
        appDataManager = AppDataManager_.getInstance_(context_, rootFragment_);
        aviOnSession = AviOnSession_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        myRestClient = new RestAPI_(context_);
        // Called last, once every injected field above has been assigned.
        initAuth();
    }

    @Override
    public void checkAppRateStatus(@NotNull final FragmentActivity activity) {
        // The qualified super call runs the inherited method. Calling checkAppRateStatus plainly
        // would re-enter this override and queue itself again without end.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.checkAppRateStatus(activity);
                } catch (Throwable e) {
                    // A failure is handed to the process-wide default handler along with the
                    // worker thread, because the original caller has already returned and cannot
                    // receive it.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getAndUploadRatingInfo() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.getAndUploadRatingInfo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getRatingInfo() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.getRatingInfo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void retryUploadRatingStatus(@NotNull final RatingStatus ratingStatus) {
        // The 10000 ms delay holds each retry back about ten seconds after it is requested.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 10000, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.retryUploadRatingStatus(ratingStatus);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void showRatingDialog(@NotNull final Activity activity) {
        // Posted to the UI thread because it shows a dialog. It runs with no delay and, unlike the
        // background tasks, has no exception catch.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppRatingCoordinator_.super.showRatingDialog(activity);
            }
        }, 0);
    }

    @Override
    public void uploadRatingStatus(@NotNull final RatingStatus ratingStatus) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.uploadRatingStatus(ratingStatus);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
