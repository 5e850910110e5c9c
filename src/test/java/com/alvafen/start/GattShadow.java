/*
 * Uses three flags. pending is true while connection attempts are queued, linked is true while a
 * link is up, and closed stays true once the client is closed. later() checks linked and closed
 * when the queued work runs, so work queued before a disconnect or close is dropped without a
 * callback. open() must run after the base connectGatt has built the client, which DeviceShadow
 * does. Each new link replaces the services offered and drops every notification subscription.
 */
package com.alvafen.start;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alvafen.stubdevices.OtaPeripheral;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Host side: the phone's GATT client as the platform runs it, with a device of the mesh devices
 * stand-in at the other end (Radio#peripheral). A direct connection comes up once the device can be
 * reached (30 s at most, then status 133); each read, write, descriptor write and notification is
 * answered on the main looper after the call returned, one link per client, and the device's
 * notifications reach the characteristics the app switched notifications on for. Robolectric's own
 * shadow answers at once inside the call and has no device behind it.
 */
@Implements(BluetoothGatt.class)
public class GattShadow extends ShadowBluetoothGatt implements OtaPeripheral.Phone {

    /**
     * 133 is the failure status sent when the connection attempt times out, 8 is the status for a
     * link the device dropped, and 0x101 is the status for a failed read or write.
     */
    private static final int GATT_ERROR = 133, CONNECTION_TIMEOUT = 8, GATT_FAILURE = 0x101;
    /**
     * Unreachable devices are retried every 100 ms for up to 30 s.
     */
    private static final long RETRY_MS = 100, CONNECT_MS = 30_000;

    @RealObject
    private BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> offered = new ArrayList<>();
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private OtaPeripheral device;
    private boolean pending;
    private boolean linked;
    private boolean closed;

    /** The app called connectGatt: the link comes up once the device is there. */
    void open() {
        // The peripheral can be null when the radio has none at this address. Attempts then keep
        // retrying until the deadline.
        device = Radio.peripheral(gatt.getDevice().getAddress());
        pending = true;
        // For example, open at uptime 1000 gives a deadline of 31000. About 300 retries later, if
        // the device is still not reachable, 133 is reported with STATE_DISCONNECTED.
        long until = SystemClock.uptimeMillis() + CONNECT_MS;
        main.post(() -> attempt(until));
    }

    private void attempt(long until) {
        // A disconnect or close sets pending false or closed true, which stops the retry chain
        // here.
        if (!pending || closed) {
            return;
        }
        if (device != null && device.reachable()) {
            pending = false;
            // The services of an earlier link are removed before the new link's services from
            // device.connect are registered. Without this, discovery would also report stale
            // services.
            offered.forEach(this::removeDiscoverableService);
            offered.clear();
            notifying.clear();
            offered.addAll(device.connect(this));
            offered.forEach(this::addDiscoverableService);
            linked = true;
            getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        } else if (SystemClock.uptimeMillis() < until) {
            main.postDelayed(() -> attempt(until), RETRY_MS);
        } else {
            pending = false;
            getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Runs on the main looper while the link is up. */
    private void later(Runnable r) {
        // linked and closed are checked when the work runs, not when it is posted.
        main.post(() -> {
            if (linked && !closed) {
                r.run();
            }
        });
    }

    @Override
    @Implementation
    protected boolean discoverServices() {
        if (!linked) {
            return false;
        }
        // The base shadow's discovery runs on the looper after this call returns, so its callback
        // never comes inside the call.
        later(super::discoverServices);
        return true;
    }

    @Override
    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        // A characteristic without a service, or any read while not linked, is refused at once
        // with no callback.
        if (!linked || c.getService() == null) {
            return false;
        }
        later(() -> {
            byte[] value = device.read(c);
            // A null from the device means failure 0x101, and the characteristic keeps its earlier
            // value.
            if (value != null) {
                c.setValue(value);
            }
            getGattCallback().onCharacteristicRead(gatt, c, value != null ? BluetoothGatt.GATT_SUCCESS : GATT_FAILURE);
        });
        return true;
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        if (!linked || c.getService() == null || c.getValue() == null) {
            return false;
        }
        // The value is copied now, so a later change to the characteristic before the looper runs
        // does not alter what the device receives.
        byte[] value = c.getValue().clone();
        later(() -> {
            Boolean taken = device.write(c, value);
            // When the device returns null, no write callback is made.
            if (taken != null) {
                getGattCallback().onCharacteristicWrite(gatt, c, taken ? BluetoothGatt.GATT_SUCCESS : GATT_FAILURE);
            }
        });
        return true;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        if (!linked || d.getCharacteristic() == null) {
            return false;
        }
        // Descriptor writes are not passed to the device and succeed whenever linked. Which
        // characteristics receive notifications depends only on setCharacteristicNotification.
        later(() -> getGattCallback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        // Subscriptions are recorded whether or not a link is up, but connecting clears them.
        if (enable) {
            notifying.add(c);
        } else {
            notifying.remove(c);
        }
        return true;
    }

    @Override
    @Implementation
    protected void disconnect() {
        // Cancels any pending attempt. The device is told at once, while the success and
        // disconnected callback follows on the looper and is skipped if close comes first.
        pending = false;
        if (linked) {
            linked = false;
            device.disconnect(this);
            main.post(() -> {
                if (!closed) {
                    getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    @Override
    @Implementation
    protected void close() {
        // After close, no state-change callback is delivered. The device is still told of the
        // disconnect before the base shadow closes.
        closed = true;
        pending = false;
        if (linked) {
            linked = false;
            device.disconnect(this);
        }
        super.close();
    }

    @Override
    public void notify(BluetoothGattCharacteristic c, byte[] value) {
        // The notification is delivered only if the characteristic is still subscribed when the
        // looper runs it. The value is set just before the callback.
        later(() -> {
            if (notifying.contains(c)) {
                c.setValue(value);
                getGattCallback().onCharacteristicChanged(gatt, c);
            }
        });
    }

    @Override
    public void dropped() {
        // A drop on the device's side is reported once, with status 8, and does nothing while no
        // link is up.
        if (linked) {
            linked = false;
            main.post(() -> {
                if (!closed) {
                    getGattCallback().onConnectionStateChange(gatt, CONNECTION_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }
}
