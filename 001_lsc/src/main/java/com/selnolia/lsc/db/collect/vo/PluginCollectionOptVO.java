/*
 * A plain getter and setter bean for one plugin collector's option row, with no logic or checks.
 * Every field except execIntervalSec is a reference type, so a column left empty reads back as
 * null. execIntervalSec is a primitive int and reads 0 instead. Setters store values unchanged.
 */
package com.selnolia.lsc.db.collect.vo;

/**
 * One plugin collector's options (table ODI_COLLECT_PLUGIN_OPT), keyed by its collect id.
 * The interval is kept in seconds; del is "1" once the row is removed.
 */
public class PluginCollectionOptVO {
	private Integer collectId;
	private String collectDispName;
	private String collectDispNameMod;
	private String pluginId;
	private String pluginVersion;
	/**
	 * pluginConfig is held as one text value, and nothing here parses it.
	 */
	private String pluginConfig;
	/**
	 * All the proxy columns are strings, port included. HttpConfig takes the port as an int, and
	 * there a port of 0 or less means no proxy.
	 */
	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	/**
	 * proxyPassword is returned exactly as stored. This bean neither masks nor encodes it.
	 */
	private String proxyPassword;
	/**
	 * As a primitive, an unset interval reads 0 rather than null.
	 */
	private int execIntervalSec;
	/**
	 * timezoneOffset is free text here, and no format is checked.
	 */
	private String timezoneOffset;
	/**
	 * timeout, cautionCount and warningCount are boxed Integers and can be null.
	 */
	private Integer timeout;
	private String monAction;
	private Integer cautionCount;
	private Integer warningCount;
	private String regDate;
	private String modDate;
	private String del;

	public Integer getCollectId() {
		return collectId;
	}

	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}

	public String getCollectDispName() {
		return collectDispName;
	}

	public void setCollectDispName(String collectDispName) {
		this.collectDispName = collectDispName;
	}

	public String getCollectDispNameMod() {
		return collectDispNameMod;
	}

	public void setCollectDispNameMod(String collectDispNameMod) {
		this.collectDispNameMod = collectDispNameMod;
	}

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

	public int getExecIntervalSec() {
		return execIntervalSec;
	}

	public void setExecIntervalSec(int execIntervalSec) {
		this.execIntervalSec = execIntervalSec;
	}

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

	public String getMonAction() {
		return monAction;
	}

	public void setMonAction(String monAction) {
		this.monAction = monAction;
	}

	public Integer getCautionCount() {
		return cautionCount;
	}

	public void setCautionCount(Integer cautionCount) {
		this.cautionCount = cautionCount;
	}

	public Integer getWarningCount() {
		return warningCount;
	}

	public void setWarningCount(Integer warningCount) {
		this.warningCount = warningCount;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getModDate() {
		return modDate;
	}

	public void setModDate(String modDate) {
		this.modDate = modDate;
	}

	public String getDel() {
		return del;
	}

	public void setDel(String del) {
		this.del = del;
	}
}
