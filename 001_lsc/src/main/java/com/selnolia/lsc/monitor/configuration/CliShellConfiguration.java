/*
 * Collection settings identical to the base except for the protocol, preset to CLI.
 */
package com.selnolia.lsc.monitor.configuration;

public class CliShellConfiguration extends CollectionConfiguration {

	public CliShellConfiguration() {
		setProtocol("CLI");
	}
}
