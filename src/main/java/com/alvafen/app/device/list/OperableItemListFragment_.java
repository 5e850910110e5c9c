/*
 * Extends OperableItemListFragment to supply its injected collaborators, its filter argument, its
 * view references and its threading. A caller builds it through builder(), where filter() stores
 * the DashboardFilter in the arguments bundle. onCreate then reads that bundle back, resolves the
 * shared instances and calls afterInject(). Views are looked up in onViewChanged once
 * onViewCreated fires, then afterViews() runs, and onDestroyView clears every reference. Most
 * other overrides pass the superclass method to a background executor or to the main thread, some
 * after a fixed delay.
 */
package com.alvafen.app.device.list;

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
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.Item;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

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

public final class OperableItemListFragment_ extends OperableItemListFragment implements HasViews, OnViewChangedListener, BeanHolder {

    /**
     * Bundle key written by FragmentBuilder_.filter() and read by injectFragmentArguments_(), so
     * both must use this same constant.
     */
    public static final String FILTER_ARG = "filter";

    /**
     * Per-fragment notifier, installed as the current one only while onCreate runs, so that
     * registerOnViewChangedListener(this) in init_ lands on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    /**
     * Beans keyed by their class; getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Order matters: the listener is registered while this fragment's notifier is current, the
     * arguments and shared instances are set next, and afterInject() runs last so it sees every
     * field filled. savedInstanceState is not read here.
     */
    private void init_(final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each collaborator comes from getInstance_ with the hosting activity as context, so this
        // relies on getActivity() being non-null during onCreate.
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        favoriteManager = FavoriteManager_.getInstance_(getActivity());
        membersRunner = MembersRunner_.getInstance_(getActivity(), this);
        afterInject();
    }

    /**
     * With no arguments bundle, or no "filter" key in it, filter keeps whatever value it already
     * had.
     */
    private void injectFragmentArguments_() {
        final Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(FILTER_ARG)) {
                // The stored value is cast, so a Serializable of another type under this key
                // throws ClassCastException here.
                filter = (DashboardFilter) args_.getSerializable(FILTER_ARG);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(final Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    /**
     * Returns null before onCreateView has set contentView_ and again after onDestroyView clears
     * it; the cast to T is unchecked, so a wrong type shows up only where the result is used.
     */
    public <T extends View> T internalFindViewById(final int id) {
        final View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, which is restored afterwards so
        // later registrations elsewhere do not attach to this fragment.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // super.onCreate runs after injection, so the base class already has session, filter and
        // the managers.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view from the superclass wins; only when it returns null is list_operable_item
        // inflated, with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list_operable_item, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and every bound view keeps no view tree alive after destruction, and
        // makes internalFindViewById return null until the next onCreateView.
        contentView_ = null;
        recyclerView = null;
        welcomeView = null;
        title = null;
        subtitle = null;
        message = null;
        addImage = null;
        bridgeInfo = null;
        container = null;
        itemsLeft = null;
        userMessage = null;
        connectionMessage = null;
    }

    /**
     * Each id is looked up under the root view; an id absent from the layout leaves its field
     * null, so the click handler on the empty view is attached only when that view exists.
     * afterViews() comes last so it sees all fields bound.
     */
    public void onViewChanged(final HasViews hasViews) {
        recyclerView = (FastScrollRecyclerView) hasViews.internalFindViewById(R.id.list_device_view);
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        title = (TextView) hasViews.internalFindViewById(com.alvafen.R.id.title);
        subtitle = (TextView) hasViews.internalFindViewById(R.id.subtitle);
        message = (TextView) hasViews.internalFindViewById(com.alvafen.R.id.message);
        addImage = (ImageView) hasViews.internalFindViewById(R.id.image);
        bridgeInfo = (TextView) hasViews.internalFindViewById(R.id.bridge_info);
        container = hasViews.internalFindViewById(R.id.container);
        itemsLeft = (TextView) hasViews.internalFindViewById(R.id.left_items);
        userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = (ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage);
        View view_welcomeView = welcomeView;
        if (view_welcomeView != null) {
            view_welcomeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    OperableItemListFragment_.this.empty();
                }
            });
        }
        afterViews();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after super.onViewCreated; contentView_ was set in onCreateView, so
        // the lookups find the inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Putting a bean for a class that already has one replaces it.
     */
    public <T> void putBean(final Class<T> beanClass, final T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    protected void populate(final String TAG, final long deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        // Runs super.populate on a background thread with no delay and returns at once; any
        // Throwable is passed to the default uncaught exception handler rather than ending in the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.populate(TAG, deviceAviId, newOperableItemList, adapter, recyclerView, hasHeaders, checkFavorites);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void pullNetworkStatus() {
        // The network status pull runs on a background thread; the caller does not wait for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.pullNetworkStatus();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableAddAction() {
        // Delays the superclass reEnableAddAction by 1000 ms on a background thread, so the add
        // action comes back one second after this call returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.reEnableAddAction();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void refreshList() {
        // Posted to the main thread with no delay; unlike the background tasks, an exception here
        // is not caught.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.refreshList();
            }
        }, 0L);
    }

    @Override
    protected void refreshListWithDelay() {
        // Waits 500 ms on a background thread before running the superclass refresh.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.refreshListWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int index) {
        // Scrolling is posted to the main thread 500 ms later, using the RecyclerView and index
        // captured at call time.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.scrollList(recyclerView, index);
            }
        }, 500L);
    }

    @Override
    protected void showCountdownFinishedMessage() {
        // The countdown message, showMessage, updateBridgeInfo and updateListView below are all
        // posted to the main thread with zero delay.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.showCountdownFinishedMessage();
            }
        }, 0L);
    }

    @Override
    protected void showMessage(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.showMessage(msg);
            }
        }, 0L);
    }

    @Override
    protected void updateBridgeInfo() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.updateBridgeInfo();
            }
        }, 0L);
    }

    @Override
    protected void updateFavoritePosition() {
        // Favorite positions are updated on a background thread, with failures reported the same
        // way as in populate.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.updateFavoritePosition();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void updateListView() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OperableItemListFragment_.super.updateListView();
            }
        }, 0L);
    }

    /**
     * Collects arguments in the inherited args bundle; build() always returns this subclass, so
     * the injection in onCreate takes place.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, OperableItemListFragment> {


        @Override
        public OperableItemListFragment build() {
            OperableItemListFragment_ fragment_ = new OperableItemListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stores the filter as a Serializable under FILTER_ARG; onCreate reads it back through
         * injectFragmentArguments_.
         */
        public FragmentBuilder_ filter(DashboardFilter filter) {
            args.putSerializable(FILTER_ARG, filter);
            return this;
        }

    }

}
