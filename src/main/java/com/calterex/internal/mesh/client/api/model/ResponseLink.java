/*
 * Holds the status URL from a 202 send-data reply, which SendDataApi passes to StatusPoller to
 * fetch the final data.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *ResponseLink class for I/O operations
 * 
 */
public class ResponseLink {
	
	/**
	 * The JsonProperty on the getter names this status_url in JSON.
	 */
	private String statusUrl = null;

	  /**
	   * Get statusUrl
	   * @return statusUrl
	   **/
	  @JsonProperty("status_url")
	  public String getStatusUrl() {
	    return statusUrl;
	  }

	  
	  @Override
	  public String toString()  {
	    StringBuilder sb = new StringBuilder();
	    sb.append("class ResponseLink {\n");
	    
	    sb.append("  status_url: ").append(statusUrl).append("\n");
	    sb.append("}\n");
	    return sb.toString();
	  }
}
