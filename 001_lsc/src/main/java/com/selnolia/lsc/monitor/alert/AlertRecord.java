/*
 * Holds one alert as a mutable set of fields that callers fill through setters and that
 * toJsonObject turns into a JSON object for sending. Every field starts with a default rather than
 * null: strings are empty, the sub-type is -1 and both counters are 0. The display value is read
 * through a fallback getter, so it repeats the raw alert value unless a separate one was set.
 * AlertSender checks records with isValidAlert and serializes them with toJsonObject.
 */
package com.selnolia.lsc.monitor.alert;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * <p>アラートオブジェクトクラス
 */
@SuppressWarnings("unchecked")
public class AlertRecord
{
    /**
     * String fields start as "" rather than null, so an untouched record writes "" into the JSON,
     * and AlertSender.isValidAlert treats that "" as missing.
     */
    private String deviceInfoLocalId = "";
    private String basicSettingLocalId = "";
    private String deviceName = "";
    private String collectName = "";
    private String alertDate = "";
    private String alertType = "";
    /**
     * Stays -1 until setAlertSubType is called, and goes into the JSON as the number -1.
     */
    private int alertSubType = -1;
    private String alertInfo = "";
    private String alertFlg = "";
    private String alertValue = "";
    private String alertValueForDisplay = "";
    private String analysisValue = "";
    private String analysisSettingName = "";
    private String log = "";
    /**
     * Both int fields start at 0 and are written to the JSON as numbers, not as strings.
     */
    private int alertMailStat = 0;
    private int incidentTime = 0;
    private String alertContents = "";

    /**
     * 装置詳細ID.
     * @return deviceInfoLocalId
     */
    public String getDeviceInfoLocalId() {
        return deviceInfoLocalId;
    }

    /**
     * 装置詳細IDセッタ.
     * @param  deviceInfoLocalId 装置詳細ID
     */
    public void setDeviceInfoLocalId(String deviceInfoLocalId) {
        this.deviceInfoLocalId = deviceInfoLocalId;
    }

    /**
     * 収集設定ID.
     * @return basicSettingLocalId
     */
    public String getBasicSettingLocalId() {
        return basicSettingLocalId;
    }

    /**
     * 収集設定ID.
     * @param  basicSettingLocalId 収集設定ID
     */
    public void setBasicSettingLocalId(String basicSettingLocalId) {
        this.basicSettingLocalId = basicSettingLocalId;
    }

    /**
     * 機器名.
     * @return deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }
    /**
     * 機器名セッタ.
     * @param  deviceName 機器名
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * 機器詳細(収集項目名).
     * @return collectName
     */
    public String getCollectName() {
        return collectName;
    }
    /**
     * 機器詳細(収集項目名)セッタ.
     * @param collectName 機器詳細(収集項目名)
     */
    public void setCollectName(String collectName) {
        this.collectName = collectName;
    }

    /**
     * アラート発生日.
     * @return アラート発生日
     */
    public String getAlertDate() {
        return alertDate;
    }
    /**
     * アラート発生日セッタ.
     * @param  alertDate アラート発生日
     */
    public void setAlertDate(String alertDate) {
        this.alertDate = alertDate;
    }

    /**
     * アラート種別
     * @return アラート種別
     */
    public String getAlertType() {
        return alertType;
    }
    /**
     * アラート種別セッタ.
     * @param  alertType アラート種別
     */
    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    /**
     * アラートサブ種別
     * @return アラートサブ種別
     */
    public int getAlertSubType() {
        return alertSubType;
    }
    /**
     * アラートサブ種別セッタ.
     * @param  alertSubType アラートサブ種別
     */
    public void setAlertSubType(int alertSubType) {
        this.alertSubType = alertSubType;
    }

    /**
     * アラート情報
     * @return アラート情報
     */
    public String getAlertInfo() {
        return alertInfo;
    }
    /**
     * アラート情報セッタ.
     * @param  alertInfo アラート情報
     */
    public void setAlertInfo(String alertInfo) {
        this.alertInfo = alertInfo;
    }

    /**
     * アラートフラグ
     * @return アラートフラグ
     */
    public String getAlertFlg() {
        return alertFlg;
    }
    /**
     * アラートフラグセッタ.
     * @param  alertFlg アラートフラグ
     */
    public void setAlertFlg(int  alertFlg) {
        // Stores the decimal text of the number, so 2 becomes "2" and getAlertFlg returns a String
        // whichever overload set it.
        this.alertFlg = String.valueOf(alertFlg);
    }
    public void setAlertFlg(String  alertFlg) {
        // Stores the value unchanged, including null or ""; AlertSender.isValidAlert rejects a
        // record with either value.
        this.alertFlg = alertFlg;
    }

    /**
     * 閾値超過・障害検知した実際の値
     * @return 閾値超過・障害検知した実際の値
     */
    public String getAlertValue() {
        return alertValue;
    }
    /**
     * 閾値超過・障害検知した実際の値セッタ.
     * @param  alertValue 閾値超過・障害検知した実際の値
     */
    public void setAlertValue(String alertValue) {
        this.alertValue = alertValue;
    }

