/*
 * Reads an uploaded device CSV into BulkDeviceRow objects and writes the per-row result CSV back
 * out. parseRows uses the given charset or detects one. It checks the first record against the
 * localized header sets built by getHeaders. It then maps each later record through fillRow and
 * the normalize methods, which blank the fields that the chosen SNMP version, alert-skip setting
 * and log-keep unit leave unused. Each row keeps its raw tokens and matched column count, and
 * writeResultCsv uses them to echo the original values beside an error-detail column named by
 * buildResultFileName.
 */
package com.selnolia.lsc.service.bulk;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.selnolia.lsc.db.bulk.vo.BulkDeviceRow;
import com.selnolia.lsc.utils.csv.CsvCharsetDetector;
import com.selnolia.lsc.utils.csv.CsvInjectionGuard;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.apache.commons.lang3.StringUtils;

/**
 *  一括登録 - 機器 : CSVの解析・整形・結果CSV出力ユーティリティ
 */
public final class BulkDeviceCsv {

	private static final GlobalMessageSourceAccessor messageSource = GlobalMessageSourceAccessor.instance();
	/**
	 * SNMP values are compared as strings because the row fields hold the trimmed CSV text, so a
	 * cell "3" matches SNMP_VERSION_3.
	 */
	private static final String SNMP_VERSION_3 = String.valueOf(3);
	private static final String SNMP_LEVEL_NO_AUTH = String.valueOf(1);
	private static final String SNMP_LEVEL_AUTH_NO_PRIV = String.valueOf(2);
	/**
	 * Header matching tries each of these locales, so a file written in any of the three languages
	 * is accepted whatever locale the request uses.
	 */
	private static final Locale[] SUPPORTED_LOCALES = {Locale.JAPANESE, Locale.ENGLISH, Locale.KOREAN};

	/** 更新結果CSVの出力先（sa_kallista_home 配下） */
	private static final String BULK_DATA_DIR = System.getProperty("sa_kallista_home", ".") + File.separator + "data" + File.separator + "bulk";

	/**
	 * CSVヘッダー行
	 * @param includeAlertSkip アラート通知抑止の列を含める場合は true
	 * @return ヘッダーの列名配列
	 */
	public static String[] getHeaders(boolean includeAlertSkip, Locale locale) {
		// The order here is the column order fillRow reads by index: 8 base columns, 7 optional
		// alert-skip columns, then 10 SNMP columns, giving 18 or 25 columns; changing it needs
		// matching index changes in fillRow.
		List<String> headers = new ArrayList<String>();
		headers.add(messageSource.getMessage("lsc.title.group_name", locale));
		headers.add(messageSource.getMessage("lsc.title.device_name", locale));
		headers.add(messageSource.getMessage("lsc.title.ip_address", locale));
		headers.add(messageSource.getMessage("lsc.title.icon", locale));
		headers.add(messageSource.getMessage("lsc.title.monitor_interval", locale));
		headers.add(messageSource.getMessage("lsc.title.coll_log_keep_unit", locale));
		headers.add(messageSource.getMessage("lsc.title.coll_log_keep_day", locale));
		headers.add(messageSource.getMessage("lsc.title.coll_log_keep_cond", locale));
		// アラート通知抑止
		if (includeAlertSkip) {
			headers.add(messageSource.getMessage("lsc.title.alert.skip.period.setting", locale));
			headers.add(messageSource.getMessage("lsc.title.alert.skip.period.start", locale));
			headers.add(messageSource.getMessage("lsc.title.alert.skip.period.end", locale));
			headers.add(messageSource.getMessage("lsc.title.alert.skip.period.type", locale));
			headers.add(messageSource.getMessage("lsc.title.alert.skip.period.week", locale));
			headers.add(messageSource.getMessage("lsc.title.alert.skip.period.dow", locale));
			headers.add(messageSource.getMessage("lsc.title.alert.skip.period.date", locale));
		}
		headers.add(messageSource.getMessage("lsc.title.snmp.version", locale));
		headers.add(messageSource.getMessage("lsc.title.community", locale));
		headers.add(messageSource.getMessage("lsc.title.username", locale));
		headers.add(messageSource.getMessage("lsc.title.snmp.level", locale));
		headers.add(messageSource.getMessage("lsc.title.snmp.auth.protocol", locale));
		headers.add(messageSource.getMessage("lsc.title.snmp.auth.password", locale));
		headers.add(messageSource.getMessage("lsc.title.snmp.priv.protocol", locale));
		headers.add(messageSource.getMessage("lsc.title.snmp.priv.password", locale));
		headers.add(messageSource.getMessage("lsc.title.snmp.contextname", locale));
		headers.add(messageSource.getMessage("lsc.title.snmp.engineid", locale));
		return headers.toArray(new String[0]);
	}

