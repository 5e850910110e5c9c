/*
 * Loads CS key entries for a build ID from an XML key database and hands them to the OTA update
 * manager. doWork checks the buildID from input data, then parses the file at
 * CsKeyXmlParser.CSKEY_XML_FILE if it exists, or else the bundled raw resource cskey_db. A
 * non-empty list goes to OtaUpdateManager.setCskeyList. An empty list, an invalid build ID, or a
 * file, parse or I/O error fails the work, mostly with output key CSKEYIMAGEWORKER_ERROR holding a
 * string resource ID for the cause.
 */
package com.alvafen.app.workers.ota

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.alvafen.R
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.CsKeyXmlParser
import com.alvafen.app.ota.CskeyItem
import com.alvafen.app.ota.OtaUpdateManager

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import org.xmlpull.v1.XmlPullParserException

class LoadCskeysFromXmlFileWorker(
    appContext: Context,
    workerParams: WorkerParameters): Worker(appContext, workerParams) {
    /**
     * Version passed to the parser for the bundled resource in place of buildID.
     */
    private var DEFAULT_CS_VERSION = 0
    /**
     * Set to the resource's default path string, then replaced by the file path when the
     * downloaded file is used; not read again in this class.
     */
    private var mXmlFilepath: String? = null
    private val MAX_CS_KEY_NUMBER = 100
    override fun doWork(): Result {
        // A missing key gives -1, which falls outside the accepted range.
        val buildID = inputData.getInt("buildID", -1)
        AviOnLogger.e("OTAUpdateActivity","Pskey build id is:"+buildID)
        // Accepts 1 through 99 only; for example 0, -1 and 100 all take the invalid-build branch.
        if(buildID>0 && buildID<MAX_CS_KEY_NUMBER) {
            val file = File(CsKeyXmlParser.CSKEY_XML_FILE)
            var inputStream: InputStream? = null
            try {
                val csKeyXmlParser = CsKeyXmlParser()
                mXmlFilepath = applicationContext.getString(R.string.default_cskey_db_xml)
                val cskeyList: List<CskeyItem>
                // Prefer the downloaded key file; otherwise fall back to the bundled raw resource
                if (file.exists()) {
                    inputStream = FileInputStream(file)
                    // The downloaded file is parsed against the requested buildID.
                    cskeyList = csKeyXmlParser.parse(inputStream, buildID)
                    mXmlFilepath = file.path
                }
                else {
                    inputStream = applicationContext.resources.openRawResource(R.raw.cskey_db)
                    // The bundled resource is parsed with DEFAULT_CS_VERSION (0), not the
                    // requested buildID.
                    cskeyList = csKeyXmlParser.parse(inputStream, DEFAULT_CS_VERSION)
                }

                // Both branches assign inputStream, so it is non-null here; on an exception the
                // catch blocks close it instead.
                inputStream!!.close()
                if(cskeyList.size>0) {
                    var otaManager = OtaUpdateManager.getInstance()
                    otaManager.setCskeyList(cskeyList)
                    return Result.success()
                }
                else
                {
                    // The output carries a resource ID (an Int), not text, so the reader must
                    // resolve it to a string.
                    var data = workDataOf("CSKEYIMAGEWORKER_ERROR" to R.string.cskey_db_xml_not_found)
                    return Result.failure(data)
                }
            } catch (ex: FileNotFoundException) {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // If closing fails here, the work fails with no error data, unlike the
                        // other failure paths.
                        return Result.failure()
                    }
                }
                ex.printStackTrace()
                var data = workDataOf("CSKEYIMAGEWORKER_ERROR" to R.string.cskey_db_xml_not_found)
                return Result.failure(data)
            } catch (e: XmlPullParserException) {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (dex: IOException) {
                        dex.printStackTrace()
                    }
                }
                e.printStackTrace()
                var data = workDataOf("CSKEYIMAGEWORKER_ERROR" to R.string.cskey_db_xml_parsed_error)
                return Result.failure(data)
            } catch (dex: IOException) {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                dex.printStackTrace()
                var data = workDataOf("CSKEYIMAGEWORKER_ERROR" to R.string.cskey_db_xml_io_error)
                return Result.failure(data)
            }
        }
        else
        {
            AviOnLogger.e("OTAUpdateActivity","Pskey BUILDID is not right,"+buildID)
            var data = workDataOf("CSKEYIMAGEWORKER_ERROR" to R.string.cskey_invalid_buildID)
            return Result.failure(data)
        }
    }
}
