/*
 * Phone variant of the validation view model. validatePhone sends the token given to setToken to
 * the REST API and reports the outcome to the view, while polling is inherited from
 * ValidationViewModel. Failures become field-keyed messages in errors, which the view reads
 * through getErrors after onPhoneValidationError.
 */
package com.alvafen.app.validation;

import android.text.TextUtils;

import com.alvafen.R;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.ValidatePhone;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

@EBean
public class PhoneValidationViewModel extends ValidationViewModel<PhoneValidationView> {

    /**
     * Cleared at the start of each validatePhone call, so it only holds the latest attempt's
     * errors.
     */
    Map<PhoneValidationField, String> errors;

    private String validationToken;

    public PhoneValidationViewModel() {
        super();
        this.errors = Maps.newLinkedHashMap();
    }

    public enum PhoneValidationField {
        NO_CONNECTION,
        TOKEN
    }

    @Background
    public void validatePhone() {

        // An I/O failure reaching the server becomes a NO_CONNECTION error. An
        // HttpResponseErrorException is mapped to per-field messages. Any other
        // HttpClientErrorException shows the generic error.
        try {
            // clear previous errors
            errors.clear();

            // A null or empty token fails locally, with no network call.
            if (TextUtils.isEmpty(validationToken)) {
                errors.put(PhoneValidationField.TOKEN, context.getString(R.string.error_field_required));
                view.onPhoneValidationError();
            } else {
                // onStartPhoneValidation shows the spinner before the blocking REST call.
                // onPhoneValidated runs only if that call returns without throwing.
                view.onStartPhoneValidation();
                myRestClient.validatePhone(new ValidatePhone(validationToken));
                view.onPhoneValidated();
            }
        } catch (ResourceAccessException e) {
            noConnection();
        } catch (HttpResponseErrorException e) {
            onPhoneValidationError(e);
        } catch (HttpClientErrorException e) {
            view.onUnexpectedError();
        }
    }

    public Map<PhoneValidationField, String> getErrors() {
        return errors;
    }

    private void noConnection() {
        errors.put(PhoneValidationField.NO_CONNECTION, context.getString(R.string.no_connection));
        view.onPhoneValidationError();
    }

    public String getToken() {
        return validationToken;
    }

    public void setToken(String token) {
        this.validationToken = token;
    }

    private void onPhoneValidationError(HttpResponseErrorException exception) {
        // Only the "token" key maps to a field. Its messages are joined with the line separator.
        // Example: ["too short", "expired"] becomes "too short\nexpired" where the separator is
        // "\n". The view is notified once for each key in the server's error map.
        for (String field : exception.getError().getError().keySet()) {
            PhoneValidationField validationField = null;
            String message = "";

            if (field.equals("token")) {
                validationField = PhoneValidationField.TOKEN;
            }

            if (validationField != null) {
                List<String> messageList = (List<String>) exception.getError().getError().get(field);
                for (String msg : messageList) {
                    message += msg + System.getProperty("line.separator");
                }

                /* Remove last line separator */
                message = message.substring(0, message.lastIndexOf(System.getProperty("line.separator")));
                errors.put(validationField, message);
            }

            view.onPhoneValidationError();
        }
    }

    public void setView(PhoneValidationView view) {
        this.view = view;
    }
}
