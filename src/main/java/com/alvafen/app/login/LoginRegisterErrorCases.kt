package com.alvafen.app.login

import androidx.annotation.StringRes

import com.alvafen.R

/**
 * The errors the login and register screen can show: the message and the code shown beside it.
 * Checks made on the device share LOCAL_ERROR's code, for which no code is shown.
 */
enum class LoginRegisterErrorCases(@StringRes val errorDescription: Int, val errorCode: Int) {
    LOCAL_ERROR(R.string.login_error_local, 0),
    EMPTY_MAIL(R.string.login_error_empty_mail, 0),
    INVALID_MAIL(R.string.login_error_invalid_mail, 0),
    EMPTY_PASSWORD(R.string.login_error_empty_password, 0),
    PASSWORD_LENGHT_ERROR(R.string.login_error_password_length, 0),
    SPACES_PASSWORD(R.string.login_error_spaces_password, 0),
    EMPTY_NAME(R.string.login_error_empty_name, 0),
    EMPTY_LAST_NAME(R.string.login_error_empty_last_name, 0),
    TERMS_NOT_ACCEPTED(R.string.login_error_terms_not_accepted, 0),
    NO_INTERNET(R.string.login_error_no_internet, 1),
    SERVER_NOT_RESPONDING(R.string.login_error_server_not_responding, 2),
    INVALID_CREDENTIALS(R.string.login_error_invalid_credentials, 3),
    MAIL_IN_USE(R.string.login_error_mail_in_use, 4),
    BLOCKED_MANY_REQUEST(R.string.login_error_blocked_many_request, 5),
    INVALID_PRODUCTS(R.string.login_error_invalid_products, 6),
    INVALID_CHANGES(R.string.login_error_invalid_changes, 7),
    UNKNOWN_ISSUES(R.string.login_error_unknown_issues, 8),
    UNKNOWN(R.string.login_error_unknown, 9)
}
