package com.alvafen.start;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host side: one advertising set that AdvertiserShadow started. New data goes on air at once (to
 * the mesh devices, Radio#advertised); each change is reported to the set's callback on its handler,
 * as the platform does.
 */
@Implements(AdvertisingSet.class)
public class AdvertisingSetShadow {

    @RealObject
    private AdvertisingSet set;

    AdvertisingSetCallback callback;
    Handler handler;

    @Implementation
    protected void setAdvertisingData(AdvertiseData data) {
        Radio.advertised(data);
        handler.post(() -> callback.onAdvertisingDataSet(set, AdvertisingSetCallback.ADVERTISE_SUCCESS));
    }

    @Implementation
    protected void setScanResponseData(AdvertiseData data) {
        handler.post(() -> callback.onScanResponseDataSet(set, AdvertisingSetCallback.ADVERTISE_SUCCESS));
    }

    @Implementation
    protected void setAdvertisingParameters(AdvertisingSetParameters parameters) {
        handler.post(() -> callback.onAdvertisingParametersUpdated(set, AdvertiserShadow.TX_POWER,
                AdvertisingSetCallback.ADVERTISE_SUCCESS));
    }

    @Implementation
    protected void enableAdvertising(boolean enable, int duration, int maxExtendedAdvertisingEvents) {
        handler.post(() -> callback.onAdvertisingEnabled(set, enable, AdvertisingSetCallback.ADVERTISE_SUCCESS));
    }
}
