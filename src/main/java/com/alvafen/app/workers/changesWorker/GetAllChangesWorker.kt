/*
 * Fetches location changes page by page from the REST client and applies them in one batch once
 * the last page arrives. doWork reads the location id and timestamp from input data, then
 * getChages repeatedly calls getChanges, carrying the server's more and page values forward and
 * adding each page's changes to changesList. On the final page it sets the session user's
 * lastUpdate and passes the whole list to the changes executor.
 */
package com.alvafen.app.workers.changesWorker

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.alvafen.app.AviOnSession
import com.alvafen.app.changes.ChangesService
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.User
import com.alvafen.rest.ChangeAction
import com.alvafen.rest.LocationsChangeResponse
import com.alvafen.rest.RestAPI

class GetAllChangesWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    private val myRestClient: RestAPI,
    private val changesService: ChangesService,
    private val aviOnSession: AviOnSession
) : Worker(appContext, workerParams) {

    /**
     * more and page start at 0 and "0" for the first request; each response overwrites them so the
     * next call continues from the server's position.
     */
    private var more: Int = 0
    private var page: String = "0"
    /**
     * Holds changes from every page fetched so far; nothing is applied until the final page.
     */
    private val changesList = mutableListOf<ChangeAction>()
    var locationPid: Long = 0
    var updatedAt: Long = 0


    companion object {
        private val TAG = GetAllChangesWorker::class.java.simpleName
        val LOCATION_PID = "LOCATION_PID"
        val UPDATED_AT = "UPDATED_AT"
    }

    override fun doWork(): Result {
        AviOnLogger.v(TAG, "Starting GetAllChanges Worker")
        // Missing keys default to 0.
        locationPid = inputData.getLong(LOCATION_PID, 0)
        updatedAt = inputData.getLong(UPDATED_AT, 0)
        AviOnLogger.d(TAG, "locationPid:$locationPid  updatedAt:$updatedAt")
        return getChages()
    }

    private fun getChages(): Result {
        return try {
            val locationsChangeResponse: LocationsChangeResponse = myRestClient.getChanges(updatedAt, page, locationPid, more)
            more = locationsChangeResponse.more
            page = locationsChangeResponse.page
            changesList.addAll(locationsChangeResponse.changes)

            // Keep fetching pages until the server reports no more changes, then apply them all at once
            if (locationsChangeResponse.hasMore()) {
                // Recurses with the updated page and more values, using one stack frame per page.
                return getChages()
            } else {
                val currentUser: User = aviOnSession.getUser()
                currentUser.lastUpdate = locationsChangeResponse.lastUpdate
                changesService.changesExecutor.applyChanges(changesList)
            }
            // Reached only after the final page, because earlier pages return the recursive call's
            // result.
            Result.success()
        } catch (e: Exception) {
            // An exception on any page fails the whole work, and the collected changes are not
            // applied.
            Result.failure()
        }
    }

}
