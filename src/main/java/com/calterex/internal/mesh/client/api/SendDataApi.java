package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.config.ApiConfig;
import com.calterex.internal.mesh.client.api.model.DataReceivedCallback;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponse;
import com.calterex.internal.mesh.client.api.model.DataSendRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResponseCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;

import mesh.cloud.rest.client.http.core.ApiClient;
import mesh.cloud.rest.client.http.core.StatusPoller;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends data octets to a device. The outcome of the POST goes to ResponseCallback and any returned
 * data goes to DataReceivedCallback.
 */
public class SendDataApi {

	/** 
	 * This method sends data to the device
	 *
	 * @param tenantId : String Tenant identifier
	 * @param siteId : String Unique identifier for a site.
	 * @param meshId : String Unique identifier for a mesh.
	 * @param deviceId : String Unique identifier for a device.
	 * @param csrmeshApplicationCode : String Mesh application code.
	 * @param multiple : Integer Flag if multiple responses requested for this request. 
	 * @param repeats : Integer Number of transmits
	 * @param ack : Boolean Optional ack flag.
	 * @param dataSendRequest : DataSendRequest	DataSendRequest type obj that contains data octets {0,0,0,......}
	 * @param callback : ResponseCallback	Callback object of ResponseCallback class
	 * @param dataReceivedCallback : DataReceivedCallback	Callback object of DataReceivedCallback class
	 * @return ResponseCode : int Response Code
	 * @throws ApiException		API Exception error 
	 */
	public int sendData(String tenantId, String siteId, String meshId,
			String deviceId, String csrmeshApplicationCode, Integer multiple, Integer repeats, Boolean ack,
			DataSendRequest dataSendRequest, final ResponseCallback callback,
			final DataReceivedCallback dataReceivedCallback) throws ApiException {

		// get the api client instance
		final ApiClient apiClient = ApiClient.getInstance();

		// Base path for specific end point
		final String basePath = ApiConfig.getBasePath();

		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/data/messages/send_data"
				.replaceAll("\\{" + "format" + "\\}", "json");

		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiClient.escapeString(tenantId.toString()));

