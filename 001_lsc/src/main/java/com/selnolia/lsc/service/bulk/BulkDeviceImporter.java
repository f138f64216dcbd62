/*
 * Imports devices in bulk from a CSV file. checkCsv parses and validates the rows. registerCsv
 * validates first when registration has not begun, then registers rows in units of the configured
 * commit size, running SNMP auto-judgement for each unit on a thread pool before writing it to the
 * database. Both paths save a checkpoint (the job summary from the BulkJobManager singleton plus
 * per-row error text) through BulkMgmtService after each unit, so a run given a resume index
 * restores earlier rows' stored errors instead of rechecking them. Rows left with errors are
 * written to a result CSV, whose name is returned in the result map.
 */
package com.selnolia.lsc.service.bulk;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.bulk.service.BulkDeviceRegistMgmtService;
import com.selnolia.lsc.db.bulk.service.BulkMgmtService;
import com.selnolia.lsc.db.bulk.vo.BulkDeviceRow;
import com.selnolia.lsc.db.bulk.vo.DeviceBulkRegistVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * 一括装置登録機能
 */
public class BulkDeviceImporter {

    private static final GlobalMessageSourceAccessor messageSource = GlobalMessageSourceAccessor.instance();
    private static final Logger logger = LogManager.getLogger(BulkDeviceImporter.class);
    private final EnvironmentMgmtService environmentMgmtService = new EnvironmentMgmtService();
    private final BulkMgmtService bulkMgmtService = new BulkMgmtService();
    /**
     * Supplies the group-name index and the existing device names for checking, and revalidates
     * all rows when registration resumes.
     */
    private final BulkDeviceValidator bulkRowChecker = new BulkDeviceValidator();
    private final BulkDeviceRegistMgmtService bulkDeviceRegistMgmtService = new BulkDeviceRegistMgmtService();
    /** 装置自動判定処理 */
    private final BulkDeviceAutoJudger deviceAutoJudge;

    /**
     * コンストラクタ
     */
    public BulkDeviceImporter() {
        // Wires a fresh DeviceQueryService into the auto-judger; the protected overload lets
        // another query service be supplied.
        this(new DeviceQueryService());
    }

    /**
     * コンストラクタ
     *
     * @param deviceAutoJudgeService 装置自動判定サービス
     */
    protected BulkDeviceImporter(DeviceQueryService deviceAutoJudgeService) {
        this.deviceAutoJudge = new BulkDeviceAutoJudger(deviceAutoJudgeService);
    }

    /**
     * スレッドプール等の後始末。
     */
    public static void shutdown() {
        // Static, because the trace executor belongs to BulkDeviceRegistMgmtService rather than to
        // any importer instance.
        BulkDeviceRegistMgmtService.shutdownTraceExecutor();
    }

    /**
     * 一括登録機能のCSVファイルヘッダを取得する
     * @param locale 言語
     * @return ヘッダ
     */
    public String[] getCsvHeaders(Locale locale) {
        // The column set depends on isMailAlertEnabled, so the template changes with the license
        // and the mail_alert_opt setting.
        return BulkDeviceCsv.getHeaders(isMailAlertEnabled(), locale);
    }

    /**
     * CSVファイルヘッダを検証する。
     * @param csvFile アップロードされたCSVファイル
     * @param charset CSVファイルの文字セット
     * @return 許可されたヘッダの場合はtrue
     * @throws IOException ファイル読み込みに失敗した場合
     */
    public boolean validateCsv(File csvFile, Charset charset) throws IOException {
        // Only the header is inspected here; row contents are validated later by checkCsv or
        // registerCsv.
        return BulkDeviceCsv.hasKnownHeader(csvFile, charset);
    }

