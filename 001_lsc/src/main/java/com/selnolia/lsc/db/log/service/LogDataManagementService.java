/*
 * Keeps collection logs in a SQLite file split into one table per day, named LOG_TABLE_ plus
 * yyyyMMdd and registered with its covered time range in LOG_TABLE_MNG. addLog folds each incoming
 * result into an in-memory aggregate keyed by collect id, minute and status, and hands that
 * aggregate to LogStatusCache at once. A background BufferedWriteThread turns the aggregates into
 * INSERT or UPDATE statements every few seconds, or sooner once enough keys pile up, and then runs
 * any queued drop and cleanup statements. The read methods first ask LOG_TABLE_MNG which day
 * tables cover the requested period, then pass that table list to a mapped statement, switching to
 * a grouped statement when the period is long. Construction opens the database, runs the schema
 * script and warms the status cache once per process, and startService must run before buffered
 * logs reach disk.
 */
package com.selnolia.lsc.db.log.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.log.vo.CacheItem;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.ObjectUtils;

public class LogDataManagementService {
	protected static final Logger logger = LogManager.getLogger(LogDataManagementService.class);
	
	/**
	 * SQLite database file under the application home directory; the constructor turns it into the
	 * JDBC URL.
	 */
	protected static final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/logs.data";
	/**
	 * Hour-precision pattern; getGroupByItvM appends "mmss" so it can parse full 14-character
	 * timestamps.
	 */
	protected static final String LOG_DATE_FORMAT = "yyyyMMddHH";
	protected static final String BASIC_MIN_SEC = "5959";
	protected static final String BASIC_MIN = "59";
	protected static final int BUSY_TIMEOUT = 300000;
	/**
	 * The writer flushes once at least this many whole seconds have passed since the last flush;
	 * with its one-second sleep, buffered logs reach disk about every five seconds.
	 */
	protected static final int AUTO_COMMIT_SEC = 5;
	/**
	 * Read from the log_commit_buffer setting, default 500; when collectCountMap holds this many
	 * distinct keys, the next check flushes without waiting for AUTO_COMMIT_SEC.
	 */
	protected static final int MAX_BUFFERING_COUNT = ApplicationConfigUtil.getIntValue("log_commit_buffer", 500);
	// criteria log date - deleting ldata which is older than this date 
	protected static final int defaultBackupDays = 10;

	//  for caching lastest logs
	protected static final int cacheSecond = 10; 
	protected static final int cacheSize = 1000;
	/**
	 * Guava cache of collection metadata maps, keyed by the concatenated group, device and collect
	 * ids; entries expire ten seconds after being written and at most 1000 are kept, so addLog
	 * rereads a collection's settings from the database at most about every ten seconds per key.
	 */
	protected static Cache<Object, Object> cacheObject = null;
	static {
		// Runs at class load, so the cache exists before any constructor or addLog call uses it.
		initCacheObject();
	}
	/**
	 * The synchronized null check keeps the first cache if this is ever called again.
	 */
	protected synchronized static void initCacheObject() {
		if(cacheObject == null) {
			cacheObject = CacheBuilder.newBuilder().expireAfterWrite(cacheSecond, TimeUnit.SECONDS).maximumSize(cacheSize).build();
		}
	}

	protected static final CollectMgmtService collectMgmtService = new CollectMgmtService(); 
	protected static final GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService(); 
	protected static final EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();

	/**
	 * One buffered aggregate for a single collect id, minute and status; addLog creates or updates
	 * it, and flush writes it as one row or as an increment to an existing row. The same shape
	 * seeds LogStatusCache at startup.
	 */
	class BufferedLogEntry {
		/** col.collect_type */
        public String collectType;
        /** col.group_id */
        public Integer groupId;
        /** col.device_id */
        public Integer deviceId;
		/** dev.device_ip */
		public String deviceIp;
		/** col.collect_id */
        public Integer collectId;
		/** dev.device_name */
		public String deviceName;
		/** col.collect_name */
		public String collectName;
        /** col.target */
        public String target;
		/** log.log_date (yyyyMMddHHmmss) */
		public String logDate;
		/** log.log_date - tail 2 chars of log_date */
		public String logSec;
		/** log.log_data */
		public String logData;
		/** log.observe_val */
        public String observeVal;
        /** log.observe_val2 */
        public String observeVal2;
        /** log.observe_val3 */
        public String observeVal3;
        /** log.analysis_cond */
        public String analysisCond;
        /** log.warn_msg */
		public String warnMsg;
		/** log.col_count */
		public long colCount = 0;  // sum. will be flushed to ldata
		/** log.col_data_size */
		public long colDataSize = 0; // sum. will be flushed to ldata
		/** log.log_status */
		public MonitorStatus status = MonitorStatus.OK; // only one status will be flushed to ldata
        /** how many entries are logged. */
		public long logCount = 0;
	}

	/**
	 * The class-level lock plus the static init flag make the setup below run once per process,
	 * although the constructor is public; every later instance shares the static SqlMapClient. The
	 * steps depend on their order: sessions need the sqlmap, the schema must exist before
	 * initCache reads tables, and init is set only after all of them succeed, so an exception
	 * leaves init false and the next construction retries.
	 */
	public LogDataManagementService() {
		synchronized (LogDataManagementService.class) {
			if(!init) {
				Properties properties = new Properties();
				// The JDBC URL is the only property passed to SqlMapClient here; all statements
				// come from the mybatisResource mapper configuration.
				properties.put("jdbc.url", new StringBuilder("jdbc:sqlite:").append(DB_PATH).toString());
					
				// 1. creating mybatis sqlmap 
				s_sqlMapClient = new SqlMapClient(mybatisResource, properties);

				// 2. setting variables of log db
				try (SqlSession session = getSession(true)) {
					// The two mapped setup statements run on an auto-commit session, so they take
					// effect without an explicit commit.
					session.update("log.sql.updateBusyHandler");
					session.update("log.sql.changeCacheSize");
				}
				
				// 3. initialize ldata
				try (SqlSession session = getSession()) {
					// Uses a manual-commit session; initTables commits on its own when the schema
					// script ran anything.
					initTables(session.getConnection());
				}
				// Runs before init is set, so the status cache holds the last stored logs before
				// any caller can use this instance.
				initCache();
				init = true;
			}
		}
	}

	
	protected static LogDataManagementService instance = null;
	protected static boolean init = false;
	/**
	 * Lazily creates the shared instance; the one-time database setup is guarded inside the
	 * constructor, not here.
	 */
	public static LogDataManagementService instance() {
		if(instance == null) instance = new LogDataManagementService();
		return instance;
	}

	/**
	 * Shared by all instances; both getSession overloads draw their sessions from it.
	 */
	protected static volatile SqlMapClient s_sqlMapClient = null;
	protected final String mybatisResource = "com/selnolia/lsc/db/log/sqlmap/log_config.xml";

	/**
	 * The single writer thread; startService creates it only while this is null and stopService
	 * sets it back to null after joining.
	 */
	protected static BufferedWriteThread bufferedWriteThread = null;
	// the log is processed always - the log is not deleted.
	protected static final ConcurrentMap<String, BufferedLogEntry> collectCountMap= Maps.newConcurrentMap();
	/**
	 * SQL strings queued by dropOldLogTables; the writer thread runs and clears them after its log
	 * batch, and dropOldLogTables treats a non-empty queue as cleanup still pending.
	 */
	protected static final Queue<String> cleanupQueue = new ConcurrentLinkedQueue<String>();
	/**
	 * Set by stopService; the writer loop checks it before each flush, and flush checks it again
	 * after writing the log batch.
	 */
	protected static boolean shutdown = false;
	
	
	/**
	 * Manual-commit session; read methods open it in try-with-resources and never commit, and
	 * write paths call commit themselves.
	 */
	private SqlSession getSession() {
		return s_sqlMapClient.getSqlSession(false);
	}

	
	private SqlSession getSession(boolean autocomit) {
		return s_sqlMapClient.getSqlSession(autocomit);
	}

	
	/**
	 * Runs the schema script only when a servlet context exists; the script path is the web
	 * application's real root plus /WEB-INF/config/logs.sql. A commit happens only when
	 * SqlScriptRunner reports at least one executed statement. An SQLException is logged at debug
	 * level and swallowed, so construction continues.
	 */
	private void initTables(Connection conn) {
        ServletContext ctx = ApplicationUtil.getServletContext();
        
        if(ctx!=null) {
        	Date dtStart = new Date();
        	String msg = "initializing logtable. wait please!";
    	    logger.debug(msg);
        
	    	String sqlFile = null;
	    	String template = "/WEB-INF/config/logs.sql";
	    	String repoPath = ctx.getRealPath("/");
			sqlFile = repoPath + template;
	        try {
				int batchCount = SqlScriptRunner.runSqlFile(conn, sqlFile);
				if(batchCount > 0) {
			        conn.commit();
				}
			} catch (SQLException e1) {
				logger.debug(e1.getMessage());
			}

	        Date dtEnd = new Date();
        	msg = new StringBuilder("logtable completed. ").append(dtEnd.getTime() - dtStart.getTime()).append("(ms)").toString();
	        logger.debug(msg);
        }
	}


