/*
 * Writes log events to one active file and, once the date-pattern name for the current period
 * differs from the name recorded for the file's contents, closes the file, renames it to the
 * recorded name and reopens a fresh file under the original path. setFilePrefix,
 * setFileDatePattern and setRollInterval must be called before activateOptions, which builds the
 * formatter, the periodicity and the first scheduled name. Rollover is then checked either on each
 * append through subAppend or from outside through rollOverIfDue. Both paths share nextCheckTime,
 * now and scheduledFileName, so callers such as AppenderManager hold the appender's lock around
 * them.
 */
package com.selnolia.lsc.utils.multilogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 日付パターンに従って、一定の時間間隔でログファイルをローテートするファイルアペンダーです。
 */
public class DateRollingFileAppender extends FileAppender {
	private String datePattern = "'.'yyyy-MM-dd";
	private String filePrefix;
	private String fileSuffix;
	private int rollInterval = 1;
	private String scheduledFileName;
	/**
	 * Starts one millisecond in the past, so the first subAppend or rollOverIfDue call always runs
	 * a rollover check.
	 */
	private long nextCheckTime = System.currentTimeMillis() - 1;
	Date now = new Date();
	SimpleDateFormat formatter;
	IntervalRollingCalendar rollingCalendar = new IntervalRollingCalendar();
	int periodicity = -1;
	static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	public void setFilePrefix(String rotatedFileName){
		this.filePrefix = rotatedFileName;
	}

	/**
	 * 日付パターンを設定します。
	 */
	public void setFileDatePattern(String fileDatePattern){
		// The text between the first '{' and '}' becomes the SimpleDateFormat pattern, and the
		// text after '}' becomes the suffix. For ".%d{yyyyMMddHH}.log.gz" this gives datePattern
		// "'.'yyyyMMddHH" and fileSuffix ".log.gz". The argument must contain both braces, or
		// substring throws.
		datePattern="'.'"+fileDatePattern.substring(fileDatePattern.indexOf("{")+1, fileDatePattern.indexOf("}"));
		fileSuffix = fileDatePattern.substring(fileDatePattern.indexOf("}")+1);
	}

	/**
	 ** ログを出力するファイル名を設定します。OptionHandlerインターフェイスの実装です。
	 */
	@Override
	public void activateOptions(){
		// FileAppender opens the file first. The scheduled name is then taken from the file's
		// last-modified time, so content left over from an earlier period is named after that
		// period at the first rollover.
		super.activateOptions();
		if(datePattern != null && fileName != null) {
			now.setTime(System.currentTimeMillis());
			formatter=new SimpleDateFormat(datePattern);

			// 日付パターンからローテートの周期を求めます。
			int type = computeDatePeriodicity();
			logRollPeriodicity(type);
			rollingCalendar.setPeriodicityType(type);
			rollingCalendar.setInterval(rollInterval);
			File file = new File(fileName);
			scheduledFileName = filePrefix+formatter.format(new Date(file.lastModified()))+fileSuffix;
		} else {
		    LogLog.error("Either File or DatePattern options are not set for appender ["+ name +"].");
		}
	}

	/**
	 ** スケジューリング区間の説明。
	 */
	void logRollPeriodicity(int type) {
		switch(type) {
		case 0:
			LogLog.debug("Appender [" + name + "] to be rolled every " + rollInterval + " minutes.");
			break;
		case 1:
			LogLog.debug("Appender [" + name + "] to be rolled every " + rollInterval + " hours.");
			break;
		case 2:
			LogLog.debug("Appender [" + name + "] to be rolled every " + rollInterval + " days.");
			break;
		case 3:
			LogLog.debug("Appender [" + name + "] to be rolled every " + rollInterval + " weeks.");
			break;
		case 4:
			LogLog.debug("Appender [" + name + "] to be rolled every " + rollInterval + " months.");
			break;
		default:
			LogLog.warn("Unknown periodicity for appender [" + name + "].");
		}
	}

