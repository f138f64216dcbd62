package com.selnolia.lsc.db.collect.vo;

import com.google.common.collect.Lists;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class FileCollectionMgmtVO.
 */
public class FileCollectionMgmtVO extends BaseCollectMgmtVO {

  
  /** The target dir. */
  protected String targetDir;
  
  /** The user id. */
  protected String userId;
  
  /** The password. */
  protected String password;
  
  /** The compress type. */
  protected int compressType;
  
  /** The codeset. */
  protected int codeset;

  /** The app rexp. */
  protected String appRexp;
  
  /** The file name prefix. */
  protected String fileNamePrefix;
  
  /** The file name middle. */
  protected int fileNameMiddle;
  
  /** The file name suffix. */
  protected String fileNameSuffix;
  
  /** The date diff. */
  protected Integer  dateDiff;
  
  /** The hour diff. */
  protected Integer     hourDiff;
  
  /** The file save name prefix. */
  protected String fileSaveNamePrefix;
  
  /** The file save name middle. */
  protected int fileSaveNameMiddle;
  
  /** The file save name suffix. */
  protected String fileSaveNameSuffix;
  
  /** The file interval type. */
  protected Integer fileIntervalType;
  
  /** The file interval dow. */
  protected Integer fileIntervalDow;
  
  /** The file interval dom. */
  protected Integer fileIntervalDom;
  
  /** The file size max. */
  protected Integer fileSizeMax;
  
  /** The file size max type. */
  protected Integer fileSizeMaxType;
  
  /** The file size min. */
  protected Integer fileSizeMin;
  
  /** The file size min type. */
  protected Integer fileSizeMinType;
  
  /** The time list. */
  protected String timeList;
  
  /** The app rexp case insensitive. */
  private Integer appRexpCaseInsensitive;
  
  /** The app rexp filters. */
  private List<String> appRexpFilters = Lists.newArrayList();

  /**
   * Instantiates a new file collection mgmt vo.
   */
  public FileCollectionMgmtVO() {
    super();
  }
  
  /**
   * Instantiates a new file collection mgmt vo.
   *
   * @param monitorIntervalOfDevice the monitor interval of device
   */
  public FileCollectionMgmtVO(String monitorIntervalOfDevice) {
    super(monitorIntervalOfDevice);
  }

  /**
   * Gets the target dir.
   *
   * @return the target dir
   */
  public String getTargetDir() {
    // Only the collect type "FTS" takes the FTP branch, and that branch may also fill in
    // targetDir. Every other type returns the stored value, which may be null. getCollectType()
    // must not be null here, because equals is called on it.
    if (getCollectType().equals("FTS")) {
      return getFtpTargetDir();
    }
    return targetDir;
  }
  
  /**
   * Gets the ftp target dir.
   *
   * @return the ftp target dir
   */
  private String getFtpTargetDir() {
    // When no directory is set, the directory is built once and stored in targetDir. Later calls
    // return the stored value, so changing userId afterwards does not move it.
    if (targetDir == null || targetDir.isEmpty()) {
      // Example: if the relay write directory is D and userId is "u1", the directory becomes
      // "D/u1".
      String userHomeDirectory = ApplicationConfigUtil.getRelayLogFileWriteDirectory() + "/" + this.getUserId();
      this.targetDir = userHomeDirectory;
    }
    
    return targetDir;
  }

  /**
   * Sets the target dir.
   *
   * @param targetDir the new target dir
   */
  public void setTargetDir(String targetDir) {
    this.targetDir = targetDir;
  }

  /**
   * Gets the user id.
   *
   * @return the user id
   */
  public String getUserId() {
    return userId;
  }

  /**
   * Sets the user id.
   *
   * @param userId the new user id
   */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Gets the password.
   *
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  /**
   * Sets the password.
   *
   * @param password the new password
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Gets the compress type.
   *
   * @return the compress type
   */
  public int getCompressType() {
    return compressType;
  }

  /**
   * Sets the compress type.
   *
   * @param compressType the new compress type
   */
  public void setCompressType(int compressType) {
    this.compressType = compressType;
  }

  /**
   * Gets the codeset.
   *
   * @return the codeset
   */
  public int getCodeset() {
    return codeset;
  }

  /**
   * Sets the codeset.
   *
   * @param codeset the new codeset
   */
  public void setCodeset(int codeset) {
    this.codeset = codeset;
  }

  /**
   * Gets the app rexp.
   *
   * @return the app rexp
   */
  public String getAppRexp() {
    return appRexp;
  }

  /**
   * Sets the app rexp.
   *
   * @param appRexp the new app rexp
   */
  public void setAppRexp(String appRexp) {
    this.appRexp = appRexp;
    // A null or empty pattern leaves the current filter list unchanged, so filters from an earlier
    // call stay in place.
    if (!StringUtils.isEmpty(this.appRexp)) {
      appRexpFilters = Lists.newArrayList();
      // The pattern is split on the character θ, which has no special meaning as a regular
      // expression. For example, "aθb" gives ["a", "b"] and "aθθb" gives ["a", "", "b"]. Trailing
      // empty parts are dropped, so "aθ" gives ["a"].
      setAppRexpFilters(Lists.newArrayList(Arrays.asList(this.appRexp.split("θ"))));
    }
  }

