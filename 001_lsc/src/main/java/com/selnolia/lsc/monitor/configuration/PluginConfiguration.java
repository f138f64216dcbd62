/*
 * Settings for a plugin-based collection. They hold the plugin, its version and configuration
 * text, proxy details, an execution interval in seconds, a timezone offset, a timeout and an
 * action. All fields are unset until assigned, and the boxed ones read null. Unlike several
 * sibling classes, the constructor presets no protocol, so it keeps the base class's empty
 * default.
 */
package com.selnolia.lsc.monitor.configuration;

public class PluginConfiguration extends CollectionConfiguration {
	// プラグイン
	protected String pluginId;
	protected String pluginVersion;
	protected String pluginConfig;
	// プロキシ項目
	protected String proxyHost;		// プロキシホスト
	/**
	 * The port is held as text, not as a number.
	 */
	protected String proxyPort;		// プロキシポート
	protected String proxyUser;		// プロキシユーザ
	protected String proxyPassword;	// プロキシパスワード
	// 実行収集間隔
	protected Integer execIntervalSec;	// 実行収集間隔(秒)
	// おまけ
	protected String timezoneOffset;
	/**
	 * Boxed, so it reads null until set; no unit is defined here.
	 */
	protected Integer timeout;
	protected String monAction;

	public String getPluginId() {
		return pluginId;
	}
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
	public String getPluginVersion() {
		return pluginVersion;
	}
	public void setPluginVersion(String pluginVersion) {
		this.pluginVersion = pluginVersion;
	}
	public String getPluginConfig() {
		return pluginConfig;
	}
	public void setPluginConfig(String pluginConfig) {
		this.pluginConfig = pluginConfig;
	}
	public String getProxyHost() {
		return proxyHost;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public String getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}
	public String getProxyUser() {
		return proxyUser;
	}
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	public void setExecIntervalSec(Integer execIntervalSec) {
		this.execIntervalSec = execIntervalSec;
	}
	/**
	 * The offset is kept as text, and its format is not checked here.
	 */
	public String getTimezoneOffset() {
		return timezoneOffset;
	}
	public void setTimezoneOffset(String timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}
	public Integer getTimeout() {
		return timeout;
	}
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	public void setMonAction(String monAction) {
		this.monAction = monAction;
	}
}
