/*
 * Drives the scan-then-connect loop for the mesh bridge. startScan starts the LE scan when allowed
 * and calls connect, which checks session, adapter and state before initializeConnection asks the
 * shared device selector for a candidate and initializes the mesh gateway with it. A failed
 * initialize or a missing candidate schedules connectWithDelay, which tries connect again a second
 * later. onConnected stops scanning, starts listening and closes the connection stopwatch, while
 * startScan and stopScan share the isScanning flag and scanStopwatch.
 */
package com.alvafen.app.ble.Bridge;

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
public class CustomBridge
        extends BLEBridge {

    /**
     * Delay in milliseconds before connectWithDelay retries; the generated subclass uses the same
     * 1000.
     */
    private static final int CONNECTION_DELAY = 1000;

    private final static String TAG = CustomBridge.class.getSimpleName();

    private void initializeConnection() {
        // getBestBridge also stores the candidate as the selector's bestBridge, so this call moves
        // the selector's state forward.
        Optional<BluetoothLeDeviceSelector.BLEDevice> bridgeCandidate = deviceSelector.getBestBridge();
        if (bridgeCandidate.isPresent()) {
            stopScan();
            BluetoothLeDeviceSelector.BLEDevice device = bridgeCandidate.get();
            String msg = "Try to connect: " + device.device.getAddress() + " retry: " + device.retryCounter;
            AviOnLogger.d(TAG, msg);
            if (getMeshGateway().initialize(device.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(msg));
                // Restarts the stopwatch so it times this attempt alone.
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                connectWithDelay();
            }
        } else {
            // An absent candidate has already cleared the selector's retry data, so the delayed
            // retry can offer the same devices again.
            AviOnLogger.i(TAG, "No bridge available");
            stopScan();
            bleIssuesSolver.fixCSRConnectionBug();
            connectWithDelay();
        }
    }

    @Override
    @Background(serial = "BLE_CONNECTION")
    public void connect() {
        AviOnLogger.d(TAG, "connect() isBridgeConnected() " + isBridgeConnected() + " avoidRestart: " + avoidRestart);
        if (session.isAuthenticated() && session.isReady() && !isBridgeConnecting() && !isBridgeConnected() && mBluetoothAdapter != null && !avoidRestart) {
            if (deviceSelector.hasAnyAvailableDevice()) {
                AviOnLogger.d(TAG, "has available devices");
                AviOnLogger.d(TAG, "ConnectionState: " + getConnectionState());
                if (isAbleToConnect()) {
                    if (!aviOnApplication.isInOTAUMode()) {
                        initializeConnection();
                    }
                }
            } else {
                AviOnLogger.d(TAG, "No available devices");
            }
        } else {
            AviOnLogger.d(TAG, "Connection not available");
        }
    }

    /**
     * connect is called through the instance, so in the generated subclass it is queued on the
     * BLE_CONNECTION serial rather than run inline.
     */
    @Background(delay = CONNECTION_DELAY)
    protected void connectWithDelay() {
        AviOnLogger.d(TAG, "connectWithDelay()");
        connect();
    }

    @Background
    @Override
    public void onConnected() {
        // Any exception after the superclass call is logged rather than propagated.
        super.onConnected();
        try {
            cancelConnectionTimeOut();
            if (mBluetoothAdapter != null) {
                stopScan();
            }
            listen(true);
            sendConnectionEventAndStopStopWatch();

        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        }
    }

    @Background(serial = "startConnectionScan")
    @Override
    public void startScan() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            AviOnLogger.i(TAG, "start Scan");
            if (!AviOnApplication.getInstance().isOnBackground() && session.isAuthenticated() && !isBridgeConnected() && !avoidRestart) {
                // A state other than CONNECTED or CONNECTING is set to DISCONNECTED before
                // scanning starts.
                if (!ConnectionState.CONNECTED.equals(getConnectionState()) && !ConnectionState.CONNECTING.equals(getConnectionState())) {
                    if (!ConnectionState.DISCONNECTED.equals(getConnectionState())) {
                        changeConnectionState(ConnectionState.DISCONNECTED);
                    }
                }
                if (PermissionsHelper.isLocationPermissionGranted(aviOnApplication)) {
                    AviOnLogger.i(TAG, "startConnectionScan - scan running: " + isScanning + " Conn. state: " + getConnectionState());
                    // isScanning keeps the platform scan from being started twice, while connect
                    // is tried on every call.
                    if (!isScanning) {
                        isScanning = true;
                        AviOnLogger.i(TAG, "START Custom LE SCAN");
                        bleApiResolver.startConnectionScan();
                        eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
                        scanStopwatch.reset();
                        scanStopwatch.start();
                    }
                    connect();
                } else {
                    AviOnLogger.i(TAG, "startConnectionScan - cancelled because it requires Location permission");
                }
            }
        } else {
            AviOnLogger.i(TAG, "start Scan: BLE adapter is OFF");
            // With the adapter off or missing, the state is forced to DISCONNECTED.
            changeConnectionState(ConnectionState.DISCONNECTED);
        }
    }

    @Background
    @Override
    public void stopScan() {
        try {
            if (isScanning) {
                // Scan duration and device count are reported only if the stopwatch was still
                // running.
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)),
                            String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP Custom LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                bleApiResolver.stopConnectionScan();
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // The finally block clears isScanning and cancels the connection timeout even when
            // stopping throws, so a later startScan can start a new scan.
            isScanning = false;
            cancelConnectionTimeOut();
        }
    }
}
