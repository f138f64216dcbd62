/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** Product name, API type and version of the server. */
public class AboutInfo {

	protected String fullName;
	protected String apiType;
	protected String version;

	/**
	 * The vim25 class has no such constructor; it is built empty and filled by setters.
	 */
	public AboutInfo(String fullName, String apiType, String version) {
		this.fullName = fullName;
		this.apiType = apiType;
		this.version = version;
	}

	public String getFullName() {
		return fullName;
	}

	public String getApiType() {
		return apiType;
	}

	public String getVersion() {
		return version;
	}
}
