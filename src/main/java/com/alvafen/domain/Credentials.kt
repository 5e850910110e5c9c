/*
 * Wraps the credentials from a session response in a domain object holding tokens, expiry, role,
 * capabilities, verification state and local connection and mode settings. The init block copies
 * each field from CreateSessionResponse.Credentials and parses the expiry string through sdf. The
 * derived properties read role and the verification fields. Email verification is kept as text and
 * phone verification as an enum, so the two are compared differently. hasCapability prefers the
 * active location's capability list from User and writes that list into capabilities as it reads
 * it.
 */
package com.alvafen.domain

import com.alvafen.app.AviOnApplication
import com.alvafen.rest.CreateSessionResponse
import com.google.gson.annotations.Expose
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Credentials(credentials : CreateSessionResponse.Credentials) {
    enum class Role {
        test, USER;
    }

    enum class Verification {
        NO, OPTIONAL, MANDATORY;
    }

    @Expose
    val authenticationToken = credentials.authToken
    @Expose
    val refreshToken: String?
    @Expose
    var expirationDate: Date? = null
    @Expose
    private val role : Role?
    @Expose
    var capabilities: List<String> = ArrayList()
    @Expose
    var isEmailVerified: Boolean
    /**
     * Stored as raw text, and the email checks below compare it with the lowercased enum names
     * "optional" and "mandatory", so the default "NO" matches neither.
     */
    @Expose
    private var emailVerification: String = Verification.NO.name
    @Expose
    var isPhoneVerified: Boolean
    @Expose
    private var phoneVerification: Verification? = Verification.NO
    @Expose
    var connectionTimeout = 0
    @Expose
    var connectionPower = 2
    @Expose
    var bridgeLogic = 0
    @Expose
    var isFakeRabOnlineActive = false
    @Expose
    var isEmailMandatoryVerificationAlreadyShowed = false
    @Expose
    var isLoggingActive:Boolean = false
    @Expose
    var isNodeModeEnabled: Boolean = false
    @Expose
    var isSafeModeEnabled: Boolean = false
    @Expose
    var isDockModeEnabled: Boolean = false
    @Expose
    var isBridgeSettingsUpdated: Boolean = false
    @Expose
    var isDatetimeSyncAutoUpdate: Boolean = false
    var sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

    init {
        refreshToken = credentials.refreshToken
        setExpirationDate(credentials.expirationDate)
        role = credentials.role
        capabilities = credentials.capabilities
        isEmailVerified = credentials.emailVerified
        emailVerification = credentials.emailVerification
        isPhoneVerified = credentials.isPhoneVerified
        phoneVerification = credentials.phoneVerification
    }

    val isTestAccount: Boolean
        get() = role == Role.test

    val isAviOnTestAccount: Boolean
        get() = role == Role.test && AviOnApplication.isAviOnBranding()

    /**
     * The match is case-sensitive: "optional" matches but "OPTIONAL" does not.
     */
    val isEmailOptionalVerification: Boolean
        get() = Verification.OPTIONAL.name.lowercase(Locale.ROOT) == emailVerification

    val isEmailMandatoryVerification: Boolean
        get() = Verification.MANDATORY.name.lowercase(Locale.ROOT) == emailVerification

    val isPhoneOptionalVerification: Boolean
        get() = Verification.OPTIONAL == phoneVerification

    val isPhoneMandatoryVerification: Boolean
        get() = Verification.MANDATORY == phoneVerification

    fun setEmailVerification(emailVerification: String) {
        this.emailVerification = emailVerification
    }

    fun setPhoneVerification(phoneVerification: Verification?) {
        this.phoneVerification = phoneVerification
    }

    fun needPhoneVerification(): Boolean {
        return false
    }

    /**
     * Example: an unverified email with emailVerification "mandatory" gives true; once
     * isEmailVerified is true the result is false whatever the mode.
     */
    fun needEmailVerification(): Boolean {
        return !isEmailVerified && (isEmailMandatoryVerification || isEmailOptionalVerification)
    }

    /**
     * Null input sets the date to null, while text that fails to parse leaves the previous value
     * and only prints the stack trace; the pattern expects a numeric zone offset such as +0100.
     */
    fun setExpirationDate(expirationDate: String?) {
        try {
            this.expirationDate = expirationDate?.let { sdf.parse(it) }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    private fun checkCapability(capability: String): Boolean {
        return capabilities.contains(capability)
    }

    fun hasCapability(capability: Capability?): Boolean {
        // The active location's capabilities take precedence when present
        if (User.getInstance()?.activeLocation?.capabilities != null) {
            capabilities = User.getInstance()?.activeLocation?.capabilities!!
        }

        // A null capability or an empty list gives false.
        return capability != null && capabilities.isNotEmpty() && capabilities.contains(capability.toString())
    }

    fun toggleLoggingActive() {
        isLoggingActive = !isLoggingActive
    }
}
