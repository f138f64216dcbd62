package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every method catches all exceptions and logs them. Writes return 0 on success and 1 on failure.
 * Single selects return null, list selects return what was read so far, and the count returns 0.
 */
public class CollectMgmtService extends SqliteMemoryDatabase {

    protected static final Logger logger = LogManager.getLogger(CollectMgmtService.class);

    public List<AcwCloudWatchVO> selectCloudWatchMonitoringList(Integer deviceId) {
        // deviceId is an Integer, so only digits reach the SQL text. A null id becomes "= null",
        // which matches no row.
        String subCondition = new StringBuilder(" and c.DEVICE_ID = ")
                .append(deviceId)
                .append(" ").toString();
        List<AcwCloudWatchVO> cloudwatchPollingList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectTypePort", "ACW");
            paramMap.put("subCondition", subCondition);
            // Only the first 1000 monitors of the device are read, starting at offset 0.
            paramMap.put("rowCount", 1000);
            paramMap.put("offset", 0);

            cloudwatchPollingList = session.selectList("collect.sql.selectAcwMonitoringList", paramMap);

            // 알임 조건 확인
            if (cloudwatchPollingList.size() > 0 && cloudwatchPollingList != null) {
                for (AcwCloudWatchVO vo : cloudwatchPollingList) {
                    // The open session is reused for every row, so all alert lookups share one
                    // session instead of opening one per monitor.
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return cloudwatchPollingList;
    }

    public int insertPortMonitoring(PortMonitoringMgmtVO vo) {
        int collectId = -1;
        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("deviceId", vo.getDeviceId());
            paramMap.put("collectType", vo.getCollectType());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            // A null monitor pattern throws here and makes the method return 1 before anything is
            // inserted.
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            paramMap.put("regDate", vo.getRegDate());
            session.insert("collect.sql.insertCollectPortMonitoring", paramMap);

            // The insert statement must write the generated key back into paramMap under "id".
            // Going through String.valueOf accepts any numeric key type. If no key comes back,
            // "null" fails to parse, and the method returns 1 after the row was already sent.
            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);

            // 알임 조건 저장
            for (AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
                // Each condition gets the new key before it is inserted. A null condition list
                // throws here after the monitor row was already inserted, and the method returns
                // 1.
                alertCond.setCollectId(collectId);
                session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 1;
        }

        return 0;
    }

    public int updatePortMonitoring(PortMonitoringMgmtVO vo) {
        int collectId = -1;

        // An unknown collectId returns 1 before any update is sent.
        if (selectSnmpMonitoring(vo.getCollectId()) == null) {
            return 1;
        }

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            collectId = vo.getCollectId();

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", vo.getCollectId());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            // modDate is stamped here with the pattern "yyyy-MM-dd HH:mm:ss", not taken from vo.
            paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            session.update("collect.sql.updateCollectPortMonitoring", paramMap);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 1;
        }

        return 0;
    }

