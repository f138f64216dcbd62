/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message, while the generated fault also carries a RuntimeFault as its fault
	 * info.
	 */
	public RuntimeFaultFaultMsg(String message) {
		super(message);
	}
}
