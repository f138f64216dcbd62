/*
 * Decides when and how the active file of a log4j rolling appender is rolled by period. The date
 * part of the file name pattern defines the period, and a ".gz" or ".zip" ending selects how the
 * finished file is packed. activateOptions must run first to check the pattern and set
 * suffixLength. initialize then picks the active file and the first period, and isTriggeringEvent
 * lets the appender ask for a rollover at most once per second. rollover returns the rename and
 * compress actions only when the formatted period name has changed, choosing encryption or tamper
 * hashing from environment settings each time.
 */
package com.selnolia.lsc.utils.multilogger;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.global.LicenseManager;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.pattern.PatternConverter;
import org.apache.log4j.rolling.RollingPolicyBase;
import org.apache.log4j.rolling.RolloverDescription;
import org.apache.log4j.rolling.RolloverDescriptionImpl;
import org.apache.log4j.rolling.TriggeringPolicy;
import org.apache.log4j.rolling.helper.Action;
import org.apache.log4j.rolling.helper.FileRenameAction;
import org.apache.log4j.rolling.helper.GZCompressAction;
import org.apache.log4j.rolling.helper.ZipCompressAction;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 日付に基づくローリングポリシー<br/>
 */
public class DateRollingPolicy extends RollingPolicyBase
	implements TriggeringPolicy {

	/**
	 * One shared service instance, read on each rollover for the encryption settings.
	 */
	protected static final EnvironmentMgmtService environmentService = new EnvironmentMgmtService();

	/**
	 * Next check for rollover.
	 */
	private long nextRolloverTime = 0;

	/**
	 * 現在の期間を表すファイル名。
	 */
	private String currentPeriodName = null;

	/**
	 * 圧縮拡張子(".gz"/".zip")の長さ。
	 */
	private int suffixLength = 0;

	/**
	 * ファイル名パターンを検証し、現在の期間のファイル名と圧縮拡張子を設定します。<br/>
	 */
	@Override
	public void activateOptions() {
		super.activateOptions();

		// ファイル名パターンをチェックし、日付の指定が無い
		// 場合にはエラーを投げます。
		PatternConverter dtc = getDatePatternConverter();
		if (dtc == null) {
			throw new IllegalStateException("FileNamePattern [" + getFileNamePattern()
				+ "] does not contain a valid date format specifier");
		}

		long n = System.currentTimeMillis();

		StringBuffer buf = new StringBuffer();
		formatFileName(new Date(n), buf);
		currentPeriodName = buf.toString();

		// For a name ending ".log.gz" the length is 3, for ".zip" it is 4, and otherwise it is 0.
		// This many characters are cut from period names to get the uncompressed base name.
		suffixLength = 0;
		if (currentPeriodName.endsWith(".gz")) {
			suffixLength = 3;
		} else if (currentPeriodName.endsWith(".zip")) {
			suffixLength = 4;
		}
	}

	/**
	 * 初期化時に RolloverDescription を返します。<br/>
	 *
	 */
	@Override
	public RolloverDescription initialize(String currentActiveFile, boolean append) {
		long n = System.currentTimeMillis();	// 日時文字列作成・次回確認時刻の算出に使用
		if (currentActiveFile != null) {
			File file = new File(currentActiveFile);
			if (file.exists()) {
				// An existing active file is dated by its last modification, so content written in
				// an earlier run is treated as belonging to that period.
				n = file.lastModified();
			}

		}
		// Worked example: n = 12,345 ms gives 13,000.
		nextRolloverTime = ((n / 1000) + 1) * 1000;	// 次の秒の境界を次回確認時刻とします。
		StringBuffer buf = new StringBuffer();
		formatFileName(new Date(n), buf);
		currentPeriodName = buf.toString();
		// A configured activeFileName takes precedence over the appender's file. With neither, the
		// active file is the period name without its compression extension.
		if (activeFileName != null) {
			return new RolloverDescriptionImpl(activeFileName, append, null, null);
		} else if (currentActiveFile != null) {
			return new RolloverDescriptionImpl(currentActiveFile, append, null, null);
		} else {
			return new RolloverDescriptionImpl(
				currentPeriodName.substring(0, currentPeriodName.length() - suffixLength)
					, append, null, null);
		}
	}

	/**
	 * 期間が変わっていればロールオーバを行う RolloverDescription を返します。
	 * 期間が変わっていない場合は null を返します。<br/>
	 *
	 * @param currentActiveFile 現在のログファイル名
	 */
	@Override
	public RolloverDescription rollover(String currentActiveFile) {
		long n = System.currentTimeMillis();
		nextRolloverTime = ((n / 1000) + 1) * 1000;	// 次の秒の境界を次回確認時刻とします。
		StringBuffer buf = new StringBuffer();
		formatFileName(new Date(n), buf);
		String newFileName = buf.toString();
		// 日付変化が無いときは、rollすべきでないと判断します。
		if (newFileName.equals(currentPeriodName)) {
			return null;
		}

		Action renameAction = null;
		Action compressAction = null;
		// lastBaseName is the uncompressed name for the period just ended; with a ".log.gz"
		// suffix, "x.log.gz" becomes "x.log".
		String lastBaseName = currentPeriodName.substring(0
			, currentPeriodName.length() - suffixLength	// Chop off ".gz"/".zip"
			);

		String nextActiveFile = newFileName.substring(0
			, newFileName.length() - suffixLength
			);

		// Rename the active file if it is not already named as the base name.
		if (!currentActiveFile.equals(lastBaseName)) {
			renameAction = new FileRenameAction(new File(currentActiveFile),
					new File(lastBaseName), true);
			// After the rename, logging continues under the same active path. When the active file
			// already carries the base name, no rename is made and the new period's base name
			// becomes active.
			nextActiveFile = currentActiveFile;
		}

		int logEncrypt = 0;
		if (LicenseManager.isProLicense()) { 
			// The encryption setting is read only under a pro license and takes effect only when
			// the name has a compression extension.
			logEncrypt = environmentService.getInteger("log_encrypt", 0);  // 0:暗号化しない、1:暗号化あり
		}
		if (logEncrypt == 1 && suffixLength != 0) {
			// The encryption path gzips into currentPeriodName whenever it has a compression extension.
			String passwordKey = environmentService.getValue("encrypt_password", "");  // 暗号化・復号化パスワード
			// gz 圧縮後に暗号化するアクション
			compressAction = new GzipEncryptAction(new File(lastBaseName),
					new File(currentPeriodName), true, passwordKey);
		} else {
			// no log encryption
			// 圧縮設定、suffixLength が 3、拡張子 .gz なので gz 圧縮
			if (suffixLength == 3) {
				// タンパーチェックの状態に応じて使用する圧縮アクション・クラスを切り替えます。
				final TamperHashService tamperService = TamperHashService.getInstance();
				if (tamperService.isOperational()) {
					// タンパーチェックが使えるときは、ハッシュ値の登録を行う圧縮アクション・クラスを使います。
					compressAction = new TamperHashGzipAction(new File(lastBaseName),
					        new File(currentPeriodName), true);
				} else {
					// タンパーチェックが使えない場合にファイルを圧縮するクラスを生成します。
					compressAction = new GZCompressAction(new File(lastBaseName),
					        new File(currentPeriodName), true);
				}
			}
			// suffixLength が 4 の場合は zip 圧縮
			if (suffixLength == 4) {
				// When suffixLength is 0, no compress action is created and the ended file stays
				// uncompressed.
				compressAction = new ZipCompressAction(new File(lastBaseName),
				        new File(currentPeriodName), true);
			}
		}

		// 次の期間のファイル名を保持します。
		currentPeriodName = newFileName;

		// Return a rollover description, with the action and next active
		// filename.
		return new RolloverDescriptionImpl(nextActiveFile, false, renameAction,
			(Action) compressAction);
	}

	/**
	 * 次回確認時刻を過ぎている場合に true を返します。<br/>
	 */
	@Override
	public boolean isTriggeringEvent(Appender appender, LoggingEvent event, String filename,
		long fileLength) {
		// Only the time is checked, and the event, file name and length are ignored; rollover
		// itself decides whether the period actually changed.
		if (System.currentTimeMillis() >= nextRolloverTime) {
			return true;
		}
		return false;
	}

}
