/*
 * Holds the outcome of one monitoring run for one item on one device and serialises it as a single
 * escaped CSV line. Callers fill the identifiers, statuses, text results and dates through
 * setters, then call toCsvRow. toCsvRow relies on escapeField for free text and on formatDateParts
 * and formatDate for timestamps. Date fields are copied on both set and get, so the stored times
 * cannot change through a shared Date. The monitor date and both real monitor dates must be set
 * before toCsvRow is called.
 */
package com.selnolia.lsc.monitor;

import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.scoop.parser.date.DateUtil2;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 監視項目の監視結果を保持するクラス。
 *
 */
public class MonitorResult {

	private static final Logger logger = LogManager.getLogger(MonitorResult.class);

	private String  hostName;         //ホスト名
	private String  hostIp;         //ホストIP
	private String  collectType;        //監視種別
	private Integer groupId;         //監視グループID
	private Integer deviceId;        //監視対象機器ID
	private Integer collectId;        //監視項目ID
	private String  collectName;    //監視項目名
	private String  targetName;    //監視対象名
	private String  deviceIp;    //監視対象機器IP
	private String  deviceName;      //監視対象機器名
	private String logClass="0";      //監視ログクラス
	private String message = "";      //メッセージ内容
	private String error = "";        //エラー内容
	private String resultDetail = ""; //各種監視結果
	private String resultNote = ""; //各種監視結果2
	private String resultExtra = ""; //各種監視結果3
	private String reportPart1 = "";
	private String reportPart2 = "";
	private String reportPart3 = "";

	private Date retry1Time;         //1回目のリトライ時間
	private Date retry2Time;         //2回目のリトライ時間
	/**
	 * The overall status starts as UNKNOWN, while each of the three report statuses starts as
	 * FAIL. Those columns therefore read as failed unless a setter changes them.
	 */
	private MonitorStatus status = MonitorStatus.UNKNOWN; //監視結果
	private MonitorStatus reportStatus1 = MonitorStatus.FAIL;//通常監視時の結果
	private MonitorStatus reportStatus2 = MonitorStatus.FAIL;//1回目のリトライ時の結果
	private MonitorStatus reportStatus3 = MonitorStatus.FAIL;//2回目のリトライ時の結果
	private String  monitorModuleId = "";
	private String  observed = "";
	private String  analysis = "";
	private String reserved;
	private String analysisCond = "";
	private String outputMessage = "";
	private String saveFileName = "";	//保存ファイル名

	private Date monitorDate;        //監視時間
	private Date realMonitorStartDate; //実監視開始時間
	private Date realMonitorEndDate; //実監視終了時間

	/*
	 * デフォルトコンストラクタ
	 */
	public MonitorResult() {
		// Host name and IP are filled from the license manager at construction rather than from
		// the monitored device.
		this.hostName = LicenseManager.getLicenseSerial();
		this.hostIp = LicenseManager.getLicenseHolder();
	}

