/*
 * Error body that the API calls deserialize from a reply's errorBody when present; callbacks get
 * null when there is none.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ErrorResponse class for I/O operations
 * 
 */
public class ErrorResponse {
	  private Integer statusCode = null;
	  /**
	   * Starts as an empty list, so toString prints [] unless it is replaced.
	   */
	  private List<?> errors = new ArrayList<Object>();


	  @Override
	  public String toString()  {
	    StringBuilder sb = new StringBuilder();
	    sb.append("class ErrorResponse {\n");
	    
	    sb.append("  status_code: ").append(statusCode).append("\n");
	    sb.append("  errors: ").append(errors).append("\n");

	    sb.append("}\n");
	    return sb.toString();
	  }
}
