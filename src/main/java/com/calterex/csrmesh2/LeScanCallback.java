/*
 * Scan hook passed in through MeshService.setScanCallback; onLeScan does nothing unless
 * overridden.
 */
package com.calterex.csrmesh2;

import android.bluetooth.BluetoothDevice;

public class LeScanCallback {
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
	}
}
