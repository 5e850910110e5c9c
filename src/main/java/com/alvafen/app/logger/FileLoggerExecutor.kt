/*
 * Appends timestamped, priority-tagged lines to a text file in app storage and sends the file's
 * contents to a remote logging service. As a singleton bean, it creates the file after injection,
 * and every write, read and rotation then happens on IO coroutines. The log method and the upload
 * step share fileMutex, so a send and the file's deletion finish before the next line is written.
 * The hasAnyLogs flag is set by successful writes and cleared after a send, and uploadData skips
 * the network while it is false. uploadMutex is only ever tried, never awaited, so an upload call
 * made while another is running does nothing.
 */
package com.alvafen.app.logger

import android.content.Context
import android.os.Environment
import android.provider.Settings
import android.util.Log

import com.alvafen.app.PermissionsManager
import com.alvafen.net.RemoteExecutor
import com.alvafen.rest.RadarAPI

import com.google.common.io.Files

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext
import org.androidannotations.rest.spring.annotations.RestService
import org.springframework.http.HttpStatus
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestTemplate

@EBean(scope = EBean.Scope.Singleton)
open class FileLoggerExecutor() : RemoteExecutor()
{
    companion object
    {
        private val TAG = FileLoggerExecutor::class.java.simpleName

        private const val LOG_FILE_NAME = "Avi-on-LOG"
        private const val LOG_FILE_TYPE = ".txt"
        private const val LOG_FILE = LOG_FILE_NAME + LOG_FILE_TYPE

        // When a write finds 2000 lines, the file is rewritten with the newest 1500 plus the new
        // line (1501 lines), so 499 more plain appends happen before the next crop.
        private const val MAX_FILE_LINES = 2000
        private const val CROP_RESULT_SIZE = 1500
    }

    @RootContext
    protected lateinit var context: Context

    @Bean
    protected lateinit var permissionsManager: PermissionsManager

    @RestService
    protected lateinit var radarRestClient: RadarAPI

    /**
     * Null until createLogFile succeeds and again after deleteLogFile; while it is null, log drops
     * its message without writing.
     */
    private var logFile: File? = null
    /**
     * Starts false in each process, so text left in the file by an earlier run is only uploaded
     * once a new line has been written.
     */
    private var hasAnyLogs = false
    private val fileMutex = Mutex()
    private val uploadMutex = Mutex()

    /**
     * Runs on its own coroutine and returns at once; if deletion reports failure, the old file
     * reference is kept and no new file is made.
     */
    private fun refreshLogFile()
    {
        CoroutineScope(Dispatchers.IO).launch {
            val deleted = deleteLogFile()
            if(deleted)
            {
                createLogFile()
                return@launch
            }
            Log.d(TAG, "Could not delete log file on refresh")
        }
    }

    /**
     * Creation is asynchronous, so log calls that arrive before it completes find logFile null and
     * are dropped.
     */
    @AfterInject
    protected fun afterInject()
    {
        CoroutineScope(Dispatchers.IO).launch {
            createLogFile()
        }
    }

    /**
     * Uses the app's external files directory when external storage is mounted, otherwise internal
     * storage; a null directory returns false. createNewFile leaves an existing file and its
     * contents in place, and true is returned either way.
     */
    suspend fun createLogFile(): Boolean
    {
        val root = if(Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) context.getExternalFilesDir(null)
                    else context.filesDir

        root?.let { sourceFolder ->
            return try
            {
                val file = File(sourceFolder.absolutePath + File.separator + LOG_FILE)
                file.createNewFile()
                logFile = file
                true
            }
            catch(e: IOException)
            {
                Log.d(TAG, "Error creating logs file (IOException)")
                e.printStackTrace()
                false
            }
            catch(e: SecurityException)
            {
                Log.d(TAG, "Error creating logs file (SecurityException)")
                e.printStackTrace()
                false
            }
        }

        return false
    }

    /**
     * File.delete reports failure by returning false rather than throwing, and that result is
     * ignored, so this returns true unless an exception occurs, and the reference is cleared in
     * both cases.
     */
    suspend fun deleteLogFile(): Boolean
    {
        return try
        {
            logFile?.delete()
            logFile = null
            true
        }
        catch(e: IOException)
        {
            Log.d(TAG, "Error deleting logs file (IOException)")
            e.printStackTrace()
            false
        }
        catch(e: SecurityException)
        {
            Log.d(TAG, "Error deleting logs file (SecurityException)")
            e.printStackTrace()
            false
        }
    }

    override fun getRestTemplate(): RestTemplate { return radarRestClient.getRestTemplate() }
    override fun getTag(): String { return TAG }

