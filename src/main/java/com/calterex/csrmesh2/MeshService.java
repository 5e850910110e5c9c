/*
 * Android bound service that holds the chosen bearer, the REST values, the derived mesh id and the
 * caller's handler, and forwards most operations to a MeshLeService. onBind creates that LE
 * service and records the static instance that CloudDataSender and MeshSender reach through
 * getInstance, so those classes and every forwarding method need the service bound first. Several
 * setters work only for the BLUETOOTH bearer and throw IllegalStateException for NONE or CLOUD. It
 * also runs network service discovery and posts each resolved gateway to the handler as message
 * 510.
 */
package com.calterex.csrmesh2;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calterex.internal.mesh_le.MeshLeService;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class MeshService extends Service {
	public enum Bearer {
	    NONE,
	    BLUETOOTH,
	    CLOUD
	}

	public enum ServerComponent {
		CNC,
		CONFIG
	}

	/**
	 * Returns the instance recorded in onBind; before a bind it is null and callers fail when they
	 * dereference it.
	 */
	static MeshService getInstance() {
		return instance;
	}

	public static int uuidToId(UUID uuid) {
        return MeshLeService.uuidToId(uuid);
    }

	/**
	 * Clears the flag before stopping, so a second call does nothing instead of stopping the same
	 * listener twice.
	 */
	public void stopDiscovery() {
		if (discoveryActive) {
			discoveryActive = false;
			nsdManager.stopServiceDiscovery(discoveryListener);
		}
	}

	/**
	 * May return null once the caller's Handler is collected, since the weak reference keeps this
	 * service from holding it alive; before setHandler, handlerRef itself is null.
	 */
	Handler getHandler() {
		return handlerRef.get();
	}

	/**
	 * Every bearer, including NONE and CLOUD, falls through to the LE service.
	 */
	public int sendRequest(int deviceId, long groupId, boolean ack, int channel) {
		switch (bearer) {
		case NONE:
			// Fallthrough
		case CLOUD:
			// Fallthrough
		case BLUETOOTH:
			return meshLeService.sendRequest(deviceId, groupId, ack, channel);
		}

		return 0;
	}

	/**
	 * Collects all missing values before throwing, so one message lists them together, e.g.
	 * "|host||port|"; the mesh id is filled in by setNetworkKey.
	 */
	void checkRestParams() {
		String missingParams = "";

		if (serverComponent == null) {
			missingParams += "|ServerComponent|";
		}
		if (host == null) {
			missingParams += "|host|";
		}
		if (port == null) {
			missingParams += "|port|";
		}
		if (basePath == null) {
			missingParams += "|base path|";
		}
		if (uriScheme == null) {
			missingParams += "|uri scheme|";
		}
		if (tenantId == null) {
			missingParams += "|tenant id|";
		}
		if (siteId == null) {
			missingParams += "|site id|";
		}
		if (meshId == null) {
			missingParams += "|mesh id (generated from network key)|";
		}
		if (applicationCode == null) {
			missingParams += "|application code|";
		}

		if (missingParams.length() > 0) {
			throw new IllegalArgumentException("REST parameters ("
					+ missingParams
					+ ") not set correctly. Have you called to setRestParams method? ");
		}
	}

	public void connect(BluetoothDevice bluetoothDevice) {
		switch (bearer) {
		case NONE:
			// fallthrough
		case CLOUD:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLeService.connect(bluetoothDevice);
			break;
		}
	}

	/**
	 * Unlike connect, forwards to the LE service whatever the bearer.
	 */
	public void disconnect() {
		switch (bearer) {
		case NONE:
			// fallthrough
		case CLOUD:
			// fallthrough
		case BLUETOOTH:
			meshLeService.disconnect();
			break;
		}
	}

	public Bearer getBearer() {
		return bearer;
	}

	public String getApplicationCode() {
		return applicationCode;
	}

	public String getMeshId() {
		return meshId;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * The LE service is created once and kept across rebinds, so its settings survive; the static
	 * instance and the NSD listeners are reset on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (meshLeService == null) {
			meshLeService = new MeshLeService(this);
		}

		instance = this;
		initNsd();

		return binder;
	}

	public boolean sendToDevice(BluetoothDevice bluetoothDevice, byte[] data, int opcode) {
		switch (bearer) {
		case NONE:
			// Fallthrough
		case CLOUD:
			// Fallthrough
		case BLUETOOTH:
			return meshLeService.sendToDevice(bluetoothDevice, data, opcode);
		}

		return false;
	}

	/**
	 * Restores BLUETOOTH, the field's initial value.
	 */
	public void resetBearer() {
		this.bearer = Bearer.BLUETOOTH;
	}

	public void setAutoConnect(boolean autoConnect) {
		switch (bearer) {
		case NONE:
			// fallthrough
		case CLOUD:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLeService.setAutoConnect(autoConnect);
			break;
		}
	}

	/**
	 * The LE service gets the handler directly; the weak copy serves the cloud reply (212) and
	 * gateway (510) messages posted from here and from CloudDataSender.
	 */
	public void setHandler(Handler handler) {
		meshLeService.setHandler(handler);
		handlerRef = new WeakReference<Handler>(handler);
	}

	public void setScanCallback(LeScanCallback scanCallback) {
		switch (bearer) {
		case NONE:
			// fallthrough
		case CLOUD:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLeService.setScanCallback(scanCallback);
			break;
		}
	}

	public void setConnectionOptions(boolean skipServices, boolean skipCharacteristics) {
		switch (bearer) {
		case NONE:
			// fallthrough
		case CLOUD:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLeService.setConnectionOptions(skipServices, skipCharacteristics);
			break;
		}
	}

	/**
	 * These three setters forward without a bearer check.
	 */
	public void setContinuousScanEnabled(boolean enabled) {
		meshLeService.setContinuousScanEnabled(enabled);
	}

	public void setDeviceDiscoveryEnabled(boolean enabled) {
		meshLeService.setDeviceDiscoveryEnabled(enabled);
	}

	public void setConnectTimeout(long millis) {
		meshLeService.setConnectTimeout(millis);
	}

	/**
	 * deriveMeshId reads NETKEY from MeshStorage, so it runs after the LE service takes the key; a
	 * missing key or a failed derivation leaves meshId null, which checkRestParams then reports.
	 */
	public void setNetworkKey(String networkKey) {
		meshLeService.setNetworkKey(networkKey);
		meshId = MeshIdDeriver.deriveMeshId();
	}

	public void setNetworkAddress(long networkAddress) {
		switch (bearer) {
		case NONE:
			// Fallthrough
		case CLOUD:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLeService.setNetworkAddress(networkAddress);
			break;
		}
	}

	public void setPriority(byte priority) {
		switch (bearer) {
		case NONE:
			// Fallthrough
		case CLOUD:
			throw new IllegalStateException("Only valid for BLUETOOTH bearer");
		case BLUETOOTH:
			meshLeService.setPriority(priority);
			break;
		}
	}

	public void setLogging(boolean loggingEnabled) {
		switch (bearer) {
		case NONE:
			// Fallthrough
		case CLOUD:
		case BLUETOOTH:
			meshLeService.setLogging(loggingEnabled);
			break;
		}
	}

	/**
	 * Lets an in-process client fetch this service instance from the IBinder returned by onBind.
	 */
	public class LocalBinder extends Binder {
		public MeshService getService() {
			return MeshService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private Bearer bearer = Bearer.BLUETOOTH;
	private ServerComponent serverComponent;
	/**
	 * These are null until set; checkRestParams demands each of them, plus serverComponent, before
	 * any cloud call.
	 */
	private String host, port, basePath, uriScheme, tenantId, siteId, meshId;
	private String applicationCode = "com.calterex.csrmeshdemo2";
	private MeshLeService meshLeService;
	private static MeshService instance;

	private NsdManager nsdManager = null;
	/**
	 * Guards stopDiscovery so the listener is stopped at most once per active run.
	 */
	private boolean discoveryActive;
	private WeakReference<Handler> handlerRef;

    /**
     * Builds fresh resolve and discovery listeners but does not start discovery; each call
     * replaces the previous listeners, and stopDiscovery uses whichever is current.
     */
    public void initNsd() {
 	    Log.d("MeshService", "Restarting NSD Manager");
 	    nsdManager = (NsdManager) getApplicationContext().getSystemService(Context.NSD_SERVICE);

 	    resolveListener = new NsdManager.ResolveListener() {
 			@Override
 			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
 				Log.e("MeshService", "Resolve failed " + errorCode);
 				Log.e("MeshService", "service = " + serviceInfo);
 			}

 			@Override
 			public void onServiceResolved(NsdServiceInfo serviceInfo) {
 				Log.d("MeshService", "Resolve Succeeded. " + serviceInfo);

 				// 510: gateway discovered
 				Message message = Message.obtain(handlerRef.get(), 510);
 				Bundle calldata=new Bundle();
 				calldata.putString("GWNAME", serviceInfo.getServiceName());
 				calldata.putString("GWHOST", serviceInfo.getHost().toString());
 				calldata.putString("GWPORT", String.valueOf(serviceInfo.getPort()));
 				message.setData(calldata);
 				message.sendToTarget();
 			}
 	    };

 	    discoveryListener = new NsdManager.DiscoveryListener() {
 			@Override
 			public void onDiscoveryStopped(String serviceType) {
 				Log.d("MeshService", "Discovery stopped: " + serviceType);
 			}

 			@Override
 			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
 				Log.e("MeshService", "Discovery failed: Error code: " + errorCode );
 				nsdManager.stopServiceDiscovery(this);
 			}

 			@Override
 			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
 				Log.e("MeshService", "Discovery failed: Error code: " + errorCode );
 				nsdManager.stopServiceDiscovery(this);
 			}

			@Override
 			public void onDiscoveryStarted(String serviceType) {
 				Log.d("MeshService", "Service discovery started");
 			}

 			@Override
 			public void onServiceFound(NsdServiceInfo serviceInfo) {
 				Log.d("MeshService", "Service found: " + serviceInfo);
 				// Each found service is resolved with the shared resolve listener, whose success
 				// posts message 510.
 				nsdManager.resolveService(serviceInfo, resolveListener);
 			}

 			@Override
 			public void onServiceLost(NsdServiceInfo serviceInfo) {
 				Log.e("MeshService", "Service lost: " + serviceInfo);
 			}
 	    };
    }

	private NsdManager.DiscoveryListener discoveryListener;
	private NsdManager.ResolveListener resolveListener;
	/**
	 * Created during field initialization, so it binds to the looper of the thread that constructs
	 * the service.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * Goes through stopDiscovery, so running it after discovery has already ended does nothing.
	 */
	private Runnable stopDiscoveryTask = new Runnable() {
		@Override
		public void run() {
			stopDiscovery();
		}
	};
}
