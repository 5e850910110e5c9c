/*
 * Decides when to ask the user to rate the app and records the answer locally and on the server.
 * Usage figures from appDataCollector are checked against fixed limits and against thresholds in
 * the companion object, which getRatingInfo and getAndUploadRatingInfo overwrite with server
 * configuration. When every check passes, a dialog's buttons set a rating status, which is saved
 * locally and then uploaded, and open a store or support page. init must run before any method
 * that reads appDataCollector. The checks and uploads run on background threads and the dialog on
 * the UI thread, sharing the status and showingDialog fields of this singleton.
 */
package com.alvafen.app.rating

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.FragmentActivity

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.PermissionsManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.User
import com.alvafen.rest.RatingInfo
import com.alvafen.rest.RatingStatus
import com.alvafen.rest.RestAPI
import com.alvafen.util.DateUtils

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.UiThread
import org.androidannotations.rest.spring.annotations.RestService
import org.springframework.http.client.BufferingClientHttpRequestFactory
import org.springframework.web.client.HttpClientErrorException

@EBean(scope = EBean.Scope.Singleton)
open class AppRatingCoordinator  {

    companion object {
        private val TAG = AppRatingCoordinator::class.java.simpleName
        /**
         * Defaults that stay in use until a server response replaces them; being companion vars,
         * one copy serves the whole process.
         */
        var MIN_CONNECTIONS = 10
        var CONNECTION_AVERAGE_TIME_MILLIS = 3000
        var DAYS_FROM_FIRST_APP_USE = 10
    }

    @App
    protected lateinit var aviOnApplication: AviOnApplication
    /**
     * Set by checkAppRateStatus and showRatingDialog, then used by showGooglePlay and showSupport
     * to start their intents; reading it before either call throws.
     */
    private lateinit var activity:Activity

    @Bean
    protected lateinit var permissionsManager: PermissionsManager
    @Bean
    protected lateinit var aviOnSession: AviOnSession
    @Bean
    protected lateinit var appDataManager: AppDataManager
    private lateinit var appDataCollector: AppDataCollector
    /**
     * Compared with ==, so the fixed criteria pass only when no OTA update has failed.
     */
    private var MAX_OTA_FAILS: Int = 0
    private var showingDialog: Boolean = false
    private val MAX_NUMBER_OF_CRASHES = 1
    private val MAX_CLAIMING_FAILS = 1
    private val MIN_DEVICES_CLAIMED = 1


    @RestService
    protected lateinit var myRestClient: RestAPI
    /**
     * Starts as NONE and changes only through updateLocalRatingStatus; checkAppRateStatus reads
     * this field, while isRateAppFullCriteriaMet reads the persisted appData status.
     */
    private var ratingStatus = RatingStatus.NONE

    /**
     * Assigns the lateinit collector; until this runs, every criteria check and upload throws.
     */
    fun init() {
        appDataCollector = aviOnApplication.appDataCollector
    }

    @AfterInject
    protected fun initAuth() {
        val restTemplate = myRestClient.getRestTemplate()
        val requestFactory = restTemplate.getRequestFactory()
        // Wraps the existing factory so responses are buffered in memory and their bodies can be
        // read more than once.
        restTemplate.setRequestFactory(BufferingClientHttpRequestFactory(requestFactory))
    }

    @Background
    open fun checkAppRateStatus(activity: FragmentActivity) {
        this.activity = activity
        AviOnLogger.i(TAG, "checkAppRateStatus from: "+activity.javaClass.canonicalName)
        // If a user under review now fails the fixed limits (for example, two crashes), the status
        // becomes FILTER, is uploaded, and no dialog is shown.
        if (ratingStatus == RatingStatus.UNDER_REVIEW && !isRateAppFixedCriteriaMet()) {
            uploadRatingStatus(RatingStatus.FILTER)
        }
        else if(isRateAppFullCriteriaMet()) {
            showRatingDialog(activity)
        }
    }

