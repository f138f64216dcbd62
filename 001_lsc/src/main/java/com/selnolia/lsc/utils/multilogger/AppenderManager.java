package com.selnolia.lsc.utils.multilogger;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.rolling.RollingPolicy;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MultiAppenderログファイルインターフェイス
 */
public class AppenderManager {
    private static final Logger logger = LogManager.getLogger(AppenderManager.class);
	/**
	 * The instance is created eagerly, so loading this class starts the monitor thread.
	 */
	private static AppenderManager instance = new AppenderManager();
	private Thread monitorThread = null;
	private boolean quietMode = true;
	private ConcurrentHashMap<String, Appender> appenders = new ConcurrentHashMap<String, Appender>();

	/**
	 * 同一 appenderName で登録の試行が正常動作に至らなかったときに、
	 * 60 秒以上経過してからでないと登録の再試行を行わないようにするための記録 map です。<br />
	 * 
	 * 試行後に正常動作中と判定された場合は削除されます。<br />
	 */
	private final ConcurrentHashMap<String, Long> failureTimes
	        = new ConcurrentHashMap<String, Long>();
	
	
	/**
	 * The backoff is measured with System.nanoTime, so wall-clock changes do not shorten or extend
	 * it.
	 */
	private static final long retryIntervalNanos = TimeUnit.SECONDS.toNanos(60);
	
	/**
	 * 取得
	 */
	public static AppenderManager getInstance() {
		return instance;
	}

	/**
	 * 指定した内容でロールオーバ基準作成の、appender を生成します。
	 * @param loggerName          append 時に使用する logger 名称
	 * @param logFileName             ローテート対象のログファイル名のパス
	 * @param rotatedFileName         ローテート後のファイル名のパス、ディレクトリ部分
	 * @param fileDatePattern         ローテート・バックファイル名（rotatedFileName に付加する）
	 * @param conversionPattern       logger 項目決定要素に関する書式
	 */
	public static PolicyRollingFileAppender createPolicyAppender(String loggerName, String logFileName,
	    String rotatedFileName, String fileDatePattern, String conversionPattern) {
		PolicyRollingFileAppender defaultAppender = new PolicyRollingFileAppender();
		PatternLayout layout = new PatternLayout();

		layout.setConversionPattern(conversionPattern);

		//ロールオーバ(日付)用設定 DateRollingPolicy
		DateRollingPolicy rollingPolicy = new DateRollingPolicy();
		rollingPolicy.setFileNamePattern(rotatedFileName + fileDatePattern);
		defaultAppender.applyRollingPolicy((RollingPolicy) rollingPolicy);

		defaultAppender.setFile(logFileName);
		defaultAppender.setLayout(layout);
		defaultAppender.setName(loggerName);
		defaultAppender.setEncoding("UTF-8");

		// Open parent directories recursively, if they are not exists.
		ensureParentDirectory(logFileName);

		defaultAppender.activateOptions();
		return defaultAppender;
	}

	/**
	 * 指定した内容で日付基準作成の、appender を生成します。
	 * @param loggerName          append 時に使用する logger 名称
	 * @param logFileName             ローテート対象のログファイル名のパス
	 * @param rotatedFileName         ローテート後のファイル名のパス
	 * @param fileDatePattern         ローテート・バックファイル名（rotatedFileName に付加する）
	 * @param conversionPattern       logger 項目決定要素に関する書式
	 * @param rotateIntervalMin   ローテートを行う時間間隔
	 */
	public static FileAppender createDateAppender(String loggerName, String logFileName,
	        String rotatedFileName, String fileDatePattern, String conversionPattern, int rotateIntervalMin) {
		DateRollingFileAppender defaultAppender = new DateRollingFileAppender();
		PatternLayout layout = new PatternLayout();

		layout.setConversionPattern(conversionPattern);

		defaultAppender.setRollInterval(rotateIntervalMin);
		defaultAppender.setFile(logFileName);
		defaultAppender.setFilePrefix(rotatedFileName);
		defaultAppender.setFileDatePattern(fileDatePattern);
		defaultAppender.setLayout(layout);
		defaultAppender.setName(loggerName);
		defaultAppender.setEncoding("UTF-8");

		// Open parent directories recursively, if they are not exists.
		ensureParentDirectory(logFileName);

		defaultAppender.activateOptions();
		return defaultAppender;
	}
	