    /**
     * 一括登録機能のチェック処理を行う
     *
     * @param csvFile 一括登録機能のCSVファイル
     * @param jobId JOB ID
     * @param originalFileName 元のファイル名
     * @param resumeFrom チェック再開位置
     * @param locale 言語
     * @param charset CSVファイルの文字セット
     * @return チェック結果
     * @throws Exception アプリケーション例外
     */
    public Map<String, Object> checkCsv(File csvFile, String jobId, String originalFileName, int resumeFrom, Locale locale, Charset charset) throws Exception {
        List<BulkDeviceRow> rows = BulkDeviceCsv.parseRows(csvFile, null, charset, locale);
        // checkRows works on the parsed rows in place, attaching error text to each failing row.
        checkRows(rows, jobId, resumeFrom, locale);
        List<BulkDeviceRow> ng = new ArrayList<>();
        for (BulkDeviceRow row : rows) {
            if (row.hasError()) {
                ng.add(row);
            } else {
                // Raw tokens are released for rows that passed; only the error rows are handed to
                // writeResultCsv.
                row.setRawTokens(null);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("total", rows.size());
        result.put("ngCount", ng.size());
        // A result CSV is written only when at least one row failed; otherwise failedFileName is
        // null.
        result.put("failedFileName", ng.isEmpty() ? null : BulkDeviceCsv.writeResultCsv(ng, BulkDeviceCsv.buildResultFileName(originalFileName, jobId, "check_ng"), locale));
        return result;
    }

    private void checkRows(List<BulkDeviceRow> rows, String jobId, int resumeFrom, Locale locale) throws Exception {
        BulkJobManager job = BulkJobManager.getInstance();
        // Clamps the resume position into 0..rows.size(). For example, resumeFrom 250 with 200
        // rows gives 200, so every row is restored and none is validated; a negative value gives
        // 0.
        int startIndex = Math.max(0, Math.min(resumeFrom, rows.size()));
        job.setCheckProgress(startIndex);
        Map<Integer, String> previousErrors = new HashMap<>();
        if (startIndex > 0) {
            // Error texts from earlier checkpoints, keyed by row number, are only needed when some
            // rows are restored rather than checked.
            previousErrors = bulkMgmtService.getDeviceBulkRegistErrors(jobId);
        }
        Map<String, Integer> groupIndex = bulkRowChecker.loadGroupIndex();
        // Names from restored rows are added to this set, so rows validated afterwards are
        // compared with them as well as with existing devices.
        Set<String> checkedDeviceNameSet = bulkRowChecker.loadDeviceNames();
        Map<Integer, String> checkpointErrors = new HashMap<>();
        int checkpointUnit = ApplicationConfigUtil.getIntValue("csv_bulk_commit_unit", 100);
        // Keeps the unit at least 1 even if the setting is zero or negative.
        checkpointUnit = Math.max(1, checkpointUnit);
        int processedSinceCheckpoint = 0;

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            BulkDeviceRow row = rows.get(rowIndex);
            // Rows before the resume position are not validated again; their stored error text is
            // put back instead.
            if (rowIndex < startIndex) {
                row.clearErrors();
                String errorText = previousErrors.get(row.getRowNo());
                if (StringUtils.isNotBlank(errorText)) {
                    row.addErrorText(errorText);
                }
                // The group ID is looked up again from the current index, so a group that has
                // disappeared since the earlier check now yields a not-found error.
                Integer groupId = groupIndex.get(row.getGroupName());
                if (groupId != null) {
                    row.setGroupId(groupId);
                } else if (StringUtils.isNotBlank(row.getGroupName())) {
                    row.addError(messageSource.getMessage("lsc.title.group_name", locale), messageSource.getMessage("lsc.device.group_name_not_found", locale));
                }
                if (row.hasError()) {
                    // Restored errors are collected too, and go out with the next checkpoint save
                    // made in this loop.
                    checkpointErrors.put(row.getRowNo(), row.getErrorText());
                }
                if (StringUtils.isNotBlank(row.getDeviceName())) {
                    checkedDeviceNameSet.add(row.getDeviceName());
                }
            } else {
                // Rows that already carry an error from parsing skip validation.
                if (!row.hasError()) {
                    BulkDeviceValidator.validateRow(row, groupIndex, checkedDeviceNameSet, locale);
                }
                if (row.hasError()) {
                    checkpointErrors.put(row.getRowNo(), row.getErrorText());
                }
                job.addCheckProgress(1);
                processedSinceCheckpoint++;
                // Saves after every checkpointUnit validated rows and at the last row. With a unit
                // of 100, startIndex 30 and 250 rows, saves happen after indexes 129, 229 and 249.
                if (processedSinceCheckpoint >= checkpointUnit || rowIndex == rows.size() - 1) {
                    saveCheckCheckpoint(jobId, job.toSummary(), checkpointErrors);
                    // Clearing after each save means every checkpoint carries only the rows since
                    // the previous one.
                    checkpointErrors.clear();
                    processedSinceCheckpoint = 0;
                }
            }
        }
    }

    /**
     * 一括登録機能の登録処理を実施する
     *
     * @param csvFile 一括登録機能のCSVファイル
     * @param jobId JOB ID
     * @param executor 実行者
     * @param originalFileName 元のファイル名
     * @param checkResumeFrom チェック再開位置
     * @param registerResumeFrom 登録再開位置
     * @param locale 言語
     * @param charset CSVファイルの文字セット
     * @return 実行結果
     * @throws Exception アプリケーション例外
     */
    public Map<String, Object> registerCsv(File csvFile, String jobId, String executor, String originalFileName, int checkResumeFrom, int registerResumeFrom, Locale locale, Charset charset) throws Exception {
        BulkJobManager job = BulkJobManager.getInstance();
        List<BulkDeviceRow> rows = BulkDeviceCsv.parseRows(csvFile, null, charset, locale);
        Map<Integer, Integer> successfulRows = bulkMgmtService.getSuccessfulRows(jobId);
        // Registration counts as started when a register resume position is given or the database
        // already holds successful rows for this job; in that case the check phase is not run
        // again.
        boolean registrationStarted = registerResumeFrom > 0 || !successfulRows.isEmpty();
        // For example, registerResumeFrom 0, no successful rows and checkResumeFrom 40 resume
        // checking at row 40, after which registration starts from row 0.
        int resumeFrom = registrationStarted ? registerResumeFrom : checkResumeFrom;
        int startIndex = Math.max(0, Math.min(resumeFrom, rows.size()));
        Map<Integer, Integer> registeredRows = new HashMap<>();
        if (!registrationStarted) {
            // After a full check, registration covers every row from index 0, and a checkpoint
            // with reset progress and no new errors is saved.
            checkRows(rows, jobId, startIndex, locale);
            startIndex = 0;
            job.setProgress(startIndex);
            saveCheckCheckpoint(jobId, job.toSummary(), new HashMap<>());
        } else {
            // Maps row number to device ID for recorded successful rows whose devices are still
            // present.
            registeredRows = bulkDeviceRegistMgmtService.getExistingRegisteredRows(successfulRows);
            // The service may move the start index, based on recorded rows whose devices are no
            // longer present.
            startIndex = BulkDeviceRegistMgmtService.adjustResumeIndexForMissingDevices(startIndex, rows, successfulRows, registeredRows);
            // The rows were parsed afresh, so they are validated again before registering, with
            // the numbers of already registered rows passed to the validator.
            bulkRowChecker.validateRows(rows, null, registeredRows.keySet(), locale);
        }
        if (registrationStarted && startIndex > 0) {
            Map<Integer, String> previousErrors = bulkMgmtService.getDeviceBulkRegistErrors(jobId);
            // Rows before the start index get their stored error text back; rows without one drop
            // their raw tokens, as they will not appear in the failed CSV.
            for (int rowIndex = 0; rowIndex < startIndex; rowIndex++) {
                BulkDeviceRow processedRow = rows.get(rowIndex);
                processedRow.clearErrors();
                String errorText = previousErrors.get(processedRow.getRowNo());
                if (StringUtils.isNotBlank(errorText)) {
                    processedRow.addErrorText(errorText);
                } else {
                    processedRow.setRawTokens(null);
                }
            }
        }

        int commitUnit = ApplicationConfigUtil.getIntValue("csv_bulk_commit_unit", 100);
        commitUnit = Math.max(1, commitUnit);

        // Size of the pool that runs SNMP auto-judgement; at least 1, default 10.
        int threadCount = Math.max(1, ApplicationConfigUtil.getIntValue("csv_bulk_snmp_threads", 10));
        // A setting of 1 skips submitting auto-judgement tasks entirely; any other value keeps
        // them.
        boolean autoDeviceSetSkip = ApplicationConfigUtil.getIntValue("csv_bulk_device_auto_set_skip", 0) == 1;
        List<BulkDeviceRow> batchRows = new ArrayList<>();
        List<BulkDeviceRow> checkpointRows = new ArrayList<>();
        // These three lists stay index-aligned, one entry per row to register, while
        // checkpointRows holds every row of the current unit.
        List<DeviceMgmtVO> batchVOs = Lists.newArrayList();
        List<DeviceSkipMgmtVO> batchdeviceSkipMgmtVOs = Lists.newArrayList();
        List<Future<?>> batchFutures = new ArrayList<>();
        Map<Integer, String> pendingCheckpointErrors = new HashMap<>();

        ExecutorService snmpExecutor = Executors.newFixedThreadPool(threadCount);
        int processedUntil = startIndex;
        boolean unexpectedError = false;
        // Row numbers known to be registered; after an unexpected failure these rows are not
        // marked as failed.
        Set<Integer> confirmedRegisteredRowNos = new HashSet<>(registeredRows.keySet());
        try {
            // The maker list is fetched once per run, and the device and OS list caches are
            // concurrent maps because pool threads share them.
            boolean isAuthenticated = AuthManager.getInstance().authenticate() != null;
            List<JSONObject> cachedMakerList = deviceAutoJudge.getMakerList(isAuthenticated);
            Map<String, List<JSONObject>> deviceListCache = new ConcurrentHashMap<>();
            Map<String, List<JSONObject>> osListCache = new ConcurrentHashMap<>();

            for (int rowIndex = startIndex; rowIndex < rows.size(); rowIndex++) {
                BulkDeviceRow row = rows.get(rowIndex);
                checkpointRows.add(row);
                Integer registeredDeviceId = registeredRows.get(row.getRowNo());
                // An already-registered row is not registered again, but it still belongs to the
                // checkpoint unit.
                if (registeredDeviceId != null) {
                    row.clearErrors();
                } else if (!row.hasError()) {
                    // The group ID is set during validation; a row reaching this point without one
                    // fails as group-not-found.
                    if (row.getGroupId() == null) {
                        row.addError(messageSource.getMessage("lsc.title.group_name"), messageSource.getMessage("lsc.device.group_name_not_found"));
                    } else {
                        DeviceMgmtVO deviceMgmtVO = bulkDeviceRegistMgmtService.toDeviceMgmtVO(row);
                        DeviceSkipMgmtVO deviceSkipMgmtVO = BulkDeviceRegistMgmtService.toDeviceSkipMgmtVO(row);
                        batchRows.add(row);
                        batchVOs.add(deviceMgmtVO);
                        batchdeviceSkipMgmtVOs.add(deviceSkipMgmtVO);
                        if (!autoDeviceSetSkip) {
                            // Auto-judgement fills in this row's VO on a pool thread; the unit
                            // waits for it before the VO is written.
                            batchFutures.add(snmpExecutor.submit(() -> {
                                deviceAutoJudge.autoJudgeDevice(deviceMgmtVO, isAuthenticated, cachedMakerList, deviceListCache, osListCache);
                                return null;
                            }));
                        }
                    }
                }

                // commitUnit件ごと、または最終行でDB登録
                if (checkpointRows.size() >= commitUnit || rowIndex == rows.size() - 1) {
                    // All auto-judgements of the unit must finish before its VOs are written; a
                    // failed judgement is only logged, and its VO is registered as it is.
                    waitForFutures(batchFutures);
                    if (!batchVOs.isEmpty()) {
                        // The rows are passed along with the VOs, so the service can mark errors
                        // on them; only rows still without errors after a successful batch are
                        // counted as confirmed.
                        boolean isBatchRegistered = bulkDeviceRegistMgmtService.registDeviceList(batchVOs, batchdeviceSkipMgmtVOs, batchRows, jobId);
                        if (isBatchRegistered) {
                            for (BulkDeviceRow registeredRow : batchRows) {
                                if (!registeredRow.hasError()) {
                                    confirmedRegisteredRowNos.add(registeredRow.getRowNo());
                                }
                            }
                        }
                    }
                    
                    // If the save below fails, pendingCheckpointErrors is not cleared, so these
                    // errors are sent again with the next save.
                    for (BulkDeviceRow checkpointRow : checkpointRows) {
                        if (checkpointRow.hasError()) {
                            pendingCheckpointErrors.put(checkpointRow.getRowNo(), checkpointRow.getErrorText());
                        } else {
                            checkpointRow.setRawTokens(null);
                        }
                    }
                    // Progress only advances past the requested resume point. With
                    // registerResumeFrom 300, a commit ending at row 250 leaves progress
                    // unchanged.
                    if (rowIndex + 1 > registerResumeFrom) {
                        job.setProgress(rowIndex + 1);
                    }
                    // A failed checkpoint save is logged and does not stop registration.
                    try {
                        saveCheckCheckpoint(jobId, job.toSummary(), pendingCheckpointErrors);
                        pendingCheckpointErrors.clear();
                    } catch (Exception checkpointException) {
                        logger.error("登録結果のチェックポイント保存に失敗しました: jobId={}, progress={}", jobId, rowIndex + 1, checkpointException);
                    }
                    // Marks the end of the last committed unit; after an exception, rows from here
                    // on count as unprocessed.
                    processedUntil = rowIndex + 1;
                    checkpointRows.clear();
                    batchRows.clear();
                    batchVOs.clear();
                    batchdeviceSkipMgmtVOs.clear();
                    batchFutures.clear();
                }
            }
            
            // The available-device cache is reloaded once, after every unit has been written.
            DeviceCache.getInstance().loadAvailDevices();
        } catch (Exception registrationException) {
            // Progress is moved to the last committed unit. The confirmed set is refreshed from
            // the database, since a batch may have been written before the failure. Unconfirmed
            // rows from processedUntil on are then marked with the unexpected-failure message.
            logger.error(registrationException.getMessage(), registrationException);
            unexpectedError = true;
            if (processedUntil > registerResumeFrom) {
                job.setProgress(processedUntil);
            }
            try {
                Map<Integer, Integer> successfulRowsAfterError = bulkMgmtService.getSuccessfulRows(jobId);
                confirmedRegisteredRowNos.addAll(bulkDeviceRegistMgmtService.getExistingRegisteredRows(successfulRowsAfterError).keySet());
            } catch (Exception refreshException) {
                logger.warn("登録済み行の再確認に失敗しました: jobId={}", jobId, refreshException);
            }
            BulkDeviceRegistMgmtService.markUnprocessedRowsAsUnexpectedError(rows, processedUntil, confirmedRegisteredRowNos, messageSource.getMessage("lsc.bulk.device.regist.unexpected.fail"));
        } finally {
            // 異常終了時は実行中の自動判定を中断する
            if (unexpectedError) {
                // On failure, pending judgements are interrupted and the pool is stopped at once;
                // on success every future has already been awaited, so a plain shutdown is enough.
                for (Future<?> future : batchFutures) {
                    future.cancel(true);
                }
                snmpExecutor.shutdownNow();
            } else {
                snmpExecutor.shutdown();
            }
        }

        List<BulkDeviceRow> failed = new ArrayList<>();
        // Failed rows include restored errors from before the start index as well as rows from
        // this run.
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            BulkDeviceRow row = rows.get(rowIndex);
            if (row.hasError()) {
                failed.add(row);
            }
        }
        // Success is total minus failed, so error-free rows from before the start index count as
        // successes.
        logger.info("[CSV-BULK] executor={}, file={}, total={}, success={}, failed={}, date={}", executor, csvFile.getName(), rows.size(), rows.size() - failed.size(), failed.size(), DateUtil.getCurrentDate("yyyyMMddHHmmss"));
        Map<String, Object> result = new HashMap<>();
        result.put("total", rows.size());
        result.put("ngCount", failed.size());
        result.put("unexpectedError", unexpectedError);
        result.put("failedFileName", failed.isEmpty() ? null : BulkDeviceCsv.writeResultCsv(failed, BulkDeviceCsv.buildResultFileName(originalFileName, jobId, "failed"), locale));
        return result;
    }

