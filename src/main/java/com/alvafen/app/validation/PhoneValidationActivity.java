/*
 * Screen where the user enters a phone verification code. The code goes to a
 * PhoneValidationViewModel, which checks it on a background thread and answers through the
 * PhoneValidationView callbacks implemented here. While the screen is resumed, the same view model
 * also polls the server, and a poll that finds the phone verified calls onValidationSuccess. A
 * successful check, a successful poll and the "not now" button all end in
 * saveUserAndGotoDashboard, which saves the user and replaces this screen with the dashboard.
 * Callbacks may arrive on background threads, so each one that touches views first moves to the UI
 * thread.
 */
package com.alvafen.app.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;
import com.alvafen.util.ViewUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_phone_validation)
public class PhoneValidationActivity extends AviOnActivity implements PhoneValidationView {

    private final String TAG = PhoneValidationActivity.class.getName();

    @Bean
    protected AviOnSession session;

    @Bean
    protected PhoneValidationViewModel phoneValidationViewModel;

    @Bean
    protected LogoutRunner logoutRunner;

    // UI references.
    @ViewById(R.id.token)
    protected EditText mToken;
    @ViewById(R.id.phone_validation_form)
    protected LinearLayout mPhoneValidationForm;
    @ViewById(R.id.phone_validation_spinner)
    protected LinearLayout mPhoneValidationSpinner;
    @ViewById(R.id.done_button)
    protected TextView mDoneButton;
    @ViewById(R.id.not_now_button)
    protected TextView mLogoutNotNowButton;
    @ViewById(R.id.subtitle)
    protected TextView subtitle;
    @ViewById(com.alvafen.R.id.title)
    protected TextView title;


    @AfterInject
    public void afterInject() {
        // This runs right after injection and before onResumeFragments starts polling, so the
        // first check already knows which activity to notify and that phone verification is the
        // condition that ends it.
        phoneValidationViewModel.setView(PhoneValidationActivity.this);
        phoneValidationViewModel.setVerificationType(ValidationViewModel.VerificationType.PHONE);
    }

    @AfterViews
    public void afterViews() {
        FontUtils.applyFont(FontUtils.Fonts.LIGHT, title, subtitle, mToken);
        ViewUtils.customHint(mToken, getString(R.string.phone_validation_hint_code));

        mToken.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyId, KeyEvent keyEvent) {
                // Both the done action id and IME_NULL (sent for a plain Enter key) submit the
                // code. Any other action returns false, so the keyboard's default handling still
                // runs.
                if (keyId == R.id.done_button || keyId == EditorInfo.IME_NULL) {
                    attemptVerifyPhone();
                    return true;
                }
                return false;
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptVerifyPhone();
            }
        });

        // By default the second button skips validation and goes straight to the dashboard.
        mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUserAndGotoDashboard();
            }
        });

        // When phone verification is mandatory, the same button becomes a logout button. The new
        // listener replaces the skip listener set just above, so this check must stay after that
        // assignment.
        if (User.getInstance().getCredentials().isPhoneMandatoryVerification()) {
            mLogoutNotNowButton.setText(R.string.logout);
            mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AviOnLogger.d(TAG, "Logging out");
                    logoutRunner.logout();
                }
            });
        }
    }

    /**
     * Passes the entered token to the view model and starts the phone
     * validation in the background.
     */
    protected void attemptVerifyPhone() {

        // Reset errors.
        mToken.setError(null);

        // The token is copied into the view model before the background call, because
        // validatePhone reads it from there and not from the EditText.
        phoneValidationViewModel.setToken(mToken.getText().toString());

        // Hide keyboard
        KeyboardUtils.dismissKeyboard(this, mToken);
        validateTokenInBackground();
    }

    /**
     * PhoneValidationActivity_ overrides this to run on a background executor, which keeps the
     * network request off the UI thread.
     */
    @Background
    protected void validateTokenInBackground() {
        phoneValidationViewModel.validatePhone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes every queued poll so the server is not polled while the screen is hidden.
        // onResumeFragments starts the chain again.
        phoneValidationViewModel.pausePolling();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Each resume starts one fresh check, and that check queues further checks every ten
        // seconds until one succeeds or the next pause.
        phoneValidationViewModel.checkIfValidated();
    }

    /**
     * Called from the view model's background thread once the REST call returns without throwing.
     */
    @Override
    public void onPhoneValidated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(false);
                // The phone is marked verified in memory before saveUserAndGotoDashboard, so the
                // saved user carries the flag.
                User.getInstance().getCredentials().setPhoneVerified(true);
                saveUserAndGotoDashboard();
            }
        });
    }

    @Override
    public void onPhoneValidationError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(false);
                processErrors();
            }
        });
    }

    @Override
    public void onStartPhoneValidation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(true);
            }
        });
    }

    @Override
    public void onUnexpectedError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(false);
                Toast.makeText(PhoneValidationActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    @UiThread
    public void onValidationSuccess() {
        saveUserAndGotoDashboard();
    }

    /**
     * Shows the errors the view model collected. A TOKEN error is set on the code field, which
     * also takes focus. NO_CONNECTION becomes a short toast. Any other field is ignored.
     */
    private void processErrors() {
        Map<PhoneValidationViewModel.PhoneValidationField, String> errors = phoneValidationViewModel.getErrors();
        // stop if the app is no longer in foreground
        if (AviOnApplication.getInstance().isOnBackground()) {
            return;
        }

        // The map is a LinkedHashMap, so fields are handled in the order the view model added
        // them.
        for (PhoneValidationViewModel.PhoneValidationField field : errors.keySet()) {
            EditText focusView = null;
            switch (field) {
                case TOKEN:
                    focusView = mToken;
                    break;
                case NO_CONNECTION:
                    Toast.makeText(PhoneValidationActivity.this, errors.get(field), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            if (focusView != null) {
                focusView.setError(errors.get(field));
                focusView.requestFocus();
            }
        }
    }

    /**
     * Sets the credentials' phone verification to NO and saves the user before services start and
     * the dashboard opens. FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing dashboard
     * in the task. finish drops this screen, so Back does not return to it.
     */
    private void saveUserAndGotoDashboard() {
        User.getInstance().getCredentials().setPhoneVerification(Credentials.Verification.NO);
        UserManager.saveCurrentUser();
        session.initializeServices();
        DashboardActivity_.intent(PhoneValidationActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        PhoneValidationActivity.this.finish();
    }

    /**
     * Switches between the progress spinner and the validation form.
     */
    private void setInProgress(final boolean inProgress) {

        // Cross-fades the spinner and the form. Both are made visible before the fade, and the
        // hidden view is set GONE when the fade ends, so it drops out of layout.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mPhoneValidationSpinner.setVisibility(View.VISIBLE);
        // Example: with inProgress true, the spinner fades to alpha 1 and the form to alpha 0 over
        // config_shortAnimTime milliseconds. When the fade ends, the form becomes GONE.
        mPhoneValidationSpinner.animate().setDuration(shortAnimTime).alpha(
                inProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPhoneValidationSpinner.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            }
        });

        mPhoneValidationForm.setVisibility(View.VISIBLE);
        mPhoneValidationForm.animate().setDuration(shortAnimTime).alpha(
                inProgress ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPhoneValidationForm.setVisibility(inProgress ? View.GONE : View.VISIBLE);
            }
        });
    }
}
