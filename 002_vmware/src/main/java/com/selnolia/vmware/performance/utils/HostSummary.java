/*
 * Host-bound QueryPerfBase with no behavior of its own: the constructor hands server, host name
 * and credentials to the base class, so all its state and the listed faults come from that
 * constructor.
 */
package com.selnolia.vmware.performance.utils;

import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class HostSummary extends QueryPerfBase {

	public HostSummary(String serverName, 
						String hostName,
						String userName,
						String password) throws KeyManagementException,
												NoSuchAlgorithmException,
												RuntimeFaultFaultMsg,
												InvalidLocaleFaultMsg,
												InvalidLoginFaultMsg,
												InvalidPropertyFaultMsg {
		super(serverName, hostName, userName, password);														
	}
}
