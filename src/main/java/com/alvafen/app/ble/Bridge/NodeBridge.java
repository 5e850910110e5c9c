/*
 * Keeps one BLE mesh connection for the node path, with scanning and connecting driven by two
 * entry points. startScan only acts when the adapter is on, the app is in the foreground, the
 * session is authenticated, no bridge is connected and location permission is granted. It then
 * starts a connectable mesh scan once, restarts its stopwatches and calls connect. connect runs on
 * the "BLE_CONNECTION" serial queue and goes straight to onConnected once a device is nearby,
 * swapping in a sniffer scan for large networks. stopScan shares the "startConnectionScan" queue
 * with startScan, reports how long the scan ran and resets isScanning.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.radar.ScanRadarEvent;
import com.alvafen.util.PermissionsHelper;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class NodeBridge extends BLEBridge {

    private static final String TAG = "NodeBridge";

    /**
     * On success this posts the retry message and restarts connectedStopwatch. A failed gateway
     * initialize, or no candidate at all, ends in another connect call, which is queued on the
     * serial executor rather than run inline.
     */
    private void initializeConnection() {
        Optional<BluetoothLeDeviceSelector.BLEDevice> device = deviceSelector.getBestBridge();
        if (device.isPresent()) {
            BluetoothLeDeviceSelector.BLEDevice bleDevice = device.get();
            String message = "Try to connect: " + bleDevice.device.getAddress() + " retry: " + bleDevice.retryCounter;
            AviOnLogger.d(TAG, message);
            if (getMeshGateway().initialize(bleDevice.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(message));
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                connect();
            }

        } else {
            AviOnLogger.i(TAG, "No bridge available");
            // When no bridge is found, the CSR workaround runs before the retry is queued.
            bleIssuesSolver.fixCSRConnectionBug();
            connect();
        }
    }

    @Override
    @Background(serial = "BLE_CONNECTION")
    public void connect() {
        AviOnLogger.d(TAG, "connect()");
        // Each of these conditions must hold; if any one fails the call only logs and returns.
        if (session.isAuthenticated() && session.isReady() && !isBridgeConnecting() && !isBridgeConnected() && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (!isBridgeConnected() && someDeviceNearby) {
                // Small networks keep the connection scan running. Large networks stop it first
                // and start the sniffer scan right after onConnected is queued.
                if (session.isSmallNetwork()) {
                    AviOnLogger.d(TAG, "small network");
                    onConnected();
                } else { //got large network
                    AviOnLogger.d(TAG, "large network");
                    bleApiResolver.stopMeshConnectionScan();
                    onConnected();
                    bleApiResolverForSniffer.startMeshScan();
                }
            } else {
                AviOnLogger.d(TAG, "isBridgeConnected(): " + isBridgeConnected() + " someDeviceNearby: " + someDeviceNearby);
            }

        } else {
            AviOnLogger.d(TAG, "Connection not available");
        }
    }

    @Override
    @Background
    public void onConnected() {
        // The base bookkeeping runs first. Exceptions from the cleanup below are only logged, so
        // they never reach the executor's uncaught handler.
        super.onConnected();
        try {
            cancelConnectionTimeOut();
            sendConnectionEventAndStopStopWatch();
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        }
    }

    @Override
    @Background(serial = "startConnectionScan")
    public void startScan() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AviOnLogger.i(TAG, "start Scan: BLE adapter is OFF");
            // With the adapter off the state is forced to DISCONNECTED and nothing else in this
            // method runs.
            changeConnectionState(ConnectionState.DISCONNECTED);
            return;
        }
        AviOnLogger.i(TAG, "start connection Scan (NODE) | isBG: " + (AviOnApplication.getInstance().isOnBackground()) + " auth: " + session.isAuthenticated() + " connected: " + isBridgeConnected());
        if (!AviOnApplication.getInstance().isOnBackground() && session.isAuthenticated() && !isBridgeConnected()) {
            // Any state other than CONNECTED, CONNECTING or DISCONNECTED is reset to DISCONNECTED
            // before scanning.
            if (!ConnectionState.CONNECTED.equals(getConnectionState()) && !ConnectionState.CONNECTING.equals(getConnectionState())) {
                if (!ConnectionState.DISCONNECTED.equals(getConnectionState())) {
                    changeConnectionState(ConnectionState.DISCONNECTED);
                }
            }

            if (PermissionsHelper.isLocationPermissionGranted(aviOnApplication)) {

                AviOnLogger.i(TAG, "startConnectionScan - scan running: " + isScanning + " Conn. state: " + getConnectionState());
                // The isScanning guard keeps a second startScan from restarting the scan and all
                // three stopwatches while one is already running.
                if (!isScanning) {
                    scanStopwatch.reset();
                    scanStopwatch.start();
                    AviOnLogger.i(TAG, "START connection LE SCAN (NODE)");
                    eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
                    bleApiResolver.startMeshConnectableScan();
                    isScanning = true;
                    connectedStopwatch.reset();
                    connectedStopwatch.start();
                    meshFilterStopwatch.reset();
                    meshFilterStopwatch.start();
                }
                // connect is called even when a scan was already running, so each startScan call
                // also retries the connection.
                connect();
            } else {
                AviOnLogger.i(TAG, "startConnectionScan - cancelled because it requires Location permission");
            }

        }
    }

    @Override
    @Background(serial = "startConnectionScan")
    public void stopScan() {
        try {
            // The body only runs when a scan is active, so calling stopScan twice reports the
            // duration once.
            if (isScanning) {
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    // Both elapsed milliseconds and the selector's device count are sent as
                    // strings. For example, a 3200 ms scan that saw 4 devices tracks "3200" and
                    // "4".
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)), String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP Node LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

                // Both branches stop the connection scan. Large networks also stop the sniffer
                // scan that connect started for them.
                if (session.isSmallNetwork()) {
                    bleApiResolver.stopMeshConnectionScan();
                } else {
                    bleApiResolver.stopMeshConnectionScan();
                    bleApiResolverForSniffer.stopMeshScan();
                }
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // The finally block clears isScanning and cancels the timeout even when stopping
            // throws, so the next startScan can begin a fresh scan.
            isScanning = false;
            cancelConnectionTimeOut();
        }
    }
}
