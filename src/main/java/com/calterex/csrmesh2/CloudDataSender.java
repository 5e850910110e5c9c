/*
 * Sends a byte payload to one mesh device over whichever bearer MeshService reports: over
 * BLUETOOTH it delegates to LeDataSender, and over CLOUD it builds a REST request through one
 * shared SendDataApi using the tenant, site, mesh and application values held by MeshService.
 * Cloud replies arrive asynchronously and are posted to the service's handler as message 212. The
 * REST values must be complete before a cloud send, because checkRestParams throws otherwise.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.SendDataApi;
import com.calterex.internal.mesh.client.api.model.DataReceivedCallback;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponse;
import com.calterex.internal.mesh.client.api.model.DataSendRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResponseCallback;
import com.calterex.internal.mesh_le.LeDataSender;

import java.util.ArrayList;
import java.util.List;

public class CloudDataSender {
	static public int sendData(final int deviceId, final byte[] data, boolean ack) {
		int retValue;

		switch (MeshService.getInstance().getBearer()) {
		case NONE:
			throw new IllegalStateException("No bearer selected.");
		case CLOUD:
			MeshService.getInstance().checkRestParams();

			DataSendRequest request = new DataSendRequest();
			List<Integer> dataOctets = new ArrayList<Integer>();
			for (int i = 0; i < data.length; ++i) {
				// Masks each signed byte to its unsigned value, so byte -1 (0xFF) becomes 255 and
				// 0x7F stays 127.
				dataOctets.add(Integer.valueOf(data[i] & 0xFF));
			}

            request.setDataOctets(dataOctets);

			try {
				// The returned int becomes this method's result; an ApiException is rethrown as
				// CloudApiException carrying only its message.
				retValue = cloudApi.sendData(
						MeshService.getInstance().getTenantId(),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.format("%d", deviceId),
						MeshService.getInstance().getApplicationCode(),
						1,
						1,
						ack,
						request,
						new ResponseCallback() {
							@Override
							public void onResponse(int id, int responseCode, ErrorResponse errorResponse) {
								// Not used. Handled by DataReceivedCallback
							}
						},
						new DataReceivedCallback() {
							@Override
							public void onDataReceived(DataReceivedResponse dataResponse,
									int responseCode, int meshRequestId, ErrorResponse errorResponse) {

								// Only a non-null response is posted; the bundle carries the
								// captured device id, the mesh request id and the bytes first
								// passed to sendData, and getHandler must return a live handler
								// here.
								if (dataResponse != null) {
									// 212: data received
									Message message = MeshService.getInstance().getHandler().obtainMessage(212);
									Bundle calldata=new Bundle();
									calldata.putInt("DEVICEID", deviceId);
									calldata.putInt("MESHREQUESTID", meshRequestId);
									calldata.putByteArray("DATA", data);
									message.setData(calldata);
									message.sendToTarget();
								}
							}
						});
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
			break;
		case BLUETOOTH:
			retValue = LeDataSender.sendData(deviceId, data, ack);
			break;
		default:
			throw new IllegalStateException("No bearer selected.");
		}

		return retValue;
	}

	/**
	 * Copied from LeDataSender once, when this class initializes, so later changes there are not
	 * seen here.
	 */
	public static int protocolVersion = LeDataSender.protocolVersion;

	private final static SendDataApi cloudApi = new SendDataApi();
}
