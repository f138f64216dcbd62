/*
 * Base for monitors that run a collection query one or more times under a configured retry
 * pattern, reduce those runs to one ActionRecord, and turn alert status changes into alert mails.
 * A subclass supplies its handlers and processQuery. processQueries clears the retry list, runs
 * the pattern and wraps the chosen record with the runs in an ActionResult, which the subclass's
 * logging and alerting methods then consume. commonWatchInitial fills alertConditions and must run
 * before checkAlert or getAnalysisValueAndCondition, because both iterate that list. checkAlert
 * leaves its match details in the alertType, alertCondVal and alertWarningDecisionStat fields, and
 * the alert helpers send mail only when the previous and current alert status differ.
 */
package com.selnolia.lsc.monitor.collection.support.base;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.AlertConstants;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.dict.service.CodeDictionaryMgmtService;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.global.CollectParamJson;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.alert.AlertSender;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatusTransitionManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

// 기본 감시구현 추상 클래스
public abstract class AbstractMonitor {

	/**
	 * One logger for the whole class, so messages from every subclass are logged under this
	 * class's name.
	 */
	protected final static Logger logger = LogManager.getLogger(AbstractMonitor.class);

    /**
     * These service instances are static, so every monitor instance in the process shares the same
     * four objects.
     */
    protected static final EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
    protected static final CollectMgmtService collectMgmtService = new CollectMgmtService();
    protected static final LogDataManagementService logDataManagementService = new LogDataManagementService();
    protected static final CodeDictionaryMgmtService codeDictionaryMgmtService = new CodeDictionaryMgmtService();

	/**
	 * 구성정보
	 */
	protected MonitorConfiguration monitorConfig = null;

	/**
	 * The value list of the retry.
	 */
	protected List<ActionRecord> retryValueList = Lists.newArrayList();

	/**
	 * The event handler list.
	 */
	protected List<MonitorHandler> eventHandlers = null;


	/**
	 * The module version
	 */
	protected String moduleVersion = "0";

	/**
	 * List of getting alert condition from DB.
	 */
	protected List<AlertConditionMgmtVO> alertConditions = null;

	/**
	 * Called from the public constructor before any subclass field initializer has run, so an
	 * override can't read subclass instance fields. It must not return null, because
	 * handleInitialize calls size() on the result.
	 */
	abstract protected List<MonitorHandler> createEventHandler();
	
	/**
	 * Set by checkAlert to the condition value that matched, and kept until a later match
	 * overwrites it.
	 */
	protected String alertCondVal = "";
	
	/**
	 * Set by checkAlert to the condition type ("1" or "2") of the last match. It is not cleared
	 * when no condition matches.
	 */
	protected String alertType = "";
	
	/**
	 * Starts at 3. checkAlert sets it to 1 for string, regex and negated-regex matches and to 5
	 * for a single-threshold match with a non-"1" operator. Range matches and single-threshold
	 * matches with operator "1" leave it unchanged.
	 */
	protected int alertWarningDecisionStat = 3;

	/**
	 * Constructor.
	 */
	@SuppressWarnings("unused")
	private AbstractMonitor() {
		
	}

	/**
	 * Constructor.
	 * @param configuration
	 */
	public AbstractMonitor(MonitorConfiguration configuration) {
		// The configuration is stored before the handlers are created, so that handleInitialize
		// can pass it on to each of them.
		this.monitorConfig = configuration;
		this.eventHandlers = this.createEventHandler();

		// This runs after the field initializers, so retryValueList already exists when any
		// handler receives the config.
		this.handleInitialize();
	}

