/*
 * Runs one queued background job, picked by jobId, that either exports logs as split ZIP files or
 * re-sends them as a gzip file. run() loads the job row, marks it started, and parses its stored
 * condition JSON into RequestParams. Job kind 1 goes generateCsv → splitAndStore; any other kind
 * goes getLogFileBySearchCondition → resend. Each path ends with updateComplete or updateFail on
 * the same jobId. Temporary files are created in one directory, and run() deletes that whole
 * directory at the end.
 */
package com.selnolia.lsc.web.log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.selnolia.lsc.db.bgtask.vo.BgTaskVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.CloneUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 大量ログのダウンロード/再送をバックグラウンドで実行する。
 * CSV生成 &rarr; 分割 &rarr; 分割毎ZIP &rarr; 保存先へ格納 &rarr; DB更新。終了後に一時ファイルを削除する。
 */
public class BgTaskWorker implements Runnable {

	private static final Logger logger = LogManager.getLogger(BgTaskWorker.class);

	/** UTF-8 BOM文字 */
	private static final int UTF8_BOM = 0xFEFF;

	/** BOM文字から算出したUTF-8 BOMのバイト長 */
	private static final int UTF8_BOM_BYTES = String.valueOf((char) UTF8_BOM).getBytes(StandardCharsets.UTF_8).length;

	/**
	 * Key used for every status, progress and result update this worker writes.
	 */
	private final String jobId;
	private final com.selnolia.lsc.db.bgtask.service.BgTaskMgmtService service = new com.selnolia.lsc.db.bgtask.service.BgTaskMgmtService();
	private final DataController dataController = new DataController();
	private final com.selnolia.lsc.db.collect.service.CollectMgmtService collectMgmtService = new com.selnolia.lsc.db.collect.service.CollectMgmtService();
	private final com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService groupDeviceMgmtService = new com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService();

