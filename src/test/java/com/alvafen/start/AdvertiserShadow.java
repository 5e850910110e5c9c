package com.alvafen.start;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.content.AttributionSource;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Host side: the phone's LE advertiser as the platform runs it. An advertising set starts with its
 * data on air and is reported started; its data, parameters and enabling change as asked and are
 * reported on the caller's handler (the main looper), each with success. What goes on air reaches
 * the mesh devices (Radio#advertised). Robolectric's own shadow records the data of legacy
 * advertisements only, and nothing of an AdvertisingSet.
 */
@Implements(BluetoothLeAdvertiser.class)
public class AdvertiserShadow {

    /** A set's transmit power as reported (dBm). */
    static final int TX_POWER = 1;

    private final Map<AdvertisingSetCallback, AdvertisingSet> sets = new HashMap<>();
    private int nextId;

    @Implementation
    protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
            AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters, AdvertiseData periodicData,
            int duration, int maxExtendedAdvertisingEvents, BluetoothGattServer gattServer,
            AdvertisingSetCallback callback, Handler handler) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        AdvertisingSet set = ReflectionHelpers.callConstructor(AdvertisingSet.class,
                ClassParameter.from(IBluetoothGatt.class, ReflectionHelpers.createNullProxy(IBluetoothGatt.class)),
                ClassParameter.from(int.class, ++nextId),
                ClassParameter.from(BluetoothAdapter.class, BluetoothAdapter.getDefaultAdapter()),
                ClassParameter.from(AttributionSource.class, null));
        AdvertisingSetShadow shadow = Shadow.extract(set);
        shadow.callback = callback;
        shadow.handler = handler;
        sets.put(callback, set);
        Radio.advertised(advertiseData);
        handler.post(() -> callback.onAdvertisingSetStarted(set, TX_POWER, AdvertisingSetCallback.ADVERTISE_SUCCESS));
    }

    @Implementation
    protected void stopAdvertisingSet(AdvertisingSetCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        AdvertisingSet set = sets.remove(callback);
        if (set != null) {
            AdvertisingSetShadow shadow = Shadow.extract(set);
            shadow.handler.post(() -> callback.onAdvertisingSetStopped(set));
        }
    }
}
