/*
 * Reads an OTA image file named in input data and passes its bytes to
 * OtaUpdateManager.setImageData. The device values from the same input data (mBtAddress, crystal
 * trim, identity and encryption roots, bootloader version) go along with the bytes. A missing
 * path, or a file-not-found, null or I/O exception while reading, sets status to false and the
 * work fails; otherwise it succeeds. Errors are only logged or printed, never returned as output
 * data.
 */
package com.alvafen.app.workers.ota

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.OtaUpdateManager

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/*
* Merge CS Keys with OTA image data inside this Work thread
* */

class MergeCSKeysToImageWorker(
    appContext: Context,
    workerParams: WorkerParameters):
    Worker(appContext, workerParams) {
    private val TAG = MergeCSKeysToImageWorker::class.java.simpleName
    private var mCrystalTrim : Int = -1
    private var bootloaderVersionHex : String? = "0"
    private var mBtAddress : String? = null
    private var mIdentityRoot : String? = null
    private var mEncryptionRoot: String? = null

    override fun doWork(): Result {
        AviOnLogger.d(TAG,"Start MergeCSKeysToImageWorker ")
        // Crystal trim defaults to -1 when absent; the getString calls return null for absent
        // keys.
        mCrystalTrim = inputData.getInt("mCrystalTrim",-1)
        bootloaderVersionHex = inputData.getString("bootloaderVersionHex")
        mBtAddress = inputData.getString("mBtAddress")
        mIdentityRoot = inputData.getString("mIdentityRoot")
        mEncryptionRoot = inputData.getString("mEncryptionRoot")

        var newPath = inputData.getString("OTA_IMG_PATH")
        var otaImage : File? = null
        var status = true
        if(newPath!=null) {
            otaImage =  File(newPath)
            // The buffer is sized to the whole file. A missing file has length 0, and the
            // FileInputStream below then throws FileNotFoundException.
            val size = otaImage.length().toInt()
            val mUpgradeData = ByteArray(size)
            try {
                AviOnLogger.d(TAG,"start merge cskeys workers ")
                // use closes the stream even if setImageData throws.
                BufferedInputStream(FileInputStream(otaImage)).use { mUpgradeStream ->
                    mUpgradeStream.read(mUpgradeData, 0, mUpgradeData.size)
                    val otaManager = OtaUpdateManager.getInstance()
                    // The string arguments may be null if their keys were not supplied.
                    otaManager.setImageData(
                        mUpgradeData,  mBtAddress, mCrystalTrim,
                        mIdentityRoot, mEncryptionRoot,bootloaderVersionHex)
                }
            } catch (e : FileNotFoundException) {
                status = false
                e.printStackTrace()
            } catch (nex : NullPointerException) {
                status = false
                nex.printStackTrace()
            } catch (exc : IOException) {
                status = false
                exc.printStackTrace()
            }
        } else {
            status = false
            AviOnLogger.d(TAG,"null or wrong ota image path parameter to worker ")
        }
        // Indicate whether the task finished successfully with the Result
        if(status)
            return Result.success()
        else
            return Result.failure()
    }
}
