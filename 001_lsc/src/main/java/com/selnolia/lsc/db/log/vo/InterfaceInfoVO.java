/*
 * Holds one network interface's name, status, in and out counters, traffic bytes and
 * bits-per-second rates. The constructor sets every field to an empty or zero value so nothing
 * reads as null. The two bps getters round to two decimal places, while the byte getters and
 * toString give the raw stored values.
 */
package com.selnolia.lsc.db.log.vo;

import java.util.Locale;

public class InterfaceInfoVO {
	
	private String ifName       ;
	private String ifStatus     ;
	private long outCounter     ;
	private long inCounter      ;
	private double inTrafficBytes;   
	private double outTrafficBytes;  
	private double inTrafficBps ;    
	private double outTrafficBps;    
	
	/**
	 * Name, status and both counters go through their setters and the four doubles are assigned
	 * directly; either way every field ends as an empty string or zero.
	 */
	public InterfaceInfoVO() {		
		this.setIfName("");
		this.setIfStatus("");
		this.setOutCounter(0);
		this.setInCounter(0);
		
		this.inTrafficBytes = 0;
		this.outTrafficBytes = 0;
		this.inTrafficBps = 0;
		this.outTrafficBps = 0;
	}
	
	/**
	 * @return the ifName
	 */
	public String getIfName() {
		return ifName;
	}

	/**
	 * @param ifName the ifName to set
	 */
	public void setIfName(String ifName) {
		this.ifName = ifName;
	}

	/**
	 * @return the ifStatus
	 */
	public String getIfStatus() {
		return ifStatus;
	}

	/**
	 * @param ifStatus the ifStatus to set
	 */
	public void setIfStatus(String ifStatus) {
		this.ifStatus = ifStatus;
	}

	/**
	 * @return the outCounter
	 */
	public long getOutCounter() {
		return outCounter;
	}

	/**
	 * @param outCounter the outCounter to set
	 */
	public void setOutCounter(long outCounter) {
		this.outCounter = outCounter;
	}

	/**
	 * @return the inCounter
	 */
	public long getInCounter() {
		return inCounter;
	}

	/**
	 * @param inCounter the inCounter to set
	 */
	public void setInCounter(long inCounter) {
		this.inCounter = inCounter;
	}

	public double getInTrafficBps() {
		// Formats with %.2f and parses back, rounding to two decimals: 1234.5678 becomes "1234.57"
		// and then 1234.57. Locale.ROOT keeps the decimal point a period, since a comma from
		// another default locale would make parseDouble throw.
		return  Double.parseDouble(String.format(Locale.ROOT, "%.2f", inTrafficBps));
	}

	public void setInTrafficBps(double inTrafficBps) {
		this.inTrafficBps = inTrafficBps;
	}

	public double getOutTrafficBps() {
		// Same two-decimal rounding as getInTrafficBps.
		return Double.parseDouble(String.format(Locale.ROOT, "%.2f", outTrafficBps));
	}

	public void setOutTrafficBps(double outTrafficBps) {
		this.outTrafficBps = outTrafficBps;
	}
	
	public double getInTrafficBytes() {
		return inTrafficBytes;
	}
	public void setInTrafficBytes(double inTrafficBytes) {
		this.inTrafficBytes = inTrafficBytes;
	}

	public double getOutTrafficBytes() {
		return outTrafficBytes;
	}
	public void setOutTrafficBytes(double outTrafficBytes) {
		this.outTrafficBytes = outTrafficBytes;
	}
	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ifName : ")
			   .append(ifName)
			   .append(" , ifStatus : ")
			   .append(ifStatus)
			   .append(" , inCounter : ")
			   .append(inCounter)
			   .append(" , outCounter : ")
			   .append(outCounter)
			   .append(" , inTrafficBytes : ")
			   .append(inTrafficBytes)
			   .append(" , outTrafficBytes : ")
			   .append(outTrafficBytes)
			   .append(" , inTrafficBps : ")
			   .append(inTrafficBps)
			   .append(" , outTrafficBps : ")
			   .append(outTrafficBps);
		
		return builder.toString();
	}

}
