/*
 * Checked exception carrying a fixed message that a device name is already registered.
 */
package com.selnolia.lsc.db.grpdev.service;

public class DuplicateDeviceNameException extends Exception {

	private static final long	serialVersionUID	= 1L;

	public DuplicateDeviceNameException() {
		super("Device name is already registered.");
	}
}
