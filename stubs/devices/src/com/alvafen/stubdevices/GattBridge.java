// Stand-in for the mesh devices as the phone reaches them over GATT: the bridge link, relayed messages, association, reset and the devices' adverts.
package com.alvafen.stubdevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calterex.internal.mesh_le.MeshLeService;
import com.calterex.internal.mesh_le.MeshStorage;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The devices of {@link MeshDevices} on the GATT side of the mesh library's LE service: a device in
 * range takes the link as the bridge and relays each message into the mesh; the answers come back
 * through the LE service on the main looper, after the send has returned. Every device in range
 * advertises the connectable bridge advert; an unassociated one also advertises its UUID.
 */
public final class GattBridge implements MeshLeService.Transport {

    /** Flags, the mesh service's 16-bit UUID 0xFEF1, the maker's manufacturer data 01 C9. */
    private static final byte[] BRIDGE_ADVERT = {2, 0x01, 0x06, 3, 0x03, (byte) 0xF1, (byte) 0xFE, 3, (byte) 0xFF, 0x01, (byte) 0xC9};
    private static final int RSSI = -60;
    private static final int STREAM_CHUNK = 8;
    private static final long STREAM_DELAY_MS = 300;

    private final MeshDevices devices;
    private final Consumer<ScanResult> air;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The address of the device that is the bridge, while the link is up. */
    private String bridge;

    /** air: where the adverts go (the phone's radio). */
    public GattBridge(MeshDevices devices, Consumer<ScanResult> air) {
        this.devices = devices;
        this.air = air;
    }

    /** A device in range takes the link a little later; else the attempt stays unanswered (the LE service times it out). */
    @Override
    public boolean connect(BluetoothDevice device) {
        main.post(() -> {
            if (devices.isInRange() && find(device.getAddress()) != null) {
                bridge = device.getAddress();
                MeshLeService.getCurrent().onLinkUp(device, null);
            }
        });
        return true;
    }

    @Override
    public void disconnect() {
        bridge = null;
    }

    @Override
    public boolean send(int deviceId, byte[] data, boolean stream) {
        if (bridge == null) {
            return false;
        }
        List<MeshDevices.Answer> answers = devices.receive(deviceId, data);
        main.post(() -> {
            MeshLeService le = MeshLeService.getCurrent();
            for (MeshDevices.Answer answer : answers) {
                if (!answer.stream) {
                    le.onDataReceived(answer.source, answer.payload);
                    continue;
                }
                // a stream follows its acknowledgement a moment later, as over the air (the app takes the two on different threads)
                main.postDelayed(() -> {
                    for (int at = 0; at < answer.payload.length; at += STREAM_CHUNK) {
                        le.onStreamDataReceived(answer.source, at,
                                Arrays.copyOfRange(answer.payload, at, Math.min(answer.payload.length, at + STREAM_CHUNK)));
                    }
                    le.onStreamEnd(answer.source, answer.payload.length);
                }, STREAM_DELAY_MS);
            }
        });
        return true;
    }

    @Override
    public boolean associate(UUID deviceUuid, int deviceId) {
        if (bridge == null || !devices.isInRange() || !devices.associate(deviceUuid, deviceId, MeshStorage.getBytes("NETKEY"))) {
            return false;
        }
        main.post(() -> MeshLeService.getCurrent().onAssociated(deviceId));
        return true;
    }

    @Override
    public boolean reset(int deviceId) {
        return bridge != null && devices.isInRange() && devices.reset(deviceId);
    }

    /**
     * One round of adverts from every device in range (the link drops when the devices go out of
     * range): the bridge advert, and the UUID advert of each unassociated device.
     */
    public void advertise() {
        if (!devices.isInRange()) {
            if (bridge != null) {
                String lost = bridge;
                bridge = null;
                MeshLeService.getCurrent().onLinkLost(lost);
            }
            return;
        }
        for (MeshDevices.Device device : devices.devices()) {
            air.accept(scanResult(address(device.mac()), BRIDGE_ADVERT, true));
            if (!device.associated()) {
                UUID uuid = device.uuid();
                byte[] advert = ByteBuffer.allocate(20).put(new byte[]{19, 0x16, (byte) 0xF1, (byte) 0xFE})
                        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
                air.accept(scanResult(address(device.mac()), advert, false));
            }
        }
    }

    private MeshDevices.Device find(String address) {
        for (MeshDevices.Device device : devices.devices()) {
            if (address(device.mac()).equals(address)) {
                return device;
            }
        }
        return null;
    }

    /** A MAC as the platform writes it: AA:BB:CC:DD:EE:FF. */
    private static String address(String mac) {
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    /** An advert as the platform's scan reports it (legacy advertising, connectable or not). */
    private static ScanResult scanResult(String address, byte[] record, boolean connectable) {
        try {
            ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            return new ScanResult(device, connectable ? 0x13 : 0x10, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                    ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, RSSI, 0, scanRecord,
                    SystemClock.elapsedRealtimeNanos());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