    /**
     * 表示用の値セッタ.
     * @param  alertValueForDisplay 表示用の値
     */
    public void setAlertValueForDisplay(String alertValueForDisplay) {
        this.alertValueForDisplay = alertValueForDisplay;
    }

    /**
     * 表示用の値を取得する. 空の場合は実際の値を返す.
     * @return 表示用の値
     */
    public String getAlertValueForDisplay() {
        // StringUtils.isEmpty counts both null and "" as empty, so either falls back to
        // alertValue. For example, alertValue "85" with no display value returns "85", while
        // display value "85%" returns "85%".
        if (!StringUtils.isEmpty(alertValueForDisplay))
        {
            return alertValueForDisplay;
        }

        return alertValue;
    }

    /**
     * アラートメッセージ生成に使用した分析結果スレッドの基準値取得結果の値
     * @return 基準値取得結果の値
     */
    public String getAnalysisValue() {
        return analysisValue;
    }
    /**
     * アラートメッセージ生成に使用した分析結果スレッドの基準値取得結果の値セッタ.
     * @param  analysisValue アラートメッセージ生成に使用した分析結果スレッドの基準値取得結果の値
     */
    public void setAnalysisValue(String analysisValue) {
        this.analysisValue = analysisValue;
    }

    /**
     * ログ
     * @return ログ
     */
    public String getLog() {
        return log;
    }
    /**
     * ログセッタ.
     * @param  log ログ
     */
    public void setLog(String log) {
        this.log = log;
    }

    /**
     * 変化ログ取得機能アラートの通知ステータス
     * @return 変化ログ取得機能アラートの通知ステータス
     */
    public int getAlertMailStat() {
        return alertMailStat;
    }
    /**
     * 変化ログ取得機能アラートの通知ステータスセッタ.
     * @param  alertMailStat 変化ログ取得機能アラートの通知ステータス
     */
    public void setAlertMailStat(int alertMailStat) {
        this.alertMailStat = alertMailStat;
    }

    /**
     * 障害発生回数
     * @return 障害発生回数
     */
    public int getIncidentTime() {
        return incidentTime;
    }
    /**
     * 発生回数セッタ.
     * @param  incidentTime 発生回数
     */
    public void setIncidentTime(int incidentTime) {
        this.incidentTime = incidentTime;
    }

    /**
     * アラートメッセージの文字列
     * @return アラートメッセージの文字列
     */
    protected String getAlertContents() {
        // Although this getter is protected, toJsonObject in the same class still reads it, so the
        // message text reaches the JSON.
        return alertContents;
    }
    /**
     * アラートメッセージの文字列セッタ.
     * @param  alertContents アラートメッセージの文字列
     */
    public void setAlertContents(String alertContents) {
        this.alertContents = alertContents;
    }

    /**
     * JSONのオブジェクトを生成する
     * @return JSONのオブジェクト
     */
    public JSONObject toJsonObject(){
        // Creates a new object on every call, so setter calls made afterwards do not change
        // objects that were already returned.
        JSONObject oObj = new JSONObject();
        oObj.put("deviceInfoLocalId", this.getDeviceInfoLocalId());
        oObj.put("basicSettingLocalId", this.getBasicSettingLocalId());
        oObj.put("deviceName", this.getDeviceName());
        oObj.put("collectName", this.getCollectName());
        oObj.put("alertDate", this.getAlertDate());
        oObj.put("alertType", this.getAlertType());
        // alertSubType, alertMailStat and incidentTime are autoboxed to Integer, so in the JSON
        // they are numbers while the other keys hold strings.
        oObj.put("alertSubType",this.getAlertSubType());
        oObj.put("alertInfo", this.getAlertInfo());
        oObj.put("alertFlg", this.getAlertFlg());
        oObj.put("alertValue", this.getAlertValue());
        // Goes through the fallback getter, so this key carries the same text as alertValue
        // whenever no separate display value was set.
        oObj.put("alertValueForDisplay", this.getAlertValueForDisplay());
        oObj.put("analysisValue", this.getAnalysisValue());
        oObj.put("log", this.getLog());
        oObj.put("alertMailStat", this.getAlertMailStat());
        oObj.put("incidentTime", this.getIncidentTime());
        oObj.put("alertContents", this.getAlertContents());

        // Each key matches the field name; AlertSender.sendAlertList collects these objects into
        // one JSON array.
        return oObj;
    }

    /**
     * アラートのもとになる閾値の分析結果名
     * @return アラートのもとになる閾値の分析結果名
     */
    public String getAnalysisSettingName() {
        return analysisSettingName;
    }
    /**
     * アラートのもとになる閾値の分析結果名セッタ.
     * @param  analysisSettingName アラートのもとになる閾値の分析結果名
     */
    public void setAnalysisSettingName(String analysisSettingName) {
        this.analysisSettingName = analysisSettingName;
    }
}