    /**
     * Waits on each future in order. An interrupt restores the thread's flag and stops waiting on
     * the rest, while a failed or cancelled task is logged and the next one is awaited.
     */
    private static void waitForFutures(List<Future<?>> futures) {
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                logger.warn("SNMP自動判定の待機が中断されました。", e);
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException | CancellationException e) {
                logger.warn("SNMP自動判定に失敗しました。", e);
            }
        }
    }

    /**
     * 登録された装置を削除する
     * @param deviceIds 登録された装置ID
     * @return 削除された件数
     */
    public int removeDevices(List<Integer> deviceIds) {
        return bulkDeviceRegistMgmtService.removeDevices(deviceIds);
    }

    /**
     * 現在のJOBの進捗を履歴に保存する
     * @param jobId JOB ID
     * @param snapshot 現在のJOB状態
     * @throws Exception DBアクセス等のエラー
     */
    public void saveProgress(String jobId, Map<String, Object> snapshot) throws Exception {
        // Inserts a history row when none with a job ID exists for this job, otherwise updates it.
        DeviceBulkRegistVO param = buildHistoryVO(jobId, snapshot);
        DeviceBulkRegistVO vo = bulkMgmtService.selectDeviceBulkRegistHistoryByJobId(jobId);
        if (vo == null || StringUtils.isBlank(vo.getJobId())) {
            bulkMgmtService.insertDeviceBulkRegistHistory(param);
        } else {
            bulkMgmtService.updateDeviceBulkRegistHistory(param);
        }
    }

    private void saveCheckCheckpoint(String jobId, Map<String, Object> snapshot, Map<Integer, String> errors) throws Exception {
        // The history summary and the per-row errors are saved together in one service call.
        bulkMgmtService.saveDeviceBulkCheckCheckpoint(buildHistoryVO(jobId, snapshot), errors);
    }

    /**
     * The snapshot must hold executor, status, registrationProgress, checkProgress, fileName and
     * execFileName; a missing key throws NullPointerException at toString, and a non-numeric
     * progress throws NumberFormatException. A null failedFileName is stored as an empty string.
     */
    private static DeviceBulkRegistVO buildHistoryVO(String jobId, Map<String, Object> snapshot) {
        DeviceBulkRegistVO param = new DeviceBulkRegistVO();
        param.setJobId(jobId);
        param.setExecutor(snapshot.get("executor").toString());
        param.setStatus(snapshot.get("status").toString());
        param.setProgress(Long.parseLong(snapshot.get("registrationProgress").toString()));
        param.setCheckProgress(Long.parseLong(snapshot.get("checkProgress").toString()));
        param.setOriginalFileName(snapshot.get("fileName").toString());
        param.setExecFileName(snapshot.get("execFileName").toString());
        param.setFailedFileName(Objects.toString(snapshot.get("failedFileName"), ""));
        return param;
    }

    /**
     * メール通知がライセンスおよび設定で有効かどうかを返す
     * @return メール通知機能が有効な場合は true
     */
    public boolean isMailAlertEnabled() {
        // A missing or empty setting counts as "0"; mail alerts are enabled only when the setting
        // is "1" and the license also allows them.
        String mailAlertOpt = StringUtils.defaultIfEmpty(environmentMgmtService.getValue("mail_alert_opt"), "0");
        if ("1".equals(mailAlertOpt) && LicenseLoader.isMailAlertEnabled()) {
            return true;
        }
        return false;
    }
}