  /**
   * Gets the app rexp case insensitive.
   *
   * @return the app rexp case insensitive
   */
  public Integer getAppRexpCaseInsensitive() {
    return appRexpCaseInsensitive;
  }

  /**
   * Sets the app rexp case insensitive.
   *
   * @param appRexpCaseInsensitive the new app rexp case insensitive
   */
  public void setAppRexpCaseInsensitive(Integer appRexpCaseInsensitive) {
    this.appRexpCaseInsensitive = appRexpCaseInsensitive;
  }

  /**
   * Gets the file name prefix.
   *
   * @return the file name prefix
   */
  public String getFileNamePrefix() {
    return fileNamePrefix;
  }

  /**
   * Sets the file name prefix.
   *
   * @param fileNamePrefix the new file name prefix
   */
  public void setFileNamePrefix(String fileNamePrefix) {
    this.fileNamePrefix = fileNamePrefix;
  }

  /**
   * Gets the file name middle.
   *
   * @return the file name middle
   */
  public int getFileNameMiddle() {
    return fileNameMiddle;
  }

  /**
   * Sets the file name middle.
   *
   * @param fileNameMiddle the new file name middle
   */
  public void setFileNameMiddle(int fileNameMiddle) {
    this.fileNameMiddle = fileNameMiddle;
  }

  /**
   * Gets the file name suffix.
   *
   * @return the file name suffix
   */
  public String getFileNameSuffix() {
    return fileNameSuffix;
  }

  /**
   * Sets the file name suffix.
   *
   * @param fileNameSuffix the new file name suffix
   */
  public void setFileNameSuffix(String fileNameSuffix) {
    this.fileNameSuffix = fileNameSuffix;
  }

  /**
   * Gets the date diff.
   *
   * @return the date diff
   */
  public Integer getDateDiff() {
    // dateDiff and hourDiff are boxed and stay null until set. The int name and save name fields
    // default to 0 instead.
    return dateDiff;
  }

  /**
   * Sets the date diff.
   *
   * @param dateDiff the new date diff
   */
  public void setDateDiff(Integer dateDiff) {
    this.dateDiff = dateDiff;
  }

  /**
   * Gets the hour diff.
   *
   * @return the hour diff
   */
  public Integer getHourDiff() {
    return hourDiff;
  }

  /**
   * Sets the hour diff.
   *
   * @param hourDiff the new hour diff
   */
  public void setHourDiff(Integer hourDiff) {
    this.hourDiff = hourDiff;
  }

  /**
   * Gets the file save name prefix.
   *
   * @return the file save name prefix
   */
  public String getFileSaveNamePrefix() {
    return fileSaveNamePrefix;
  }

  /**
   * Sets the file save name prefix.
   *
   * @param fileSaveNamePrefix the new file save name prefix
   */
  public void setFileSaveNamePrefix(String fileSaveNamePrefix) {
    this.fileSaveNamePrefix = fileSaveNamePrefix;
  }

  /**
   * Gets the file save name middle.
   *
   * @return the file save name middle
   */
  public int getFileSaveNameMiddle() {
    return fileSaveNameMiddle;
  }

  /**
   * Sets the file save name middle.
   *
   * @param fileSaveNameMiddle the new file save name middle
   */
  public void setFileSaveNameMiddle(int fileSaveNameMiddle) {
    this.fileSaveNameMiddle = fileSaveNameMiddle;
  }

  /**
   * Gets the file save name suffix.
   *
   * @return the file save name suffix
   */
  public String getFileSaveNameSuffix() {
    return fileSaveNameSuffix;
  }

  /**
   * Sets the file save name suffix.
   *
   * @param fileSaveNameSuffix the new file save name suffix
   */
  public void setFileSaveNameSuffix(String fileSaveNameSuffix) {
    this.fileSaveNameSuffix = fileSaveNameSuffix;
  }

  /**
   * Gets the file interval type.
   *
   * @return the file interval type
   */
  public Integer getFileIntervalType() {
    return fileIntervalType;
  }

  /**
   * Sets the file interval type.
   *
   * @param fileIntervalType the new file interval type
   */
  public void setFileIntervalType(Integer fileIntervalType) {
    this.fileIntervalType = fileIntervalType;
  }

  /**
   * Gets the file interval dow.
   *
   * @return the file interval dow
   */
  public Integer getFileIntervalDow() {
    return fileIntervalDow;
  }

  /**
   * Sets the file interval dow.
   *
   * @param fileIntervalDow the new file interval dow
   */
  public void setFileIntervalDow(Integer fileIntervalDow) {
    this.fileIntervalDow = fileIntervalDow;
  }

  /**
   * Gets the file interval dom.
   *
   * @return the file interval dom
   */
  public Integer getFileIntervalDom() {
    return fileIntervalDom;
  }

