/*
 * Names a fixed set of broadcast actions and lets callers listen for or post each one through the
 * app-local LocalBroadcastManager. Each constant holds one action string. register filters a
 * receiver on that string, and send builds an Intent with it, optionally adds extras, and
 * broadcasts it from the application context. Only the first constant uses a platform adapter
 * action string; the rest use the app's own names.
 */
package com.alvafen.app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;

 public enum BluetoothLeServiceAction {

    ON_BLUETOOTH_CONNECTION_STATE_CHANGED("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"),
    ON_CONNECTION_STATE_CHANGED("com.alvafen.app.ble.BluetoothLeService.ON_CONNECTION_STATE_CHANGED"),
    ON_TIMEOUT("com.alvafen.app.ble.BluetoothLeService.ON_TIMEOUT"),
    ON_MESSAGE_NOT_SENT("com.alvafen.app.ble.BluetoothLeService.ON_MESSAGE_NOT_SENT"),
    ON_GROUP_UPDATED("com.alvafen.app.ble.BluetoothLeService.ON_GROUP_UPDATED"),
    ON_GROUP_REMOVED("com.alvafen.app.ble.BluetoothLeService.ON_GROUP_REMOVED"),
    ON_SCENE_UPDATED("com.alvafen.app.ble.BluetoothLeService.ON_SCENE_UPDATED"),
    ON_SCENE_REMOVED("com.alvafen.app.ble.BluetoothLeService.ON_SCENE_REMOVED"),
    ON_PING("com.alvafen.app.ble.BluetoothLeService.ON_PING"),
    ON_DEVICE_DISCOVERED("com.alvafen.app.ble.BluetoothLeService.ON_DEVICE_DISCOVERED"),
    ON_CLAIMED("com.alvafen.app.ble.BluetoothLeService.ON_CLAIMED"),
    ON_POWER_STATE("com.alvafen.app.ble.BluetoothLeService.ON_POWER_STATE");

    private static final String TAG = BluetoothLeServiceAction.class.getSimpleName();
    private String action;

    BluetoothLeServiceAction(String action) {
        this.action = action;
    }

    /**
     * Filters on this constant's action only, so a receiver that needs several actions must be
     * registered once for each constant.
     */
    public void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * unregisterReceiver takes no filter, so the receiver is removed from every action it was
     * registered for, not just this one. An IllegalArgumentException from the manager is caught
     * and logged rather than passed on.
     */
    public void unregister(Context context, BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            AviOnLogger.e(TAG, "already unregistered receiver");
        }
    }

    public void send() {
        send(null);
    }

    /**
     * Takes the context from the application singleton, so callers need none of their own. A null
     * bundle sends a bare intent with no extras.
     */
    public void send(Bundle bundle) {
        Context context = AviOnApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