    /**
     * Returns at once; each call launches its own coroutine, so lines from calls made close
     * together are not guaranteed to reach the file in call order.
     */
    fun log(logPriority: Int, tag: String, log: String)
    {
        CoroutineScope(Dispatchers.IO).launch {
            if(!permissionsManager.isRemoteLoggingAvailable()) return@launch

            // Produces a line like "# <Date.toString()> W/MyTag: message".
            val logDecorated = "# " + Date() + " " + logPriorityToString(logPriority) + "/" + tag + ": " + log

            fileMutex.withLock {
            logFile?.let { file ->

                val lines = try
                {
                    // The whole file is read on every call, only to count its lines.
                    Files.readLines(file, StandardCharsets.UTF_8)
                }
                catch(e: IOException)
                {
                    Log.d(TAG, "Error loading logs file")
                    e.printStackTrace()
                    return@launch
                }

                // Once the file reaches its limit, keep only the newest lines and rewrite it
                if(lines.size >= MAX_FILE_LINES)
                {
                    val builder = StringBuilder()

                    val oldLinesCleaned = lines.takeLast(CROP_RESULT_SIZE)
                    oldLinesCleaned.forEach { line ->
                        builder.append(line).append(System.getProperty("line.separator"))
                    }

                    builder.append(logDecorated).append(System.getProperty("line.separator"))

                    try
                    {
                        // Without the append flag the stream truncates the file, replacing it with
                        // the cropped text.
                        val fos = FileOutputStream(file)
                        fos.write(builder.toString().toByteArray(Charsets.UTF_8))
                        fos.close()
                        hasAnyLogs = true
                    }
                    catch(e: IOException)
                    {
                        e.printStackTrace()
                        Log.d(TAG, "ERROR writing log after cropping file")
                    }
                    return@launch
                }

                try
                {
                    // The append flag keeps the existing lines and adds the new one at the end.
                    val fos = FileOutputStream(file, true)
                    val outputStreamWriter = OutputStreamWriter(fos)
                    outputStreamWriter.append(logDecorated).append(System.getProperty("line.separator"))
                    outputStreamWriter.close()
                    fos.close()
                    hasAnyLogs = true
                }
                catch(e: IOException)
                {
                    e.printStackTrace()
                    Log.d(TAG, "ERROR writing log")
                }
            }
            }
        }
    }

    /**
     * Joins lines with '\n' whatever separator they were written with, and returns null on an
     * IOException; uploadData calls it while holding fileMutex, so no write interleaves.
     */
    suspend fun readLogFile() : String?
    {
        val text = StringBuilder()

        return try
        {
            val br = BufferedReader(FileReader(logFile))
            var line: String?
            while(br.readLine().also { line = it } != null)
            {
                text.append(line)
                text.append('\n')
            }
            br.close()
            text.toString()
        }
        catch(e: IOException)
        {
            Log.d(TAG, "Error reading logs file")
            e.printStackTrace()
            null
        }
    }

    fun uploadData()
    {
        CoroutineScope(Dispatchers.IO).launch {
            // If another upload holds the lock, this call ends before the try block, so the
            // finally unlock only runs once the lock has been acquired.
            if(!uploadMutex.tryLock()) return@launch

            try
            {
                if(!hasAnyLogs)
                {
                    Log.d(TAG, "No need to upload log data to server")
                    return@launch
                }

                Log.d(TAG, "Uploading log data to server")

                val androidId = Settings.Secure.getString(context.contentResolver, "android_id")
                // The lock is held across the network call, so lines logged during the send wait
                // and are not deleted unsent.
                fileMutex.withLock {
                val logsString = readLogFile()
                val sessionInfo = LogData(logsString)

                radarRestClient.sendLog(androidId, listOf(sessionInfo))
                // Reached only if sendLog returns normally; on an exception the file and flag stay
                // as they are, and the next uploadData resends them.
                hasAnyLogs = false
                if(deleteLogFile()) createLogFile() else Log.d(TAG, "Could not delete log file on refresh")
                }
                Log.d(TAG, "Success uploading log data to server")
            }
            catch(e: Exception)
            {
                if(e is HttpClientErrorException)
                {
                    // A 413 response discards the file's contents, so later attempts do not resend
                    // the same oversized payload.
                    if(e.statusCode == HttpStatus.REQUEST_ENTITY_TOO_LARGE)
                    {
                        Log.d(TAG, "Payload too large, deleting content")
                        refreshLogFile()
                    }
                }
                if(e.message?.isNotEmpty() == true)
                {
                    Log.d(TAG, "ERROR uploading log data to server")
                    e.message?.let { error ->
                        Log.e(TAG, error)
                    }
                }
            }
            finally
            {
                uploadMutex.unlock()
            }
        }
    }

    /**
     * Maps android.util.Log priority constants to one letter, e.g. Log.WARN becomes "W", and any
     * other value becomes "?".
     */
    private fun logPriorityToString(logPriority: Int): String
    {
        return when (logPriority)
        {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            Log.ASSERT -> "A"
            else -> "?"
        }
    }
}