    /**
     * For example, 1 crash, 1 claiming error and 0 OTA fails pass; 2 crashes or any OTA fail do
     * not.
     */
    fun isRateAppFixedCriteriaMet(): Boolean {
        return (appDataCollector.appData.crashCounter <= MAX_NUMBER_OF_CRASHES)
                && (appDataCollector.appData.claimingErrors <= MAX_CLAIMING_FAILS)
                && (appDataCollector.appData.otaFails == MAX_OTA_FAILS)
    }

    fun isRateAppFlexibleCriteriaMet(): Boolean {
        // Requires at least one device in the current location, the permissions manager's
        // approval, and a day from Monday to Thursday.
        return (aviOnSession.getCurrentLocation().devices.size>= MIN_DEVICES_CLAIMED)
                && permissionsManager.isRateAppAvailable()
                && DateUtils.get().isFromMondayToThursday
    }

    // Average connection time must be positive and within the limit, plus enough connections or days of use
    fun isRateAppConnectionAndDateCriteriaMet(): Boolean {
        val connectionAverageTimeInMillis = appDataCollector.getConnectionAverageTimeInMillis()
        // With the default 3000 ms limit, an average of 2500 ms plus 4 connections and 12 days of
        // use passes on days; an average of 0 fails whatever the counts.
        if (1<=connectionAverageTimeInMillis && CONNECTION_AVERAGE_TIME_MILLIS>=connectionAverageTimeInMillis) {
            if (appDataCollector.getConnectionsQuantity()>=MIN_CONNECTIONS) {
                return true
            } else if (appDataCollector.getDaysUsingTheApp()>=DAYS_FROM_FIRST_APP_USE) {
                return true
            }
        }
        return false
    }

    fun  isRateAppFullCriteriaMet(): Boolean {
        // Checks the persisted status first, so later checks run only for users still
        // UNDER_REVIEW.
        return appDataCollector.appData.ratingStatus == RatingStatus.UNDER_REVIEW
                && isRateAppFixedCriteriaMet()
                && isRateAppConnectionAndDateCriteriaMet()
                && isRateAppFlexibleCriteriaMet()
    }
    /**
     * Clears the collected data and saves it right away, so the reset survives a restart.
     */
    fun resetAllDataAndSave() {
        appDataCollector.resetData()
        appDataManager.save(appDataCollector.appData)
    }

    fun resetConnectionsDateAndSave() {
        appDataCollector.resetConnectionsAndDate()
        appDataManager.save(appDataCollector.appData)
    }

