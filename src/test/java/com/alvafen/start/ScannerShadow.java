package com.alvafen.start;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Host side: the phone's LE scanner, whose scans start and stop one at a time as the platform's
 * Bluetooth service takes them, whatever thread the app calls from. Robolectric's own shadow keeps
 * them in a plain list, so the host's reads (Radio) raced the app's background threads. The app
 * scans with callbacks only.
 */
@Implements(BluetoothLeScanner.class)
public class ScannerShadow extends ShadowBluetoothLeScanner {

    @Override
    @Implementation
    protected synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
    }

    @Override
    @Implementation
    protected synchronized void stopScan(ScanCallback callback) {
        super.stopScan(callback);
    }

    @Override
    public synchronized Set<ScanCallback> getScanCallbacks() {
        return super.getScanCallbacks();
    }

    /** A copy: the list itself changes as the app starts and stops scans. */
    @Override
    public synchronized List<ScanParams> getActiveScans() {
        return new ArrayList<>(super.getActiveScans());
    }
}
