/*
 * Sets up and tears down the application with the servlet container. On startup it sets JVM-wide
 * options (SNMP v2 in v1, SNI, user.home, default locale), applies uploaded update files, then
 * runs a fixed chain of install steps against the database. That chain fills in defaults and order
 * numbers, loads dashboard widgets, renames device directories and syncs the timezone. It ends by
 * copying the in-memory SQLite data to the file database. On shutdown it stops jobs, schedulers,
 * servers, log appenders, executors and the native ping pool in a fixed order, all on the
 * container's thread.
 */
package com.selnolia.lsc.was;

import com.selnolia.lsc.collect.plugin.HttpHelper;
import com.selnolia.lsc.collect.plugin.PluginExecutor;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.module.service.ModuleMgmtService;
import com.selnolia.lsc.db.timezone.service.TimezoneMgmtService;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ping.NativeBridgePool;
import com.selnolia.lsc.monitor.engine.CollectScheduler;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.plugin2.helper.LastValueManagement;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.service.bulk.BulkJobManager;
import com.selnolia.lsc.service.bulk.BulkDeviceImporter;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.UpdateFileManager;
import com.selnolia.lsc.utils.WidgetHtmlParser;
import com.selnolia.lsc.utils.multilogger.AppenderManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;
import com.selnolia.lsc.utils.system.SystemUtil;
import com.selnolia.lsc.web.log.BgTaskEngine;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.SNMP4JSettings;
import org.sqlite.SQLiteJDBCLoader;

public class AppServletContextListener implements ServletContextListener {

	protected static final Logger logger = LogManager.getLogger(AppServletContextListener.class);


	/**
	 * The servlet context is stored before anything else so later steps can reach it through
	 * ApplicationUtil. Update files are applied before updateInstall, so the install steps run
	 * after them. The lsc.locale default is set only after updateInstall, so updateTimezone still
	 * formats zone names with the JVM's original locale.
	 */
	public void contextInitialized(ServletContextEvent sce) {

		ServletContext context = sce.getServletContext();
		ApplicationUtil.setServletContext(context);

		SNMP4JSettings.setAllowSNMPv2InV1(true);
		setSniExtension();

		// 패치 업로드된 파일 Update
		updateUploadFiles();

		// Every later read of user.home in this JVM gets the application's tmp directory instead
		// of the OS user's home.
		String userHome = ApplicationConfigUtil.getHomeDirectory() + "/tmp";
		System.setProperty("user.home", userHome);

		// sqlite native mode 여부 확인
		try {
			// A failure here is only logged; startup continues whether SQLite runs in native or
			// pure-java mode.
			String version = SQLiteJDBCLoader.getVersion();
			logger.info(String.format("sqlite version ("+ version+") , running in %s mode",(SQLiteJDBCLoader.isNativeMode() ? "native" : "pure-java")));
		} catch (Exception e) {
			logger.error("Sqlite nativemode check error : " + e.getMessage(), e);
		}

		updateInstall(context);

		// lsc.locale
		String lscLocale = ApplicationConfigUtil.getConfigValue("lsc.locale");
		// An empty or absent lsc.locale leaves the JVM default locale untouched.
		if(!StringUtils.isEmpty(lscLocale)){
			Locale.setDefault(stringToLocale(lscLocale));
			Locale locale = Locale.getDefault();
			logger.info("change locale to Language : " + locale.getLanguage());
		}
		logger.info("System Info - " + SystemUtil.getCollectorVersion());
		logger.info("Context initialized completed");

	}

	/**
	 * lsc.locale property is spec'd like this : [language.country]
	 * (language only is also accepted).
	 */
	private Locale stringToLocale(String languageTag) {
		// Examples: "ja.JP" splits into ["ja","JP"] and gives Locale("ja","JP"). "en" gives
		// Locale("en"). "a.b.c" uses only the first two parts. "." splits into an empty array
		// because trailing empty strings are dropped, so it falls back to Locale.JAPAN.
		try {
			String[] parts = languageTag.split("\\.");
			if (parts.length == 0)
				return Locale.JAPAN;
			else if (parts.length == 1)
				return new Locale(languageTag); // fallback on language only
			else {
				String language = parts[0];
				String country = parts[1];
				return new Locale(language, country);
			}
		}catch(Exception e) {
			logger.error("lsc.locale is not valid. err="+ e.getMessage(), e);
			return Locale.JAPAN;
		}
	}

