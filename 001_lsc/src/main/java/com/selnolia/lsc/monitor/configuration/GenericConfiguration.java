/*
 * Collection settings with nothing beyond the base class; the protocol stays empty.
 */
package com.selnolia.lsc.monitor.configuration;

public class GenericConfiguration extends CollectionConfiguration {

}