	/*
	 * GET/SET
	 */
	public Integer getCollectId() {
		return collectId;
	}
	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}
	public String getCollectType() {
		return collectType;
	}
	public void setCollectType(String collectType) {
		this.collectType = collectType;
	}
	public Integer getGroupId() {
		return groupId;
	}
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	public Integer getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getResultDetail() {
		return resultDetail;
	}
	public void setResultDetail(String value) {
		this.resultDetail = value;
	}
	public String getResultNote() {
		return resultNote;
	}
	public void setResultNote(String value2) {
		this.resultNote= value2;
	}
	public String getResultExtra() {
		return resultExtra;
	}
	public void setResultExtra(String value3) {
		this.resultExtra = value3;
	}
	public String getReportPart1() {
		return reportPart1;
	}
	public void setReportPart1(String rp1) {
		this.reportPart1 = rp1;
	}
	public String getReportPart2() {
		return reportPart2;
	}
	public void setReportPart2(String rp2) {
		this.reportPart2 = rp2;
	}
	public String getReportPart3() {
		return reportPart3;
	}
	public void setReportPart3(String rp3) {
		this.reportPart3 = rp3;
	}
	public MonitorStatus getStatus() {
		return status;
	}
	public void setStatus(MonitorStatus status) {
		this.status = status;
	}
	public MonitorStatus getReportStatus1() {
		return reportStatus1;
	}
	public void setReportStatus1(MonitorStatus rt1) {
		this.reportStatus1 = rt1;
	}
	public MonitorStatus getReportStatus2() {
		return reportStatus2;
	}
	public void setReportStatus2(MonitorStatus rt2) {
		this.reportStatus2 = rt2;
	}
	public MonitorStatus getReportStatus3() {
		return reportStatus3;
	}
	public void setReportStatus3(MonitorStatus rt3) {
		this.reportStatus3 = rt3;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getCollectName() {
		return collectName;
	}
	public void setCollectName(String collectName) {
		this.collectName = collectName;
	}

	public void setLogClass(String logClass){
		this.logClass=logClass;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String target) {
		this.targetName = target;
	}

	public Date getMonitorDate() {
		// クローン(防御的コピー)を返す
		if (this.monitorDate != null) {
			return new Date(this.monitorDate.getTime());
		}
		return null;
	}
	/**
	 * Passing null throws NullPointerException, since getTime is called unconditionally; the
	 * getter, by contrast, tolerates an unset value.
	 */
	public void setMonitorDate(Date monitorDate) {
		// クローン(防御的コピー)を保存する
		this.monitorDate = new Date(monitorDate.getTime());
	}

	public Date getRealMonitorStartDate() {
		// クローン(防御的コピー)を返す
		if (this.realMonitorStartDate != null) {
			return new Date(this.realMonitorStartDate.getTime());
		}
		return null;
	}
	public void setRealMonitorStartDate(Date realMonitorStartDate) {
		// クローン(防御的コピー)を保存する
		this.realMonitorStartDate = new Date(realMonitorStartDate.getTime());
	}

	public Date getRealMonitorEndDate() {
		// クローン(防御的コピー)を返す
		if (this.realMonitorEndDate != null) {
			return new Date(this.realMonitorEndDate.getTime());
		}
		return null;
	}
	public void setRealMonitorEndDate(Date realMonitorEndDate) {
		// クローン(防御的コピー)を保存する
		this.realMonitorEndDate = new Date(realMonitorEndDate.getTime());
	}

	/**
	 * Builds 41 comma-separated fields in a fixed order: two IDs, status, detail, constant 0,
	 * three report parts, three report statuses, two retry times, and constant 1. Then come seven
	 * fields for each of the three dates, the run time in seconds, message, error, module ID,
	 * observed value and analysis. Null IDs or a null module ID are written as the text null, and
	 * the final trim strips surrounding whitespace.
	 */
	public String toCsvRow() {
		StringBuilder sb = new StringBuilder(); //CSV行

		sb.append(this.getDeviceId()).append(",");          //監視対象機器ID
		sb.append(this.getCollectId()).append(",");         //監視項目ID
		// The overall status is written through getValue, while the report statuses below use
		// their default string conversion, so the two kinds of status column may differ in format.
		sb.append(this.getStatus().getValue()).append(",");            //監視結果
		sb.append(this.escapeField(this.getResultDetail())).append(",");  //各種監視結果
		sb.append("0").append(",");  //監視ログクラス 常に 0
		sb.append(this.escapeField(this.getReportPart1())).append(",");
		sb.append(this.escapeField(this.getReportPart2())).append(",");
		sb.append(this.escapeField(this.getReportPart3())).append(",");
		sb.append(this.getReportStatus1()).append(",");    //通常監視時の結果
		sb.append(this.getReportStatus2()).append(",");    //1回目のリトライ時の結果
		sb.append(this.getReportStatus3()).append(",");    //2回目のリトライ時の結果

		// A missing retry time leaves an empty field rather than dropping the column, which keeps
		// later fields in place.
		String retryDate = "";
		if (this.getRetry1Time() != null) {
			retryDate = formatDate(this.getRetry1Time());
		}
		sb.append(retryDate).append(",");    //1回目のリトライ時間
		retryDate = "";
		if (this.getRetry2Time() != null) {
			retryDate = formatDate(this.getRetry2Time());
		}
		sb.append(retryDate).append(",");    //2回目のリトライ時間
		sb.append("1").append(",");    //常に 1

		// Each call ends with its own comma, so no separator is appended between these three.
		sb.append(this.formatDateParts(this.getMonitorDate())); // 監視時間
		sb.append(this.formatDateParts(this.getRealMonitorStartDate())); //実監視開始時間
		sb.append(this.formatDateParts(this.getRealMonitorEndDate())); //実監視終了時間

		// Uses truncating division. For example, a start of 10:00:00.000 and an end of
		// 10:01:30.900 give 90900 ms and 90 seconds. An end before the start yields a negative
		// count.
		long workTimeMs  = this.getRealMonitorEndDate().getTime() - this.getRealMonitorStartDate().getTime();
		int workTimeSec = (int)(workTimeMs / 1000);
		sb.append(workTimeSec).append(",");           //実監視所要時間

		sb.append(this.escapeField(this.getMessage())).append(",");  //メッセージ内容
		sb.append(this.escapeField(this.getError())).append(",");  //エラー内容

		sb.append(this.getMonitorModuleId()).append(",");         //　監視実行モジュール
		sb.append(this.escapeField(this.getObserved())).append(",");  //　観測値
		sb.append(this.escapeField(this.getAnalysis()));  //　分析結果

		return sb.toString().trim();
	}

	/**
	 * フィールド文字列をエスケープする。
	 * @param message エスケープ対象文字列
	 * @return String エスケープ済み文字列
	 */
	private String escapeField(String message) {
		if (message == null) {
			return "";
		}

		// Backslashes are doubled first so that text already containing a backslash followed by r,
		// n or c cannot be mistaken for an escape added below. For example, a,b plus a line feed
		// plus c becomes a\cb\nc with literal backslashes.
		message = message.replaceAll("\\\\", "\\\\\\\\");
		message = message.replaceAll("\r", "\\\\r"); //復帰
		message = message.replaceAll("\n", "\\\\n"); //改行
		// Commas are escaped so free text never splits a CSV field.
		message = message.replaceAll(",", "\\\\c");
		// Trimming happens after CR and LF are escaped, so only spaces, tabs and other control
		// characters at the ends are removed.
		return message.trim();
	}

	/*
	 * 日時を文字列とUTCでの各要素に分解してカンマ区切りで返す
	 */
	protected String formatDateParts(Date date) {
		// Produces seven fields, each followed by a comma: the formatted date, then the UTC year,
		// month, weekday, day of month, hour and minute. Seconds are not included. A null date
		// makes setTime throw NullPointerException.
		StringBuilder sb = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The instant is set before the zone is switched, so the fields below read that same
		// instant in UTC whatever the default zone is.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		// 曜日計算
		// Calendarの曜日は1(日曜)から始まるため-1する
		sb.append(this.formatDate(date)).append(",");
		sb.append(cal.get(Calendar.YEAR)).append(",");
		// MONTH is zero-based, so January is written as 1 after adding one.
		sb.append(cal.get(Calendar.MONTH) + 1).append(",");
		// The resulting range is 0 to 6; for example, a Wednesday gives 4 - 1 = 3.
		sb.append(cal.get(Calendar.DAY_OF_WEEK) - 1).append(",");
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(",");

		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(",");
		sb.append(cal.get(Calendar.MINUTE)).append(",");
		return sb.toString();
	}

	protected String formatDate(Date date) {
		String convDate = null;
		try {
			// On any exception from DateUtil2 the error is logged and null is returned, which
			// callers appending it write as the text null.
			convDate = DateUtil2.formatDate(date);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return convDate;
	}
	public Date getRetry1Time() {
		// クローン(防御的コピー)を返す
		if (this.retry1Time != null) {
			return new Date(this.retry1Time.getTime());
		}
		return null;
	}
	public void setRetry1Time(Date retry1Time) {
		// クローン(防御的コピー)を保存する
		this.retry1Time = new Date(retry1Time.getTime());
	}
	public Date getRetry2Time() {
		// クローン(防御的コピー)を返す
		if (this.retry2Time != null) {
			return new Date(this.retry2Time.getTime());
		}
		return null;
	}
	public void setRetry2Time(Date retry2Time) {
		// クローン(防御的コピー)を保存する
		this.retry2Time = new Date(retry2Time.getTime());
	}
	
	public String getMonitorModuleId() {
		return monitorModuleId;
	}
	public void setMonitorModuleId(String monModId) {
		this.monitorModuleId = monModId;
	}
	public String getObserved() {
		return observed;
	}
	public void setObserved(String observed) {
		this.observed = observed;
	}
	public String getAnalysis() {
		return analysis;
	}
	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}
	public String getReserved() {
		return reserved;
	}
	public void setReserved(String reserved1) {
		this.reserved = reserved1;
	}
	public String getAnalysisCond() {
		return analysisCond;
	}
	public void setAnalysisCond(String analysisCond) {
		this.analysisCond = analysisCond;
	}
	public String getOutputMessage() {
		return outputMessage;
	}
	public void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}
	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}
}
