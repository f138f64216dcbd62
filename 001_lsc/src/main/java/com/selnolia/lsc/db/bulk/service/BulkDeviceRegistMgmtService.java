/*
 * Registers bulk-import device rows through the inherited s_memoryMapClient and also supports
 * removing and resuming. registDeviceList runs every row through registerDeviceRow inside one
 * transaction, with one savepoint per row, so a failing row is undone alone while the others stay.
 * It then stores the row-number-to-device-ID map for the job, commits, starts a sync, and hands
 * the registered devices to a shared daemon thread pool that traceroutes them one after another.
 * The three lists passed in are index-aligned, and toDeviceMgmtVO and toDeviceSkipMgmtVO build two
 * of them from the rows. The static helpers at the end let a caller find the restart point of an
 * interrupted job and mark leftover rows as failed.
 */
package com.selnolia.lsc.db.bulk.service;

import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.bulk.vo.BulkDeviceRow;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.db.log.service.TraceLogMgmtService;
import com.selnolia.lsc.db.timezone.service.TimezoneMgmtService;
import com.selnolia.lsc.db.timezone.vo.TimezoneMgmtVO;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceRouteRunner;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * デバイス登録に伴うSQL AccessService
 */
public final class BulkDeviceRegistMgmtService extends SqliteMemoryDatabase {

    private static final GlobalMessageSourceAccessor msg =
            GlobalMessageSourceAccessor.instance();
    private static final Logger logger =
            LogManager.getLogger(BulkDeviceRegistMgmtService.class);

    private final GroupDeviceMgmtService groupDeviceMgmtService =
            new GroupDeviceMgmtService();
    private final BulkMgmtService bulkMgmtService =
            new BulkMgmtService();
    private final EnvironmentMgmtService envMgmtService =
            new EnvironmentMgmtService();

    /**
     * Static, so one instance serves every service object and the static VO builders.
     */
    private static final TimezoneMgmtService timezoneMgmtService =
            new TimezoneMgmtService();

    /** Bulk登録後の経路取得を実行するDaemonスレッド数 */
    private static final int TRACE_THREAD_POOL_SIZE = Math.max(1,
            ApplicationConfigUtil.getIntValue("csv_bulk_trace_threads", 10));
    /**
     * The queue works with DiscardPolicy: with the default 10 threads busy and 100 tasks already
     * waiting, the next submitted trace batch is dropped silently and never runs.
     */
    private static final int TRACE_QUEUE_SIZE = Math.max(1,
            ApplicationConfigUtil.getIntValue("csv_bulk_trace_queue_size", 100));
    /**
     * allowCoreThreadTimeOut makes this apply to core threads too, so an idle pool shrinks to zero
     * threads after 60 seconds.
     */
    private static final long TRACE_THREAD_KEEP_ALIVE_SECONDS = 60L;
    /**
     * Numbers the worker threads, giving names such as bulk-trace-1 and bulk-trace-2.
     */
    private static final AtomicInteger TRACE_THREAD_SEQUENCE = new AtomicInteger();
    /**
     * Built once when the class loads and shared by every instance.
     */
    private static final ThreadPoolExecutor TRACE_EXECUTOR = createTraceExecutor();

