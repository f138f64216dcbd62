/*
 * Resolves the installation home from a system property, builds directory paths under it, and
 * serves settings from the site configuration file under that home through an in-memory cache.
 * getConfigValue backs every typed and defaulted getter. Once more than five seconds have passed
 * since its last check, it compares the file's modification time with the last seen one and
 * reloads the cache on change. Values get the home placeholder expanded on read, and
 * setSaveConfigValue rewrites one key in the file, turning the home path back into that
 * placeholder.
 */
package com.selnolia.lsc.utils.system;

import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mozilla.universalchardet.UniversalDetector;

public class ApplicationConfigUtil {
	private static Logger logger = LogManager.getLogger(ApplicationConfigUtil.class);
	
	/**
	 * Placeholder replaced by s_homeDirectory on read and written back in place of the home path
	 * on save.
	 */
	private static String VAR_KALLISTA_HOME = "${sa_kallista_home}";
	
	private static String LSC_SITE_CONFIG_FILE = "/etc/lsc-site.conf";
	
	/**
	 * Captured once at class load; placeholder expansion uses this value even if the property
	 * changes later.
	 */
	private static String s_homeDirectory = null;
	
	private static int REFRESH_INTERVAL_SECOND = 5;
	
	/**
	 * Site file modification time at the last reload; any differing value triggers loadConfigFile.
	 */
	private static AtomicLong lastModified = new AtomicLong(0L);
    /**
     * Starting far in the past makes the first getConfigValue call check the file.
     */
    private static LocalDateTime beforeCheckTime =  LocalDateTime.of(2000, 1, 1, 1, 1);
	/**
	 * loadConfigFile clears and refills this map inside a block synchronized on it, and readers
	 * synchronize on it too, so no reader sees it half refilled.
	 */
	private static Map<String, String> cachedProperties = Maps.newConcurrentMap();

	public ApplicationConfigUtil() {
		
	}

	static {
		s_homeDirectory = getHomeDirectory();
	}
	
	/**
	 * Tries the lower-case property name, then the upper-case one, treating empty like missing,
	 * then falls back to /home/kallista/. If a lookup throws, the value held before it is
	 * returned, which is the hard-coded Windows-style path when the first lookup threw.
	 */
	public static synchronized String getHomeDirectory(){
		String home = "D:/home/kallista_v15/";
        try {
        	home = System.getProperty("SA_KALLISTA_HOME".toLowerCase());
        	if ( home == null || home.length() == 0) {
        		home = System.getProperty("SA_KALLISTA_HOME".toUpperCase());
        	}
            if ( home == null || home.length() == 0) {
            	home = "/home/kallista/";
            }
        } catch (Exception e) {
        	logger.error( e.getMessage(), e );
        }
        return home;
	};
		
	/**
	 * return the server configuration Map, or null if the file does not exist.
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, String> getConfiguration() throws Exception {
		
		// Reads config/server.conf afresh on each call, without the cache; a missing file gives
		// null, not an empty map.
		String configFile = getHomeDirectory() + "/config/server.conf";
		File f = new File(configFile);
		if ( ! f.exists() ) {
			return null;
		}
		
		Properties p = new Properties();
		// Properties.load on a byte stream decodes ISO-8859-1, unlike the UTF-8 read of the site
		// file.
		p.load( new FileInputStream( f ) );
		Map<String, String> config = new HashMap<>();
		Iterator<Object> iter = p.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			config.put(key, p.getProperty(key));
		}
		return config;
	}
	
	public static String getApplicationLogRootDirectory(){
		return getHomeDirectory() + "/logs/";
	}
	
	public static String getPluginDirectory() {
		return getHomeDirectory() + "/etc/plugins/";
	}
	
	public static String getApplicationLogFileName(){
		return getHomeDirectory() + "/logs/lsc.log";
	}
	
	/**
	 * Creates the directory with its parents when missing and returns the argument unchanged;
	 * homeDir must be non-null, since new File(null) throws NullPointerException.
	 */
	protected static String commonHomeDirectory(String homeDir) {
		File home = new File(homeDir);
		if (!home.exists()) {
			home.mkdirs();
		}
		return homeDir;
	}
	

	public static String getSyncDirectory(){
		// Sink, write and channel paths come straight from the site file, and each call may create
		// the directory.
		String sink = getConfigValue("sink");
		return commonHomeDirectory(sink);
	}
	
	
	
	public static String getRelayLogFileWriteDirectory(){
		String write = getConfigValue("write");
		return commonHomeDirectory(write);
	}
	public static String getChannelDirectory(){
		String channel = getConfigValue("channel");
		return commonHomeDirectory(channel);
	}
	