	/**
	 * Passes the configuration to each handler in list order. A handler that throws is logged and
	 * skipped, and the others still get the config.
	 */
	protected void handleInitialize() {
		for (int i = 0; i < this.eventHandlers.size(); i++) {
			MonitorHandler eventHandler = this.eventHandlers.get(i);
			try {
				eventHandler.setConfig(this.monitorConfig);
				
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
	}

	/**
	 * Calls onStart on each handler, logging and skipping any that throw so that the loop always
	 * reaches the end of the list.
	 */
	public void handleDestroy() {
		for (int i = 0; i < this.eventHandlers.size(); i++) {
			MonitorHandler eventHandler = this.eventHandlers.get(i);
			try {
				eventHandler.onStart();
				
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	/**
	 * Creates the event.
	 * @param status the status
	 * @param realMonitorStartDate the real monitor start date
	 * @param realMonitorEndDate the real monitor end date
	 * @param message the message
	 * @param value the value
	 * @param error the error
	 * @param retryValList the retry values
	 * @param retryStatusList the retry statuses
	 * @return the monitor result
	 */
	protected MonitorResult createEvent(MonitorStatus status,
										Date realMonitorStartDate,
										Date realMonitorEndDate,
										String message, 
										String value, 
										String error,
										List<String> retryValList,
										List<MonitorStatus> retryStatusList) {

		// Builds a result snapshot from the device and collection settings of monitorConfig plus
		// the run data passed in. retryValList and retryStatusList must be non-null, because their
		// sizes are read.
		MonitorResult event = new MonitorResult();

		// The group id is stored as a string on the device and is parsed here, so a non-numeric
		// value throws NumberFormatException.
		event.setGroupId(Integer.valueOf(this.monitorConfig.getDevice().getGroupId()));
		event.setDeviceId(this.monitorConfig.getDevice().getDeviceId());
		event.setDeviceIp(this.monitorConfig.getDevice().getDeviceIp());
		event.setDeviceName(this.monitorConfig.getDevice().getDeviceName());
		event.setCollectId(this.monitorConfig.getCollection().getCollectId());
		event.setCollectName(this.monitorConfig.getCollection().getCollectName());
		event.setCollectType(this.monitorConfig.getCollectType());
		MonitoringParamMgmtVO monParamVo = this.monitorConfig.getCollection().getMonitoringParams();
		// The monitor module id is copied only when monitoring parameters exist, and otherwise
		// stays at MonitorResult's default.
		if (monParamVo!=null) {
			event.setMonitorModuleId(monParamVo.getMonModId());	
		}
		
		event.setTargetName(this.monitorConfig.getCollection().getTarget());
		event.setMonitorDate(this.monitorConfig.getMonitoringDatetime());
		event.setRealMonitorStartDate(realMonitorStartDate);
		event.setRealMonitorEndDate(realMonitorEndDate);
		event.setMessage(message);
		event.setError(error);
		event.setResultDetail(value);
		// A failed or missing status takes the current alert status.
		if ((status == MonitorStatus.FAIL || status == null) && event.getCollectId() != null) {
			// The replacement status comes from the collector's status manager for this collect
			// id, so that manager must already exist.
			status = com.selnolia.lsc.monitor.collection.MonitorCollector.getStatusManager(event.getCollectId()).getCurrentAlertStatus();
		}
		
		// Up to three retry values fill the report parts in order, and lists of any other size
		// leave every part unset. Both retry times take the run start date. For example, two
		// values set parts 1 and 2 and only the first retry time.
		if (retryValList.size() == 3) {
			event.setReportPart1(retryValList.get(0));
			event.setReportPart2(retryValList.get(1));
			event.setReportPart3(retryValList.get(2));
			event.setRetry1Time(realMonitorStartDate);
			event.setRetry2Time(realMonitorStartDate);

		} else if (retryValList.size() == 2) {
			event.setReportPart1(retryValList.get(0));
			event.setReportPart2(retryValList.get(1));
			event.setRetry1Time(realMonitorStartDate);
			
		} else if (retryValList.size() == 1) {
			event.setReportPart1(retryValList.get(0));
		}

		// 正式結果ステータス保存
		event.setStatus(status);

		// 再試行値ステータス保存
		if (retryStatusList.size() == 3) {
			event.setReportStatus1(retryStatusList.get(0));
			event.setReportStatus2(retryStatusList.get(1));
			event.setReportStatus3(retryStatusList.get(2));

		} else if (retryStatusList.size() == 2) {
			event.setReportStatus1(retryStatusList.get(0));
			event.setReportStatus2(retryStatusList.get(1));

		} else if (retryStatusList.size() == 1) {
			event.setReportStatus1(retryStatusList.get(0));
		}

		return event;

	}

	/**
	 * Handles the event.
	 * @param event the event
	 */
	protected static void handleEvent(List<MonitorHandler> eventHandlers, MonitorResult event) {
		// Each handler gets the event in list order. If handleEvent2 throws, that same handler's
		// handleError receives the exception, and any failure there is logged, so one bad handler
		// never stops the rest.
		for (int i = 0; i < eventHandlers.size(); i++) {
			MonitorHandler eventHandler = eventHandlers.get(i);

			try {
				eventHandler.handleEvent2(event);
			} catch (Exception exception) {
				try {
					eventHandler.handleError(exception);

				} catch (Exception e) {
					logger.error(e.getMessage());

				}
			}
		}
	}

	/**
	 * With respect to the all the event handle errors when it occurs.
	 * @param exception the exception
	 */
	public static void handleException(List<MonitorHandler> eventHandlers, Exception exception) {
		// Hands the same exception to every handler, logging only the message of any secondary
		// failure so that the loop continues.
		for (int i = 0; i < eventHandlers.size(); i++) {
			MonitorHandler eventHandler = eventHandlers.get(i);

			try {
				eventHandler.handleError(exception);

			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Performs the Check.
	 */ 
	public ActionResult processQueries() {
		// Runs the configured retry pattern, then pairs the chosen record with the full list of
		// runs from this pass.
		ActionRecord lastValue = processQueriesByPattern();
		ActionResult result = new ActionResult(lastValue, getRetryValueList());

		return result;
	}

	/**
	 * Performs one collection attempt. Each pattern method calls it up to retryCount times and
	 * reads getStatus() from the result, so it must not return null.
	 */
	protected abstract ActionRecord processQuery();

	/**
	 * Process of log storage
	 */
	public abstract void processLogging(ActionResult action);

	/**
	 * Execution Alert process
	 */
	public abstract void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult action);

	/**
	 * Exec Monitor Alert process
	 */
	public abstract void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult action);
	
	/**
	 * Processes queries by pattern.
	 * 모니터링 정보의 패턴은 enum MonitorPattern 정의
	 * @see com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO 
	 * @return the action value
	 */
	protected ActionRecord processQueriesByPattern() {
		// The list is cleared first so that the counts and averages below see only the runs of
		// this pass.
		this.retryValueList.clear();
		
		switch (this.monitorConfig.getPattern()) {
			case PATTERN_OFF:
				return processQueriesByPatternRetryOff();
			case PATTERN1:
				return processQueriesByPatternPattern1();
			case PATTERN2:
				return processQueriesByPatternPattern2();
			case PATTERN3:
				return processQueriesByPatternPattern3();
			case PATTERN4:
				return processQueriesByPatternPattern4();
			default:
				// An unlisted pattern falls back to the no-retry behaviour.
				return processQueriesByPatternRetryOff();
		}
	}

    /**
     * 
     *  再試行なし
     * @return
     */
	protected ActionRecord processQueriesByPatternRetryOff() {
		ActionRecord value = null;

		// Stops at the first result that is not FAIL, so the list holds the failed attempts plus
		// at most one success. If retryCount is 0, nothing runs and getLastActionValue returns
		// null.
		for (int i = 0; i < this.monitorConfig.getRetryCount(); i++) {

			value = processQuery();
			this.retryValueList.add(value);

			// 実行成功
			if (value.getStatus() != MonitorStatus.FAIL) {
				break;
			}
		}

		return getActionValueRetryOff();
	}

	/**
	 * 1回実行して正常になるまで再試行 (MAX：再試行数)
	 * @return
	 */
	protected ActionRecord processQueriesByPatternPattern1() {

		ActionRecord value = null;

		// Unlike RetryOff, this loop stops only on OK. CAUTION and WARNING results also trigger
		// another attempt, up to retryCount runs in total.
		for (int i = 0; i < this.monitorConfig.getRetryCount(); i++) {

			value = processQuery();
			this.retryValueList.add(value);

			// 正常の場合
			if (value.getStatus() == MonitorStatus.OK) {
				break;
			}
		}

		return getActionValuePattern1();
	}

	/**
	 * 正常になるまで再試行　(MAX：再試行数)(但し、再試行数で正常レポートがないwooと、再試行数まで実行）
	 * @return
	 */
	protected ActionRecord processQueriesByPatternPattern2() {

		ActionRecord value = null;

		// 1回目は必ず実行してチェック
		value = processQuery();
		this.retryValueList.add(value);

		// If the first run is OK the list holds one record. Otherwise exactly retryCount - 1 more
		// runs follow without any early exit, so the list then holds retryCount records when
		// retryCount is at least 1.
		if (value.getStatus() != MonitorStatus.OK) {
			// 再試行数まで実行
			for (int i = 1; i < this.monitorConfig.getRetryCount(); i++) {
				value = processQuery();
				this.retryValueList.add(value);
			}

		}
		
		return getActionValuePattern2();
	}

	/**
	 * 再試行数まで実行　
	 * @return
	 */
	protected ActionRecord processQueriesByPatternPattern3() {
		ActionRecord value = null;
		// Always runs retryCount times with no early exit, then reduces the runs with the same
		// rule as Pattern2.
		for (int i = 0; i < this.monitorConfig.getRetryCount(); i++) {
			value = processQuery();
			this.retryValueList.add(value);
		}
		return getActionValuePattern3();
	}
	
	/**
	 * 再試行数まで実行　
	 * @see com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor#processQueries()
	 */
	protected ActionRecord processQueriesByPatternPattern4() {
		ActionRecord value = null;

		// Runs retryCount times, then averages every non-FAIL value regardless of its status.
		for (int i = 0; i < this.monitorConfig.getRetryCount(); i++) {
			value = processQuery();
			this.retryValueList.add(value);
		}
		return getActionValuePattern4();
	}

    // 再試行の中で、最終のデータ
    protected ActionRecord getLastActionValue() {
    
    	try {
    		// An empty list makes get(-1) throw. The exception is logged and null is returned, so
    		// callers of the reducers must handle null.
    		return this.retryValueList.get(this.retryValueList.size() - 1);
    	} catch (Exception e) {
    		logger.error(e.getMessage(), e);
    		return null;
    	}
    }
    
    // 再試行なし
    protected ActionRecord getActionValueRetryOff() {
    	return getLastActionValue();
    }

	// 正常になるまで再試行 (MAX：再試行数)　保存データは「最終行」のデータ
    protected ActionRecord getActionValuePattern1() {
    	return getLastActionValue();
    }

    // 正常になるまで再試行　(MAX：再試行数)(但し、再試行数で正常レポートがないwooと、再試行数まで実行）（評価の部分は「注意」「通知」の平均値）
    protected ActionRecord getActionValuePattern2() {
      	// Counts each status over this pass's runs. Example: three runs [WARNING, WARNING, OK]
      	// give WARNING=2, OK=1, CAUTION=0, so the WARNING records are averaged.
      	int numberFail	  = countMatches(MonitorStatus.FAIL);
    	int numberOK	  = countMatches(MonitorStatus.OK);
    	int numberNotice  = countMatches(MonitorStatus.CAUTION);
    	int numberWarning = countMatches(MonitorStatus.WARNING);
    	
    	// This comparison equals the list size only when every run was recorded, which holds in
    	// Pattern3 and in Pattern2 after a non-OK first run.
    	if (numberFail == this.monitorConfig.getRetryCount()) {
        	// 再試行すべて未収集の場合最終行のデータで処理
        	return getLastActionValue();
    	}

    	// When WARNING, CAUTION and OK counts are all equal, the last record is used as is.
    	// Otherwise the strict majority among them is averaged, and ties fall to OK, or to WARNING
    	// when there is no OK record. Example:
    	// [FAIL, OK, CAUTION] gives OK=1, CAUTION=1, WARNING=0, so the OK records are averaged.
    	// FAIL records are counted only for the all-FAIL check.
    	if (numberWarning == numberNotice && numberWarning == numberOK && numberNotice == numberOK) {
        	return getLastActionValue();
    	}
    	else if (numberWarning > numberOK && numberWarning > numberNotice) {
    		return getAverageValue(MonitorStatus.WARNING);
    	} else if (numberNotice > numberOK && numberNotice > numberWarning) {
    		return getAverageValue(MonitorStatus.CAUTION);
    	} else if (numberOK == 0) {
    		return getAverageValue(MonitorStatus.WARNING);
    	} else {
    		return getAverageValue(MonitorStatus.OK);
    	}
    }
    
    
    /***
     * 再試行リストの中で、指定ステータス個数
     * @param status
     * @return
     */
    protected int countMatches(final MonitorStatus status) {
    	// Counts the records whose status is the same enum constant as the argument. Passing null
    	// counts the records whose status is null.
    	return CollectionUtils.countMatches(this.retryValueList, new Predicate<ActionRecord>() {
			@Override
			public boolean evaluate(ActionRecord record) {
				if (record.getStatus() == status) {
					return true;
				} else {
					return false;
				}
				
			}
		});
    }
    
    
    /**
     * 再試行データの中でステーテスが一致する平均値のデータ
     * 数値項目のみ平均値を生成して、転送されませんので、ご注意
     * 
     *  <monitor_status>
     *	<items>
     *		<item><oid>CPU</oid><name>CPU Top</name><value>0,3</value><item>
     *		<item><oid>Mem</oid><name>Mem Top</name><value>0,4</value><item>
     *	</items>
     *	</monitor_status>
     *	<monitor_status>
     *		<items>
     *			<item><oid>CPU</oid><name>CPU Top</name><value>0,3</value><item>
     *			<item><oid>Mem</oid><name>Mem Top</name><value>0,4</value><item>
     *		</items>
     *	</monitor_status> 
     *	
     * ---> JSONデータへ変更
     * @param status
     * @return
     */
	@SuppressWarnings("unchecked")
	protected ActionRecord getAverageValue(MonitorStatus status) {
		// The last record is returned as the result even when its own status differs from the
		// status being averaged.
		ActionRecord lastVal = getLastActionValue();
    	
    	Object curValObject = lastVal.getValue();
    	// the name attribute and values attribute value isNumber
    	if (curValObject instanceof List) {
    		List<Map<String, Object>> itemList = (List<Map<String, Object>>) curValObject;
    		for (Map<String, Object> r : itemList) {
    			r = getAverageValueOfObject(r, status);
    		}
    		
    		return lastVal;	
    		
    	} else {
    		return getAverageValueOfPrimitiveObject(status);
    	}
	}
	
	/**
	 * Averages this item's value over all runs with the given status by matching items on name, or
	 * on oid when the name is missing or empty, ignoring case. Example: matching values 0.3 and
	 * 0.5 turn the item value into 0.4.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Map<String, Object> getAverageValueOfObject(Map<String, Object> item, MonitorStatus status) {
		// nameがない場合はoidを使う
		String name = (String) item.get("name");
		if (name == null || name.isEmpty()) name = (String) item.get("oid");
		
		int    divide = 0;
		Double total  = 0.0;
		
		for (ActionRecord actionValue : this.retryValueList) {
			if (actionValue.getStatus() != status) continue;

			// Every record with the requested status must hold a list of maps here, or the cast
			// fails.
			List<Map<String, Object>>  curItemList = (List) actionValue.getValue();
			for (Map<String, Object> curItem : curItemList) {
				// nameがない場合はoidを使う
				String curName = (String) curItem.get("name");
				if (curName == null || curName.isEmpty()) curName = (String) curItem.get("oid");
				
				if (!name.equalsIgnoreCase(curName)) continue;
					
				String curItemValue = String.valueOf(curItem.get("value"));
				// If any matching value is not numeric, the item is returned unchanged and no
				// average is written.
				if (!NumberUtils.isNumber(String.valueOf(curItemValue))) return item;
				
				total += Double.valueOf(String.valueOf(curItemValue));
				divide++;
			}
		}
		
		// 平均値セット
		Double avg = total / divide;
			
		// The average replaces the original value as a Double, so any string form the value had
		// before is lost.
		item.put("value", avg);
		
		return item;
    }
	
	/**
	 * Averages the scalar values of the runs with the given status into a new record carrying that
	 * status. Example: OK values 10 and 20 give a record with status OK and value 15.0.
	 */
	private ActionRecord getAverageValueOfPrimitiveObject(MonitorStatus status) {
		int    divide = 0;
		Double total  = 0.0;
		
		for (ActionRecord curVal : this.retryValueList) {
			
			if (curVal.getStatus() != status) continue;
			// The first non-numeric value with the wanted status is returned as the result itself,
			// and no average is made.
			if (!NumberUtils.isNumber(String.valueOf(curVal.getValue()))) return curVal;
			
			total += Double.valueOf(String.valueOf(curVal.getValue()));
			divide++;
		}
		
		Double avg = total / divide;
		
		ActionRecord avgValue = new ActionRecord(status);
		avgValue.setValue(avg);
		
		return avgValue;
	}
	
	
	protected ActionRecord getActionValuePattern3() {
		// Pattern3 runs without early exit but reduces its results exactly as Pattern2 does.
		return getActionValuePattern2();
    }
    
    
	/**
	 *  再試行数まで実行　(但し、最後まで再試行実行しても、再試行数で正常レポートがないwooと、異常結果データ
	 *  (実行しない再試行回数までの平均値もて、値を決める）
	 * @return
	 */
	protected ActionRecord getActionValuePattern4() {

    	// When every run failed, the last failed record is returned as it is and nothing is
    	// averaged.
    	int numberFail	  = countMatches(MonitorStatus.FAIL);
    	
    	if (numberFail == this.monitorConfig.getRetryCount()) {
        	// 再試行すべて未収集の場合最終行のデータで処理
        	return getLastActionValue();
    	}
    	
    	
    	int    divide = 0;
		Double total  = 0.0;
		
		for (ActionRecord curVal : this.retryValueList) {
			// FAIL runs are excluded from both the sum and the divisor. Example: [FAIL, 40, 60]
			// gives (40 + 60) / 2 = 50.0.
			if (curVal.getStatus() == MonitorStatus.FAIL) continue; 
					
			// A non-numeric value among the non-FAIL runs is returned as the result, skipping the
			// average.
			if (!NumberUtils.isNumber(String.valueOf(curVal.getValue()))) return curVal;
				
			total += Double.valueOf(String.valueOf(curVal.getValue()));
			divide++;
		}
		
		Double avg = total / divide;
		// The status of the averaged record comes only from decideStatus, not from the statuses of
		// the runs.
		MonitorStatus newStatus = decideStatus(avg);
		
		ActionRecord avgValue = new ActionRecord(newStatus);
		avgValue.setValue(avg);
		
		return avgValue;
	}
	
	/***
	 * 平均値から、ステータスを計算します。
	 * @param avg
	 * @return
	 */
	private MonitorStatus decideStatus(Object avg) {
		// Returns OK for any average, so Pattern4 results built from an average carry OK.
		MonitorStatus status = MonitorStatus.OK;
		
		return status;
	}
	
	/**
	 * Gets the retry value list.
	 * @return the RetryValueList
	 */
	private List<ActionRecord> getRetryValueList() {
		// Returns the field itself, so the ActionResult built in processQueries holds the same
		// list object that the next processQueriesByPattern call clears.
		return this.retryValueList;
	}

	/**
	 * An absent key gives an empty string, while a key mapped to null gives "null", because
	 * String.valueOf on a null Object returns that text.
	 */
	protected String getString(Map<String, Object> event, String fieldName) {
		if (event.containsKey(fieldName)) {
			return String.valueOf(event.get(fieldName));
		} else {
			return "";
		}
	}

	/**
	 * Converts by powers of 1024 in long arithmetic. Example: size 5 with type 2 gives 5 * 1024 *
	 * 1024 = 5,242,880. Any other type, including 0, returns size unchanged.
	 */
	protected long getSizeAsByte(long size, int sizeType) {

		switch (sizeType) {
			case 1: // KB
				size = size * 1024;
				break;
			case 2: // MB
				size = size * 1024 * 1024;
				break;
			case 3: // GB
				size = size * 1024 * 1024 * 1024;
				break;
		}

		return size;
	}
	
	/**
	 * Looks up the keep-day setting for this monitor's device name, and the first row with that
	 * name decides. A keep-day value below 1 means skip. An empty result or a missing device means
	 * no skip.
	 */
	protected boolean skipLocalHistoryRecording() {
		boolean isSkip = false;
		
		GroupDeviceMgmtService service = new GroupDeviceMgmtService();
		List<Map<String, Object>> list = service.selectDeviceLogKeepDayList();
		if (list == null || (list != null && list.size()<=0)) return false;
		
		for(Map<String, Object> curItem : list) {
			// "device_name"
			// "coll_log_keep_day" 
			String deviceName = (String) curItem.get("device_name");
			// The value is parsed before the name check, so a non-numeric keep-day in any row
			// reached before the match throws NumberFormatException.
			int collLogKeepDay    = Integer.parseInt(String.valueOf(curItem.get("coll_log_keep_day")));
			if (this.monitorConfig.getDeviceName().equals(deviceName)) {
				if (collLogKeepDay< 1)
					return true;
				else
					return false;
			}	
		} 
		
		return isSkip;
	}
	
	/***
	 * 異常の原因設定
	 * @param result
	 */
	protected void setErrorMessage(ActionResult result) {
		// The reason stays empty unless one of the branches below applies, so in every other case
		// the action's existing reason is replaced with an empty string.
		String error = "";
		
		MonitorStatusTransitionManager monitorStatusTransitionManager = MonitorCollector.getStatusManager(monitorConfig.getCollection().getCollectId());
		
		// A FAIL collection status takes precedence and keeps the reason already set on the
		// action. Otherwise the current alert status picks a localized WARNING or CAUTION text.
		if (monitorStatusTransitionManager.getCurrentStatus() == MonitorStatus.FAIL) {
			error = result.getAction().getDecisionReason();
		} else if (monitorStatusTransitionManager.getCurrentAlertStatus() == MonitorStatus.WARNING) {
			error = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.warning");
		} else if (monitorStatusTransitionManager.getCurrentAlertStatus() == MonitorStatus.CAUTION) {
			error = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.status.decision.reason.caution");
		}
		
		result.getAction().setDecisionReason(error);
	}
	
	/**
	 * 初期化　
	 * @param configuration
	 */
	protected void commonWatchInitial(MonitorConfiguration configuration) {
		// The monitoring parameters must be present, because their version is read without a null
		// check.
		MonitoringParamMgmtVO monitoringParam = configuration.getCollection().getMonitoringParams();
		this.moduleVersion = monitoringParam.getVersion();
		// alertConditions is replaced here, so a later checkAlert or getAnalysisValueAndCondition
		// sees only the conditions that AlertSender.filterConditions returned.
		this.alertConditions = AlertSender.filterConditions(configuration.getCollection().getAlertConditions());
		
		MonitorStatusTransitionManager monitorStatusTransitionManager = MonitorCollector.getStatusManager(configuration.getCollection().getCollectId());
		// The status manager for this collect id gets the same parameters and filtered conditions,
		// keeping its state decisions in line with checkAlert.
		monitorStatusTransitionManager.initialWatch(monitoringParam, this.alertConditions);
	}
	
	
	protected void commonAcquireAlertProcess(String collectName,
											 AlertRecord alertObject,
											 AcquireStatusManager acquireStatusManager,
											 Map<String, String> messageMap) {
		// Delegates with a null detail list, so the mail carries no detail rows.
		commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap, null);
	}
	
	/***
	 * 収集設定から、コンソールログと外部メール送信処理(通知&注意)
	 * @param alertObject
	 * @param acquireStatusManager
	 * @param messageMap
	 */
	protected void commonAcquireAlertProcess(String collectName,
											 AlertRecord alertObject,
											 AcquireStatusManager acquireStatusManager,
											 Map<String, String> messageMap,
											 List<Map<String, Object>> detailList) {
		
		// A repeat of the same alert status sends nothing, so mail goes out only on a transition.
		MonitorStatus previousAlertStatus = acquireStatusManager.getPreviousAlertStatus();
		MonitorStatus currentAlertStatus = acquireStatusManager.getCurrentAlertStatus();
		if (previousAlertStatus == currentAlertStatus) return;
		
		AlertMailMgmtVO mailVo = createAlertMailMgmt(collectName, alertObject, detailList);
		// The mail is flagged as an acquire alert before the branch, so the recovery path inherits
		// that flag too.
		mailVo.setAcquireAlert(true);
		
		// A transition to OK is handled as a recovery and returns before the WARNING and CAUTION
		// branches.
		if (currentAlertStatus == MonitorStatus.OK) {
			commonAcquireRecoveryProcess(mailVo, alertObject, acquireStatusManager, messageMap);
			return;
		}
		
		int alertSubType = alertObject.getAlertSubType();

		if (currentAlertStatus == MonitorStatus.WARNING) {
			String subject = messageMap.get("warningTitle");
			String message = messageMap.get("warningMessage");
			
			alertObject.setAlertType("2");
			mailVo.setAlertMailEventType("2");
			// A subtype of -1 means none was set on the alert record, and then the WARNING detail
			// type defaults to 1.
			if (alertSubType == -1) {
				mailVo.setAlertMailEventDetailType(1);
			} else {
				mailVo.setAlertMailEventDetailType(alertSubType);	
			}
			
			mailVo.setSubject(subject);
			mailVo.setMessage(message);
			mailVo.setAlertRecovery(false);
			MailSender.syncAlertStatus(mailVo);
		}
		
		if (currentAlertStatus == MonitorStatus.CAUTION) {
			String subject = messageMap.get("cautionTitle");
			String message = messageMap.get("cautionMessage");
			
			alertObject.setAlertType("1");
			mailVo.setAlertMailEventType("1");
			// Here the CAUTION detail type defaults to 0 when no subtype is set on the alert
			// record.
			if (alertSubType == -1) {
				mailVo.setAlertMailEventDetailType(0);
			} else {
				mailVo.setAlertMailEventDetailType(alertSubType);	
			}
			
			mailVo.setSubject(subject);
			mailVo.setMessage(message);
			mailVo.setAlertRecovery(false);
			MailSender.syncAlertStatus(mailVo);
		}
	}
	
	protected void commonMonitorAlertProcess(String collectName,
			 								 AlertRecord alertObject,
			 								 MonitorStatusManager monitorStatusManager,
			 								 int alertWarningDecisionStat,
			 								 Map<String, String> messageMap) {
		// Delegates with a null detail list, so no detail rows are attached to the mail.
		commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap, null);
	}
	
	/***
	 * 収集設定から、コンソールログと外部メール送信処理(通知&注意)
	 * @param alertObject
	 * @param monitorStatusManager
	 * @param messageMap
	 */
	protected void commonMonitorAlertProcess(String collectName,
								 			AlertRecord alertObject,
								 			MonitorStatusManager monitorStatusManager,
								 			int alertWarningDecisionStat,
								 			Map<String, String> messageMap,
								 			List<Map<String, Object>> detailList) {
	
		MonitorStatus previousAlertStatus = monitorStatusManager.getPreviousAlertStatus();
		MonitorStatus currentAlertStatus = monitorStatusManager.getCurrentAlertStatus();
		// As on the acquire path, an unchanged alert status means no mail at all.
		if (previousAlertStatus == currentAlertStatus) return;
	
		AlertMailMgmtVO mailVo = createAlertMailMgmt(collectName, alertObject, detailList);
		if (currentAlertStatus == MonitorStatus.OK) {
			commonMonitorRecoveryProcess(mailVo, alertObject, monitorStatusManager, messageMap);
			return;
		}
	
		// messageMap must contain non-null reasonWarning and reasonCaution entries, because
		// isEmpty is called on whichever one matches the current status.
		String reasonWarning = messageMap.get("reasonWarning");
		String reasonCaution = messageMap.get("reasonCaution");
		
		int alertSubType = alertObject.getAlertSubType();
		if (currentAlertStatus == MonitorStatus.CAUTION) {
			String subject = messageMap.get("cautionTitle");
			String message = messageMap.get("cautionMessage");
			// A non-empty reason text replaces the alert info on the record before the mail is
			// sent.
			if (!reasonCaution.isEmpty()) alertObject.setAlertInfo(reasonCaution);
			
			alertObject.setAlertType("1");
			mailVo.setAlertMailEventType("1");
			if (alertSubType == -1) {
				// Without a subtype, the detail type is derived from the CAUTION type and the
				// decision state that checkAlert left, 3 when no override happened.
				mailVo.setAlertMailEventDetailType(AlertConstants.getAlertDetailType("1", alertWarningDecisionStat));
	
			} else {
				mailVo.setAlertMailEventDetailType(alertSubType);	
			}
			
			mailVo.setSubject(subject);
			mailVo.setMessage(message);
			mailVo.setAlertRecovery(false);
			MailSender.syncAlertStatus(mailVo);
		}
	
		if (currentAlertStatus == MonitorStatus.WARNING) {
			String subject = messageMap.get("warningTitle");
			String message = messageMap.get("warningMessage");
			if (!reasonWarning.isEmpty()) alertObject.setAlertInfo(reasonWarning);
			
			alertObject.setAlertType("2");
			mailVo.setAlertMailEventType("2");
			if (alertSubType == -1) {
				// Same derivation as for CAUTION, but keyed on alert type "2".
				mailVo.setAlertMailEventDetailType(AlertConstants.getAlertDetailType("2", alertWarningDecisionStat));
			} else {
				mailVo.setAlertMailEventDetailType(alertSubType);	
			}
			
			mailVo.setSubject(subject);
			mailVo.setMessage(message);
			mailVo.setAlertRecovery(false);
			MailSender.syncAlertStatus(mailVo);
		}
	}
	
	
	
	/***
	 * 監視Logデータ(通知&注意) からコンソールログと外部メール送信処理(回復)
	 * @param mailVo
	 * @param alertObject
	 * @param acquireStatusManager
	 * @param messageMap
	 */
	protected void commonAcquireRecoveryProcess(AlertMailMgmtVO mailVo, 
											   AlertRecord alertObject, 
											   AcquireStatusManager acquireStatusManager,
											   Map<String, String> messageMap) {
		
		// The collect id is read here for the incident-time lookup further down.
		int collectId = this.monitorConfig.getCollection().getCollectId();
		
		MonitorStatus previousAlertStatus = acquireStatusManager.getPreviousAlertStatus();
		
		String subject = messageMap.get("recoveryTitle"); 
		String message = messageMap.get("recoveryMessage");
		// A missing or empty recovery alert info in the map falls back to a localized default
		// text.
		String alertInfo = messageMap.get("recoveryAlertInfo");
		if (StringUtils.isEmpty(alertInfo)) {
			alertInfo = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.recovery.alert_info_fail");
		}
		
		String alertType = "";
		int alertSubType = alertObject.getAlertSubType();
		// The event type depends on the state being left: CAUTION gives "8", WARNING and FAIL give
		// "9", and every unset subtype becomes 2. Any other previous status leaves the type empty
		// and the subtype as it was.
		if (previousAlertStatus == MonitorStatus.CAUTION) {
			alertType = "8";
			if (alertSubType == -1) alertSubType = 2;
		}
		else if (previousAlertStatus == MonitorStatus.WARNING) {
			alertType = "9";
			if (alertSubType == -1) alertSubType = 2;
		}
		else if (previousAlertStatus == MonitorStatus.FAIL) {
			alertType = "9";
			if (alertSubType == -1) alertSubType = 2;
		}
		
		mailVo.setSubject(subject);
		mailVo.setMessage(message);
		mailVo.setAlertRecovery(true);
		mailVo.setAlertMailEventType(alertType);
		mailVo.setAlertMailEventDetailType(alertSubType);
		// These updates go to the alert object held by the mail, which may or may not be the
		// alertObject argument.
		mailVo.getAlertObject().setAlertInfo(alertInfo);
		mailVo.getAlertObject().setAlertType(alertType);
		// The incident time is the number of seconds since the latest alert log found by
		// getIncidentTime.
		mailVo.getAlertObject().setIncidentTime(getIncidentTime(collectId));
		
		MailSender.syncAlertStatus(mailVo);
	}
	
	/***
	 * while status of monitering item danger,warning change to Normal.
	 */
	protected void commonMonitorRecoveryProcess(AlertMailMgmtVO mailVo, 
										 		AlertRecord alertObject, 
										 		MonitorStatusManager monitorStatusManager,
										 		Map<String, String> messageMap) {
		
		int collectId = this.monitorConfig.getCollection().getCollectId();
		
		MonitorStatus previousAlertStatus = monitorStatusManager.getPreviousAlertStatus();
		
		String subject = messageMap.get("recoveryTitle"); 
		String message = messageMap.get("recoveryMessage");
		String alertInfo = "";
		String alertType = "";
		int alertSubType = alertObject.getAlertSubType();
		// The CAUTION and WARNING recoveries default the subtype to 5 and 6, or to 8 for both when
		// the analysis type is "2". The monitoring parameters must exist, because the analysis
		// type is read only inside that default branch.
		if (previousAlertStatus == MonitorStatus.CAUTION) {
			alertType = "8";
			if (alertSubType == -1) {
				alertSubType = 5;
				if ("2".equals(this.monitorConfig.getCollection().getMonitoringParams().getAnalysisType())) {
					alertSubType = 8;
				}
			} 
			
			alertInfo = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.recovery.alert_info_caution");
		} else if (previousAlertStatus == MonitorStatus.WARNING) {
			alertType = "9";
			if (alertSubType == -1) {
				alertSubType = 6;
				if ("2".equals(this.monitorConfig.getCollection().getMonitoringParams().getAnalysisType())) {
					alertSubType = 8;
				}	
			}
			
			alertInfo = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.recovery.alert_info_warning");
		} else if (previousAlertStatus == MonitorStatus.FAIL) {
			// Recovery from FAIL only logs, so the mail is sent with an empty event type and alert
			// info and the subtype left as it was.
			logger.warn("monitor status is not inconsistency");
		}
		
		// The acquire flag is cleared explicitly, so this recovery mail is never marked as an
		// acquire alert.
		mailVo.setAcquireAlert(false);
		mailVo.setSubject(subject);
		mailVo.setMessage(message);
		mailVo.setAlertRecovery(true);
		mailVo.setAlertMailEventType(alertType);
		mailVo.setAlertMailEventDetailType(alertSubType);
		mailVo.getAlertObject().setAlertInfo(alertInfo);
		mailVo.getAlertObject().setAlertType(alertType);
		mailVo.getAlertObject().setIncidentTime(getIncidentTime(collectId));
		
		MailSender.syncAlertStatus(mailVo);
	}
	
	
	
	protected boolean checkWarning(String value) {
		// Evaluates the value only against the conditions of alert type "2".
		return checkAlert("2", value);
	}
	
	protected boolean checkCaution(String value) {
		// Evaluates the value only against the conditions of alert type "1".
		return checkAlert("1", value);
	}
	
	/***
	 * 外部モジュールとの判定は、この方法だけ使用します。
	 * @param conditionType
	 * @param value
	 * @return
	 */
	protected boolean checkAlert(String conditionType, String value) {
		
		// Returns at the first condition of the given type that matches, in list order, so earlier
		// conditions take precedence. It needs commonWatchInitial to have filled alertConditions.
		for (AlertConditionMgmtVO cond : this.alertConditions) {
			String type = cond.getAlertType();
			if (!type.equals(conditionType)) continue;
			
			String conditionValue1 = cond.getCondValue();
			// The paired condition of the same group, when present, gives the upper end of a range
			// check.
			String conditionValue2 = cond.getSameGroupVo() == null ? "" : cond.getSameGroupVo().getCondValue();
			
			// Analysis type "1" compares strings and numbers. Any other analysis type is matched
			// with regular expressions.
			if (this.monitorConfig.getCollection().getMonitoringParams().getAnalysisType().equals("1")) {
				
				// 文字列一致判定
				if (cond.getOperator().equals("2") && value.equalsIgnoreCase(conditionValue1)) {
					this.alertType = conditionType;
					this.alertCondVal = conditionValue1;
					this.alertWarningDecisionStat = 1;
					return true;
				}
				
				// Numeric checks are skipped when the condition value or the measured value is not
				// a number.
				if (!NumberUtils.isNumber(String.valueOf(conditionValue1)) || !NumberUtils.isNumber(value)) continue;
				
				// レンジ
				if (NumberUtils.isNumber(String.valueOf(conditionValue2))) {
					BigDecimal value1 = NumberUtils.createBigDecimal(conditionValue1);
					BigDecimal value2 = NumberUtils.createBigDecimal(conditionValue2);
					BigDecimal value3 = NumberUtils.createBigDecimal(value);
					
					if (cond.getOperator().equals("1")) {
						if (value3.compareTo(value1) >= 0 && value3.compareTo(value2) <= 0) {
							this.alertType = conditionType;
							this.alertCondVal = conditionValue1;
							
							return true;
						}
						
					} else {
						// Other operators expect the bounds the other way round. Example: bounds
						// 20 and 10 match 15, and alertCondVal then becomes 20, because value3 <=
						// value1 always holds inside this branch.
						if (value3.compareTo(value1) <= 0 && value3.compareTo(value2) >= 0) {
							this.alertType = conditionType;
							
							if (value3.compareTo(value1) <= 0)
								this.alertCondVal = conditionValue1;
							else
								this.alertCondVal = conditionValue2;
							
							return true;
						}
					}
					
					
				} else {
					// With no numeric pair there is one threshold. Operator "1" matches values at
					// or above it, and any other operator matches values at or below it and also
					// sets the decision state to 5.
					BigDecimal value1 = NumberUtils.createBigDecimal(conditionValue1);
					BigDecimal value2 = NumberUtils.createBigDecimal(value);
					
					if (cond.getOperator().equals("1")) {
						if (value2.compareTo(value1) >= 0) {
							this.alertType = conditionType;
							this.alertCondVal = conditionValue1;
							return true;
						}
					} else {
						if (value2.compareTo(value1) <= 0) {
							this.alertType = conditionType;
							this.alertCondVal = conditionValue1;
							this.alertWarningDecisionStat = 5;
							return true;
						}
					}	
				}
      
			} else {
				
				// システム変数を値に置換
				conditionValue1 = replaceValueWithParamSetting(conditionValue1);

				if (cond.getOperator().equals("4")) {
					
					// Operator "4" matches when the regular expression is found anywhere in the
					// value. Operator "5" matches when it is found nowhere, and other operators
					// never match here. An invalid pattern throws PatternSyntaxException.
					Pattern p = Pattern.compile(conditionValue1, Pattern.UNICODE_CHARACTER_CLASS);
					Matcher m = p.matcher(value);
					if (m.find()) {
						this.alertType = conditionType;
						this.alertCondVal = conditionValue1;
						this.alertWarningDecisionStat = 1;
						return true;
					}
					
				} else if (cond.getOperator().equals("5")) {
					Pattern p = Pattern.compile(conditionValue1, Pattern.UNICODE_CHARACTER_CLASS);
					Matcher m = p.matcher(value);
					if (!m.find()) {
						this.alertType = conditionType;
						this.alertCondVal = conditionValue1;
						this.alertWarningDecisionStat = 1;
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/***
	 * 外部プラグインのデータ結果の値から、指定したタイプの値を抜き出して、返却します。
	 * @param displayType
	 * @return
	 */
	protected String getModuleValue(String displayType, List<ModValueObject> valueList) {
		// Returns an empty string when no entry has the requested display type.
		String value = "";
		
		for (ModValueObject v : valueList) {
			if (!v.getDisplayUsed().equals(displayType)) continue;
			
			// For module ids that don't start with "TR", the first entry with the wanted display
			// type wins.
			if (!this.monitorConfig.getCollection().getMonitoringParams().getMonModId().startsWith("TR")) {
				value = v.getValue();
				break;
			} else {
				// 複数データが存在できるから、加算してデータを返却する
				if (v.getValueType() == 1) {
					if (value.isEmpty()) {
						value = v.getValue();
					} else {
						BigDecimal value1 = NumberUtils.createBigDecimal(value);
						BigDecimal value2 = NumberUtils.createBigDecimal(v.getValue());
						
						value = value1.add(value2).toString();
					}
				} else {
					value = v.getValue();
				}
			}
		}

		return value;
	}

	/***
	 * 異常発生時間取得
	 * @param collectId
	 * @return
	 */
	protected int getIncidentTime(int collectId) {
		int incidentTime = 0;
		int dayAgo = 2;
		// The search window starts two days before now, and the date is given in minute precision
		// for the log query.
		String dayAgeDate = DateUtil.formatDate(DateUtil.getDayAgoDate(dayAgo), "yyyyMMddHHmm");
		
		// The result must not be null, because isEmpty is called on it directly.
		String logDate = this.logDataManagementService.selectLastestAlertLogDate(collectId, dayAgeDate);
		if (!logDate.isEmpty()) {
			try {
				// Elapsed milliseconds since the latest alert log are converted to seconds only
				// when positive. Example: a log from 90 seconds ago gives 90000, and then 90. A
				// parse failure leaves 0.
				incidentTime = (int) (new Date().getTime() - DateUtil.stringToDate(logDate, "yyyyMMddHHmmss").getTime());
				if (incidentTime > 0) incidentTime = (int) (incidentTime / 1000) ;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			// 2日以上異常データが存在しない
			incidentTime = 172800;
		}
		
		return incidentTime;
	}

	/**
	 * Builds a mail without detail rows.
	 */
	private AlertMailMgmtVO createAlertMailMgmt(String collectName, AlertRecord alertObject) {
		return createAlertMailMgmt(collectName, alertObject, null);
	}
	
	/**
	 * Fills the shared mail fields from monitorConfig and this monitor's filtered conditions.
	 * Callers then set the event type, texts and recovery flag.
	 */
	private AlertMailMgmtVO createAlertMailMgmt(String collectName, AlertRecord alertObject, List<Map<String, Object>> detailList) {
		String deviceName = this.monitorConfig.getDeviceName();
		String deviceIp = this.monitorConfig.getDeviceIp();
		int collectId = this.monitorConfig.getCollection().getCollectId();
		

		AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
		mailVo.setDeviceName(deviceName);
		mailVo.setCollectName(collectName);
		mailVo.setCollectId(collectId);
		mailVo.setDeviceIp(deviceIp);
		mailVo.setAcquireJudgeCount(this.monitorConfig.getCollection()); // 収集設定
		mailVo.setAlertConditions(this.alertConditions);  	// モニタリング設定
		
		// A null or empty detail list leaves the mail's detail list as it was, so empty lists are
		// never attached.
		if (detailList != null && detailList.size() > 0) mailVo.setDetailList(detailList);
		
		mailVo.setOriginalLogDisplay(false);
		
		return mailVo;
	}
	
	
	/***
	 * DB保存の分析設定 パラメータをJSONの配列と文字列に作成
	 * @param analyType
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected AnalysisParams getAnalysisValueAndCondition(String analyType) {
		// Numbers the conditions from 1 in list order. A paired same-group condition reuses its
		// partner's id, so two JSON entries can share one id.
		AnalysisParams analysisObj = new AnalysisParams();
		int id = 1;
		for(AlertConditionMgmtVO vo : this.alertConditions) {
			String condId = String.valueOf(id++);
			// Analysis type "2" gives type 2 and the name "txtmat", while every other analysis
			// type gives type 1 and a name chosen from the condition's alert type and operator.
			int condType  = analyType.equals("2") ? 2 : 1;
			String condName = "";
			String condValue = "";
			
			if (analyType.equals("2")) {
				// JSONデータは、条件タイプ「数式」からの入力
				condName = "txtmat";
			} else {
				if (vo.getAlertType().equals("1")) {
					if (vo.getOperator().equals("1")) {
					  condName = "wulmt";
					} else {
					  condName = "wllmt";
					}
				} else {
					if (vo.getOperator().equals("1")) {
					  condName = "aulmt";
					} else {
					  condName = "allmt";
					}
				}
			}
			
			condValue = vo.getCondValue();
			
			JSONObject jObject = new JSONObject();
			jObject.put("id", condId);
			jObject.put("type", String.valueOf(condType));
			jObject.put("name", condName);
			jObject.put("value", condValue);
			
			// JSONを分析値を作成
			analysisObj.getConditionArray().add(jObject);
			// JSONパラメータの形式（文字列比較用
			analysisObj.appendCondition(vo.getAlertType(), condValue);
			
			// Conditions without a same-group partner add one entry, and those with a partner add
			// two.
			if (vo.getSameGroupVo() == null) continue;
			
			// The partner's name is always taken from its alert type and operator, even when the
			// analysis type is "2". An exception while the partner is built is swallowed, and that
			// partner entry is left out.
			try {
				condValue = "";

				JSONObject anotherCondObject = new JSONObject();
				anotherCondObject.put("id", condId);
				anotherCondObject.put("type", String.valueOf(condType));
				
				if (vo.getSameGroupVo().getAlertType().equals("1")) {
					if (vo.getSameGroupVo().getOperator().equals("1")) {
					  condName = "wulmt";
					} else {
					  condName = "wllmt";
					}
				} else {
					if (vo.getSameGroupVo().getOperator().equals("1")) {
					  condName = "aulmt";
					} else {
					  condName = "allmt";
					}
				}
				
				anotherCondObject.put("name", condName);
				anotherCondObject.put("value", vo.getSameGroupVo().getCondValue());
				
				// JSONを分析値を作成
				analysisObj.getConditionArray().add(anotherCondObject);
				// JSONパラメータの形式（文字列比較用
				analysisObj.appendCondition(vo.getSameGroupVo().getAlertType(), vo.getSameGroupVo().getCondValue());
				
			} catch(Exception e) {
				
			}
		}
		
		return analysisObj;
	}
	
	
	/***
	 * フレームシステム固有の変数を置換
	 * @param brief
	 * @return
	 */
	protected String replaceValueWithParamSetting(String brief) {
		// NOT EXISTS PARAMETER
		return brief;
	}
	
	/***
	 * 外部モジュール、プラグインモジュール、スクリプトモジュールに使用。
	 * @return
	 */
	protected String getTargetIp() {
	  // Returns null here. Subclasses can override this hook to supply a target address.
	  return null;
	}
	
	/**
	 * Reports the version copied from the monitoring parameters in commonWatchInitial, or "0"
	 * before that call.
	 */
	public String getModuleVersion() {
		return this.moduleVersion;
	}
	
	
	
	/**
	 * setting data of supporting metrics.
	 * @param supportType 
	 * @param configuration 
	 * @param status 
	 * @param message 
	 * @param start 
	 * @param end 
	 */
	protected void setSupportMetrics(String supportType, MonitorConfiguration configuration, String status, String message, Date start, Date end) {
		// The class-wide lock serializes the read-modify-write of the shared list for callers of
		// this method across all monitor instances. Code that writes SharedDataStore elsewhere
		// does not take this lock.
		synchronized (AbstractMonitor.class) {
			String startDate = "";
			String endDate = "";
			// A null start or end date becomes an empty string instead of a formatted date.
			if (start != null) startDate = DateUtil.formatDate(start, "yyyy-MM-dd HH:mm:ss");
			if (end != null)   endDate = DateUtil.formatDate(end, "yyyy-MM-dd HH:mm:ss");
			
			@SuppressWarnings("unchecked")
			List<CollectParamJson> dataList = (List<CollectParamJson>) SharedDataStore.get(supportType);
			
			// The first call for a support type starts a new list, which is stored under that type
			// at the end of this method.
			if (dataList == null) {
				dataList = Lists.newArrayList();
			}
			// 新しいデータ
			CollectParamJson newCmo = new CollectParamJson();
			newCmo.setCollectId(configuration.getCollection().getCollectId());
			newCmo.setDeviceName(configuration.getDeviceName());
			newCmo.setSettingName(configuration.getCollection().getCollectName());
			newCmo.setStartDate(startDate);
			newCmo.setEndDate(endDate);
			newCmo.setStatus(status);
			
			newCmo.setTimestamp(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			
			// A null or empty message is stored as an empty error string.
			if (!StringUtils.isEmpty(message)) {
				newCmo.setError(message);
			} else {
				newCmo.setError("");
			}
			
			// One existing entry with the same collect id is replaced, so repeated calls for a
			// collection keep a single latest record instead of growing the list.
			CollectParamJson existCmo = dataList.stream()
								  				.filter(cmo -> configuration.getCollection().getCollectId() == cmo.getCollectId())
								  				.findAny()
								  				.orElse(null);
			
			if (existCmo != null) {
				dataList.remove(existCmo);
			}
			
			// save
			dataList.add(newCmo);
			
			logger.info(new StringBuilder().append("SupportMetrics[").append(supportType).append("] ").append(newCmo.toString()).toString());
			
			SharedDataStore.put(supportType, dataList);
		}
	}
	
	
	/***
	 * Analysis JSONデータ
	 *
	 */
	public static class AnalysisParams {
		/**
		 * Holds the JSON form and the comma-joined text form of the alert conditions built by
		 * getAnalysisValueAndCondition.
		 */
		private JSONArray conditionArray = new JSONArray();
		private String conditionText = "";
		
		public JSONArray getConditionArray() {
			return conditionArray;
		}
		
		
		public String getConditionText() {
			return conditionText;
		}
		
		public void appendCondition(String alertType, String val) {
			// Adds a comma separator only when text is already present, so the result has no
			// leading comma.
			conditionText = conditionText + (conditionText.isEmpty() ? "" : ",");
			conditionText = conditionText + alertType + ":" + val; 
		}
	}
	
	
}
