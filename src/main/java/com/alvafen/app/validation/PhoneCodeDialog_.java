/*
 * Subclass of PhoneCodeDialog that binds its views, reads its argument, supplies the adapter and
 * moves two methods onto the right threads. The lifecycle order is onCreate, which reads
 * selectedCountry and builds the adapter; onCreateView, which inflates phone_code_dialog if the
 * superclass gave no view; then onViewCreated, which triggers onViewChanged to look up every view,
 * wire the close button and call afterViews. loadCountryData is queued on a background executor
 * and setUpCountryList is posted to the UI thread, so loading and list setup run in that order on
 * separate threads. FragmentBuilder_ creates instances carrying the selectedCountry argument.
 */
package com.alvafen.app.validation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.util.AlphabetIndexView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhoneCodeDialog_
    extends PhoneCodeDialog
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle key; it equals the literal used in FragmentBuilder_.selectedCountry, so the two must
     * stay the same.
     */
    public final static String SELECTED_COUNTRY_ARG = "selectedCountry";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public static PhoneCodeDialog_.FragmentBuilder_ builder() {
        return new PhoneCodeDialog_.FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // The adapter takes the hosting activity as its context and exists before any view, so
        // afterViews and loadCountryData can use it.
        phoneCodeAdapter = PhoneCodeAdapter_.getInstance_(getActivity(), this);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // With no arguments or no key, selectedCountry stays null and the list opens at its
            // top.
            if (args_.containsKey(SELECTED_COUNTRY_ARG)) {
                selectedCountry = args_.getString(SELECTED_COUNTRY_ARG);
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    public <T extends Object> T getBean(Class<T> beanClazz) {
        return ((T) beans_.get(beanClazz));
    }

    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Null before onCreateView and after onDestroyView, so view lookups at those times return
        // null.
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    protected void loadCountryData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    PhoneCodeDialog_.super.loadCountryData();
                } catch (Throwable e) {
                    // A failure while loading goes to the default uncaught exception handler, and
                    // setUpCountryList is then never reached.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so that init_ registers this fragment as a listener on its
        // own notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.phone_code_dialog, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped after the superclass teardown so the retained fragment holds
        // no views from a destroyed layout.
        contentView_ = null;
        actionTitle = null;
        search = null;
        infoText = null;
        list = null;
        indexerLayout = null;
        sectionToastLayout = null;
        sectionToastText = null;
    }

    public void onViewChanged(HasViews hasViews) {
        actionTitle = hasViews.internalFindViewById(R.id.action_title);
        search = hasViews.internalFindViewById(R.id.search);
        infoText = hasViews.internalFindViewById(R.id.info_text);
        list = hasViews.internalFindViewById(R.id.list);
        indexerLayout = hasViews.internalFindViewById(R.id.indexer_layout);
        sectionToastLayout = hasViews.internalFindViewById(R.id.section_toast_layout);
        sectionToastText = hasViews.internalFindViewById(R.id.section_toast_text);
        View view_ = hasViews.internalFindViewById(R.id.close_button);
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    PhoneCodeDialog_.this.close();
                }

            }
            );
        }
        // afterViews runs only after every view field above is set, since it formats search and
        // starts the load.
        afterViews();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T extends Object> void putBean(Class<T> beanClazz, T bean) {
        beans_.put(beanClazz, bean);
    }

    protected void setUpCountryList() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PhoneCodeDialog_.super.setUpCountryList();
            }

        }
        , 0);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PhoneCodeDialog_.FragmentBuilder_, PhoneCodeDialog>
    {


        public PhoneCodeDialog_.FragmentBuilder_ selectedCountry(String selectedCountry) {
            args.putString("selectedCountry", selectedCountry);
            return this;
        }

        /**
         * Arguments are attached before the fragment is returned, so injectFragmentArguments_
         * finds them in onCreate.
         */
        public PhoneCodeDialog build() {
            PhoneCodeDialog_ fragment_ = new PhoneCodeDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