	/**
	 * ログ出力先ディレクトリを作成します。
	 * @param logFileName Absolute path string to logfile.
	 */
	private static void ensureParentDirectory(final String logFileName) {
	    if (logFileName == null) {
	        // 'file' property is not yet set, nothing to do
	        return;
	    }
	    final File parent = new File(logFileName).getParentFile();
        if (parent == null || parent.isDirectory()) {
            // unexpected null, or directory already existed
            return;
        }
        if (parent.mkdirs() || parent.isDirectory()) {
            // recursively created the directory successfully
            return;
        }
        // giving up...
        // Do not raise exception, just report it.
        logger.warn("ログ出力先ディレクトリを作成できません。path={}", parent);
    }

	/**
	 * コンストラクタ
	 */
	private AppenderManager() {
		// Quiet mode suppresses all LogLog output, including the LogLog errors and warnings raised
		// by the appenders in this package.
		LogLog.setQuietMode(this.quietMode);
		startMonitor();
	}

	/**
	 * 登録済みのAppenderが正常動作状態か否かを返します。
	 * Appenderが未生成である場合にはfalseを返します。
	 * @param appenderName Appender名
	 */
	public boolean isAppenderOperational(String appenderName) {
		// Fast path: only this appender's lock is taken.
		Appender appender = appenders.get(appenderName);
		// 未生成の場合の判定
		if(appender == null){
			return false;
		}
		synchronized (appender) {
			if (isOperational(appender)) {
				return true;
			}
		}

		// Lock order is always the map monitor first, then an appender monitor, as in
		// registerAppender and removeAppender. Reversing it could deadlock.
		synchronized (appenders) {
			Appender current = appenders.get(appenderName);
			if (current != appender) {
				// 見つからないか、既に差し替わった場合で、
				// 判定し直して返します。
				if (current == null) {
					return false;
				}

				synchronized (current) {
					return isOperational(current);
				}
			}

			synchronized (appender) {
				// まだ同じものが登録されていた場合、有効か否かを見て、
				// 無効の場合は削除しておきます。
				if (isOperational(appender)) {
					return true;
				}

				// The two-argument remove only succeeds if the name still maps to this exact
				// instance, so a concurrent replacement is never closed here.
				if (appenders.remove(appenderName, appender)) {
					appender.close();
					logger.warn("{}::appenderName={} is invalid.",appender.getClass().getSimpleName(),appenderName);
				}

				return false;
			}
		}
	}

	/**
	 * Appenderが正常動作状態か否かを返します。
	 */
	private static boolean isOperational(Appender appender) {

		if (appender instanceof PolicyRollingFileAppender) {
			return ((PolicyRollingFileAppender) appender).isOutputReady();
		} else if (appender instanceof DateRollingFileAppender) {
			return ((DateRollingFileAppender) appender).isFileReady();
		} else {
			// 他の種別の場合、判定法不明であるため、有効と仮定して返します。
			return true;
		}
	}

	/**
	 * 新しいAppenderを登録します。引数の_appender_は、
	 * 有効な登録済みのAppenderが存在する場合、closeされることがあります。
	 * @param appenderName Appender名
	 * @param appender Appender
	 */
	public void registerAppender(String appenderName, Appender appender) {
		// Registering the same instance again is a no-op. If a working appender already exists,
		// the new one is closed instead of registered.
		Appender discarded = null;
		synchronized (appenders) {
			Appender existing = appenders.get(appenderName);
			if (existing == null) {
				appenders.put(appenderName, appender);
			} else if (existing != appender) {
				// 異なる Appender が既に登録済みと分かりました。
				synchronized (existing) {
					if (isOperational(existing)) {
						// 登録済みのものが有効なため、新しい appender が不要
						discarded = appender;
					} else {
						// 既存のものは正常動作中ではないものです。取り替えます。
						appenders.remove(appenderName, existing);
						// The broken appender is closed under both locks, before its replacement
						// becomes visible.
						existing.close();
						appenders.put(appenderName, appender);
					}
				}
			}

		}
		// ロック外でcloseします。
		if (discarded != null) {
			// The unused appender is closed outside the map lock, so a slow close does not block
			// other threads.
			discarded.close();
		}
	}

