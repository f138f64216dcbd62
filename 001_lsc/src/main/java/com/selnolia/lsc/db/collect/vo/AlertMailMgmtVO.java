/*
 * Gathers everything one alert mail needs: the alert record, subject and message, the configured
 * conditions, detail rows and match rows, and a plugin response. getAlertContentObject merges
 * these into an AlertContentsObject, which getAlertContentObjectAsJSONString serializes with Gson.
 * The merge runs in a fixed order: thresholds, then detail rows, then match rows, then plugin
 * values, then a trace-log lookup. Several of these steps can switch the analysis type to "2" and
 * add detail entries, so the setters have to be called before the content object is built. Every
 * build queries the trace-log service again.
 */
package com.selnolia.lsc.db.collect.vo;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnolia.lsc.db.alert.vo.AlertContentsObject;
import com.selnolia.lsc.db.log.service.TraceLogMgmtService;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AlertMailMgmtVO extends BaseMgmtVO {
	/**
	 * Both event types stay at 9999 until a setter assigns a real value. The detail type also
	 * decides the text-monitoring handling in getAlertContentObject.
	 */
	private String alertMailEventType = "9999";
	private int alertMailEventDetailType = 9999;
	private String subject = "";
	private String message = "";
	private String detailDataInfo = "";
	private String alertDate = "";
	private List<AlertEmailVO> alertEmailList = null;
	private AlertRecord alertObject = null;
	private int alertCautionCount = 0;
	private int alertWarningCount = 0;
	private int acquireCautionCount = 0;
	private int acquireWarningCount = 0;
	private List<AlertConditionMgmtVO> alertConditions = null;
	private ModPluginResponseObject response = null;
	/**
	 * Starts as an empty list. The setter can store null, and the later isEmpty checks treat null
	 * the same as empty.
	 */
	private List<LinkedHashMap<String, Object>> detailMatchList = Lists.newArrayList();
	
	private List<Map<String, Object>> detailList = Lists.newArrayList();
	
	private boolean isAlertRecovery = false;	//リカバリ情報ならtrue
	private boolean isAcquireAlert = false;
	private boolean originalLogDisplay = true;

	/**
	 * Each instance creates its own service, which is used only for the trace-route lookup in
	 * getAlertContentObject.
	 */
	private TraceLogMgmtService traceLogMgmtService = new TraceLogMgmtService();
	

	public AlertMailMgmtVO(final AlertRecord ao) {
		// Objects.requireNonNull throws NullPointerException on a null record. The alert date is
		// copied from the record once, at construction time.
		this.alertObject = Objects.requireNonNull(ao);
		this.alertDate = ao.getAlertDate();
	}

	/**
	 * Starts with an empty alert record of that date (MailSender.syncAlertStatus reads its type).
	 */
	public AlertMailMgmtVO(String alertDate) {
		this(new AlertRecord());
		// The date is written to both this object and the fresh record, so getAlertDate and the
		// record give the same date.
		this.alertDate = alertDate;
		this.alertObject.setAlertDate(alertDate);
	}

	public boolean isAlertRecovery() {
		return isAlertRecovery;
	}

	public void setAlertRecovery(boolean isAlertRecovery) {
		this.isAlertRecovery = isAlertRecovery;
	}

	public String getAlertMailEventType() {
		return alertMailEventType;
	}

	public void setAlertMailEventType(String alertMailEventType) {
		this.alertMailEventType = alertMailEventType;
	}

	public int getAlertMailEventDetailType() {
		return alertMailEventDetailType;
	}

	public void setAlertMailEventDetailType(int alertMailEventDetailType) {
		this.alertMailEventDetailType = alertMailEventDetailType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public boolean isOriginalLogDisplay() {
		return originalLogDisplay;
	}

	public void setOriginalLogDisplay(boolean originalLogDisplay) {
		this.originalLogDisplay = originalLogDisplay;
	}

	public String getDetailDataInfo() {
		return detailDataInfo;
	}

	public void setDetailDataInfo(String detailDataInfo) {
		this.detailDataInfo = detailDataInfo;
	}

	public String getAlertDate() {
		return alertDate;
	}

	public List<AlertEmailVO> getAlertEmailList() {
		return alertEmailList;
	}

	public void setAlertEmailList(List<AlertEmailVO> alertEmailList) {
		this.alertEmailList = alertEmailList;
	}

	public AlertRecord getAlertObject() {
		return alertObject;
	}

	public int getAlertCautionCount() {
		return alertCautionCount;
	}

	public void setAlertCautionCount(int alertCautionCount) {
		this.alertCautionCount = alertCautionCount;
	}

	public int getAlertWarningCount() {
		return alertWarningCount;
	}

	public void setAlertWarningCount(int alertWarningCount) {
		this.alertWarningCount = alertWarningCount;
	}

	public List<AlertConditionMgmtVO> getAlertConditions() {
		return alertConditions;
	}

	public void setAlertConditions(List<AlertConditionMgmtVO> alertConditions) {
		this.alertConditions = alertConditions;
	}
	
	public List<LinkedHashMap<String, Object>> getDetailMatchList() {
		return detailMatchList;
	}

	public void setDetailMatchList(List<LinkedHashMap<String, Object>> detailMatchList) {
		this.detailMatchList = detailMatchList;
	}
	
	public ModPluginResponseObject getResponse() {
		return response;
	}

	public void setResponse(ModPluginResponseObject response) {
		this.response = response;
	}
	
	public List<Map<String, Object>> getDetailList() {
		return detailList;
	}

	public void setDetailList(List<Map<String, Object>> detailList) {
		this.detailList = detailList;
	}

	public String getAlertContentObjectAsJSONString(){
		// HTML escaping is turned off, so characters such as < and & in mail content stay literal
		// in the JSON.
		final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String json = gson.toJson(this.getAlertContentObject());
		return json;
	}
	
	public AlertContentsObject getAlertContentObject(){
		AlertRecord alertObj = this.getAlertObject();
		
		AlertContentsObject contsObject = new AlertContentsObject();
		contsObject.setAlertType(Integer.valueOf(alertObj.getAlertType()));
		contsObject.setAlertDetailType(this.getAlertMailEventDetailType());
		contsObject.setAlertValueForDisplay(alertObj.getAlertValueForDisplay());

		List<AlertConditionMgmtVO> alertConditions = this.getAlertConditions(); //設定値
		
		if(alertConditions != null && alertConditions.size() > 0) {
			boolean hasCaution = false;
			boolean hasWarning = false;
			String cautionCondValue = "";
			String cautionMatchingValue = "";
			int cautionJudgeCount = 0;
			String warningCondValue = "";
			String warningMatchingValue = "";
			int warningJudgeCount = 0;
			
			// Type "1" fills the caution values and type "2" fills the warning values. If several
			// conditions share a type, the last one wins. A value that is not a whole number
			// (fnChgStrCurrency returns null) is kept raw as the matching value and switches the
			// analysis type to "2". For example, "1500" becomes "1,500", while "ERROR.*" is stored
			// as the matching value "ERROR.*".
			for(final AlertConditionMgmtVO cond : alertConditions){
				if(cond.getAlertType().equals("1")){
					// 注意
					hasCaution = true;
					cautionCondValue = fnChgStrCurrency(cond.getCondValue());
					// The judge count is unboxed to an int, so every condition reaching here needs
					// its judge count set. A null count throws NullPointerException.
					cautionJudgeCount = cond.getJudgeCount();

					if(cautionCondValue == null){
						cautionMatchingValue = cond.getCondValue();
						contsObject.setAnalysisType("2");
					}
				}
				if(cond.getAlertType().equals("2")){
					// 警告
					hasWarning = true;
					warningCondValue = fnChgStrCurrency(cond.getCondValue());
					// 閾値をカンマ区切りで表示させる
					
					warningJudgeCount = cond.getJudgeCount();
					if(warningCondValue == null){
						warningMatchingValue = cond.getCondValue();
						contsObject.setAnalysisType("2");
					}
				}
			}
			
			if(hasCaution){
				// One analysis type serves both levels. For example, with a numeric caution "100"
				// and a non-numeric warning, the type becomes "2", so caution gets its matching
				// value, which is still "" because its value was numeric.
				if(contsObject.getAnalysisType().equals("1")){
					// 閾値
					contsObject.setCautionConditionValue(cautionCondValue);
				}else{
					//アラートが発生した原因となる詳細データ
					contsObject.setCautionMatchingValue(cautionMatchingValue);
				}
				//判定回数
				contsObject.setCautionJudgeCount(cautionJudgeCount);
			}
			if(hasWarning){
				if(contsObject.getAnalysisType().equals("1")){
					// 閾値
					contsObject.setWarningConditionValue(warningCondValue);
				}else{
					//アラートが発生した原因となる詳細データ
					contsObject.setWarningMatchingValue(warningMatchingValue);
				}
				//判定回数
				contsObject.setWarningJudgeCount(warningJudgeCount);
			}
		}

		// Every key and value of each detail map is trimmed and added. String.valueOf turns a null
		// value into the text "null".
		if(!CollectionUtils.isEmpty(this.getDetailList())){
			for(Map<String, Object> event : this.getDetailList()){
				for(Iterator<String> it = event.keySet().iterator(); it.hasNext();){
					String k = it.next();
					String v = String.valueOf(event.get(k));
					k = k.trim();
					v = v.trim();
					contsObject.addDetailList(k, v);
				}
			}
			
			// For detail type 7, the pattern setting name and the matched value come from the
			// alert record, and the analysis type is forced to "2" after the detail rows are
			// added.
			if (contsObject.getAlertDetailType() == 7 /* テキスト監視 */) {
				String appRexpSettingName = this.getAlertObject().getAnalysisSettingName();
				contsObject.setTxtMatName(appRexpSettingName);
				contsObject.setWarningMatchingValue(this.getAlertObject().getAnalysisValue());
				contsObject.setAnalysisType("2");
			}
		}else{
			if (contsObject.getAlertDetailType() == 7 /* テキスト監視 */) {
				
				contsObject.setAnalysisType("2");
				
				// The original log line is added under a localized label only when display is
				// enabled and the message is non-empty.
				if(this.isOriginalLogDisplay() && StringUtils.isNotEmpty(this.getMessage())){
					final String originalDataLable = GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.monitor.collect.support.mail.alert.label.original.log");
					contsObject.addDetailList(originalDataLable, this.getMessage());
				}
				
				String appRexpSettingName = this.getAlertObject().getAnalysisSettingName();
				contsObject.setTxtMatName(appRexpSettingName);
				contsObject.setWarningMatchingValue(this.getAlertObject().getAnalysisValue());
			}
		}
		
		// Each match row is added as a whole map, and any non-empty list forces the analysis type
		// to "2".
		if(!CollectionUtils.isEmpty(this.getDetailMatchList())){
			for(final LinkedHashMap<String, Object> item : this.getDetailMatchList()){
				contsObject.addDetailList(item);
			}
			contsObject.setAnalysisType("2");
		}

		if(this.getResponse() != null){
			if(!CollectionUtils.isEmpty(this.getResponse().getValues())){
				for(final ModValueObject mv : this.getResponse().getValues()){
					contsObject.addDetailList(mv.getName(), mv.getValue());
				}
			}
		}
		
		// The collection id is turned into a string for the query. Only the first returned entry
		// becomes the trace route, and nothing is set when the result is empty or null.
		List<String> traceLog = traceLogMgmtService.selectDeviceTraceLogByCollectId(this.getCollectId() + "", 1);
		if(!CollectionUtils.isEmpty(traceLog)){
			contsObject.setTraceRoute(traceLog.get(0));
		}
		
		return contsObject;
	}
	
	/**
	 *  ログ内容通貨型に変換
	 * @param strCurrency
	 * @return 変換に失敗した場合は値を返さず、nullで返す
	 */
	private static String fnChgStrCurrency( String strCurrency ){

		//変数宣言
		String rtnStr = "";

		// Only text that Integer.parseInt accepts is formatted. For example, "1234567" gives
		// "1,234,567". Null input, "12.5", or a number outside the int range throws
		// NumberFormatException, which is mapped to null.
		try{
			//通貨型のフォーマットを作成
			final DecimalFormat df = new DecimalFormat("#,##0");
			//文字列を1度数値型変換後に通貨型へ変換
			rtnStr = String.valueOf(df.format(Integer.parseInt(strCurrency)));
		
			//返却
			return rtnStr;
		}catch(NumberFormatException nfe){
			return null;
		}
	}
	
	public boolean isAcquireAlert() {
		return isAcquireAlert;
	}

	public void setAcquireAlert(boolean isAcquireAlert) {
		this.isAcquireAlert = isAcquireAlert;
	}
	
	public void setAcquireJudgeCount(final CollectionConfiguration config){
		// A null configuration resets both counts to 0. A configuration without monitoring
		// parameters returns early and keeps the current counts.
		if(config == null) {
			this.acquireCautionCount = 0;
			this.acquireWarningCount = 0;
		}else{
			MonitoringParamMgmtVO param = config.getMonitoringParams();
			if(param == null) return; 
			this.acquireCautionCount = param.getCautionCount();
			this.acquireWarningCount = param.getWarningCount();
		}
	}

	public int getAcquireCautionCount() {
		return acquireCautionCount;
	}

	public int getAcquireWarningCount() {
		return acquireWarningCount;
	}

}
