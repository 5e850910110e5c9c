/*
 * Callbacks for confirming a phone, besides the shared verification-success callback.
 */
package com.alvafen.app.validation;

public interface PhoneValidationView extends ValidationView {

    void onPhoneValidated();

    void onPhoneValidationError();

    void onStartPhoneValidation();

    void onUnexpectedError();
}
