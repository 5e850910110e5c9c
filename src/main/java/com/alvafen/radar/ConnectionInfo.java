/*
 * Records one connection session as a start time plus an ordered list of bridge attempts, one of
 * which is marked current. Callers start each attempt with initBridgeAttempt, which appends a
 * fresh attempt whose result defaults to fail. They then fill that attempt through the outer
 * setters, which all write to the current attempt. Because the list holds the same object, those
 * writes also show in the list. reset starts a new session time and an empty list but keeps the
 * current attempt.
 */
package com.alvafen.radar;

import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class ConnectionInfo {
	private Date timestamp = DateUtils.get().now();
	private List<BridgeAttempt> bridgeAttempts = Lists.newArrayList();
	/**
	 * Starts as an attempt that is not in bridgeAttempts, so setters called before the first
	 * initBridgeAttempt change an attempt that the list, and so any report built from it, never
	 * contains.
	 */
	private BridgeAttempt currentBridgeAttempt = new BridgeAttempt();
	
	public class BridgeAttempt {
		private Date timestamp = DateUtils.get().now();
		private String macAddress;
		private String rssi;
		private String result;
		private long csrTime;
		private long avionTime;
		
		public long getAvionTime() {
			return avionTime;
		}
		public long getCsrTime() {
			return csrTime;
		}
		public String getMacAddress() {
			return macAddress;
		}
		public String getResult() {
			return result;
		}
		public String getRssi() {
			return rssi;
		}
		public Date getTimestamp() {
			return timestamp;
		}
		public void setAvionTime(long avionTime) {
			this.avionTime = avionTime;
		}
		public void setCsrTime(long csrTime) {
			this.csrTime = csrTime;
		}
		public void setMacAddress(String macAddress) {
			this.macAddress = macAddress;
		}
		public void setResult(String result) {
			this.result = result;
		}
		public void setRssi(String rssi) {
			this.rssi = rssi;
		}
		public void setTimestamp(Date timestamp) {
			this.timestamp = timestamp;
		}
	}
	
	/**
	 * Field initializers run first; reset then sets the timestamp and the list again.
	 */
	public ConnectionInfo() {
		reset();
	}
	
	public List<BridgeAttempt> getBridgeAttempts() {
		return bridgeAttempts;
	}
	public BridgeAttempt getCurrentBridgeAttempt() {
		return currentBridgeAttempt;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	
	public void initBridgeAttempt() {
		currentBridgeAttempt = new BridgeAttempt();
		currentBridgeAttempt.setTimestamp(DateUtils.get().now());
		// Each attempt counts as failed until setResult records another outcome.
		currentBridgeAttempt.setResult(ConnectionRadarEvent.RESULT_FAIL);
		bridgeAttempts.add(currentBridgeAttempt);
	}
	
	public void reset() {
		timestamp = DateUtils.get().now();
		// currentBridgeAttempt is left as it is, so after a reset the setters keep writing to an
		// attempt that is not in the new list until initBridgeAttempt is called.
		bridgeAttempts = Lists.newArrayList();
	}
	
	public void setAvionTime(long avionTime) {
		currentBridgeAttempt.setAvionTime(avionTime);
	}
	public void setCsrTime(long csrTime) {
		currentBridgeAttempt.setCsrTime(csrTime);
	}
	public void setMacAddress(String macAddress) {
		currentBridgeAttempt.setMacAddress(macAddress);
	}
	public void setResult(String result) {
		// Creates and lists a new attempt when there is no current one; the other setters have no
		// such check and need currentBridgeAttempt to be non-null.
		if (currentBridgeAttempt == null) {
			initBridgeAttempt();
		}
		currentBridgeAttempt.setResult(result);
	}
	public void setRssi(String rssi) {
		currentBridgeAttempt.setRssi(rssi);
	}
}
