/*
 * Turns each message into a series of BLE service-data advertisements and sends them one at a
 * time, with timing driven by Handler delays and advertiser callbacks. advertiseMessage adds
 * packets to a bounded queue, and checkCommandQueue takes one only while waitingAdvertising is
 * false. startAdvertising then creates an advertising set, reuses the current one, or on Android 6
 * and 7 starts a short legacy advertisement. The callbacks, delayed runnables and the Bluetooth
 * state receiver all share the waitingAdvertising, useAdvertisingSet and normalAdvertising flags.
 * Each of them releases the gate and calls checkCommandQueue again, and once the queue is empty
 * the set is switched to low-power parameters with placeholder data.
 */
package com.alvafen.nodeble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import com.google.common.collect.EvictingQueue
import com.google.common.collect.Lists

import java.util.Queue

/**
 * Every Handler() here is built without a Looper argument, so the object must be constructed on a
 * thread that has a Looper.
 */
class AdvertiserComponent {
    /**
     * Kept from the last non-null initialize call so that startAdvertising can call initialize
     * again when it finds no advertiser.
     */
    private var context: Context? = null

    /**
     * Set in onAdvertisingSetStarted and reused for every later packet while useAdvertisingSet is
     * true.
     */
    internal var currentAdvertisingSet: AdvertisingSet? = null

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeAdvertiser: BluetoothLeAdvertiser? = null

    /**
     * The gate for the queue: while it is true, checkCommandQueue and startAdvertising send
     * nothing.
     */
    private var waitingAdvertising = false
    /**
     * True while a real packet, not the low-power placeholder, is on air, so that
     * onAdvertisingEnabled knows when to drop to low mode.
     */
    private var normalAdvertising = false
    /**
     * False until a set has started, so the first packet on Android 8 and later goes through
     * sendNewAdvertising. Set stop and Bluetooth state changes clear it again.
     */
    private var useAdvertisingSet = false
    /**
     * Copied from the packet being sent, and picks 480 ms instead of 120 ms as the hold time in
     * onAdvertisingEnabled.
     */
    private var useExtendedCommandTime = false
    private var receiverRegistered = false