	/**
	 * 指定されたAppenderを削除します。
	 * @param appenderName Appender名
	 */
	public void removeAppender(String appenderName) {
		synchronized (appenders) {
			final Appender appender = appenders.remove(appenderName);
			if(appender != null){
				synchronized (appender) {
					appender.close();
				}
			}
			// Clearing the failure record lets a later registration under this name proceed
			// without waiting out the backoff.
			failureTimes.remove(appenderName);
		}
	}

	/**
	 * 全てのAppenderを削除します。
	 */
	public void removeAllAppenders() {
		synchronized (appenders) {
			final Iterator<String> iter = appenders.keySet().iterator();
			while (iter.hasNext()) {
				final String appenderName = iter.next();
				final Appender appender = appenders.get(appenderName);
				if(appender != null){
					synchronized (appender) {
						appender.close();
					}
				}
				// Removing through the key-set iterator removes the map entry itself.
				iter.remove();
			}
			failureTimes.clear();
		}
	}

	/**
	 * [retryIntervalNanos] ナノ秒以内に失敗した登録の試行が記録されているか否か。
	 * 連続的な再試行を抑制する判定に用います。
	 */
	private boolean isInRetryBackoff(final String appenderName) {
	    final Long failedAt = failureTimes.get(appenderName);
        if (failedAt == null) {
            return false;
        }
        // Comparing a nanoTime difference, rather than absolute values, stays correct across
        // counter wraparound.
        final long elapsed = System.nanoTime() - failedAt;
        if (elapsed < retryIntervalNanos) {
            return true;
        }
        return false;
	}
	
	
	/**
	 * 指定された Appender が正常動作中ではなく、かつ再試行の抑制期間外である場合に
	 * true を返します。<br />
	 * 
	 * @param appenderName Appender管理名
	 */
	public boolean isAppenderRegistrationDue(final String appenderName) {
	    // 正常動作中であれば false を返します。
	    if (isAppenderOperational(appenderName)) {
	        // A working appender needs no new registration attempt.
	        return false;
	    }
	    // 正常動作中ではない場合、前回試行からインターバル内であれば false を返します。
	    return !isInRetryBackoff(appenderName);
	}

	/**
	 * 登録の試行後に呼び出し、Appender が正常動作中であれば失敗の記録を削除し、
	 * そうでなければ現在時刻を失敗時刻として記録します。<br />
	 * 
	 * @param appenderName Appender管理名
	 */
	private void recordAttemptResult(final String appenderName) {
	    // This check may also drop an invalid registered appender as a side effect.
	    if (isAppenderOperational(appenderName)) {
	        // 正常に試行できたので、interval を有効化する記録は不要です。
	        failureTimes.remove(appenderName);
	        return;
	    }
	    // 再試行を抑制するために、失敗時刻を記録します。
	    failureTimes.put(appenderName, System.nanoTime());
	}
	
	/**
	 * 指定されたAppenderにログ出力を行います。
	 * @param appenderName Appender名
	 * @param event LoggingEvent
	 */
	protected void appendToAppender(String appenderName, LoggingEvent event) {
		// Events for unregistered names are dropped silently.
		if (appenderName != null && appenders.containsKey(appenderName)) {
			if((event.getMessage() == null) || ((String)event.getMessage()).isEmpty() ){
				// A null or empty message only triggers a rollover check. In this branch the
				// message must be a String; only a PolicyRollingFileAppender is checked here.
				Appender current = appenders.get(appenderName);
				PolicyRollingFileAppender appender = (current instanceof PolicyRollingFileAppender)
						? (PolicyRollingFileAppender) current : null;
				if(appender != null){
					synchronized (appender) {
						// メッセージが空の場合は、ロールオーバの確認のみを行います。
						if (!appender.isAppenderClosed()) {
							appender.checkRollover();
						}
					}
				}
			}
			else {
				Appender appender = appenders.get(appenderName);
				if (appender != null) {
					synchronized (appender) {
						appender.doAppend(event);
					}
				}
			}
		}
	}

