package com.alvafen.start;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Host side: a remote device as the phone's Bluetooth stack has it; a GATT connection to it goes
 * out on air (GattShadow). Robolectric's own shadow hands back a client that never connects.
 */
@Implements(BluetoothDevice.class)
public class DeviceShadow extends ShadowBluetoothDevice {

    @Override
    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ((GattShadow) Shadow.extract(gatt)).open();
        return gatt;
    }
}
