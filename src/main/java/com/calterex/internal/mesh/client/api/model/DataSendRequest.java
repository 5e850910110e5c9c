/*
 * Request body that SendDataApi.sendData posts, carrying the data octets to send to the device.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * DataSendRequest class for I/O operations
 * 
 */
public class DataSendRequest {
	/**
	 * Starts as an empty list, so toString prints [] until setDataOctets replaces it.
	 */
	private List<Integer> dataOctets = new ArrayList<Integer>();

	  /**
	   * Keeps the caller's list itself, so later changes to that list show in this request.
	   */
	  public void setDataOctets(List<Integer> dataOctets) {
		   this.dataOctets = dataOctets;
	  }
	  

	  @Override
	  public String toString()  {
	    StringBuilder sb = new StringBuilder();
	    sb.append("class DataSendRequest {\n");
	    
	    sb.append("  DataOctets: ").append(dataOctets).append("\n");


	    sb.append("}\n");
	    return sb.toString();
	  }
	
}
