// Stand-in for the mesh library's Bluetooth Smart service: a GATT client over android.bluetooth that runs one read, write or subscription at a time and reports to the caller's handlers.
package com.calterex.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class BtSmartService extends Service {

	/**
	 * The services and characteristics of the OTA update. The update's own ones share one private
	 * base; the others are the Bluetooth standard ones.
	 */
	public enum BtSmartUuid {
		OTAU_APPLICATION_SERVICE(0x1016),
		OTAU_BOOTLOADER_SERVICE(0x1010),
		OTAU_APPLICATION_READCSKEY(0x1017),
		OTAU_APPLICATION_READCSBLOCK(0x1018),
		OTAU_CSR_OTA_VERSION(0x1011),
		OTAU_BOOTLOADER_SOFTWARE_VERSION(0x1019),
		OTAU_CURRENT_APP(0x1013),
		OTAU_DATA_TRANSFER(0x1014),
		OTAU_TRANSFER_CONTROL(0x1015),
		OTAU_VERSION(0x1012),
		DEVICE_INFORMATION_SERVICE(0x180A, true),
		SOFTWARE_REVISION(0x2A28, true),
		GATT_SERVICE(0x1801, true),
		SERVICE_CHANGED(0x2A05, true);

		private static final String PRIVATE_BASE = "0000%04x-0000-1000-8000-0000b7a5ad00";
		private static final String STANDARD_BASE = "0000%04x-0000-1000-8000-00805f9b34fb";

		private final UUID uuid;

		BtSmartUuid(int shortId) {
			this(shortId, false);
		}

		BtSmartUuid(int shortId, boolean standard) {
			uuid = UUID.fromString(String.format(standard ? STANDARD_BASE : PRIVATE_BASE, shortId));
		}

		public UUID getUuid() {
			return uuid;
		}
	}

	public class LocalBinder extends Binder {
		public BtSmartService getService() {
			return BtSmartService.this;
		}
	}

	// Messages to the connection handler.
	public static final int MESSAGE_CONNECTED = 2;
	public static final int MESSAGE_DISCONNECTED = 3;
	public static final int MESSAGE_DEVICE_BONDING = 16;
	public static final int MESSAGE_DEVICE_BONDED = 17;
	public static final int MESSAGE_DEVICE_BONDNONE = 18;
	// Messages to a request's handler.
	public static final int MESSAGE_CHARACTERISTIC_VALUE = 4;
	public static final int MESSAGE_REQUEST_FAILED = 5;
	public static final int MESSAGE_WRITE_COMPLETE = 11;

	private static final String TAG = "BtSmartService";
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private enum RequestType { READ, WRITE, NOTIFY, INDICATE }

	private static final class Request {
		final RequestType type;
		final int id;
		final UUID service;
		final UUID characteristic;
		final byte[] value;
		final Handler handler;

		Request(RequestType type, int id, UUID service, UUID characteristic, byte[] value, Handler handler) {
			this.type = type;
			this.id = id;
			this.service = service;
			this.characteristic = characteristic;
			this.value = value;
			this.handler = handler;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Queue<Request> requests = new ArrayDeque<Request>();
	/** Subscribed characteristics: where their notifications go, and under which request id. */
	private final Map<UUID, Request> subscriptions = new HashMap<UUID, Request>();
	private Request current;
	private BluetoothGatt gatt;
	private BluetoothDevice device;
	private Handler connectionHandler;
	private boolean refreshOnConnect;
	private boolean refreshPending;
	private boolean bondReceiverRegistered;

	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice bonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null || bonded == null || !device.getAddress().equals(bonded.getAddress())) {
				return;
			}
			switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
				case BluetoothDevice.BOND_BONDING:
					post(connectionHandler, MESSAGE_DEVICE_BONDING, new Bundle());
					break;
				case BluetoothDevice.BOND_BONDED:
					post(connectionHandler, MESSAGE_DEVICE_BONDED, new Bundle());
					break;
				case BluetoothDevice.BOND_NONE:
					post(connectionHandler, MESSAGE_DEVICE_BONDNONE, new Bundle());
					break;
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				changed.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (BtSmartService.this) {
					failAll();
					subscriptions.clear();
					if (gatt == changed) {
						gatt = null;
					}
				}
				changed.close();
				Bundle data = new Bundle();
				data.putString("ADDRESS", changed.getDevice().getAddress());
				post(connectionHandler, MESSAGE_DISCONNECTED, data);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt discovered, int status) {
			List<ParcelUuid> services = new ArrayList<ParcelUuid>();
			List<ParcelUuid> characteristics = new ArrayList<ParcelUuid>();
			for (BluetoothGattService service : discovered.getServices()) {
				services.add(new ParcelUuid(service.getUuid()));
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					characteristics.add(new ParcelUuid(characteristic.getUuid()));
				}
			}
			Bundle data = new Bundle();
			data.putParcelableArray("SERVUUID_ARRAY", services.toArray(new ParcelUuid[0]));
			data.putParcelableArray("CHARAUUID_ARRAY", characteristics.toArray(new ParcelUuid[0]));
			data.putBoolean("REFRESH_ATTRIBUTE", refreshOnConnect);
			data.putBoolean("REFRESH_ATTRIBUTE_DONE", refreshPending);
			refreshOnConnect = false;
			refreshPending = false;
			post(connectionHandler, MESSAGE_CONNECTED, data);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt read, BluetoothGattCharacteristic characteristic, int status) {
			Request done = finishCurrent();
			if (done != null) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					postValue(done, characteristic.getValue());
				} else {
					postFailure(done);
				}
			}
			next();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
			Request done = finishCurrent();
			if (done != null) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					post(done.handler, MESSAGE_WRITE_COMPLETE, requestData(done));
				} else {
					postFailure(done);
				}
			}
			next();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt written, BluetoothGattDescriptor descriptor, int status) {
			Request done = finishCurrent();
			if (done != null) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					synchronized (BtSmartService.this) {
						subscriptions.put(done.characteristic, done);
					}
				} else {
					postFailure(done);
				}
			}
			next();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic) {
			Request subscription;
			synchronized (BtSmartService.this) {
				subscription = subscriptions.get(characteristic.getUuid());
			}
			if (subscription != null) {
				postValue(subscription, characteristic.getValue());
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		disconnect();
		if (bondReceiverRegistered) {
			unregisterReceiver(bondReceiver);
			bondReceiverRegistered = false;
		}
		super.onDestroy();
	}

	/**
	 * Connects to the device and discovers its services. With refreshAttribute, the first report
	 * (message 2) says so, and the caller is expected to ask refreshAttribute().
	 */
	public synchronized void connectAsClient(BluetoothDevice device, Handler connectionHandler, boolean refreshAttribute) {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		failAll();
		subscriptions.clear();
		this.device = device;
		this.connectionHandler = connectionHandler;
		this.refreshOnConnect = refreshAttribute;
		this.refreshPending = false;
		if (!bondReceiverRegistered) {
			registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
			bondReceiverRegistered = true;
		}
		gatt = device.connectGatt(this, false, gattCallback);
		if (gatt == null) {
			post(connectionHandler, MESSAGE_DISCONNECTED, new Bundle());
		}
	}

	public synchronized void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * Drops the cached attributes of the device and discovers them again; the next report carries
	 * REFRESH_ATTRIBUTE_DONE.
	 */
	public synchronized void refreshAttribute() {
		if (gatt == null) {
			return;
		}
		try {
			Method refresh = gatt.getClass().getMethod("refresh");
			refresh.invoke(gatt);
		} catch (Exception e) {
			Log.w(TAG, "Attribute cache not refreshed: " + e);
		}
		refreshPending = true;
		gatt.discoverServices();
	}

	public boolean isBonded() {
		return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public void requestCharacteristicValue(int requestId, UUID service, UUID characteristic, Handler handler) {
		enqueue(new Request(RequestType.READ, requestId, service, characteristic, null, handler));
	}

	public void requestCharacteristicNotification(int requestId, UUID service, UUID characteristic, Handler handler) {
		enqueue(new Request(RequestType.NOTIFY, requestId, service, characteristic, null, handler));
	}

	public void requestCharacteristicIndication(int requestId, UUID service, UUID characteristic, Handler handler) {
		enqueue(new Request(RequestType.INDICATE, requestId, service, characteristic, null, handler));
	}

	public void writeCharacteristicValue(int requestId, byte[] value, UUID service, UUID characteristic, Handler handler) {
		enqueue(new Request(RequestType.WRITE, requestId, service, characteristic, value, handler));
	}

	private synchronized void enqueue(Request request) {
		requests.add(request);
		if (current == null) {
			next();
		}
	}

	/**
	 * Starts the next queued request; one that cannot start fails at once.
	 */
	private synchronized void next() {
		while (current == null && !requests.isEmpty()) {
			Request request = requests.poll();
			if (start(request)) {
				current = request;
			} else {
				postFailure(request);
			}
		}
	}

	private boolean start(Request request) {
		if (gatt == null) {
			return false;
		}
		BluetoothGattService service = gatt.getService(request.service);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(request.characteristic);
		if (characteristic == null) {
			return false;
		}
		switch (request.type) {
			case READ:
				return gatt.readCharacteristic(characteristic);
			case WRITE:
				characteristic.setValue(request.value);
				return gatt.writeCharacteristic(characteristic);
			default:
				BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				if (config == null || !gatt.setCharacteristicNotification(characteristic, true)) {
					return false;
				}
				config.setValue(request.type == RequestType.NOTIFY
						? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				return gatt.writeDescriptor(config);
		}
	}

	private synchronized Request finishCurrent() {
		Request done = current;
		current = null;
		return done;
	}

	private void failAll() {
		if (current != null) {
			postFailure(current);
			current = null;
		}
		while (!requests.isEmpty()) {
			postFailure(requests.poll());
		}
	}

	private static Bundle requestData(Request request) {
		Bundle data = new Bundle();
		data.putInt("CLIENTREQUESTID", request.id);
		return data;
	}

	private static void postValue(Request request, byte[] value) {
		Bundle data = requestData(request);
		data.putByteArray("CVALUE", value);
		post(request.handler, MESSAGE_CHARACTERISTIC_VALUE, data);
	}

	private static void postFailure(Request request) {
		post(request.handler, MESSAGE_REQUEST_FAILED, requestData(request));
	}

	private static void post(Handler handler, int what, Bundle data) {
		if (handler == null) {
			return;
		}
		Message message = Message.obtain(handler, what);
		message.setData(data);
		message.sendToTarget();
	}
}
