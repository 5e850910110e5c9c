/*
 * Turns exceptions raised during login or registration into BaseLoginError values, each built from
 * a LoginRegisterErrorCases entry's string resource and error code. Both methods first return any
 * supplied presetError unchanged, then choose a case by exception type. They differ only for
 * HttpResponseErrorException: login always reports invalid credentials, while registration reports
 * the mail as already in use when the response body carries an error. The Context is used only to
 * resolve the description strings.
 */
package com.alvafen.app.login.errors

import android.content.Context
import com.alvafen.app.AviOnApplication
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.login.BaseLoginError
import com.alvafen.app.login.LoginRegisterErrorCases
import com.alvafen.rest.HttpResponseErrorException
import org.springframework.web.client.ResourceAccessException
import org.springframework.web.client.RestClientException

class LoginRegisterValidator {

    /**
     * Log tag, used only by the RestClientException branches.
     */
    private val TAG = LoginRegisterValidator::class.java.simpleName

    fun getLoginError(
        exception: Exception,
        context: Context,
        presetError: BaseLoginError? = null
    ): BaseLoginError {

        // A non-null presetError short-circuits the mapping, so the exception is neither inspected
        // nor logged.
        presetError?.let {
            return it
        }

        // ResourceAccessException is a subclass of RestClientException, so its branch must come
        // first or connection failures would be reported as unknown issues. An exception that is
        // not a RestClientException reaches the last branch and is reported as the server not
        // responding.
        return when (exception) {
            is ResourceAccessException -> {
                // A connection failure is split by the application's connectivity flag: if the
                // device is offline the error is no internet, otherwise the server is treated as
                // not responding.
                if (!AviOnApplication.getInstance().isInternetAvailable)
                    (BaseLoginError(
                        context.getString(LoginRegisterErrorCases.NO_INTERNET.errorDescription),
                        LoginRegisterErrorCases.NO_INTERNET.errorCode
                    ))
                else
                    (BaseLoginError(
                        context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                        LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
                    ))
            }
            is HttpResponseErrorException -> {
                (BaseLoginError(
                    context.getString(LoginRegisterErrorCases.INVALID_CREDENTIALS.errorDescription),
                    LoginRegisterErrorCases.INVALID_CREDENTIALS.errorCode
                ))
            }
            is RestClientException -> {
                // Only this branch logs, recording the exception message before it is reduced to
                // an unknown-issue error.
                AviOnLogger.i(TAG, exception.message)
                (BaseLoginError(
                    context.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                    LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode
                ))
            }
            else -> (BaseLoginError(
                context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
            ))
        }
    }

    fun getRegisterError(
        exception: Exception,
        context: Context,
        presetError: BaseLoginError? = null
    ): BaseLoginError {

        presetError?.let {
            return it
        }

        return when (exception) {

            is ResourceAccessException -> {
                if (!AviOnApplication.getInstance().isInternetAvailable)
                    (BaseLoginError(
                        context.getString(LoginRegisterErrorCases.NO_INTERNET.errorDescription),
                        LoginRegisterErrorCases.NO_INTERNET.errorCode
                    ))
                else
                    (BaseLoginError(
                        context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                        LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
                    ))
            }
            is HttpResponseErrorException -> {

                when {
                    // A non-null error field in the parsed response body is read as the mail being
                    // already registered; without one, the failure is reported as unknown.
                    exception.error.error != null -> {
                        (BaseLoginError(
                            context.getString(LoginRegisterErrorCases.MAIL_IN_USE.errorDescription),
                            LoginRegisterErrorCases.MAIL_IN_USE.errorCode
                        ))
                    }
                    else -> {
                        (BaseLoginError(
                            context.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                            LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode
                        ))
                    }
                }
            }
            is RestClientException -> {
                AviOnLogger.i(TAG, exception.message)
                (BaseLoginError(
                    context.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                    LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode
                ))
            }
            else -> (BaseLoginError(
                context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
            ))
        }
    }
}
