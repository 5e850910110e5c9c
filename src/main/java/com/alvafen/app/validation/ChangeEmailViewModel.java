/*
 * Validates a new email and password, sends a change-email request, and reports every outcome to a
 * ChangeEmailView. Field errors collect in one shared map that the view reads through getErrors
 * after each onChangeEmailError callback. validateRegisterInfo must succeed before changeEmail,
 * because only a successful validation stores the email and password that the request sends.
 * setView must be called first, since validation and every request outcome call back into the
 * view.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.text.TextUtils;

import com.alvafen.R;
import com.alvafen.rest.ChangeEmailRequest;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

@EBean
public class ChangeEmailViewModel {

    // VARIABLES
    //----------------------------------------------------------------------------------------------
    @RootContext
    protected Context context;

    @RestService
    protected RestAPI myRestClient;

    private String email;
    private String password;

    private ChangeEmailView view;

    public enum ChangeEmailField {
        EMAIL, PASSWORD, NO_CONNECTION
    }

    /**
     * The map keeps insertion order, so a failed validation lists PASSWORD before EMAIL. Only
     * validateRegisterInfo clears it, so server and no-connection errors are added on top of
     * whatever entries remain.
     */
    private Map<ChangeEmailField, String> errors = Maps.newLinkedHashMap();
    //----------------------------------------------------------------------------------------------

    @SuppressWarnings("unused")
    @AfterInject
    protected void afterInject() {
        // Every call on this client, including changeEmail, has its error responses passed through
        // ResponseErrorHandler before the catch blocks in changeEmail see them.
        myRestClient.getRestTemplate().setErrorHandler(new ResponseErrorHandler());
    }

    /**
     * Reached when the request cannot reach the server (ResourceAccessException); the message goes
     * under NO_CONNECTION and the view is told to show errors.
     */
    private void noConnection() {
        errors.put(ChangeEmailField.NO_CONNECTION, context.getString(R.string.no_connection));
        view.onChangeEmailError();
    }

    @SuppressWarnings("unchecked")
    private void onChangeEmailError(HttpResponseErrorException e) {
        // The server error body maps field names to lists of messages. Keys other than "email" and
        // "password" are skipped, but the view is still notified afterwards.
        for (String key : e.getError().getError().keySet()) {
            ChangeEmailField field = null;
            if (key.equals("email")) {
                field = ChangeEmailField.EMAIL;
            } else if (key.equals("password")) {
                field = ChangeEmailField.PASSWORD;
            }
            if (field != null) {
                // Join all messages for this field, one per line
                Iterator<String> it = ((List<String>) e.getError().getError().get(key)).iterator();
                String error = "";
                while (it.hasNext()) {
                    error += it.next() + System.getProperty("line.separator");
                }
                // Drops the trailing separator, so ["too short", "taken"] becomes "too short", a
                // line break, then "taken".
                error = error.substring(0, error.lastIndexOf(System.getProperty("line.separator")));
                errors.put(field, error);
            }
        }
        view.onChangeEmailError();
    }

    @Background
    public void changeEmail() {
        // Runs on a background thread when called through the subclass, so every view callback
        // below arrives off the UI thread.
        try {
            myRestClient.changeEmail(new ChangeEmailRequest(email, password));
            view.onChangeEmailSuccess();

        } catch (ResourceAccessException e) {
            noConnection();
        } catch (HttpResponseErrorException e) {
            onChangeEmailError(e);
        } catch (HttpClientErrorException e) {
            // Client errors not caught as HttpResponseErrorException reach the view only as a
            // generic failure. Other exception types propagate out of this method.
            view.onUnexpectedError();
        }
    }

    public String getEmail() {
        return email;
    }

    public Map<ChangeEmailField, String> getErrors() {
        return errors;
    }

    public void setView(ChangeEmailView view) {
        this.view = view;
    }


    /**
     * Both checks always run, so both fields can be flagged at once. The email check only looks
     * for "@": "a@b" passes and "ab" fails. The values are stored only when there are no errors,
     * just after onChangeEmailStart is called.
     */
    public Boolean validateRegisterInfo(String email, String password) {
        errors.clear();
        if (TextUtils.isEmpty(password)) {
            errors.put(ChangeEmailField.PASSWORD, context.getString(R.string.error_field_required));
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            errors.put(ChangeEmailField.EMAIL, context.getString(R.string.error_field_required));
        } else if (!email.contains("@")) {
            errors.put(ChangeEmailField.EMAIL, context.getString(R.string.error_invalid_email));
        }

        if (errors.isEmpty()) {
            view.onChangeEmailStart();

            this.email = email;
            this.password = password;

            return true;
        } else {
            view.onChangeEmailError();
            return false;
        }
    }

}
