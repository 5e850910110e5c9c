package com.alvafen.app.login

/**
All responsibly of this interface is to notify to the view the different triggers
 */
public interface LoginRegisterView {

    /**
     * Call to start registration
     */
    fun onRegisterStart();

    /**
     * Call when the registration is succes full
     */
    fun onRegisterSuccess()

    /**
     * Call when the login is succes full
     */
    fun onLoginSuccess()

    /**
     * Call when an error occurred on login
     * @param error  recived
     */
    fun onLoginError(error: LoginRegisterErrorCases);

    /**
     * Call when an error occurred on register
     * @param error  recived
     */
    fun onRegisterError(error: LoginRegisterErrorCases);

    /**
     * Call when an unexpected error occurred.
     * @param error  recived
     */
    fun unexpectedLoginError(error: BaseLoginError)

    /**
     * Call when an unexpected error occurred on register.
     * @param error  recived
     */
    fun unexpectedRegisterError(error: BaseLoginError)

    /**
     * Call when an fail is detected on validation.
     */
    fun onLoginValidationError()

    /**
     * Call when an fail is detected on validation using the register function.
     * @param errorCase  recived
     */
    fun onRegisterValidationError(errorCase : LoginRegisterErrorCases)

    /**
     * Call when an error occurred while getting anprogress user information
     */
    fun onLoginGettingInfoError()

    /**
     * Call to start login
     */
    fun onLoginStart();
}
