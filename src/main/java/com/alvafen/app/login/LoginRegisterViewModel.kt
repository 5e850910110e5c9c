package com.alvafen.app.login

import android.content.Context
import android.text.TextUtils
import android.util.Patterns

import androidx.lifecycle.MutableLiveData

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsManager
import com.alvafen.app.AviOnSession_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.login.errors.LoginRegisterValidator
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.User
import com.alvafen.persistence.LocationsManager
import com.alvafen.persistence.UserManager
import com.alvafen.rest.CreateSession
import com.alvafen.rest.CreateUser
import com.alvafen.rest.CreateUserResponse
import com.alvafen.rest.LoginInterceptor
import com.alvafen.rest.MyAuthInterceptor
import com.alvafen.rest.ResponseErrorHandler
import com.alvafen.rest.RestAPI
import com.alvafen.util.DateUtils

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext
import org.androidannotations.rest.spring.annotations.RestService
import org.springframework.web.client.RestTemplate

/**
Handles user's validation, login and registration
@property view View interface
@property context Root context
@property marketingOptIn Marketing opt-in flag
@property email String from email User
@property password String from password User
@property firstName String from first name User
@property lastName String from last name User
@property myRestClient AviOn service
@property loginInterceptor AviOn login interceptor
@property aviOnApplication AviOn application
@property aviOnNotificationsManager AviOn push notification manager
@property locationsManager AviOn locations manager
@property loginErrors Map with errors mapped with the field that affects to an user
@property registerErrors Map with errors mapped with the field that affects to an user
@property loginSucces LiveData to notifie login succes
@property registerSucces LiveData to notifie register succes
@property showLoginRegisterError LiveData to notifie login and register errors
@property MIN_PASSWORD_LENGTH Minimum password length 8
@property TAG String with this class name
@property loginStartTime Save the ml time of the login
 */
@EBean
open class LoginRegisterViewModel {

    /**
     * Root context
     */
    @JvmField
    @RootContext
    var context: Context? = null

    /**
     * Email from User
     */
    var email: String? = null

    /**
     * Password from User
     */
    private var password: String? = null

    /**
     * First name from User
     */
    private var firstName: String? = null

    /**
     * Last name from User
     */
    private var lastName: String? = null

    /**
     * Marketing opt-in flag
     */
    var marketingOptIn: Boolean = false

    /**
     * AviOn service
     */
    @JvmField
    @RestService
    var myRestClient: RestAPI? = null

    /**
     * AviOn login interceptor
     */
    @JvmField
    @Bean
    protected var loginInterceptor: LoginInterceptor? = null

    /**
     * AviOn application
     */
    @JvmField
    @App
    protected var aviOnApplication: AviOnApplication? = null

    /**
     * AviOn push notification manager
     */
    @JvmField
    @Bean
    protected var aviOnNotificationsManager: AviOnNotificationsManager? = null

    /**
     * AviOn locations service
     */
    @JvmField
    @Bean
    protected var locationsManager: LocationsManager? = null

    /**
     * Method inject from Android Annotations
     * Sets the error handler, removes from the rest client an authorization and add a login interceptor
     */
    @AfterInject
    protected fun afterInject() {
        var auth: MyAuthInterceptor? = null
        val restTemplate: RestTemplate? = myRestClient?.restTemplate

        restTemplate?.errorHandler = ResponseErrorHandler()

        val interceptors = restTemplate?.interceptors
        if (interceptors != null) {
            for (i in 0..interceptors.size-1) {
                if(interceptors[i] is MyAuthInterceptor){
                    auth =  interceptors[i] as MyAuthInterceptor
                    // The loop must stop right after removing. The range was fixed from the
                    // original size, so continuing on the shortened list would index past its end.
                    interceptors.remove(auth)
                    break
                }
            }
        }

        // The auth interceptor is removed first, so later requests from this client go through
        // loginInterceptor instead of MyAuthInterceptor.
        restTemplate?.interceptors?.add(loginInterceptor)
    }

