/*
 * Builds the BluetoothLeServiceGateway the app talks to, picking one of two singleton-style
 * implementations by a device check and attaching the caller's connection listener before handing
 * it back.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway_;
import com.genymotion.api.GenymotionManager;

public class BlueetoothLeServiceGatewayFactory {

    /**
     * The listener is always set before returning, which is what lets the Genymotion gateway's
     * initialize and unload call it safely; on that path the instance is shared, so each call
     * replaces the listener from the previous call.
     */
    public static BluetoothLeServiceGateway create(Context context, GatewayConnectionStateListener connectionStateListener) {

        // Which gateway is built depends only on GenymotionManager.isGenymotionDevice().
        BluetoothLeServiceGateway bluetoothLeServiceGateway = GenymotionManager.isGenymotionDevice() ?
                GenymotionServiceGateway_.getInstance_(context) :
                CSRMeshServiceGateway_.getInstance_(context);

        bluetoothLeServiceGateway.setGatewayConnectionStateListener(connectionStateListener);
        return bluetoothLeServiceGateway;
    }
}