    private static ThreadPoolExecutor createTraceExecutor() {
        final ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable,
                        new StringBuilder("bulk-trace-")
                                .append(TRACE_THREAD_SEQUENCE.incrementAndGet()).toString());
                // Daemon threads do not keep the JVM alive, so unfinished traces are abandoned at
                // exit.
                thread.setDaemon(true);
                return thread;
            }
        };
        // The core and maximum sizes are equal, so the pool never grows past the configured count
        // and extra work waits only in the bounded queue.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                TRACE_THREAD_POOL_SIZE, TRACE_THREAD_POOL_SIZE,
                TRACE_THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(TRACE_QUEUE_SIZE), threadFactory,
                // キュー上限を超えた取得要求は破棄する。
                new ThreadPoolExecutor.DiscardPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** 未処理の経路取得を待たず、実行中もキャンセルして終了する。 */
    public static void shutdownTraceExecutor() {
        // Interrupts the running trace tasks, which stop at their next per-device check. After
        // shutdown, execute hands new batches to DiscardPolicy, which drops them.
        TRACE_EXECUTOR.shutdownNow();
    }

    /**
     * デバイス一覧を登録する
     * @param deviceRegistList
     * @param deviceSkipMgmtList
     * @param registerTargetRows
     * @param jobId
     * @return 登録結果
     */
    public boolean registDeviceList(List<DeviceMgmtVO> deviceRegistList,
            List<DeviceSkipMgmtVO> deviceSkipMgmtList, List<BulkDeviceRow> registerTargetRows, String jobId) {
        // デバイス登録を実行する
        boolean status = false;
        // Maps a BulkDeviceRow row number to the new device ID, and only for rows that were
        // registered.
        Map<Integer, Integer> registeredDevices = new HashMap<>();
        List<DeviceMgmtVO> successfulDeviceRegistList = new ArrayList<>();

        try (SqlSession session = s_memoryMapClient.getSqlSession(false)) {
            try {
                final Connection connection = session.getConnection();
                // The size of deviceRegistList drives the loop, so the skip list and the row list
                // must be at least as long and in the same order.
                for (int i = 0; i < deviceRegistList.size(); i++) {
                    final DeviceMgmtVO vo = deviceRegistList.get(i);
                    final DeviceSkipMgmtVO skipSetting = deviceSkipMgmtList.get(i);
                    final BulkDeviceRow row = registerTargetRows.get(i);
                    // 重複判定やINSERT失敗も行エラーとして扱い、他行は独立して登録を継続する。
                    final Integer deviceId = registerDeviceRow(
                            vo, skipSetting, row, session, connection);
                    // A null result means the row was a duplicate or was rolled back to its
                    // savepoint, and registerDeviceRow has already recorded the row error.
                    if (deviceId != null) {
                        registeredDevices.put(row.getRowNo(), deviceId);
                        successfulDeviceRegistList.add(vo);
                    }
                }
                // ジョブ詳細に登録済みデバイスIDを保存する。
                bulkMgmtService.insertDeviceBulkRegistDevices(jobId, registeredDevices);
                session.commit();
                status = true;
            } catch (Exception e) {
                session.rollback();
                // Rethrown so the outer catch logs it and marks the rows; the try-with-resources
                // closes the session first.
                throw e;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // 途中の行内SQLで失敗した場合でも、その行は未確定のため失敗として扱う。
            for (int i = 0; i < registerTargetRows.size(); i++) {
                final BulkDeviceRow row = registerTargetRows.get(i);
                if (!row.hasError()) {
                    row.addError("",
                            msg.getMessage("lsc.bulk.device.regist.db.session.fail"));
                }
            }
            // status is still false here, so callers see the failure.
            return status;
        }
        // 同期処理を開始する
        SyncManager.startSync();

        // 登録されたデバイスの経路取得をバックグラウンドで直列実行する
        if (status) {
            // A separate copy, so the background task never shares the list with this method.
            final List<DeviceMgmtVO> traceTargets =
                    new ArrayList<DeviceMgmtVO>(successfulDeviceRegistList);
            // The whole batch is one task running in one worker thread; if the pool is saturated
            // or shut down, no device in the batch is traced.
            TRACE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    for (DeviceMgmtVO vo : traceTargets) {
                        // 停止実行を受けたら残りの取得を遅延させず終了する。
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        try {
                            // A failure for one device is logged with its ID, and the loop goes on
                            // with the next device.
                            executeDeviceTrace(vo);
                        } catch (Exception e) {
                            logger.error("{}: deviceId={}",
                                    msg.getMessage("lsc.bulk.device.process.fail"), vo.getDeviceId(), e);
                        }
                    }
                }
            });
        }
        // Returns true once the commit succeeds, even when no row was registered.
        return true;
    }

    /**
     * Returns the new device ID, or null after recording an error on the row. It throws only when
     * rolling back to the savepoint fails, which makes registDeviceList roll back the whole batch.
     */
    private static Integer registerDeviceRow(DeviceMgmtVO device, DeviceSkipMgmtVO skipSetting,
            BulkDeviceRow row, SqlSession session, Connection connection) throws SQLException {
        final Savepoint rowSavepoint = connection.setSavepoint();
        try {
            final int deviceId = bulkRegisterDevice(device, session);
            // The -1 result is reported to the user as a duplicate device name.
            if (deviceId == -1) {
                connection.releaseSavepoint(rowSavepoint);
                row.addError(msg.getMessage("lsc.title.device_name"),
                        msg.getMessage("lsc.device.device.duplicated"));
                return null;
            }
            // The skip setting gets the ID of the device just inserted, so its row is written for
            // that device.
            skipSetting.setDeviceId(deviceId);
            bulkInsertDeviceAlertSkip(skipSetting, session);
            connection.releaseSavepoint(rowSavepoint);
            return deviceId;
        } catch (Exception e) {
            try {
                // 失敗した行だけをロールバックし、先に成立した行はそのまま登録結果に残す。
                connection.rollback(rowSavepoint);
                connection.releaseSavepoint(rowSavepoint);
                // Clears the MyBatis session cache, so cached query results taken before the
                // rollback are not reused for later rows.
                session.clearCache();
            } catch (SQLException rollbackException) {
                e.addSuppressed(rollbackException);
                // Wrapping into SQLException keeps the original failure and the rollback failure
                // together for the caller's log.
                throw new SQLException(msg.getMessage("lsc.bulk.device.process.fail"), e);
            }
            // Clears the ID that bulkRegisterDevice set before the rollback, so the VO no longer
            // carries an ID that was undone.
            device.setDeviceId(null);
            row.addError("", msg.getMessage("lsc.bulk.device.regist.fail"));
            logger.error("{}: row={}",
                    msg.getMessage("lsc.bulk.device.process.fail"), row.getRowNo(), e);
            return null;
        }
    }

    /**
     * 登録済みデバイスを削除する
     */
    public int removeDevices(List<Integer> deviceIds) {
        // A null or empty list counts as success: 0 means success and 1 means failure.
        if (deviceIds == null || deviceIds.isEmpty()) {
            return 0;
        }

        // All removals in this call get the same modification timestamp.
        final String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

        try (final SqlSession session = s_memoryMapClient.getSqlSession(false)) {
            try {
                for (final Integer deviceId : deviceIds) {
                    // Null IDs are skipped without affecting the other removals.
                    if (deviceId == null) {
                        continue;
                    }

                    final Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("groupId", null);
                    paramMap.put("deviceId", deviceId);
                    paramMap.put("modDate", modDate);
                    // Each device is removed together with its alert-skip setting, and the single
                    // commit below applies every removal or none.
                    session.update("grpdev.sql.removeDevice", paramMap);
                    session.update("grpdev.sql.removeDeviceAlertSkip", paramMap);
                }
                session.commit();
                return 0;
            } catch (Exception e) {
                session.rollback();
                throw e;
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, and the caller sees only the return value
            // 1.
            logger.error(e.getMessage(), e);
        }
        return 1;
    }

    /**
     * デバイス登録完了後に経路取得を実行する
     * @param vo デバイスVO（登録完了済み）
     */
    private void executeDeviceTrace(DeviceMgmtVO vo) {

        // デバイスIPをDNSルックアップ対象に登録する
        DnsLookupCache.getInstance().addDomain(vo.getDeviceIp());

        //Traceroute用パラメータ(設定値)
        final int maxHop = this.envMgmtService.getInteger("trace_count", 30);
        final int timeoutSec = this.envMgmtService.getInteger("trace_timeout", 3);

        TraceRouteRunner tracer = new TraceRouteRunner();
        String log = tracer.traceRoute(vo.getDeviceIp(), maxHop, timeoutSec);

        //経路取得ログ登録
        TraceLogMgmtService traceLogMgmtService = new TraceLogMgmtService();
        // The text log returned by the traceroute is stored against the device.
        traceLogMgmtService.insertDeviceTraceLog(vo, log);
    }

    /**
     * BulkデバイスVOから登録用DeviceMgmtVOを生成する
     *
     * @param vo BulkデバイスVO
     * @return 登録用のDeviceMgmtVO
     */
    public DeviceMgmtVO toDeviceMgmtVO(BulkDeviceRow vo) {
        final DeviceMgmtVO returnVo = new DeviceMgmtVO();
        returnVo.setGroupId(vo.getGroupId());
        returnVo.setDeviceId(null);
        returnVo.setDeviceName(vo.getDeviceName());
        returnVo.setDeviceIp(vo.getDeviceIp());
        // The device type takes the icon value from the row.
        returnVo.setDeviceType(vo.getIcon());
        returnVo.setPing("1");
        returnVo.setIcon(vo.getIcon());
        returnVo.setCommunity(vo.getCommunity());
        // A blank version is not set, so the DeviceMgmtVO keeps its own default.
        if (StringUtils.isNotBlank(vo.getSnmpVersion())) {
            returnVo.setSnmpVersion(vo.getSnmpVersion());
        }
        returnVo.setSnmpUserId(vo.getSnmpUserid());
        if (StringUtils.isNotBlank(vo.getSnmpLevel())) {
            returnVo.setSnmpSecurityLevel(vo.getSnmpLevel());
        }
        // defaultIfEmpty replaces only null or "", so a whitespace-only protocol is kept as it is,
        // unlike the defaultIfBlank fields below.
        returnVo.setSnmpAuthProtocol(StringUtils.defaultIfEmpty(vo.getSnmpAuthProtocol(), "0"));
        returnVo.setSnmpAuthPassword(vo.getSnmpAuthPassword());
        returnVo.setSnmpPrivProtocol(StringUtils.defaultIfEmpty(vo.getSnmpPrivProtocol(), "0"));
        returnVo.setSnmpPrivPassword(vo.getSnmpPrivPassword());
        returnVo.setSnmpContextname(vo.getSnmpContextname());
        returnVo.setSnmpEngineid(vo.getSnmpEngineid());
        if (StringUtils.isNotBlank(vo.getCollLogKeepDay())) {
            // NumberUtils.toInt returns 0 for unparsable text, so "abc" becomes a keep period of
            // 0.
            returnVo.setCollLogKeepDay(NumberUtils.toInt(vo.getCollLogKeepDay()));
        }
        returnVo.setCollLogKeepUnit(StringUtils.defaultIfBlank(vo.getCollLogKeepUnit(), "D"));
        returnVo.setCollLogKeepCond(vo.getCollLogKeepCond());
        returnVo.setMonitorInterval(StringUtils.defaultIfBlank(vo.getMonitorInterval(), "180"));

        // タイムゾーン一覧の先頭を設定する
        final List<TimezoneMgmtVO> timezoneList = timezoneMgmtService.selectTimezoneList();
        // Throws IndexOutOfBoundsException if the timezone list is empty.
        final String timezoneName = timezoneList.get(0).getTimezoneName();
        returnVo.setTimezone(timezoneName);

        // Falls back to 10 days when the setting is absent.
        final int watchLogKeepDay = this.envMgmtService.getInteger("watch_log_keep_days", 10);
        returnVo.setWatchLogKeepDay(watchLogKeepDay);
        returnVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

        return returnVo;
    }

    /**
     * BulkデバイスVOから登録用DeviceSkipMgmtVOを生成する
     *
     * @param vo BulkデバイスVO
     * @return 登録用のDeviceSkipMgmtVO
     */
    public static DeviceSkipMgmtVO toDeviceSkipMgmtVO(BulkDeviceRow vo) {
        // Static, so it can be used without an instance.
        DeviceSkipMgmtVO returnVo = new DeviceSkipMgmtVO();
        returnVo.setDeviceId(null);
        returnVo.setSkipTimeStart(StringUtils.defaultIfEmpty(vo.getAlertSkipPeriodStart(), "00:00"));
        returnVo.setSkipTimeEnd(StringUtils.defaultIfEmpty(vo.getAlertSkipPeriodEnd(), "00:00"));
        // A missing type becomes 1, while a non-numeric value such as "x" becomes 0 through
        // NumberUtils.toInt.
        returnVo.setSkipType(NumberUtils.toInt(StringUtils.defaultIfEmpty(vo.getAlertSkipPeriodType(), "1")));
        returnVo.setSkipDay(StringUtils.defaultIfEmpty(vo.getAlertSkipPeriodDate(), ""));
        returnVo.setSkipDow(StringUtils.defaultIfEmpty(vo.getAlertSkipPeriodDow(), ""));
        returnVo.setSkipWeek(StringUtils.defaultIfEmpty(vo.getAlertSkipPeriodWeek(), ""));
        returnVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        // Separate clock reads, so modDate and regDate can differ by a second if a second boundary
        // falls between them.
        returnVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        returnVo.setEnableFlg(StringUtils.defaultIfEmpty(vo.getAlertSkipPeriodSetting(), "0"));
        return returnVo;
    }


    /**
     * デバイスを登録する
     *
     * @param vo 登録するデバイス情報
     * @param session SQLセッション
     * @return 登録したデバイスID（-1：重複または登録失敗）
     */
    private static int bulkRegisterDevice(DeviceMgmtVO vo, SqlSession session) throws Exception {
        // 重複チェック
        final Map<String, Object> paramMap = new HashMap<>();
        // A null deviceId with a device name makes the lookup match on name, and any existing
        // match counts as a duplicate.
        paramMap.put("deviceId", null);
        paramMap.put("deviceName", vo.getDeviceName());
        DeviceMgmtVO checkVO = session.selectOne("grpdev.sql.selectDeviceCommon", paramMap);
        if (checkVO != null) {
            return -1;
        }

        // デバイス登録
        int retVal = bulkInsertDevice(vo, session);
        if (retVal < 0) {
            return retVal;
        }
        vo.setDeviceId(retVal);

        // OrderNo更新
        final Integer selectOrderNo =
                session.selectOne("grpdev.sql.selectDeviceOrderNo", Integer.valueOf(retVal));
        // With no order number found, the order number is 0.
        vo.setOrderNo(selectOrderNo != null ? selectOrderNo : 0);
        return retVal;
    }

    /*
     * SQLマッピングファイルを直接呼び出す
     */
    private static int bulkInsertDevice(DeviceMgmtVO vo, SqlSession session) {
        // 追加：デバイス
        final String statement = "grpdev.sql.insertDevice";
        session.insert(statement, vo);
        final Integer insertedDeviceId =
                session.selectOne("grpdev.sql.selectLastInsertedDeviceId");
        return insertedDeviceId != null ? insertedDeviceId : -1;
    }

    private static void bulkInsertDeviceAlertSkip(DeviceSkipMgmtVO param, SqlSession session) {
        final String statement = "grpdev.sql.insertDeviceAlertSkip";
        session.insert(statement, param);
    }

    /** 成功行のうち、紐付くデバイスが現存する行だけを返す。 */
    public Map<Integer, Integer> getExistingRegisteredRows(Map<Integer, Integer> successfulRows) {
        final Map<Integer, Integer> registeredRows = new HashMap<>();
        for (Map.Entry<Integer, Integer> successfulRow : successfulRows.entrySet()) {
            final Integer deviceId = successfulRow.getValue();
            if (deviceId != null && groupDeviceMgmtService.selectDevice(deviceId) != null) {
                registeredRows.put(successfulRow.getKey(), deviceId);
            }
        }
        return registeredRows;
    }

    /** 成功記録があるのにデバイスが存在しない行まで再開位置を戻す。 */
    public static int adjustResumeIndexForMissingDevices(int requestedStartIndex,
            List<BulkDeviceRow> rows, Map<Integer, Integer> successfulRows,
            Map<Integer, Integer> registeredRows) {
        // If the same row number appears twice, the later index wins.
        final Map<Integer, Integer> indexByRowNo = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            indexByRowNo.put(rows.get(i).getRowNo(), i);
        }

        int adjustedStartIndex = requestedStartIndex;
        int missingDeviceCount = 0;
        // For example, rows numbered 5, 6 and 7 sit at indices 0 to 2 and the request is 3; if row
        // 6 is in successfulRows but not in registeredRows, the result is 1. The result is never
        // larger than requestedStartIndex.
        for (Integer rowNo : successfulRows.keySet()) {
            if (registeredRows.containsKey(rowNo)) {
                continue;
            }
            final Integer rowIndex = indexByRowNo.get(rowNo);
            // Row numbers that are not in rows cannot move the restart point and are ignored.
            if (rowIndex == null) {
                continue;
            }
            adjustedStartIndex = Math.min(adjustedStartIndex, rowIndex);
            missingDeviceCount++;
        }

        if (missingDeviceCount > 0) {
            logger.warn("登録詳細に対応するデバイスが存在しないため再開位置を補正します: "
                    + "requestedStartIndex={}, adjustedStartIndex={}, missingDeviceCount={}",
                    requestedStartIndex, adjustedStartIndex, missingDeviceCount);
        }
        return adjustedStartIndex;
    }

    /** 未処理行のうち、エラーがなく登録も確定していない行を失敗とする。 */
    public static void markUnprocessedRowsAsUnexpectedError(List<BulkDeviceRow> rows,
            int processedUntil, Set<Integer> confirmedRegisteredRowNos, String unexpectedErrorMessage) {
        // Rows before processedUntil are not touched; a processedUntil at or past the end of the
        // list changes nothing.
        for (int rowIndex = processedUntil; rowIndex < rows.size(); rowIndex++) {
            final BulkDeviceRow row = rows.get(rowIndex);
            // Rows that already carry an error, or whose registration is confirmed, keep their
            // state, so no row gets a second error here.
            if (!row.hasError() && !confirmedRegisteredRowNos.contains(row.getRowNo())) {
                row.addError("", unexpectedErrorMessage);
            }
        }
    }
}