    /**
     * TAG String with this class name
     */
    private val TAG = LoginRegisterViewModel::class.java.name

    /**
     * Save the ml time of the login
     */
    private var loginStartTime: Long = 0

    /**
     * Every view callback is skipped while this is null.
     */
    private var view: LoginRegisterView? = null

    /**
     *enum including different field cases for loging or register view.
     */
    enum class LoginField {
        /**
         * These are the keys of loginErrors. Each field holds at most one message per check.
         */
        EMAIL, PASSWORD, DIALOG, NO_CONNECTION
    }

    enum class RegisterField {
        EMAIL, PASSWORD, FIRSTNAME, LASTNAME, DIALOG, NO_CONNECTION
    }


    /**
     * Map with errors mapped with the field that affects to an user
     */
    private val loginErrors = HashMap<LoginField, String>()

    /**
     * Map with errors mapped with the field that affects to an user
     */
    private val registerErrors = HashMap<RegisterField, String>()

    /**
     * LiveData to notify login succes
     */
    val loginSucces: ActionLiveData<Boolean> = ActionLiveData()

    /**
     * LiveData to notify register succes
     */
    val registerSucces: ActionLiveData<Boolean> = ActionLiveData()

    /**
     * Login errors MutableLiveData
     */
    val showLoginRegisterError: MutableLiveData<BaseLoginError?> = MutableLiveData()

    /**
     * Sets the view to notify
     */
    fun setView(loginView : LoginRegisterView?) {
        view = loginView
    }

    /**
     * Validates if the params are correct.
     * @param email String email we want to validate
     * @param password String password we want to validate
     * @return Boolean true if the parameters were validated correctly and the user can login, false otherwise.
     */
    fun checkCredentials(email: String, password: String): Boolean {
        // Cleared so that messages from an earlier attempt cannot make a corrected input fail.
        loginErrors.clear()

        var valid = false

        // The checks need the context for their messages. With a null context none of them run,
        // loginErrors stays empty and the input is accepted.
        context?.let {
            if (TextUtils.isEmpty(password)) {
                loginErrors[LoginField.PASSWORD] = it.getString(R.string.error_field_required)
            } else if (password.length < 4) {
                loginErrors[LoginField.PASSWORD] = it.getString(R.string.error_invalid_password)
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                loginErrors[LoginField.EMAIL] = it.getString(R.string.error_field_required)
            } else if (!email.contains("@")) {
                // Login only looks for an "@". Registration uses the stricter
                // Patterns.EMAIL_ADDRESS.
                loginErrors[LoginField.EMAIL] = it.getString(R.string.error_invalid_email)
            }
        }

        // Credentials are stored only on success, and createSession sends whatever is stored.
        if (loginErrors.isEmpty()) {
            view?.onLoginStart()
            valid = true
            this.email = email
            this.password = password
        } else {
            view?.onLoginValidationError()
        }

        return valid
    }

