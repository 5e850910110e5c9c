/*
 * Keeps a ranked pool of scanned BLE devices and hands out the next bridge to try. addDevice
 * records each scan hit with its RSSI, getBestBridge sorts the pool strongest-first and picks the
 * first device still available, and changeBridgeState feeds connection outcomes back, counting
 * attempts and closing a cycle once no device is left to try. These methods share the device set,
 * the sorted list, the current bestBridge and the cycle counter. A successful connection, or
 * running past MAX_CYCLES, clears the whole pool.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.BLEDeviceFoundEvent;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.event.EventManager;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class BluetoothLeDeviceSelector {
    private final static String TAG = BluetoothLeDeviceSelector.class.getSimpleName();
    /**
     * Number of completed passes over the pool allowed before it is wiped: the first completed
     * cycle leaves cyclesCounter at 1 and the search goes on, while the second makes isValid false
     * and triggers reset.
     */
    private static final int MAX_CYCLES = 2;
    private final EventManager eventManager = new EventManager();
    @RootContext
    protected Context context;
    @Bean
    protected TrackEventExecutor trackEventExecutor;
    private BLEDevice bestBridge;
    /**
     * Every device reported to addDevice; a device already here is found by getBLEDevice and
     * updated in place rather than added again.
     */
    private Set<BLEDevice> mDevicesInRange = Sets.newHashSet();
    /**
     * Copy of mDevicesInRange ordered strongest RSSI first; rebuilt by sortDevicesIfNeed and
     * emptied by clearCache and reset.
     */
    private List<BLEDevice> mSortedDevices = Lists.newArrayList();
    private int cyclesCounter = 0;
    /**
     * Set by each addDevice call so that the next getBestBridge re-sorts with the refreshed RSSI
     * values.
     */
    private boolean sortNeed = false;

    /**
     * Reached on CONNECTED; wiping the pool means a later search starts from fresh scan results.
     */
    private void bridgeFound() {
        AviOnLogger.i(TAG, "Bridge " + bestBridge + " found");
        reset();
    }

    /**
     * Keeps the devices but clears each one's retry counter and attempt date, so every device
     * becomes available again; emptying mSortedDevices forces the next sortDevicesIfNeed to
     * rebuild it.
     */
    private void clearCache() {
        AviOnLogger.i(TAG, "Clear cache");
        mSortedDevices.clear();
        for (BLEDevice d : mDevicesInRange){
            d.reset();
        }
    }

    /**
     * Ends one pass over the pool; nothing is counted while the pool is empty.
     */
    private void cycleCompleted() {
        if (hasAnyAvailableDevice()) {
            cyclesCounter++;
            Log.d(TAG, "Cycle " + cyclesCounter + " completed");
            clearCache();
        }
    }

    /**
     * Matches on the wrapped BluetoothDevice while iterating over a copy of the set; returns
     * absent for a device not yet seen.
     */
    private Optional<BLEDevice> getBLEDevice(final BluetoothDevice device) {
        return Iterators.tryFind(Lists.newArrayList(mDevicesInRange).iterator(), new Predicate<BLEDevice>() {
            @Override
            public boolean apply(BLEDevice input) {
                return input.device.equals(device);
            }
        });
    }

    /**
     * Walks the sorted list, so the result is the strongest device that passes isAvailable; absent
     * when none does or the list is empty.
     */
    private Optional<BLEDevice> getFirstAvailable() {
        return Iterators.tryFind(Lists.newArrayList(mSortedDevices).iterator(), new Predicate<BLEDevice>() {
            @Override
            public boolean apply(BLEDevice input) {
                return input.isAvailable();
            }
        });
    }

    /**
     * Counts one attempt on the current bestBridge and reports it as a mesh-info event and on the
     * tracked connection info, with the MAC stripped of colons and upper-cased before it is
     * sanitized. Only reached from changeBridgeState after its null check on bestBridge.
     */
    private void increaseTryCounter() {
        bestBridge.retryCounter++;
        AviOnLogger.i(TAG, "Best Bridge " + bestBridge + " tries " + bestBridge.retryCounter);

        eventManager.post(new UpdateMeshInfoEvent("Best Bridge " + bestBridge + " tries " + bestBridge.retryCounter));

        trackEventExecutor.getConnectionInfo().initBridgeAttempt();
        trackEventExecutor.getConnectionInfo().setMacAddress(MACAddressSanitizer.
                changeOriginalFormat(String.valueOf(bestBridge.device.getAddress().
                        replace(":", "")).
                        toUpperCase()));
        trackEventExecutor.getConnectionInfo().setRssi(String.valueOf(bestBridge.rssi));
    }

    private boolean isValid() {
        return MAX_CYCLES > cyclesCounter;
    }

    /**
     * Re-sorts when the pool has grown past the list or an RSSI has changed; reversing the
     * ascending RSSI ordering puts -40 before -60 before -80.
     */
    private void sortDevicesIfNeed() {
        if (mSortedDevices.size() < mDevicesInRange.size() || sortNeed) {
            sortNeed = false;
            mSortedDevices = Lists.newArrayList(mDevicesInRange);
            Collections.sort(mSortedDevices, new OrderingBySignalStrength().reverse());
        }
    }

    /**
     * A known device only gets its RSSI and found date refreshed; a new one starts in DISCONNECTED
     * state and is announced with BLEDeviceFoundEvent.
     */
    public void addDevice(BluetoothDevice device, int rssi) {
        Optional<BLEDevice> foundDeviceOpt = getBLEDevice(device);
        sortNeed = true;
        if (foundDeviceOpt.isPresent()) {
            BLEDevice foundDevice = foundDeviceOpt.get();
            foundDevice.rssi = rssi;
            foundDevice.scanFoundDate = new Date();
            AviOnLogger.d(TAG, "Updated device " + device.getAddress() + " rssi: " + rssi);
        } else {
            eventManager.post(new BLEDeviceFoundEvent());
            BLEDevice bleDevice = new BLEDevice(device, rssi);
            mDevicesInRange.add(bleDevice);
            AviOnLogger.d(TAG, "Added device " + device.getAddress() + " rssi: " + rssi);
        }
    }

    /**
     * Ignored while getBestBridge has not picked a bridge.
     */
    public void changeBridgeState(BLEBridge.ConnectionState state) {
        if (bestBridge != null) {
            AviOnLogger.i(TAG, "Device " + bestBridge + " change state to " + state);
            bestBridge.state = state;
            switch (state) {
                case CONNECTING:
                    // The date guard counts repeated CONNECTING reports for one device only once,
                    // until clearCache or reset clears the date; from that date the device stays
                    // available only for the 5-second window checked in isAvailable.
                    if (bestBridge.lastConnectionAttemptDate == null) {
                        bestBridge.lastConnectionAttemptDate = new Date();
                        increaseTryCounter();
                    }
                    break;
                case CONNECTED:
                    bridgeFound();
                    break;
            }
            // After CONNECTED the pool is already empty, so this runs only for other states. When
            // no device is left to try and the bridge has stopped trying, the pass is closed, and
            // once MAX_CYCLES passes are done the pool is dropped.
            if (!mDevicesInRange.isEmpty() && !getFirstAvailable().isPresent()) {
                if (bestBridge == null || bestBridge.state.isCancelled() || bestBridge.state.isDisconnected()) {
                    cycleCompleted();
                    if (!isValid()) {
                        reset();
                    }
                }
            }
        }
    }

    /**
     * Example: pool A at -50, still inside its attempt window, and B at -70, not yet tried; A
     * stays first available until its window passes, and then B is returned.
     */
    public Optional<BLEDevice> getBestBridge() {
        // With an empty pool, the previous bestBridge, if any, is returned unchanged.
        if (!mDevicesInRange.isEmpty()) {
            sortDevicesIfNeed();
            Optional<BLEDevice> foundDeviceOpt = getFirstAvailable();
            if (foundDeviceOpt.isPresent()) {
                BLEDevice foundDevice = foundDeviceOpt.get();
                if (bestBridge != null) {
                    // A bridge still connecting is kept, even if another device now sorts ahead of
                    // it.
                    if (!bestBridge.state.isConnecting()) {
                        bestBridge = foundDevice;
                    }
                } else {
                    bestBridge = foundDevice;
                }
            } else {
                AviOnLogger.i(TAG, "Best Bridge discarded");
                bestBridge = null;
            }
        }
        Optional<BLEDevice> optDevice = Optional.fromNullable(bestBridge);
        if (optDevice.isPresent()) {
            AviOnLogger.i(TAG, "Bridge candidate " + bestBridge.device.getAddress() + " tries " + bestBridge.retryCounter);
        } else {
            AviOnLogger.i(TAG, "Best Bridge not available");
            // Clearing retry data here lets the same devices be offered again on the next call.
            clearCache();
        }
        return optDevice;
    }

    public BluetoothDevice getBridge() {
        return bestBridge != null ? bestBridge.device : null;
    }

    public int getDevicesCount() {
        return mDevicesInRange.size();
    }

    /**
     * Only tests that the pool is non-empty; it does not call isAvailable on any device.
     */
    public boolean hasAnyAvailableDevice() {
        AviOnLogger.i(TAG, "hasAnyAvailableDevice - " +  "Devices in range: " + mDevicesInRange.size() +
                " bestBridge: " + String.valueOf(bestBridge != null));
        return !mDevicesInRange.isEmpty();
    }

    /**
     * Full wipe of the pool, the sorted list, the cycle count and the current bridge.
     */
    public void reset() {
        AviOnLogger.i(TAG, "Reset devices");
        mSortedDevices.clear();
        mDevicesInRange.clear();
        cyclesCounter = 0;
        bestBridge = null;
    }

    /**
     * Orders by ascending RSSI; callers reverse it to get strongest first.
     */
    private class OrderingBySignalStrength extends Ordering<BLEDevice> {
        @Override
        public int compare(BLEDevice left, BLEDevice right) {
            return Integer.compare(left.rssi, right.rssi);
        }
    }

    /**
     * Per-device record of scan signal and connection-attempt progress, held in the selector's
     * pool.
     */
    public class BLEDevice {

        /**
         * Attempts a device may use before isAvailable turns false: retryCounter values 0 and 1
         * pass, 2 fails.
         */
        private static final int MAX_RETRY = 2;

        public BluetoothDevice device;
        public int rssi = 0;
        public int retryCounter = 0;
        public BLEBridge.ConnectionState state;
        public Date lastConnectionAttemptDate;
        public Date scanFoundDate;

        public BLEDevice(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
            this.state = BLEBridge.ConnectionState.DISCONNECTED;
        }

        private boolean isInValidRange() {
            return rssi < 0 && rssi > -85;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof BLEDevice) {
                return ((BLEDevice) o).device.getAddress().equals(this.device.getAddress());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.device.hashCode();
        }

        /**
         * Needs both an open attempt window and retryCounter below MAX_RETRY; a
         * NullPointerException raised during the check leaves the result false.
         */
        public boolean isAvailable() {
            boolean isAvailable = false;
            try {
                // Available while no attempt was made, or while the last attempt is not older than 5 seconds
                boolean timeForRetry = this.lastConnectionAttemptDate == null ? true : !DateUtils.get().isTimeElapsedSeconds(this.lastConnectionAttemptDate, 5);
                boolean available = timeForRetry && MAX_RETRY > this.retryCounter;
                AviOnLogger.i(TAG, "isAvailable(): " + available
                        + " retryCounter: " + this.retryCounter
                        + " lastConnectionDiff: " + (this.lastConnectionAttemptDate == null ? "NONE" : new Date().getTime() - this.lastConnectionAttemptDate.getTime())
                        + " " + this.device);
                isAvailable = available;
            } catch (NullPointerException e) {

            }
            return isAvailable;
        }

        /**
         * Unlike the selector's reset, this keeps the device and its RSSI and only reopens it for
         * new attempts.
         */
        public void reset() {
            AviOnLogger.i(TAG, "Reset device " + device.getAddress() + " rssi " + rssi);
            retryCounter = 0;
            lastConnectionAttemptDate = null;
        }

        @Override
        public String toString() {
            return "MAC: " + device.getAddress() + " rssi " + rssi;
        }
    }
}