	// load the last log of each collection into the status cache
    private void initCache() {
    	// Loads available devices into DeviceCache, reads every collection, then reads the last
    	// stored log of each collection across the recent day tables. A BufferedLogEntry is built
    	// from each stored log and put into LogStatusCache. Collections without a stored log are
    	// only debug-logged, and any exception stops the loop, leaving the cache partly filled.
    	Date dtStart = new Date();
    	String msg = "cache initializing start. wait please!";
	    logger.debug(msg);
    	
		long start = System.currentTimeMillis();
		String collectType = null;
		// load available devices and collections
		DeviceCache.getInstance().setAvailDeviceList(groupDeviceMgmtService.selectAvailDeviceList());
		// All three filters are null, so the collection list is requested without group, device or
		// type restriction.
		List<Map<String, String>> list = collectMgmtService.selectCollectList(null, null, collectType);
		logger.info(new StringBuilder("--> init-list. elapsed=").append(System.currentTimeMillis() - start).append("(ms)").toString());
		
		start = System.currentTimeMillis();
		
		// load last log
        try (SqlSession session = getSession()) {

        	// Keyed by collect id and holding only the latest row per collect id, so each
        	// collection below costs one map lookup instead of one query.
        	Map<Integer, CollectLogMgmtVO> entireLog = selectEntireLastLog(session);
        	// Map 구조는 아래와 같다 
        	// {
        	// 	100 : CollectLogMgmtVO(entireLog based),
        	// 	101 : CollectLogMgmtVO(entireLog based),
        	// 	..
        	// }
        	
        	for(Map<String, String> col : list) {
        		// The id may arrive as a number or a string, so it goes through String.valueOf and
        		// NumberUtils.toInt, which yields 0 when the value is missing (the string "null")
        		// or not numeric.
        		Integer collectId = NumberUtils.toInt(String.valueOf(col.get("collect_id")));
        		CollectLogMgmtVO lastLog = entireLog.get(collectId);
        		if(lastLog != null) {
					// groupId and deviceId are not copied from the stored log, so seeded entries
					// keep them null until addLog creates a fresh aggregate for that key.
					BufferedLogEntry c = new BufferedLogEntry();
	
	                c.collectType = lastLog.getCollectType();
	                c.collectId = lastLog.getCollectId();
					c.deviceIp = lastLog.getDeviceIp();
					c.deviceName = lastLog.getDeviceName();
					c.collectName = lastLog.getCollectName();
					c.logDate = lastLog.getLogDate();
					c.logSec = lastLog.getLogSec();
					c.logCount = lastLog.getLogCount();
					c.target = lastLog.getTarget();
					c.colCount = lastLog.getColCount();
					c.colDataSize = lastLog.getColDataSize();
					c.status = lastLog.getStatus();
					c.logData = lastLog.getLogData();
					c.warnMsg = lastLog.getWarnMsg();
	                c.observeVal = lastLog.getObserveVal();
	                c.observeVal2 = lastLog.getObserveVal2();
	                c.observeVal3 = lastLog.getObserveVal3();
	                c.analysisCond = lastLog.getAnalysisCond();
					LogStatusCache.instance().insertCollectLog(c);
    	    	} else {
        			logger.debug(new StringBuilder("collectId is not avail -> ").append(collectId).toString());
    	    	}
        	}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info(new StringBuilder("--> cache-load. elapsed=").append(System.currentTimeMillis() - start).append("(ms)").toString());

        Date dtEnd = new Date();
    	msg = new StringBuilder("cache completed. ").append(dtEnd.getTime() - dtStart.getTime()).append("(ms)").toString();
	    logger.debug(msg);
    }

	// select all last logs
    private Map<Integer, CollectLogMgmtVO> selectEntireLastLog(SqlSession session) {
    	
    	long start = System.currentTimeMillis();
    	
    	Map<Integer, CollectLogMgmtVO> entireLog = Maps.newHashMap();
    	
    	try {
			// Read from the cache_load_days setting, default 2; it is passed as the limit on how
			// many day tables ending by now are scanned.
			int cacheLoadDays = ApplicationConfigUtil.getIntValue("cache_load_days", 2);
			
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngEndDate", DateUtil.getCurrentDate("yyyyMMddHHmmss"));
			param.put("limit", cacheLoadDays); 
			// Asks LOG_TABLE_MNG which day tables fall within the window given by mngEndDate and
			// limit.
			List<String> tableList = session.selectList("log.sql.selectLogTableList", param);

			// 등록된 로그 테이블이 없으면 기존 LOG_TABLE 을 조회한다 (log_table 없는 경우 바로 exception 발생)
			if (tableList.size() == 0) {
				// If this legacy table is missing too, the query below throws, and the catch block
				// silences that exact "no such table" message.
				tableList.add("LOG_TABLE");
			}
			
			// iterate in reverse so that later tables overwrite earlier entries
        	Collections.reverse(tableList);
        	
        	// Each table is queried on its own; put replaces any earlier entry with the same
        	// collect id, so the table visited last decides which row is kept.
        	for(String tableNm : tableList) {
				param = Maps.newHashMap();
				param.put("tableNm", tableNm);

				long startOneDay = System.currentTimeMillis();
				List<CollectLogMgmtVO> lastLogList = session.selectList("log.sql.selectEntireLastLog", param);
				
    	    	logger.info(new StringBuilder("--> init-load ").append(tableNm).append(". elapsed=").append(System.currentTimeMillis() - startOneDay).append("(ms)").toString());

    	    	// An empty or null result for a table just moves on to the next table.
    	    	if(ObjectUtils.isEmpty(lastLogList)) continue;
    	    	
    	    	for(CollectLogMgmtVO vo : lastLogList) {
    	    		entireLog.put(vo.getCollectId(), vo);
    	    	}
        	}

		} catch(Exception e) {
			// Whatever has been collected before the failure is still returned. A failure on a
			// fresh install where LOG_TABLE does not exist is silently ignored; any other message,
			// including an empty one, is logged with its stack trace.
			String error = e.getMessage();
			if(StringUtils.isEmpty(error)) {
				logger.error(e.getMessage(), e);
			} else {
				if(error.toLowerCase().contains("(no such table: log_table)")) {
					// 초기 설치 때 에러 방지
				} else {
					logger.error(e.getMessage(), e);
				}
			}
		} finally {
	    	// Logged in finally, so the total load time appears even when loading failed.
	    	logger.info(new StringBuilder("--> init-load entire ldata. elapsed=").append(System.currentTimeMillis() - start).append("(ms)").toString());
		}
		return entireLog;
	}


	// pending cleanup sql statements (drop table, delete mng row)
	public Queue<String> getCleanupSqlList() {
		// Returns the live static queue itself, so callers see what the writer thread has already
		// drained; dropOldLogTables checks its size this way.
		return cleanupQueue;
	}

	public void setCleanupSqlList(Queue<String> que) {
		// Clears first and then copies all of que into the shared queue, so the queue ends up
		// holding only the new statements.
		cleanupQueue.clear();
		cleanupQueue.addAll(que);
	}
	
	/**
	 * Parses fromDate in the given format, adds one calendar day and formats the result the same
	 * way; Calendar.add carries into month and year, so a month's last day becomes the first day
	 * of the next month. A null input returns null, and a string that does not match the format
	 * throws whatever DateUtil.stringToDate throws.
	 */
	protected static String getDayAfter(String fromDate, String format) throws Exception {
		if(fromDate == null) return null;
		
	    Date date = DateUtil.stringToDate(fromDate, format, Locale.getDefault());
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, 1);
	    return DateUtil.formatDate(cal.getTime(), format);
	}

	
	public void initialize() {
		// Only starts the writer thread; the database itself was already prepared by the
		// constructor.
		startService();
	}
	
	
	public void shutdown() {
		stopService();
	}
	
	
	public void startService() {
		// Calling this again while the thread exists does nothing.
		if(bufferedWriteThread == null)	{
			bufferedWriteThread = new BufferedWriteThread();
			bufferedWriteThread.start();
		}
	}
	
	
	/**
	 * Sets the shutdown flag, interrupts the writer and waits for it to end. If the thread is
	 * sleeping, the interrupt sends it to the forced flush in run; if it is at the top of its
	 * loop, the shutdown flag ends the loop; if it is in the middle of a flush, that flush returns
	 * after its log batch. The field is then cleared so startService may create a new thread.
	 */
	public void stopService() {
		if(bufferedWriteThread != null) {
			try {
				shutdown = true;
  			    bufferedWriteThread.interrupt();
		  	    bufferedWriteThread.join();
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			bufferedWriteThread = null;
		}
	}
	

	public void addLog(CollectLogMgmtVO vo) {
		String logData = vo.getLogData();
		String errMsg = vo.getErrorMsg();
		// Single quotes are doubled here because buildInsertSql and buildUpdateSql append warnMsg
		// into a quoted SQL literal without escapeSql.
		if(errMsg != null) errMsg = errMsg.replaceAll("'", "''");
		
		// LOG_DATA is kept only for PNG, PMT, SNP, SNT or a non-OK status
		boolean needToWrite = false;

		// getCollectType must not be null, since equals is called on it.
		if(vo.getCollectType().equals("PNG")) {
			needToWrite = true;
		} else if(vo.getCollectType().equals("PMT")) {
			needToWrite = true;
		} else if(vo.getCollectType().equals("SNP")) {
			needToWrite = true;
		} else if(vo.getCollectType().equals("SNT")) {
			needToWrite = true;
		} else if(vo.getStatus() != MonitorStatus.OK) {
			needToWrite = true;
		}

		if(!needToWrite) {
			// otherwise LOG_DATA is not stored
			logData = "";
		}
		
        // The three ids are concatenated with no separator; for example, group 1, device 2 and
        // collect 30 give the key "1230".
        String cacheKey = new StringBuilder().append(vo.getGroupId()).append(vo.getDeviceId()).append(vo.getCollectId()).toString();
		// On a miss the collection row is read and cached. selectCollect has to return a map here,
		// because Guava caches reject null values and the lines below call get on it.
		Map<String, String> collectMap = (Map<String, String>) cacheObject.getIfPresent(cacheKey); // map은 seconds 주기로 refresh 됨.
		if(collectMap == null) {
			collectMap = collectMgmtService.selectCollect(vo.getGroupId(), vo.getDeviceId(), vo.getCollectId());
			
			cacheObject.put(cacheKey, collectMap);
		}

		final String moduleVersion = collectMap.get("module_version");
		final String moduleName = collectMap.get("module_name");
		final String collectName;
		String target = vo.getTarget();
		// When the module version is set, the target comes from the collection's monitoring
		// parameters and the module name replaces the collection name; otherwise the target from
		// vo and collect_name from the collection row are used.
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion) == false) {
			MonitoringParamMgmtVO monParam = collectMgmtService.selectCollectMonitoringParamByCollectId(vo.getCollectId());
			
			target = ModuleTargetUtil.getTarget(monParam);
			collectName = moduleName;
		} else {
			collectName = collectMap.get("collect_name");
		}


