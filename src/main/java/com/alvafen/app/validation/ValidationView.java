package com.alvafen.app.validation;

/**
 * A screen that waits for the server to report the user's verification.
 */
public interface ValidationView {

    void onValidationSuccess();
}
