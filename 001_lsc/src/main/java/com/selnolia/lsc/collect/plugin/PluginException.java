/*
 * Checked exception for plugin loading, configuration and script failures.
 */
package com.selnolia.lsc.collect.plugin;

/** collect プラグインの読込・実行に関するエラー. */
public class PluginException extends Exception {
	public PluginException(final String message) { super(message); }
	public PluginException(final String message, final Throwable cause) { super(message, cause); }
}