	/**
	 * No step here catches exceptions, so one that throws skips every step after it. Bulk jobs
	 * stop first and last values are flushed before the service engine, collection and servers
	 * stop. Logging shuts down after them, and the executors and native ping pool go last.
	 */
	public void contextDestroyed(ServletContextEvent sce) {

		// Bulk Job 종료
		BulkJobManager.getInstance().stop();
		BulkDeviceImporter.shutdown();
		LastValueManagement.instance().flushDatabaseToLocalFile();
		com.selnolia.lsc.service.ServiceEngineFactory.getEngine().stop();
		// 수집 작업 종료
		CollectScheduler.shutdown();
		// Server 종료
		ServerManager.stopAll();

		// Appenders shutdown
		AppenderManager.getInstance().shutdown();
		// LogDataManagementEngine shutdown
		LogDataManagementService.instance().shutdown();
		// BgTaskEngine
		BgTaskEngine.shutdown();

		PluginExecutor.shutdownExecutor();
		HttpHelper.shutdownDnsExecutor();
		ModuleMgmtService.deleteModuleTmpDirectory();
		AssistService.getInstance().stopService();
		NativeBridgePool.getInstance().clearPool();
	}

	/**
	 * The timestamp is taken before any install step runs and is handed to upsertToFileDatabase at
	 * the end. The steps run in order with no shared rollback, so a step that catches its own
	 * error lets the rest continue.
	 */
	private void updateInstall(ServletContext ctx) {

		Date time = new Date();

		// upsert default data
		updateSql(ctx);
		updateDefaultConfiguration();

		// batch fix for order_no
		initializeOrderNo();

		updateWidgetFileToDB();

		updateWorkDirectoryRename();

		// 표준시에 대한 변경
		updateTimezone();

		// 기본 snmp timeout을 설정값을 기반으로 변경
		updateDefaultSnmpTimeout();

		// Copies the in-memory SQLite state, after all the install steps above, into the file
		// database.
		SqliteMemoryDatabase sqliteServer = new SqliteMemoryDatabase();
		sqliteServer.upsertToFileDatabase(time);
	}

	/**
	 * The update script path is the web-app root plus /WEB-INF/config/update.sql. The work happens
	 * in the SqliteMemoryDatabase constructor, and the object itself is discarded.
	 */
	private void updateSql(ServletContext ctx) {

		String sqlFile ="";
		if(ctx != null) {
			String template= "/WEB-INF/config/update.sql";
			String repoPath= ctx.getRealPath("/");
			sqlFile = repoPath+template;
		}

		new SqliteMemoryDatabase(sqlFile);
	}

	/**
	 * Sends six environment keys in one insertVariables call. Only the auto-update URL comes from
	 * configuration; the flags default to "0" and the tamper timing values to empty.
	 */
	private void updateDefaultConfiguration() {

		EnvironmentMgmtService environmentMgmtService = new EnvironmentMgmtService();
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("auto_up_url", ApplicationConfigUtil.getAutoUpdateSiteUrl());
		variables.put("hash_tampering_enabled", "0");
		variables.put("file_tamper_check_time", "");
		variables.put("file_tamper_batch_size", "");
		variables.put("agg_mail_send", "0");
		variables.put("success_mail_send", "0");
		environmentMgmtService.insertVariables(variables);
	}

