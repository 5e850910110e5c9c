/*
 * Receives BLE scan outcomes: a found device with signal strength and record, or a failure code.
 */
package com.alvafen.app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface  BLEAviOnCallback{
    void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, ScanResult scanResult);
    void onScanFail(int errorCode);
}
