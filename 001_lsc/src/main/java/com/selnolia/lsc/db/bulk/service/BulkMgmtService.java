/*
 * Stores bulk device registration jobs and their per-row results in a SQLite file under the
 * application home directory, using MyBatis sessions from one shared SqlMapClient that is built on
 * first use. The first construction runs the schema script from the web application's
 * WEB-INF/config/bulk.sql under a class-wide lock and flag, so later instances skip it. Job
 * history rows are inserted, updated and read through sessions opened with autoCommit true.
 * Batches of detail rows, either successful devices or check errors keyed by spreadsheet row, are
 * upserted in one session opened with autoCommit false and committed together. The readers rebuild
 * row-to-device and row-to-error maps from those stored details.
 */
package com.selnolia.lsc.db.bulk.service;

import com.selnolia.lsc.db.bulk.sqlmapper.BulkMapper;
import com.selnolia.lsc.db.bulk.vo.DeviceBulkRegistDetailVO;
import com.selnolia.lsc.db.bulk.vo.DeviceBulkRegistVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BulkMgmtService {

    /**
     * These status strings are written into detail rows and also used as query filters and equals
     * checks on read-back, so the stored value must match exactly.
     */
    private static final String DETAIL_STATUS_SUCCESS = "SUCCESS";
    private static final String DETAIL_STATUS_ERROR = "ERROR";

    // logger
    protected static final Logger logger = LogManager.getLogger(BulkMgmtService.class);

    // initialize sqlite db connection url
    protected final String DB_PATH = new StringBuilder(String.valueOf(ApplicationConfigUtil.getHomeDirectory())).append("/etc/db/bulk.data").toString();
    /**
     * For example, a home directory of /opt/lsc gives jdbc:sqlite:/opt/lsc/etc/db/bulk.data;
     * String.valueOf turns a null home into the text "null".
     */
    protected final String JDBC_URL = new StringBuilder("jdbc:sqlite:").append(DB_PATH).toString();

    // initialize mybatis resource
    protected final String mybatisResource = "com/selnolia/lsc/db/bulk/sqlmap/config.xml";

    // initialize boolean type static variable
    private static boolean init = false;

    // initialize mybatis sql map client
    private static volatile SqlMapClient s_sqlMapClient = null;

    /**
     * Constructor
     */
    public BulkMgmtService() {
        // initialize sqlite db from WEB-INF/config/bulk.sql
        initialize();
    }

    /**
     * 데이터베이스 초기화. <br>
     * WEB-INF/config/bulk.sql 에 정의된 쿼리를 수행하여 테이블을 초기화한다.
     */
    private void initialize() {
        // init 변수가 false 이면 bulk.sql 에 적힌 내용을 수행
        // 실제 수행중에는 init가 true이므로 해당 블럭을 진행하지 않음
        synchronized (BulkMgmtService.class) {
            // init becomes true only when initTables returns without throwing, so a failed script
            // run is retried by the next constructor; a skipped run (no servlet context) still
            // sets it.
            if (!init) {
                try (SqlSession session = getSession()) {

                    // The script runs on the session's own JDBC connection, so it targets the same
                    // SQLite file as every later query.
                    initTables(session.getConnection());

                    init = true;
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * sql script 파일을 파라미터로 받아서 해당 쿼리를 실행
     *
     * @param conn db connection
     */
    private void initTables(Connection conn) {
        // When no servlet context is available, nothing is executed and the caller still treats
        // initialization as done.
        ServletContext ctx = ApplicationUtil.getServletContext();

        if (ctx != null) {
            String sqlFile = null;
            String template = "/WEB-INF/config/bulk.sql";
            String repoPath = ctx.getRealPath("/");

            // The template is appended to the real path of the web root, e.g. /srv/app plus the
            // template gives /srv/app/WEB-INF/config/bulk.sql.
            sqlFile = new StringBuilder(String.valueOf(repoPath)).append(template).toString();
            SqlScriptRunner.runSqlFile(conn, sqlFile);
            // 여기서는 WEB-INF/config/bulk.sql 파일의 쿼리 전체를 실행
        }
    }

    /**
     * SqlSession 객체를 반환 jdbc url, mapper resource 정보 포함
     *
     * @return SqlSession 객체
     * @throws Exception Exception
     */
    private SqlSession getSession() throws Exception {
        return getSession(true);
    }

    /**
     * SqlSession 객체를 반환
     *
     * @param autoCommit autoCommit 설정
     * @return SqlSession 객체
     * @throws Exception Exception
     */
    private SqlSession getSession(boolean autoCommit) throws Exception {
        // The constructor reaches this first through initialize, which holds the class lock, so
        // the client is normally created there and reused by every later call.
        if (s_sqlMapClient == null) {
            Properties properties = new Properties();
            properties.put("jdbc.url", JDBC_URL); // 전역변수 JDBC_URL 정보 삽입
            s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
        }
        // Passing true lets single-statement methods persist without an explicit commit.
        return s_sqlMapClient.getSqlSession(autoCommit);
    }

    /**
     * Exceptions propagate to the caller, unlike the list and running-job readers, which log and
     * return defaults.
     */
    public void insertDeviceBulkRegistHistory(DeviceBulkRegistVO param) throws Exception {
        try (SqlSession session = getSession()) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);
            mapper.insertDeviceBulkRegistHistory(param);
        }
    }

    public void updateDeviceBulkRegistHistory(DeviceBulkRegistVO param) throws Exception {
        try (SqlSession session = getSession()) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);
            mapper.updateDeviceBulkRegistHistory(param);
        }
    }

    /**
     * On any failure the error is logged and the empty list created above is returned instead of
     * throwing.
     */
    public List<DeviceBulkRegistVO> selectDeviceBulkRegistHistoryList() {
        List<DeviceBulkRegistVO> historyList = new ArrayList<>();
        try (SqlSession session = getSession()) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);
            historyList = mapper.selectDeviceBulkRegistHistoryList();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return historyList;
    }

    /**
     * get DeviceBulkRegist history object by jobId
     * @param jobId
     * @return
     * @throws Exception
     */
    public DeviceBulkRegistVO selectDeviceBulkRegistHistoryByJobId(String jobId) throws Exception {
        try (SqlSession session = getSession()) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);

            return mapper.selectDeviceBulkRegistHistoryByJobId(jobId);
        }
    }

    /**
     * On failure a new empty DeviceBulkRegistVO is returned; on success the result is whatever the
     * mapper returns for the latest running-or-checking history.
     */
    public DeviceBulkRegistVO selectRunningDeviceBulkRegistHistory() {
        DeviceBulkRegistVO vo = new DeviceBulkRegistVO();
        try (SqlSession session = getSession()) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);

            vo = mapper.selectRunningOrCheckingLatestDeviceBulkRegistHistory();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return vo;
    }

    public void insertDeviceBulkRegistDevices(String jobId, Map<Integer, Integer> registeredDevices) throws Exception {
        // A null or empty map returns before any session is opened, so no commit happens.
        if (registeredDevices == null || registeredDevices.isEmpty()) {
            return;
        }

        // autoCommit false makes every upsert land in one commit; if an upsert throws, the commit
        // is skipped and the session closes without it.
        try (SqlSession session = getSession(false)) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);

            for (Map.Entry<Integer, Integer> registeredDevice : registeredDevices.entrySet()) {
                // The key is the row number and the value the device id, e.g. {5=1021} stores row
                // 5 as SUCCESS with device 1021 and no error detail; a null key fails when unboxed
                // into the int rowNo.
                DeviceBulkRegistDetailVO detail = createDeviceBulkRegistDetail(
                    jobId,
                    registeredDevice.getKey(),
                    DETAIL_STATUS_SUCCESS,
                    registeredDevice.getValue(),
                    null
                );
                mapper.upsertDeviceBulkRegistDetail(detail);
            }

            session.commit();
        }
    }

    public List<Integer> getDeviceIds(String jobId) throws Exception {
        List<Integer> deviceIds = new ArrayList<>();

        // register 과정에서 정상적으로 등록된 device id 만 조회
        List<DeviceBulkRegistDetailVO> details = selectDeviceBulkRegistDetails(jobId, DETAIL_STATUS_SUCCESS);
        for (DeviceBulkRegistDetailVO detail : details) {
            // The query already filters by status; this check also drops rows whose device id is
            // null.
            if (isSuccessfulDetail(detail)) {
                deviceIds.add(detail.getDeviceId());
            }
        }
        // Ids come back in ascending order, e.g. devices from rows giving 12, 3, 7 become [3, 7,
        // 12].
        Collections.sort(deviceIds);

        return deviceIds;
    }

    public Map<Integer, Integer> getSuccessfulRows(String jobId) throws Exception {
        Map<Integer, Integer> successfulRows = new HashMap<>();

        // register 과정에서 정상적으로 등록된 엑셀 row 정보만 조회
        List<DeviceBulkRegistDetailVO> details = selectDeviceBulkRegistDetails(jobId, DETAIL_STATUS_SUCCESS);
        for (DeviceBulkRegistDetailVO detail : details) {
            if (isSuccessfulDetail(detail) && detail.getRowNo() != null) {
                // A detail without a row number cannot be keyed and is skipped; a repeated row
                // number keeps the last device seen.
                successfulRows.put(detail.getRowNo(), detail.getDeviceId());
            }
        }

        return successfulRows;
    }

    /**
     * 장비 로직 반영 체크 완료 상태와 체크 에러 정보를 detail 테이블에 저장하고 메인 history상태도 변경
     * @param history
     * @param errors
     * @throws Exception
     */
    public void saveDeviceBulkCheckCheckpoint(DeviceBulkRegistVO history, Map<Integer, String> errors) throws Exception {
        try (SqlSession session = getSession(false)) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);

            // errors must not be null; an empty map still updates the history and commits.
            for (Map.Entry<Integer, String> error : errors.entrySet()) {
                DeviceBulkRegistDetailVO detail = createDeviceBulkRegistDetail(
                    history.getJobId(),
                    error.getKey(),
                    DETAIL_STATUS_ERROR,
                    null,
                    error.getValue()
                );

                mapper.upsertDeviceBulkRegistDetail(detail);
            }
            // The history update shares the transaction with the detail upserts, so both are saved
            // by the commit below or neither is.
            mapper.updateDeviceBulkRegistHistory(history);
            session.commit();
        }
    }

    public Map<Integer, String> getDeviceBulkRegistErrors(String jobId) throws Exception {
        Map<Integer, String> errors = new HashMap<>();

        List<DeviceBulkRegistDetailVO> details = selectDeviceBulkRegistDetails(jobId, DETAIL_STATUS_ERROR);
        for (DeviceBulkRegistDetailVO detail : details) {
            // The status is checked again after the filtered query, and details without a row
            // number are skipped because the row is the map key.
            if (DETAIL_STATUS_ERROR.equals(detail.getStatus()) && detail.getRowNo() != null) {
                errors.put(detail.getRowNo(), detail.getErrorDetail());
            }
        }

        return errors;
    }

    private List<DeviceBulkRegistDetailVO> selectDeviceBulkRegistDetails(String jobId, String status) throws Exception {
        try (SqlSession session = getSession()) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);
            return mapper.selectDeviceBulkRegistDetails(jobId, status);
        }
    }

    private boolean isSuccessfulDetail(DeviceBulkRegistDetailVO detail) {
        // A SUCCESS row with a null device id does not count, so callers never receive a null id.
        return DETAIL_STATUS_SUCCESS.equals(detail.getStatus()) && detail.getDeviceId() != null;
    }

    /**
     * rowNo is a primitive int, so callers must supply a non-null row; errorDetail is null for
     * successes and deviceId null for errors.
     */
    private DeviceBulkRegistDetailVO createDeviceBulkRegistDetail(
            String jobId,
            int rowNo,
            String status,
            Integer deviceId,
            String errorDetail) {
        DeviceBulkRegistDetailVO detail = new DeviceBulkRegistDetailVO();
        detail.setJobId(jobId);
        detail.setRowNo(rowNo);
        detail.setStatus(status);
        detail.setDeviceId(deviceId);
        detail.setErrorDetail(errorDetail);
        return detail;
    }

    /**
     * Removes every detail row for the job through an auto-commit session; the history row itself
     * is not touched here.
     */
    public void deleteDeviceBulkRegistDetails(String jobId) throws Exception {
        try (SqlSession session = getSession()) {
            BulkMapper mapper = session.getMapper(BulkMapper.class);
            mapper.deleteDeviceBulkRegistDetails(jobId);
        }
    }
}
