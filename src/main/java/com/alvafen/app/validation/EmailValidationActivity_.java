/*
 * Subclass of EmailValidationActivity that does its wiring. In onCreate, init_ fills the beans,
 * reads the isNewUser extra, restores emailSent and calls afterInject before super.onCreate.
 * setContentView then triggers onViewChanged, which binds views, attaches click listeners and
 * calls afterViews. Methods meant for the UI thread are reposted through UiThreadExecutor.
 * IntentBuilder_ builds intents that carry the isNewUser extra.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmailValidationActivity_
    extends EmailValidationActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Must match the key read in injectExtras_ and written by IntentBuilder_.isNewUser.
     */
    public final static String IS_NEW_USER_EXTRA = "isNewUser";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Filled only through putBean and read through getBean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Beans are assigned before afterInject runs, because afterInject calls viewModel.setView and
     * setVerificationType.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        logoutRunner = LogoutRunner_.getInstance_(this, null);
        viewModel = EmailValidationViewModel_.getInstance_(this, null);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        afterInject();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            // Without the extra, isNewUser keeps its default of false.
            if (extras_.containsKey(IS_NEW_USER_EXTRA)) {
                isNewUser = extras_.getBoolean(IS_NEW_USER_EXTRA);
            }
        }
    }

    public static EmailValidationActivity_.IntentBuilder_ intent(Context context) {
        return new EmailValidationActivity_.IntentBuilder_(context);
    }

    public static EmailValidationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EmailValidationActivity_.IntentBuilder_(fragment);
    }

    public static EmailValidationActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new EmailValidationActivity_.IntentBuilder_(fragment);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first start there is no bundle, so emailSent keeps its default of false.
        if (savedInstanceState == null) {
            return ;
        }
        // The key must match the one written in onSaveInstanceState.
        emailSent = savedInstanceState.getBoolean("emailSent");
    }

    public <T> T getBean(Class<T> clazz) {
        return ((T)beans_.get(clazz));
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init_ and super.onCreate run, view-change listeners register with this activity's
        // notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Calling setContentView last makes onViewChanged, and therefore afterViews, run only
        // after injection and super.onCreate have finished.
        setContentView(R.layout.email_activity_validation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("emailSent", emailSent);
    }

    public void onValidationEmailResentFail() {
        // Each of these overrides hands the parent call to UiThreadExecutor with no delay.
        // View-model callbacks that come from a background thread therefore touch views only on
        // the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.onValidationEmailResentFail();
            }
        }, 0L);
    }

    public void onValidationEmailResentSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.onValidationEmailResentSuccess();
            }
        }, 0L);
    }

    public void onValidationSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.onValidationSuccess();
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up by id. A listener is attached only when its view was found, so a
        // missing id leaves that click unbound instead of failing.
        title = ((TextView) hasViews.internalFindViewById(com.alvafen.R.id.title));
        mainText = ((TextView) hasViews.internalFindViewById(R.id.main_text));
        send = ((TextView) hasViews.internalFindViewById(R.id.send));
        wrong = ((TextView) hasViews.internalFindViewById(R.id.wrong));
        logoutNotNow = ((TextView) hasViews.internalFindViewById(R.id.logout_not_now));
        mProgressStatusView = ((View) hasViews.internalFindViewById(R.id.progress_status));
        container = ((View) hasViews.internalFindViewById(R.id.container));
        if (send != null) {
            send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EmailValidationActivity_.this.send();
                }
            });
        }
        if (wrong != null) {
            wrong.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EmailValidationActivity_.this.wrong();
                }
            });
        }
        if (logoutNotNow != null) {
            logoutNotNow.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EmailValidationActivity_.this.logoutNotNow();
                }
            });
        }
        // Runs after all fields are bound, so validationFlow and the font setup see real views.
        afterViews();
    }

    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.openLogin();
            }
        }, 0L);
    }

    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    protected void setEmailSentScreen() {
        // Also wrapped here, so a call that is already on the UI thread, such as the one from
        // onValidationEmailResentSuccess, is queued again rather than run inline.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.setEmailSentScreen();
            }
        }, 0L);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras when a new intent replaces the current one, so isNewUser follows the
        // latest intent.
        injectExtras_();
    }

    protected void setMandatoryScreen() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.setMandatoryScreen();
            }
        }, 0L);
    }

    protected void setNewUserMandatoryFirstScreen() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.setNewUserMandatoryFirstScreen();
            }
        }, 0L);
    }

    protected void setNewUserMandatoryReturningScreen() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.setNewUserMandatoryReturningScreen();
            }
        }, 0L);
    }

    protected void setOptionalScreen() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.setOptionalScreen();
            }
        }, 0L);
    }

    public void showMessage(final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.showMessage(messageResId);
            }
        }, 0L);
    }

    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EmailValidationActivity_.super.unpublishProgress();
            }
        }, 0L);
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

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EmailValidationActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EmailValidationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the builder's context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), EmailValidationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), EmailValidationActivity_.class);
            fragmentSupport_ = fragment;
        }

        public EmailValidationActivity_.IntentBuilder_ isNewUser(boolean isNewUser) {
            return super.extra(EmailValidationActivity_.IS_NEW_USER_EXTRA, isNewUser);
        }

        /**
         * Prefers the support fragment, then the platform fragment, then the activity, so the
         * result goes to whichever one started the screen. A context that is not an activity
         * cannot receive a result, so it just starts the screen.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // Unlike the other branches, this call passes no launch options.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