	/**
	 * Collects, groups and devices each get order numbers from 1 in list order. Numbering stops at
	 * the first entry that already has an order_no, so for [null, null, 5, null] only the first
	 * two get 1 and 2. One try covers all three lists, so an error on collects also skips groups
	 * and devices.
	 */
	private void initializeOrderNo() {

		GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
		CollectMgmtService collectMgmtService = new CollectMgmtService();

		List<Map<String, String>> collectList = null;
		try {
			collectList = collectMgmtService.selectCollectList(null, null, "", null, null);
			int orderNo = 1;
			for (Map<String, String> ele : collectList) {
				if(ele.get("order_no") != null) {
					break;
				}
				String collectId = String.valueOf(ele.get("collect_id"));

				collectMgmtService.updateOrderNo(collectId, orderNo + "");
				orderNo++;
			}

			List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupList();
			orderNo = 1;
			for (GroupMgmtVO ele : groupList) {
				if(ele.getOrderNo() != null) {
					break;
				}
				String groupId = String.valueOf(ele.getGroupId());

				groupDeviceMgmtService.updateGroupOrderNo(groupId, orderNo);
				orderNo++;
			}

			orderNo = 1;
			// Only the first max_device_count devices are numbered (1000 if unset).
			int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
			List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);
			for (DeviceMgmtVO ele : deviceList) {
				if(ele.getOrderNo() != null) {
					break;
				}
				String deviceId = String.valueOf(ele.getDeviceId());

				groupDeviceMgmtService.updateDeviceOrderNo(deviceId, orderNo);
				orderNo++;
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * 시작과 동시에 DB에 위젯정보 적재
	 */
	private void updateWidgetFileToDB() {

		// Reads <home>/template/dashboard as UTF-8 when it exists. When the parser returns at
		// least one widget, all stored widget rows are deleted and replaced. The new rows are
		// numbered 1..n, all go on tab 1 and are stamped with the current time. An empty or null
		// parse leaves existing rows as they are.
		WidgetMgmtService widgetMgmtService = new WidgetMgmtService();
		File dashboard = new File(getWidgetFilePath());
		if(dashboard.exists()) {
			try {
				String fileContents = FileUtils.readFileToString(dashboard, "UTF8");

				WidgetHtmlParser parser = new WidgetHtmlParser();
				List<WidgetMgmtVO> widgetList = parser.parseWidgets(fileContents, widgetMgmtService);
				if(widgetList!=null && widgetList.size()>0) {
					widgetMgmtService.deleteWidgetInfo();
					int widgetCount = 1;
					for (WidgetMgmtVO vo : widgetList) {

						vo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
						vo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
						vo.setWidgetOrderNo(widgetCount);
						vo.setWidgetTabNo(1);
						widgetMgmtService.insertWidgetInfo(vo);
						widgetCount++;
					}
				}

				// getWidgetDirPath returns the template directory that holds the dashboard file,
				// so deleting it removes the source. Later starts then find no file and skip the
				// import. This happens even when nothing was parsed. Only IOException is caught
				// here.
				File tempFile = new File(getWidgetDirPath());
				if(tempFile.exists()) {
					FileUtils.deleteQuietly(tempFile);
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * One-time migration guarded by channel_rename_opt: once it is "1", the method returns at
	 * once.
	 */
	private void updateWorkDirectoryRename() {

		EnvironmentMgmtService envService = new EnvironmentMgmtService();
		String channelRenameOpt = envService.getValue("channel_rename_opt", "0");
		if (channelRenameOpt.equals("1")) {
			return;
		}

		GroupDeviceMgmtService devService = new GroupDeviceMgmtService();
		List<DeviceMgmtVO> deviceList = devService.selectDeviceCommon();

		File[] channels = new File(ApplicationConfigUtil.getChannelDirectory()).listFiles();
		// A missing or unreadable channel directory gives null from listFiles and is treated as
		// having no channels.
		for (File channel : channels != null ? channels : new File[0]) {
			File[] devDirs = channel.listFiles();
			if (devDirs == null) {
				continue;
			}
			for (File dir : devDirs) {
				for (DeviceMgmtVO vo : deviceList) {
					// A device directory matches when its name equals the HTML-escaped device
					// name. It is moved to <channels>/<channel>/<deviceId>, and the first matching
					// device wins.
					if (TextUtils.escapeHtml(vo.getDeviceName()).equals(dir.getName())) {
						String newDevDirectory = FilenameUtils.concat(ApplicationConfigUtil.getChannelDirectory(), channel.getName() + "/" + vo.getDeviceId());
						try {
							FileUtils.moveDirectory(dir, new File(newDevDirectory));
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
						}
						break;
					}
				}
			}
		}

		// The flag is set even if some moves failed and were only logged, so failed directories
		// are not retried on later starts.
		Map<String, String> variables = new HashMap<>();
		variables.put("channel_rename_opt", "1");
		envService.insertVariables(variables);
	}

	/**
	 * 환경 설정값에서 표준시 재설정
	 */
	private void updateTimezone() {

		// Compares the stored time_zone, which defaults to the default timezone row, with the
		// JVM's short zone name. They differ, for example, when stored "UTC" meets a JVM in
		// Asia/Tokyo that formats as "JST". Then time_zone becomes "JST" and the default row is
		// rewritten with name "(UTC+0900) Asia/Tokyo" and interval "UTC+0900". %tz gives the
		// numeric offset, such as +0900. Any error is logged and startup continues.
		try {
			EnvironmentMgmtService envService = new EnvironmentMgmtService();
			TimezoneMgmtService timezoneMgmtService = new TimezoneMgmtService();
			String defaultTimeZone = timezoneMgmtService.selectDefaultTimezone().getTimezone();
			String envTimezone = envService.getValue("time_zone", defaultTimeZone);
	        Calendar calendar = Calendar.getInstance();
	        TimeZone tz = calendar.getTimeZone();
	        String timezoneId = tz.getID();

			DateFormat getTimeZoneShort = new SimpleDateFormat("z", Locale.getDefault());
		    String timeZoneShortId = getTimeZoneShort.format(calendar.getTime());
		    if(!envTimezone.equals(timeZoneShortId)) {
		    	Map<String, String> variables = new HashMap<String, String>();
				variables.put("time_zone", timeZoneShortId);
		    	envService.updateVariables(variables);
	            ZoneId here = ZoneId.of(tz.getID());
	            ZonedDateTime hereAndNow = Instant.now().atZone(here);
	            String timezoneName = "(UTC" + String.format("%tz", hereAndNow) + ") " + timezoneId;
	            String timeZoneIntervalStr = "UTC" + String.format("%tz", hereAndNow);
	            timezoneMgmtService.updateDefaultTimezone(timeZoneShortId, timezoneName, timeZoneIntervalStr);
		    }
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs only when an update directory exists. Any failure is logged and startup goes on with
	 * the files as they are.
	 */
	private void updateUploadFiles() {

		UpdateFileManager envFiles = new UpdateFileManager();
		if(envFiles.hasUpdateDirectory()) {
			try {
				envFiles.applyUpdateFiles();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private void updateDefaultSnmpTimeout() {
		// Falls back to the constant's current value, so an unset snmp_default_timeout leaves it
		// unchanged. The new value is written into the shared static, so later readers see it.
		int defaultTimeout = ApplicationConfigUtil.getIntValue("snmp_default_timeout", SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);
		SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS = defaultTimeout;
	}

	/**
	 * Example: home "/opt/lsc" gives "/opt/lsc/template/dashboard". The template directory is
	 * created as a side effect if it is missing.
	 */
	private String getWidgetFilePath() {
		String homeDir = ApplicationConfigUtil.getHomeDirectory();
		if (!homeDir.endsWith(File.separator)) {
			homeDir += File.separator;
		}
		homeDir += "template";

		File templateDir = new File(homeDir);

		if (!templateDir.exists()) {
			templateDir.mkdirs();
		}

		String filePath = homeDir + File.separator + "dashboard";
		return filePath;
	}

	/**
	 * Returns the template directory itself, creating it if missing. updateWidgetFileToDB deletes
	 * this directory.
	 */
	private String getWidgetDirPath() {
		String homeDir = ApplicationConfigUtil.getHomeDirectory();
		if (!homeDir.endsWith(File.separator)) {
			homeDir += File.separator;
		}
		homeDir += "template";

		File templateDir = new File(homeDir);

		if (!templateDir.exists()) {
			templateDir.mkdirs();
		}

		String filePath = homeDir;
		return filePath;
	}

	/**
	 * Only the value 0 disables SNI; any other value, or an unset key (default 1), enables it.
	 * This runs at the start of contextInitialized, before any of the install steps.
	 */
	private void setSniExtension() {
		// sni 설정 (0: set false , else true)
		int enableSni = ApplicationConfigUtil.getIntValue("enable_sni_extension", 1);
		if(enableSni == 0){
			System.setProperty("jsse.enableSNIExtension", "false");
		} else {
			System.setProperty("jsse.enableSNIExtension", "true");
		}
	}
}
