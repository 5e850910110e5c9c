/*
 * Concrete fragment that supplies SchedulesListFragment's dependencies and views and moves its
 * threaded methods onto executors. In onCreate it swaps in its own view-changed notifier, and
 * init_ resolves the string resource, session, helpers and view model and calls afterInject; the
 * previous notifier is then restored. onViewCreated later notifies that notifier, which finds
 * every view by id, wires the click listeners and calls afterViews. UI-thread methods are handed
 * to UiThreadExecutor; background methods run on BackgroundExecutor, and their errors go to the
 * default uncaught handler. onDestroyView clears every view reference so the base-class null
 * checks skip UI work until a new view exists.
 */
package com.alvafen.app.device.list;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher_;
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

public final class SchedulesListFragment_
        extends SchedulesListFragment
        implements
        BeanHolder,
        HasViews,
        OnViewChangedListener {

    /**
     * One notifier per instance; it is current only during onCreate, which is when init_ registers
     * this fragment on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean; a class that was never put yields null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Null before onCreateView and after onDestroyView, which makes internalFindViewById return
     * null then.
     */
    private View contentView_;

    /**
     * Entry point for creating this fragment with arguments.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity, since every lookup below goes through getActivity().
        Resources resources_ = this.getActivity().getResources();

        // Registers on whichever notifier is current, which is onViewChangedNotifier_ because
        // onCreate swapped it in before calling init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        genericErrorString = resources_.getString(R.string.generic_error);
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);

        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        viewModel = ScheduleListFragmentViewModel_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(getActivity());
        // Called last so that viewModel is set when afterInject initializes it and builds the
        // adapter.
        this.afterInject();

    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: swap in this notifier, inject, run the base onCreate (options menu and event
        // registration), then restore the previous notifier for other listeners.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
                .replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the list layout without attaching it to the container; the
        // fragment manager attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After the base teardown, all view references are dropped so later callbacks see null.
        super.onDestroyView();
        contentView_ = null;
        title = null;
        subtitle = null;
        addImage = null;
        schedulesLeft = null;
        recyclerView = null;
        welcomeView = null;
        addEmpty = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup may yield null if the id is absent from the layout; listeners are set only
        // on views that were found.
        title = hasViews.internalFindViewById(R.id.header_info);
        subtitle = hasViews.internalFindViewById(R.id.header_info_2);
        addImage = hasViews.internalFindViewById(R.id.image);
        schedulesLeft = hasViews.internalFindViewById(R.id.left_schedules);
        recyclerView = hasViews.internalFindViewById(R.id.list_schedule_view);
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        addEmpty = hasViews.internalFindViewById(R.id.add_image);
        View view_action = hasViews.internalFindViewById(R.id.action);
        if (view_action != null) {
            view_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action();
                }
            });
        }
        if (welcomeView != null) {
            welcomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickAddImage();
                }
            });
        }
        // Runs after every view field is bound, since afterViews uses recyclerView and observes
        // with the view lifecycle.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged now that contentView_ exists, so the id lookups succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    protected void populate(final String TAG, final long deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SchedulesListFragment_.super.populate(TAG, deviceAviId, newOperableItemList, adapter, recyclerView, hasHeaders, checkFavorites);
                } catch (Throwable e) {
                    // Errors go to the default uncaught handler instead of being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    protected void refreshAdapter() {
        // Hands the base method to UiThreadExecutor with no delay, so callers on any thread get it
        // run on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.refreshAdapter();
            }
        }, 0);
    }

    @Override
    public void refreshList() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.refreshList();
            }
        }, 0);
    }

    @Override
    protected void refreshListWithDelay() {
        // Runs after 500 ms on a background thread; the base refreshList then hops back to the UI
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {
            @Override
            public void execute() {
                try {
                    SchedulesListFragment_.super.refreshListWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // Scrolls on the main thread after a 500 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.scrollList(recyclerView, position);
            }
        }, 500);
    }

    @Override
    public void showError(final String errorMessage) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.showError(errorMessage);
            }
        }, 0);
    }

    @Override
    protected void updateLeftSchedules() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.updateLeftSchedules();
            }
        }, 0);
    }

    @Override
    protected void updateListView() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.updateListView();
            }
        }, 0);
    }

    /**
     * Fragment builder for com.alvafen.app.device.list.SchedulesListFragment
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SchedulesListFragment> {

        @Override
        public SchedulesListFragment build() {
            // Creates this subclass rather than the base, so injection and view wiring take place,
            // and passes on the builder's arguments.
            SchedulesListFragment_ fragment_ = new SchedulesListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
