/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** The server's entry points: the managers and the root folder. */
public class ServiceContent {

	protected AboutInfo about;
	protected ManagedObjectReference rootFolder;
	protected ManagedObjectReference propertyCollector;
	protected ManagedObjectReference viewManager;
	protected ManagedObjectReference sessionManager;
	protected ManagedObjectReference perfManager;

	/**
	 * The generated class is filled through setters after a no-argument constructor, while here
	 * all six references are fixed at construction and have no setters.
	 */
	public ServiceContent(AboutInfo about, ManagedObjectReference rootFolder, ManagedObjectReference propertyCollector,
			ManagedObjectReference viewManager, ManagedObjectReference sessionManager, ManagedObjectReference perfManager) {
		this.about = about;
		this.rootFolder = rootFolder;
		this.propertyCollector = propertyCollector;
		this.viewManager = viewManager;
		this.sessionManager = sessionManager;
		this.perfManager = perfManager;
	}

	public AboutInfo getAbout() {
		return about;
	}

	public ManagedObjectReference getRootFolder() {
		return rootFolder;
	}

	public ManagedObjectReference getPropertyCollector() {
		return propertyCollector;
	}

	public ManagedObjectReference getViewManager() {
		return viewManager;
	}

	public ManagedObjectReference getSessionManager() {
		return sessionManager;
	}

	public ManagedObjectReference getPerfManager() {
		return perfManager;
	}
}
