/*
 * Log4j 1.x file appender that leaves file naming to a RollingPolicy. activateOptions lets the
 * policy choose the active file and run its startup actions, then opens the file. After that,
 * subAppend, or checkRollover called from outside, asks the TriggeringPolicy whether to roll;
 * rollover closes the file, runs the rename, reopens the file and starts compression on a daemon
 * thread. applyRollingPolicy must run before activateOptions.
 */
package com.selnolia.lsc.utils.multilogger;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.rolling.RollingPolicy;
import org.apache.log4j.rolling.RolloverDescription;
import org.apache.log4j.rolling.TriggeringPolicy;
import org.apache.log4j.rolling.helper.Action;
import org.apache.log4j.spi.LoggingEvent;

/**
 * RollingPolicy (DateRollingPolicy) に従ってログファイルをロールオーバするファイルアペンダーです。
 * ロールオーバ時の名前変更は同期で、圧縮アクションは別スレッドで実行します。
 */
public class PolicyRollingFileAppender extends FileAppender {

	private RollingPolicy rollingPolicy;

	private TriggeringPolicy triggeringPolicy;

	/**
	 * ローリングポリシーを設定します。ポリシーが TriggeringPolicy も兼ねる場合は、
	 * ロールオーバの契機の判定にも使用します。
	 */
	public void applyRollingPolicy(RollingPolicy policy) {
		this.rollingPolicy = policy;
		// A policy that is not also a TriggeringPolicy leaves triggeringPolicy null, so files roll
		// only when rollover() is called directly.
		if (policy instanceof TriggeringPolicy) {
			this.triggeringPolicy = (TriggeringPolicy) policy;
		}
	}

	@Override
	public void activateOptions() {
		if (rollingPolicy == null) {
			LogLog.warn("Please set a rolling policy for the PolicyRollingFileAppender named '" + getName() + "'");
			// Returning here skips super.activateOptions, so no file is opened and isOutputReady
			// stays false.
			return;
		}
		rollingPolicy.activateOptions();
		try {
			RolloverDescription rollover = rollingPolicy.initialize(getFile(), getAppend());
			if (rollover != null) {
				// The synchronous actions finish before the active name and append flag replace
				// the configured ones, and background work starts only after that.
				runAction(rollover.getSynchronous(), false);
				setFile(rollover.getActiveFileName());
				setAppend(rollover.getAppend());
				runAction(rollover.getAsynchronous(), true);
			}
		} catch (Exception ex) {
			// When initialize fails, super still opens the file name configured on the appender.
			LogLog.warn("Exception while initializing RollingFileAppender named '" + getName() + "'", ex);
		}
		super.activateOptions();
	}

	/**
	 * ロールオーバの契機に達していればロールオーバを行います。
	 */
	public void checkRollover() {
		if (triggeringPolicy != null
				&& triggeringPolicy.isTriggeringEvent(this, null, getFile(), new File(getFile()).length())) {
			rollover();
		}
	}

	/**
	 * ポリシーがロールオーバを返した場合に、現在のファイルを閉じて名前変更・圧縮を行い、
	 * 新しいファイルを開きます。
	 * @return ロールオーバを行った場合 true
	 */
	public boolean rollover() {
		if (rollingPolicy == null) {
			return false;
		}
		try {
			RolloverDescription rollover = rollingPolicy.rollover(getFile());
			if (rollover == null) {
				return false;
			}
			// The file is closed before the rename, so the action works on a file no writer holds.
			closeFile();
			boolean renamed = false;
			try {
				renamed = runAction(rollover.getSynchronous(), false);
			} catch (Exception ex) {
				LogLog.warn("Exception during rollover rename, continuing with current file.", ex);
			}
			// 名前変更に失敗した場合は、元のファイルに追記を続けます。
			boolean append = renamed ? rollover.getAppend() : true;
			// bufferedIO and bufferSize keep the configured buffering. The method returns true
			// even when the rename failed, because a file was reopened.
			setFile(rollover.getActiveFileName(), append, bufferedIO, bufferSize);
			if (renamed) {
				// Compression starts only after a successful rename.
				runAction(rollover.getAsynchronous(), true);
			}
			return true;
		} catch (IOException ex) {
			LogLog.warn("Exception during rollover, rollover deferred.", ex);
		} catch (RuntimeException ex) {
			LogLog.warn("Exception during rollover, rollover deferred.", ex);
		}
		return false;
	}

	/**
	 * アクションを実行します。背景実行の場合は別スレッドで実行し、true を返します。
	 */
	private boolean runAction(Action action, boolean background) throws IOException {
		if (action == null) {
			// A missing action counts as success, so a description without a rename still reopens
			// with its own append flag.
			return true;
		}
		if (background) {
			// A daemon thread does not keep the JVM alive, so an exit during compression stops it;
			// the true returned only means the thread was started.
			Thread runner = new Thread(action, "log-rollover-" + getName());
			runner.setDaemon(true);
			runner.start();
			return true;
		}
		return action.execute();
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		// The check runs before writing, so the event that triggers a rollover lands in the new
		// file.
		if (triggeringPolicy != null
				&& triggeringPolicy.isTriggeringEvent(this, event, getFile(), new File(getFile()).length())) {
			rollover();
		}
		super.subAppend(event);
	}

	public boolean isAppenderClosed() {
		return closed;
	}

	/**
	 * ファイルが開かれていて出力可能な場合に true を返します。
	 */
	public boolean isOutputReady() {
		// qw is the writer the superclass opens; it is null until a file is opened and again after
		// the file is closed.
		return !closed && qw != null && getFile() != null;
	}
}
