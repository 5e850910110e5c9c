/*
 * Subclass of HelpDialog that reads the helpType argument, creates its HelpAdapter, binds the
 * views and wires the finish button's click. onCreate swaps in this dialog's view notifier around
 * init_ (argument, adapter, afterInject) and super.onCreate. After onCreateView stores the root,
 * onViewCreated fires onViewChanged, which finds the four views, attaches the click listener and
 * calls afterViews. onDestroyView clears the root and those view fields, and the nested builder
 * writes helpType under the key that injectFragmentArguments_ reads.
 */
package com.alvafen.app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HelpDialog_
    extends HelpDialog
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Written by FragmentBuilder_.helpType and read back in injectFragmentArguments_.
     */
    public static final String HELP_TYPE_ARG = "helpType";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    public HelpDialog_() {
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each run of init_ creates a fresh adapter with no steps, which afterViews then fills.
        this.helpAdapter = HelpAdapter_.getInstance_(getActivity(), this);
        this.afterInject();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = this.getArguments();
        if (null != args_) {
            // Without this key helpType stays null, and afterViews adds no steps.
            if (args_.containsKey(HELP_TYPE_ARG)) {
                helpType = ((HelpType) args_.getSerializable(HELP_TYPE_ARG));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T_B> T_B getBean(Class<T_B> beanClass_) {
           return  (T_B) beans_.get(beanClass_);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T_V extends View> T_V internalFindViewById(int viewId) {
        // Returns null before the root is inflated and after onDestroyView.
        View view_ = contentView_;
        if (view_ == null) {
            return null;
        }
        return ((T_V) view_.findViewById(viewId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes init_ register this dialog with its own notifier and then restores
        // whichever notifier was active before.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates activity_help only when the parent returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.activity_help, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        pager = null;
        finishButton = null;
        indicator = null;
        supportButton = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        finishButton = ((ImageView) hasViews.internalFindViewById(R.id.finishButton));
        indicator = ((UnderlinePageIndicator) hasViews.internalFindViewById(R.id.indicator));
        supportButton = ((Button) hasViews.internalFindViewById(R.id.support_button));
        // The click listener is attached only when the layout contains finishButton.
        if (finishButton!= null) {
            finishButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickFinishButton();
                }

            });
        }
        // afterViews uses pager, indicator and supportButton without null checks, so those three
        // ids must exist in the layout.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after onCreateView has stored contentView_, so the lookups in onViewChanged can
        // find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T_B> void putBean(Class<T_B> beanClass_, T_B bean_ ) {
           beans_.put(beanClass_, bean_);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, HelpDialog> {

        public FragmentBuilder_ helpType(HelpType helpType) {
            args.putSerializable(HelpDialog_.HELP_TYPE_ARG, helpType);
            return this;
        }

        @Override
        public HelpDialog build() {
            // Always creates HelpDialog_, so the argument and view wiring in this class takes
            // effect.
            HelpDialog_ fragment_ = new HelpDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