	public BgTaskWorker(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public void run() {
		// 起動時点で待機中(0)以外なら何もしない
		BgTaskVO task = service.selectTask(jobId);
		// Only a job still in waiting status (0) is run, so a worker started late for a job that
		// was cancelled or already taken does nothing.
		if (task == null || task.getStatus() != 0) {
			return;
		}
		service.updateStart(jobId);

		File tempFile = null;
		try {
			// Unknown JSON properties are ignored, so stored conditions with extra fields still
			// parse into RequestParams.
			ObjectMapper jackson = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			RequestParams params = jackson.readValue(task.getConditionJson(), RequestParams.class);

			if (task.getJobKind() == 1) {
				tempFile = generateCsv(params);
				if (isEmpty(tempFile, params.isCsvDteYn())) {
					service.updateFail(jobId, getMessage("lsc.bgtask.msg.nodata", params.getLocale()));
					return;
				}
				splitAndStore(task, params, tempFile);
			} else {
				tempFile = dataController.getLogFileBySearchCondition(params);
				if (isEmpty(tempFile, false)) {
					service.updateFail(jobId, getMessage("lsc.bgtask.msg.nodata", params.getLocale()));
					return;
				}
				resend(task, params, tempFile);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			logger.info("bgtask canceled. jobId={}", jobId);
		} catch (Throwable t) {
			logger.error("bgtask failed. jobId={}", jobId, t);
			// No locale is passed, so this message resolves in the default locale.
			service.updateFail(jobId, getMessage("lsc.bgtask.msg.internal"));
		} finally {
			// 生成した一時ファイルの親ディレクトリを削除する
			if (tempFile != null && tempFile.getParentFile() != null) {
				// Deleting the parent directory also removes the part*.tmp files that
				// splitAndStore writes beside the temp file.
				FileUtils.deleteQuietly(tempFile.getParentFile());
			}
		}
	}

	/**
	 * CSVを生成して一時ファイルとして返す。
	 * 表示種別がlogviewかつctpFlgが1の場合は ReadCompressedCollectLogs を使う。
	 */
	private File generateCsv(RequestParams requestParams) throws Exception {
		ReadLogFactory factory = new ReadLogFactory();
		ReadCompressedLogs readCompressedLogs = factory.createReadLogFactory(false);
		if ("logview".equals(requestParams.getViewType()) && requestParams.getCtpFlg() == 1) {
			// The file-list lookup works on a clone, so any changes it makes to its argument stay
			// out of the params later passed to readLogsAndSaveCsv.
			RequestParams requestParamsTemp = (RequestParams) CloneUtils.clone(requestParams);
			List<List<String>> targetFileLogList = dataController.getTargetFileList(readCompressedLogs, requestParamsTemp);
			ReadCompressedCollectLogs readCompressedCollectLogs = new ReadCompressedCollectLogs();
			return readCompressedCollectLogs.readLogsAndSaveCsv(targetFileLogList, requestParams);
		}
		return readCompressedLogs.readLogsAndSaveCsv(requestParams);
	}

	/**
	 * CSVダウンロードの元ファイル名（拡張子はフラグで csv/log）を組み立てる。
	 */
	private String buildCoreFileName(RequestParams params, boolean csv) {
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(params.getDeviceId());
		java.util.Map<String, String> coll = collectMgmtService.selectCollect(null, null, params.getCollectId());
		if (device == null || coll == null) {
			throw new IllegalStateException("device or collect not found. deviceId=" + params.getDeviceId() + ", collectId=" + params.getCollectId());
		}
		String sysObjectId = device.getSysObjectId();
		Locale locale = params.getLocale() != null ? params.getLocale() : Locale.getDefault();
		String collectTypeFmt = CollectDisplayUtil.getCollectTitle(
				sysObjectId,
				coll.get("collect_type"),
				String.valueOf(coll.get("device_id")),
				coll.get("collect_name"),
				coll.get("module_name"),
				"",
				locale,
				coll.get("module_version"));
		// For example, device "sw/01" with a formatted collect title T and csv=true gives
		// "sw/01(T).csv", which becomes "sw_01(T).csv" so the slash cannot act as a path separator
		// in the result file name.
		String core = coll.get("device_name") + "(" + collectTypeFmt + ")." + (csv ? "csv" : "log");
		return core.replace("/", "_");
	}

	private void splitAndStore(BgTaskVO task, RequestParams params, File tempFile) throws Exception {
		// The size limit is read in MB, so the default 1024 gives 1024*1024*1024 = 1,073,741,824
		// bytes; the multiplication uses long to avoid int overflow.
		long maxBytes = ApplicationConfigUtil.getIntValue("lsc.download.split.max_size_mb", 1024) * 1024L * 1024L;
		long maxRows = ApplicationConfigUtil.getIntValue("lsc.download.split.max_rows", 1000000);
		String coreFileName = buildCoreFileName(params, params.isCsvDteYn());

		// Results live under the home directory per jobId, apart from the temp directory that
		// run() deletes.
		File resultDir = new File(ApplicationConfigUtil.getHomeDirectory() + "/data/bgtask/" + jobId);
		if (!resultDir.exists()) {
			resultDir.mkdirs();
		}
		try {
			// 1) 生成CSVを行数/サイズ上限ごとにtmpファイルへ分割して逐次書き込む
			List<File> parts = Lists.newArrayList();
			int partNo = 1;
			long rows = 0;
			long bytes = 0;
			boolean isCsv = params.isCsvDteYn();
			File partFile = new File(tempFile.getParentFile(), "part1.tmp");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), StandardCharsets.UTF_8))) {
				// The writer is swapped on each rollover; the finally block closes whichever
				// writer is current, and each earlier one is closed at its rollover.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(partFile), StandardCharsets.UTF_8));
				try {
					// CSVの場合は各分割ファイルの先頭にBOMを付与する
					if (isCsv) {
						writer.write(UTF8_BOM);
					}
					String line;
					boolean first = true;
					while ((line = reader.readLine()) != null) {
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("canceled");
						}
						if (first) {
							// CSVの場合、二重BOMを避けるため先頭行のBOMを除去する
							first = false;
							if (isCsv && line.length() > 0 && line.charAt(0) == '\ufeff') {
								line = line.substring(1);
							}
						}
						// The limit is checked before a line is written, so a part holds at most
						// maxRows lines but can pass maxBytes by one line. For example, 2,500,000
						// lines with maxRows 1,000,000 give parts of 1M, 1M and 0.5M lines.
						if (rows >= maxRows || bytes >= maxBytes) {
							writer.close();
							parts.add(partFile);
							partNo++;
							rows = 0;
							bytes = 0;
							partFile = new File(tempFile.getParentFile(), "part" + partNo + ".tmp");
							writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(partFile), StandardCharsets.UTF_8));
							if (isCsv) {
								writer.write(UTF8_BOM);
							}
						}
						writer.write(line);
						writer.newLine();
						rows++;
						// The +1 counts one newline byte per line; the BOM written at the start of
						// a part is not counted.
						bytes += line.getBytes(StandardCharsets.UTF_8).length + 1;
					}
				} finally {
					writer.close();
				}
			}
			// The last open part is always added, even when no line was written to it after a
			// rollover.
			parts.add(partFile);

			int total = parts.size();
			long totalSize = 0;
			for (int i = 0; i < total; i++) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("canceled");
				}
				String partCore = coreFileName;
				if (total > 1) {
					int dot = coreFileName.lastIndexOf('.');
					// With 3 parts, "dev(T).csv" becomes "dev(T)_part2.csv" for i=1, which is
					// zipped as "dev(T)_part2.csv.zip".
					partCore = coreFileName.substring(0, dot) + "_part" + (i + 1) + coreFileName.substring(dot);
				}
				// 分割ファイルをZIP化して結果ディレクトリへ移動する
				File zip = dataController.compressAsZip(parts.get(i), partCore);
				File dest = new File(resultDir, partCore + ".zip");
				// Any file left with the same name is removed first, because moveFile fails if the
				// destination already exists.
				FileUtils.deleteQuietly(dest);
				FileUtils.moveFile(zip, dest);
				totalSize += dest.length();
				// Progress is the running total of ZIP sizes moved so far, not the size of the
				// source data.
				service.updateProgress(jobId, totalSize);
			}

			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("canceled");
			}
			BgTaskVO complete = new BgTaskVO();
			complete.setJobId(jobId);
			// Only the unsplit base name is stored; together with partTotal it tells readers
			// whether _partN names exist.
			complete.setFileName(coreFileName + ".zip");
			complete.setResultDir(resultDir.getAbsolutePath());
			complete.setTotalSize(totalSize);
			complete.setPartTotal(total);
			complete.setRetentionHours(ApplicationConfigUtil.getIntValue("lsc.download.retention_hours", 24));
			service.updateComplete(complete);
		} catch (Exception e) {
			// 失敗/キャンセル時は生成途中の結果ディレクトリを削除する
			FileUtils.deleteQuietly(resultDir);
			// The exception is rethrown, so run() still records the failure or logs the
			// cancellation.
			throw e;
		}
	}

	private void resend(BgTaskVO task, RequestParams params, File tempFile) throws Exception {
		// gz化してPacificへ送信する
		File sendFile = dataController.createPacificSendFileGzip(tempFile, String.valueOf(params.getDeviceId()), String.valueOf(params.getCollectId()));
		// The job must switch to sending before the send starts; if the switch is refused, nothing
		// is sent and the job ends as cancelled in run().
		if (!BgTaskEngine.instance().markSending(jobId)) {
			// 送信中に移行できない場合（キャンセル等）は送信せず送信ファイルを削除する
			FileUtils.deleteQuietly(sendFile);
			throw new InterruptedException("canceled before Pacific send");
		}
		Map<String, Object> result = dataController.pacificSendFile(sendFile, 1);
		// The status "s" is treated as success; for any other status, the returned message becomes
		// the failure reason.
		if ("s".equals(result.get("status"))) {
			// 再送は結果ファイルを保持しない
			BgTaskVO complete = new BgTaskVO();
			complete.setJobId(jobId);
			complete.setFileName("");
			complete.setResultDir("");
			// A resend keeps no result file, so the recorded size is that of the source log file
			// rather than the gzip file.
			complete.setTotalSize(tempFile.length());
			complete.setPartTotal(0);
			complete.setRetentionHours(ApplicationConfigUtil.getIntValue("lsc.download.retention_hours", 24));
			service.updateComplete(complete);
		} else {
			service.updateFail(jobId, String.valueOf(result.get("message")));
		}
	}

	/**
	 * null/不存在、またはサイズが0（hasBom時はUTF-8 BOMのバイト長のみ）の場合に空と判定する。
	 */
	private boolean isEmpty(File f, boolean hasBom) {
		if (f == null || !f.exists()) {
			return true;
		}
		long threshold = hasBom ? UTF8_BOM_BYTES : 0;
		// Only an exact match counts as empty; for example, a CSV of 3 bytes holding just the BOM
		// is empty, while 4 bytes is not.
		if (f.length() == threshold) {
			return true;
		}
		return false;
	}

	private String getMessage(String key) {
		try {
			return GlobalMessageSourceAccessor.instance().getMessage(key);
		} catch (Exception e) {
			// If the lookup throws, the key itself is returned, so status updates still get a
			// non-null reason.
			return key;
		}
	}

	private String getMessage(String key, Locale locale) {
		try {
			return GlobalMessageSourceAccessor.instance().getMessage(key, locale != null ? locale : Locale.getDefault());
		} catch (Exception e) {
			return key;
		}
	}
}