    @UiThread
    open fun showRatingDialog(activity: Activity) {
        AviOnLogger.i(TAG, "showRatingDialog(), showing: "+showingDialog)
        // Stops a second dialog from stacking on one that is open; the dismiss listener clears the
        // flag.
        if (!showingDialog) {

            this.activity = activity
            val alertDialog = AlertDialog.Builder(activity)
            // Not cancelable, so the user must pick a button; test accounts are made cancelable
            // below.
            alertDialog.setCancelable(false)
                    .setTitle(R.string.app_rating_title)
                    .setMessage(R.string.app_rating_msg)
                    .setPositiveButton(R.string.app_rating_yes, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            // uploadRatingStatus runs in the background, so the store page opens
                            // without waiting for the upload.
                            uploadRatingStatus(RatingStatus.RATED)
                            showGooglePlay()
                        }
                    })
                    .setNeutralButton(R.string.app_rating_support, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            uploadRatingStatus(RatingStatus.ASKED_SUPPORT)
                            showSupport()
                        }
                    })
                    .setNegativeButton(R.string.app_rating_not_now, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            // Leaves the status unchanged but resets connections and date, so the
                            // thresholds must be met again before the next prompt.
                            di.cancel()
                            resetConnectionsDateAndSave()
                        }
                    })
                    .setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(di: DialogInterface?) {
                            showingDialog = false
                        }
                    })
            if (User.getInstance().credentials.isTestAccount) {
                alertDialog.setCancelable(true)
            }
            alertDialog.create().show()
            // Set after show() returns; a dismiss from any button resets it through the listener.
            showingDialog = true
        }
    }

    private fun showGooglePlay() {
        val intent = Intent(Intent.ACTION_VIEW)
        // Branding decides which package's store page opens.
        if (AviOnApplication.isAviOnBranding()) {
            intent.data = (Uri.parse("market://details?id=com.alvafen"))
        } else {
            intent.data = (Uri.parse("market://details?id=com.halohome"))
        }
        activity.startActivity(intent)
    }

    private fun showSupport() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = (Uri.parse("https://support.example/"))
        activity.startActivity(intent)
    }

    @Background
    open fun uploadRatingStatus(ratingStatus: RatingStatus) {
        AviOnLogger.i(TAG, "uploadRatingStatus()")
        try {
            // The status is saved locally before the network call, so it stays changed even if the
            // upload fails.
            updateLocalRatingStatus(ratingStatus)
            val info = RatingInfo(ratingStatus, appDataCollector.getConnectionAverageTimeInMillis(), appDataCollector.getDaysUsingTheApp())
            myRestClient.updateRatingInfo(info)
        } catch (e: HttpClientErrorException) {
            AviOnLogger.i(TAG, "HttpClientErrorException: "+e.toString())
            // Client HTTP errors are retried after a 10 s delay through retryUploadRatingStatus;
            // other exceptions are only logged.
            retryUploadRatingStatus(ratingStatus)
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Exception: "+e.toString())
        }
    }

    @Background
    open fun getAndUploadRatingInfo() {
        AviOnLogger.i(TAG, "getAndUploadRatingInfo()")
        try {
            val response = myRestClient.getRatingInfoAndConfiguration()
            // Server configuration replaces the shared thresholds used by
            // isRateAppConnectionAndDateCriteriaMet.
            CONNECTION_AVERAGE_TIME_MILLIS = response.ratingConfig.maxAvgTime
            MIN_CONNECTIONS = response.ratingConfig.minSuccessConnections
            DAYS_FROM_FIRST_APP_USE = response.ratingConfig.minDaysAppUse

            updateLocalRatingStatus(response.ratingInfo.rateStatus)
            // Sends back the server's status, average time and days of use, not the locally
            // collected figures.
            myRestClient.updateRatingInfo(RatingInfo(ratingStatus, response.ratingInfo.connectionAverageTime, response.ratingInfo.daysOfUse))
        } catch (e: HttpClientErrorException) {
            AviOnLogger.i(TAG, "HttpClientErrorException: "+e.toString())
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Exception: "+e.toString())
        }
    }

    @Background
    open fun getRatingInfo() {
        AviOnLogger.i(TAG, "getRatingInfo()")
        try {
            val response = myRestClient.getRatingInfoAndConfiguration()
            CONNECTION_AVERAGE_TIME_MILLIS = response.ratingConfig.maxAvgTime
            MIN_CONNECTIONS = response.ratingConfig.minSuccessConnections
            DAYS_FROM_FIRST_APP_USE = response.ratingConfig.minDaysAppUse

            updateLocalRatingStatus(response.ratingInfo.rateStatus)
        } catch (e: HttpClientErrorException) {
            AviOnLogger.i(TAG, "HttpClientErrorException: "+e.toString())
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Exception: "+e.toString())
        }
    }

    fun updateLocalRatingStatus(newRatingStatus: RatingStatus){
        // Keeps the in-memory field and the persisted appData status equal, then saves.
        ratingStatus = newRatingStatus
        appDataCollector.appData.ratingStatus = ratingStatus
        appDataManager.save(appDataCollector.appData)
    }

    /**
     * Runs 10000 ms later on a background thread and calls uploadRatingStatus again, which can
     * schedule another retry.
     */
    @Background(delay = 10000L)
    protected open fun retryUploadRatingStatus(ratingStatus: RatingStatus) {
        AviOnLogger.i(TAG, "retryUploadRatingStatus()")
        uploadRatingStatus(ratingStatus)
    }

}
