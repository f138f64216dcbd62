package com.selnolia.lsc.db.collect.vo;

/**
 * The Class SnmpMonitoringMgmtVO.
 */
public class SnmpMonitoringMgmtVO extends BaseCollectMgmtVO {

  /** SNMP OID. */
  protected String oid = "";
  
  /** The oid opt value. */
  protected String oidOptValue = "";
  
  /** The community. */
  protected String community = "";
  
  /** The snmp level. */
  protected String snmpLevel = "";
  
  /** The snmp version. */
  protected String snmpVersion = "";
  
  /** The snmp user id. */
  protected String snmpUserId = "";
  
  /** The p auth protocol. */
  protected String pAuthProtocol = "";
  
  /** The p auth password. */
  protected String pAuthPassword = "";
  
  /** The snmp priv protocol. */
  protected String snmpPrivProtocol = "";
  
  /** The snmp priv password. */
  protected String snmpPrivPassword = "";
  
  /** The snmp contextname. */
  protected String snmpContextname = "";
  
  /** The snmp engined. */
  protected String snmpEngined = "";
  
  
  /** The collect disp name mod. */
  protected String collectDispNameMod = "";
  
  /**
   * Instantiates a new snmp monitoring mgmt vo.
   */
  public SnmpMonitoringMgmtVO() {
    super();
  }
  
  /**
   * Instantiates a new snmp monitoring mgmt vo.
   *
   * @param monitorIntervalOfDevice the monitor interval of device
   */
  public SnmpMonitoringMgmtVO(String monitorIntervalOfDevice) {
    // Unlike the ping type, this constructor does not set a protocol. Every field here starts as
    // the empty string, so getters return "" until a setter runs. Setters store null as given, so
    // a getter can return null after a setter is called with null.
    super(monitorIntervalOfDevice);
    
    
  }
 
  
  /**
   * Gets the collect disp name mod.
   *
   * @return the collect disp name mod
   */
  public String getCollectDispNameMod() {
    return collectDispNameMod;
  }

  /**
   * Sets the collect disp name mod.
   *
   * @param collectDispNameMod the new collect disp name mod
   */
  public void setCollectDispNameMod(String collectDispNameMod) {
    this.collectDispNameMod = collectDispNameMod;
  }

  /**
   * Gets the oid.
   *
   * @return the oid
   */
  public String getOid() {
    return oid;
  }

  /**
   * Sets the snmp oid.
   *
   * @param snmpOid the new oid
   */
  public void setOid(String snmpOid) {
    this.oid = snmpOid;
  }
  
  /**
   * Gets the oid opt value.
   *
   * @return the oid opt value
   */
  public String getOidOptValue() {
    return oidOptValue;
  }

  /**
   * Sets the oid opt value.
   *
   * @param oidOptValue the new oid opt value
   */
  public void setOidOptValue(String oidOptValue) {
    this.oidOptValue = oidOptValue;
  }

  /**
   * Gets the community.
   *
   * @return the community
   */
  public String getCommunity() {
    return community;
  }
  
  /**
   * Sets the community.
   *
   * @param community the new community
   */
  public void setCommunity(String community) {
    this.community = community;
  }
  

  /**
   * Gets the snmp level.
   *
   * @return the snmp level
   */
  public String getSnmpLevel() {
    return snmpLevel;
  }
    
  /**
   * Sets the snmp level.
   *
   * @param snmpLevel the new snmp level
   */
  public void setSnmpLevel(String snmpLevel) {
    this.snmpLevel = snmpLevel;
  }

  /**
   * Gets the snmp version.
   *
   * @return the snmp version
   */
  public String getSnmpVersion() {
    return snmpVersion;
  }

  /**
   * Sets the snmp version.
   *
   * @param snmpVersion the new snmp version
   */
  public void setSnmpVersion(String snmpVersion) {
    this.snmpVersion = snmpVersion;
  }

  /**
   * Gets the snmp user id.
   *
   * @return the snmp user id
   */
  public String getSnmpUserId() {
    return snmpUserId;
  }
  
  /**
   * Sets the snmp user id.
   *
   * @param snmpUserId the new snmp user id
   */
  public void setSnmpUserId(String snmpUserId) {
    this.snmpUserId = snmpUserId;
  }
  
  /**
   * Gets the auth protocol.
   *
   * @return the auth protocol
   */
  public String getpAuthProtocol() {
    // The lowercase p after get makes JavaBeans introspection name the property pAuthProtocol,
    // which matches the field. Renaming the method to getPAuthProtocol would change the property
    // name to PAuthProtocol, and bean-based mapping by the old name would stop matching. The same
    // applies to the other pAuth getters and setters.
    return pAuthProtocol;
  }

  /**
   * Sets the auth protocol.
   *
   * @param pAuthProtocol the new auth protocol
   */
  public void setpAuthProtocol(String pAuthProtocol) {
    // Keep the lowercase p so this setter pairs with getpAuthProtocol as the same bean property.
    this.pAuthProtocol = pAuthProtocol;
  }
  
  /**
   * Gets the auth password.
   *
   * @return the auth password
   */
  public String getpAuthPassword() {
    // The lowercase p keeps the property name as pAuthPassword, matching the field.
    return pAuthPassword;
  }
  
  /**
   * Sets the auth password.
   *
   * @param pAuthPassword the new auth password
   */
  public void setpAuthPassword(String pAuthPassword) {
    this.pAuthPassword = pAuthPassword;
  }

  /**
   * Gets the snmp priv password.
   *
   * @return the snmp priv password
   */
  public String getSnmpPrivPassword() {
    return snmpPrivPassword;
  }
  
  /**
   * Sets the snmp priv password.
   *
   * @param snmpPrivPassword the new snmp priv password
   */
  public void setSnmpPrivPassword(String snmpPrivPassword) {
    this.snmpPrivPassword = snmpPrivPassword;
  }
  
  /**
   * Gets the snmp contextname.
   *
   * @return the snmp contextname
   */
  public String getSnmpContextname() {
    return snmpContextname;
  }
  
  /**
   * Sets the snmp contextname.
   *
   * @param snmpContextname the new snmp contextname
   */
  public void setSnmpContextname(String snmpContextname) {
    this.snmpContextname = snmpContextname;
  }
  
  /**
   * Gets the snmp engined.
   *
   * @return the snmp engined
   */
  public String getSnmpEngined() {
    return snmpEngined;
  }
  
  /**
   * Sets the snmp engined.
   *
   * @param snmpEngined the new snmp engined
   */
  public void setSnmpEngined(String snmpEngined) {
    this.snmpEngined = snmpEngined;
  }
  
  /**
   * Gets the snmp priv protocol.
   *
   * @return the snmp priv protocol
   */
  public String getSnmpPrivProtocol() {
    return snmpPrivProtocol;
  }
  
  /**
   * Sets the snmp priv protocol.
   *
   * @param snmpPrivProtocol the new snmp priv protocol
   */
  public void setSnmpPrivProtocol(String snmpPrivProtocol) {
    this.snmpPrivProtocol = snmpPrivProtocol;
  }
  
    
}
