/*
 * Runs one screen that switches between a sign-in form and a registration form, hands the typed
 * values to LoginRegisterViewModel for checking, and reacts to what the view model reports back. A
 * button tap or keyboard action goes through attemptLogin or attemptRegister, then to
 * createSessionOnBackground or createUserOnBackground off the UI thread. Results come back through
 * the LoginRegisterView callbacks and the view model's observed values. On success,
 * verificationFlow picks email validation, phone registration or the dashboard, then finishes this
 * activity. The visibility of marketingCheckContainer is the shared flag for the form's mode, and
 * progress is shown both as a cross-fade and as a ProgressDialog.
 */
package com.alvafen.app.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.alvafen.BuildConfig
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.common.PasswordEditText
import com.alvafen.app.device.DashboardActivity_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.validation.EmailValidationActivity_
import com.alvafen.app.validation.PhoneRegisterActivity_
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager
import com.alvafen.util.AnimationUtils
import com.alvafen.util.FontUtils
import com.alvafen.util.ScreenUtils
import com.alvafen.util.ViewUtils
import com.alvafen.util.analytics.AvionEventStatus
import com.alvafen.util.analytics.LoginEvent
import com.alvafen.utilities.misc.KeyboardUtils

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implements LoginRegisterView so the view model can call back into the screen. The
 * AndroidAnnotations annotations bind views, inject beans and move marked methods onto background
 * or UI threads.
 */
@EActivity(R.layout.activity_login)
open class LoginRegisterActivity : AppCompatActivity(), LoginRegisterView {

    @ViewById(R.id.email)
    @JvmField
    protected var mEmailView: EditText? = null

    @ViewById(R.id.password)
    @JvmField
    protected var passwordComponent: PasswordEditText? = null

    @ViewById(R.id.first_name)
    @JvmField
    protected var mFirstNameView: EditText? = null

    @ViewById(R.id.last_name)
    @JvmField
    protected var mLastNameView: EditText? = null

    @ViewById(R.id.login_form)
    @JvmField
    protected var mLoginFormView: View? = null

    @ViewById
    @JvmField
    protected var logo: ConstraintLayout? = null

    @ViewById
    @JvmField
    protected var city: ImageView? = null

    @ViewById
    @JvmField
    protected var peak: ImageView? = null

    @ViewById(R.id.forgot_link)
    @JvmField
    protected var forgotPassword: TextView? = null

    @ViewById(R.id.email_container)
    @JvmField
    protected var mEmailViewContainer: LinearLayout? = null

    @ViewById(R.id.pass_container)
    @JvmField
    protected var mPasswordViewContainer: LinearLayout? = null

    @ViewById(R.id.first_name_container)
    @JvmField
    protected var mFirstNameViewContainer: LinearLayout? = null

    @ViewById(R.id.last_name_container)
    @JvmField
    protected var mLastNameViewContainer: LinearLayout? = null

    @ViewById(R.id.chk_marketing_opt_in)
    @JvmField
    protected var marketingCheck: SwitchCompat? = null

    /**
     * Its visibility doubles as the mode flag that loginClick and registerClick read: VISIBLE
     * means registration mode and GONE means sign-in mode.
     */
    @ViewById(R.id.chk_marketing_opt_in_container)
    @JvmField
    protected var marketingCheckContainer: View? = null

    @ViewById(R.id.terms_and_condition_switch)
    @JvmField
    protected var termsConditionsCheck: SwitchCompat? = null

    @ViewById(R.id.terms_check)
    @JvmField
    protected var termsConditionsText: TextView? = null

    @ViewById(R.id.login_status)
    @JvmField
    protected var mLoginStatusView: View? = null

    @ViewById(R.id.login_status_message)
    @JvmField
    protected var mLoginStatusMessageView: TextView? = null

    @ViewById(R.id.login_form_container)
    @JvmField
    protected var mLoginFormContainerView: RelativeLayout? = null

    @ViewById(R.id.sign_in_button)
    @JvmField
    protected var signInTextView: TextView? = null

    @ViewById(R.id.sign_up_link)
    @JvmField
    protected var signUpTextView: TextView? = null

    @ViewById(R.id.version_text)
    @JvmField
    protected var versionTextView: TextView? = null

    @Bean
    @JvmField
    protected var viewModel: LoginRegisterViewModel? = null

    @Bean
    @JvmField
    protected var session: AviOnSession? = null

