/*
 * Subclass of MembersFragment that reads its launch arguments, fills its service fields, binds its
 * views and moves two UI methods onto the main thread. onCreate installs this fragment's view
 * notifier, runs init_ (arguments, then collaborators, then afterInject) and restores the previous
 * notifier. onCreateView keeps the root view in contentView_, and onViewCreated then triggers
 * onViewChanged, which looks up the pagers, indicators and help text before calling afterViews.
 * onDestroyView clears those view fields. FragmentBuilder_ packs four arguments into the Bundle
 * that injectFragmentArguments_ unpacks under the same keys.
 */
package com.alvafen.app.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.changes.AvidsRangesManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.domain.ItemLocator;
import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MembersFragment_
        extends MembersFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Bundle keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them; changing one string breaks that round trip.
     */
    public static final String FINISH_WITH_CREATED_EVENT_ARG = "finishWithCreatedEvent";
    public static final String ITEM_LOCATOR_ARG = "itemLocator";
    public static final String MEMBERS_TYPE_ARG = "membersType";
    public static final String NEW_NAME_ARG = "newName";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    public MembersFragment_() {
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Runs inside onCreate before super.onCreate, so afterInject can already use the arguments and
     * collaborators. The view model is given this fragment as its root, so its helpers receive the
     * same root.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        this.application = AviOnApplication_.getInstance();
        this.viewModel = MembersFragmentViewModel_.getInstance_(getActivity(), this);
        this.session = AviOnSession_.getInstance_(getActivity());
        this.overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);
        this.saveCancelHelper = SaveCancelHelper_.getInstance_(getActivity(), this);
        this.avidsRangesManager = AvidsRangesManager_.getInstance_(getActivity());
        afterInject();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = this.getArguments();
        // Each field is assigned only when its key is present, so a missing key leaves the field
        // with whatever value it already had instead of null or false.
        if (null != args_) {
            if (args_.containsKey(ITEM_LOCATOR_ARG)) {
                itemLocator = ((ItemLocator) args_.getSerializable(ITEM_LOCATOR_ARG));
            }
            if (args_.containsKey(NEW_NAME_ARG)) {
                newName = args_.getString(NEW_NAME_ARG);
            }
            if (args_.containsKey(MEMBERS_TYPE_ARG)) {
                membersType = ((MembersActivity.MembersType) args_.getSerializable(MEMBERS_TYPE_ARG));
            }
            if (args_.containsKey(FINISH_WITH_CREATED_EVENT_ARG)) {
                finishWithCreatedEvent = args_.getBoolean(FINISH_WITH_CREATED_EVENT_ARG);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T_B> T_B getBean(Class<T_B> beanClass_) {
           // Returns null for any class never stored through putBean.
           return  (T_B) beans_.get(beanClass_);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T_V extends View> T_V internalFindViewById(int viewId) {
        // Before onCreateView and after onDestroyView there is no root, so lookups return null
        // instead of throwing.
        View view_ = contentView_;
        if (view_ == null) {
            return null;
        }
        return ((T_V) view_.findViewById(viewId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registerOnViewChangedListener call in init_ attach this fragment to
        // its own notifier. Restoring the previous notifier afterwards leaves any outer
        // registration untouched.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_members only when the parent class supplies no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_members, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and view references after super.onDestroyView lets the old view
        // hierarchy be released while the fragment object lives on.
        contentView_ = null;
        bgGroupPager = null;
        onGroupIndicator = null;
        onGroupPager = null;
        notInGroupIndicator = null;
        notInGroupPager = null;
        dragHelp = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        bgGroupPager = hasViews.internalFindViewById(R.id.bg_group_pager);
        onGroupIndicator = ((CirclePageIndicator) hasViews.internalFindViewById(R.id.groupPagerIndicator));
        onGroupPager = ((ViewPager) hasViews.internalFindViewById(R.id.groupPager));
        notInGroupIndicator = ((CirclePageIndicator) hasViews.internalFindViewById(R.id.notGroupPagerIndicator));
        notInGroupPager = ((ViewPager) hasViews.internalFindViewById(R.id.notGroupPager));
        dragHelp = ((TextView) hasViews.internalFindViewById(R.id.member_drag_help));
        // afterViews runs only after every view field above has been assigned; an id missing from
        // the layout leaves its field null.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired here so that onViewChanged sees contentView_ already stored by onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    protected void performAnimation(final boolean isGroupPager) {
        // The parent's animation runs on the UI thread after a 200 ms delay, so a call from any
        // thread returns immediately.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MembersFragment_.super.performAnimation(isGroupPager);
            }
        }, 200);
    }

    public <T_B> void putBean(Class<T_B> beanClass_, T_B bean_ ) {
           beans_.put(beanClass_, bean_);
    }

    @Override
    protected void showMessage(final String message) {
        // Posted with zero delay, so the message is shown on the UI thread even when this is
        // called from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MembersFragment_.super.showMessage(message);
            }
        }, 0);
    }

    /**
     * Each setter stores one value under its matching key and returns the builder for chaining;
     * values never set are simply absent from the Bundle.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MembersFragment> {

        public FragmentBuilder_ finishWithCreatedEvent(boolean finishWithCreatedEvent) {
            args.putBoolean(MembersFragment_.FINISH_WITH_CREATED_EVENT_ARG, finishWithCreatedEvent);
            return this;
        }

        public FragmentBuilder_ itemLocator(ItemLocator itemLocator) {
            args.putSerializable(MembersFragment_.ITEM_LOCATOR_ARG, itemLocator);
            return this;
        }

        public FragmentBuilder_ membersType(MembersActivity.MembersType membersType) {
            args.putSerializable(MembersFragment_.MEMBERS_TYPE_ARG, membersType);
            return this;
        }

        public FragmentBuilder_ newName(String newName) {
            args.putString(MembersFragment_.NEW_NAME_ARG, newName);
            return this;
        }

        @Override
        public MembersFragment build() {
            // build always creates the subclass, so the argument, view and threading overrides
            // above apply to fragments made this way.
            MembersFragment_ fragment_ = new MembersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
