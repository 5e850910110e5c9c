/*
 * Extends GridMembersFragment with the wiring it needs at runtime: it reads the arguments packed
 * by the nested builder back into the parent's fields, injects the session and permissions
 * singletons, and runs afterViews once the view exists. onCreate installs this fragment's own
 * notifier while init_ registers the fragment as its listener. onViewCreated later fires that
 * notifier, which calls onViewChanged and so afterViews. The created view is held in contentView_
 * from onCreateView until onDestroyView so that view lookups have something to search.
 */
package com.alvafen.app.group;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.ItemLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ValidFragment")
public final class GridMembersFragment_
    extends GridMembersFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle keys shared by the builder, which writes them, and injectFragmentArguments_, which
     * reads them; changing one side alone leaves the field at its default.
     */
    public static final String GRID_MEMBER_ITEMS_ARG = "gridMemberItems";
    public static final String ON_INCLUDED_SECTION_ARG = "onIncludedSection";
    public static final String SCENE_LOCATOR_ARG = "sceneLocator";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds beans stored through putBean; getBean on a class never stored returns null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the view made by the parent so internalFindViewById can search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's own setup, so the listener registered in init_ is told of a
        // finished view and afterViews can use it.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static GridMembersFragment_.FragmentBuilder_ builder() {
        return new GridMembersFragment_.FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, while contentView_ is unset.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        afterViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in init_ lands on it; the previous
        // notifier is put back after the parent's onCreate so later registrations go elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Arguments are read first, so the parent's fields already hold the bundle values when the
        // parent's onCreate runs.
        injectFragmentArguments_();
        session = AviOnSession_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that lookups after the view is torn down return null instead of searching a
        // destroyed view.
        contentView_ = null;
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no bundle, or with a key missing, the matching field keeps whatever value the
        // parent class gave it.
        if (args_ != null) {
            if (args_.containsKey(GridMembersFragment_.GRID_MEMBER_ITEMS_ARG)) {
                gridMemberItems = ((ArrayList<GridMemberItem>) args_.getSerializable(GridMembersFragment_.GRID_MEMBER_ITEMS_ARG));
            }
            if (args_.containsKey(GridMembersFragment_.ON_INCLUDED_SECTION_ARG)) {
                onIncludedSection = args_.getBoolean(GridMembersFragment_.ON_INCLUDED_SECTION_ARG);
            }
            if (args_.containsKey(GridMembersFragment_.SCENE_LOCATOR_ARG)) {
                sceneLocator = ((ItemLocator) args_.getSerializable(GridMembersFragment_.SCENE_LOCATOR_ARG));
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return ((T) beans_.get(key));
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<GridMembersFragment_.FragmentBuilder_, GridMembersFragment>
    {


        @Override
        public GridMembersFragment build() {
            // Each build makes a new fragment carrying the builder's argument bundle; the values
            // reach the fields only when onCreate runs.
            GridMembersFragment_ fragment_ = new GridMembersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public GridMembersFragment_.FragmentBuilder_ gridMemberItems(ArrayList<GridMemberItem> gridMemberItems) {
            args.putSerializable(GridMembersFragment_.GRID_MEMBER_ITEMS_ARG, gridMemberItems);
            return this;
        }

        public GridMembersFragment_.FragmentBuilder_ onIncludedSection(boolean onIncludedSection) {
            args.putBoolean(GridMembersFragment_.ON_INCLUDED_SECTION_ARG, onIncludedSection);
            return this;
        }

        public GridMembersFragment_.FragmentBuilder_ sceneLocator(ItemLocator sceneLocator) {
            args.putSerializable(GridMembersFragment_.SCENE_LOCATOR_ARG, sceneLocator);
            return this;
        }

    }

}
