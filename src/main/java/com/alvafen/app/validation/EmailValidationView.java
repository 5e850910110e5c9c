/*
 * Adds callbacks for the outcome of resending the verification mail.
 */
package com.alvafen.app.validation;

public interface EmailValidationView extends ValidationView {

    void onValidationEmailResentFail();

    void onValidationEmailResentSuccess();
}
