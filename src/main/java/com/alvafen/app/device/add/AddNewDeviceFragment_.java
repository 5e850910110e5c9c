/*
 * Device-adding fragment that sets up its helpers in onCreate, keeps its root view, binds named
 * child views when the view is created, and clears them when the view is destroyed. onCreate
 * attaches this fragment to its own view-change notifier. Then onCreateView stores the inflated
 * root, and onViewCreated fires the notice, so onViewChanged looks up each widget in that root and
 * calls afterViews. Progress, refresh, messages and the two result dialogs are queued to the main
 * thread, the dialogs after five and ten seconds. incrementErrorCount runs on BackgroundExecutor.
 * FragmentBuilder_ makes instances that carry the builder's arguments.
 */
package com.alvafen.app.device.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AddNewDeviceFragment_
    extends AddNewDeviceFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView; null before that call and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The same notifier swap as in the activity: init_ registers this fragment while its own
        // notifier is current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity works here because a fragment is attached before onCreate runs.
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);
        appDataCollector = AppDataCollector_.getInstance_(getActivity());
        appDataManager = AppDataManager_.getInstance_(getActivity(), this);
        viewModel = AddNewDeviceFragmentViewModel_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        addNewDeviceAdapter = AddNewDeviceAdapter_.getInstance_(getActivity(), this);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(getActivity());
        // Runs after every helper above is set.
        initAuth();
    }

    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    protected void incrementErrorCount() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AddNewDeviceFragment_.super.incrementErrorCount();
                } catch (Throwable throwable) {
                    // Sent to the default uncaught-exception handler rather than being lost inside
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public <T extends View> T internalFindViewById(int id) {
        // Lookups before onCreateView or after onDestroyView return null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clears each bound view so the fragment keeps no widgets from a destroyed view tree; they
        // are bound again on the next onViewCreated.
        list = null;
        empty = null;
        findingWake = null;
        infoAc = null;
        infoBattery = null;
        helpAc = null;
        helpBattery = null;
        toggleButtonLayout = null;
        textSort = null;
        addButton = null;
    }

    public void onScanFinishWithoutItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddNewDeviceFragment_.super.onScanFinishWithoutItems();
            }

        }
        , 0L);
    }

    public void onViewChanged(HasViews hasViews) {
        // Uses the platform's list id, not one from the app's R.
        list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        empty = hasViews.internalFindViewById(R.id.empty);
        findingWake = ((TextView) hasViews.internalFindViewById(R.id.findingWake));
        infoAc = hasViews.internalFindViewById(R.id.infoAc);
        infoBattery = hasViews.internalFindViewById(R.id.infoBattery);
        helpAc = ((TextView) hasViews.internalFindViewById(R.id.helpAc));
        helpBattery = ((TextView) hasViews.internalFindViewById(R.id.helpBattery));
        toggleButtonLayout = ((ToggleButtonLayout) hasViews.internalFindViewById(com.alvafen.R.id.toggleButtonLayout));
        textSort = ((TextView) hasViews.internalFindViewById(R.id.textSort));
        addButton = ((TextView) hasViews.internalFindViewById(R.id.addButton));
        // Called after all fields are bound, so afterViews can use any of them, though an id
        // absent from the layout leaves its field null.
        afterViews();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged; contentView_ was already set by onCreateView, so
        // internalFindViewById can find the children.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void publishProgress(final boolean progress, @Nullable final OverlayDialogHelper.DialogCallback callback) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceFragment_.super.publishProgress(progress, callback);
            }

        }
        , 0L);
    }

    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceFragment_.super.refresh();
            }

        }
        , 0L);
    }

    public void showMessage(@NotNull final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceFragment_.super.showMessage(message);
            }

        }
        , 0L);
    }

    public void showdialogok() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                // Shown about five seconds after the call.
                AddNewDeviceFragment_.super.showdialogok();
            }

        }
        , 5000L);
    }

    public void showdialogpartialok() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                // Waits ten seconds, twice as long as showdialogok.
                AddNewDeviceFragment_.super.showdialogpartialok();
            }

        }
        , 10000L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<AddNewDeviceFragment_.FragmentBuilder_, AddNewDeviceFragment>
    {


        /**
         * Each build makes a new fragment and sets the builder's arguments on it.
         */
        public AddNewDeviceFragment build() {
            AddNewDeviceFragment_ fragment_ = new AddNewDeviceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
