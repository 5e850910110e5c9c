/*
 * Keeps the last app version seen on this device and runs a one-time controller update when no
 * version is stored yet. checkUpdate loads the stored AppVersion through the Manager base class
 * and compares it with a default-built one. With no stored value, it marks the current location's
 * time-keeper controllers, saves the session, then stores the version.
 */
package com.alvafen.persistence

import com.alvafen.app.AviOnSession
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Product
import com.google.gson.annotations.Expose
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class AppVersionManager : Manager<AppVersionManager.AppVersion>(AppVersionManager.AppVersion::class.java) {

    class AppVersion @JvmOverloads constructor(@Expose val appVersion: String = "1.15.3") {
        /**
         * Compares major, then minor, then patch as integers and is true only when this version is
         * strictly lower; e.g. "1.9.0" precedes "1.15.3" since 9 < 15, while equal versions give
         * false. Both strings need three numeric dot-separated parts, or indexing or toInt throws.
         */
        fun precedes(newVersion: String): Boolean {
            val appVersionValues = appVersion.split('.')
            val newVersionValues = newVersion.split('.')

            return if (appVersionValues[MAJOR].toInt() == newVersionValues[MAJOR].toInt()) {
                if (appVersionValues[MINOR].toInt() == newVersionValues[MINOR].toInt()) {
                    appVersionValues[PATCH].toInt() < newVersionValues[PATCH].toInt()
                } else {
                    appVersionValues[MINOR].toInt() < newVersionValues[MINOR].toInt()
                }
            } else {
                appVersionValues[MAJOR].toInt() < newVersionValues[MAJOR].toInt()
            }
        }
    }

    @Bean
    @JvmField
    protected var session: AviOnSession? = null

    fun checkUpdate() {
        val currentVersion = AppVersion()

        AviOnLogger.d(TAG, "current version: ${currentVersion.appVersion}")

        val savedVersion = load()

        if (savedVersion != null) {
            AviOnLogger.d(TAG, "saved version: ${savedVersion.appVersion}")
            // Only an older stored version is replaced; an equal or newer one is kept.
            if (savedVersion.precedes(currentVersion.appVersion)) {
                save(currentVersion)
            }
        } else {
            AviOnLogger.d(TAG, "saved version was null")

            // The controller change needs a session with user credentials, but the version is
            // saved below either way, so once that save succeeds this branch is not reached again.
            session?.let { session ->
                session.user?.credentials?.let {
                    session.currentLocation?.controllers?.forEach {
                        val hardwareDescriptor = it.hardwareDescriptor
                        val hasTimeKeeper3 = hardwareDescriptor.product.hasFeature(Product.Feature.TIME_KEEPER)
                        if (hasTimeKeeper3) {
                            it.controllerConfiguration.type = ControllerConfiguration.Type.TIME_KEEPER
                        }
                    }

                    session.save()
                }
            }

            save(currentVersion)
        }
    }

    /**
     * Any exception from the base save is logged and swallowed, so checkUpdate does not fail on a
     * write error.
     */
    override fun save(appVersion: AppVersionManager.AppVersion) {
        try {
            super.save(appVersion)
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Error saving app version")
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = AppVersionManager::class.java.simpleName

        private val MAJOR = 0
        private val MINOR = 1
        private val PATCH = 2
    }
}
