/*
 * Creates WorkManager workers by class name, handing the injected REST client, session,
 * permissions helper and changes service to the workers that use them. FirmwareWorker and
 * GetAllChangesWorker receive these dependencies, while the two OTA key workers get only the
 * context and parameters.
 */
package com.alvafen.app.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.alvafen.app.AviOnSession
import com.alvafen.app.changes.ChangesService
import com.alvafen.app.workers.changesWorker.GetAllChangesWorker
import com.alvafen.app.workers.ota.LoadCskeysFromXmlFileWorker
import com.alvafen.app.workers.ota.MergeCSKeysToImageWorker
import com.alvafen.event.Subscriber
import com.alvafen.rest.RestAPI
import com.alvafen.util.PermissionsHelper

class WorkerFactory(
    private val restAPI: RestAPI,
    private val session: AviOnSession,
    private val permissionsHelper: PermissionsHelper,
    private val changesService: ChangesService
): androidx.work.WorkerFactory(),
    Subscriber {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // For any other class name it returns null, which lets WorkManager fall back to its
        // default reflective construction.
        return when (workerClassName) {
            FirmwareWorker::class.java.name ->
                FirmwareWorker(appContext, workerParameters, restAPI, session, permissionsHelper)
            LoadCskeysFromXmlFileWorker::class.java.name ->
                LoadCskeysFromXmlFileWorker(appContext, workerParameters)
            MergeCSKeysToImageWorker::class.java.name ->
                MergeCSKeysToImageWorker(appContext, workerParameters)
            GetAllChangesWorker::class.java.name ->
                GetAllChangesWorker(appContext, workerParameters, restAPI, changesService, session)
            else -> null
        }
    }
}