	/**
	 * 指定されたAppenderにINFOログ出力を行います。
	 * @param deviceId デバイスID
	 * @param collectType dev/env
	 * @param message メッセージ
	 */
	public void logChannelInfo(Integer deviceId, String collectType, String message) {
		// For example, deviceId 12 and collectType "dev" give the appender name "12dev" and the
		// relative file "dev/12/lsc".
		final String appenderName = deviceId + collectType;
		if (!isAppenderOperational(appenderName)) {
			String loggerName = "lsc";
			String channelHome = ApplicationConfigUtil.getChannelDirectory();
			String pattern = ApplicationConfigUtil.getChannelLogPattern();
			String filename = buildLogFileName(collectType, deviceId, loggerName);
			String logFileName = FilenameUtils.concat(channelHome, filename);

			//フォーマット.gzip対応
			String fileDatePattern = "";
			if(pattern.length() == 8){
			    // An 8-character pattern gets a literal "00" after the date. For example,
			    // "yyyyMMdd" gives ".%d{yyyyMMdd}00.log.gz".
			    fileDatePattern = new StringBuilder(".%d{").append(pattern).append("}00.log.gz").toString();
			}
			else{
			    fileDatePattern = new StringBuilder(".%d{").append(pattern).append("}.log.gz").toString();
			}
			String logRotatedFileName = logFileName;

			registerPolicyAppender(appenderName, loggerName, logFileName, logRotatedFileName, fileDatePattern);

		}

		// If registration was skipped by the backoff or failed, this message is dropped.
		logEvent(appenderName, AppenderManager.class, Level.INFO, message);
	}

	/**
	 * 指定されたAppenderにDEBUGログ出力を行います。
	 * @param appenderName appender name
	 * @param message メッセージ
	 */
	public void logDebug(String appenderName, String message) {
		logEvent(appenderName, AppenderManager.class, Level.DEBUG, message);
	}

	/**
	 * ログイベントを生成し、指定されたAppenderに出力します。
	 * @param appenderName Appender名
	 * @param callerClass 呼び出し元クラス
	 * @param level ログレベル
	 * @param message メッセージ
	 */
	private void logEvent(final String appenderName, Class callerClass, final Level level,
			final String message) {

		Category cat =  Category.getInstance(callerClass.getName());
		String fqnOfCategoryClass = callerClass.getCanonicalName();

		// ログ情報生成
		LoggingEvent event =
		    new LoggingEvent(fqnOfCategoryClass, cat, new Date().getTime(), level, message, null);

		appendToAppender(appenderName, event);
	}


	/**
	 * ロールオーバ基準ログファイルを登録します。
	 * @param appenderName Appender名
	 * @param loggerName          append 時に使用する logger 名称
	 * @param logFileName             ローテート対象のログファイル名のパス
	 * @param logRotatedFileName      ローテート後のファイル名のパス
	 * @param fileDatePattern         ローテート・バックファイル名（logRotatedFileName に付加する）
	 */
	public void registerPolicyAppender(final String appenderName, final String loggerName,
			final String logFileName, final String logRotatedFileName, final String fileDatePattern) {
	    // During the backoff no appender is created, so repeated calls within 60 seconds create no
	    // files.
	    if (isInRetryBackoff(appenderName)) {
	        // 連続的な試行を行わないために、即座に return します。
	        return;
	    }
		String conversionPattern = "%m%n";
		// One immediate retry is made. The recorded result then starts the 60-second backoff if
		// both attempts failed.
		registerAppender(appenderName, createPolicyAppender(loggerName, logFileName,
				logRotatedFileName, fileDatePattern, conversionPattern));
		if (!isAppenderOperational(appenderName)) {
            registerAppender(appenderName, createPolicyAppender(loggerName, logFileName,
                    logRotatedFileName, fileDatePattern, conversionPattern));
		}
		recordAttemptResult(appenderName);
	}


