package com.selnolia.lsc.db.collect.vo;

/**
 * The Class MonitoringParamMgmtVO.
 */
public class MonitoringParamMgmtVO {
  
  /** The monitoring id. */
  private Integer monitoringId;
  
  /** The collect id. */
  private Integer collectId;
  
  /** The collect disp name. */
  private String collectDispName;
  
  /** The collect disp name mod. */
  private String collectDispNameMod;
  
  /** The analysis type. */
  private String analysisType;

  /** The mon mod id. */
  private String monModId;
  
  /** The mon item id. */
  private String monItemId;
  
  /** The ip address. */
  private String ipAddress;
  
    
  /** The timeout. */
  private Integer timeout;
  
  /** The mon action. */
  private String monAction;
  
  /** The mon mod param. */
  private String monModParam;
  
  /** The mon item param. */
  private String monItemParam;
  
  /** The reg date. */
  private String regDate;
  
  /** The mod date. */
  private String modDate;
  
  /** The version. */
  private String version;
  
  /** The del. */
  private String del;
  
  /** The caution count. */
  private Integer cautionCount = 0;
  
  /** The warning count. */
  private Integer warningCount = 0;
  
  
  
  /**
   * Gets the monitoring id.
   *
   * @return the monitoring id
   */
  public Integer getMonitoringId() {
    return monitoringId;
  }
  
  /**
   * Sets the monitoring id.
   *
   * @param monitoringId the new monitoring id
   */
  public void setMonitoringId(Integer monitoringId) {
    this.monitoringId = monitoringId;
  }
  
  /**
   * Gets the collect id.
   *
   * @return the collect id
   */
  public Integer getCollectId() {
    return collectId;
  }
  
  /**
   * Sets the collect id.
   *
   * @param collectId the new collect id
   */
  public void setCollectId(Integer collectId) {
    this.collectId = collectId;
  }
  
  /**
   * Gets the collect disp name.
   *
   * @return the collect disp name
   */
  public String getCollectDispName() {
    return collectDispName;
  }
  
  /**
   * Sets the collect disp name.
   *
   * @param collectDispName the new collect disp name
   */
  public void setCollectDispName(String collectDispName) {
    this.collectDispName = collectDispName;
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
   * Gets the mon mod id.
   *
   * @return the mon mod id
   */
  public String getMonModId() {
    return monModId;
  }
  
  /**
   * Sets the mon mod id.
   *
   * @param monModId the new mon mod id
   */
  public void setMonModId(String monModId) {
    this.monModId = monModId;
  }



  /**
   * Gets the timeout.
   *
   * @return the timeout
   */
  public Integer getTimeout() {
    return timeout;
  }
  
  /**
   * Sets the timeout.
   *
   * @param timeout the new timeout
   */
  public void setTimeout(String timeout) {
    // A null or empty string leaves the previous timeout unchanged instead of clearing it. Text
    // that is not a plain integer makes parseInt throw NumberFormatException, and this includes
    // text with spaces around it. For example, "30" stores 30, while " 30" throws.
    if(timeout != null && !timeout.equals("")){
      this.timeout = Integer.parseInt(timeout);
    }
  }
 
  /**
   * Sets the timeout.
   *
   * @param timeout the new timeout
   */
  public void setTimeout(Integer timeout) {
    // This overload stores the value as is, so null clears the timeout. A bare null literal
    // matches both setTimeout overloads and does not compile, so cast it to String or Integer to
    // choose one. The two overloads therefore behave differently for an absent value.
    this.timeout = timeout;
  }

  /**
   * Gets the mon action.
   *
   * @return the mon action
   */
  public String getMonAction() {
    return monAction;
  }
  
  /**
   * Sets the mon action.
   *
   * @param monAction the new mon action
   */
  public void setMonAction(String monAction) {
    this.monAction = monAction;
  }
  
  /**
   * Gets the mon mod param.
   *
   * @return the mon mod param
   */
  public String getMonModParam() {
    return monModParam;
  }
  
  /**
   * Sets the mon mod param.
   *
   * @param monModParam the new mon mod param
   */
  public void setMonModParam(String monModParam) {
    this.monModParam = monModParam;
  }
  

  
    /**
   * Gets the mon item param.
   *
   * @return the mon item param
   */
  public String getMonItemParam() {
    return monItemParam;
  }
  
  /**
   * Sets the mon item param.
   *
   * @param monItemParam the new mon item param
   */
  public void setMonItemParam(String monItemParam) {
    this.monItemParam = monItemParam;
  }

  /**
   * Gets the reg date.
   *
   * @return the reg date
   */
  public String getRegDate() {
    return regDate;
  }
  
  /**
   * Sets the reg date.
   *
   * @param regDate the new reg date
   */
  public void setRegDate(String regDate) {
    this.regDate = regDate;
  }
  
  /**
   * Gets the mod date.
   *
   * @return the mod date
   */
  public String getModDate() {
    return modDate;
  }
  
  /**
   * Sets the mod date.
   *
   * @param modDate the new mod date
   */
  public void setModDate(String modDate) {
    this.modDate = modDate;
  }
  
  /**
   * Gets the version.
   *
   * @return the version
   */
  public String getVersion() {
    return version;
  }
  
  /**
   * Sets the version.
   *
   * @param version the new version
   */
  public void setVersion(String version) {
    this.version = version;
  }
  
  /**
   * Gets the del.
   *
   * @return the del
   */
  public String getDel() {
    return del;
  }
  
  /**
   * Sets the del.
   *
   * @param del the new del
   */
  public void setDel(String del) {
    this.del = del;
  }

  /**
   * Gets the analysis type.
   *
   * @return the analysis type
   */
  public String getAnalysisType() {
    return analysisType;
  }
  
  /**
   * Sets the analysis type.
   *
   * @param analysisType the new analysis type
   */
  public void setAnalysisType(String analysisType) {
    this.analysisType = analysisType;
  }

  /**
   * Gets the mon item id.
   *
   * @return the mon item id
   */
  public String getMonItemId() {
    return monItemId;
  }
  
  /**
   * Sets the mon item id.
   *
   * @param monItemId the new mon item id
   */
  public void setMonItemId(String monItemId) {
    this.monItemId = monItemId;
  }
  
  /**
   * Gets the ip address.
   *
   * @return the ip address
   */
  public String getIpAddress() {
    return ipAddress;
  }
  
  /**
   * Sets the ip address.
   *
   * @param ipAddress the new ip address
   */
  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }
  
  /**
   * Gets the caution count.
   *
   * @return the caution count
   */
  public Integer getCautionCount() {
    return cautionCount;
  }
  
  /**
   * Sets the caution count.
   *
   * @param cautionCount the new caution count
   */
  public void setCautionCount(Integer cautionCount) {
    this.cautionCount = cautionCount;
  }
  
  /**
   * Gets the warning count.
   *
   * @return the warning count
   */
  public Integer getWarningCount() {
    return warningCount;
  }
  
  /**
   * Sets the warning count.
   *
   * @param warningCount the new warning count
   */
  public void setWarningCount(Integer warningCount) {
    this.warningCount = warningCount;
  }
    
}