    public PortMonitoringMgmtVO selectPortMonitoring(Integer collectId) {
        PortMonitoringMgmtVO vo = null;

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", collectId);
            vo = session.selectOne("collect.sql.selectPortMonitoring", paramMap);

            if (vo != null) {
                vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return vo;
    }

    public List<PortMonitoringMgmtVO> selectPortMonitoringList() {
        String subCondition = null;
        // A null subCondition adds no device filter, with the same window of 1000 rows from offset
        // 0.
        return selectPortMonitoringList(subCondition, 0, 1000);
    }

    public List<PortMonitoringMgmtVO> selectPortMonitoringListOfDevice(Integer deviceId) {
        String subCondition = new StringBuilder(" and c.DEVICE_ID = ")
                .append(deviceId)
                .append(" ").toString();
        return selectPortMonitoringList(subCondition);
    }

    public List<PortMonitoringMgmtVO> selectPortMonitoringList(String subCondition) {
        return selectPortMonitoringList(subCondition, 0, 1000);
    }

    /**
     * offset and rowCount pass straight to the statement as the paging window. For example, 1000
     * and 1000 read the second block of 1000 monitors.
     */
    public List<PortMonitoringMgmtVO> selectPortMonitoringList(String subCondition, int offset, int rowCount) {
        List<PortMonitoringMgmtVO> portPollingList = new ArrayList<PortMonitoringMgmtVO>();

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectTypePort", "PMT");
            paramMap.put("subCondition", subCondition);
            paramMap.put("rowCount", rowCount);
            paramMap.put("offset", offset);

            portPollingList = session.selectList("collect.sql.selectPortMonitoringList", paramMap);

            // 알임 조건 확인
            if (portPollingList.size() > 0 && portPollingList != null) {
                for (PortMonitoringMgmtVO vo : portPollingList) {
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return portPollingList;
    }

    public int insertWmiEventLogPolling(WmiEventLogMgmtVO vo) {
        int collectId = -1;

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            // 모니터링 등록
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("deviceId", vo.getDeviceId());
            paramMap.put("collectType", vo.getCollectType());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            paramMap.put("regDate", vo.getRegDate());
            session.insert("collect.sql.insertCollectWmiEventLogPolling", paramMap);

            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);
            // This insert takes vo itself, so it must come after setCollectId, or the option row
            // would carry no key.
            session.insert("collect.sql.insertOdiCollectWmiOpt", vo);

            // 필터링 조건 저장
            for (String filter : vo.getFilters()) {
                Map<String, Object> paramFilter = Maps.newHashMap();
                paramFilter.put("collectId", collectId);
                paramFilter.put("filter", filter);
                // 0 marks include filters and 1 marks exclude filters. The select that reads them
                // back depends on these values.
                paramFilter.put("logStrFilter", 0);
                paramFilter.put("caseInsensitive", vo.getCaseInsensitive());
                session.insert("collect.sql.insertOdiCollectWmiOptFilter", paramFilter);
            }

            // 필터링 조건 저장(제외)
            for (String excFilter : vo.getExcFilters()) {
                Map<String, Object> paramExcFilter = Maps.newHashMap();
                paramExcFilter.put("collectId", collectId);
                paramExcFilter.put("filter", excFilter);
                paramExcFilter.put("logStrFilter", 1);
                paramExcFilter.put("caseInsensitive", vo.getExcCaseInsensitive());

                session.insert("collect.sql.insertOdiCollectWmiOptFilter", paramExcFilter);
            }

            // 알임 조건 저장
            for (AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
                alertCond.setCollectId(collectId);
                session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 1;
        }

        return 0;
    }

    public int updateWmiEventLogMonitoring(WmiEventLogMgmtVO vo) {
        int collectId = -1;

        // The existence check uses the default ignoreDelete of false and its own session. A
        // missing monitor returns 1 before anything is written.
        if (selectWmiEventLogMonitoring(vo.getCollectId()) == null) {
            return 1;
        }

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            collectId = vo.getCollectId();

            // 모니터링 수정
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", vo.getCollectId());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("maxCount", vo.getMaxCount());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            paramMap.put("maxAction", vo.getMonAction());
            // The WMI-specific option row is updated right after the main row, with vo as its
            // parameter.
            session.update("collect.sql.updateCollectWmiEventLogPolling", paramMap);

            // 모니터링 관련 옵션 수정
            session.update("collect.sql.updateOdiCollectWmiOpt", vo);

            // 필터링 조건 삭제
            session.delete("collect.sql.deleteOdiCollectWmiOptFilter", paramMap);

            // 필터링 조건 저장
            for (String filter : vo.getFilters()) {
                Map<String, Object> paramFilter = Maps.newHashMap();
                paramFilter.put("collectId", collectId);
                paramFilter.put("filter", filter);
                paramFilter.put("logStrFilter", 0);
                paramFilter.put("caseInsensitive", vo.getCaseInsensitive());
                session.insert("collect.sql.insertOdiCollectWmiOptFilter", paramFilter);
            }

            // 필터링 조건 저장(제외)
            for (String excFilter : vo.getExcFilters()) {
                Map<String, Object> paramExcFilter = Maps.newHashMap();
                paramExcFilter.put("collectId", collectId);
                paramExcFilter.put("filter", excFilter);
                paramExcFilter.put("logStrFilter", 1);
                paramExcFilter.put("caseInsensitive", vo.getExcCaseInsensitive());

                session.insert("collect.sql.insertOdiCollectWmiOptFilter", paramExcFilter);
            }

            // 알임 조건 삭제
            session.delete("collect.sql.deleteOdiCollectAlertCondition", paramMap);

            // 알임 조건 저장
            for (AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
                alertCond.setCollectId(collectId);
                session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 1;
        }

        return 0;
    }

    public WmiEventLogMgmtVO selectWmiEventLogMonitoring(Integer collectId) {
        return selectWmiEventLogMonitoring(collectId, false);
    }

    public WmiEventLogMgmtVO selectWmiEventLogMonitoring(Integer collectId, boolean ignoreDelete) {
        WmiEventLogMgmtVO vo = null;

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", collectId);
            // The flag is passed to the statement as the string "1" or "0", never as a boolean.
            if (ignoreDelete) {
                paramMap.put("ignoreDelete", "1");
            } else {
                paramMap.put("ignoreDelete", "0");
            }
            vo = session.selectOne("collect.sql.selectWmiEventLogMonitoring", paramMap);

            if (vo != null) {
                // 알임 조건 확인
                vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));

                // Filters are looked up by the collectId argument, which is the key the monitor
                // row was just found by.
                List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectWmiOptFilterList", collectId);
                for (Map<String, Object> filter : optFilters) {
                    // FILTER_EXC 0 marks an include filter and 1 an exclude filter, matching the
                    // logStrFilter values written on insert; any other value is skipped. Every row
                    // of one kind carries the same CASE_INSENSITIVE flag, so taking it from the
                    // last row gives the stored value. A null column parses as "null" and throws,
                    // leaving vo only partly filled.
                    Integer filterExc = Integer.parseInt(String.valueOf(filter.get("FILTER_EXC")));
                    if (filterExc == 0) {
                        vo.addFilter(String.valueOf(filter.get("FILTER_STR")));
                        vo.setCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
                    } else if (filterExc == 1) {
                        vo.addExcFilter(String.valueOf(filter.get("FILTER_STR")));
                        vo.setExcCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return vo;
    }

    public List<WmiEventLogMgmtVO> selectWmiEventLogMonitoringList() {
        String subCondition = null;
        // A null subCondition lists every WEL monitor, capped at 1000 rows.
        return selectWmiEventLogMonitoringList(subCondition, 0, 1000);
    }

    public List<WmiEventLogMgmtVO> selectWmiEventLogMonitoringListOfDevice(String deviceId) {
        // quotes are doubled so the id cannot end the SQL string literal
        String subCondition = new StringBuilder(" and c.DEVICE_ID = '")
                .append(String.valueOf(deviceId).replace("'", "''"))
                .append("' ").toString();
        return selectWmiEventLogMonitoringList(subCondition);
    }

    public List<WmiEventLogMgmtVO> selectWmiEventLogMonitoringList(String subCondition) {
        return selectWmiEventLogMonitoringList(subCondition, 0, 1000);
    }

    public List<WmiEventLogMgmtVO> selectWmiEventLogMonitoringList(String subCondition, int offset, int rowCount) {
        List<WmiEventLogMgmtVO> wmiPollingList = new ArrayList<WmiEventLogMgmtVO>();

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("subCondition", subCondition);
            paramMap.put("collectTypeWmiEvent", "WEL");
            paramMap.put("rowCount", rowCount);
            paramMap.put("offset", offset);

            wmiPollingList = session.selectList("collect.sql.selectWmiEventLogMonitoringList", paramMap);

            // 알임 조건 확인
            if (wmiPollingList != null && wmiPollingList.size() > 0) {
                for (WmiEventLogMgmtVO vo : wmiPollingList) {
                    // An exception partway through this loop still returns the list, with later
                    // rows lacking alert conditions.
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return wmiPollingList;
    }

    public int selectWmiEventLogMonitoringListCount(String collectType, String subCondition) {
        int count = 0;

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("subCondition", subCondition);
            paramMap.put("collectTypeWmiEvent", "WEL");

            // If the statement yields null, unboxing throws, and the catch leaves count at 0.
            count = (Integer) session.selectOne("collect.sql.selectWmiEventLogMonitoringListCount", paramMap);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return count;
    }

    public int insertFileCollection(FileCollectionMgmtVO vo) {
        int collectId = -1;

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("deviceId", vo.getDeviceId());
            paramMap.put("collectType", vo.getCollectType());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            paramMap.put("regDate", vo.getRegDate());

            // Same key handoff as the port insert: the statement must put the new key into
            // paramMap under "id".
            session.insert("collect.sql.insertCollectFileCollection", paramMap);
            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);
            // This insert takes vo directly, so it depends on setCollectId having run just above.
            session.insert("collect.sql.insertOdiCollectFileOpt", vo);

            // 알임 조건 저장
            for (AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
                alertCond.setCollectId(collectId);
                session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 1;
        }

        return 0;
    }

}
