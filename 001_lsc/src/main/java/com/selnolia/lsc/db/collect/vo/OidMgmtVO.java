package com.selnolia.lsc.db.collect.vo;

import com.selnolia.lsc.utils.date.DateUtil;

import org.snmp4j.smi.OID;

public class OidMgmtVO {
  
  private Integer id;
  
  private String title;
  private OID oid;
  private String readOnly;
  
  private String responseType = "snmpget";
  private String modDate;
  /**
   * regDate and modDate both start as the current time in the pattern yyyy-MM-dd HH:mm:ss. Here
   * regDate is set at field initialisation and modDate is set in the constructor.
   */
  private String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
  private String del;

  public OidMgmtVO() {
    this.modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
    // readOnly defaults to "0" and responseType defaults to "snmpget".
    this.readOnly = "0";
  }

  public String getTitle() {
    return title;
  }
  
  public void setTitle(String title) {
    this.title = title;
  }
  
  public String getOid() {
    // oid is null until setOid is called, and null is returned until then. The value comes back in the
    // dotted form that the snmp4j OID type produces.
    return oid == null ? null : oid.toString();
  }
  
  public void setOid(String oid) {
    this.oid = new OID(oid);
  }
  
  public String getRegDate() {
    return regDate;
  }
  
  public void setRegDate(String regDate) {
    this.regDate = regDate;
  }
  
  public String getDel() {
    return del;
  }

  public void setDel(String del) {
    this.del = del;
  }

  public String getResponseType() {
    return responseType;
  }

  public void setResponseType(String responseType) {
    this.responseType = responseType;
  }

  public String getReadOnly() {
    return readOnly;
  }

  public void setReadOnly(String readOnly) {
    this.readOnly = readOnly;
  }

  public String getModDate() {
    return modDate;
  }

  public void setModDate(String modeDate) {
    this.modDate = modeDate;
  }

  /**
   * Gets the id.
   *
   * @return the id
   */
  public Integer getId() {
    return id;
  }

  /**
   * Sets the id.
   *
   * @param id the new id
   */
  public void setId(Integer id) {
    this.id = id;
  }
}
