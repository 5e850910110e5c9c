// Stand-in for the mesh library's cloud API exception: an unchecked failure of a cloud request.
package com.calterex.csrmesh2;

public class CloudApiException extends RuntimeException {
	public CloudApiException(String message) {
		super(message);
	}
}
