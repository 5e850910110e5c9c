/*
 * Concrete subclass that wires ApplyScheduleFragment at runtime. In onCreate, init_ fetches every
 * bean from the hosting activity and then calls afterInject. onViewCreated triggers onViewChanged,
 * which looks up the views by id and then calls afterViews. onDestroyView clears the view
 * references so updateListView's null check skips work. onSaveSelected, updateListView and refresh
 * are queued on the main thread through UiThreadExecutor, scrollList is queued with a 500 ms
 * delay, and populate runs on BackgroundExecutor. FragmentBuilder_ creates this subclass with the
 * given arguments.
 */
package com.alvafen.app.device.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.HelpSaveCancelHelper_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.domain.Item;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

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

public final class ApplyScheduleFragment_
    extends ApplyScheduleFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-fragment notifier that init_ registers this fragment with, so that onViewCreated can
     * call onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds beans given through putBean; getBean returns null for any class that was never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    /**
     * Root view kept from onCreateView for internalFindViewById, which returns null while it is
     * unset.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Every bean is resolved against the hosting activity before afterInject runs, because
        // afterInject uses viewModel, helpSaveCancelHelper and session.
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        helpSaveCancelHelper = HelpSaveCancelHelper_.getInstance_(getActivity(), this);
        favoriteManager = FavoriteManager_.getInstance_(getActivity());
        viewModel = ApplyScheduleViewModel_.getInstance_(getActivity(), this);
        scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(getActivity());
        afterInject();
    }

    @Override
    @SuppressWarnings({
        "unchecked"
    })
    public<T >T getBean(Class<T> beanClass) {
        return((T)beans_.get(beanClass));
    }

    @Override
    public<T extends View > T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return((T) view.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current while init_ runs, so
        // registerOnViewChangedListener attaches to it, and then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        listView = null;
        toggleButtonLayout = null;
        userMessage = null;
        emptyView = null;
        title = null;
    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are assigned before afterViews runs, because afterViews uses listView,
        // toggleButtonLayout and userMessage directly.
        listView = hasViews.internalFindViewById(R.id.operable_item_list);
        toggleButtonLayout = hasViews.internalFindViewById(com.alvafen.R.id.toggleButtonLayout);
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        emptyView = hasViews.internalFindViewById(R.id.empty);
        title = hasViews.internalFindViewById(R.id.header_info);
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has stored contentView_, so the lookups in onViewChanged find
        // the inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onSaveSelected() {
        // Queues the base save logic on the main thread, where its dialogs and fragment-manager
        // calls run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ApplyScheduleFragment_.super.onSaveSelected();
            }
        }
        , 0);
    } 
    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // Scrolling is delayed by 500 ms.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ApplyScheduleFragment_.super.scrollList(recyclerView, position);
            }
        }
        , 500);
    } 
    @Override
    protected void populate(final String TAG, final long deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        // The base populate runs off the main thread. Any Throwable is passed to the default
        // uncaught exception handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ApplyScheduleFragment_.super.populate(TAG, deviceAviId, newOperableItemList, adapter, recyclerView, hasHeaders, checkFavorites);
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
                ApplyScheduleFragment_.super.updateListView();
            }
        }
        , 0);
    } 
    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ApplyScheduleFragment_.super.refresh();
            }
        }
        , 0);
    }

    /**
     * Produces the concrete subclass rather than ApplyScheduleFragment, so the wiring above takes
     * effect.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ApplyScheduleFragment>
    {


        @Override
        public ApplyScheduleFragment build() {
            ApplyScheduleFragment_ fragment_ = new ApplyScheduleFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
