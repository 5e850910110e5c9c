/*
 * Extends NotificationsFragment so that its dependencies are filled in, its layout is inflated and
 * its views are bound before the parent's hooks use them. onCreate installs this fragment's own
 * view-change notifier, runs init_ to assign every helper field and register for view callbacks,
 * and then calls the parent's onCreate. Once the view exists, onViewCreated fires the notifier,
 * and onViewChanged looks up the empty-state text and the list before calling afterView. Two
 * parent methods are rerouted: populate runs on a background thread, and scrollList runs on the UI
 * thread after a 500 ms delay.
 */
package com.alvafen.app.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.MMSensorMessagingHelper_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.ReclaimHelper_;
import com.alvafen.app.device.details.MMSensorControllerViewModel_;
import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher_;
import com.alvafen.app.group.GroupRepairLauncher_;
import com.alvafen.domain.Item;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationsFragment_ extends com.alvafen.app.device.NotificationsFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    /**
     * Each call returns a fresh builder; its build creates this subclass and passes on any
     * arguments collected on the builder.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and again after onDestroyView clears contentView_. The
        // cast is unchecked, so a wrong type only fails at the caller's assignment.
        return (contentView_ == null)? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence, and the layout is inflated only when the
        // parent returns null. Passing false for attachToRoot leaves attaching the view to the
        // fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(com.alvafen.R.layout.notifications_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is static and replaceable, so registerOnViewChangedListener inside init_
        // lands on this fragment's notifier. The previous notifier is restored afterwards. init_
        // runs before super.onCreate, so the parent already sees every injected field.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(getActivity());
        scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(getActivity());
        groupRepairLauncher = GroupRepairLauncher_.getInstance_(getActivity());
        reclaimHelper = ReclaimHelper_.getInstance_(getActivity(), this);
        mmSensorMessagingHelper = MMSensorMessagingHelper_.getInstance_(getActivity(), this);
        mmsensorViewModel = MMSensorControllerViewModel_.getInstance_(getActivity(), this);
        // Called only after every field above has been assigned.
        afterInject();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Returns null for a class that was never stored; the cast to T is unchecked.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references keeps the destroyed view hierarchy from being held while
        // the fragment itself lives on; onViewChanged assigns them again for the next view.
        contentView_ = null;
        emptyText = null;
        recyclerView = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either lookup yields null if the layout lacks that id. afterView runs only after both
        // fields are set.
        emptyText = ((TextView) hasViews.internalFindViewById(com.alvafen.R.id.empty));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(com.alvafen.R.id.list));
        afterView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, and only then triggers onViewChanged on the
        // notifier registered in init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    protected void populate(final String TAG, final long deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        // Queues the parent's populate with an empty id, zero delay and an empty serial, so it
        // runs on a background thread rather than the caller's. Any Throwable is passed to the
        // process default uncaught-exception handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    NotificationsFragment_.super.populate(TAG, deviceAviId, newOperableItemList, adapter, recyclerView, hasHeaders, checkFavorites);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // Posts the parent's scrollList to the UI thread 500 ms later, under an empty task id.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                NotificationsFragment_.super.scrollList(recyclerView, position);
            }
        }, 500L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, com.alvafen.app.device.NotificationsFragment> {


        @Override
        public com.alvafen.app.device.NotificationsFragment build() {
            NotificationsFragment_ fragment_ = new NotificationsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
