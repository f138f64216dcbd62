/*
 * Stand-in for the VMware vim25 client (com.vmware.vim25), which Maven Central does not serve:
 * only the members 002_vmware calls.
 */
package com.vmware.vim25;

/** Options of a property retrieval; the stand-in returns every object in one result. */
public class RetrieveOptions {
}
