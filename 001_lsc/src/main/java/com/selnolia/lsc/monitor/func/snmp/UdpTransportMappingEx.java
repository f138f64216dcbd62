/*
 * Receives trap datagrams through the snmp4j default UDP mapping, differing only in that the
 * listen address must be passed in when it is built.
 */
package com.selnolia.lsc.monitor.func.snmp;

import java.io.IOException;

import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * UDP transport of the trap receiver, bound to the given listen address.
 */
public class UdpTransportMappingEx extends DefaultUdpTransportMapping {

	public UdpTransportMappingEx(UdpAddress udpAddress) throws IOException {
		super(udpAddress);
	}
}