	/**
	 * CSVの先頭行が既知のヘッダー列名と一致するかを判定する。
	 * @param csvFile 判定対象のCSVファイル
	 * @param charset 読み込みに使う文字コード（nullの場合は自動検出）
	 * @return 既知のヘッダー列名に一致すれば true
	 * @throws IOException ファイルの読み込みに失敗した場合
	 */
	public static boolean hasKnownHeader(File csvFile, Charset charset) throws IOException {
		Charset detected = (charset != null) ? charset : detectCharset(csvFile);
		// Only the first record is read; an empty file counts as having no known header.
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(csvFile), detected))) {
			String[] headers = reader.readNext();
			if (headers == null) {
				return false;
			}
			// Header cells go through the same restoreAll call as in parseRows, so both methods
			// compare the same text.
			headers = CsvInjectionGuard.restoreAll(headers);
			return findHeaderLength(headers) >= 0;
		}
	}

	/**
	 * CSVをパースして行リストに変換（文字コード自動判定）<br>
	 * クォート・改行・エスケープは CSVReader が処理、CSV Injection ガード解除を行う。
	 * 一行目のヘッダーが既知のヘッダーと一致しない場合は {@link IOException} を投げる（処理を行わない）。
	 * 行の列数不一致はその行のエラーとする（他の行の処理は継続）。
	 * @param job 進捗更新用のジョブ（nullの場合は更新しない）
	 * @param charset 既知の文字コード（nullの場合は自動検出）
	 * @param locale エラーメッセージの言語
	 */
	public static List<BulkDeviceRow> parseRows(File csvFile, BulkJobManager job, Charset charset, Locale locale) throws IOException {
		List<BulkDeviceRow> rows = new ArrayList<BulkDeviceRow>();
		int headerLength = 0;
		int dataColumnLength = 0; // アラート抑止列の有無を含むヘッダー列数
		// If detection fails, the file is never opened and the error message uses the caller's
		// locale.
		Charset detected = (charset != null) ? charset : detectCharsetOrThrow(csvFile, locale);
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(csvFile), detected))) {
			String[] t;
			int lineNo = 0;
			while ((t = reader.readNext()) != null) {
				// Checked before each record, so interrupting the worker thread, as
				// BulkJobManager.stop does, ends a long parse with a CancellationException.
				checkInterrupted();
				t = CsvInjectionGuard.restoreAll(t);
				// lineNo counts CSV records, not text lines, so a quoted field with embedded
				// newlines is still one record. It grows before the blank check, so skipped blank
				// records leave gaps in row numbers.
				lineNo++;
				if (lineNo == 1) {
					headerLength = t.length;
					// headerLength is the header's actual token count, while dataColumnLength is
					// the matched layout width; they differ by one when the header carries the
					// trailing error-detail column, e.g. 26 tokens against a 25-column layout.
					dataColumnLength = findHeaderLength(t);
					if (dataColumnLength < 0) {
						throw new IOException(messageSource.getMessage("lsc.bulk.device.csv.header.invalid", locale));
					}
					continue;
				}
				if (isBlankRow(t)) {
					continue;
				}
				BulkDeviceRow row = new BulkDeviceRow();
				// Row numbers exclude the header, so the first data record is row 1.
				row.setRowNo(lineNo - 1);
				row.setRawTokens(t);
				row.setDataColumnLength(dataColumnLength);
				// 18 is the width without alert-skip columns, so only the 25-column layout reads
				// the alert-skip block.
				boolean hasAlertSkipColumns = dataColumnLength > 18;
				fillRow(row, t, hasAlertSkipColumns);
				// Rows are compared with the header's own token count, so in a re-uploaded result
				// file each data row must also carry the error-detail cell. A mismatching row is
				// still filled and kept, so its values and raw tokens reach the result CSV.
				if (t.length != headerLength) {
					row.addError(messageSource.getMessage("lsc.title.setup.item", locale),
							messageSource.getMessage("lsc.device.row_length_error", locale));
					// In this method, only rows that fail the length check advance the job's check
					// progress.
					if (job != null) {
						job.addCheckProgress(1);
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** CSVの文字コードを自動検出する */
	private static Charset detectCharset(File csvFile) throws IOException {
		return detectCharsetOrThrow(csvFile, Locale.getDefault());
	}

	private static Charset detectCharsetOrThrow(File csvFile, Locale locale) throws IOException {
		Charset detected = CsvCharsetDetector.detectCharset(csvFile);
		if (detected == null) {
			// 検出失敗時は読み込みを中止する
			throw new IOException(messageSource.getMessage("lsc.bulk.device.csv.encoding.invalid", locale));
		}
		return detected;
	}

	/**
	 * A record with no cells, or with one whitespace-only cell, counts as blank; a line of only
	 * commas has several cells and is kept.
	 */
	private static boolean isBlankRow(String[] t) {
		if (t.length == 0) {
			return true;
		}
		if (t.length == 1 && StringUtils.isBlank(t[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the matched layout width (18 or 25) or -1. A header matches exactly, or with one
	 * extra last cell equal to that locale's error-detail title, which is the shape writeResultCsv
	 * writes, so a result file can be uploaded again.
	 */
	private static int findHeaderLength(String[] headers) {
		String[] normalizedHeaders = normalizeHeaders(headers);
		// ロケールごとのヘッダー（アラート抑止列の有無、末尾のエラー詳細列の有無）のいずれかに一致すれば有効とする
		for (Locale candidate : SUPPORTED_LOCALES) {
			String[][] validHeaders = new String[][] {
					getHeaders(false, candidate),
					getHeaders(true, candidate)
			};
			String errorDetailHeader = messageSource.getMessage("lsc.bulk.device.csv.error.detail", candidate);
			for (String[] header : validHeaders) {
				if (Arrays.equals(normalizedHeaders, header)) {
					return header.length;
				}
				if (normalizedHeaders.length == header.length + 1
						&& errorDetailHeader.equals(normalizedHeaders[normalizedHeaders.length - 1])
						&& Arrays.equals(Arrays.copyOf(normalizedHeaders, header.length), header)) {
					return header.length;
				}
			}
		}
		return -1;
	}

	/**
	 * Cells are trimmed and null becomes empty. A leading U+FEFF byte order mark on the first
	 * cell, like the one writeResultCsv writes, is removed so it does not break the comparison.
	 */
	private static String[] normalizeHeaders(String[] headers) {
		String[] normalizedHeaders = new String[headers.length];
		for (int i = 0; i < headers.length; i++) {
			normalizedHeaders[i] = StringUtils.trimToEmpty(headers[i]);
		}
		if (normalizedHeaders.length > 0) {
			if (normalizedHeaders[0].startsWith(String.valueOf('\ufeff'))) {
				normalizedHeaders[0] = StringUtils.trim(normalizedHeaders[0].substring(1));
			}
		}
		return normalizedHeaders;
	}

	/**
	 * Missing trailing cells read as "", so short rows still fill every field, and parseRows
	 * reports their length error separately.
	 */
	private static String tokenAt(String[] t, int index) {
		return (index < t.length) ? t[index].trim() : "";
	}

	/** CSVの1行を機器情報行に振り分け、フォーマットを正規化する */
	private static void fillRow(BulkDeviceRow row, String[] t, boolean hasAlertSkipColumns) {
		row.setGroupName(tokenAt(t, 0));
		row.setDeviceName(tokenAt(t, 1));
		row.setDeviceIp(tokenAt(t, 2));
		row.setIcon(tokenAt(t, 3));
		row.setMonitorInterval(tokenAt(t, 4));
		row.setCollLogKeepUnit(tokenAt(t, 5));
		row.setCollLogKeepDay(tokenAt(t, 6));
		row.setCollLogKeepCond(tokenAt(t, 7));
		// With alert-skip columns present, the SNMP block starts at index 15 instead of 8.
		if (hasAlertSkipColumns) {
			row.setAlertSkipPeriodSetting(tokenAt(t, 8));
			row.setAlertSkipPeriodStart(tokenAt(t, 9));
			row.setAlertSkipPeriodEnd(tokenAt(t, 10));
			row.setAlertSkipPeriodType(tokenAt(t, 11));
			row.setAlertSkipPeriodWeek(tokenAt(t, 12));
			row.setAlertSkipPeriodDow(tokenAt(t, 13));
			row.setAlertSkipPeriodDate(tokenAt(t, 14));
			row.setSnmpVersion(tokenAt(t, 15));
			row.setCommunity(tokenAt(t, 16));
			row.setSnmpUserid(tokenAt(t, 17));
			row.setSnmpLevel(tokenAt(t, 18));
			row.setSnmpAuthProtocol(tokenAt(t, 19));
			row.setSnmpAuthPassword(tokenAt(t, 20));
			row.setSnmpPrivProtocol(tokenAt(t, 21));
			row.setSnmpPrivPassword(tokenAt(t, 22));
			row.setSnmpContextname(tokenAt(t, 23));
			row.setSnmpEngineid(tokenAt(t, 24));
		} else {
			row.setSnmpVersion(tokenAt(t, 8));
			row.setCommunity(tokenAt(t, 9));
			row.setSnmpUserid(tokenAt(t, 10));
			row.setSnmpLevel(tokenAt(t, 11));
			row.setSnmpAuthProtocol(tokenAt(t, 12));
			row.setSnmpAuthPassword(tokenAt(t, 13));
			row.setSnmpPrivProtocol(tokenAt(t, 14));
			row.setSnmpPrivPassword(tokenAt(t, 15));
			row.setSnmpContextname(tokenAt(t, 16));
			row.setSnmpEngineid(tokenAt(t, 17));
		}
		// Normalization runs after every field is set because each rule reads one field to decide
		// which others to clear.
		normalizeRow(row);
	}

	/** デフォルト値・未使用フィールドを正規化する */
	private static void normalizeRow(BulkDeviceRow row) {
		normalizeCollLogKeepCond(row);
		normalizeAlertSkipPeriod(row);
		normalizeSnmpFields(row);
	}

	/**
	 * ログ保管期間単位が週・月以外の場合は保管条件に空文字を設定する。
	 */
	private static void normalizeCollLogKeepCond(BulkDeviceRow row) {
		// Any unit other than "W" or "M", including empty, clears the keep condition.
		if (!"W".equals(row.getCollLogKeepUnit()) && !"M".equals(row.getCollLogKeepUnit())) {
			row.setCollLogKeepCond("");
		}
	}

	/**
	 * アラート抑止の設定が無効の場合、他のパラメータをデフォルト値にして未適用にする。
	 * また、設定期間のタイプに応じて未使用のパラメータを正規化する。
	 */
	private static void normalizeAlertSkipPeriod(BulkDeviceRow row) {
		// Anything but "1", including empty, stores "0" and clears the other six alert-skip
		// fields. With "1", a type other than "1", "2" or "3" keeps every field as entered.
		if (!"1".equals(row.getAlertSkipPeriodSetting())) {
			row.setAlertSkipPeriodSetting("0");
			row.setAlertSkipPeriodStart("");
			row.setAlertSkipPeriodEnd("");
			row.setAlertSkipPeriodType("");
			row.setAlertSkipPeriodWeek("");
			row.setAlertSkipPeriodDow("");
			row.setAlertSkipPeriodDate("");
		} else {
			// 設定期間のタイプに応じて未使用のパラメータを正規化
			if ("1".equals(row.getAlertSkipPeriodType())) {
				// 週・曜日・日付は未使用
				row.setAlertSkipPeriodWeek("");
				row.setAlertSkipPeriodDow("");
				row.setAlertSkipPeriodDate("");
			} else if ("2".equals(row.getAlertSkipPeriodType())) {
				// 日付は未使用
				row.setAlertSkipPeriodDate("");
			} else if ("3".equals(row.getAlertSkipPeriodType())) {
				// 週・曜日は未使用
				row.setAlertSkipPeriodWeek("");
				row.setAlertSkipPeriodDow("");
			}
		}
	}

	/**
	 * SNMPバージョンに応じて、未使用のSNMPパラメータを空文字にする。
	 */
	private static void normalizeSnmpFields(BulkDeviceRow row) {
		// Example: version "2" clears every v3 field but keeps community; version "3" with level
		// "2" clears community and the privacy protocol and password, keeping user, auth fields,
		// context name and engine ID. A v3 level other than "1" or "2" keeps every v3 field.
		if (!SNMP_VERSION_3.equals(row.getSnmpVersion())) {
			// SNMPv3 以外の場合
			row.setSnmpUserid("");
			row.setSnmpLevel("");
			row.setSnmpAuthProtocol("");
			row.setSnmpAuthPassword("");
			row.setSnmpPrivProtocol("");
			row.setSnmpPrivPassword("");
			row.setSnmpContextname("");
			row.setSnmpEngineid("");
		} else {
			// SNMPv3 の場合
			// ユーザー名を使用するので、SNMPv1/v2のcommunityは未使用にする
			row.setCommunity("");
			if (SNMP_LEVEL_NO_AUTH.equals(row.getSnmpLevel())) {
				// NoAuthの場合は認証・暗号化系のパラメータを未使用にする
				row.setSnmpAuthProtocol("");
				row.setSnmpAuthPassword("");
				row.setSnmpPrivProtocol("");
				row.setSnmpPrivPassword("");
			} else if (SNMP_LEVEL_AUTH_NO_PRIV.equals(row.getSnmpLevel())) {
				// 認証のみの場合は暗号化系のパラメータを未使用にする
				row.setSnmpPrivProtocol("");
				row.setSnmpPrivPassword("");
			}
		}
	}

	/**
	 * 結果CSVをファイルに書き出す（元ヘッダー + 元データ + エラー詳細）<br>
	 * クォートは必要な項目のみに付与する。
	 * @return 書き出したファイル名
	 */
	public static String writeResultCsv(List<BulkDeviceRow> rows, String fileName, Locale locale) throws IOException {
		File dir = new File(BULK_DATA_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The layout comes from the first row, so rows must not be empty; every row from one
		// parseRows call carries the same dataColumnLength.
		String[] headers = getHeaders(rows.get(0).getDataColumnLength() > 18, locale);
		File out = new File(dir, fileName);
		try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8);
				CSVWriter writer = new CSVWriter(osw)
		) {
			// クォートが必要な項目のみクォートする
			// UTF-8のBOMを付与する
			osw.write('\ufeff');
			// The BOM goes straight to osw before the CSVWriter writes anything, so it is the
			// first character of the file. The header then gets one extra error-detail column.
			String[] header = new String[headers.length + 1];
			System.arraycopy(headers, 0, header, 0, headers.length);
			header[headers.length] = messageSource.getMessage("lsc.bulk.device.csv.error.detail", locale);
			// Passing false lets CSVWriter quote only the fields that need it.
			writer.writeNext(CsvInjectionGuard.neutralizeAll(header), false);
			for (BulkDeviceRow row : rows) {
				String[] t = row.getRawTokens();
				String[] fields = new String[headers.length + 1];
				for (int i = 0; i < headers.length; i++) {
					// Raw tokens are echoed as read, so values cleared by normalization still show
					// as the user typed them. Tokens beyond the layout, such as an old
					// error-detail cell, are dropped, and the fresh error text takes that column.
					fields[i] = (t != null && i < t.length) ? t[i] : "";
				}
				fields[headers.length] = row.getErrorText();
				writer.writeNext(CsvInjectionGuard.neutralizeAll(fields), false);
			}
		}
		return out.getName();
	}

	/** 結果CSVのファイル名を生成する（元ファイル名(拡張子なし) + 処理時刻 + 結果区分） */
	public static String buildResultFileName(String originalFileName, String jobId, String suffix) {
		// Example: "dir/devices.csv", job ID "job_abc" and suffix "error" give
		// "devices_abc_error.csv"; a job ID without "_", or ending in it, is used whole.
		String base = sanitizeBaseName(originalFileName);
		String timestamp = jobId;
		int idx = jobId.indexOf('_');
		if (idx >= 0 && idx + 1 < jobId.length()) {
			timestamp = jobId.substring(idx + 1);
		}
		return base + "_" + timestamp + "_" + suffix + ".csv";
	}

	/** 元ファイル名から拡張子・パス区切り・ファイル名として不正な文字を除去する */
	private static String sanitizeBaseName(String originalFileName) {
		// Blank input, and a name that turns blank after cleaning, fall back to "upload". The
		// extension is cut only when the dot is past index 0, so ".csv" keeps its text instead of
		// becoming empty.
		String base = StringUtils.defaultIfBlank(originalFileName, "upload");
		int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
		if (slash >= 0) {
			base = base.substring(slash + 1);
		}
		int dot = base.lastIndexOf('.');
		if (dot > 0) {
			base = base.substring(0, dot);
		}
		// Path separators, characters such as : * ? < > |, quotes and control characters each
		// become "_".
		base = base.replaceAll("[\\\\/:*?\"'<>|\\p{Cntrl}]", "_").trim();
		return StringUtils.defaultIfBlank(base, "upload");
	}

	private static void checkInterrupted() {
		if (Thread.currentThread().isInterrupted()) {
			// An unchecked CancellationException passes through parseRows without being turned
			// into an IOException.
			throw new CancellationException(messageSource.getMessage("lsc.bulk.device.process.fail"));
		}
	}
}
