/*
 * The code argument is 0 for HTTP 200 or 202, else the status.
 */
package com.calterex.internal.mesh.client.api.model;

public interface ResponseCallback {
	
	public void onResponse(int resposeCode,int statusCode,ErrorResponse errResponse);

}