    internal val advertiseTimeoutHandler = Handler()
    /**
     * Fallback if onAdvertisingEnabled does not cancel it within 960 ms of a packet being set: it
     * releases the gate, parks the set in low mode and tries the next packet.
     */
    internal val advertiseTimeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "advertiseTimeoutRunnable switching to lowModeParameters")
                waitingAdvertising = false
                normalAdvertising = false
                currentAdvertisingSet?.setAdvertisingParameters(lowModeParameters)
                currentAdvertisingSet?.setAdvertisingData(buildAdvertiseEmptyData())
                checkCommandQueue()
            }
        }
    }
    private val commandQueueTimeoutHandler = Handler()
    /**
     * Posted by initialize 1000 ms after each call, so that packets queued while no advertiser
     * existed are tried again.
     */
    private val commandQueueTimeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            Log.i(TAG, "commandQueueTimeoutRunnable")
            checkCommandQueue()
        }
    }

    /**
     * Holds at most 8 packets. Adding to a full EvictingQueue drops the oldest, so a message that
     * splits into more than 8 packets keeps only its last 8.
     */
    private val commandQueue: Queue<AdvertisePacket> = EvictingQueue.create<AdvertisePacket>(8)

    /**
     * Build data to be used on our advertisements
     *
     * @param data MessageData received
     * @return packets to be advertised over BLE
     */
    private fun buildAdvertiseData(data: MessageData): List<AdvertisePacket> {
        // Each string is a hex-encoded payload, and each one becomes its own packet in the same
        // order. Its first six characters are kept as the sequence and used only in logs.
        val csrMessage: List<String> = DataBlockGenerator().getCsrMeshMessage(data)

        val advertiseData: MutableList<AdvertisePacket> = Lists.newArrayList<AdvertisePacket>()
        for (csrMessageData in csrMessage) {
            Log.i(TAG, "DataBlockGenerator() csrMessageData: " + csrMessageData + " size: " + csrMessageData.length + " seq " + csrMessageData.subSequence(0, 6))
            val dataBuilder = AdvertiseData.Builder()
            dataBuilder.setIncludeDeviceName(false)
            dataBuilder.setIncludeTxPowerLevel(false)
            dataBuilder.addServiceData(Service_UUID, hexStringToByteArray(csrMessageData))
            advertiseData.add(AdvertisePacket(dataBuilder.build(), csrMessageData.subSequence(0, 6).toString(), data.type == MessageData.Type.STREAM))
        }
        return advertiseData
    }

    /**
     * The placeholder payload used in low mode is one 0xFF byte under Empty_Service_UUID, with no
     * name and no TX power.
     */
    internal fun buildAdvertiseEmptyData(): AdvertiseData {
        val dataBuilder = AdvertiseData.Builder()
        dataBuilder.setIncludeDeviceName(false)
        dataBuilder.setIncludeTxPowerLevel(false)
        dataBuilder.addServiceData(Empty_Service_UUID, byteArrayOf(255.toByte()))
        return dataBuilder.build()
    }

    /**
     * General method to proccess the command queue and eventually contruct an advertisement
     */
    @Synchronized
    internal fun checkCommandQueue() {
        // Called from advertiseMessage, timeouts, callbacks and stop, and it sends at most one
        // packet per call.
        Log.d(TAG, "checkCommandQueue size: " + commandQueue.size + " <> waitingAdvertising: " + waitingAdvertising)
        if (!waitingAdvertising && !commandQueue.isEmpty()) {
            // A new packet is being sent, so the pending low-mode fallback for the previous one is
            // cancelled.
            advertiseTimeoutHandler.removeCallbacks(advertiseTimeoutRunnable)
            val packet = commandQueue.poll()
            startAdvertising(packet)
        }
    }

    /**
     * Reads two hex characters into each byte, high nibble first. For example, "1F" gives (1 shl
     * 4) + 15 = 31.
     */
    private fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] =
                ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * This is used when there is no current advertising set
     * to use for advertising.
     */
    @Synchronized
    private fun sendNewAdvertising(data: AdvertiseData?) {
        try {
            Log.d(TAG, "Service: startAdvertisingSet for Android 8 & up")
            // Sets the gate before the asynchronous start, so that no second set is requested
            // until the delayed release below runs.
            if (!waitingAdvertising) {
                waitingAdvertising = true
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Starts a non-connectable set in normal mode with the packet as its data.
                        // A duration of 0 and 0 max events keep it running until it is stopped.
                        mBluetoothLeAdvertiser?.startAdvertisingSet(normalModeParameters, data, null, null, null, 0, 0, oreoAndUpCallbackSet)
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "IllegalArgumentException to startAdvertisingSet on oreoAndUpCallbackSet")
                    stopAdvertising()
                    e.printStackTrace()
                } finally {
                    // Runs whether or not the start threw. After 960 ms it marks the set as
                    // usable, opens the gate and sends the next packet. Later packets then take
                    // the currentAdvertisingSet path in startAdvertising.
                    Handler().postDelayed({
                        useAdvertisingSet = true
                        waitingAdvertising = false
                        checkCommandQueue()
                    }, ADVERTISE_TIMEOUT_DELAY_MS)
                }
            } else {
                Log.d(TAG, "waitingAdvertising on sendNewAdvertising")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * extendedTimeout is true for STREAM messages and lengthens the hold after enabling from 120
     * ms to 480 ms.
     */
    private data class AdvertisePacket(var data: AdvertiseData,
                                       var sequence: String,
                                       var extendedTimeout: Boolean = false)

    /**
     * Works from the queue, so packets are sent later by callbacks and delays, not within this
     * call.
     */
    fun advertiseMessage(messageData: MessageData) {
        Log.d(TAG, "advertiseMessage")
        commandQueue.addAll(buildAdvertiseData(messageData))
        checkCommandQueue()
    }


    /**
     * Main worker method for advertising.
     *
     * @param data Received or created message to put on advertisement.
     */
    @Synchronized
    private fun startAdvertising(data: AdvertisePacket) {
        Log.d(TAG, "Service: Starting Advertising " + mBluetoothLeAdvertiser)
        // A null advertiser means initialize has not found one yet, which is handled by the
        // requeue branch at the end.
        if (mBluetoothLeAdvertiser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!waitingAdvertising) {
                    if (useAdvertisingSet) {
                        // Sets the gate and normal mode first. The parameter and data updates then
                        // lead to onAdvertisingDataSet and onAdvertisingEnabled, which release the
                        // gate again.
                        if (currentAdvertisingSet != null) {
                            waitingAdvertising = true
                            normalAdvertising = true
                            useExtendedCommandTime = data.extendedTimeout
                            Log.d(TAG, "Service: startAdvertisingSet for Android 8 & up using currentAdvertisingSet and normalModeParameters, extended: $useExtendedCommandTime, (data sequence) ${data.sequence}")
                            currentAdvertisingSet?.setAdvertisingParameters(normalModeParameters)
                            currentAdvertisingSet?.setAdvertisingData(data.data)
                            // If onAdvertisingEnabled does not follow within 960 ms, the timeout
                            // runnable opens the gate instead.
                            advertiseTimeoutHandler.postDelayed(advertiseTimeoutRunnable, ADVERTISE_TIMEOUT_DELAY_MS)
                        } else {
                            Log.d(TAG, "sendNewAdvertising via NULL currentAdvertisingSet")
                            sendNewAdvertising(data.data)
                        }
                    } else {
                        // useAdvertisingSet is false, either before the first set has started or
                        // after a stop or Bluetooth state change, so a fresh set is requested.
                        sendNewAdvertising(data.data)
                    }
                } else {
                    Log.d(TAG, "waitingAdvertising on startAdvertising w/ messageData")
                }
            } else {
                if (!waitingAdvertising) {
                    // Uses a legacy advertisement with a 260 ms timeout.
                    // mOldAndroid67AdvertiseCallback stops it on success or failure, and the gate
                    // opens 360 ms later in stopAdvertising.
                    val oldSettings: AdvertiseSettings = AdvertiseSettings.Builder().setTimeout(260).setConnectable(false).setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).build()
                    Log.d(TAG, "Service: startAdvertising for Android 7 & Android 6")
                    waitingAdvertising = true
                    mBluetoothLeAdvertiser?.startAdvertising(oldSettings, data.data, mOldAndroid67AdvertiseCallback)
                }
            }
        } else {
            // The packet already polled is put back at the head of the queue to be sent later.
            val pending = commandQueue.toList()
            // Rebuilds the queue in the order: the packet just polled, then the rest. Because the
            // queue is bounded, re-adding can evict entries at the head when it is full.
            commandQueue.clear()
            commandQueue.add(data)
            commandQueue.addAll(pending)
            // Does not send anything by itself. The initialize call schedules
            // commandQueueTimeoutRunnable to try the queue again after 1000 ms.
            initialize(context)
        }
    }

    /**
     * Main worker method for advertising (to be) terminating.
     */
    @Synchronized
    internal fun stopAdvertising() {
        Log.d(TAG, "Service: Stopping Advertising -> mBluetoothLeAdvertiser: $mBluetoothLeAdvertiser")
        if (mBluetoothLeAdvertiser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Service: stopAdvertising for Android 8 & up")
                // The gate and useAdvertisingSet are reset in onAdvertisingSetStopped, not here,
                // so a fresh set is created for the next packet.
                mBluetoothLeAdvertiser?.stopAdvertisingSet(oreoAndUpCallbackSet)
            } else {
                Log.d(TAG, "Service: stopAdvertising Android 6 & Android 7")
                // On Android 6 and 7 the legacy stop and the release of the gate wait 360 ms,
                // which is three handler delays, and then the queue is checked.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (mBluetoothAdapter != null && mBluetoothLeAdvertiser != null) {
                        mBluetoothLeAdvertiser?.stopAdvertising(mOldAndroid67AdvertiseCallback)
                    }
                    waitingAdvertising = false
                    checkCommandQueue()
                }, 3 * COMMAND_HANDLER_DELAY_MS)
            }
        }
        // Stopping does not clear the queue; the next queued packet is tried right away, or on
        // Android 6 and 7 once waitingAdvertising is released.
        checkCommandQueue()
        // Only cancels the retry that initialize scheduled. Delayed release runnables that are
        // already posted still run.
        commandQueueTimeoutHandler.removeCallbacks(commandQueueTimeoutRunnable)
    }



    /**
     * Callbacks for advertising sets (Oreo and up).
     * Advertising is enabled once the advertising data has been set,
     * and switched to low power parameters once the command queue is empty.
     */
    private val oreoAndUpCallbackSet: AdvertisingSetCallback? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) object : AdvertisingSetCallback() {
        // Stores the set and opens the gate. A null set is treated as a failure and stops
        // advertising.
        override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
            Log.i(TAG, "onAdvertisingSetStarted(): txPower:$txPower , status: $status")
            if (advertisingSet != null) {
                currentAdvertisingSet = advertisingSet
                useAdvertisingSet = true
                waitingAdvertising = false
            } else {
                stopAdvertising()
            }
        }

        // Fires after each setAdvertisingData, including the switch to low mode, and turns
        // advertising on each time. The result then arrives in onAdvertisingEnabled.
        override fun onAdvertisingDataSet(advertisingSet: AdvertisingSet?, status: Int) {
            Log.i(TAG, "onAdvertisingDataSet() :advertisingSet:$advertisingSet :status:$status")
            if (advertisingSet != null) {
                advertisingSet.enableAdvertising(true, 0, 0)
            } else {
                stopAdvertising()
            }

        }

        // Waits 120 ms, then opens the gate and forgets the set, so startAdvertising goes back to
        // sendNewAdvertising.
        override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
            Log.i(TAG, "onAdvertisingSetStopped():")
            Handler().postDelayed({
                waitingAdvertising = false
                useAdvertisingSet = false
            }, COMMAND_HANDLER_DELAY_MS)
        }

        // Cancels the 960 ms fallback, then holds the packet on air for 120 ms (or 480 ms for
        // STREAM) before releasing the gate.
        override fun onAdvertisingEnabled(advertisingSet: AdvertisingSet?, enable: Boolean, status: Int) {
            Log.i(TAG, "onAdvertisingEnabled(): txPower:$enable , status: $status")
            advertiseTimeoutHandler.removeCallbacks(advertiseTimeoutRunnable)
            Handler().postDelayed({
                Log.d(TAG, "releasing waitingAdvertising for next command")
                waitingAdvertising = false
                // The low-mode switch sets new data, which leads to enable and this callback
                // again. normalAdvertising is then false, so the second pass only checks the
                // queue.
                if (normalAdvertising && commandQueue.isEmpty()) {
                    advertisingSet?.setAdvertisingParameters(lowModeParameters)
                    advertisingSet?.setAdvertisingData(buildAdvertiseEmptyData())
                    Log.d(TAG, "onAdvertisingEnabled switching to lowModeParameters")
                    normalAdvertising = false
                }
                checkCommandQueue()
                if (enable) {
                    if (advertisingSet == null) {
                        stopAdvertising()
                    }
                }
            }, if (useExtendedCommandTime) COMMAND_HANDLER_DELAY_MS_EXTENDED else COMMAND_HANDLER_DELAY_MS)
        }

        override fun onScanResponseDataSet(advertisingSet: AdvertisingSet?, status: Int) {
            Log.i(TAG, "onScanResponseDataSet(): status:$status")
        }
    } else null






    /**
     * Callback for legacy advertising on Android 6 & 7.
     * Advertising is stopped again on both success and failure.
     */
    private val mOldAndroid67AdvertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        // Any start failure goes through stopAdvertising, which frees the gate after 360 ms so
        // that the next packet is tried.
        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            Log.e(TAG, "Advertising failed $errorCode")
            stopAdvertising()
        }

        // Stops right after a successful start, so each legacy packet is on air only until that
        // stop runs, about 360 ms.
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            super.onStartSuccess(settingsInEffect)
            Log.i(TAG, "Advertising successfully started: $settingsInEffect")
            stopAdvertising()
        }
    }

    /**
     * Safe to call again: it looks up the advertiser only while none is stored, and registers the
     * receiver only once.
     */
    fun initialize(context: Context?) {
        context?.let {
            Log.i(TAG, "initialize")
            this.context = context
            // If Bluetooth is off, the adapter may return no advertiser. It stays null until
            // STATE_ON calls initialize again.
            if (mBluetoothLeAdvertiser == null) {
                val systemService = context.getSystemService(Context.BLUETOOTH_SERVICE)
                val bluetoothManager = systemService as BluetoothManager?
                if (bluetoothManager != null) {
                    mBluetoothAdapter = bluetoothManager.adapter
                    if (mBluetoothAdapter != null) {
                        mBluetoothLeAdvertiser = mBluetoothAdapter?.bluetoothLeAdvertiser
                    }
                }
            }
            if (mBluetoothAdapter != null && !receiverRegistered) {
                val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                // The receiver is registered once and kept for the component's life.
                context.registerReceiver(mReceiver, filter)
                receiverRegistered = true
            }
            // This is a single check 1000 ms after the latest initialize. The runnable does not
            // repost itself.
            commandQueueTimeoutHandler.removeCallbacks(commandQueueTimeoutRunnable)
            commandQueueTimeoutHandler.postDelayed(commandQueueTimeoutRunnable, COMMAND_QUEUE_CHECK)
        }
    }

    /**
     * Same as stopAdvertising. Queued packets are kept, and the receiver stays registered.
     */
    fun stop() {
        stopAdvertising()
    }




    /**
     * Tracks adapter power changes: the off and transition states close the gate, and STATE_ON
     * opens it and initializes again.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Any state change forces the next packet to start a fresh set, because the old
                // set cannot be trusted across power changes.
                useAdvertisingSet = false
                Log.i(TAG, "BLE onReceive(): state:$state")
                when (state) {
                    BluetoothAdapter.STATE_ON -> {
                        waitingAdvertising = false
                        initialize(context)
                    }
                    // While the adapter is turning on, turning off or is off, the gate stays
                    // closed and packets wait in the queue, where they can still be evicted when
                    // it is full.
                    BluetoothAdapter.STATE_TURNING_ON -> waitingAdvertising = true
                    BluetoothAdapter.STATE_OFF -> waitingAdvertising = true
                    BluetoothAdapter.STATE_TURNING_OFF -> waitingAdvertising = true
                    else -> waitingAdvertising = false
                }
            }
        }
    }

    /**
     * Fast interval and high power for real packets, non-connectable and in legacy mode. It is
     * null below Android 8, where only the legacy path uses settings.
     */
    private val normalModeParameters: AdvertisingSetParameters? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(false)
                .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                .build()
    else null

    /**
     * Slow interval and ultra-low power, used to keep the set alive with placeholder data between
     * messages.
     */
    internal val lowModeParameters: AdvertisingSetParameters? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        AdvertisingSetParameters.Builder()
                .setLegacyMode(true)
                .setConnectable(false)
                .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_ULTRA_LOW)
                .build()
    else null




    companion object {
        /**
         * The base hold is 120 ms. The extended hold is 480 ms, the queue retry is 1000 ms and the
         * advertise timeout is 960 ms.
         */
        private const val COMMAND_HANDLER_DELAY_MS = 3 * 40L
        private const val COMMAND_HANDLER_DELAY_MS_EXTENDED = 4 * COMMAND_HANDLER_DELAY_MS
        private const val COMMAND_QUEUE_CHECK = 25 * 40L
        private const val ADVERTISE_TIMEOUT_DELAY_MS = 8 * COMMAND_HANDLER_DELAY_MS
        internal val TAG: String = AdvertiserComponent::class.java.simpleName
        val Service_UUID = ParcelUuid.fromString("0000fef1-0000-1000-8000-00805f9b34fb")
        val Empty_Service_UUID = ParcelUuid.fromString("00000000-0000-0000-0000-000000000000")
    }
}
