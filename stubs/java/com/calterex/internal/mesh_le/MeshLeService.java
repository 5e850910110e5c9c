// Stand-in for the mesh library's LE service: keeps the mesh settings and posts the library's handler messages; the link to a real device is the Transport seam.
package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.calterex.csrmesh2.LeScanCallback;
import com.calterex.csrmesh2.MeshService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MeshLeService
{
    /**
     * The link toward the devices. Until one is set, nothing connects and nothing is sent.
     */
    public interface Transport
    {
        boolean connect(BluetoothDevice device);

        void disconnect();

        boolean send(int deviceId, byte[] data, boolean acknowledged);

        boolean associate(UUID deviceUuid, int deviceId);

        boolean reset(int deviceId);
    }

    /**
     * A GATT link that the transport registers, so the app can force it closed.
     */
    public static final class GattLink
    {
        public BluetoothGatt gatt;

        public GattLink(BluetoothGatt gatt)
        {
            this.gatt = gatt;
        }
    }

    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_LINK_LOST = 2;
    public static final int MESSAGE_DISCONNECTED = 3;
    public static final int MESSAGE_CONNECT_TIMEOUT = 5;
    public static final int MESSAGE_DEVICE_DISCOVERED = 101;
    public static final int MESSAGE_DEVICE_ASSOCIATED = 102;
    public static final int MESSAGE_TIMEOUT = 201;
    public static final int MESSAGE_RECEIVE_STREAM_DATA = 213;
    public static final int MESSAGE_RECEIVE_BLOCK_DATA = 214;
    public static final int MESSAGE_RECEIVE_STREAM_DATA_END = 215;
    public static final int MESSAGE_PACKET_NOT_SENT = 226;

    private static final String TAG = "MeshLeService";
    private static final String NETWORK_KEY_TOKEN = "MCP";

    /** The link being set up, if any. */
    static GattLink lockedGatt;
    /** Set while a connection is being set up. */
    static final AtomicBoolean connecting = new AtomicBoolean(false);
    /** Open links by device address. */
    static final ConcurrentSkipListMap<String, GattLink> connectedDevices = new ConcurrentSkipListMap<String, GattLink>();

    private static Transport transport;
    private static volatile MeshLeService current;

    private final MeshService meshService;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, UUID> discoveredDevices = new ConcurrentHashMap<Integer, UUID>();
    private Handler handler;
    private LeScanCallback scanCallback;
    private BluetoothDevice connectedDevice;
    private boolean autoConnect;
    private boolean skipServices;
    private boolean skipCharacteristics;
    private boolean continuousScan;
    private boolean discoveryEnabled;
    private boolean logging;
    private boolean scanning;
    private long connectTimeoutMillis = 0;
    private long networkAddress;
    private byte ttl;

    private final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run()
        {
            connecting.set(false);
            post(MESSAGE_CONNECT_TIMEOUT, new Bundle());
        }
    };

    /** The library's own LE scan, running while a continuous scan or discovery is wanted. */
    private final ScanCallback leScan = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            onAdvertisement(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    /** No device answered the association with its id: message 201, expecting 102. */
    private final Runnable associationTimeoutTask = new Runnable() {
        @Override
        public void run()
        {
            Bundle data = new Bundle();
            data.putInt("EXPECTEDMESSAGE", MESSAGE_DEVICE_ASSOCIATED);
            post(MESSAGE_TIMEOUT, data);
        }
    };

    public MeshLeService(MeshService meshService)
    {
        this.meshService = meshService;
        current = this;
    }

    public static MeshLeService getCurrent()
    {
        return current;
    }

    public static void setTransport(Transport newTransport)
    {
        transport = newTransport;
    }

    /**
     * A 31-bit hash of the device UUID (the first bytes of its SHA-256), never 0.
     */
    public static int uuidToId(UUID uuid)
    {
        byte[] bytes = new byte[16];
        PacketCodec.writeLong(uuid.getMostSignificantBits(), bytes, 0, 8, false);
        PacketCodec.writeLong(uuid.getLeastSignificantBits(), bytes, 8, 8, false);
        try
        {
            int id = PacketCodec.readInt(MessageDigest.getInstance("SHA-256").digest(bytes), 0, 4, false) & 0x7FFFFFFF;
            return id == 0 ? 1 : id;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Associates the discovered device whose UUID hashes to uuidHash, giving it deviceId. Returns a
     * request id, or 0 when the device is unknown or there is no transport. Message 102 comes when
     * the device takes the id; without it in the packets' retries and timeouts, message 201.
     */
    public int sendRequest(int uuidHash, long authCode, boolean useAuth, int deviceId)
    {
        UUID deviceUuid = discoveredDevices.get(uuidHash);
        if (deviceUuid == null || transport == null)
        {
            return 0;
        }
        PacketTracker tracker = PacketTracker.getInstance();
        timeoutHandler.removeCallbacks(associationTimeoutTask);
        timeoutHandler.postDelayed(associationTimeoutTask, tracker.getDefaultTimestamp() * (tracker.getDefaultRemaining() + 1));
        transport.associate(deviceUuid, deviceId);
        return MeshDispatcher.nextRequestId();
    }

    /**
     * Asks the transport for a link; message 1 comes when it is up. Without a link by the connect
     * timeout (at once when the transport refuses or there is none), message 5 is posted.
     */
    public void connect(BluetoothDevice device)
    {
        connectedDevice = device;
        timeoutHandler.removeCallbacks(connectTimeoutTask);
        if (transport == null)
            Log.w(TAG, "No transport: cannot connect to " + device.getAddress());
        connecting.set(transport != null && transport.connect(device));
        timeoutHandler.postDelayed(connectTimeoutTask, connecting.get() ? connectTimeoutMillis : 0);
    }

    public void disconnect()
    {
        timeoutHandler.removeCallbacks(connectTimeoutTask);
        connecting.set(false);
        if (transport != null)
        {
            transport.disconnect();
        }
        String address = connectedDevice != null ? connectedDevice.getAddress() : null;
        if (address != null)
        {
            connectedDevices.remove(address);
        }
        Bundle data = new Bundle();
        data.putString("DEVICEADDRESS", address);
        post(MESSAGE_DISCONNECTED, data);
    }

    /**
     * Takes one advertisement seen by the app's scan. While discovery is on, an advert carrying the
     * mesh service data (16-bit UUID 0xFEF1) followed by a 16-byte device UUID is an unassociated
     * device, reported once as message 101.
     */
    public boolean sendToDevice(BluetoothDevice device, byte[] scanRecord, int rssi)
    {
        if (scanRecord == null)
            return false;
        int index = 0;
        while (index < scanRecord.length)
        {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length)
                break;
            int type = scanRecord[index + 1] & 0xFF;
            if (type == 0x16 && length == 19
                    && (scanRecord[index + 2] & 0xFF) == 0xF1 && (scanRecord[index + 3] & 0xFF) == 0xFE)
            {
                long msb = PacketCodec.readLong(scanRecord, index + 4, 8, false);
                long lsb = PacketCodec.readLong(scanRecord, index + 12, 8, false);
                UUID deviceUuid = new UUID(msb, lsb);
                if (discoveryEnabled && discoveredDevices.put(uuidToId(deviceUuid), deviceUuid) == null)
                {
                    Bundle data = new Bundle();
                    data.putParcelable("UUID", new ParcelUuid(deviceUuid));
                    data.putInt("RSSI", rssi);
                    post(MESSAGE_DEVICE_DISCOVERED, data);
                }
                return true;
            }
            index += length + 1;
        }
        return false;
    }

    public void setAutoConnect(boolean autoConnect)
    {
        this.autoConnect = autoConnect;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public void setScanCallback(LeScanCallback scanCallback)
    {
        this.scanCallback = scanCallback;
    }

    public void setConnectionOptions(boolean skipServices, boolean skipCharacteristics)
    {
        this.skipServices = skipServices;
        this.skipCharacteristics = skipCharacteristics;
    }

    public void setContinuousScanEnabled(boolean enabled)
    {
        continuousScan = enabled;
        updateScan();
    }

    /**
     * Turning discovery on forgets the devices reported before, so each is reported again.
     */
    public void setDeviceDiscoveryEnabled(boolean enabled)
    {
        if (enabled && !discoveryEnabled)
            discoveredDevices.clear();
        discoveryEnabled = enabled;
        updateScan();
    }

    /**
     * Starts the platform LE scan when a continuous scan or discovery is wanted and stops it when
     * neither is; nothing while Bluetooth is off.
     */
    private void updateScan()
    {
        boolean wanted = continuousScan || discoveryEnabled;
        BluetoothAdapter adapter = ((BluetoothManager) meshService.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || wanted == scanning)
            return;
        if (wanted)
            scanner.startScan(leScan);
        else
            scanner.stopScan(leScan);
        scanning = wanted;
    }

    public void setConnectTimeout(long millis)
    {
        connectTimeoutMillis = millis;
    }

    /**
     * Stores the network key derived from the passphrase under NETKEY: the last 16 bytes of
     * SHA-256(passphrase + "\0MCP"), in reverse order.
     */
    public void setNetworkKey(String passphrase)
    {
        if (passphrase == null)
        {
            MeshStorage.putBytes("NETKEY", null);
            return;
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((passphrase + '\0' + NETWORK_KEY_TOKEN).getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            System.arraycopy(digest, digest.length - 16, key, 0, 16);
            PacketCodec.encode(key);
            MeshStorage.putBytes("NETKEY", key);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "SHA-256 unavailable: " + e);
        }
    }

    public void setNetworkAddress(long networkAddress)
    {
        this.networkAddress = networkAddress;
    }

    public void setPriority(byte ttl)
    {
        this.ttl = ttl;
    }

    public void setLogging(boolean loggingEnabled)
    {
        logging = loggingEnabled;
    }

    /**
     * Sends a data-model message. Returns a request id, or 0 when it could not be sent (then
     * message 226 is posted).
     */
    int sendData(int deviceId, byte[] data, boolean acknowledged)
    {
        if (logging)
            Log.d(TAG, "send to " + deviceId + " ttl " + ttl + " bytes " + data.length);
        if (transport == null || !transport.send(deviceId, data, acknowledged))
        {
            Bundle bundle = new Bundle();
            bundle.putInt("DEVICEID", deviceId);
            post(MESSAGE_PACKET_NOT_SENT, bundle);
            return 0;
        }
        return MeshDispatcher.nextRequestId();
    }

    boolean resetDevice(int deviceId)
    {
        return transport != null && transport.reset(deviceId);
    }

    // Called by the transport.

    public void onLinkUp(BluetoothDevice device, BluetoothGatt gatt)
    {
        timeoutHandler.removeCallbacks(connectTimeoutTask);
        connecting.set(false);
        connectedDevice = device;
        connectedDevices.put(device.getAddress(), new GattLink(gatt));
        Bundle data = new Bundle();
        data.putString("DEVICEADDRESS", device.getAddress());
        post(MESSAGE_CONNECTED, data);
    }

    public void onLinkLost(String address)
    {
        connecting.set(false);
        if (address != null)
            connectedDevices.remove(address);
        Bundle data = new Bundle();
        data.putString("DEVICEADDRESS", address);
        post(MESSAGE_LINK_LOST, data);
    }

    /**
     * Each advert that the library's scan hears goes to the app's scan callback, which hands it
     * back through sendToDevice.
     */
    public void onAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if ((continuousScan || discoveryEnabled) && scanCallback != null)
            scanCallback.onLeScan(device, rssi, scanRecord);
    }

    public void onDataReceived(int sourceId, byte[] data)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("DEVICEID", sourceId);
        bundle.putByteArray("DATA", data);
        post(MESSAGE_RECEIVE_BLOCK_DATA, bundle);
    }

    public void onStreamDataReceived(int sourceId, int sequence, byte[] data)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("DEVICEID", sourceId);
        bundle.putInt("DATASQN", sequence);
        bundle.putByteArray("DATA", data);
        post(MESSAGE_RECEIVE_STREAM_DATA, bundle);
    }

    public void onStreamEnd(int sourceId, int length)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("DEVICEID", sourceId);
        bundle.putInt("DATALENGTH", length);
        post(MESSAGE_RECEIVE_STREAM_DATA_END, bundle);
    }

    public void onAssociated(int deviceId)
    {
        timeoutHandler.removeCallbacks(associationTimeoutTask);
        Bundle bundle = new Bundle();
        bundle.putInt("DEVICEID", deviceId);
        post(MESSAGE_DEVICE_ASSOCIATED, bundle);
    }

    private void post(int what, Bundle data)
    {
        if (handler == null)
            return;
        Message message = Message.obtain(handler, what);
        message.setData(data);
        message.sendToTarget();
    }
}
