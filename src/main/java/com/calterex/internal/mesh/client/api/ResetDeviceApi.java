package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.config.ApiConfig;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResponseCallback;

import mesh.cloud.rest.client.http.core.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class ResetDeviceApi {

	/**
	 * This method resets a device
	 *
	 * @param tenantId : String	TenantId
	 * @param siteId : String	Unique identifier for a site.
	 * @param meshId : String	Unique identifier for a mesh.
	 * @param deviceId : String	Unique identifier for a device.
	 * @param csrmeshApplicationCode : String	Mesh application code.
	 * @param repeats : Integer	Number of transmits
	 * @param callback : ResponseCallback	Callback object of ResponseCallback class
	 * @return ResponseCode : int	Response Code
	 * @throws ApiException 	API exception error
	 */
	public int resetDevice(String tenantId, String siteId, String meshId, String deviceId,
			String csrmeshApplicationCode, Integer repeats, final ResponseCallback callback) throws ApiException {

		// get the api client instance
		ApiClient apiClient = ApiClient.getInstance();

		// Base path for specific end point
		String basePath = ApiConfig.getBasePath();

		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/reset_device"
				.replaceAll("\\{" + "format" + "\\}", "json");

		// Each placeholder is replaced in turn with the escaped id; a null id throws
		// NullPointerException here, before any request is sent.
		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiClient.escapeString(tenantId.toString()));

		path = path.replaceAll("\\{" + "site_id" + "\\}", apiClient.escapeString(siteId.toString()));

		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiClient.escapeString(meshId.toString()));

		path = path.replaceAll("\\{" + "device_id" + "\\}", apiClient.escapeString(deviceId.toString()));

		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		// add query params
		if (repeats != null && !"null".equals(repeats.toString()))
			queryParams.put("repeats", repeats.toString());
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);

		// Strips the braces and the "mediaType=" prefix, leaving
		// "application/vnd.csrmesh.vd07r24+json" for the Accept header.
		String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "")
				.replaceAll("\\{", "").replaceAll("\\}", "");

		headerParams.put("Accept", accept);
		accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "")
				.replaceAll("\\{", "").replaceAll("\\}", "");

		Integer responseCode = null;

		// Make api call and parse objects
		try {
			// A reset sends no request body; the result reaches the caller through the callback as
			// well as through the returned code.
			responseCode = apiClient.invokeAPI(basePath, path, "POST", queryParams, null, headerParams, accept,
					new ApiClient.Callback() {
				@Override
				public void onComplete(ApiClient.ApiResponse apiResponse) throws ApiException {

					ErrorResponse errResponse = null;
					String errObj=apiResponse.errorBody;

					// Parse error response data
					if(errObj!=null)
					{
						// The error body is parsed whenever one is present, even on 200 or 202,
						// and is passed on to the callback.
						errResponse = (ErrorResponse) ApiClient
								.deserialize(errObj, "ErrorResponse",
										ErrorResponse.class);
					}

					// 200 OK response or something else
					if (!(apiResponse.statusCode == 200 || apiResponse.statusCode == 202)) 
					{
						// Any status other than 200 or 202 reaches the callback unchanged.
						if(callback!=null)	
							callback.onResponse(apiResponse.statusCode, apiResponse.requestId, errResponse);
					}
					else
					{
						if(callback!=null)
						{
							// Success is reported as 0, not as the HTTP status, so callers test
							// for zero.
							callback.onResponse(0, apiResponse.requestId,
									errResponse);

						}
					}

				}
			});
		} catch (ApiException ex) {
			// Rethrown as is; the catch only keeps the declared exception type visible.
			throw ex;
		}

		// return response code
		return responseCode;
	}
}
