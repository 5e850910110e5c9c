package com.alvafen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alvafen.stubdevices.GattBridge;
import com.alvafen.stubdevices.MeshDevices;
import com.alvafen.stubdevices.NodeAir;
import com.alvafen.stubdevices.OtaPeripheral;
import com.calterex.internal.mesh_le.MeshLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Host side of the start and the tests (not app logic): the phone's Bluetooth as a user has it,
 * on and able to advertise, with the app's permissions granted as a user who allows them; and the
 * air between the phone and the mesh devices stand-in (stubs/devices).
 */
public final class Radio {

    /** How often the devices' adverts reach the phone, in ms (at once for a scan that just started). */
    private static final long ADVERT_MS = 1000;

    private final Application app;
    private GattBridge gatt;
    private long lastAdverts;
    private Set<ScanCallback> heard = new HashSet<>();

    Radio(Application app) {
        this.app = app;
    }

    /** A phone with Bluetooth LE switched on, which supports multiple advertisement; the app's permissions granted. */
    void switchOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the mesh devices stand-in, in range unless its settings say otherwise
        gatt = new GattBridge(MeshDevices.get(), this::hear);
        MeshLeService.setTransport(gatt);
    }

    /** The devices' GATT side, as the host installed it. */
    public GattBridge gatt() {
        return gatt;
    }

    /** Called each round while the app runs: the devices' adverts, about once a second and to each new scan. */
    void tick() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        Set<ScanCallback> scans = scanner == null ? Set.of() : shadowOf(scanner).getScanCallbacks();
        long now = System.nanoTime();
        if (now - lastAdverts >= TimeUnit.MILLISECONDS.toNanos(ADVERT_MS) || !heard.containsAll(scans)) {
            lastAdverts = now;
            heard = scans;
            gatt.advertise();
            nodeAir().presence();
        }
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Hands one advert, as the phone's radio heard it, to each scan that the app has running and
     * whose filters let it through (on the caller's thread, as the platform's binder thread would).
     */
    public void hear(ScanResult result) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // a copy (ScannerShadow): an app callback may start or stop a scan while the advert goes round
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean passes = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (int i = 0; !passes && i < scan.scanFilters().size(); i++) {
                passes = scan.scanFilters().get(i).matches(result);
            }
            if (passes && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    // ---- NODE mode: the app advertises mesh packets (AdvertiserShadow) and scans the devices' ones

    private static final ParcelUuid MESH_SERVICE = ParcelUuid.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    private static NodeAir nodeAir;

    /** The mesh devices' NODE radio; what they send is heard by the app's scans a moment later (main looper). */
    static NodeAir nodeAir() {
        if (nodeAir == null) {
            nodeAir = new NodeAir(MeshDevices.get(), BluetoothAdapter.getDefaultAdapter(), result ->
                    new Handler(Looper.getMainLooper()).post(() -> new Radio(RuntimeEnvironment.getApplication()).hear(result)));
        }
        return nodeAir;
    }

    /** An advert that the app put on air: its 0xFEF1 service data reaches the mesh devices. */
    static void advertised(AdvertiseData data) {
        byte[] packet = data == null ? null : data.getServiceData().get(MESH_SERVICE);
        if (packet != null) {
            nodeAir().air(packet);
        }
    }

    /** The mesh device at this Bluetooth address, as a GATT peripheral (GattShadow), or null. */
    static OtaPeripheral peripheral(String address) {
        return OtaPeripheral.at(MeshDevices.get(), address);
    }
}
