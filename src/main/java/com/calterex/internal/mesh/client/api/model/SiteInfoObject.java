/*
 * Pairs a mesh id with a list of gateway UUIDs; its only behaviour is toString, which prints both
 * under snake_case keys.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * SiteInfoObject class for I/O operations
 * 
 */
public class SiteInfoObject {
	
	private String meshId = null;
	/**
	 * Starts as an empty list, so toString prints [] rather than null.
	 */
	private List<String> gatewaysUuid = new ArrayList<String>();

	  
	  @Override
	  public String toString()  {
	    StringBuilder sb = new StringBuilder();
	    sb.append("class SiteInfoObject {\n");
	    
	    sb.append("  mesh_id: ").append(meshId).append("\n");
	    sb.append("  gateways_uuid: ").append(gatewaysUuid).append("\n");
	    sb.append("}\n");
	    return sb.toString();
	  }
}
