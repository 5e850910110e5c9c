/*
 * Runs a scan-and-connect loop for the Samsung path. startScan starts a connection scan once and
 * schedules a 6000 ms timeout; on timeout the scan stops and restarts 500 ms later. connect runs
 * 500 ms after being called on the "BLE_CONNECTION" queue: with no known devices it scans again,
 * otherwise initializeConnection stops the scan and initializes the gateway with the best bridge,
 * falling back to a delayed rescan. stopScan cancels the pending timeout by its id, and
 * avoidRestart blocks both connect and startScan.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.radar.ScanRadarEvent;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class SamsungBridge extends BLEBridge {

    private static final String TAG = "SamsungBridge";
    /**
     * Names the pending timeout task so that stopScan can cancel it.
     */
    private static final String BLE_SCAN_TIMEOUT = "BLE_SCAN_TIMEOUT";
    private static final int START_CONNECTION_DELAY = 500;
    private static final int SCAN_DELAY = 500;
    private static final int SCAN_TIMEOUT = 6000;

    private void initializeConnection() {
        Optional<BluetoothLeDeviceSelector.BLEDevice> device = deviceSelector.getBestBridge();
        if (device.isPresent()) {
            // Scanning is stopped before the gateway is initialized with the chosen device.
            stopScan();
            BluetoothLeDeviceSelector.BLEDevice bleDevice = device.get();
            String message = "Try to connect: " + bleDevice.device.getAddress() + " retry: " + bleDevice.retryCounter;
            AviOnLogger.d(TAG, message);
            if (getMeshGateway().initialize(bleDevice.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(message));
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                // If initialize fails, the loop goes back to scanning after SCAN_DELAY instead of
                // retrying connect at once.
                startScanWithDelay();
            }

        } else {
            AviOnLogger.i(TAG, "No bridge available");
            // With no best bridge, the scan stops, the CSR workaround runs and a new scan starts
            // after SCAN_DELAY.
            stopScan();
            bleIssuesSolver.fixCSRConnectionBug();
            startScanWithDelay();
        }
    }

    @Override
    @Background(delay = START_CONNECTION_DELAY, serial = "BLE_CONNECTION")
    public void connect() {
        AviOnLogger.d(TAG, "connect() isBridgeConnected() " + isBridgeConnected() + " avoidRestart: " + avoidRestart);
        // This checks avoidRestart and that the adapter exists, but does not check that it is
        // enabled; startScan covers the disabled case.
        if (session.isAuthenticated() && session.isReady() && !isBridgeConnecting() && !isBridgeConnected() && mBluetoothAdapter != null && !avoidRestart) {
            if (deviceSelector.hasAnyAvailableDevice()) {
                AviOnLogger.d(TAG, "has available devices");
                AviOnLogger.d(TAG, "ConnectionState: " + getConnectionState());
                // If the bridge can't connect now, or the app is in OTAU mode, this call does
                // nothing more and schedules no retry.
                if (isAbleToConnect()) {
                    if (!aviOnApplication.isInOTAUMode()) {
                        initializeConnection();
                    }
                }
            } else {
                AviOnLogger.d(TAG, "No available devices");
                // When no device is known yet, this scans to find one instead of trying to
                // connect.
                startScan();
            }
        } else {
            AviOnLogger.d(TAG, "Connection not available");
        }

    }


    @Override
    @Background
    public void onConnected() {
        super.onConnected();
        try {
            cancelConnectionTimeOut();
            // Listening is turned on after the connection timeout is cancelled and before the
            // connection event is sent.
            listen(true);
            sendConnectionEventAndStopStopWatch();
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        }

    }


    /**
     * Fires 6000 ms after being scheduled unless stopScan cancels it by BLE_SCAN_TIMEOUT. A scan
     * that never connects therefore repeats about every 6.5 s: it times out at 6000 ms and
     * restarts after another 500 ms.
     */
    @Background(delay = SCAN_TIMEOUT, id = BLE_SCAN_TIMEOUT)
    protected void scheduleScanTimeout() {
        AviOnLogger.i(TAG, "Scan timeout");
        stopScan();
        startScanWithDelay();
    }

    @Override
    @Background(serial = "startscan")
    public void startScan() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AviOnLogger.i(TAG, "start Scan: BLE adapter is OFF");
            changeConnectionState(ConnectionState.DISCONNECTED);
            return;
        }

        // Returns early when a bridge is connected or connecting, before anything is logged.
        if (isBridgeConnected() || isBridgeConnecting()) {
            return;
        }

        AviOnLogger.i(TAG, "start Scan");

        if (!AviOnApplication.getInstance().isOnBackground() && session.isAuthenticated() && !isBridgeConnected() && !avoidRestart) {

            if (!ConnectionState.CONNECTED.equals(getConnectionState()) && !ConnectionState.CONNECTING.equals(getConnectionState())) {
                if (!ConnectionState.DISCONNECTED.equals(getConnectionState())) {
                    changeConnectionState(ConnectionState.DISCONNECTED);
                }
            }
            AviOnLogger.i(TAG, "startConnectionScan - scan running: " + isScanning + " Conn. state: " + getConnectionState());
            // isScanning is set before the scan starts, so a second call on the "startscan" queue
            // skips the start. Unlike NodeBridge, this startScan never calls connect.
            if (!isScanning) {
                isScanning = true;
                scanStopwatch.reset();
                scanStopwatch.start();
                AviOnLogger.i(TAG, "START Samsung LE SCAN");
                eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
                bleApiResolver.startConnectionScan();
                // A timeout is scheduled each time a scan actually starts.
                scheduleScanTimeout();
            }
        }
    }

    @Background(delay = SCAN_DELAY)
    protected void startScanWithDelay() {
        AviOnLogger.i(TAG, "startScanWithDelay");
        startScan();
    }

    @Override
    @Background
    public void stopScan() {
        try {
            // Nothing is stopped, reported or cancelled unless a scan is marked active.
            if (isScanning) {
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)), String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP Samsung LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                bleApiResolver.stopConnectionScan();
                AviOnLogger.i(TAG, "cancelled scan timeout");
                // Passing false removes a pending timeout without interrupting one that is already
                // running.
                BackgroundExecutor.cancelAll(BLE_SCAN_TIMEOUT, false);
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // isScanning is cleared even when stopping throws, so a later startScan can start
            // again.
            isScanning = false;
        }

    }

}
