/*
 * Collection settings whose constructor presets the protocol to CLI.
 */
package com.selnolia.lsc.monitor.configuration;

public class CliConfiguration extends CollectionConfiguration {

	public CliConfiguration() {
		setProtocol("CLI");
	}
}
