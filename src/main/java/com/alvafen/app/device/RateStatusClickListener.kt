/*
 * Opens a debug dialog about app rating. It shows a list whose first entry summarizes the rating
 * thresholds and the collected usage data, followed by three actions. Three buttons run, show or
 * reset the rating logic. Every action goes through the fragment's application, its app rating
 * coordinator or the app data collector. The summary text is built once per click, so it shows the
 * values as they were when the dialog opened.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Html
import android.view.View
import android.widget.Toast
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.rating.AppRatingCoordinator
import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils

/**
 * OnClickListener that shows the app rating status and its debug actions.
 */
class RateStatusClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Read once and captured by the item handler below, so the reset action works on the same
        // collector the summary was read from.
        val appDataCollector = fragment.aviOnApplication.getAppDataCollector()

        // First item is a summary of the rating criteria and the collected data; the rest are actions
        val acceptedOptions = arrayOf<CharSequence?>(
                Html.fromHtml("<b>Min connections: </b>" + AppRatingCoordinator.MIN_CONNECTIONS
                        + "<br/><b>Max average time: </b>" + AppRatingCoordinator.CONNECTION_AVERAGE_TIME_MILLIS
                        + "<br/><b>Min days using app: </b>" + AppRatingCoordinator.DAYS_FROM_FIRST_APP_USE
                        + "<br/> --->><br/><b>Connection average time: </b>" + appDataCollector.getConnectionAverageTimeInMillis()
                        + "<br/><b>Connections qty: </b>" + appDataCollector.appData.connectionData.size
                        + "<br/><b>First date open: </b>" + appDataCollector.appData.dateLastOpenApp.toString()
                        + "<br/><b>Days using the app.: </b>" + DateUtils.get().getDiffDaysInTimeFromToday(appDataCollector.appData.dateLastOpenApp)
                        + "<br/><b>MON to THU?: </b>" + DateUtils.get().isFromMondayToThursday
                        + "<br/><b>Last known status: </b>" + appDataCollector.appData.ratingStatus.status
                        + "<br/><b>Crash counter: </b>" + appDataCollector.appData.crashCounter
                        + "<br/><b>Claiming errors: </b>" + appDataCollector.appData.claimingErrors
                        + "<br/><b>OTA fails: </b>" + appDataCollector.appData.otaFails)
                , "Force crash"
                , "Reset connections and date"
                , "Set UNDER_REVIEW on server")

        // Buttons and a list share one dialog. Button handlers receive a button constant in which,
        // while the list handler receives the item index.
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setCancelable(true)
                .setTitle("Rate status")
                .setPositiveButton("Check rate logic",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                AviOnLogger.d(SettingsFragment.TAG, "Check app rate logic...")
                                // Forces activity to non-null, so the fragment must be attached.
                                // The check runs before isRateAppFullCriteriaMet is read, and only
                                // unmet criteria produce feedback here.
                                fragment.appRatingCoordinator.checkAppRateStatus(fragment.activity!!)

                                if (!fragment.appRatingCoordinator.isRateAppFullCriteriaMet()) {
                                    Toast.makeText(fragment.activity, "Criteria not met", Toast.LENGTH_SHORT).show()
                                }
                                dialog.dismiss()
                            }
                        })
                .setNeutralButton("Show rate dialog",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                AviOnLogger.d(SettingsFragment.TAG, "Rate dialog...")
                                // Shows the rating dialog directly, without checking the criteria
                                // first.
                                fragment.appRatingCoordinator.showRatingDialog(fragment.activity!!)
                                dialog.dismiss()
                            }
                        })
                .setNegativeButton("Reset all data",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Hands clearing and saving to the coordinator, then confirms with
                                // a toast. Cancel closes the dialog like dismiss, since no cancel
                                // listener is set.
                                fragment.appRatingCoordinator.resetAllDataAndSave()
                                Toast.makeText(fragment.activity, "Reset data", Toast.LENGTH_SHORT).show()
                                dialog.cancel()
                            }
                        })
                .setItems(acceptedOptions, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Index 0 is the summary entry and has no branch, so tapping it runs no
                        // action. For example, tapping Reset connections and date gives which 2.
                        when (which) {
                            // Item 1 calls the application's forceCrash.
                            1 -> fragment.aviOnApplication.forceCrash()
                            2 -> appDataCollector.resetConnectionsAndDate()
                            // Item 3 uploads UNDER_REVIEW as the rating status through the
                            // coordinator.
                            3 -> fragment.appRatingCoordinator.uploadRatingStatus(RatingStatus.UNDER_REVIEW)
                        }
                    }
                })

        val alert = builder.create()
        alert.show()
    }
}