	    // Locks the same map that flush locks, so an aggregate is never changed while flush is
	    // turning it into SQL or clearing the map.
	    synchronized (collectCountMap) {
	        // vo.getLogDate must be at least 14 characters in yyyyMMddHHmmss form: the first 12
	        // give the minute, and characters 12 to 13 give the seconds stored separately as
	        // LOG_SEC.
	        String logDateMin = vo.getLogDate().substring(0, 12);
	        String logSec = vo.getLogDate().substring(12, 14);
	        
	        // Collect id, minute and status value are concatenated, so all results of one
	        // collection in the same minute with the same status share one aggregate, while a
	        // status change within that minute starts a second one.
	        String countKey = vo.getCollectId() + logDateMin + vo.getStatus().getValue();

	    	// A fresh entry is allocated on every call but is used only when the key is new.
	    	BufferedLogEntry c = new BufferedLogEntry(); 
    	
	        // For an existing key, counts accumulate and the latest-value fields are replaced,
	        // while status, logDate, target and warnMsg keep the values from the first result. For
	        // example, two results in one minute with colCount 3 and 5 leave logCount 2 and
	        // colCount 8.
	        if(collectCountMap.containsKey(countKey)) {
	            c = collectCountMap.get(countKey);
	
	            c.logCount++;
	            
	            // 갱신되어야 하는 데이터
	            c.colCount += vo.getColCount();
	            c.colDataSize += vo.getColDataSize();
	            c.logData = logData;
	            c.logSec = logSec; 
	            c.observeVal = vo.getObserveVal();
	            c.observeVal2 = vo.getObserveVal2();
	            c.observeVal3 = vo.getObserveVal3();
	            c.analysisCond = vo.getAnalysisCond();
	    	} else {
	    	    // 입력되어야 하는 데이터. 
	            c.collectType = vo.getCollectType();
	            c.groupId = vo.getGroupId();
	            c.deviceId = vo.getDeviceId();
	            c.collectId = vo.getCollectId();
	            c.deviceIp = collectMap.get("device_ip");
	            c.deviceName = collectMap.get("device_name");
	            c.collectName = collectName;
	            c.logDate = vo.getLogDate();
			    c.logSec = logSec;
			    c.logCount = 1;

			    c.target = target;
	            c.colCount = vo.getColCount();
	            c.colDataSize = vo.getColDataSize(); 
			    c.status = vo.getStatus();
			    c.logData = logData;
			    c.warnMsg = errMsg; 
	            c.observeVal = vo.getObserveVal();
	            c.observeVal2 = vo.getObserveVal2();
	            c.observeVal3 = vo.getObserveVal3();
	            c.analysisCond = vo.getAnalysisCond();
	            // Only new keys are added; updates above change the object already in the map.
	            collectCountMap.put(countKey, c);
		    }
	    	
			// Runs on every call, new key or not, so the status cache reflects the latest
			// aggregate before the writer flushes it.
			LogStatusCache.instance().insertCollectLog(c);
	    }

	}


    /**
     * Lists the day tables that end by now, limited to days tables, then selects the single latest
     * row of the collection across them and copies it into a CacheItem. Returns null when no row
     * exists or on any error. No LOG_TABLE fallback is added here, and flush calls this with days
     * 1 to merge SYS logs.
     */
    public CacheItem selectLastLogAsCacheObject(String collectId, int days) {
		CacheItem c = null;
		
	    try (SqlSession session = getSession()) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngEndDate", DateUtil.getCurrentDate("yyyyMMddHHmmss"));
			param.put("limit", days);
			List<String> tableList = session.selectList("log.sql.selectLogTableList", param);

			// get last log
			param = Maps.newHashMap();
			param.put("collectId", collectId);
			param.put("tableList", tableList);
			CollectLogMgmtVO lastLog = (CollectLogMgmtVO) session.selectOne("log.sql.selectLastLog", param);
						
			if(lastLog != null) {
				c = new CacheItem();
				c.setCollectId(lastLog.getCollectId());
				c.setColCount((long) lastLog.getColCount());
				c.setColDataSize(lastLog.getColDataSize());
				c.setLogCount((long) lastLog.getLogCount());
				c.setLogData(lastLog.getLogData());
				c.setLogDate(lastLog.getLogDate());
				c.setLogSec(lastLog.getLogSec());
				// The status is stored as its integer value; flush turns it back with
				// MonitorStatus.fromInteger.
				c.setLogStatus(lastLog.getStatus().getValue());
				c.setObserveVal(lastLog.getObserveVal());
				c.setObserveVal2(lastLog.getObserveVal2());
				c.setObserveVal3(lastLog.getObserveVal3());
				c.setAnalysisCond(lastLog.getAnalysisCond());
				c.setTarget(lastLog.getTarget());
				c.setWarnMsg(lastLog.getWarnMsg());
				c.setDeviceIp(lastLog.getDeviceIp());
				c.setDeviceName(lastLog.getDeviceName());
				c.setCollectName(lastLog.getCollectName());
		    }
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return c;
	}


    /**
     * Same table lookup as selectLastLogAsCacheObject, but the mapped statement also receives
     * FAIL's value as excludeLogStatus, and the legacy LOG_TABLE is used when no day table is
     * registered. Returns null when nothing matches or on error.
     */
    public CacheItem selectLastNonEmptyObserveValLogAsCacheObject(Integer collectId, int days) {
		CacheItem c = null;
		
	    try (SqlSession session = getSession()) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngEndDate", DateUtil.getCurrentDate("yyyyMMddHHmmss"));
			param.put("limit", days);
			List<String> tableList = session.selectList("log.sql.selectLogTableList", param);

			// fall back to the legacy LOG_TABLE when no table is registered
        	if(tableList.isEmpty()) {
        		tableList.add("LOG_TABLE");
        	}

			// get last log
			param = Maps.newHashMap();
			param.put("collectId", collectId);
			param.put("excludeLogStatus", MonitorStatus.FAIL.getValue());
			param.put("tableList", tableList);
			CollectLogMgmtVO lastLog = (CollectLogMgmtVO) session.selectOne("log.sql.selectLastNonEmptyObserveValLog", param);
						
			if(lastLog != null) {
				c = new CacheItem();
				c.setCollectId(lastLog.getCollectId());
				c.setColCount((long) lastLog.getColCount());
				c.setColDataSize(lastLog.getColDataSize());
				c.setLogCount((long) lastLog.getLogCount());
				c.setLogData(lastLog.getLogData());
				c.setLogDate(lastLog.getLogDate());
				c.setLogSec(lastLog.getLogSec());
				c.setLogStatus(lastLog.getStatus().getValue());
				c.setObserveVal(lastLog.getObserveVal());
				c.setObserveVal2(lastLog.getObserveVal2());
				c.setObserveVal3(lastLog.getObserveVal3());
				c.setAnalysisCond(lastLog.getAnalysisCond());
				c.setTarget(lastLog.getTarget());
				c.setWarnMsg(lastLog.getWarnMsg());
				c.setDeviceIp(lastLog.getDeviceIp());
				c.setDeviceName(lastLog.getDeviceName());
				c.setCollectName(lastLog.getCollectName());
		    }
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return c;
	}


	/**
	 * Returns up to limit recent rows of the collection from the last days tables as CacheItems,
	 * in the order the mapped statement produces; on error, the items copied so far are returned
	 * and the list may be empty.
	 */
	public List<CacheItem> selectLastLogListAsCacheObject(Integer collectId, int days, final int limit) {
		final List<CacheItem> cList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngEndDate", DateUtil.getCurrentDate("yyyyMMddHHmmss"));
			param.put("limit", days);
			List<String> tableList = session.selectList("log.sql.selectLogTableList", param);

			// get last log
			param = Maps.newHashMap();
			param.put("collectId", collectId);
			param.put("tableList", tableList);
			param.put("limit", limit);
			List<CollectLogMgmtVO> lastLogList = session.selectList("log.sql.selectLastLogList", param);
						
			for(CollectLogMgmtVO lastLog : lastLogList) {
				CacheItem c = new CacheItem();
				c.setCollectId(lastLog.getCollectId());
				c.setColCount((long) lastLog.getColCount());
				c.setColDataSize(lastLog.getColDataSize());
				c.setLogCount((long) lastLog.getLogCount());
				c.setLogData(lastLog.getLogData());
				c.setLogDate(lastLog.getLogDate());
				c.setLogSec(lastLog.getLogSec());
				c.setLogStatus(lastLog.getStatus().getValue());
				c.setObserveVal(lastLog.getObserveVal());
				c.setObserveVal2(lastLog.getObserveVal2());
				c.setObserveVal3(lastLog.getObserveVal3());
				c.setAnalysisCond(lastLog.getAnalysisCond());
				c.setTarget(lastLog.getTarget());
				c.setWarnMsg(lastLog.getWarnMsg());
				c.setDeviceIp(lastLog.getDeviceIp());
				c.setDeviceName(lastLog.getDeviceName());
				c.setCollectName(lastLog.getCollectName());
				
				cList.add(c);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return cList;
	}


	// this is not using cache
	public Map<String, Object> selectLastLog(Integer collectId, int limit) {
		List<Integer> collectIdList = Lists.newArrayList();
		collectIdList.add(collectId);
		
		return selectLastLog(collectIdList, limit);
	}
	
	
	// this is not using cache
	public Map<String, Object> selectLastLog(List<Integer> collectIdList, int limit) {

		// The ids are joined with JoinUtil.joinEnclosed using a comma separator and an empty
		// enclosure, and the result is placed inside an "in" clause that _selectLastLog passes on
		// as its condition.
		String condition = new StringBuilder(" and COLLECT_ID in (").append(JoinUtil.joinEnclosed(collectIdList, ",", "")).append(" )").toString();


		// Empty start and end dates make _selectLastLog use its default window.
		return _selectLastLog(condition, "", "", limit);
	}
	
	
	// this is not using cache
	protected Map<String, Object> _selectLastLog(String condition, String paramStartDate, String paramEndDate, int limit) {
		Map<String, Object> lastLog = null;
		
		try (SqlSession session = getSession()) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", DateUtil.getDayAgoDate(3, "yyyyMMddHHmmss"));
			param.put("mngEndDate", DateUtil.getCurrentDate("yyyyMMddHHmmss"));
			if(StringUtils.isEmpty(paramStartDate) && StringUtils.isEmpty(paramEndDate)) {
				param.put("limit", 2);
			}

			// yyyyMMddHHmmss 형식
			if(StringUtils.isEmpty(paramStartDate) == false) param.put("mngStartDate", paramStartDate);
			// yyyyMMddHHmmss 형식
			if(StringUtils.isEmpty(paramEndDate) == false) param.put("mngEndDate", paramEndDate);

        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);

        	// select all columns of last log record 
			param = Maps.newHashMap();
			param.put("limit", limit);
			param.put("condition", condition);
			param.put("tableList", tableList);
			lastLog = (Map<String, Object>) session.selectOne("log.sql.selectLastLogWithConcatedLogDate", param);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return lastLog;
	}

	/**
	 * Counts log rows of the given groups, device and collection between startDate and endDate,
	 * across the day tables that cover that period. Returns 0 on error, but can return null when
	 * the statement yields no row.
	 */
	public Long selectLogCount(List<Integer> subGroupIds, Integer deviceId, Integer collectId, String startDate, String endDate) {
		Long totalCount = 0L;
		final String groupIdList = JoinUtil.joinEnclosed(subGroupIds, ",", "");

		try (SqlSession session = getSession()) {
			
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", startDate);
			param.put("mngEndDate", endDate);
			List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
			
			param = Maps.newHashMap();
			param.put("groupIdList", groupIdList);
			param.put("deviceId", deviceId);
			param.put("collectId", collectId);
			param.put("startDate", startDate);
			param.put("endDate", endDate);
			param.put("tableList", tableList);
			totalCount = (Long) session.selectOne("log.sql.selectLogCount", param);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return totalCount;
	}
	
	
	/**
	 * A null groupId becomes an empty id list instead of a one-element list.
	 */
	public Long selectLogCount(Integer groupId, Integer deviceId, Integer collectId, String startDate, String endDate) {
		List<Integer> subGroupIds = Lists.newArrayList();
		if(groupId != null) {
			subGroupIds.add(groupId);
		}
		return selectLogCount(subGroupIds, deviceId, collectId, startDate, endDate);
	}


	public List<Map<String, Object>> selectDeviceInterfaceStatusList(String logDate, String condition) {
		return selectDeviceInterfaceStatusList(logDate, condition, "", "");
	}


	/**
	 * paramStartDate and paramEndDate must not be null because equals is called on them; an empty
	 * string means the bound is unset. logDate opens the table window unless paramStartDate is
	 * given. On error an empty list is returned.
	 */
	public List<Map<String, Object>> selectDeviceInterfaceStatusList(String logDate, String condition, String paramStartDate, String paramEndDate) {
        List<Map<String, Object>> list = Lists.newArrayList();

	    try (SqlSession session = getSession()) {
        	
        	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			list = session.selectList("log.sql.selectDeviceInterfaceStatusList", param);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	public Map<String, Map<String, String>> selectDevicePortStatusList(String logDate, String condition) {
		return selectDevicePortStatusList(logDate, condition, "", "");
	}
	
	
	/**
	 * Rows are keyed by TARGET as the port, so a later row for the same port replaces an earlier
	 * one. StringBuilder.append turns a null column into the text "null". log_date joins the
	 * 12-character LOG_DATE and the 2-character LOG_SEC.
	 */
	public Map<String, Map<String, String>> selectDevicePortStatusList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		final Map<String, Map<String, String>> resultMap = Maps.newHashMap();
		List<Map<String, Object>> list = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
        	
        	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
			
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			list = session.selectList("log.sql.selectDevicePortStatusList", param);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		for(Map<String, Object> m : list) {
			Map<String, String> dataMap = new HashMap<>();

			dataMap.put("port", new StringBuilder().append(m.get("TARGET")).toString());
			dataMap.put("log_date", new StringBuilder().append(m.get("LOG_DATE")).append(m.get("LOG_SEC")).toString());
			dataMap.put("log_status", new StringBuilder().append(m.get("LOG_STATUS")).toString());

			resultMap.put(dataMap.get("port"), dataMap);
		}
		
		return resultMap;
	}

	
	public List<Map<String, String>> selectDevicePortOcStatusList(String logDate, String condition) {
		return selectDevicePortOcStatusList(logDate, condition, "", "");
	}

	
	public List<Map<String, String>> selectDevicePortOcStatusList(final String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, String>> resultList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
	    	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
	        	
	    	// parameter for selectList
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);

			// The grouping interval is measured from paramStartDate when it is given, otherwise
			// from logDate, up to paramEndDate or now; 0 selects the ungrouped statement.
			int groupbyMin = 0;
			if(!paramStartDate.equals("")) {
				groupbyMin = getGroupByItvM(paramStartDate, paramEndDate);
			} else {
				groupbyMin = getGroupByItvM(logDate, paramEndDate);
			}

			if(groupbyMin == 0) {
				resultList = session.selectList("log.sql.selectDevicePortOcStatusList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				resultList = session.selectList("log.sql.selectDevicePortOcStatusListGroupBy", param);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

	    return resultList;
	}


	public List<Map<String, Object>> selectDeviceInterfaceMntStatusList(String logDate, String condition) {
		return selectDeviceInterfaceMntStatusList(logDate, condition, "", "");
	}


	/**
	 * Unlike the other overloads, the table window always starts at logDate; paramStartDate is
	 * accepted but has no effect here.
	 */
	public List<Map<String, Object>> selectDeviceInterfaceMntStatusList(String logDate, String condition, String paramStartDate, String paramEndDate) {
        List<Map<String, Object>> list = Lists.newArrayList();

	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
	    	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
			
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			list = session.selectList("log.sql.selectDeviceInterfaceMntStatusList", param);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	
	/**
	 * Looks at the two day tables ending by now and asks for the latest status of collections
	 * named "run". The result is keyed by group id and device id joined without a separator, so a
	 * later row for the same device replaces an earlier one.
	 */
	public Map<String, Map<String, String>> selectLastDevicePingStatusList() {
		Map<String, Map<String, String>> resultMap = new HashMap<>();
    	List<Map<String, String>> list = Lists.newArrayList();
    	
        try (SqlSession session = getSession()) { 
  
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngEndDate", DateUtil.getCurrentDate("yyyyMMddHHmmss"));
			param.put("limit", 2); 
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);

			param = Maps.newHashMap();
			param.put("collectName", "run");
			param.put("tableList", tableList);
			list = session.selectList("log.sql.selectLastDevicePingStatusList", param);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

    	for(Map<String, String> m : list) {
    		Map<String, String> status = new HashMap<>();
			status.put("group_id", m.get("GROUP_ID"));
			status.put("device_id", m.get("DEVICE_ID"));
			status.put("log_status", m.get("LOG_STATUS"));
			// String.valueOf accepts LOG_DATE whether the driver returns it as a string or a
			// number, and joining LOG_SEC gives a 14-character timestamp.
			status.put("log_date", new StringBuilder(String.valueOf(m.get("LOG_DATE"))).append(m.get("LOG_SEC")).toString());

			String key = new StringBuilder(String.valueOf(m.get("GROUP_ID"))).append(m.get("DEVICE_ID")).toString();
			resultMap.put(key, status);
    	}
		
		return resultMap;
	}
	
	
	public List<Map<String, Object>> selectDeviceLogCountList(String logDate, String condition) {
		return selectDeviceLogCountList(logDate, condition, "", "");
	}


	public List<Map<String, Object>> selectDeviceLogCountList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, Object>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
	    	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			int groupbyMin = 0;
			
			if(!paramStartDate.equals("")) {
				groupbyMin = getGroupByItvM(paramStartDate, paramEndDate);
			} else {
				groupbyMin = getGroupByItvM(logDate, paramEndDate);
			}
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDeviceLogCountList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDeviceLogCountListGroupBy", param);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}
	
	
	public List<Map<String, Object>> selectDeviceLogVolumnList(String logDate, String condition) {
		return selectDeviceLogVolumnList(logDate, condition, "", "");
	}
	
	
	/**
	 * The volume query runs only when at least one day table covers the period; otherwise the
	 * empty list is returned.
	 */
	public List<Map<String, Object>> selectDeviceLogVolumnList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, Object>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
	    	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
        	if(tableList.size() > 0) {
				param = Maps.newHashMap();
				param.put("condition", condition);
				param.put("tableList", tableList);
				logList = session.selectList("log.sql.selectDeviceLogVolumnList", param);
			}

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}


	@Deprecated
	private List<Map<String, Object>> selectDeviceLogVolumnListUnused(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, Object>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
	    	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			int groupbyMin = 0;
			
			if(!paramStartDate.equals("")) {
				groupbyMin = getGroupByItvM(paramStartDate, paramEndDate);
			} else {
				groupbyMin = getGroupByItvM(logDate, paramEndDate);
			}
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDeviceLogVolumnList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDeviceLogVolumnListGroupBy", param);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}
	
	
	public List<Map<String, Object>> selectDevicePingTtl(Integer deviceId, Integer collectId) {
		return selectDevicePingTtl(deviceId, collectId, "", "");
	}
	
	
	/**
	 * Without paramStartDate the period starts one hour ago. startDate sets both the table window
	 * and the row filter, endDate is sent only when given, and a period longer than one day
	 * switches to the grouped statement.
	 */
	public List<Map<String, Object>> selectDevicePingTtl(Integer deviceId, Integer collectId, String paramStartDate, String paramEndDate) {
		List<Map<String, Object>> logList = Lists.newArrayList();


		String startDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
		if(!paramStartDate.equals("")) startDate = paramStartDate;

	    try (SqlSession session = getSession()) {
        	
        	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", startDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("deviceId", deviceId);
			param.put("collectId", collectId);
			param.put("startDate", startDate);
			if(!paramEndDate.equals("")) param.put("endDate", paramEndDate);
			param.put("tableList", tableList);
			
			// 그룹화 조건을 검색한다기간만큼 그루핑을 한다.
			int groupbyMin = getGroupByItvM(startDate, paramEndDate);
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDevicePingTtl", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDevicePingTtlGroupBy", param);
			}


		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}
	

	public List<Map<String, Object>> selectDevicePingRun(Integer deviceId, Integer collectId) {
		return selectDevicePingRun(deviceId, collectId, "", "");
	}
	
	
	/**
	 * Without paramStartDate the period starts one day ago; unlike selectDevicePingTtl, it always
	 * uses the ungrouped statement.
	 */
	public List<Map<String, Object>> selectDevicePingRun(Integer deviceId, Integer collectId, String paramStartDate, String paramEndDate) {
		List<Map<String, Object>> logList = Lists.newArrayList();

		
		String startDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");
		if(!paramStartDate.equals("")) startDate = paramStartDate;

	    try (SqlSession session = getSession()) {
        	
        	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", startDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
			
			param = Maps.newHashMap();
			param.put("deviceId", deviceId);
			param.put("collectId", collectId);
			param.put("startDate", startDate);
			if(!paramEndDate.equals("")) param.put("endDate", paramEndDate);
			param.put("tableList", tableList);
			
			logList = session.selectList("log.sql.selectDevicePingRun", param);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}
	

	public List<Map<String, String>> selectDeviceTrafficStreamList(String logDate, String condition) {
		return selectDeviceTrafficStreamList(logDate, condition, "", "");
	}
	
	
	/**
	 * Follows the same pattern as selectDeviceLogCountList: table window from logDate or
	 * paramStartDate, then grouping chosen by getGroupByItvM.
	 */
	public List<Map<String, String>> selectDeviceTrafficStreamList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, String>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			int groupbyMin = 0;
			
			if(!paramStartDate.equals("")) {
				groupbyMin = getGroupByItvM(paramStartDate, paramEndDate);
			} else {
				groupbyMin = getGroupByItvM(logDate, paramEndDate);
			}
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDeviceTrafficStreamList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDeviceTrafficStreamListGroupBy", param);
			}
			
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}
	

	public List<Map<String, String>> selectDevicePacketBPSList(String logDate, String condition) {
		return selectDevicePacketBPSList(logDate, condition, "", "");
	}
	
	
	/**
	 * The table window and the grouping interval both start at logDate; paramStartDate is accepted
	 * but not used.
	 */
	public List<Map<String, String>> selectDevicePacketBPSList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, String>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			
			// 그룹화 조건을 검색한다기간만큼 그루핑을 한다.
			int groupbyMin = getGroupByItvM(logDate, paramEndDate);
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDevicePacketBPSList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDevicePacketBPSListGroupBy", param);
			}

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}
	
	public List<Map<String, String>> selectDeviceDiskIoList(String logDate, String condition) {
		return selectDeviceDiskIoList(logDate, condition, "", "");
	}
	
	
	/**
	 * Same window rules as selectDevicePacketBPSList: paramStartDate has no effect, and grouping
	 * is measured from logDate.
	 */
	public List<Map<String, String>> selectDeviceDiskIoList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, String>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			
			// 그룹화 조건을 검색한다기간만큼 그루핑을 한다.
			int groupbyMin = getGroupByItvM(logDate, paramEndDate);
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDeviceDiskIoList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDeviceDiskIoListGroupBy", param);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}

	
	/**
	 * Sums the BPS column of every returned row. The loop runs outside the try, so a row whose BPS
	 * is missing or not an integer makes Long.valueOf throw NumberFormatException to the caller.
	 * No rows, or an error in the query, gives 0.
	 */
	public Long selectDeviceLastTotalTrafficBps(String logDate, String condition) {
		Long totalBps = 0L;
		List<Map<String, String>> logList = Lists.newArrayList();

	    try (SqlSession session = getSession()) {

	    	// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			logList = session.selectList("log.sql.selectDeviceLastTotalTrafficBps", param);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		for(Map<String, String> m : logList) {
			Long t = Long.valueOf(String.valueOf(m.get("BPS")));
			totalBps += t;
		}

		return totalBps;
	}
	

	public List<Map<String, Object>> selectDeviceObserveValueList(String condition) {
    	// The default window starts one hour before now.
    	String startDate = DateUtil.getHourAgoDate(1, "yyyyMMddHHmmss");
		return selectDeviceObserveValueList(startDate, condition);
	}


	public List<Map<String, Object>> selectDeviceObserveValueList(String logDate, String condition) {
		return selectDeviceObserveValueList(logDate, condition, "", "");
	}
	
	/**
	 * 단위값을 가져온다.
	 * @return first non-empty unit, or an empty string
	 */
	public String selectAcwUnit(int deviceId, int collectId, String logDate
				, String paramStartDate, String paramEndDate) {
		// The device and collection ids are placed inside quoted literals in a condition fragment
		// that the mapped statement receives as condition.
		String conditionBase = new StringBuilder(" and DEVICE_ID = '").append(deviceId).append("' ")
			.append(" and COLLECT_ID in ('").append(collectId).append("') ").toString();

		List<String> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	List<String> tableList = getTableList(session, logDate, paramStartDate, paramEndDate);

			Map<String, Object> param = Maps.newHashMap();
			param.put("condition", conditionBase);
			param.put("tableList", tableList);
			logList = session.selectList("log.sql.selectAcwUnit", param);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		String unit = "";
	    if(logList != null && logList.size() > 0) {
	    	// The first value that is neither empty nor the text "null" wins; if none qualifies,
	    	// or the query failed, the empty string is returned.
	    	for(String s : logList) {
	    		if(StringUtils.isEmpty(s) || s.equalsIgnoreCase("null")) continue;
	    		unit = s;
	    		break;
	    	}
	    }
		
		return unit;
	}
	
	
	/**
	 * 기본 테이블 정보를 가져온다.
	 * @param session
	 * @param logDate
	 * @param paramStartDate
	 * @param paramEndDate
	 * @return
	 */
	protected List<String> getTableList(SqlSession session, String logDate, String paramStartDate, String paramEndDate) {
		// select the log tables of the period
		Map<String, Object> param = Maps.newHashMap();
    	param.put("mngStartDate", logDate);
		if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
		if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
		List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
		return tableList;
	}

	
	public List<Map<String, Object>> selectDeviceObserveValueList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, Object>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
	    	
	    	List<String> tableList = getTableList(session, logDate, paramStartDate, paramEndDate);

			Map<String, Object> param = Maps.newHashMap();
	    	param.put("condition", condition);
	    	param.put("tableList", tableList);
	    	
	    	// 최근 시작값이 있는경우는 where문에 추가한다.grouping min은 paramStartDate 값 유무를 가지고 판단한다.
	    	if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);	
			
	    	int groupbyMin = 0;
			if(!paramStartDate.equals("")) {
				groupbyMin = getGroupByItvM(paramStartDate, paramEndDate);
			} else {
				groupbyMin = getGroupByItvM(logDate, paramEndDate);
			}
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDeviceObserveValueList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDeviceObserveValueListGroupBy", param);
			}
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}
	
	
	/**
	 * 대표 max 값만 표시한다.
	 * @param logDate
	 * @param condition
	 * @param paramStartDate
	 * @param paramEndDate
	 * @return
	 */
	public List<Map<String, Object>> selectDeviceMaxObserveValueList(String logDate, String condition, String paramStartDate, String paramEndDate) {
		List<Map<String, Object>> logList = Lists.newArrayList();
		
	    try (SqlSession session = getSession()) {
			// select the log tables of the period
			Map<String, Object> param = Maps.newHashMap();
			param.put("mngStartDate", logDate);
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			if(!paramEndDate.equals("")) param.put("mngEndDate", paramEndDate);
			List<String> tableList = session.selectList("log.sql.selectLogTableList", param);
        	
			param = Maps.newHashMap();
			param.put("condition", condition);
			param.put("tableList", tableList);
			
			// 최근 시작값이 있는경우는 where문에 추가한다.
			if(!paramStartDate.equals("")) param.put("mngStartDate", paramStartDate);
			
			int groupbyMin = 0;
			if(!paramStartDate.equals("")) {
				groupbyMin = getGroupByItvM(paramStartDate, paramEndDate);
			} else {
				groupbyMin = getGroupByItvM(logDate, paramEndDate);
			}
			
			if(groupbyMin == 0) {
				logList = session.selectList("log.sql.selectDeviceObserveValueList", param);
			} else {
				param.put("groupbyMin", groupbyMin);
				logList = session.selectList("log.sql.selectDeviceMaxObserveValueListGroupBy", param);
			}

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}


	/**
	 * Deleted collections are included, so older logs still get their collect type.
	 */
	private Map<String, String> getCollectInfo(Integer collectId) {
		return collectMgmtService.selectCollectIgnoreDeletion(collectId);
	}
	
	
	/**
	 * The table lookup passes no window parameters. orderBy is plain SQL text inserted by the
	 * mapper. After the query, each row's 12-character LOG_DATE and 2-character LOG_SEC are
	 * rewritten from "yyyyMMddHHmm" plus "ss" into "yyyy-MM-dd HH:mm:ss". Rows whose collection
	 * info is missing stay in the list unformatted. A date shorter than 14 characters throws from
	 * substring outside the try.
	 */
	public List<CollectLogMgmtVO> selectWarningLogList(Integer groupId, Integer deviceId, Integer collectId, int offset, int rowCount, boolean isDesc) {
		List<CollectLogMgmtVO> logList = new ArrayList<CollectLogMgmtVO>();
		try (SqlSession session = getSession()) {
        	List<String> tableList = session.selectList("log.sql.selectLogTableList", null);

			Map<String, Object> param = Maps.newHashMap();
			param.put("groupId", groupId);
			param.put("deviceId", deviceId);
			param.put("collectId", collectId);
			// The sort uses both LOG_DATE and LOG_SEC, because seconds are stored in their own
			// column.
			param.put("orderBy", (isDesc) ? " order by LOG_DATE desc, LOG_SEC desc " : " order by LOG_DATE asc, LOG_SEC asc ");
			param.put("limit", rowCount);
			param.put("offset", offset);
			param.put("tableList", tableList);
			logList = session.selectList("log.sql.selectWarningLogList", param);
		} catch(Exception e) {
			logger.error(e.getMessage());
		}
		
		// LOG_DATE format 변환
		for(CollectLogMgmtVO vo : logList) {

			Map<String, String> colInfo = getCollectInfo(vo.getCollectId());
			if(colInfo == null) {
				continue;
			}
			String coldDate = new StringBuilder(String.valueOf(vo.getLogDate())).append(vo.getLogSec()).toString();
			String fmtDate = new StringBuilder(coldDate.substring(0, 4)).append("-")
					.append(coldDate.substring(4, 6)).append("-")
					.append(coldDate.substring(6, 8)).append(" ")
					.append(coldDate.substring(8, 10)).append(":")
					.append(coldDate.substring(10, 12)).append(":")
					.append(coldDate.substring(12, 14)).toString();
	 
			vo.setLogDate(fmtDate);
			vo.setCollectType(colInfo.get("collect_type"));
		}
		return logList;
	}
	
	
	/**
	 * Unlike selectWarningLogList, no table list is passed to the mapped statement; the status
	 * filter is a quoted, comma-separated list of the CAUTION, WARNING and FAIL names, and after
	 * limits the rows returned. Dates are reformatted the same way, without a collection lookup.
	 */
	public List<CollectLogMgmtVO> selectAlertWarningList(Integer groupId, Integer deviceId, Integer collectId, int offset, int rowCount, final String after) {
		List<CollectLogMgmtVO> logList = new ArrayList<CollectLogMgmtVO>();
		try (SqlSession session = getSession()) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("groupId", groupId);
			param.put("deviceId", deviceId);
			param.put("collectId", collectId);
			param.put("logStatus", new StringBuilder("'").append(MonitorStatus.CAUTION).append("', '").append(MonitorStatus.WARNING).append("', '").append(MonitorStatus.FAIL).append("'").toString());
			param.put("after", after);
			param.put("orderBy", "order by LOG_DATE desc");
			param.put("limit", rowCount);
			param.put("offset", offset);
			logList = session.selectList("log.sql.selectWarningLogList", param);
		} catch(Exception e) {
			logger.error(e.getMessage());
		}
		
		// LOG_DATE format 변환
		for(CollectLogMgmtVO vo : logList) {
			String coldDate = new StringBuilder(String.valueOf(vo.getLogDate())).append(vo.getLogSec()).toString();
			String fmtDate = new StringBuilder(coldDate.substring(0, 4)).append("-")
					.append(coldDate.substring(4, 6)).append("-")
					.append(coldDate.substring(6, 8)).append(" ")
					.append(coldDate.substring(8, 10)).append(":")
					.append(coldDate.substring(10, 12)).append(":")
					.append(coldDate.substring(12, 14)).toString();
	 
			vo.setLogDate(fmtDate);
		}
		return logList;
	}

	
	/**
	 * Passes beforeMngEndDate as the only window parameter; dropOldLogTables uses it with the
	 * retention cut-off to find the tables to drop. Returns an empty list on error.
	 */
	public List<String> selectLogTableList(String beforeMngEndDate) {
		List<String> tableList = Lists.newArrayList();

        try (SqlSession session = getSession()) {

			Map<String, Object> param = Maps.newHashMap();
			param.put("beforeMngEndDate", beforeMngEndDate);
			tableList = session.selectList("log.sql.selectLogTableList", param);

		} catch(Exception e) {
			logger.error(e);
		}
		return tableList;
	}
	
	
	public long selectLogCountByTable(String tableNm) {
		long count = 0;
		Map<String, String> param = Maps.newHashMap();
		param.put("tableNm", tableNm);
		
        try (SqlSession session = getSession()) {
        	// If selectOne yields null, unboxing into count throws inside the try, so the method
        	// returns 0.
        	count = (Long) session.selectOne("log.sql.selectLogCountByTable", param);
		} catch(Exception e) {
			logger.error(e);
		}

        return count;
	}

	
	/**
	 * Both dates use yyyyMMddHHmmss, and paramEndDate must not be null; an empty end means now.
	 * The day difference from DateUtil.diffDaysOfDate maps to a grouping interval: 1 day or less
	 * gives 0 (raw rows), 2 to 7 gives 10, 8 to 14 gives 30, and more than 14 gives 60. For
	 * example, a difference of 3 days gives 10.
	 */
	private int getGroupByItvM(String paramStartDate, String paramEndDate) {
		int str_rtn=0;
		
		String endDate = DateUtil.getCurrentDate("yyyyMMddHHmmss");
		long daydiff=0;
		
		if(paramEndDate.equals("")) {
			daydiff = DateUtil.diffDaysOfDate(paramStartDate, endDate, LOG_DATE_FORMAT+"mmss");
		} else {
			daydiff = DateUtil.diffDaysOfDate(paramStartDate, paramEndDate, LOG_DATE_FORMAT+"mmss");
		}

		// 2일이상 7일이하 10단위
		if(daydiff > 1 && daydiff <= 7) { 
			str_rtn = 10;
		} else if(daydiff > 7 && daydiff <= 14){
			str_rtn = 30;
		} else if(daydiff > 14){
			str_rtn = 60;
		}
		
		return str_rtn;
	}

	// returns the latest alert log date of the collect_id since dayAgoDate
	public String selectLastestAlertLogDate(int collectId, String dayAgoDate) {
		String lastLogDate = "";
		try (SqlSession session = getSession()) {
			Map<String, Object> param = Maps.newHashMap();
			// default 는 맨뒤에 임의로 00 을 붙인다. front 에서 넘어온값이 날짜 한자리 까지만 넘어오기때문에.
			param.put("mngStartDate", dayAgoDate);	
			List<String> tableList = session.selectList("log.sql.selectLogTableList", param);

			param = Maps.newHashMap();
			// The collect id is sent as a string, and the status filters are built from the enum
			// names.
			param.put("collectId", String.valueOf(collectId));
			param.put("includeStatus", MonitorStatus.OK.toString());
			param.put("logDate", dayAgoDate + "00");
			param.put("tableList", tableList);
			Map<String, String> resultMap = (Map<String, String>) session.selectOne("log.sql.selectOkLastestLogDate", param);
			if(resultMap != null) {
				String logDate = resultMap.get("LOG_DATE");
				// The same param map is reused, so the abnormal query keeps collectId and
				// tableList and only swaps logDate and includeStatus.
				param.put("logDate", logDate);
				param.put("includeStatus", MonitorStatus.FAIL+", "+MonitorStatus.CAUTION+", "+MonitorStatus.WARNING);
				resultMap = (Map<String, String>) session.selectOne("log.sql.selectAbnormalLastestLogDate", param);
				if(resultMap != null) {
					lastLogDate = resultMap.get("LOG_DATE");
				} else {
					lastLogDate = logDate;
				}
			} else {
				param.put("includeStatus", MonitorStatus.FAIL+", "+MonitorStatus.CAUTION+", "+MonitorStatus.WARNING);
				resultMap = (Map<String, String>) session.selectOne("log.sql.selectAbnormalOldLogDate", param);
				if(resultMap != null) {
					lastLogDate = resultMap.get("LOG_DATE");
				}
			}
		
		} catch(Exception e) {
			logger.error(e);
		}
		return lastLogDate;
	}

	
	/**
	 * 기존 LOG_TABLE 을 날짜별 로그 테이블로 이름을 바꾸고 LOG_TABLE_MNG 에 등록한다.
	 * 이름 변경에 실패하면 LOG_TABLE 을 삭제한다.
	 */
	public void updateLogTableBackwardCompatible() {

		// Fixed start of the range registered for the renamed legacy table; the range ends with
		// today.
		String start = "20170101";
		String today = DateUtil.getCurrentDate("yyyyMMdd");
		String renamedTable = new StringBuilder("LOG_TABLE_").append(today).toString();
		
        try (SqlSession session = getSession()) {
        	// If the rename or the registration throws, LOG_TABLE is dropped instead; this also
        	// happens when today's table already exists, because the rename then fails. Either
        	// way, the LOG_TABLE row is removed from LOG_TABLE_MNG and a single commit follows. If
        	// the drop also fails, the outer catch logs at debug level and nothing is committed.
        	try {
				// rename the log_table to new name
        		session.update("log.sql.directExecute", new StringBuilder("ALTER TABLE LOG_TABLE RENAME TO ").append(renamedTable).toString());

				// insert log table list
				session.update("log.sql.directExecute", createInsertMngSql(renamedTable, start, today));
        	} catch(Exception e1) {
        		session.update("log.sql.directExecute", "DROP TABLE LOG_TABLE");
        	}

    		session.update("log.sql.directExecute", "DELETE from LOG_TABLE_MNG where TABLE_NM ='LOG_TABLE'");
        	
        	session.commit();
		} catch(Exception e) {
			logger.debug(e);
		}
	}
	
	/**
	 * 보존할 로그 테이블을 먼저 생성
	 * ex) 오늘부터 7일 후까지의 로그 테이블을 미리 생성한다.
	 */
	public void createPreservedLogTables() {
        // Creates the day tables for today through seven days ahead, eight in all, each with its
        // index and its LOG_TABLE_MNG row. CREATE IF NOT EXISTS and INSERT OR IGNORE make repeated
        // runs add nothing new. A failure on one day is logged and the loop continues, and
        // everything is committed once at the end.
        try (SqlSession session = getSession()) {
			for(int i=0; i<=7; i++) {
				String logDate = DateUtil.getDayAfterDate(i, "yyyyMMdd");
				String tableName = new StringBuilder("LOG_TABLE_").append(logDate).toString();
				
				// create log table if not exist
				String createTable = createTableSql(tableName);
				String createIndex = createIndexSql(tableName);
				String insertTableMng = createInsertMngSql(tableName, logDate);
				
				try {
	        		session.update("log.sql.directExecute", createTable);
	        		session.update("log.sql.directExecute", createIndex);
	        		session.update("log.sql.directExecute", insertTableMng);
				} catch(Exception e1) { 
					logger.error(e1);
				}
			}
        	session.commit();
		} catch(Exception e) {
			logger.error(e);
		}
	}
	

    /**
     * 일정 보관기간 이상의 로그 테이블을 모두 drop 하도록 sql statement를 만든다.
     * 
     * drop 시킬 statement를 큐에 넣는다.
     */ 
    public void dropOldLogTables() {

    	// A non-empty queue means the writer thread has not yet run the previous cleanup, so no
    	// second set of statements is queued.
    	int queSize = getCleanupSqlList().size();
    	if(queSize > 0) {
    		logger.debug("LogCleanUp is already processing (" + queSize + ")- skip.");
    		return;
    	}
    	
		logger.debug("LogCleanUp processing...");
        Queue<String> dropQueue = new ConcurrentLinkedQueue<String>();
        Queue<String> deleteMngQueue = new ConcurrentLinkedQueue<String>();

        // delete log less than startdate
    	int logKeepDays = envMgmtService.getInteger("watch_log_keep_days", defaultBackupDays);
    	String beforeMngEndDate = DateUtil.getDayAgoDate(logKeepDays, "yyyyMMddHHmmss");
		
    	List<String> tableList = selectLogTableList(beforeMngEndDate);
		
		for(String tableNm : tableList) {
			dropQueue.add(dropTableSql(tableNm));
			deleteMngQueue.add(deleteMngSql(tableNm));
		}

		Queue<String> cleaupQueue = new ConcurrentLinkedQueue<String>();
		// All DROP statements come before all LOG_TABLE_MNG deletes, so a table's registration is
		// removed only after the drops earlier in the same writer batch; delete statements are
		// queued only when there is something to drop.
		if(dropQueue.size()>0) {
			cleaupQueue.addAll(dropQueue);
			cleaupQueue.addAll(deleteMngQueue);
		}

		logger.debug("LogCleanUp queue size : " + cleaupQueue.size());
		// Only queues the statements; the writer thread runs them after its next log batch.
		setCleanupSqlList(cleaupQueue);
    }
    
	
	/**
	 * 테이블을 drop 하는 문장을 반환한다.
	 * 
	 * @param tableName
	 * @return
	 */
	protected String dropTableSql(String tableName) {
		// The table name is appended as given; it comes from LOG_TABLE_MNG.
		final String sql = new StringBuilder("DROP TABLE ").append(tableName).toString();
		return sql;
	}	 
	

	/**
	 * 로그 테이블 관리 INFO 문장을 삭제하는 문장을 반환한다.
	 * 
	 * @param tableName
	 * @return
	 */
	protected String deleteMngSql(String tableName) {
		// Removes the table's registration row; the name is placed inside a single-quoted literal.
		final String sql = new StringBuilder("DELETE FROM LOG_TABLE_MNG ")
				.append(" where  table_nm = '").append(tableName).append("'")
				.toString();
		return sql;
	}
	  
	
	/**
	 * table logs.sql
	 * 
	 * @param tableName
	 * @return
	 */
	private String createTableSql(String tableName) {
		// The columns match what buildInsertSql writes. SQLite does not enforce declared lengths,
		// and LOG_DATE receives the full 14-character log date from addLog, so buildUpdateSql
		// compares only its first 12 characters.
		final String sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" ")
				.append("( ")
				.append("\tGROUP_ID INTEGER, DEVICE_ID INTEGER, DEVICE_IP VARCHAR2(128), DEVICE_NAME VARCHAR2(64), COLLECT_ID INTEGER, COLLECT_NAME VARCHAR(64), ")
				.append("   TARGET VARCHAR2(64), LOG_DATE VARCHAR2(12), LOG_SEC VARCHAR2(2), LOG_DATA TEXT, LOG_STATUS VARCHAR(32), ")
				.append("\tOBSERVE_VAL VARCHAR2(128), OBSERVE_VAL2 VARCHAR2(128), OBSERVE_VAL3 VARCHAR2(128), ANALYSIS_COND VARCHAR2(256), ")
				.append("   WARN_MSG VARCHAR2(1024), LOG_COUNT BIGINT, COL_COUNT BIGINT, COL_DATA_SIZE BIGINT ")
				.append(") ").toString();
		return sql;
	}
	
	 
	/**
	 * index 생성 문장을 반환한다.
	 * 
	 * @param tableName
	 * @return
	 */ // collect_id 가 먼저온다 collect_id, log_date 순으로
	private String createIndexSql(String tableName) {
		// Each day table gets its own index named after it with an "_idx" suffix; IF NOT EXISTS
		// makes a repeated call do nothing.
		final String sql = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append(tableName).append("_idx")
				.append(" ON ").append(tableName).append(" (COLLECT_ID , LOG_DATE)").toString();
		return sql;
	}
	
	
	/**
	 * LOG_TABLE_MNG에 row를 추가하기 위해 
	 * 
	 * @param tableName
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	private String createInsertMngSql(String tableName, String startDate, String endDate) {
		// The start date gets "000000" and the end date "235959" appended, so a yyyyMMdd pair
		// becomes 14-character bounds covering whole days; REG_DATE is the current time. INSERT OR
		// IGNORE skips the row instead of failing when it would break a constraint.
		final String sql = new StringBuilder("INSERT OR IGNORE INTO LOG_TABLE_MNG ( ")
				.append("\tTABLE_NM , MNG_START_DATE , MNG_END_DATE , REG_DATE ) ")
				.append("  ")
				.append("\tVALUES ( ")
				.append("\t'").append(tableName).append("', '").append(startDate).append("000000', '").append(endDate).append("235959', ")
				.append("'").append(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss")).append("') ").toString();
		return sql;		
	}
	
	
	/**
	 * LOG_TABLE_MNG에 row를 추가하기 위해 
	 * 
	 * @param tableName
	 * @param logDate
	 * @return
	 */
	private String createInsertMngSql(String tableName, String logDate) {
		// Registers a table that covers exactly one day, from 000000 to 235959 of logDate.
		return createInsertMngSql(tableName, logDate, logDate);
	}
	
	
	/**
	 * Runs every statement on one session and commits once at the end. If a statement throws, the
	 * session is closed without commit, so MyBatis rolls back the earlier statements of that
	 * batch, and the exception goes to flush.
	 */
	private void executeBatch(List<String> sqlList) throws Exception {
    	Date dtStart = new Date();

    	logger.debug(new StringBuilder("commit (").append(sqlList.size()).append(")").toString());
		
		try (SqlSession session = instance().getSession()) {
			for(String sql : sqlList) {
				session.update("log.sql.directExecute", sql);
			}
			session.commit();
		}
	    Date dtEnd = new Date();
    	logger.debug(new StringBuilder("commit - ").append(dtEnd.getTime() - dtStart.getTime()).append(" (ms)").toString());
	}
	
	
	/**
	 * Polls once per second and calls flush; an interrupt or the shutdown flag ends the loop, and
	 * the interrupt path performs one last forced flush.
	 */
	class BufferedWriteThread extends Thread {
		/**
		 * Reset in flush's finally block after every write attempt, including a failed one, so
		 * AUTO_COMMIT_SEC counts from the last attempt.
		 */
		private long lastFlushTime = System.currentTimeMillis();
		private long now = System.currentTimeMillis();
		
        @Override
		public void run() {
			Thread.currentThread().setName(getClass().getSimpleName());

			try {
				while(true) {

					if(shutdown) break;
	                // Thread.interrupted clears the flag and raises InterruptedException, so an
	                // interrupt seen here takes the same forced-flush path as one raised during
	                // sleep.
	                if(Thread.interrupted()) {
	                	throw new InterruptedException();
	                }
					flush(false);
					Thread.sleep(1000); // 1초마다 조사한다.
				}
			} catch(InterruptedException e) {
				try {
					// forceWrite skips the count and time checks, so whatever is buffered is
					// written before the thread ends.
					flush(true);
				} catch(InterruptedException e1) {
					logger.error(e1.getMessage(), e1);
				}
			}
		}

        /**
         * Text values go through SqlScriptRunner.escapeSql; warnMsg is appended as is because
         * addLog has already doubled its quotes. Counts are unquoted numbers, while ids are
         * quoted, and the status is written as its integer value. INSERT OR IGNORE skips a row
         * that would violate a constraint.
         */
        private String buildInsertSql(String tableName, BufferedLogEntry c) {
        	final StringBuilder sql = new StringBuilder("INSERT OR IGNORE INTO ");
	         sql.append(tableName).append(" ")
	         	.append("( ")
	         	.append("\tGROUP_ID , DEVICE_ID , DEVICE_IP , DEVICE_NAME , ")
	         	.append("   TARGET , ")
	         	.append("\tCOLLECT_ID , COLLECT_NAME , COL_COUNT , COL_DATA_SIZE , ")
	         	.append("   LOG_DATE , LOG_SEC , LOG_DATA , OBSERVE_VAL, OBSERVE_VAL2, OBSERVE_VAL3, ANALYSIS_COND, WARN_MSG , ")
	         	.append("   LOG_COUNT , LOG_STATUS )  ")
	         	.append(" \tVALUES ( ")
	         	.append("\t'").append(c.groupId).append("' ,'").append(c.deviceId).append("' ,'").append(SqlScriptRunner.escapeSql(c.deviceIp)).append("','").append(SqlScriptRunner.escapeSql(c.deviceName)).append("' , ")
	         	.append("   '").append(SqlScriptRunner.escapeSql(c.target)).append("' ,")
	         	.append("   '").append(c.collectId).append("','").append(SqlScriptRunner.escapeSql(c.collectName)).append("', ").append(c.colCount).append(", ").append(c.colDataSize).append(" ,'").append(SqlScriptRunner.escapeSql(c.logDate)).append("','").append(SqlScriptRunner.escapeSql(c.logSec)).append("' , ")
	         	.append("   '").append(SqlScriptRunner.escapeSql(c.logData)).append("', '").append(SqlScriptRunner.escapeSql(c.observeVal)).append("','").append(SqlScriptRunner.escapeSql(c.observeVal2)).append("','").append(SqlScriptRunner.escapeSql(c.observeVal3)).append("','").append(SqlScriptRunner.escapeSql(c.analysisCond)).append("', ")
	         	.append("   '").append(c.warnMsg).append("', ").append(c.logCount).append(",'").append(c.status.getValue()).append("')");

	         return sql.toString();
		}
		
		
		/**
		 * Merges the buffered aggregate into an existing row of the same collection, minute and
		 * status. Counts are added: a stored LOG_COUNT of 2 plus a buffered logCount of 3 gives 5.
		 * LOG_SEC, LOG_DATA and the observe columns take the newest values, and LOG_DATE itself
		 * stays unchanged.
		 */
		private String buildUpdateSql(String tableName, BufferedLogEntry c, String lastLogDate) {
	         final StringBuilder sql = new StringBuilder("UPDATE  ");
	         sql.append(tableName).append(" ")
	         		.append(" set ")
         			.append("   LOG_COUNT = LOG_COUNT + ").append(c.logCount).append("  ,COL_COUNT = COL_COUNT + ").append(c.colCount).append("  ,LOG_SEC =  '").append(SqlScriptRunner.escapeSql(c.logSec)).append("' ")
         			.append("  ,LOG_DATA =  '").append(SqlScriptRunner.escapeSql(c.logData)).append("' ")
         			.append("  ,OBSERVE_VAL =  '").append(SqlScriptRunner.escapeSql(c.observeVal)).append("' ")
         			.append("  ,OBSERVE_VAL2 =  '").append(SqlScriptRunner.escapeSql(c.observeVal2)).append("' ")
         			.append("  ,OBSERVE_VAL3 =  '").append(SqlScriptRunner.escapeSql(c.observeVal3)).append("' ")
         			.append("  ,ANALYSIS_COND =  '").append(SqlScriptRunner.escapeSql(c.analysisCond)).append("' ")
         			.append("  ,WARN_MSG = '").append(c.warnMsg).append("' ")
         			.append("  ,COL_DATA_SIZE = ( COL_DATA_SIZE + ").append(c.colDataSize).append(") ")
         			.append(" where ")
         			.append(" COLLECT_ID = '").append(c.collectId).append("' and SUBSTR(LOG_DATE,1,12) = '").append(SqlScriptRunner.escapeSql(lastLogDate)).append("' ")
         			.append(" and LOG_STATUS ='").append(c.status.getValue()).append("' ");

	         return sql.toString();
		}
    	
		 
		/**
		 * Flushes when forced, when the buffer holds MAX_BUFFERING_COUNT keys, or when
		 * AUTO_COMMIT_SEC whole seconds have passed since the last attempt. The map is turned into
		 * SQL and cleared under its lock, and the statements then run outside the lock, so addLog
		 * only waits for SQL to be built, not for disk writes. Queued cleanup statements run as a
		 * separate batch after the log batch.
		 */
		private void flush(boolean forceWrite) throws InterruptedException {
			boolean needCommit = false;
			
			if(!forceWrite) {
		        if(collectCountMap.size() >= MAX_BUFFERING_COUNT) {
		            needCommit = true;
		        } else {
		            now = System.currentTimeMillis();
		            // Integer division drops the fraction, so 4.9 elapsed seconds count as 4 and
		            // do not yet trigger a flush.
		            long elapsedTime = (now - lastFlushTime)/1000;
		            if(elapsedTime >= AUTO_COMMIT_SEC) {
		                needCommit = true;
		            }
		        }
			} else {
				needCommit = true;
			}

			if(needCommit) {
	            List<String> sqlList = Lists.newArrayList();
	            String tableName;
	            
		        try {
			        synchronized (collectCountMap) {
			            Iterator<Map.Entry<String, BufferedLogEntry>> keys = collectCountMap.entrySet().iterator();
		                String logDate;
			            
	                    while(keys.hasNext()) {
	                        Map.Entry<String, BufferedLogEntry> entry = keys.next();
	                        BufferedLogEntry c = entry.getValue();

	                        // The target table comes from the entry's own log day, so entries from
	                        // before and after midnight go to different day tables.
	                        logDate = c.logDate.substring(0, 8);
					        tableName = new StringBuilder("LOG_TABLE_").append(logDate).toString();

	                        // SYS aggregates are merged with the latest stored row when it has the
	                        // same minute and status; for example, a stored row at the same minute
	                        // with the same status gets an UPDATE, while a new minute or a changed
	                        // status gets a new row. Other collect types are always inserted.
	                        if(c.collectType.equals("SYS")) {
	        	            	String logDateYYYYMMDDHHMM = c.logDate.substring(0, 12);
		                        MonitorStatus currentLogStatus = c.status;
		                        String lastDateYYYYMMDDHHMM = null;  
		                        MonitorStatus lastLogStatus = null;
								// Looks only at the most recent day table, and runs one database
								// read for each SYS entry while the map lock is held.
								CacheItem lastCache = LogDataManagementService.instance().selectLastLogAsCacheObject(new StringBuilder().append(c.collectId).toString(), 1);
								if(lastCache != null) {
									lastDateYYYYMMDDHHMM = lastCache.getLogDate().substring(0, 12);
									lastLogStatus = MonitorStatus.fromInteger(lastCache.getLogStatus().intValue());
								}

	        	            	// same minute and same status as the stored last log: update it, otherwise insert
		                        if(lastDateYYYYMMDDHHMM == null || !lastDateYYYYMMDDHHMM.equals(logDateYYYYMMDDHHMM) || currentLogStatus != lastLogStatus) {
		                        	sqlList.add(buildInsertSql(tableName, c));
		                        } else {
				                	sqlList.add(buildUpdateSql(tableName, c, lastDateYYYYMMDDHHMM));
		                        }
	                        } else { 
	        	            	sqlList.add(buildInsertSql(tableName, c));
	                        }
	                    }
	                    // Cleared while still locked, so results that arrive afterwards start new
	                    // aggregates.
	                    collectCountMap.clear();
			        }
			    
                    if(sqlList.size() > 0) {
                    	executeBatch(sqlList);
                    } 
		            // On shutdown the log batch is written but the cleanup batch is left in the
		            // queue.
		            if(shutdown) return; 
                    if(Thread.interrupted()) {
                    	throw new InterruptedException();
                    }
                    
	                sqlList.clear();
	
	                // Cleanup statements are copied and the shared queue cleared, so
	                // dropOldLogTables can queue the next round.
	                if(!cleanupQueue.isEmpty()) {
	                	sqlList.addAll(cleanupQueue);
	                	cleanupQueue.clear();
	                }
	                if(sqlList.size() > 0) {
	                	executeBatch(sqlList);
	                }
		        } catch(PersistenceException e) {
		        	// A missing day table triggers creation of the upcoming tables and queues a
		        	// retention cleanup. sqlList still holds the batch that failed, so the retry
		        	// runs the same statements again once the tables exist. Other persistence
		        	// errors are only logged.
		        	if(e.getMessage() != null && e.getMessage().toLowerCase().contains("no such table")) {
		        		createPreservedLogTables();
		        		dropOldLogTables();
		        		try {
		                	executeBatch(sqlList);
						} catch (Exception e1) {
							logger.error(e1.getMessage(), e1);
						}
		        	} else {
						logger.error(e.getMessage());
		        	}
		        } catch(Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					// Runs whether or not the write succeeded, so a failing database is retried at
					// the normal interval, not on every one-second check.
					lastFlushTime = System.currentTimeMillis();
				}
			}
		}
	}

}