	/**
	 * 日付パターンに基づいて、ログ記録の周期を求めます。
	 * 例えば "'.'yyyy-MM-dd" の場合は、日付が変更された時にロールが行われます。
	 */
	int computeDatePeriodicity() {
		// For periodicity types 0 to 4 in turn, formats the epoch and the calendar's next check
		// time after it in GMT, and returns the first type whose two strings differ. A -1 result
		// means no tested type changes the formatted text.
		IntervalRollingCalendar rollingCalendar = new IntervalRollingCalendar(gmtTimeZone, Locale.ENGLISH);
		Date epoch = new Date(0);
		if( datePattern != null) {
			for(int i = 0; i <= 4; i++) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
				simpleDateFormat.setTimeZone(gmtTimeZone);	// GMT で判定します
				String r0 = simpleDateFormat.format(epoch);
				rollingCalendar.setPeriodicityType(i);
				Date next = new Date(rollingCalendar.getNextCheckMillis(epoch));
				String r1 = simpleDateFormat.format(next);
				if(r0 != null && r1 != null && !r0.equals(r1)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 ** 現在、ログファイルに確認し、rolloverを実行する必要性があるかどうか確認します。
	 */
	public void rollOver2(){
		if(datePattern == null) {
        	errorHandler.error("Missing DatePattern option in rollOver().");
        	return;
		}

		// The caller has just set now, so this is the name for the current period, while
		// scheduledFileName is the name for the period the open file belongs to.
		String datedFilename = filePrefix+formatter.format(now)+fileSuffix;
		// ローテート後のファイル名が変わらない場合は何もしません。
		if (scheduledFileName.equals(datedFilename)) {
		    return;
		}

        // The file is closed before the rename, and an existing file with the target name is
        // deleted so the rename does not collide with it.
        closeFile();

		// 変更先の名前のファイルが既に存在する場合は削除します。
        File target  = new File(scheduledFileName);
        if (target.exists()) {
        	target.delete();
        }

        //現在のログファイルをリネームする
		File file = new File(fileName);
		boolean result = file.renameTo(target);
		if(result) {
	    	LogLog.debug(fileName +" -> "+ scheduledFileName);
		} else {
	    	LogLog.error("Failed to rename ["+fileName+"] to ["+scheduledFileName+"].");
		}

        // The file is reopened with append false only after a successful rename, so a failed rename
        // keeps the existing content and new events are appended to it.
        try {
        	// 新しいログファイルを開き直します。
        	setFile(fileName, !result, bufferedIO, bufferSize);
        } catch(IOException e) {
        	errorHandler.error("setFile("+fileName+", "+(!result)+") call failed.");
        }
        // From here on the reopened file belongs to the current period.
        scheduledFileName = datedFilename;
	}


	/**
	 ** 次回確認時刻を過ぎている場合は、ロールオーバを実行してから出力する。
	 */
	@Override
	protected void subAppend(LoggingEvent event) {
		long n = System.currentTimeMillis();
		if (n >= nextCheckTime) {
			now.setTime(n);
			// nextCheckTime is advanced before rolling, so a failing rollOver2 is not retried on
			// every event. Exceptions are only logged, and the event is still written.
			nextCheckTime = rollingCalendar.getNextCheckMillis(now);
			try {
				rollOver2();
			}
			catch(Exception ioe) {
				LogLog.error("rollOver() failed.", ioe);
			}
		}
		super.subAppend(event);
	}

	/**
	 * Runs the same check as subAppend without writing an event, so a quiet file still rolls when
	 * its period ends. AppenderManager's monitor thread calls it every 30 seconds under the
	 * appender's lock.
	 */
	public void rollOverIfDue() {
		long n = System.currentTimeMillis();
		if (n >= nextCheckTime) {
			now.setTime(n);
			nextCheckTime = rollingCalendar.getNextCheckMillis(now);
			try {
				rollOver2();
			} catch(Exception ioe) {
				LogLog.error("rollOver() failed.", ioe);
			}
		}
	}

	public void setRollInterval(int timeInterval){
		rollInterval = timeInterval;
	}

	public boolean isClosed(){
		return closed;
	}

	public boolean isFileReady(){
		// The appender counts as ready only while it is not closed, a writer is open and a file
		// name is set. AppenderManager treats false as a broken appender to replace.
		if(closed || qw == null){
			return false;
		}

		if(this.getFile() == null){
			return false;
		}

		return true;
	}
}