	public static String getExportDirectory(){
		String export = getConfigValue("export");
		if(StringUtils.isEmpty(export)) {
			// Without an export key the path is SYS/export under the channel directory, e.g.
			// /data/ch gives /data/ch/SYS/export.
			export = new File(getChannelDirectory(),"SYS/export").getAbsolutePath();
		}
		return commonHomeDirectory(export);
	}
	
	
	
	public static String getChannelLogPattern(){
		String channel_log_pattern = getConfigValue("channel_log_pattern");
		return channel_log_pattern;
	}
	
	public static String getSysLogPattern(){
		String syslog_log_pattern = getConfigValue("syslog_log_pattern");
		// Falls back to the channel pattern, which may itself be null.
		if(StringUtils.isEmpty(syslog_log_pattern)){
			syslog_log_pattern = getChannelLogPattern();
		}
		return syslog_log_pattern;
	}
	
	
	public static String getAutoUpdateSiteUrl() {
		String auto_up_url = getConfigValue("auto_up_url");
		if ( auto_up_url == null || auto_up_url.isEmpty() ) {
			auto_up_url = "http://update.example/update/download/";
		}
		return auto_up_url;
	}

	public static int getHeartBeatInterval() {
		return getIntValue( "heart_beat_interval", 10);
	}
	
	public static int getRelayRotateInterval() {
		return getIntValue( "relay_rotate_interval", 1 );
	}
	
	public static int getPluginSyncInterval() {
		return getIntValue( "plugin_sync_interval", 3);
	}
	
	public static int getIntValue(String key, int defaultValue) {
		String val = getConfigValue(key);
		int interval = defaultValue;
		try {
			if ( val != null && !val.isEmpty()) {
				// Trimmed before parsing; a non-numeric value falls back silently, e.g. " 15 "
				// gives 15 and "abc" gives defaultValue.
				interval = Integer.parseInt(val.trim());
			}
		} catch (Exception e) {
		}
		return interval;
	}
	
	public static long getLongValue(String key, long defaultValue) {
		String val = getConfigValue(key);
		long interval = defaultValue;
		try {
			if ( val != null && !val.isEmpty()) {
				interval = Long.parseLong(val.trim());
			}
		} catch (Exception e) {
		}
		return interval;
	}
	
	public static String getConfigValue(String key, String defaultValue) {
		String val = getConfigValue(key);
		
		if(StringUtils.isEmpty(val)){
			return defaultValue;
		}
		
		return val;
	}
	
	/**
	 * Checks the file only when more than five seconds have passed since the last check, and
	 * reloads only if its modification time changed, so an edit is picked up by the first call
	 * after that interval. A check that finds the file missing returns null for that call; other
	 * calls keep serving the cached values. E.g. "${sa_kallista_home}data" with home
	 * /home/kallista/ reads as /home/kallista/data.
	 */
	public static String getConfigValue(String key) {
		LocalDateTime currentTime = LocalDateTime.now();
        Duration duration = Duration.between(beforeCheckTime, currentTime);
		if ( duration.getSeconds() > REFRESH_INTERVAL_SECOND ) {
			// Advanced before the existence test, so a missing file is looked for again only after
			// another interval.
			beforeCheckTime = LocalDateTime.now();
			
			String configFile = getHomeDirectory() + LSC_SITE_CONFIG_FILE;
			File f = new File(configFile);
			if (!f.exists()) {
				logger.error( "configuration file is not exist!" );
				return null;
			}
			
			// check last mod time.
			long lastModified = f.lastModified();
			if ( lastModified  != ApplicationConfigUtil.lastModified.get() ) {
				ApplicationConfigUtil.lastModified.set( lastModified );
				loadConfigFile(f);
			}
		}
		
		String value = "";
		
		synchronized (cachedProperties) {
			value = cachedProperties.get(key);
		}
		if ( ! StringUtils.isEmpty( value ) ) {
			value = value.replace(VAR_KALLISTA_HOME, s_homeDirectory);
		}
		return value;
	}
	
