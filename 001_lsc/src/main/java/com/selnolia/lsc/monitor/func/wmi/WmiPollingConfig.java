/*
 * A plain holder for one WMI query request, built by runScript and read by WmiQueryRunner: target
 * address, credentials, domain, WQL and a row cap.
 */
package com.selnolia.lsc.monitor.func.wmi;

public class WmiPollingConfig {
    /**
     * Null by default; WmiQueryRunner turns it into a file-name prefix with string concatenation,
     * so a null ID yields names like 'null-<uuid>.json'.
     */
    private Integer collectId = null;
    private String ipAddress = "";
    private String target = "";
    /**
     * Defaults to WMI. Protocol and target have setters but no getters, so WmiQueryRunner never
     * reads them.
     */
    private String protocol = "WMI";
    private String domain = "";
    private String reserved = "";

    private String userId = "";
    private String password = "";


    private String wql = "";

    // 사용자 설정 쿼리 조회 최대 개수
    private int maxRowCount = 0;

    public Integer getCollectId() {
        return collectId;
    }

    public void setCollectId(Integer collectId) {
        this.collectId = collectId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWql() {
        return wql;
    }

    public void setWql(String wmiQuery) {
        this.wql = wmiQuery;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
