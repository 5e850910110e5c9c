/*
 * Scans over BLE for one device by MAC address and reports the outcome as a result code through
 * callback. discover needs a callback set beforehand and the service in GATT mode. It registers a
 * broadcast receiver, starts scanning and schedules a timeout on the shared handler. Whichever
 * comes first, a matching broadcast or the timeout after scanTime milliseconds, stops the scan,
 * unregisters the receiver and reports found or not found. On a match the receiver clears the
 * pending timeout.
 */
package com.alvafen.app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.logger.AviOnLogger
import org.androidannotations.annotations.App
import org.androidannotations.annotations.EBean

@EBean
open class DiscoverHelper
{
    interface Callback
    {
        fun onResult(result: Int)
    }

    @App
    protected lateinit var application : AviOnApplication

    var callback : Callback? = null

    val bleService : BluetoothLeService
        get() = application.bleService

    // Scan timeout in milliseconds; the default is 5000.
    var scanTime = DEFAULT_SCAN_TIME

    // A no-argument Handler uses the looper of the thread that creates this bean, so the timeout
    // runs there.
    private val handler = Handler()

    // Target of the current scan; each discover call overwrites it.
    private var macAddressToDiscover : String? = null

    fun discover(macAddress : String)
    {
        // With no callback set, discover returns without scanning.
        val callback = this.callback ?: return

        if(bleService.isOnGattMode())
        {
            macAddressToDiscover = macAddress

            BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(application, discoverDeviceReceiver)

            bleService.discover(true)

            // Stop scanning and report "not found" once scanTime has elapsed
            handler.postDelayed({
                bleService.discover(false)
                BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.unregister(application, discoverDeviceReceiver)
                // Reports through the callback captured when discover was called, while the
                // receiver reads the field at match time.
                callback.onResult(DISCOVER_DEVICE_NOT_FOUND)
            }, scanTime)
        }
        else
        {
            callback.onResult(DISCOVER_CONNECTION_MODE_ERROR)
        }
    }

    private var discoverDeviceReceiver = DiscoverDeviceReceiver()
    private inner class DiscoverDeviceReceiver : BroadcastReceiver()
    {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            if(intent==null)
                return

            val macAddress = intent.getStringExtra(BluetoothLeServiceActionParam.MAC_ADDRESS)
            AviOnLogger.v(TAG, "MAC found: $macAddress. Compare to device MAC: $macAddressToDiscover")
            // A broadcast with a missing or empty MAC is ignored, and scanning continues.
            if(macAddress == null || macAddress.isEmpty())
                return

            // The comparison ignores case, so "aa:bb" matches "AA:BB".
            if(macAddress.equals(macAddressToDiscover, true))
            {
                // This removes every pending post on the handler, including the timeout, so "not
                // found" cannot follow "found".
                handler.removeCallbacksAndMessages(null)
                bleService.discover(false)
                BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.unregister(application, discoverDeviceReceiver)
                callback?.onResult(DISCOVER_DEVICE_FOUND)
            }
        }
    }

    companion object
    {
        private val TAG = DiscoverHelper::class.java.simpleName
        private const val DEFAULT_SCAN_TIME = 5000L

        // Result codes passed to Callback.onResult.
        const val DISCOVER_DEVICE_NOT_FOUND = 101
        const val DISCOVER_DEVICE_FOUND = 102
        const val DISCOVER_CONNECTION_MODE_ERROR = 103
    }
}
