/*
 * Loads and saves AppData through the Manager base class, which is given AppData's class. Failures
 * in loading or saving are logged, not thrown, so callers carry on with the last known record.
 */
package com.alvafen.app.rating

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.persistence.Manager
import org.androidannotations.annotations.EBean

@EBean
open class AppDataManager : Manager<AppData>(AppData::class.java) {

    companion object {
        private val TAG = AppDataManager::class.java.simpleName
    }

    // Reloads the stored data on every read, keeping the last value if loading fails
    var appData: AppData = AppData()
        get() {
            try {
                // Any failure, including a failed cast, leaves the previous value in place.
                field = load() as AppData
            } catch (e: Exception) {
                AviOnLogger.i(TAG, "Error getting AppData")
            }
            return field
        }

    override fun save(appData: AppData) {
        try {
            super.save(appData)
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Error saving AppData")
            e.printStackTrace()
        }
    }

    fun reset() {
        val appData = AppData()
        // Only sets the cached value; the next read reloads from storage, which the save below has
        // just overwritten.
        this.appData = appData
        save(appData)
    }

    fun update(appData: AppData) {
        // Stores a default record first, then overwrites it with the given one, so the given
        // record is saved twice.
        reset()
        save(appData)
    }
}
