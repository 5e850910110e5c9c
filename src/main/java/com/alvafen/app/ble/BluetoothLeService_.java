/*
 * Subclass of BluetoothLeService that fills its gateways, session, bridge controller and
 * permissions manager from singleton instances, then calls initializeGateway before the base
 * service's onCreate runs. IntentBuilder_ builds intents aimed at this subclass.
 */
package com.alvafen.app.ble;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.Bridge.BridgeController_;
import com.alvafen.app.ble.gateway.MockServiceGateway_;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway_;
import com.alvafen.app.ble.gateway.rab.RabGateway_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BluetoothLeService_ extends BluetoothLeService {

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * initializeGateway comes after all six assignments, so it sees every field set.
     */
    private void init_() {
        mRabGateway = RabGateway_.getInstance_(this);
        mNullMeshServiceGateway = NullMeshServiceGateway_.getInstance_(this);
        mockServiceGateway = MockServiceGateway_.getInstance_(this);
        session = AviOnSession_.getInstance_(this);
        bridgeController = BridgeController_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        initializeGateway();
    }

    /**
     * init_ runs before super.onCreate, so the base onCreate already finds the fields filled.
     */
    public void onCreate() {
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, BluetoothLeService_.class);
        }
    }
}
