/*
 * Callbacks for registering a phone; the end callback says whether verification must follow.
 */
package com.alvafen.app.validation;

public interface PhoneRegisterView {

    void onPhoneRegisterStarted();

    void onPhoneRegisterEnded(boolean validationRequired);

    void onPhoneRegisterError();

    void onUnexpectedError();
}