    /**
     * Extracts the params and tries to create a session of the user in the app.
     * The result is posted to loginSucces or showLoginRegisterError
     */
    fun createSession() {
        try {
            aviOnApplication?.setLoggingIn(true)
            // This is the start point for getLoginTimeSpent.
            loginStartTime = DateUtils.get().now().time

            val createSession = CreateSession()
            AviOnLogger.d(TAG, "createSession(): " + email);
            createSession.email = email
            createSession.password = password

            // First of all, we logout, in case session is already open
            AviOnSession_.getInstance_(AviOnApplication.getInstance()).logoutLocal(true)

            // If this call throws, the purge and model update below are skipped, and the catch
            // clears the current user.
            val createSessionResponse = myRestClient?.createSession(createSession)

            locationsManager?.purge()

            val aviOnApp = AviOnApplication.getInstance()

            val user = aviOnApp.changesService.updateModel(createSessionResponse, createSession.email)

            val loginServerCheckStatus = aviOnApp.changesService.getProductsAndChangesFromServer(user, true)

            // Any status other than NONE forgets the user before the error is posted, so a failed
            // product or changes fetch leaves no one logged in.
            if(loginServerCheckStatus != ServerIssues.NONE){
                UserManager.forgetCurrentUser()
            }

            // UNAUTHORIZED reaches the else. The user has already been forgotten, and a generic
            // error is posted.
            when (loginServerCheckStatus) {
                ServerIssues.PRODUCTS_ERROR -> {
                    // Each error is posted only while a context exists to resolve its string.
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.INVALID_PRODUCTS.errorDescription),LoginRegisterErrorCases.INVALID_PRODUCTS.errorCode))
                    }
                }
                ServerIssues.CHANGES_ERROR -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.INVALID_CHANGES.errorDescription),LoginRegisterErrorCases.INVALID_CHANGES.errorCode))
                    }
                }
                ServerIssues.GENERIC_ERROR -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode))
                    }
                }
                ServerIssues.NO_RESPONDING -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode))
                    }
                }
                ServerIssues.TOO_MANY_REQUEST -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.BLOCKED_MANY_REQUEST.errorDescription),LoginRegisterErrorCases.BLOCKED_MANY_REQUEST.errorCode))
                    }
                }
                ServerIssues.NONE -> {
                    loginSucces.postValue(true)
                }
                else -> {
                    showLoginRegisterError(LoginRegisterErrorCases.UNKNOWN_ISSUES)
                }
            }
        } catch (error: Exception) {
            // Both the stored user and the in-memory current user are cleared on any exception.
            UserManager.forgetCurrentUser()

            User.setCurrentUser(null)

            context?.let {
                showLoginRegisterError.postValue(LoginRegisterValidator().getLoginError(error, it))
            }
        } finally {
            // This runs on every path, including exceptions, so the logging-in flag set at the
            // start is always reset.
            AviOnLogger.d(TAG, "createSession() finished ");
            aviOnApplication?.setLoggingIn(false)
        }
    }


    /**
     * Extracts the params and tries to create a new fullUser in AviOn.
     * The result is posted to registerSucces or showLoginRegisterError
     */
    fun createUser() {
        // Unlike createSession, this neither sets the logging-in flag nor logs out a local session
        // first.
        try {
            val createUser = CreateUser()
            createUser.email = email
            createUser.password = password
            createUser.firstName = firstName
            createUser.lastName = lastName
            createUser.setMartketingOptIn(marketingOptIn)
            val userResponse: CreateUserResponse? = myRestClient?.createUser(createUser)

            locationsManager?.purge()

            val aviOnApp = AviOnApplication.getInstance()
            val user = aviOnApp.changesService.updateModel(userResponse, createUser.email)

            val registerServerCheckStatus = aviOnApp.changesService.getProductsAndChangesFromServer(user, true)

            // Unlike login, the user is forgotten only in the else branch (TOO_MANY_REQUEST,
            // UNAUTHORIZED), and there an error is posted as well. For the named error statuses the user
            // stays current.
            when (registerServerCheckStatus) {
                ServerIssues.PRODUCTS_ERROR -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.INVALID_PRODUCTS.errorDescription),LoginRegisterErrorCases.INVALID_PRODUCTS.errorCode))
                    }
                }
                ServerIssues.CHANGES_ERROR -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.INVALID_CHANGES.errorDescription),LoginRegisterErrorCases.INVALID_CHANGES.errorCode))
                    }
                }
                ServerIssues.GENERIC_ERROR -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode))
                    }
                }
                ServerIssues.NO_RESPONDING -> {
                    context?.let { it1 ->
                        showLoginRegisterError.postValue(BaseLoginError(it1.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode))
                    }
                }
                ServerIssues.NONE -> {
                    registerSucces.postValue(true)
                }
                else -> {
                    UserManager.forgetCurrentUser()

                    User.setCurrentUser(null)

                    val errorCase = if (registerServerCheckStatus == ServerIssues.TOO_MANY_REQUEST) LoginRegisterErrorCases.BLOCKED_MANY_REQUEST else LoginRegisterErrorCases.UNKNOWN_ISSUES
                    showLoginRegisterError(errorCase)
                }
            }
        } catch (error: Exception) {
            UserManager.forgetCurrentUser()

            User.setCurrentUser(null)

            context?.let {
                showLoginRegisterError.postValue(LoginRegisterValidator().getRegisterError(error, it))
            }
        }
    }

    /**
     * Validates all information from register
     * @return Boolean valid flag, is false when some param is wrong
     */
    fun validateRegisterInfo(email: String, password: String, firstName: String?, lastName: String?): Boolean {
        // Checks run in a fixed order, and only the first failure is posted. For example, an empty
        // first name with "pass word1" reports EMPTY_NAME, not SPACES_PASSWORD.
        var valid: Boolean = false

        // Because let is inline, "return false" leaves validateRegisterInfo itself. With a null
        // context no check runs and the method returns false.
        context?.let {
            if (TextUtils.isEmpty(email)) {
                showLoginRegisterError(LoginRegisterErrorCases.EMPTY_MAIL)
                return false
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showLoginRegisterError(LoginRegisterErrorCases.INVALID_MAIL)
                return false
            }

            if (TextUtils.isEmpty(password)) {
                showLoginRegisterError(LoginRegisterErrorCases.EMPTY_PASSWORD)
                return false
            }

            // For example, a 7-character password is rejected and an 8-character one passes.
            if (password.length < MIN_PASSWORD_LENGTH) {
                showLoginRegisterError(LoginRegisterErrorCases.PASSWORD_LENGHT_ERROR)
                return false
            }

            if (TextUtils.isEmpty(firstName)) {
                showLoginRegisterError(LoginRegisterErrorCases.EMPTY_NAME)
                return false
            }

            if (TextUtils.isEmpty(lastName)) {
                showLoginRegisterError(LoginRegisterErrorCases.EMPTY_LAST_NAME)
                return false
            }

            if (password.contains(" ")) {
                showLoginRegisterError(LoginRegisterErrorCases.SPACES_PASSWORD)
                return false
            }

            valid = true
        }

        // Fields are stored only after every check passes. createUser sends these stored values.
        if (valid) {
            view?.onRegisterStart()
            this.email = email
            this.password = password
            this.firstName = firstName
            this.lastName = lastName
        }

        return valid
    }

    /**
     * Removes the current user from memory and device
     */
    fun removeUser() {
        UserManager.forgetCurrentUser()

        User.setCurrentUser(null)
    }

    /**
     * Resets the error livedata object
     */
    fun resetError() {
        // Posting null tells observers there is no error to show.
        showLoginRegisterError.postValue(null)
    }

    /**
     * Gets the time that took the login process.
     * @return
     * string formatted login time spent or '-' if the loginTime is not set.
     */
    fun getLoginTimeSpent(): String {
        // The result is in milliseconds. For example, a start of 1000 and a now of 3500 give
        // "2500". "-" is returned only when now() throws. If createSession never ran, the start is
        // 0 and the full now.time is returned.
        return try {
            val now = DateUtils.get().now();

            (now.time - loginStartTime).toString()
        } catch (e: Exception) {
            "-"
        }
    }

    /**
     * Registers the push notifications token for this user and device.
     */
    fun registerPushNotifications() {
        aviOnNotificationsManager?.registerPushNotificationsToken()
    }

    /**
     * Posts an error to showLoginRegisterError
     * @param error LoginRegisterErrorCases used when request is null
     * @param request error posted instead of error, if given
     */
    fun showLoginRegisterError(error: LoginRegisterErrorCases, request : BaseLoginError? = null) {
        // A given request takes precedence and error is ignored. A new BaseLoginError is posted
        // with the same description and code.
        if(request != null)
            showLoginRegisterError.postValue(BaseLoginError(request.errorDescription,request.errorCode))
        else
            context?.let {
                showLoginRegisterError.postValue(BaseLoginError(it.getString(error.errorDescription), error.errorCode))
            }
    }

    companion object {

        /**
         * Minimum password length constant
         */
        const val MIN_PASSWORD_LENGTH = 8

    }
}
