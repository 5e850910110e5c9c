/*
 * Concrete fragment that injects ControllersListFragment's beans, inflates list_controller when
 * the parent gives no view, binds views and clicks, and moves list updates onto the right thread.
 * onCreate swaps in this fragment's view-change notifier around init_, so the fragment registers
 * to hear when its views exist. onViewCreated then fires onViewChanged, which looks up the views,
 * links welcomeView to empty() and ctaAction to action(), and then calls afterViews. populate runs
 * as a background task, while refreshItems, refreshList, updateListView and scrollList are posted
 * to the UI thread, scrollList after 500 ms. builder() produces instances of this subclass with
 * their arguments attached.
 */
package com.alvafen.app.device.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.domain.Item;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class ControllersListFragment_
    extends ControllersListFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView. It is null before that call and after onDestroyView, and
     * in those periods internalFindViewById returns null.
     */
    private View contentView_;
    /**
     * Notifier owned by this fragment; it is made the active one only during onCreate, so the
     * registration in init_ lands here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keyed by class. getBean returns null for a class never given to putBean, and a second
     * putBean for the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * The bean fields are filled here, before super.onCreate runs, so the parent's onCreate can
     * already use them.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, and onCreate has just made that
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        viewModel = ControllersListViewModel_.getInstance_(getActivity(), this);
    }

    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public<T extends View > T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saves the previous global notifier and restores it after super.onCreate, so listeners
        // registered in between attach only to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // list_controller is inflated only when the parent returns null. attachToRoot is false
        // because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list_controller, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clears the view references after super, so this fragment stops holding the destroyed
        // view tree; onViewChanged sets them again for the next view.
        super.onDestroyView();
        contentView_ = null;
        welcomeView = null;
        ctaAction = null;
        userMessage = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup can return null if the layout lacks that id, which is why each listener is
        // attached only after a null check.
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        ctaAction = hasViews.internalFindViewById(R.id.action);
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        if (welcomeView!= null) {
            welcomeView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    empty();
                }

            }
            );
        }
        if (ctaAction!= null) {
            ctaAction.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    action();
                }

            }
            );
        }
        // Runs after the view fields and click listeners are set, so afterViews can rely on them.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only once the parent has finished its own onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    protected void populate(final String TAG, final long deviceAviId, final Collection<? extends Item> newOperableItemList,
        final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        // The parent's diffing runs on a background task. The view work it triggers goes through
        // the UI-thread overrides below.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    ControllersListFragment_.super.populate(TAG, deviceAviId, newOperableItemList, adapter, recyclerView, hasHeaders, checkFavorites);
                } catch (Throwable e) {
                    // Failures go to the default uncaught handler, because nothing on the calling
                    // side waits for this task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
;
        BackgroundExecutor.execute(task_);
    }

    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    protected void refreshItems(@NotNull
    final List<? extends Item> items) {
        // Posted with no delay, so the parent's refreshItems always runs on the main thread, even
        // when it is called from populate.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ControllersListFragment_.super.refreshItems(items);
            }

        }, 0L);
    }

    @Override
    public void refreshList() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ControllersListFragment_.super.refreshList();
            }

        }, 0L);
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // The 500 ms delay gives pending item insertions or removals time to settle before the
        // list scrolls.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ControllersListFragment_.super.scrollList(recyclerView, position);
            }

        }, 500L);
    }

    @Override
    protected void updateListView() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ControllersListFragment_.super.updateListView();
            }

        }, 0L);
    }

    /**
     * build() creates this subclass rather than the abstract parent type and attaches the
     * arguments the builder collected.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ControllersListFragment>
    {


        @Override
        public ControllersListFragment build() {
            ControllersListFragment_ fragment_ = new ControllersListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
