/*
 * Keeps the last traffic sample for each collect ID and interface in a private in-memory SQLite
 * table, so the next poll can compare against it. The constructor opens the connection and creates
 * the table and index. saveRecord replaces the stored row for a pair, and findLatestRecord reads
 * it back into an InterfaceData. Interface names are lowercased on both paths, so lookups ignore
 * case. SQL failures are logged rather than thrown, and if the connection failed to open, both
 * methods skip the database entirely.
 */
package com.selnolia.lsc.monitor.func.snmp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 인터페이스별 트래픽의 레지스터 정보를 메모리에 저장한다.
 *
 */
class InterfaceRecorder {
    protected static final Logger log = LogManager.getLogger(InterfaceRecorder.class);
    /**
     * Stays null if getConnection fails; both methods check it and skip all SQL when it is null.
     */
    protected Connection connection = null;

    protected InterfaceRecorder() {
        try {
            //1. sqlite 생성( 인터페이스별 트래픽 정보를 저장한다.)
            connection = DriverManager.getConnection("jdbc:sqlite::memory:");
            //2. 테이블 생성
            String createTable = "CREATE TABLE IF NOT EXISTS IF_RECORDER ( " +
                    " COLLECT_ID INTEGER , " +
                    " IF_NAME VARCHAR(32) , " +
                    " IN_COUNTER BIGINT , " +
                    " OUT_COUNTER BIGINT , " +
                    " IN_DELTA BIGINT , " +
                    " OUT_DELTA BIGINT , " +
                    " IN_BPS DOUBLE , " +
                    " OUT_BPS DOUBLE , " +
                    " REG_TM BIGINT );";
            //3. 인덱스 생성하자
            String createIndex = "CREATE INDEX IF NOT EXISTS  IF_IDX on IF_RECORDER (COLLECT_ID ASC , REG_TM DESC);";
            //먼저 테이블을 생성하자.
            Statement stat = connection.createStatement();
            stat.execute(createTable); //테이블 생성
            // The index on COLLECT_ID plus descending REG_TM matches findLatestRecord's filter and
            // its 'order by reg_tm desc LIMIT 1'.
            stat.execute(createIndex); //인덱스 생성
            stat.close();
        } catch (Exception e) {
            // The failure is only logged; if getConnection itself failed, the object silently
            // stores and finds nothing from then on.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 인터페이스 트래픽 정보를 테이블에 저장
     * @param idata
     */
    public void saveRecord(InterfaceData idata) {
        // With no connection the sample is dropped without notice.
        if (connection != null) {
            // This deletes by COLLECT_ID and interface name. After each save the table holds one
            // row per collect ID and interface, the one just inserted. Rows of other interfaces
            // under the same ID are kept.
            String del = " DELETE from IF_RECORDER where COLLECT_ID = ? and IF_NAME = ? ";
            String sql = new StringBuilder(" INSERT INTO IF_RECORDER( ")
                    .append(" \tCOLLECT_ID , IF_NAME , ")
                    .append(" \tIN_COUNTER , OUT_COUNTER , ")
                    .append(" \tIN_DELTA   , OUT_DELTA , ")
                    .append(" \tIN_BPS     , OUT_BPS , REG_TM ) ")
                    .append(" \tvalues ( ?, ?, ?, ?, ?, ?, ?, ?, ? )").toString();
            // Lowercased because findLatestRecord also lowercases, so matching ignores case:
            // 'Eth0' is stored as 'eth0' and found by 'ETH0'. A null name throws
            // NullPointerException out of the method, since only SQLException is caught.
            String ifName = idata.getIfName().toLowerCase();

            PreparedStatement delStat = null;
            PreparedStatement stat = null;
            try {
                // 기존의 해당 보조정보를 먼저 삭제하자.
                delStat = connection.prepareStatement(del);
                // The delete must run before the insert; in the other order the freshly inserted
                // row would be deleted too.
                delStat.setObject(1, idata.getCollectId());
                delStat.setString(2, ifName);
                delStat.execute();
                stat = connection.prepareStatement(sql);
                stat.setObject(1, idata.getCollectId());
                stat.setString(2, ifName);
                stat.setObject(3, idata.getInCounter());
                stat.setObject(4, idata.getOutCounter());
                stat.setObject(5, idata.getInTrafficDelta());
                stat.setObject(6, idata.getOutTrafficDelta());
                stat.setObject(7, idata.getInTrafficBps());
                stat.setObject(8, idata.getOutTrafficBps());
                stat.setObject(9, idata.getRegTime());
                // No explicit transaction is opened here, so if the insert fails after a
                // successful delete, no row is left for the pair.
                stat.execute();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            } finally {
                // Each statement is closed in its own try, so a failure closing one still lets the
                // other close.
                if (delStat != null) {
                    try {
                        delStat.close();
                    } catch (SQLException e) {
                        log.error(e.getMessage(), e);
                    }
                    delStat = null;
                }
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (SQLException e) {
                        log.error(e.getMessage(), e);
                    }
                    stat = null;
                }
            }
        }
    }

    /**
     * 수집 ID와 인터페이스 이름을 가지고 데이터를 조회한다.
     * @param colllectId
     * @param ifName
     * @return InterfaceData
     */
    public InterfaceData findLatestRecord(Integer colllectId, String ifName, long timeLimit) {
        // Stays null unless a row is found.
        InterfaceData iInfo = null;
        // Returns before querying because setInt below would unbox the null ID and throw.
        if (colllectId == null) return null;
        if (connection != null) {
            String lowerIfName = ifName.toLowerCase();
            String sql = " select * from IF_RECORDER where  collect_id = ? and IF_NAME = ?";
            // A positive timeLimit adds an upper bound on REG_TM and a third placeholder; zero or
            // negative means no bound. Example: with the stored row at REG_TM 1000, a limit of 900
            // returns null while 0 returns the row.
            if (timeLimit > 0) {
                sql += " and reg_tm <= ?";
            }
            // 최종 레코드 정보를 추출하기 위해 설정함함
            sql += " order by reg_tm desc LIMIT 1 ";

            PreparedStatement stat = null;
            ResultSet rs = null;
            try {
                stat = connection.prepareStatement(sql);
                stat.setInt(1, colllectId);
                stat.setString(2, lowerIfName);
                if (timeLimit > 0) {
                    stat.setLong(3, timeLimit);
                }
                rs = stat.executeQuery();
                if (rs.next()) {
                    iInfo = new InterfaceData();
                    iInfo.setCollectId(colllectId);
                    // The returned name keeps the caller's spelling, not the lowercased value
                    // stored in the table.
                    iInfo.setIfName(ifName);
                    iInfo.setInCounter(rs.getLong("IN_COUNTER"));
                    iInfo.setOutCounter(rs.getLong("OUT_COUNTER"));
                    iInfo.setInTrafficBps(rs.getLong("IN_BPS"));
                    iInfo.setOutTrafficBps(rs.getLong("OUT_BPS"));
                    iInfo.setInTrafficDelta(rs.getLong("IN_DELTA"));
                    iInfo.setOutTrafficDelta(rs.getLong("OUT_DELTA"));
                    iInfo.setRegTime(rs.getLong("REG_TM"));
                }
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        log.error(e.getMessage(), e);
                    }
                    rs = null;
                }
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (SQLException e) {
                        log.error(e.getMessage(), e);
                    }
                    stat = null;
                }
            }
        }
        // Null covers no connection, no matching row and a logged SQL error alike; callers cannot
        // tell these apart.
        return iInfo;
    }
}
