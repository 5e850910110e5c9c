/*
 * Screen for changing the account email. The user types a new address and the password; validation
 * and the change request go through the view model, which reports back through the ChangeEmailView
 * callbacks. A successful change updates the in-memory user, persists it, broadcasts
 * EmailChangedEvent and closes the screen. Errors are shown on the matching field or as a toast.
 */
package com.alvafen.app.validation;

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
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.bus.EmailChangedEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_change_email)
public class ChangeEmailActivity extends AviOnActivity implements ChangeEmailView {

    private final String TAG = ChangeEmailActivity.class.getName();

    @ViewById(R.id.new_email)
    protected EditText mEmailView;

    @ViewById(R.id.pass_container)
    protected LinearLayout mPasswordViewContainer;

    @ViewById(R.id.password)
    protected PasswordEditText mPasswordView;

    @Bean
    protected ChangeEmailViewModel viewModel;

    /**
     * Each activity instance posts its events through its own EventManager.
     */
    private EventManager eventManager = new EventManager();

    @AfterInject
    public void afterInject() {
        // Registers this activity as the target of the view model's callbacks, before any view
        // exists.
        this.viewModel.setView(this);
    }

    @AfterViews
    public void afterViews() {
        FontUtils.applyFont(mEmailView, FontUtils.Fonts.LIGHT);

        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared when the field gains focus and restored when it loses focus.
                if (hasFocus) {
                    mEmailView.setHint("");
                } else {
                    mEmailView.setHint(getString(R.string.change_email_field));
                }
            }
        });

        mPasswordViewContainer.setBackgroundResource(R.drawable.flat_edit_text_bottom_bg);

        FontUtils.applyFont(FontUtils.Fonts.LIGHT, mPasswordView.getPasswordEditText());

        mPasswordView
        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Pressing Done on the keyboard submits the same way as the change button.
                // Returning true consumes the action so the keyboard does not also handle it.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    change();
                    return true;
                }
                return false;
            }
        });
    }

    @Click
    public void change() {


        // The email is lowercased before validation, so mixed-case input is checked in lower case.
        // The change starts and the keyboard closes only when validation passes.
        if(viewModel.validateRegisterInfo(mEmailView.getText().toString().toLowerCase(), mPasswordView.getText().toString())) {
            viewModel.changeEmail();
            KeyboardUtils.dismissKeyboard(this, mEmailView);
        }
    }

    @Override
    @UiThread
    public void onChangeEmailError() {
        showErrors();
    }

    @Override
    @UiThread
    public void onChangeEmailStart() {
        showMessage(R.string.please_wait);
    }

    @Override
    @UiThread
    public void onChangeEmailSuccess() {
        // The in-memory user is updated first so that saveCurrentUser persists the new email;
        // finish comes last.
        User.getInstance().setEmail(viewModel.getEmail());
        UserManager.saveLastUserEmail(viewModel.getEmail());
        UserManager.saveCurrentUser();
        eventManager.post(new EmailChangedEvent());
        finish();
    }

    @Override
    @UiThread
    public void onUnexpectedError() {
        Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    private void showErrors() {
        Map<ChangeEmailViewModel.ChangeEmailField, String> errors = this.viewModel.getErrors();
        // While the app is in the background, no field or toast is touched and the errors are
        // dropped.
        if (AviOnApplication.getInstance().isOnBackground()) {
            return;
        }
        // A field error sets the message and takes focus, so with several errors the last one
        // handled keeps focus. NO_CONNECTION has no field and shows a toast instead.
        for (ChangeEmailViewModel.ChangeEmailField key : errors.keySet()) {
            EditText errorField = null;
            switch (key) {
                case EMAIL:
                    errorField = mEmailView;
                    break;
                case PASSWORD:
                    errorField = mPasswordView.getPasswordEditText();
                    break;
                case NO_CONNECTION:
                    Toast.makeText(this, errors.get(key), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            if (errorField != null) {
                errorField.setError(errors.get(key));
                errorField.requestFocus();
            }
        }
    }
}
