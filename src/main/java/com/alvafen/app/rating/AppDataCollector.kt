/*
 * Collects usage statistics into one AppData record. init registers for events and loads the
 * stored record, and it must run before anything else because appDataManager is lateinit. Each
 * connected ConnectionEvent then appends the bridge attempt's time, trims the queue and saves. The
 * counter and reset methods only change memory, so they persist only when a later connection event
 * saves the record.
 */
package com.alvafen.app.rating

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.radar.TrackEventExecutor
import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class AppDataCollector : Subscriber {

    companion object {
        private val TAG = AppDataCollector::class.java.simpleName

        /**
         * Upper bound of 60 000 ms for a recorded time; as a var, any caller can change it at
         * runtime.
         */
        var MAX_CONNECTION_TIME_IN_MILLIS = 60 * 1000
    }

    @Bean
    protected lateinit var appDataManager: AppDataManager

    @Bean
    protected lateinit var trackEventExecutor: TrackEventExecutor

    protected var eventManager: EventManager = EventManager()
    /**
     * Holds a fresh default record until init swaps in the stored one; every method below reads
     * and writes this instance.
     */
    var appData = AppData()

    fun init() {
        eventManager.register(this)
        appData = appDataManager.appData
    }

    fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, connected: " + event.isConnected
                + ", connecting: " + event.isConnecting)

        if (event.isConnected) {

            val bridgeAttempt = trackEventExecutor.connectionInfo.currentBridgeAttempt
            // A Long, which is why it can be added to the LinkedList<Long> and checked against the
            // Int range below.
            val connectionAverageTimeInMillis = bridgeAttempt.getAvionTime()

            AviOnLogger.i(TAG, "appData.connectionData.add(bridgeAttempt) time: " + connectionAverageTimeInMillis)

            // Add the new record to the AppData only if it is between 1 and MAX_CONNECTION_TIME_IN_MILLIS
            if (connectionAverageTimeInMillis in 1..MAX_CONNECTION_TIME_IN_MILLIS) {
                // For example, 1 200 is recorded, while 0 or 75 000 is logged and dropped without
                // saving.
                appData.connectionData.add(connectionAverageTimeInMillis)
                // Trimming happens before the save, so the stored queue never holds more than
                // MIN_CONNECTIONS entries.
                removeExtraConnections()
                appDataManager.save(appData)
            }
        }
    }

    fun increaseCrashCounter() {
        // Not saved here; the count persists only with the next save triggered by a connection
        // event.
        appData.crashCounter++
    }

    fun increaseClaimingErrors() {
        appData.claimingErrors++
    }

    fun increaseOtaFails() {
        appData.otaFails++
    }

    private fun removeExtraConnections() {
        while (appData.connectionData.size > AppRatingCoordinator.MIN_CONNECTIONS) {
            // Drops the oldest entry, since new times are appended at the end; with a limit of N,
            // adding the N+1th time removes exactly one.
            appData.connectionData.removeFirst()
            AviOnLogger.i(TAG, "appData.connectionData.removeFirst() size now: " + appData.connectionData.size)
        }
    }

    fun getConnectionsQuantity(): Int {
        AviOnLogger.i(TAG, "getConnectionsQuantity(): " + appData.connectionData.size)
        return appData.connectionData.size
    }

    fun resetConnectionsAndDate() {
        // Not saved here, so a restart before the next recorded connection reloads the old queue
        // and date.
        appData.connectionData.clear()
        appData.dateLastOpenApp = DateUtils.get().now()
    }

    fun resetData() {
        resetConnectionsAndDate()
        appData.crashCounter = 0
        appData.claimingErrors = 0
        appData.otaFails = 0
        appData.ratingStatus = RatingStatus.UNDER_REVIEW
    }

    fun clearData(clearRatingSettings: Boolean) {
        resetData()

        if (clearRatingSettings) {
            // Stores a fresh default record through the manager; with false, the reset stays in
            // memory only.
            appDataManager.reset()
        }
    }

    fun getDaysUsingTheApp(): Int {
        AviOnLogger.i(TAG, "getDaysUsingTheApp(): " + DateUtils.get().getDiffDaysInTimeFromToday(appData.dateLastOpenApp))
        // Day difference between today and dateLastOpenApp, which is set to now on creation and on
        // each reset.
        return DateUtils.get().getDiffDaysInTimeFromToday(appData.dateLastOpenApp)
    }

    fun getConnectionAverageTimeInMillis(): Int {
        if (appData.connectionData.isEmpty()) {
            // The early return avoids dividing by zero.
            return 0
        }

        var result: Long = 0;
        for (item in appData.connectionData) {
            result += item
            AviOnLogger.i(TAG, "getConnectionAverageTimeInMillis() # $item")
        }

        AviOnLogger.i(TAG, "getConnectionAverageTimeInMillis() size now: " + appData.connectionData.size)
        // Integer division truncates: [1000, 1500, 2001] sums to 4501, and 4501 / 3 gives 1500.
        return (result / appData.connectionData.size).toInt()
    }

}