    /**
     * Holds the dialog opened by publishProgress(true) so that a later publishProgress(false) can
     * dismiss it.
     */
    protected var progressDialog: ProgressDialog? = null

    @UiThread
    open fun publishProgress(show: Boolean) {
        if (show || progressDialog != null) {
            if (show){
                progressDialog = ProgressDialog.show(this, "Loading", "Processing please wait...", true)
            }else{
                progressDialog?.dismiss()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = LoginRegisterViewModel_.getInstance_(this)
        viewModel?.showLoginRegisterError?.observe(this, object: Observer<BaseLoginError?>{
            override fun onChanged(value: BaseLoginError?) {
                // Runs on every emission and hides the code for Halo branding. For a non-null
                // error, the branch below sets the code's visibility again.
                findViewById<TextView>(R.id.error_code).visibility = if (AviOnApplication.isHaloBranding()) View.GONE else View.VISIBLE
                if (value != null){
                    showProgress(false)
                    publishProgress(false)
                    FontUtils.applyFont(findViewById<TextView>(R.id.login_error_message_tittle), FontUtils.Fonts.MEDIUM, false)
                    FontUtils.applyFont(findViewById<TextView>(R.id.error_code), FontUtils.Fonts.REGULAR, false)
                    findViewById<ConstraintLayout>(R.id.error_login_register_container).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.login_error_message_tittle).text = value.errorDescription
                    // LOCAL_ERROR never shows a code. Any other code is shown only under AviOn
                    // branding, formatted through R.string.error_code_number from
                    // errorCode.toString().
                    if (value.errorCode == LoginRegisterErrorCases.LOCAL_ERROR.errorCode){
                        findViewById<TextView>(R.id.error_code).visibility = View.GONE
                    }else {
                        findViewById<TextView>(R.id.error_code).visibility = if (AviOnApplication.isAviOnBranding()) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.error_code).text = getString(R.string.error_code_number, value.errorCode.toString())
                    }
                    AnimationUtils.shake(findViewById<ConstraintLayout>(R.id.error_login_register_container))

                    // Any reported error also clears the current user stored by UserManager.
                    UserManager.forgetCurrentUser()
                }else{
                    // A null value means no error, so the error panel is hidden.
                    findViewById<ConstraintLayout>(R.id.error_login_register_container).visibility = View.GONE
                }
            }
        })

        viewModel?.setView(this)
        // Only a true value acts; false and null are ignored, and the same holds for
        // registerSucces below.
        viewModel?.loginSucces?.observe(this, object: Observer<Boolean>{
            override fun onChanged(value: Boolean?) {
                if (value == true)
                    onLoginSuccess()
            }
        })

        viewModel?.registerSucces?.observe(this, object: Observer<Boolean>{
            override fun onChanged(value: Boolean?) {
                if (value == true)
                    userCreated()
            }
        })
    }

    @UiThread
    override fun onLoginGettingInfoError(){
        // A failure while fetching account data after login is reported to the user as
        // INVALID_CHANGES.
        viewModel?.showLoginRegisterError(LoginRegisterErrorCases.INVALID_CHANGES)
    }

    override fun onLoginStart() {
        KeyboardUtils.dismissKeyboard(this, mEmailView)
        // The message is set before the status view fades in. showProgress skips showing it when
        // offline.
        mLoginStatusMessageView!!.setText(R.string.login_progress_signing_in)
        showProgress(true)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Marks the app as being on the login screen and starts its services whenever this screen
        // resumes. onPause clears the flag.
        AviOnApplication.getInstance().isOnLogin = true
        AviOnApplication.getInstance().startServices()
    }

    override fun onPause() {
        super.onPause()
        AviOnApplication.getInstance().isOnLogin = false
    }

    override fun onLoginSuccess() {
        // Logs a successful LoginEvent with the time the view model measured, before the dialog
        // closes.
        AviOnApplication.logEvent(LoginEvent(AvionEventStatus.OK, viewModel!!.getLoginTimeSpent()), this)
        publishProgress(false)
        // Saves the typed email, which afterViews pre-fills into the email field next time.
        UserManager.saveLastUserEmail(mEmailView!!.text.toString())
        loginFinished()
    }

    private fun showLoginErrors(errorType: LoginRegisterErrorCases? = null){
        // The ERROR event is logged even when errorType is null. Only a non-null type is forwarded
        // to the error panel.
        AviOnApplication.logEvent(LoginEvent(AvionEventStatus.ERROR, viewModel!!.getLoginTimeSpent()), this)
        errorType?.let {
            viewModel?.showLoginRegisterError(errorType)
        }
    }

