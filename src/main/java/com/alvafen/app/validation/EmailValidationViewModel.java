package com.alvafen.app.validation;

import com.alvafen.app.logger.AviOnLogger;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

/**
 * Email-specific view model: polls for the verification and asks the server to send the
 * verification mail again.
 */
@EBean
public class EmailValidationViewModel extends ValidationViewModel<EmailValidationView> {

    private static final String TAG = EmailValidationViewModel.class.getSimpleName();

    /**
     * The server sends the mail to the signed-in user's address; email is only logged.
     */
    @Background
    public void resendValidationEmail(String email) {
        try {
            myRestClient.resendValidationEmail();
            view.onValidationEmailResentSuccess();
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Resend validation email to " + email + " failed: " + e.getMessage());
            view.onValidationEmailResentFail();
        }
    }

    public void setView(EmailValidationView view) {
        this.view = view;
    }
}
