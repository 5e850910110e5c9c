/*
 * Final subclass that the AndroidAnnotations API works with for PhoneValidationActivity. It fills
 * the injected beans, binds the views by id once a layout is set, and turns the annotated methods
 * into work posted to a background executor or the UI thread. onCreate runs init_ first, which
 * creates the beans and calls afterInject. It then runs the superclass onCreate, then
 * setContentView, whose notifier leads to onViewChanged and so to afterViews. The static intent
 * methods return a builder that starts this subclass from a Context, a platform Fragment or an
 * androidx Fragment.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhoneValidationActivity_
    extends PhoneValidationActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed while the superclass onCreate runs, because
        // OnViewChangedNotifier holds the current notifier statically. The previous notifier is
        // restored afterwards so other objects are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, so the injected beans already exist when this triggers
        // onViewChanged and afterViews.
        setContentView(R.layout.activity_phone_validation);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity with the current notifier, so that notifier calls onViewChanged
        // when content is set.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        // Each activity gets its own new view model, created with the activity as its context.
        // afterInject is called only after all beans are assigned, because it hands this activity
        // to that view model.
        phoneValidationViewModel = PhoneValidationViewModel_.getInstance_(this, null);
        logoutRunner = LogoutRunner_.getInstance_(this, null);
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so the views are rebound however the layout is
        // set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All seven view fields are looked up by id before afterViews runs, so afterViews can use
        // any of them.
        title = ((TextView) hasViews.internalFindViewById(com.alvafen.R.id.title));
        subtitle = ((TextView) hasViews.internalFindViewById(R.id.subtitle));
        mToken = ((EditText) hasViews.internalFindViewById(R.id.token));
        mDoneButton = ((TextView) hasViews.internalFindViewById(R.id.done_button));
        mLogoutNotNowButton = ((TextView) hasViews.internalFindViewById(R.id.not_now_button));
        mPhoneValidationForm = ((LinearLayout) hasViews.internalFindViewById(R.id.phone_validation_form));
        mPhoneValidationSpinner = ((LinearLayout) hasViews.internalFindViewById(R.id.phone_validation_spinner));
        afterViews();
    }

    public static PhoneValidationActivity_.IntentBuilder_ intent(Context context) {
        return new PhoneValidationActivity_.IntentBuilder_(context);
    }

    public static PhoneValidationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PhoneValidationActivity_.IntentBuilder_(fragment);
    }

    public static PhoneValidationActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new PhoneValidationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A view of another type fails with ClassCastException where the
        // caller assigns the result.
        return ((T) findViewById(id));
    }

    @Override
    protected void validateTokenInBackground() {
        // The superclass body runs on BackgroundExecutor. Any Throwable is passed to the default
        // uncaught-exception handler instead of ending silently on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    PhoneValidationActivity_.super.validateTokenInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    public void onValidationSuccess() {
        // The success callback comes from a polling thread, so it is posted to the main thread
        // with no delay before the superclass navigates.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PhoneValidationActivity_.super.onValidationSuccess();
            }


        }, 0L);
    }

    /**
     * showMessage, publishProgress, unpublishProgress and openLogin are forwarded to the main
     * thread in the same way. The parameters are final so the Runnable can capture them.
     */
    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PhoneValidationActivity_.super.showMessage(messageId);
            }


        }, 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PhoneValidationActivity_.super.publishProgress(titleResId, msgResId);
            }


        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PhoneValidationActivity_.super.unpublishProgress();
            }


        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PhoneValidationActivity_.super.openLogin();
            }


        }, 0L);
    }

    /**
     * Beans are keyed by class. putBean replaces any earlier bean of the same class, and getBean
     * returns null for a class never put.
     */
    private Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    /**
     * Builds an Intent for PhoneValidationActivity_. A builder made from a fragment remembers that
     * fragment, so a result is delivered back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<PhoneValidationActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PhoneValidationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PhoneValidationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), PhoneValidationActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Prefers the androidx fragment, then the platform fragment, then an Activity context. Any
         * other context starts the activity plainly, and the request code is not used.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
