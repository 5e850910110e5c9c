/*
 * Delivers the parsed data; the code is 0 on success, else the HTTP status.
 */
package com.calterex.internal.mesh.client.api.model;

public interface DataReceivedCallback {

	void onDataReceived(DataReceivedResponse dataResp,int pollresponseCode,int statusCode,ErrorResponse errResponse);
}
