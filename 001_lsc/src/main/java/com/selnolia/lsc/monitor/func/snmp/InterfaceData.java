/*
 * Holds one network interface's name, status, raw in and out counters, and the traffic deltas and
 * rates derived from them, plus a collection id and registration time. It computes nothing itself.
 */
package com.selnolia.lsc.monitor.func.snmp;

public class InterfaceData {

	/**
	 * Stays null until set, and regTime stays zero; the constructor resets only the interface
	 * fields.
	 */
	private Integer collectId = null;
	private long regTime = 0;
	private String ifName;
	private String ifStatus;
	private long outCounter;
	private long inCounter;
	private long inTrafficDelta;
	private long outTrafficDelta;
	private long inTrafficBps;
	private long outTrafficBps;
	
	// constructor
	public InterfaceData() {
		// Strings start empty and all counters and traffic values at zero, so the getters and
		// toString see no null here unless a setter passes one.
		setIfName("");
		setIfStatus("");
		setOutCounter(0);
		setInCounter(0);
		inTrafficDelta = 0;
		outTrafficDelta = 0;
		inTrafficBps = 0;
		outTrafficBps = 0;
	}
	
	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer c) {
		collectId = c;
	}
	
	public long getRegTime() {
		return regTime;
	}

	public void setRegTime(long regTime) {
		this.regTime = regTime;
	}
	
	public String getIfName() {
		return ifName;
	}

	public void setIfName(String ifName) {
		this.ifName = ifName;
	}

	public String getIfStatus() {
		return ifStatus;
	}

	public void setIfStatus(String ifStatus) {
		this.ifStatus = ifStatus;
	}

	public long getOutCounter() {
		return outCounter;
	}

	public void setOutCounter(long outCounter) {
		this.outCounter = outCounter;
	}

	public long getInCounter() {
		return inCounter;
	}

	public void setInCounter(long inCounter) {
		this.inCounter = inCounter;
	}

	public long getInTrafficBps() {
		return inTrafficBps;
	}

	public void setInTrafficBps(long inTrafficBps) {
		this.inTrafficBps = inTrafficBps;
	}

	public long getOutTrafficBps() {
		return outTrafficBps;
	}

	public void setOutTrafficBps(long outTrafficBps) {
		this.outTrafficBps = outTrafficBps;
	}
	
	/**
	 * Delta values are stored as long and widened to double on read.
	 */
	public double getInTrafficDelta() {
		return inTrafficDelta;
	}

	/**
	 * Stores into the in-traffic delta field, not the rate field.
	 */
	public void setInTrafficDelta(long inTrafficBps) {
		this.inTrafficDelta = inTrafficBps;
	}

	public double getOutTrafficDelta() {
		return outTrafficDelta;
	}

	public void setOutTrafficDelta(long outTrafficBps) {
		this.outTrafficDelta = outTrafficBps;
	}
	
	@Override
	public String toString() {
		
		// Leaves out collectId and regTime.
		return "ifName : " + ifName + " , ifStatus : " + ifStatus + " , inCounter : " + inCounter + " , outCounter : " + outCounter + " , inTrafficDelta : " + inTrafficDelta + " , outTrafficDelta : " + outTrafficDelta + " , inTrafficBps : " + inTrafficBps + " , outTrafficBps : " + outTrafficBps;
	}
}
