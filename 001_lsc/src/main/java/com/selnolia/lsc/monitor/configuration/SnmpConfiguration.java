/*
 * SNMP collection settings: version, security level, user, and authentication and privacy
 * protocols with their passwords. They also hold the context name, engine id, community, the OID
 * to query with an option value, and an SNMP retry count. The protocol and security choices are
 * int codes that default to 0. The retry count defaults to 3 and is separate from the retry count
 * in MonitorConfiguration.
 */
package com.selnolia.lsc.monitor.configuration;

public class SnmpConfiguration extends CollectionConfiguration {
	
	// プロトコル
	private String protocol2;
	// SNMPバージョン
	private int snmpVersion;
	// SNMPセキュリティレベル
	private int snmpSecurityLevel;
	// SNMPユーザID
	private String snmpUserId;
	// SNMP 認証プロトコル
	private int snmpAuthProtocol;
	// SNMP 認証パスワード
	private String snmpAuthPassword;
	// SNMP 暗号化プロトコル
	private int snmpPrivProtocol;
	// SNMP 暗号化パスワード
	private String snmpPrivPassword;
	// SNMP コンテキスト名
	private String snmpContextName;
	// SnmpエンジンID
	private String snmpEngineId;
	// コミュニティ
	private String community;
	// OIDの設定
	private String oid;
	// OIDを使ったオプション
	private String oidOptValue;
	// snmpリトライカウント
	private int snmpRetryCount = 3;

	public int getSnmpVersion() {
		return snmpVersion;
	}

	/**
	 * Stored as given, with no range check.
	 */
	public void setSnmpVersion(int snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	public String getSnmpUserId() {
		return snmpUserId;
	}
	
	public void setSnmpUserId(String snmpUserId) {
		this.snmpUserId = snmpUserId;
	}
	
	public int getSnmpAuthProtocol() {
		return snmpAuthProtocol;
	}
	
	public void setSnmpAuthProtocol(int snmpAuthProtocol) {
		this.snmpAuthProtocol = snmpAuthProtocol;
	}
	
	public String getSnmpAuthPassword() {
		return snmpAuthPassword;
	}
	
	public void setSnmpAuthPassword(String snmpAuthPassword) {
		this.snmpAuthPassword = snmpAuthPassword;
	}
	
	public int getSnmpPrivProtocol() {
		return snmpPrivProtocol;
	}
	
	public void setSnmpPrivProtocol(int snmpPrivProtocol) {
		this.snmpPrivProtocol = snmpPrivProtocol;
	}
	
	public String getSnmpPrivPassword() {
		return snmpPrivPassword;
	}
	
	public void setSnmpPrivPassword(String snmpPrivPassword) {
		this.snmpPrivPassword = snmpPrivPassword;
	}
	
	public String getSnmpContextName() {
		return snmpContextName;
	}
	
	public void setSnmpContextName(String snmpContextName) {
		this.snmpContextName = snmpContextName;
	}
	
	public String getSnmpEngineId() {
		return snmpEngineId;
	}
	
	public void setSnmpEngineId(String snmpEngineId) {
		this.snmpEngineId = snmpEngineId;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	/**
	 * Reads protocol2, so it returns null until setProtocol is called, instead of the base class's
	 * empty default. No constructor here presets it.
	 */
	@Override
	public String getProtocol() {
		return protocol2;
	}

	/**
	 * Writes only protocol2, leaving the inherited protocol field at its default.
	 */
	@Override
	public void setProtocol(String protocol) {
		this.protocol2 = protocol;
	}

	public String getOidOptValue() {
		return oidOptValue;
	}

	public void setOidOptValue(String oidOptValue) {
		this.oidOptValue = oidOptValue;
	}

	public int getSnmpSecurityLevel() {
		return snmpSecurityLevel;
	}

	public void setSnmpSecurityLevel(int snmpSecurityLevel) {
		this.snmpSecurityLevel = snmpSecurityLevel;
	}

	public void setSnmpRetryCount(int snmpRetryCount) {
		this.snmpRetryCount = snmpRetryCount;
	}

}
