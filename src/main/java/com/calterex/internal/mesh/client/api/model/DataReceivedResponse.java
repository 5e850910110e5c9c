/*
 * Body of a send-data reply, deserialized from a 200 reply or a 200 poll reply and passed to
 * DataReceivedCallback.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * DataReceivedResponse class for  I/O operations
 * 
 */
public class DataReceivedResponse {
	
	  private Status2 status = null;
	  /**
	   * Printed by toString under the key status_url.
	   */
	  private String statusUrl = null;
	  /**
	   * Status2 Enum
	   */
	  public enum Status2 {
	    Pending,
	    Completed
	  };

	  

	  @Override
	  public String toString()  {
	    StringBuilder sb = new StringBuilder();
	    sb.append("class DataReceivedResponse {\n");
	    
	    sb.append("  status: ").append(status).append("\n");
	    sb.append("  status_url: ").append(statusUrl).append("\n");
	    sb.append("}\n");
	    return sb.toString();
	  }
	  

}
