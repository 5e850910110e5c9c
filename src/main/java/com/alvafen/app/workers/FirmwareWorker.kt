/*
 * Downloads firmware images for the products of items in the current location and announces them
 * through an event bus. doWork gathers candidates through the firmwaresPendingUpdate getter, which
 * walks the session's location items, looks up each product and keeps firmwares with a version and
 * a nonzero id. Each candidate not yet marked available is fetched by the nested
 * FirmwareDownloader. The downloader asks the REST API for a URL, streams the image to disk,
 * checks its MD5 and then removes older images of the same product and microcontroller. A missing
 * write permission or any failed download ends the work with failure.
 */
package com.alvafen.app.workers

import android.content.Context
import android.os.Environment
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.AvailableFirmwareEvent
import com.alvafen.domain.Firmware
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.Product
import com.alvafen.event.EventManager
import com.alvafen.persistence.FirmwareManager
import com.alvafen.rest.FirmwareImage
import com.alvafen.rest.RestAPI
import com.alvafen.util.PermissionsHelper
import com.alvafen.util.StringUtils
import com.alvafen.utilities.misc.MD5
import com.google.common.base.Optional
import com.google.common.collect.Sets
import com.google.common.io.ByteStreams
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.util.Arrays

/**
 * Worker which downloads the firmwares of the products of the current location's devices and controllers
 * and posts an [AvailableFirmwareEvent] when they are available
 */
class FirmwareWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    val myRestClient: RestAPI,
    val aviOnSession: AviOnSession,
    val permissionsHelper: PermissionsHelper,
) : Worker(appContext, workerParams) {
    /**
     * Instance log tag for the worker; the nested downloader has no instance and logs with the
     * companion's TAG instead.
     */
    private val tag = FirmwareWorker::class.java.simpleName

    /**
     * A new EventManager is made per worker instance, and every AvailableFirmwareEvent in doWork
     * goes through it.
     */
    private val eventManager = EventManager()

    private val firmwareDownloader = FirmwareDownloader(myRestClient)

    // Gets the firmwares with a version and an id of the products of the current location's devices and controllers
    private val firmwaresPendingUpdate: MutableSet<Firmware>
        get() {
            // A hash set keeps each firmware once when several items of the same product yield
            // firmwares that compare equal.
            val availableFirmwares: MutableSet<Firmware> = Sets.newHashSet()
            // When the session is not ready, the getter returns an empty set, so doWork succeeds
            // without downloading or posting anything.
            if (aviOnSession.isReady) {
                val location = aviOnSession.getCurrentLocation()
                for (item in location.items) {
                    // Only items tagged DEVICE or CONTROLLER are read, and they are cast to
                    // HardwareDescriptorable to reach their descriptor; other items are skipped.
                    if (Item.Tag.DEVICE == item.typeTag || Item.Tag.CONTROLLER == item.typeTag) {
                        val productID = (item as HardwareDescriptorable).hardwareDescriptor.getProductID()
                        val productVendorCode = item.hardwareDescriptor.vendor
                        // Products are looked up by vendor code and product id; when none is
                        // found, the item adds no firmwares.
                        val product: Optional<Product> = AviOnApplication.getInstance()
                            .productsManager
                            .find(productVendorCode, productID)
                        AviOnLogger.v(tag,
                            " product " + productID + " vendor " + productVendorCode + " current firmwares " + Arrays.toString(
                                item.hardwareDescriptor.getFirmwares()) + " --> " + item.getName())
                        if (product.isPresent) {
                            AviOnLogger.v(tag, " product name: " + product.get().name + " : " + product.get().vendorName)
                            for (firmware in product.get().firmwares) {
                                AviOnLogger.v(tag, "getFirmwaresPendingUpdate with id: " + firmware.id + " version: " + firmware.version)
                                // A firmware is kept only if it has a non-null version and an id
                                // other than 0; the item's current firmwares are only logged,
                                // never compared.
                                if (firmware.version != null && firmware.id != 0) {
                                    AviOnLogger.v(tag, "checking & add id: " + firmware.id)
                                    availableFirmwares.add(firmware)
                                }
                            }
                        }
                    }
                }
            }
            AviOnLogger.v(tag, "getFirmwaresPendingUpdate count: " + availableFirmwares.size)
            return availableFirmwares
        }

    override fun doWork(): Result {
        AviOnLogger.v(tag, "Check firmware")
        // The getter rebuilds the set on every access, so it is read once into a local and that
        // snapshot is iterated.
        val firmwaresPendingUpdate = firmwaresPendingUpdate
        if (firmwaresPendingUpdate != null) {
            for (firmwarePendingUpdate in firmwaresPendingUpdate) {
                // Firmwares not yet marked available are downloaded; already available ones only
                // trigger an event.
                if (!firmwarePendingUpdate.isAvailable) {
                    // First check if we have the permissions to Write External Store
                    if (PermissionsHelper.isWriteExternalStoragePermissionGranted(applicationContext)) {
                        // Download the firmware
                        if (!firmwareDownloader.getFirmware(firmwarePendingUpdate)) {
                            // Could not download required firmware
                            return Result.failure()
                        }
                        // One event is posted per successful download.
                        eventManager.post(AvailableFirmwareEvent())
                    } else {
                        AviOnLogger.v(tag, "We don't have permissions to download firmware, ask for it")
                        return Result.failure()
                    }
                } else {
                    AviOnLogger.v(tag, "Available firmware on check firmware")
                    eventManager.post(AvailableFirmwareEvent())
                }
            }
            // One more event follows the loop whenever the set is non-empty. For example, with one
            // firmware downloaded and one already available, three events are posted in total.
            if (!firmwaresPendingUpdate.isEmpty()) {
                eventManager.post(AvailableFirmwareEvent())
            }
            // Success is returned even when the set is empty.
            return Result.success()
        }
        return Result.failure()
    }

    /**
     * Fetches single firmware images and cleans up older images with the same vendor, product and
     * microcontroller prefix.
     */
    class FirmwareDownloader(private val restClient: RestAPI) {
        // Deletes older firmware files, if found
        private fun deleteOldFirmware(firmware: Firmware): Boolean {
            try {
                val firmwareFilename = getFirmwareFilename(firmware)
                AviOnLogger.v(TAG, "Delete firmware on: " + getFirmwareDir())
                // Deletion runs only when external storage reports MEDIA_MOUNTED, even though the
                // directory is under the app's filesDir.
                val state = Environment.getExternalStorageState()
                if (Environment.MEDIA_MOUNTED == state) {
                    // Delete all files of the same product and microcontroller except the newly downloaded one
                    val files = getFirmwareDir().listFiles()
                    val product = firmware.product
                    val productVendorCode = product.vendorCode
                    val productId = product.productCode
                    val microControllerId = firmware.microcontrollerId
                    // A file is deleted when its name starts with the prefix and is not the new
                    // name. With vendor 5, product 12 and microcontroller 3, the prefix is
                    // "5-12-3", so "5-12-3-31.img" is deleted and "5-12-3-40.img" for firmware id
                    // 40 is kept.
                    for (i in files.indices) {
                        // don't delete new firmware file
                        if (files[i].name != firmwareFilename && files[i].name.startsWith(
                                getFirmwareFilenamePrefix(productVendorCode, productId, microControllerId))
                        ) {
                            AviOnLogger.v(TAG, "Deleting file in directory: " + files[i].name)
                            files[i].delete()
                        }
                    }
                    return false
                }
                return false
            } catch (exc: Exception) {
                AviOnLogger.e(TAG, "Error deleting firmware for product: " + firmware.product.name)
                exc.printStackTrace()
                return false
            }
        }

        // Gets the Firmware save directory
        private fun getFirmwareDir(): File {
            // The path is filesDir plus DOWNLOAD_DIR; mkdirs creates missing directories, and its
            // result is not checked.
            val appFilesDir = File(AviOnApplication.getInstance().filesDir.toString() + DOWNLOAD_DIR)
            appFilesDir.mkdirs()
            return appFilesDir
        }

        // Gets the firmware file name of the passed in firmware
        private fun getFirmwareFilename(firmware: Firmware): String {
            val firmwareID = firmware.id
            val product = firmware.product
            val vendorCode = product.vendorCode
            val productId = product.productCode
            // Builds the name as prefix, dash, firmware id and ".img". For example, vendor 5,
            // product 12, microcontroller 3 and id 40 give "5-12-3-40.img".
            return getFirmwareFilenamePrefix(vendorCode, productId, firmware.microcontrollerId) + "-" + firmwareID + ".img"
        }

        // Gets the firmware filename prefix
        private fun getFirmwareFilenamePrefix(productVendorCode: Int,
                                              productId: Int,
                                              microControllerId: Int): String {
            return "$productVendorCode-$productId-$microControllerId"
        }

        /**
         * Returns true only after the image is written and, if a checksum was supplied, matched.
         * Any exception along the way makes it return false.
         */
        fun getFirmware(firmware: Firmware): Boolean {
            val firmwareID = firmware.id

            // The write target comes from FirmwareManager, not from getFirmwareFilename. The
            // cleanup step keeps only the file whose name equals getFirmwareFilename.
            val firmwarePath = FirmwareManager.getFirmwarePath(firmware)
            return try {
                AviOnLogger.v(TAG, "Getting firmware URL for ID: $firmwarePath")
                // Get the firmware download url
                val url: FirmwareImage = restClient.getFirmwareImageURL(firmwareID)

                AviOnLogger.v(TAG, "Getting firmware from: " + url.url)
                // Opens a plain URLConnection to the URL returned by the REST API; contentLength
                // is -1 when the server does not report a size.
                val urlConnection: URLConnection = URL(url.url).openConnection()
                urlConnection.connect()
                AviOnLogger.d(TAG, "firmware size " + urlConnection.contentLength)
                val imgFile = File(firmwarePath)

                // Input and output streams
                BufferedInputStream(urlConnection.getInputStream()).use { inputStream: InputStream ->
                    FileOutputStream(imgFile).use { outputStream ->

                        // write the inputStream file to your stream
                        ByteStreams.copy(inputStream, outputStream)

                        // flush the stream; use closes both
                        outputStream.flush()
                    }
                }

                // check md5
                if (!StringUtils.isNullOrEmpty(url.md5)) {
                    if (!MD5.checkMD5(url.md5, imgFile)) {
                        // delete file
                        imgFile.delete()
                        AviOnLogger.e(TAG, "Downloaded firmware MD5 error")
                        throw Exception("Downloaded firmware MD5 error")
                    }
                }
                AviOnLogger.d(TAG, "MD5 ok, Firmware downloaded to: $firmwarePath")
                // Older images are removed only after the new one is fully written and verified.
                deleteOldFirmware(firmware)
                true
            } catch (exc: Exception) {
                AviOnLogger.e(TAG, "Error getting firmware for ID: $firmwareID")
                val crashlytics = FirebaseCrashlytics.getInstance()
                // The failure is reported to Crashlytics as a new InterruptedException whose
                // message carries the firmware id and the original message.
                crashlytics.recordException(InterruptedException("Error getting firmware for ID: $firmwareID error ${exc.message}"))
                exc.printStackTrace()
                false
            }
        }

        companion object {
            /**
             * Starts with a slash because it is appended to the filesDir string, and ends with
             * one, although getFirmwareDir does not rely on that.
             */
            private const val DOWNLOAD_DIR = "/ota/"
        }
    }

    companion object {
        private const val TAG = "FirmwareWorker"
    }
}
