/*
 * Adds runtime wiring to MembersActionDialog. It copies fragment arguments from the bundle into
 * fields, injects a new adapter plus the session and permissions singletons, looks up views by id
 * and hooks up the close button before afterViews runs. onCreate installs this dialog's notifier
 * around init_, which registers the dialog as its listener; onViewCreated later fires it, so
 * onViewChanged runs once per created view. The nested builder packs the arguments into a bundle
 * that the new dialog reads back in onCreate.
 */
package com.alvafen.app.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.ItemLocator;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MembersActionDialog_
    extends MembersActionDialog
    implements BeanHolder, HasViews, OnViewChangedListener
{

    public static final String FOR_RESULT_ARG = "forResult";
    public static final String ITEM_LOCATOR_ARG = "itemLocator";
    public static final String MEMBERS_TYPE_ARG = "membersType";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the parent creates no view, the members_action layout is inflated here so the lookups
        // in onViewChanged have a view to search.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.members_action, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the parent's own setup, so the fields bound in onViewChanged are taken
        // from a finished view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MembersActionDialog_.FragmentBuilder_ builder() {
        return new MembersActionDialog_.FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists, so the bindings in onViewChanged come out null rather
        // than failing.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound before afterViews is called, since afterViews writes to the title, info
        // text and list right away.
        actionTitle = ((TextView) hasViews.internalFindViewById(R.id.action_title));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.info_text));
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        View view_close_button = hasViews.internalFindViewById(R.id.close_button);
        // A layout without close_button is tolerated; the dialog then closes only by other means.
        if (view_close_button!= null) {
            view_close_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MembersActionDialog_.this.close();
                }

            }
            );
        }
        afterViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after the parent's onCreate, so registrations made
        // later do not land on this dialog's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each dialog gets its own adapter, built from the activity with this dialog as the root
        // fragment.
        membersActionAdapter = MembersActionAdapter_.getInstance_(getActivity(), this);
        session = AviOnSession_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Views are dropped after teardown, so a retained instance holds no destroyed views until
        // onViewChanged binds new ones.
        super.onDestroyView();
        contentView_ = null;
        actionTitle = null;
        infoText = null;
        list = null;
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing bundle or key leaves the defaults: itemLocator and membersType stay null and
        // forResult stays false. A null membersType takes the scene path in afterViews, since
        // GROUP.equals(null) is false.
        if (args_ != null) {
            if (args_.containsKey(MembersActionDialog_.ITEM_LOCATOR_ARG)) {
                itemLocator = ((ItemLocator) args_.getSerializable(MembersActionDialog_.ITEM_LOCATOR_ARG));
            }
            if (args_.containsKey(MembersActionDialog_.MEMBERS_TYPE_ARG)) {
                membersType = ((MembersActivity.MembersType) args_.getSerializable(MembersActionDialog_.MEMBERS_TYPE_ARG));
            }
            if (args_.containsKey(MembersActionDialog_.FOR_RESULT_ARG)) {
                forResult = args_.getBoolean(MembersActionDialog_.FOR_RESULT_ARG);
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
        extends FragmentBuilder<MembersActionDialog_.FragmentBuilder_, MembersActionDialog>
    {

        @Override
        public MembersActionDialog build() {
            // Each build returns a new dialog holding this builder's bundle; the fields are filled
            // from it in onCreate.
            MembersActionDialog_ fragment_ = new MembersActionDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public MembersActionDialog_.FragmentBuilder_ forResult(boolean forResult) {
            args.putBoolean(FOR_RESULT_ARG, forResult);
            return this;
        }

        public MembersActionDialog_.FragmentBuilder_ itemLocator(ItemLocator itemLocator) {
            args.putSerializable(ITEM_LOCATOR_ARG, itemLocator);
            return this;
        }

        public MembersActionDialog_.FragmentBuilder_ membersType(MembersActivity.MembersType membersType) {
            args.putSerializable(MEMBERS_TYPE_ARG, membersType);
            return this;
        }

    }

}