	/**
	 * 日付基準ログファイルを登録します。
	 * @param appenderName Appender名
	 * @param loggerName          append 時に使用する logger 名称
	 * @param logFileName             ローテート対象のログファイル名のパス
	 * @param logRotatedFileName      ローテート後のファイル名のパス
	 * @param fileDatePattern         ローテート・バックファイル名（logRotatedFileName に付加する）
	 * @param rotateIntervalMin   ローテートを行う時間間隔
	 */
	public void registerDateAppender(final String appenderName, final String loggerName,
			final String logFileName, final String logRotatedFileName,
			final String fileDatePattern, final int rotateIntervalMin) {
	    if (isInRetryBackoff(appenderName)) {
	        // 連続的な試行を行わないために、即座に return します。
	        return;
	    }
	    String conversionPattern = "%m%n";
		registerAppender(appenderName, createDateAppender(loggerName, logFileName,
				logRotatedFileName, fileDatePattern, conversionPattern, rotateIntervalMin));
		if (!isAppenderOperational(appenderName)) {
            registerAppender(appenderName, createDateAppender(loggerName, logFileName,
                    logRotatedFileName, fileDatePattern, conversionPattern, rotateIntervalMin));
		}
		recordAttemptResult(appenderName);
	}

	/**
	 * ログファイル名称を作成します。
	 * @param collectType 収集タイプ
	 * @param deviceId デバイスID
	 * @param loggerName ログ名称
	 */
	protected String buildLogFileName(String collectType, Integer deviceId, String loggerName) {
		// String.valueOf turns a null collectType into the directory name "null".
		return new StringBuilder(String.valueOf(collectType))
				.append("/").append(deviceId)
				.append("/").append(loggerName).toString();
	}

	/**
	 * 全リソースをクローズします。
	 */
	public void shutdown() {
		Appender appender;
		// Appenders are closed but stay registered.
		final Iterator<String> iter = appenders.keySet().iterator();
		while (iter.hasNext()) {
			final String appenderName = iter.next();
			appender = appenders.get(appenderName);
			synchronized (appender) {
				appender.close();
			}
		}
		stopMonitor();
	}

	/**
	 * ログのrolloverを実行します。
	 */
	private void rolloverAppenders() {
		final Iterator<String> iter = appenders.keySet().iterator();
		while (iter.hasNext()) {
			final String appenderName = iter.next();
			// The map may change during iteration, so a lookup can return null; instanceof is
			// false for null.
			if(appenders.get(appenderName) instanceof PolicyRollingFileAppender){
				PolicyRollingFileAppender appender2 = (PolicyRollingFileAppender) appenders.get(appenderName);
				if(appender2 != null){
					synchronized (appender2) {
						if (!appender2.isAppenderClosed()) {
							appender2.checkRollover();
						}
					}
				}
			}
			else if(appenders.get(appenderName) instanceof DateRollingFileAppender){
				DateRollingFileAppender appender2 = (DateRollingFileAppender) appenders.get(appenderName);
				if(appender2 != null){
					synchronized (appender2) {
						// 条件：ClosedがFalseの場合
						if (!appender2.isClosed()) {
							appender2.rollOverIfDue();
						}
					}
				}
			}
		}
	}

	/**
	 * 定期的にログファイルのrolloverを行う監視スレッドを起動します。
	 */
	private void startMonitor() {
		if (this.monitorThread != null) {
			return;
		}

		// The thread is not a daemon, so it keeps the JVM running until stopMonitor interrupts it.
		this.monitorThread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						rolloverAppenders();
						// An interrupt that arrives while appenders are being rolled is noticed at
						// this sleep.
						Thread.sleep(30000);	// 30秒間隔
					}
				} catch (InterruptedException e) {
					// 割り込み
					return;
				}
			}
		};

		this.monitorThread.start();
	}

	/**
	 * 定期的にログファイルのrolloverを行う監視スレッドを停止します。
	 */
	private void stopMonitor() {
		if (this.monitorThread != null) {
			this.monitorThread.interrupt();	// スレッドの割り込み要求を行います。
			try {
				// This waits at most one second, and monitorThread is cleared even if the thread
				// is still running.
				this.monitorThread.join(1000);
			} catch (InterruptedException e) {
				// 割り込み
				return;
			} finally {
				this.monitorThread = null;
			}
		}
	}

}
