/*
 * Fragment subclass of NoConnectionOverlayDialog that injects its dependencies, supplies its view,
 * triggers after-view setup and moves certain calls onto other threads. builder() makes a
 * FragmentBuilder_ whose build() creates the fragment with its arguments. onCreate installs this
 * fragment's notifier while init_ assigns fields and registers the listener. onCreateView then
 * yields the parent's view or inflates no_connection_layout. onViewCreated notifies, which calls
 * afterViews. Four location-service methods run their parent versions on BackgroundExecutor, one
 * after a 10000 ms delay, and showInfoDialog runs its parent version on the UI thread.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;
import com.alvafen.util.PermissionsHelper_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NoConnectionOverlayDialog_
    extends NoConnectionOverlayDialog
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Receives this fragment's view-changed listener during onCreate and is notified from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds beans by class; getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    /**
     * Null before onCreateView and after onDestroyView, so internalFindViewById then returns null
     * instead of searching.
     */
    private View contentView_;

    public static NoConnectionOverlayDialog_.FragmentBuilder_ builder() {
        return new NoConnectionOverlayDialog_.FragmentBuilder_();
    }

    protected void askForLocationServicesEnabled() {
        // Runs the parent method on a background thread and hands any Throwable to the default
        // uncaught exception handler instead of dropping it in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.askForLocationServicesEnabled();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void checkForLocationService() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationService();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void checkForLocationServiceWithDelay() {
        // The delay is in milliseconds, so the parent check starts about ten seconds later on a
        // background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 10000, "") {


            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationServiceWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    protected void checkForLocationServicesEnabled() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationServicesEnabled();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @SuppressWarnings("unchecked")
    public<T extends Object> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    public<T extends Object> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    public<T extends View > T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces, so init_ registers with this
        // fragment's notifier and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Fields are injected before the parent onCreate runs, so parent code there can already
        // use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the parent supplies no view; attachToRoot is false because the
            // fragment manager adds the view to the container itself.
            contentView_ = inflater.inflate(R.layout.no_connection_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference stops view lookups after the view is torn down.
        contentView_ = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after the parent has handled the new view triggers onViewChanged and thus
        // afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<NoConnectionOverlayDialog_.FragmentBuilder_, NoConnectionOverlayDialog>
    {


        @Override
        public NoConnectionOverlayDialog build() {
            NoConnectionOverlayDialog_ fragment_ = new NoConnectionOverlayDialog_();
            // args is the bundle collected by the builder and becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    private void init_(Bundle savedInstanceState) {
        aviOnApplication = AviOnApplication_.getInstance();
        // getActivity() is only valid once attached, which holds since init_ runs from onCreate;
        // the logout runner also receives this fragment as its root.
        logoutRunner = LogoutRunner_.getInstance_(getActivity(), this);
        session = AviOnSession_.getInstance_(getActivity());
        permissionsHelper = PermissionsHelper_.getInstance_(getActivity());
        // Registers with whichever notifier is current, which during onCreate is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    protected void showInfoDialog() {
        // Posts the parent dialog call to the UI thread with no delay, so it may be called from
        // background tasks.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                NoConnectionOverlayDialog_.super.showInfoDialog();
            }

        }
        , 0);
    }

}