  /**
   * Sets the file interval dom.
   *
   * @param fileIntervalDom the new file interval dom
   */
  public void setFileIntervalDom(Integer fileIntervalDom) {
    this.fileIntervalDom = fileIntervalDom;
  }

  /**
   * Gets the file size max.
   *
   * @return the file size max
   */
  public Integer getFileSizeMax() {
    return fileSizeMax;
  }

  /**
   * Sets the file size max.
   *
   * @param fileSizeMax the new file size max
   */
  public void setFileSizeMax(Integer fileSizeMax) {
    this.fileSizeMax = fileSizeMax;
  }

  /**
   * Gets the file size max type.
   *
   * @return the file size max type
   */
  public Integer getFileSizeMaxType() {
    return fileSizeMaxType;
  }

  /**
   * Sets the file size max type.
   *
   * @param fileSizeMaxType the new file size max type
   */
  public void setFileSizeMaxType(Integer fileSizeMaxType) {
    this.fileSizeMaxType = fileSizeMaxType;
  }

  /**
   * Gets the file size min.
   *
   * @return the file size min
   */
  public Integer getFileSizeMin() {
    return fileSizeMin;
  }

  /**
   * Sets the file size min.
   *
   * @param fileSizeMin the new file size min
   */
  public void setFileSizeMin(Integer fileSizeMin) {
    this.fileSizeMin = fileSizeMin;
  }

  /**
   * Gets the file size min type.
   *
   * @return the file size min type
   */
  public Integer getFileSizeMinType() {
    return fileSizeMinType;
  }

  /**
   * Sets the file size min type.
   *
   * @param fileSizeMinType the new file size min type
   */
  public void setFileSizeMinType(Integer fileSizeMinType) {
    this.fileSizeMinType = fileSizeMinType;
  }

  /**
   * Gets the time list.
   *
   * @return the time list
   */
  public String getTimeList() {
    return timeList;
  }

  /**
   * Sets the time list.
   *
   * @param timeList the new time list
   */
  public void setTimeList(String timeList) {
    this.timeList = timeList;
  }

  /**
   * Sets the savename prefix.
   *
   * @param fileSaveNamePrefix the new savename prefix
   */
  public void setSavenamePrefix(String fileSaveNamePrefix) {
    // This writes the same field as setFileSaveNamePrefix, so whichever setter is called last
    // wins.
    this.fileSaveNamePrefix = fileSaveNamePrefix;
  }

  /**
   * Sets the savename middle.
   *
   * @param fileSaveNameMiddle the new savename middle
   */
  public void setSavenameMiddle(int fileSaveNameMiddle) {
    // This writes the same field as setFileSaveNameMiddle, so whichever setter is called last
    // wins.
    this.fileSaveNameMiddle = fileSaveNameMiddle;
  }

  /**
   * Sets the savename suffix.
   *
   * @param fileSaveNameSuffix the new savename suffix
   */
  public void setSavenameSuffix(String fileSaveNameSuffix) {
    // This writes the same field as setFileSaveNameSuffix, so whichever setter is called last
    // wins.
    this.fileSaveNameSuffix = fileSaveNameSuffix;
  }

  /**
   * Sets the file intv type.
   *
   * @param fileIntervalType the new file intv type
   */
  public void setFileIntvType(Integer fileIntervalType) {
    // This writes the same field as setFileIntervalType.
    this.fileIntervalType = fileIntervalType;
  }

  /**
   * Sets the file intv dow.
   *
   * @param fileIntervalDow the new file intv dow
   */
  public void setFileIntvDow(Integer fileIntervalDow) {
    // This writes the same field as setFileIntervalDow.
    this.fileIntervalDow = fileIntervalDow;
  }

  /**
   * Sets the file intv dom.
   *
   * @param fileIntervalDom the new file intv dom
   */
  public void setFileIntvDom(Integer fileIntervalDom) {
    // This writes the same field as setFileIntervalDom.
    this.fileIntervalDom = fileIntervalDom;
  }

  /**
   * Sets the file time list.
   *
   * @param timeList the new file time list
   */
  public void setFileTimeList(String timeList) {
    // This writes the same field as setTimeList.
    this.timeList = timeList;
  }

  /**
   * Gets the app rexp filters.
   *
   * @return the app rexp filters
   */
  public List<String> getAppRexpFilters() {
    // The live list is returned, so changes made by a caller show up in this object.
    return appRexpFilters;
  }

  /**
   * Sets the app rexp filters.
   *
   * @param appRexpFilters the new app rexp filters
   */
  public void setAppRexpFilters(List<String> appRexpFilters) {
    // The list is stored by reference as given, and null is accepted.
    this.appRexpFilters = appRexpFilters;
  }

  /**
   * Adds the app rexp filter.
   *
   * @param appRexpFilter the app rexp filter
   */
  public void addAppRexpFilter(String appRexpFilter) {
    // The filter is appended to the current list with no check for duplicates.
    appRexpFilters.add(appRexpFilter);
  }
}
