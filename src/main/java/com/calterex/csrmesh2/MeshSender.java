/*
 * Sends a numeric command over the bearer selected in MeshService: over CLOUD it issues a
 * reset-device REST call with the command as a decimal string, over BLUETOOTH it hands it to
 * CommandSender, and NONE throws. The cloud response callback discards its result, so a cloud call
 * signals failure only through a thrown ApiException, which is rewrapped as CloudApiException.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.ResetDeviceApi;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResponseCallback;
import com.calterex.internal.mesh_le.CommandSender;

public class MeshSender {
	public enum DeviceInfoField {
		UUID_LOW,
		UUID_HIGH,
		MODEL_LOW,
		MODEL_HIGH,
		VID_PID_VERSION,
		APPEARANCE,
		LAST_ETAG
	}

	public static void sendCommand(int command) {
		switch (MeshService.getInstance().getBearer()) {
		case NONE:
			throw new IllegalStateException("No bearer selected.");
		case CLOUD:
			// Throws IllegalArgumentException listing every missing REST value before any request
			// is built.
			MeshService.getInstance().checkRestParams();

			try {
				cloudClient.resetDevice(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.format("%d", command),
						MeshService.getInstance().getApplicationCode(),
						1,
						new ResponseCallback() {

							// Dummy error handler
							@Override
							public void onResponse(int id, int responseCode,
									ErrorResponse errorResponse) {
								// Not used
							}
						});
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
			break;
		case BLUETOOTH:
			CommandSender.sendCommand(command);
			break;
		}
	}

	private final static ResetDeviceApi cloudClient = new ResetDeviceApi();
}
