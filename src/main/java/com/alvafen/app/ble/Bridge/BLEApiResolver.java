/*
 * Wraps the platform BLE scanner to run three kinds of filtered scans: connection,
 * mesh-plus-connection and mesh. Each start method runs on a background thread after a short
 * delay, re-fetches the scanner, builds its filters on CSR_SERVICE_UUID and picks a scan mode. It
 * then registers a lazily created callback that stays stored, so the matching stop method can hand
 * the same instance to stopScan. initBle, run through init after injection, resolves the manager,
 * adapter and scanner; if no scanner is available it registers a receiver that retries once
 * Bluetooth reports on. Every scan result and failure is forwarded to the BLEAviOnCallback given
 * to setBleAviOnCallback.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BLEAviOnCallback;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.logger.AviOnLogger;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class BLEApiResolver {
	private static final String TAG = BLEApiResolver.class.getSimpleName();
	private static final ParcelUuid CSR_SERVICE_UUID = ParcelUuid.fromString("0000FEF1-0000-1000-8000-00805F9B34FB");
	/**
	 * Exposes the platform scan failure codes so receivers of onScanFail can compare against them
	 * without using ScanCallback; the last two are written as literals rather than read from
	 * ScanCallback.
	 */
	public static final int SCAN_FAILED_ALREADY_STARTED = ScanCallback.SCAN_FAILED_ALREADY_STARTED;
	public static final int SCAN_FAILED_APPLICATION_REGISTRATION_FAILED = ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED;
	public static final int SCAN_FAILED_FEATURE_UNSUPPORTED = ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED;
	public static final int SCAN_FAILED_INTERNAL_ERROR = ScanCallback.SCAN_FAILED_INTERNAL_ERROR;
	public static final int SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES = 5;
	public static final int SCAN_FAILED_SCANNING_TOO_FREQUENTLY = 6;
	static final int NO_ERROR = 0;
	/**
	 * One callback per scan kind; each stop method reads its callback from here, so the callback
	 * must outlive the scan that registered it.
	 */
	private ScanCallback connectionCallback = null;
	private ScanCallback meshConnectionCallback = null;
	private ScanCallback meshCallback = null;
	private BluetoothLeScanner mBluetoothLeScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * Becomes true only once a non-null scanner was obtained; the state receiver checks it so
	 * initBle is not re-run after a success.
	 */
	private boolean bleInitialized = false;

	private BLEAviOnCallback bleAviOnCallback;

	@Bean
	protected AviOnSession session;

	@RootContext
	protected Context context;

	/**
	 * A null system service or a null adapter surfaces as a NullPointerException, which is caught
	 * and logged. The scanner itself is null while Bluetooth is off. Either way the method falls
	 * through to registering the state receiver.
	 */
	private void initBle() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		try {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

			if (mBluetoothLeScanner != null) {
				bleInitialized = true;
			}

		} catch (NullPointerException e) {
			AviOnLogger.e(TAG, "BLE adapter not found");
		}

		if (!bleInitialized) {
			AviOnLogger.e(TAG, "BLE not initialized, register BLE receiver");
			BluetoothLeServiceAction.ON_BLUETOOTH_CONNECTION_STATE_CHANGED.register(context, mOnBluetoothConnectionStateChangeReceiver);
		}
	}
	/**
	 * Only a transition to STATE_ON matters here; it re-runs initBle when the earlier attempt
	 * found no scanner.
	 */
	private BroadcastReceiver mOnBluetoothConnectionStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_ON) {
				AviOnLogger.i(TAG, "BLE now enabled");
				if (!bleInitialized) {
					initBle();
				}
			}

		}
	};
	/**
	 * Guard used by every start and stop method: they return silently when the adapter is missing
	 * or switched off.
	 */
	private boolean isBluetoothAdapterActive() {
		return (mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled());
	}

	private boolean isLeScannnerActive() {
		return mBluetoothLeScanner != null;
	}

	/**
	 * Runs after AndroidAnnotations has injected context and session, so initBle can already use
	 * context.
	 */
	@AfterInject
	public void init(){
		initBle();
	}

	/**
	 * Must be set before any scan delivers results or failures, since every callback dereferences
	 * it without a null check.
	 */
	public void setBleAviOnCallback(BLEAviOnCallback callback){
		bleAviOnCallback = callback;
	}

	/**
	 * Start scan for CSR BLE device
	 */
	@Background(delay = 150)
	public void startConnectionScan() {
		// The 150 ms background delay means this check runs when the task executes, not when the
		// caller asked for the scan.
		if (!isBluetoothAdapterActive()) {
			return;
		}
		// Re-fetched on every start because the scanner may have been null when initBle ran, or
		// may have changed since.
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

		//Make sure the scanner is not null
		if (mBluetoothLeScanner != null) {

			List<ScanFilter> scanRecord = Lists.newArrayList();
			// Matches only devices that advertise CSR_SERVICE_UUID as a service UUID.
			scanRecord.add(new ScanFilter.Builder().setServiceUuid(CSR_SERVICE_UUID).build());

			// Credentials, when present, replace the default. getConnectionPower goes straight
			// into setScanMode, which rejects values that are not ScanSettings scan modes.
			int scanMode = ScanSettings.SCAN_MODE_BALANCED;
			if(session!=null && session.getUser()!=null && session.getUser().getCredentials() !=null){
				scanMode = session.getUser().getCredentials().getConnectionPower();
			}
			AviOnLogger.i(TAG, "connection scanMode: "+scanMode);
			ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
			if(connectionCallback == null) {
				connectionCallback = new ScanCallback(){

					@Override
					public void onScanFailed(int errorCode) {
						super.onScanFailed(errorCode);
						AviOnLogger.e(TAG, "connection onScanFailed: "+errorCode);
						bleAviOnCallback.onScanFail(errorCode);
					};

					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						// An empty array replaces a missing scan record, so the listener never
						// receives null bytes.
						byte[] scanRecord = new byte[0];
						if(result.getScanRecord() != null){
							scanRecord = result.getScanRecord().getBytes();
						}
						bleAviOnCallback.onScanResult(result.getDevice(), result.getRssi(), scanRecord, result);
					}
				};
			}
			// Starting again with the same callback while it is still scanning makes the platform
			// report SCAN_FAILED_ALREADY_STARTED through onScanFailed.
			mBluetoothLeScanner.startScan(scanRecord,scanSettings,connectionCallback);

		} else {
			AviOnLogger.e(TAG, "Failed BLE scanner initialization");
		}

	}
	/**
	 * Same flow as startConnectionScan, but the platform treats the two filters as alternatives. A
	 * device is reported if it advertises the UUID or carries service data under it.
	 */
	@Background(delay = 150)
	public void startMeshConnectableScan() {
		if (!isBluetoothAdapterActive()) {
			return;
		}
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

		//Make sure the scanner is not null
		if (mBluetoothLeScanner != null) {


			List<ScanFilter> scanRecord = Lists.newArrayList();

			scanRecord.add(new ScanFilter.Builder().setServiceUuid(CSR_SERVICE_UUID).build());
			// With a zero mask no data bits are compared, so this filter keys on the presence of
			// service data for the UUID rather than on its content.
			scanRecord.add(new ScanFilter.Builder().setServiceData(CSR_SERVICE_UUID, new byte[]{0x0}, new byte[]{0x00}).build());

			// Mode chain: LOW_POWER, raised to BALANCED for a small network, then replaced by the
			// credentials' connection power if the user has credentials. For example, a small
			// network with no credentials scans in BALANCED.
			int scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
			if(session.isSmallNetwork()) {
				scanMode = ScanSettings.SCAN_MODE_BALANCED;
			}
			if(session!=null && session.getUser()!=null && session.getUser().getCredentials() !=null){
				scanMode = session.getUser().getCredentials().getConnectionPower();
			}
			AviOnLogger.i(TAG, "mesh & connection scanMode: "+scanMode);
			ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();

			// Created once and reused, so stopMeshConnectionScan passes the same instance that
			// startScan registered.
			if (meshConnectionCallback == null)
			meshConnectionCallback = new ScanCallback() {

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					AviOnLogger.e(TAG, "mesh & connection onScanFailed: "+errorCode);
					bleAviOnCallback.onScanFail(errorCode);
				};

				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					byte[] scanRecord = new byte[0];
					if(result.getScanRecord() != null){
						scanRecord = result.getScanRecord().getBytes();
					}
					bleAviOnCallback.onScanResult(result.getDevice(), result.getRssi(), scanRecord, result);
				}
			};

			mBluetoothLeScanner.startScan(scanRecord,scanSettings,meshConnectionCallback);
		} else {
			AviOnLogger.e(TAG, "Failed BLE scanner initialization");
		}

	}
	/**
	 * Start scan for CSR BLE device
	 */
	@Background(id = "startMeshScan", delay = 250)
	public void startMeshScan() {

		// The id on this task lets stopMeshScan cancel a run still waiting out its 250 ms delay,
		// so a quick stop is not followed by a late start.
		if (!isBluetoothAdapterActive()) {
			return;
		}
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

		//Make sure the scanner is not null
		if (mBluetoothLeScanner != null) {

			List<ScanFilter> scanRecord = Lists.newArrayList();
			// Mesh-only filter: it needs service data under CSR_SERVICE_UUID, and an advertised
			// UUID alone does not match.
			scanRecord.add(new ScanFilter.Builder().setServiceData(CSR_SERVICE_UUID, new byte[]{0x0}, new byte[]{0x00}).build());

			// LOW_LATENCY by default, unlike the other two scans, unless credentials supply a
			// mode.
			int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
			if(session!=null && session.getUser()!=null && session.getUser().getCredentials() !=null){
				scanMode = session.getUser().getCredentials().getConnectionPower();
			}
			AviOnLogger.i(TAG, "mesh scanMode: "+scanMode);
			ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();

			if (meshCallback == null)
			meshCallback = new ScanCallback() {
				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					AviOnLogger.e(TAG, "mesh onScanFailed: "+errorCode);
					bleAviOnCallback.onScanFail(errorCode);
				};

				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					byte[] scanRecord = new byte[0];
					if(result.getScanRecord() != null){
						scanRecord = result.getScanRecord().getBytes();
					}
					bleAviOnCallback.onScanResult(result.getDevice(), result.getRssi(), scanRecord, result);
				}
			};

			mBluetoothLeScanner.startScan(scanRecord,scanSettings, meshCallback);

		} else {
			AviOnLogger.e(TAG, "Failed BLE scanner initialization");
		}
	}


	@Background
	public void stopConnectionScan() {
		if (!isBluetoothAdapterActive()) {
			return;
		}
		if (!isLeScannnerActive()) {
			return;
		}
		AviOnLogger.d(TAG, "stopConnectionScan");

		try {
			AviOnLogger.i(TAG, "stopping connection Scan");
			// Any exception from stopScan is logged and swallowed, so the background task ends
			// without propagating it.
			mBluetoothLeScanner.stopScan(connectionCallback);
		} catch (Exception e) {
			AviOnLogger.e(TAG, "stopping connection Scan error");
			e.printStackTrace();
		}
	}
	@Background
	public void stopMeshConnectionScan() {
		if (!isBluetoothAdapterActive()) {
			return;
		}
		if (!isLeScannnerActive()) {
			return;
		}
		AviOnLogger.d(TAG, "stopMeshConnectionScan");

		try {
			AviOnLogger.i(TAG, "stopping mesh & connection Scan");
			// A callback that was never created is logged here instead of being passed to
			// stopScan.
			if(meshConnectionCallback != null) {
				mBluetoothLeScanner.stopScan(meshConnectionCallback);
			}else{
				AviOnLogger.e(TAG, "stopping mesh & connection meshConnectionCallback NULL" );
			}
		} catch (Exception e) {
			AviOnLogger.e(TAG, "stopping mesh & connection Scan error");
			e.printStackTrace();
		}
	}
	@Background
	public void stopMeshScan() {
		// Cancels queued startMeshScan tasks before the adapter checks, so a pending start is
		// dropped even when the adapter is off. Passing false leaves an already running task
		// uninterrupted.
		BackgroundExecutor.cancelAll("startMeshScan", false);
		if (!isBluetoothAdapterActive()) {
			return;
		}
		if (!isLeScannnerActive()) {
			return;
		}
		AviOnLogger.d(TAG, "stopMeshScan");

		try {
			AviOnLogger.i(TAG, "stopping mesh Scan");
			mBluetoothLeScanner.stopScan(meshCallback);
		} catch (Exception e) {
			AviOnLogger.e(TAG, "stopping mesh Scan error");
			e.printStackTrace();

		}

	}
}
