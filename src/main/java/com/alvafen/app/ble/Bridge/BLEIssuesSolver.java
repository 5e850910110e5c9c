/*
 * Counts failed bridge connections and escalates. After repeated failures it power-cycles the
 * Bluetooth adapter, then reports the phone as unable to connect, and after that keeps recording
 * occasional non-fatal reports to Crashlytics. It also reaches into MeshLeService's static state
 * through reflection, either clearing its locked GATT and connecting flag or dropping entries from
 * its connected-device map. It can also force a refresh of a device's GATT service cache. The
 * receiver registered in afterInject completes a power cycle by re-enabling the adapter once
 * turnOffBLE has switched it off. The counters live in one app-wide instance and are reset through
 * setCSRBridge.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alvafen.app.ble.AviOnBluetoothCallback;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UnableToConnectEvent;
import com.alvafen.event.EventManager;
import com.calterex.internal.mesh_le.MeshLeService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class BLEIssuesSolver {
	private static String TAG = BLEIssuesSolver.class.getSimpleName(); //BLE Issues Solver

	/**
	 * Chosen once from Build.MANUFACTURER in the constructor; any manufacturer not matched in
	 * initLogic gets OTHER.
	 */
	private enum LogicType{
		SAMSUNG,
		OTHER
	}

	private LogicType logicType;

	@RootContext
	protected Context context;

	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Set by turnOffBLE when disable() accepted the request, and consumed by the receiver so only
	 * this self-initiated off is followed by enable().
	 */
	private boolean reenableAfterOff = false;

	/**
	 * Failures counted before a power cycle; reset to 0 after each cycle and to -1 by
	 * setCSRBridge.
	 */
	private int failsCount = 0;
	/**
	 * Escalation stage. Below maxBLEPowerCycle, failures are counted; at maxBLEPowerCycle the next
	 * failure reports once; above it, only failsCountAfterPowerCycle grows.
	 */
	private int blePowerCycleCount = 0;
	private static int maxBLEPowerCycle = 1;
	private EventManager eventManager = new EventManager();
	private String mCSRBridge;
	/**
	 * Runs before injection, so initLogic can use only static build information, not context.
	 */
	public BLEIssuesSolver() {
		super();
		initLogic();
	}

	private void initLogic() {
		switch (Build.MANUFACTURER.toLowerCase()) {
			case "samsung":
				logicType = LogicType.SAMSUNG;
				AviOnLogger.i(TAG, "LOGIC SAMSUNG");
				break;

			default:
				logicType = LogicType.OTHER;
				AviOnLogger.i(TAG, "LOGIC OTHER");
				break;
		}
	}

	/**
	 * Without a BluetoothManager the adapter stays null and the state receiver is never
	 * registered.
	 */
	@AfterInject
	protected void afterInject() {
		// Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBtAdapter = mBluetoothManager.getAdapter();

			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(mReceiver, filter);
		}
		AviOnLogger.d(TAG, "adapter enable " + (mBtAdapter != null && mBtAdapter.isEnabled() ? "Y" : "N"));
	}

	private void logBLEPowerCycle() {
		FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Unable to connect after 3 tries"));
	}

	private void logMaxBLEPowerCycle() {
		FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Max power cycle retries reached"));
		// Moves blePowerCycleCount past maxBLEPowerCycle, so this report and the
		// UnableToConnectEvent happen once per escalation.
		blePowerCycleCount++;
		notifyUnableToConnect();
	}

	private int failsCountAfterPowerCycle = 0;
	private void logNeedRestartPhone() {
		AviOnLogger.i(TAG, "Phone keep failing to connect after max power cycle reached retry number "+failsCountAfterPowerCycle);
		FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Phone keep failing to connect after max power cycle reached"));
	}

	/**********************************************
	 * Clean CSR bridge methods
	 *********************************************/
	public static boolean refreshDeviceCache(BluetoothGatt gatt){
		// Calls BluetoothGatt's non-public refresh() by reflection and returns its result; any
		// failure, including the method being absent, yields false.
		try {
			AviOnLogger.i(TAG, "refreshDeviceCache");
			Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
			if (refresh != null) {
				boolean refreshed = ((Boolean) refresh.invoke(gatt, new Object[0])).booleanValue();
				AviOnLogger.i(TAG, "refreshDeviceCache invoked:"+refreshed);
				return refreshed;
			}
		}
		catch (Exception e)
		{
			AviOnLogger.e(TAG, "An exception occured while refreshing device: " + e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/**********************************************
	 * END Clean CSR bridge methods
	 *********************************************/


	/**
	 * -------------
	 * CSR BLE Util
	 */

	/**
	 * this solve a bug on CSR lib
	 */
	protected void fixCSRConnectionBug() {

		// Reads MeshLeService's static lockedGatt wrapper and its gatt field, then disconnects and
		// closes that connection and nulls both references. It then sets the static connecting
		// flag to false, so the service no longer sees a connection in progress.
		AviOnLogger.i(TAG, "fixCSRConnectionBug");

		try {
			Field fieldLockGatt = MeshLeService.class.getDeclaredField("lockedGatt");
			Field fieldLockFlags = MeshLeService.class.getDeclaredField("connecting");

			//Disconnect and close only if there is one connection opened
			if (fieldLockGatt != null) {
				Class<?> lockGattRefStubWrapperClass = fieldLockGatt.getType();
				Field gattStubFieldLock = lockGattRefStubWrapperClass.getDeclaredField("gatt");


				fieldLockGatt.setAccessible(true);
				gattStubFieldLock.setAccessible(true);
				// Passing null to get reads lockedGatt as a static field.
				Object gattObjStubWrapper = fieldLockGatt.get(null);


				if (gattObjStubWrapper != null) {
					BluetoothGatt bluetoothGatt = (BluetoothGatt) gattStubFieldLock.get(gattObjStubWrapper);
					if (bluetoothGatt != null) {
						String gattAddressMac = bluetoothGatt.getDevice().getAddress();
						bluetoothGatt.disconnect();
						bluetoothGatt.close();

						gattStubFieldLock.set(gattObjStubWrapper, null);
						fieldLockGatt.set(null, null);

						AviOnLogger.i(TAG, "Cancelled connection to " + gattAddressMac);

					}
				}


			}
			if (fieldLockFlags != null) {
				fieldLockFlags.setAccessible(true);
				AtomicBoolean lockFlagObj = (AtomicBoolean) fieldLockFlags.get(null);
				//Set it to false to make sure device is available
				lockFlagObj.set(false);
			}
		} catch (Exception e) {
			AviOnLogger.e(TAG, "Unable to force close on CSR Bluetooth Gatt: " + e);
		} finally {
			// Counted in finally, so every call advances the escalation whether or not the
			// reflection succeeded.
			incrementFailCount();
		}
	}

	public void fixCSRDisconnect(String deviceAddress){
		AviOnLogger.i(TAG, "fixCSRDisconnect");
		try {
			// connectedDevices is a static map from MAC address to an object whose gatt field
			// holds that device's connection.
			Field connectedDevicesField = MeshLeService.class.getDeclaredField("connectedDevices");
			if (connectedDevicesField != null) {
				connectedDevicesField.setAccessible(true);
				Object gattObjStubWrapper = connectedDevicesField.get(null);
				if(gattObjStubWrapper != null) {
					ConcurrentSkipListMap<String, Object> devicesConnected;
					devicesConnected = (ConcurrentSkipListMap<String, Object>) gattObjStubWrapper;
					if(devicesConnected.keySet().size() > 0) {
						// Removing while iterating is allowed because ConcurrentSkipListMap key
						// views are weakly consistent and never throw
						// ConcurrentModificationException. Example: bridge A, deviceAddress B,
						// keys A, B and C. B and C are removed and disconnected while A stays;
						// with deviceAddress A, all three go. With no bridge set, every entry
						// goes.
						for (String mac : devicesConnected.keySet()) {
							// Keep the bridge connection unless it is the device being disconnected
							if (!mac.equals(mCSRBridge) || mac.equals(deviceAddress)) {
								Object MeshConnectedDevice = devicesConnected.get(mac);
								Field gattField = MeshConnectedDevice.getClass().getDeclaredField("gatt");
								gattField.setAccessible(true);
								BluetoothGatt gatt = (BluetoothGatt) gattField.get(MeshConnectedDevice);
								devicesConnected.remove(mac);
								if (gatt != null)
									gatt.disconnect();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			AviOnLogger.e(TAG, "Unable to clean connect devices list on CSR Lib: " + e);
		}
	}

	/**
	 * END CSR BLE Util
	 */

	public void incrementFailCount() {
		// Trace from a fresh start: calls 1 to 4 raise failsCount to 4. The fourth call exceeds 3
		// and power-cycles, making blePowerCycleCount 1. Call 5 then hits the equality branch and
		// reports once. From call 6 on, only failsCountAfterPowerCycle grows.
		if (blePowerCycleCount < maxBLEPowerCycle) {
			failsCount++;
			//Already 3 failed Connection attempt
			if (failsCount > 3) {
				logBLEPowerCycle();
				turnOffBLE();
				blePowerCycleCount++;
				failsCount = 0;
			}
		} else if(blePowerCycleCount == maxBLEPowerCycle){
			logMaxBLEPowerCycle();
		} else {
			failsCountAfterPowerCycle++;
			//Phone not recognizing the CSR Bridge after BLE Power Cycle
			if(failsCountAfterPowerCycle%5 == 0){
				logNeedRestartPhone();
			}
		}
	}

	protected void notifyUnableToConnect() {
		eventManager.post(new UnableToConnectEvent());
	}

	/**
	 *
	 * refreshBLEDeviceCache - connect to a BLE device that doesn't have a android dynamic service cache
     */
	public void refreshBLEDeviceCache(BluetoothDevice device) {
		AviOnLogger.i(TAG, "refreshBLEDeviceCache");
		// Connects with autoConnect false only to obtain a BluetoothGatt. The refresh is issued
		// right after connectGatt returns, without waiting for a connection callback, and the GATT
		// is closed straight away.
		BluetoothGatt gatt = device.connectGatt(context, false, new AviOnBluetoothCallback());
		if (gatt != null) {
			refreshDeviceCache(gatt);
			gatt.disconnect();
			gatt.close();
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						AviOnLogger.i(BLEIssuesSolver.TAG, "BLE STATE OFF");
						// The flag is cleared before enable(), so any later switch-off leaves
						// Bluetooth off.
						if (reenableAfterOff && mBtAdapter != null) {
							reenableAfterOff = false;
							mBtAdapter.enable();
						}
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						AviOnLogger.i(BLEIssuesSolver.TAG, "BLE STATE TURNING OFF");
						break;
					case BluetoothAdapter.STATE_ON:
						AviOnLogger.i(BLEIssuesSolver.TAG, "BLE STATE ON");
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						AviOnLogger.i(BLEIssuesSolver.TAG, "BLE STATE TURNING ON");
						break;
					default:
						break;
				}

			}
		}
	};

	/**
	 * A non-null bridge restarts the escalation. With failsCount at -1 the first failure brings it
	 * to 0, so five failures, not four, are needed before the next power cycle.
	 */
	public void setCSRBridge(String csrBridge) {
		mCSRBridge = csrBridge;
		if(csrBridge!=null) {
			failsCount = -1;
			blePowerCycleCount = 0;
		}
	}

	@UiThread
	protected void turnOffBLE() {
		AviOnLogger.i(TAG, "turnOffBLE");
		// Turns the adapter off; the state receiver turns it back on once it reports off.
		reenableAfterOff = mBtAdapter.disable();
	}
}