    override fun onLoginValidationError(){
        showLoginErrors(LoginRegisterErrorCases.INVALID_CREDENTIALS)
    }

    override fun onLoginError(errorCause: LoginRegisterErrorCases){
        showProgress(false)
        showLoginErrors(errorCause)
    }

    override fun unexpectedLoginError(errorMessage: BaseLoginError){
        // The error object from the server is passed along with UNKNOWN so the panel can show its
        // details.
        viewModel?.showLoginRegisterError(LoginRegisterErrorCases.UNKNOWN, errorMessage)
        Log.d(TAG, "unexpected login error")
        showProgress(false)
    }

    override fun onRegisterStart() {
        KeyboardUtils.dismissKeyboard(this, mEmailView)
        mLoginStatusMessageView!!.setText(R.string.login_progress_signing_up)
        showProgress(true)
    }

    override fun onRegisterSuccess() {
        // Saves the email held by the view model, not the text in the field.
        UserManager.saveLastUserEmail(viewModel!!.email)
        verificationFlow(true)
    }

    /**
     * Called with true after registration and with false from loginFinished, which runs on a
     * background thread. Email verification takes priority over phone verification. Services start
     * and the dashboard opens only when neither is needed. Every branch clears the activity stack
     * above the target and then finishes this activity.
     */
    protected fun verificationFlow(newUser: Boolean) {
        viewModel!!.registerPushNotifications()

        if (User.getInstance().needEmailVerification()) {
            // Sets the flag before the email screen opens; newUser is passed only to that screen.
            User.getInstance().credentials.isEmailMandatoryVerificationAlreadyShowed = true
            EmailValidationActivity_.intent(this@LoginRegisterActivity).isNewUser(newUser).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()

        } else if (User.getInstance().needPhoneVerification()) {
            PhoneRegisterActivity_.intent(this@LoginRegisterActivity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
        } else {
            session!!.initializeServices()
            DashboardActivity_.intent(this@LoginRegisterActivity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
        }
        finish()
    }

    @UiThread
    open fun userCreated() {

        // A true registerSucces alone is not enough; the user must also be authenticated, or the
        // case is reported as an UNKNOWN registration error.
        if (User.isAuthenticated()){
            onRegisterSuccess()
        } else {
            onRegisterError(LoginRegisterErrorCases.UNKNOWN)
        }
    }

    @UiThread
    override fun unexpectedRegisterError(errorMessage: BaseLoginError) {
        viewModel?.showLoginRegisterError(LoginRegisterErrorCases.UNKNOWN, errorMessage)
        Log.d(TAG, "unexpected register error")
        showProgress(false)
    }

    override fun onRegisterError(errorCause: LoginRegisterErrorCases) {
        // Posts to the UI thread so the view model can report registration failures from any
        // thread.
        this.runOnUiThread(object : Runnable {
            override fun run() {
                showProgress(false)
                showRegisterErrors(errorCause)
            }
        })
    }

    override fun onRegisterValidationError(errorCause: LoginRegisterErrorCases) {
        showRegisterErrors(errorCause)
    }

    // Cross-fades between the status view and the form; showing is skipped while offline.
    private fun showProgress(show: Boolean) {
        // Only showing is skipped offline; hiding always runs so the form comes back.
        if (show && !AviOnApplication.getInstance().isInternetAvailable())
            return

        // Both fades use the system short animation duration. The status view goes to alpha 1
        // while the form goes to 0, or the reverse when hiding.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        mLoginStatusView?.animate()?.setDuration(shortAnimTime)?.alpha(if (show) 1f else 0f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Visibility changes only when the fade ends, so the fade is visible
                        // before the view leaves the layout.
                        mLoginStatusView!!.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
        mLoginFormView?.animate()?.setDuration(shortAnimTime)?.alpha(if (show) 0f else 1f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        mLoginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })
    }

    private fun showRegisterErrors(errorType: LoginRegisterErrorCases) {
        // Registration errors are dropped while the app is in the background, so no panel appears
        // behind another app.
        if (AviOnApplication.getInstance().isOnBackground)
            return

        viewModel?.showLoginRegisterError(errorType)
    }

    private fun showTermsAndConditionMsg(){
        viewModel?.showLoginRegisterError(LoginRegisterErrorCases.TERMS_NOT_ACCEPTED)
    }

    @AfterViews
    protected fun afterViews() {
        termsConditionsText!!.movementMethod = LinkMovementMethod.getInstance()
        mEmailView!!.setText(UserManager.getLastUserEmail())

        passwordComponent!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, id: Int, keyEvent: KeyEvent?): Boolean {
                // Only the Done action submits the login; returning true consumes it, and any
                // other action falls through to default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    textView.clearFocus()
                    hideKeyboard()
                    attemptLogin()
                    return true
                }
                return false
            }
        })

        mLastNameView?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, id: Int, keyEvent: KeyEvent?): Boolean {
                // Accepts either the custom R.id.login action or IME_NULL, which covers a plain
                // Enter key. Registration is attempted only when the terms switch is checked.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    textView.clearFocus()
                    hideKeyboard()
                    if (termsConditionsCheck!!.isChecked){
                        attemptRegister()
                    }else{
                        showTermsAndConditionMsg()
                    }
                    return true
                }
                return false
            }
        })

        // The marketing opt-in always starts unchecked when the views are bound.
        marketingCheck!!.isChecked = false
        mEmailViewContainer!!.setBackgroundResource(R.drawable.flat_edit_text_bottom_bg)

        // Makes the links in the terms switch text clickable, then restyles them without
        // underlines.
        termsConditionsCheck!!.movementMethod = LinkMovementMethod.getInstance()
        stripUnderlines(termsConditionsCheck)

        val transitioner = mLoginFormContainerView!!.layoutTransition
        // After these calls only CHANGING and DISAPPEARING remain enabled, so the form container
        // animates its own size changes when the mode changes.
        transitioner.enableTransitionType(LayoutTransition.CHANGING)
        transitioner.disableTransitionType(LayoutTransition.APPEARING)
        transitioner.disableTransitionType(LayoutTransition.CHANGE_APPEARING)
        transitioner.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)

        FontUtils.applyFont(FontUtils.Fonts.LIGHT, signInTextView, signUpTextView, mEmailView, passwordComponent!!.getPasswordEditText(), mFirstNameView, mLastNameView, termsConditionsCheck, termsConditionsText, marketingCheck)

        ViewUtils.customHint(mEmailView, getString(R.string.prompt_email))
        ViewUtils.customHint(passwordComponent!!.getPasswordEditText(), getString(R.string.prompt_password))
        ViewUtils.customHint(mFirstNameView, getString(R.string.first_name))
        ViewUtils.customHint(mLastNameView, getString(R.string.last_name))

        versionTextView?.let {
            it.text = getString(R.string.version,  AviOnApplication.getInstance().versionName, AviOnApplication.getInstance().versionCode.toString())
        }
        val environment = AviOnApplication.getInstance().environment
        // A plain substring test: any environment name that does not contain "PRD" gets the
        // version text with the environment appended.
        if (!environment.contains("PRD")){
            versionTextView?.let {
                it.text = getString(R.string.version_with_env,  AviOnApplication.getInstance().versionName, AviOnApplication.getInstance().versionCode.toString(), AviOnApplication.getInstance().environment)

            }
        }

    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context in Calligraphy so its font handling applies to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper(newBase))
    }

    fun attemptLogin() {
        resetErrors()

        // The email is lowercased before validation. A session is created only when
        // checkCredentials returns true.
        if (viewModel!!.checkCredentials(mEmailView!!.text.toString().toLowerCase(), passwordComponent!!.getText()))
            createSessionOnBackground()
    }

    fun attemptRegister() {
        resetErrors()

        if (viewModel!!.validateRegisterInfo(mEmailView!!.text.toString().toLowerCase(), passwordComponent!!.getText(), mFirstNameView!!.text.toString(), mLastNameView!!.text.toString())) {
            // The opt-in is copied into the view model before the background call so that
            // createUser can read it.
            viewModel!!.marketingOptIn = marketingCheck!!.isChecked()
            createUserOnBackground()
        }
    }

    @Background
    open fun createSessionOnBackground() {
        publishProgress(true)
        // Keeps the screen on, tagged with TAG, while the request runs on the worker thread.
        ScreenUtils.keepScreenON(TAG, window, true)
        viewModel!!.createSession()
    }

    @Background
    open fun createUserOnBackground() {
        AviOnLogger.i(TAG, "Create user on server")
        ScreenUtils.keepScreenON(TAG, window, true)
        viewModel!!.createUser()
    }

    /**
     * Runs verificationFlow off the UI thread, including its activity starts and finish().
     */
    @Background
    protected open fun loginFinished() {
        verificationFlow(false)
    }

    fun resetErrors() {
        // Clears each field error and the view model's error state before any new attempt.
        mEmailView!!.error = null
        passwordComponent!!.setError(null)
        mFirstNameView!!.error = null
        mLastNameView!!.error = null
        viewModel?.resetError()
    }

    @Click(R.id.forgot_link)
    fun forgotClick() {

        // The reset-password page comes from BuildConfig and depends on branding; ACTION_VIEW lets
        // the system open it.
        val forgotPasswordUrl = if (AviOnApplication.isHaloBranding()) Uri.parse(BuildConfig.FORGOT_URL_HALO) else Uri.parse(BuildConfig.FORGOT_URL)
        val browser = Intent(Intent.ACTION_VIEW, forgotPasswordUrl)
        startActivity(browser)
    }

    fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the focused view's window token, or that of a new unattached View when nothing has
        // focus.
        inputManager.hideSoftInputFromWindow(currentFocus?.windowToken ?: View(this).windowToken, 0)
    }

    @Click(R.id.sign_in_button)
    fun loginClick() {

        hideKeyboard()
        resetErrors()
        // Already in sign-in mode, so this tap submits. Otherwise the tap only switches the layout
        // to sign-in, and a second tap logs in.
        if (marketingCheckContainer!!.visibility == View.GONE) {
            attemptLogin()

        } else {
            signInTextView!!.setTextColor(resources.getColor(R.color.white))
            signUpTextView!!.setTextColor(resources.getColor(R.color.main))

            val mainLayoutParams = mLoginFormContainerView!!.layoutParams as RelativeLayout.LayoutParams
            mainLayoutParams.setMargins(0, resources.getDimension(R.dimen.login_form_container_margin).toInt(), 0, 0)
            mLoginFormContainerView!!.layoutParams = mainLayoutParams

            val peakLayoutParams = peak!!.layoutParams as RelativeLayout.LayoutParams
            // addRule overwrites the same rule slot each time, so switching modes back and forth
            // moves the marker rather than stacking rules.
            peakLayoutParams.addRule(RelativeLayout.BELOW, R.id.pass_container)
            peakLayoutParams.addRule(RelativeLayout.ALIGN_START, R.id.sign_in_button)
            peakLayoutParams.setMargins(resources.getDimension(R.dimen.login_peak_start_margin).toInt(), 0, 0, 0)
            peak!!.layoutParams = peakLayoutParams

            val cityLayoutParams = city!!.layoutParams as RelativeLayout.LayoutParams

            cityLayoutParams.setMargins(0, 0, 0, 0)
            city!!.layoutParams = cityLayoutParams

            val logoLayoutParams = logo!!.layoutParams as RelativeLayout.LayoutParams

            logoLayoutParams.setMargins(0, resources.getDimension(R.dimen.login_logo_top_margin).toInt(), 0, 0)
            logo!!.layoutParams = logoLayoutParams

            ViewUtils.customHint(mEmailView, getString(R.string.prompt_email))
            mPasswordViewContainer!!.setBackgroundColor(resources.getColor(R.color.white))
            // Each container is set to GONE right after its fade starts and is left at alpha 0,
            // which registerClick raises back to 1.
            mFirstNameViewContainer!!.animate().alpha(0.0f).setDuration(900).start()
            mFirstNameViewContainer!!.visibility = View.GONE
            mLastNameViewContainer!!.animate().alpha(0.0f).setDuration(500).start()
            mLastNameViewContainer!!.visibility = View.GONE
            marketingCheckContainer!!.animate().alpha(0.0f).setDuration(500).start()
            marketingCheckContainer!!.visibility = View.GONE

            val forgotLayoutParams = forgotPassword!!.layoutParams as RelativeLayout.LayoutParams

            forgotLayoutParams.setMargins(0, 0, 0, resources.getDimension(R.dimen.login_forgot_bottom_margin).toInt())
            forgotPassword!!.layoutParams = forgotLayoutParams
        }
    }

    @Click(R.id.sign_up_link)
    fun registerClick() {
        resetErrors()
        hideKeyboard()

        // In registration mode, a tap submits only when the terms are accepted; otherwise it shows
        // the terms error. In sign-in mode it switches the layout to registration.
        if (marketingCheckContainer!!.visibility == View.VISIBLE) {
            if (termsConditionsCheck!!.isChecked){
                attemptRegister()
            }else{
                showTermsAndConditionMsg()
            }
        } else {

            signUpTextView!!.setTextColor(resources.getColor(R.color.white))
            signInTextView!!.setTextColor(resources.getColor(R.color.main))

            val mainLayoutParams = mLoginFormContainerView!!.layoutParams as RelativeLayout.LayoutParams
            mainLayoutParams.setMargins(0, resources.getDimension(R.dimen.register_form_container_margin).toInt(), 0, 0)
            mLoginFormContainerView!!.layoutParams = mainLayoutParams

            val peakLayoutParams = peak!!.layoutParams as RelativeLayout.LayoutParams
            // Moves the marker below the last-name field and aligns it with the sign-up link.
            peakLayoutParams.addRule(RelativeLayout.BELOW, R.id.last_name_container)
            peakLayoutParams.addRule(RelativeLayout.ALIGN_START, R.id.sign_up_link)
            peakLayoutParams.setMargins(resources.getDimension(R.dimen.register_peak_start_margin).toInt(), 0, 0, 0)
            peak!!.layoutParams = peakLayoutParams

            val cityLayoutParams = city!!.layoutParams as RelativeLayout.LayoutParams

            cityLayoutParams.setMargins(0, 0, 0, resources.getDimension(R.dimen.register_under_screen_bottom_margin).toInt())
            city!!.layoutParams = cityLayoutParams

            val logoLayoutParams = logo!!.layoutParams as RelativeLayout.LayoutParams

            logoLayoutParams.setMargins(0, resources.getDimension(R.dimen.register_logo_top_margin).toInt(), 0, 0)
            logo!!.layoutParams = logoLayoutParams

            // The email hint changes to ask for a valid address while registering.
            ViewUtils.customHint(mEmailView, getString(R.string.prompt_valid_email))
            mPasswordViewContainer!!.setBackgroundResource(R.drawable.flat_edit_text_bottom_bg)

            // Visibility is restored before fading in, because loginClick left these containers at
            // alpha 0.
            mFirstNameViewContainer!!.visibility = View.VISIBLE
            mFirstNameViewContainer!!.animate().alpha(1.0f).setDuration(500).start()
            mLastNameViewContainer!!.visibility = View.VISIBLE
            mLastNameViewContainer!!.animate().alpha(1.0f).setDuration(900).start()
            marketingCheckContainer!!.visibility = View.VISIBLE
            marketingCheckContainer!!.animate().alpha(1.0f).setDuration(500).start()

            val forgotLayoutParams = forgotPassword!!.layoutParams as RelativeLayout.LayoutParams

            forgotLayoutParams.setMargins(0, 0, 0, resources.getDimension(R.dimen.register_under_screen_bottom_margin).toInt())
            forgotPassword!!.layoutParams = forgotLayoutParams
        }
    }

    /**
     * textView must not be null. Each URLSpan is replaced in place by a URLSpanNoUnderline with
     * the same URL and range, and text without links is set back unchanged.
     */
    protected fun stripUnderlines(textView: TextView?) {
        val s = SpannableString(textView!!.text)
        val spans = s.getSpans(0, s.length, URLSpan::class.java)

        spans.forEach {
            val start = s.getSpanStart(it)
            val end = s.getSpanEnd(it)
            s.removeSpan(it)
            val strippedSpan = URLSpanNoUnderline(it.url)
            s.setSpan(strippedSpan, start, end, 0)
        }

        // The span edits are made on a copy, so the copy must be set back for them to show.
        textView.text = s
    }

    @UiThread
    open fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    protected val activity: AppCompatActivity
        get() = this

    // Link span drawn in the main color and without underline.
    inner class URLSpanNoUnderline(url: String?) : URLSpan(url) {
        /**
         * Calls super first so the default link styling is applied, then overrides the color and
         * removes the underline. The class is inner so it can read the activity's resources.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = resources.getColor(R.color.main)
            ds.isUnderlineText = false
        }
    }

    companion object {

        /**
         * Used both as the log tag and as the tag for keepScreenON.
         */
        private val TAG = LoginRegisterActivity::class.java.simpleName

        private val ANIMATION_LONG_TIME = 500
        private val ANIMATION_EXTRA_LONG_TIME = 900
    }
}