		path = path.replaceAll("\\{" + "site_id" + "\\}", apiClient.escapeString(siteId.toString()));

		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiClient.escapeString(meshId.toString()));

		path = path.replaceAll("\\{" + "device_id" + "\\}", apiClient.escapeString(deviceId.toString()));

		Map<String, String> queryParams = new HashMap<String, String>();
		// Declared final because the poll started from the callback reuses these headers.
		final Map<String, String> headerParams = new HashMap<String, String>();

		// add query params
		if (multiple != null && !"null".equals(multiple.toString()))
			queryParams.put("multiple", multiple.toString());
		if (repeats != null && !"null".equals(repeats.toString()))
			queryParams.put("repeats", repeats.toString());
		if (ack != null && !"null".equals(ack.toString()))
			queryParams.put("ack", ack.toString());

		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);

		headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "")
				.replaceAll("\\{", "").replaceAll("\\}", ""));
		// Same media type string as the Accept header. It is kept in a final local so the poller
		// can use it.
		final String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "")
				.replaceAll("\\{", "").replaceAll("\\}", "");

		// hasAck is set only when ack was given. ackTrue is set only when ack is true, so
		// ack=false gives hasAck with no ackTrue.
		final boolean hasAck;
		final boolean ackTrue;

		if (queryParams.get("ack") != null) {
			hasAck = true;

			if (queryParams.get("ack").equals("true")) {
				ackTrue = true;
			} else {
				ackTrue = false;
			}
		} else {
			hasAck = false;
			ackTrue = false;
		}

		// Any value above 0 counts as multiple. For example, 0 or null gives false. The flag is
		// passed to the poller.
		final Boolean isMultiple = (multiple!=null) && multiple.intValue() > 0;
		Integer responseCode = null;

		// Make api call and parse objects
		try {
			responseCode = apiClient.invokeAPI(basePath, path, "POST", queryParams, dataSendRequest, headerParams, accept,
					new ApiClient.Callback() {
				@Override
				public void onComplete(final ApiClient.ApiResponse apiResponse) throws ApiException {

					ErrorResponse errResponse = null;
					String errObj=apiResponse.errorBody;
					// Parse error response data
					if(errObj!=null)
					{
						errResponse = (ErrorResponse) ApiClient.deserialize(errObj, "ErrorResponse",
								ErrorResponse.class);
					}

					// 200 OK response or something else
					if (!(apiResponse.statusCode == 200 || apiResponse.statusCode == 202)) 
					{
						// On failure only ResponseCallback fires, with the status and parsed
						// error. DataReceivedCallback is not called.
						if(callback!=null)	
							callback.onResponse(apiResponse.statusCode, apiResponse.requestId, errResponse);
					}
					else if (hasAck && !ackTrue)
					{
						// response code is 200 or 202
						if(callback!=null)
						{
							// With ack explicitly false, a 200 or 202 is reported as 0. The body
							// is neither read nor polled.
							callback.onResponse(0, apiResponse.requestId,
									errResponse);
						}
					}
					else if(apiResponse.statusCode==202) // data is polled from the returned status link
					{
						// On 202, success is reported first. The body is then read as a
						// ResponseLink and its status URL is polled for the data.
						if(callback!=null)
						{
							callback.onResponse(0, apiResponse.requestId,
									errResponse);
						}
						try {
							ResponseLink rspLink = (ResponseLink) ApiClient.deserialize(apiResponse.body,
									"", ResponseLink.class);
							// The first response's error is kept in a final local so every poll
							// result carries it.
							final ErrorResponse linkErrResponse = errResponse;
							StatusPoller.getInstance()
							.pollStatus(apiClient, basePath, accept,
									headerParams, isMultiple, rspLink,
									apiResponse.requestId,
									new ApiClient.Callback() 
									{
								@Override
								public void onComplete(
										ApiClient.ApiResponse pollResponse) throws ApiException 
										{
									// A poll returning 200 yields parsed data and code 0. Any
									// other status yields null data with that status.
									if(pollResponse.statusCode==200)
									{
										try 
										{
											DataReceivedResponse dataReceivedResponse = (DataReceivedResponse) ApiClient
													.deserialize(pollResponse.body, "",DataReceivedResponse.class);

											if(dataReceivedCallback!=null)
											{	
												dataReceivedCallback
												.onDataReceived(dataReceivedResponse,
														0,
														pollResponse.requestId,
														linkErrResponse);
											}

										} catch (ApiException e1) {
											throw e1;
										}
									}
									else
									{
										if(dataReceivedCallback!=null)
										{
											dataReceivedCallback
											.onDataReceived(null,
													pollResponse.statusCode, 
													pollResponse.requestId,
													linkErrResponse);

										}

									}


										}
									});

						} catch (ApiException ex) {
							throw ex;
						}

					}
					else if (apiResponse.statusCode == 200)
					{
						try {

							// On a direct 200 the data comes in the body without polling.
							// ResponseCallback is not called on this path.
							DataReceivedResponse dataReceivedResponse = (DataReceivedResponse) ApiClient
									.deserialize(apiResponse.body, "",DataReceivedResponse.class);

							if(dataReceivedCallback!=null)
							{	
								dataReceivedCallback
								.onDataReceived(dataReceivedResponse,
										0,apiResponse.requestId,
										errResponse);
							}

						} catch (ApiException ex) {
							throw ex;
						}
					}
				}
			});
		} catch (ApiException ex) {
			// The ApiException is rethrown unchanged and reaches callers, which wrap it.
			throw sneakyThrow(ex);
		}

		// return response code
		return responseCode;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates. The return type only lets
		// callers write "throw".
		throw (T) thrown;
	}

}