	/**
	 * Copies the Properties entries through an unchecked raw cast; entries loaded by
	 * Properties.load are all strings.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static HashMap<String, String> typeCastConvert( Properties prop ) {
		Map raw = prop;
		Map<String, String> typed = raw;
		
		return new HashMap<String, String>( typed );
	}
	/**
	 * Parses into a fresh Properties object before touching the cache, so a read error leaves the
	 * previous values in place.
	 */
	private static void loadConfigFile( File f ) {
		logger.info( "refresh-check load-config" );
				
		Properties p = new Properties();
		FileInputStream input = null;
		try {
			input = new FileInputStream(f);
			
			BufferedReader br = new BufferedReader(new InputStreamReader( input, Charset.forName("UTF-8") ));
			
			p.load( br );
			
	    	synchronized ( cachedProperties ) { 
				cachedProperties.clear();
				cachedProperties.putAll( typeCastConvert( p ) );
	    	 }
		} catch ( FileNotFoundException e ) {
			logger.error( e.getMessage(), e );
		} catch ( IOException e ) {
			logger.error( e.getMessage(), e );
		} finally {
			if ( input != null ) {
				try {
					input.close();
				} catch (IOException e) {
				}
				input = null;
			}
		}
	}
	
	/**
	 * Feeds the file to the charset detector in 4096-byte chunks until it reports done or the file
	 * ends, and logs the detected charset at debug level. Read errors are logged rather than
	 * thrown; only a failing close propagates IOException.
	 */
	protected boolean isConfigTextEncodingUTF8(String fileName) throws IOException {
	    FileInputStream fis = null;
	    
	    byte[] buf = new byte[4096];
      
	    try {
	    	fis = new FileInputStream(fileName);

	    	UniversalDetector detector = new UniversalDetector(null);
      
	    	int nread;
	    	while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
	    		detector.handleData(buf, 0, nread);
	    	}
	    	detector.dataEnd();
      
	    	String encoding = detector.getDetectedCharset();
	    	if (encoding != null) {
	    		logger.debug("Detected encoding = " + encoding);
			} else {
				logger.debug("No encoding detected.");
			}

			detector.reset();
	    }catch (Exception e) {
        	logger.error(e.getMessage(), e);
        } finally {
	    	if (fis != null) {
	    		fis.close();
	    		fis = null;
	    	}
	    }
		return false;
	}

	/**
	 * 設定ファイルから http.user.agent の値を取得する。値が未設定の場合は空文字を返す
	 * 不正な文字が含まれている場合は WARN ログを出力して空文字を返す。
	 * 
	 * @return http.user.agent の値
	 */
	public static String getHttpUserAgent() {
		// A null default keeps a missing key null until trimToEmpty makes it empty; trimming also
		// strips control characters at both ends, so only inner ones reach the check below.
		final String ua = StringUtils.trimToEmpty(ApplicationConfigUtil.getConfigValue("http.user.agent", null));

		if (StringUtils.isBlank(ua)) {
			// 未設定の場合は WARN を出さずに空文字を返す
			return "";
		}

		// First ISO control character as a code point, e.g. "Agent\tX" gives 9, logged as U+0009;
		// -1 means none.
		final int illegalChar = ua.chars().filter(Character::isISOControl).findFirst().orElse(-1);
		if (illegalChar >= 0) {
			logger.warn("http.user.agent に不正な制御文字（U+{} ）が含まれているため空文字として扱います。", () -> String.format("%04X", illegalChar));
			return "";
		}

		return ua;
	}
	
	/**
	 * NRIオプション有効/無効の判別のための関数
	 * @return
	 */
	public static boolean isNristOptionEnabled() {
		// Any value, even an empty one, counts as enabled; only a missing key gives false.
		String nristopt = ApplicationConfigUtil.getConfigValue("NRI_SMODE_OPT");
		if( nristopt == null) {
			return false;
		}
		else {
			return true;
		}				
	}
	
	/**
	 * NRIオプションのうち　上位1桁目が 1か0かを確認する関数
	 * @return
	 */
	public static boolean isNristReLoadFailedFileEnabled() {
		String nristopt = ApplicationConfigUtil.getConfigValue("NRI_SMODE_OPT");
		if( nristopt == null) {
			return false;
		}
		else {
			// Tests digit 1 of NRI_SMODE_OPT; the next two methods test digits 2 and 3 the same
			// way.
			if(getPropertiesValueCut(nristopt, 1).equals("1")) {
				return true;
			}
			else {
				return false;
			}
		}	
	}
	
	/**
	 * NRIオプションのうち　上位2桁目が 1か0かを確認する関数
	 * @return
	 */
	public static boolean isNristFileGetCycleSetupEnabled() {
		String nristopt = ApplicationConfigUtil.getConfigValue("NRI_SMODE_OPT");
		if( nristopt == null) {
			return false;
		}
		else {
			if(getPropertiesValueCut(nristopt, 2).equals("1")) {
				return true;
			}
			else {
				return false;
			}
		}	
	}
	
	/**
	 * NRIオプションのうち　上位3桁目が 1か0かを確認する関数
	 * @return
	 */
	public static boolean isNristNonReadingFileProcEnabled() {
		String nristopt = ApplicationConfigUtil.getConfigValue("NRI_SMODE_OPT");
		if( nristopt == null) {
			return false;
		}
		else {
			if(getPropertiesValueCut(nristopt, 3).equals("1")) {
				return true;
			}
			else {
				return false;
			}
		}	
	}
	
	/**
	 *　NRIオプションのうち　上位何桁目を取り出すかを処理する関数
	 * @param nristopt
	 * @param point
	 * @return
	 */
	private static String getPropertiesValueCut(String nristopt, int point) {
		
		/* "0x"を除去して桁をそろえる*/
		nristopt = nristopt.replace("0x", "");
		// Digits are counted from 1 after every 0x is removed, and a too-short value gives "0";
		// e.g. 0x101 yields 1, 0, 1 for points 1 to 3, while 1 yields 0 for point 2.
		if(nristopt.length() < point) {
			return "0";
		}
		return nristopt.substring(point - 1, point);
	}

	/**
	 * ConfigファイルのKey値に対するvalue値を変更する
	 * 
	 * @param keyname
	 * @param value
	 * @return true : 正常　　　false：失敗
	 */
	public static boolean setSaveConfigValue(String keyname, String value){
	
		// Copies the site file line by line to a .tmp file, rewriting each line whose space-free
		// form starts with keyname= as "keyname = value", then copies the temp file over the
		// original and deletes it. A key with no matching line is not added. getConfigValue sees
		// the change through its modification-time check.
		boolean bool_result = false;
		
		// 設定ファイル名(フルパス)
		String configFile = getHomeDirectory() + LSC_SITE_CONFIG_FILE;
		// 更新後設定ファイル名(フルパス)
		String configNewFile = configFile + ".tmp";
		
		File savedFile = new File(configFile);
		File updateFile = new File(configNewFile);

		FileInputStream in = null;
		BufferedReader bufferRead = null;
		BufferedWriter bufferWrite = null;
		FileOutputStream out = null;
		
		try {
	        in = new FileInputStream(configFile);
	        out = new FileOutputStream(configNewFile);
	        
	        bufferRead = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			bufferWrite = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			
			String line="";
			String uptLine = "";
			String homePath = getHomeDirectory();
			
			while((line = bufferRead.readLine()) != null) {
		    	uptLine = line;

		    	String tmp = uptLine.replaceAll(" ", "");
		    	// Spaces are removed before matching, and only a line starting with keyname + "="
		    	// is replaced.
		    	if(tmp.startsWith(keyname +"=")) {
		    		uptLine = keyname + " = " + value;
		    		// E.g. value /home/kallista/data with home /home/kallista/ is stored as
		    		// ${sa_kallista_home}data.
		    		if(uptLine.contains(homePath)) {
		    			try {
					    	uptLine = uptLine.replace(homePath, VAR_KALLISTA_HOME);
					    } catch (Exception e) {
					    	logger.error( e.getMessage(), e );
					    }
		    		}		    		
		    	}
		    	bufferWrite.write(uptLine, 0, uptLine.length());
		        bufferWrite.newLine();
			}
			
			bool_result = true;
			
		} catch (FileNotFoundException fe) {
			logger.error( fe.getMessage(), fe );
		} catch (IOException ioe) {
			logger.error( ioe.getMessage(), ioe );
		} finally {
			if (bufferRead != null) {
				try {
					bufferRead.close();
				} catch (IOException ioe) {
				}
				bufferRead = null;
			}
	    	// A failing writer close may leave lines unwritten, so it makes the result false and
	    	// the original is not replaced.
	    	if (bufferWrite != null) {
				try {
					bufferWrite.close();
				} catch (IOException ioe) {
					logger.error( ioe.getMessage(), ioe );
					bool_result = false;
				}
				bufferWrite = null;
			}
		}
		
		// 旧ファイルと新ファイルを置き換え
		if(bool_result && savedFile.exists()) {
			try {
				// An empty temp file is not copied over the original.
				if(FileUtils.sizeOf(updateFile) > 0) {
					//新ファイルの内容を元ファイルへコピーする
					FileUtils.copyFile(updateFile, savedFile);
				}
				if (updateFile.exists()) {
					FileUtils.forceDelete(updateFile);
				}
			} catch (IOException ioe) {
				bool_result = false;
			}
		}

		return bool_result;
		
	}
	
}
