/*
 * Plain mutable holder for module-management values, grouped into device, server-monitoring and
 * module-service sections. Values go in and out through paired getters and setters that store and
 * return them as given, with no checks or conversion. The fields have no access modifier, so
 * classes in the same package can also read and write them directly without the accessors. The
 * three device identifiers are primitive longs and read as 0 until set. Every other field is a
 * String and stays null until set.
 */
package com.selnolia.lsc.db.module.vo;

public class ModuleMgmtVO {

    ////////////////////////////////////////////////////////////////////////////
    // device
    ////////////////////////////////////////////////////////////////////////////

    // デバイスメーカマスタ
    long deviceMakerId;

    // デバイス機種マスタ
    long deviceCodeId;

    // デバイスOSマスタ
    long deviceOsId;

    // デバイス情報
    String deviceInfoLocalId;

    // デバイス収集ツール情報
    String collectType;

    ////////////////////////////////////////////////////////////////////////////
    // server general
    ////////////////////////////////////////////////////////////////////////////

    // サーバ監視項目マスタ
    String monItemId;
    /**
     * Kept apart from monItemId above: each has its own getter and setter, so setting one leaves
     * the other unchanged.
     */
    String idMonItem;           // サーバ監視項目ID
    String collectName;         // 収集ツール名
    String collectDispName;     // 収集ツール表示名称

    // サーバ監視項目詳細マスタ
    String monItemParam;        // 監視項目パラメータ
    String monModParam;         // 収集ツールパラメータ
    String monAnaParam;         // サーバ分析パラメータ

    ////////////////////////////////////////////////////////////////////////////
    // service
    ////////////////////////////////////////////////////////////////////////////

    // Moduleマスタ
    String timeout;             // タイムアウト設定値
    /**
     * Timeout, analysis type and version are held as text, so nothing here parses or range-checks
     * them; a non-numeric timeout is accepted as is.
     */
    String analysisType;        // 分析区分
    String version;             // バージョン
    String idMonModule;         // モジュールID

    ////////////////////////////////////////////////////////////////////////////

    // サーバ監視項目ID
    public String getIdMonItem() {
        return idMonItem;
    }
    /**
     * Setters assign without validation, so passing null clears a String field; the long IDs
     * cannot be cleared to null, only set to another value such as 0.
     */
    public void setIdMonItem(String idMonItem) {
        this.idMonItem = idMonItem;
    }

    // 収集ツール名
    public String getCollectName() {
        return collectName;
    }
    public void setCollectName(String collectName) {
        this.collectName = collectName;
    }

    // 収集ツール表示名称
    public String getCollectDispName() {
        return collectDispName;
    }
    public void setCollectDispName(String collectDispName) {
        this.collectDispName = collectDispName;
    }

    // 監視項目パラメータ
    public String getMonItemParam() {
        return monItemParam;
    }
    public void setMonItemParam(String monItemParam) {
        this.monItemParam = monItemParam;
    }

    // 収集ツールパラメータ
    public String getMonModParam() {
        return monModParam;
    }
    public void setMonModParam(String monModParam) {
        this.monModParam = monModParam;
    }

    // タイムアウト設定値
    public String getTimeout() {
        return timeout;
    }
    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    // 分析区分
    public String getAnalysisType() {
        return analysisType;
    }
    public void setAnalysisType(String analysisType) {
        this.analysisType = analysisType;
    }

    // バージョン
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    // モジュールID
    public String getIdMonModule() {
        return idMonModule;
    }
    public void setIdMonModule(String idMonModule) {
        this.idMonModule = idMonModule;
    }

    // サーバ分析パラメータ
    public String getMonAnaParam() {
        return monAnaParam;
    }
    public void setMonAnaParam(String monAnaParam) {
        this.monAnaParam = monAnaParam;
    }

    // デバイスメーカマスタ
    public long getDeviceMakerId() {
        // Returns 0 if the setter was never called, since the field is a primitive long.
        return deviceMakerId;
    }
    public void setDeviceMakerId(long deviceMakerId) {
        this.deviceMakerId = deviceMakerId;
    }

    // デバイス機種マスタ
    public long getDeviceCodeId() {
        return deviceCodeId;
    }
    public void setDeviceCodeId(long deviceCodeId) {
        this.deviceCodeId = deviceCodeId;
    }

    // デバイスOSマスタ
    public long getDeviceOsId() {
        return deviceOsId;
    }
    public void setDeviceOsId(long deviceOsId) {
        this.deviceOsId = deviceOsId;
    }

    // デバイス情報
    public String getDeviceInfoLocalId() {
        return deviceInfoLocalId;
    }
    public void setDeviceInfoLocalId(String deviceInfoLocalId) {
        this.deviceInfoLocalId = deviceInfoLocalId;
    }

    // デバイス収集ツール情報
    public String getCollectType() {
        return collectType;
    }
    public void setCollectType(String collectType) {
        this.collectType = collectType;
    }

    // サーバ監視項目マスタ
    public String getMonItemId() {
        return monItemId;
    }
    public void setMonItemId(String monItemId) {
        this.monItemId = monItemId;
    }
}
