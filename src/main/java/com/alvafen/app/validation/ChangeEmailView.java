/*
 * Callbacks for a screen following an e-mail change: start, success, errors.
 */
package com.alvafen.app.validation;

public interface ChangeEmailView {

    void onChangeEmailError();

    void onChangeEmailStart();

    void onChangeEmailSuccess();

    void onUnexpectedError();
}
