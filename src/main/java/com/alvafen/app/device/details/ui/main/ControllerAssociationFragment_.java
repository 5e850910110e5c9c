/*
 * Adds bean wiring and view lookup to ControllerAssociationFragment through the AndroidAnnotations
 * BeanHolder and HasViews interfaces. onCreate fills the view model, members runner and
 * permissions manager before the parent's onCreate runs. onCreateView keeps the parent's root view
 * so internalFindViewById can search it, and onViewCreated then tells listeners on this fragment's
 * notifier that views exist. Instances come from builder(), whose build attaches the argument
 * Bundle.
 */
package com.alvafen.app.device.details.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.session.MembersRunner_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ControllerAssociationFragment_
    extends ControllerAssociationFragment
    implements BeanHolder, HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current only for init_ and the parent onCreate, then
        // the previous one is restored, so listeners registered in that window land on this
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // The fields are set before super.onCreate, so the parent's onCreate can already use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        controllerAssociationViewModel = ControllerAssociationViewModel_.getInstance_(getActivity(), this);
        membersRunner = MembersRunner_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root view makes internalFindViewById return null after teardown instead of
        // searching a detached view.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        // There is one bean per class: a second put for the same class replaces the first, and
        // getBean returns null for a class never put.
        beans_.put(beanClass, bean);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ControllerAssociationFragment>
    {


        @Override
        public ControllerAssociationFragment build() {
            ControllerAssociationFragment_ fragment_ = new ControllerAssociationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
