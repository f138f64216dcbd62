package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ********************* 
* 수집 정보 관리 서비스
********************* 
 */
@SuppressWarnings("unchecked")
public class CollectMgmtService extends SqliteMemoryDatabase {
    protected static final Logger logger = LogManager.getLogger(CollectMgmtService.class);


    /**
     * Updates a file collection's common row, its option row and its alert conditions. Returns 0
     * on success and 1 on any failure.
     */
    public int updateFileCollection(FileCollectionMgmtVO vo) {
        // Only a collection that is not marked deleted counts. If none is found, nothing is
        // written and 1 is returned.
        FileCollectionMgmtVO filePreVO = selectFileCollection(vo.getCollectId());

        if (filePreVO == null) {
            return 1;
        }
        int result = 1;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            result = 0;
            int collectId = vo.getCollectId();

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", vo.getCollectId());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("collectType", vo.getCollectType());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            // The modification time is stored as text in "yyyy-MM-dd HH:mm:ss" form, the same
            // format the other update methods use.
            paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

            session.update("collect.sql.updateCollectFileCollection", paramMap);
            session.update("collect.sql.updateOdiCollectFileOpt", vo);

            session.delete("collect.sql.deleteOdiCollectAlertCondition", paramMap);
            List<AlertConditionMgmtVO> alertCondList = vo.getAlertConditionList();
            // Existing alert conditions were deleted just above, so this loop replaces the whole
            // set with the list in the VO, each stamped with the collect id. A null list throws,
            // and the method returns 1.
            for (AlertConditionMgmtVO alertCond : alertCondList) {
                alertCond.setCollectId(collectId);

                session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result = 1;
        }

        return result;
    }

    public FileCollectionMgmtVO selectFileCollection(Integer collectId) {
        return selectFileCollection(collectId, false);
    }

    /**
     * Returns null when no row matches or the query fails. ignoreDelete is passed to the mapper as
     * the string "1" or "0", not as a boolean.
     */
    public FileCollectionMgmtVO selectFileCollection(Integer collectId, boolean ignoreDelete) {
        FileCollectionMgmtVO fileCollection = null;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", collectId);

            if (ignoreDelete) {
                paramMap.put("ignoreDelete", "1");
            } else {
                paramMap.put("ignoreDelete", "0");
            }

            fileCollection = (FileCollectionMgmtVO) session.selectOne("collect.sql.selectFileCollection", paramMap);
            if (fileCollection != null) {
                fileCollection.setAlertConditionList(getAlertConditionList(fileCollection.getCollectId(), session));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return fileCollection;
    }

    public List<FileCollectionMgmtVO> selectFtpServerCollectionList() {
        // A sub-condition is raw SQL text appended to the query's WHERE clause, so it must begin
        // with " and ".
        String subCondition = " and c.COLLECT_TYPE = 'FTS' ";
        return selectFileCollectionList(subCondition);
    }

    public List<FileCollectionMgmtVO> selectFileCollectionList() {
        return selectFileCollectionList(null, 0, 1000);
    }

    public List<FileCollectionMgmtVO> selectFileCollectionListOfDevice(String deviceId) {
        String subCondition = "";
        // Quotes are doubled so the device id stays inside the SQL string literal
        subCondition = new StringBuilder().append(" and c.DEVICE_ID = '")
                .append(String.valueOf(deviceId).replace("'", "''")).append("' ").toString();

        return selectFileCollectionList(subCondition);
    }

    public List<FileCollectionMgmtVO> selectFileCollectionList(String subCondition) {
        // Without paging arguments, at most the first 1000 rows from offset 0 are returned.
        return selectFileCollectionList(subCondition, 0, 1000);
    }

    public List<FileCollectionMgmtVO> selectFileCollectionList(String subCondition, int offset, int rowCount) {
        // Starts as an empty list, so a failed query returns an empty list rather than null.
        List<FileCollectionMgmtVO> fileList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("subCondition", subCondition);
            // This is the set of collect types treated as file collections. The count query uses
            // the same literal, so change both together or list and count will disagree.
            String collectTypeValues = "'HTP', 'HTS', 'FPS', 'FPT', 'SCP', 'FLC', 'FLM',  'FTS'  ";
            paramMap.put("collectTypeValues", collectTypeValues);
            paramMap.put("rowCount", rowCount);
            paramMap.put("offset", offset);

            fileList = session.selectList("collect.sql.selectFileCollectionList", paramMap);

            if (fileList.size() > 0 && fileList != null) {
                for (FileCollectionMgmtVO vo : fileList) {
                    // Alert conditions are loaded one collect at a time on the same session, which
                    // means one extra query per returned row.
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return fileList;
    }



    public int selectFileCollectionListCount(String collectType, String subCondition) {
        int count = 0;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("subCondition", subCondition);
            // Keep this in step with the type list in selectFileCollectionList(String, int, int).
            String collectTypeValues = "'HTP', 'HTS', 'FPS', 'FPT', 'SCP', 'FLC', 'FLM',  'FTS'  ";
            paramMap.put("collectTypeValues", collectTypeValues);

            count = session.selectOne("collect.sql.selectFileCollectionListCount", paramMap);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return count;
    }

    /**
     * MQTT 수집 등록
     * 
     * @param vo
     * @return
     */
    public int insertMqttCollection(MqttMgmtVO vo) {
        int result = 1;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            result = 0;

            int collectId = -1;
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("deviceId", vo.getDeviceId());
            paramMap.put("collectType", vo.getCollectType());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            // The interval arrives as a String. A value that is not an integer throws
            // NumberFormatException, which is caught, and the method returns 1.
            paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
            paramMap.put("regDate", vo.getRegDate());

            // The common monitoring row goes first because the MQTT option row below needs its
            // generated collect id.
            session.insert("collect.sql.insertCommonCollectMonitoring", paramMap);
            // The insert statement must write the generated key into the "id" entry of paramMap.
            // If it does not, String.valueOf gives "null" and parsing it throws, so the method
            // returns 1.
            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);

            Map<String, Object> paramMqttOpt = Maps.newHashMap();
            paramMqttOpt.put("collectId", collectId);
            paramMqttOpt.put("mqttTopic", vo.getMqttTopic());
            paramMqttOpt.put("userId", vo.getUserId());
            paramMqttOpt.put("userPassword", vo.getUserPassword());
            paramMqttOpt.put("appRexp", vo.getAppRexp());

            session.insert("collect.sql.insertOdiCollectMqttOpt", paramMqttOpt);
            vo.setCollectId(collectId);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result = 1;
        }

        return result;
    }

    /**
     * MQTT 수집 수정
     * 
     * @param vo
     * @return
     */
    public int updateMqttCollection(MqttMgmtVO vo) {
        int result = 1;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            result = 0;

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", vo.getCollectId());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            // As on insert, a non-numeric interval fails the whole update with result 1.
            paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
            paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

            session.update("collect.sql.updateCollectMqttMonitoring", paramMap);

            Map<String, Object> paramMqttOpt = Maps.newHashMap();
            paramMqttOpt.put("collectId", vo.getCollectId());
            paramMqttOpt.put("mqttTopic", vo.getMqttTopic());
            paramMqttOpt.put("userId", vo.getUserId());
            paramMqttOpt.put("userPassword", vo.getUserPassword());
            paramMqttOpt.put("appRexp", vo.getAppRexp());

            session.update("collect.sql.updateOdiCollectMqttOpt", paramMqttOpt);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result = 1;
        }

        return result;
    }

    /**
     * MQTT 수집 삭제
     * 
     * @param collectId
     * @return
     */
    public int removeMqttMonitoring(Integer collectId) {
        int result = 1;
        if (collectId == null) {
            return result;
        }

        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("collectId", collectId);

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            result = 0;
            session.delete("collect.sql.removeOdiCollectMqttOpt", paramMap);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result = 1;
        }

        return result;
    }

    /**
     * MQTT 수집 정보 취득
     * 
     * @param collectId
     * @return
     */
    public MqttMgmtVO selectMqttCollection(Integer collectId) {
        return selectMqttCollection(collectId, false);
    }

    /**
     * MQTT 수집 정보 취득
     * 
     * @param collectId
     * @return
     */
    public MqttMgmtVO selectMqttCollection(Integer collectId, boolean ignoreDelete) {
        MqttMgmtVO mqttMgmtVO = null;
        List<MqttMgmtVO> vos = selectMqttCollectionList(collectId, ignoreDelete);

        if (vos.size() > 0) {
            mqttMgmtVO = vos.get(0);
        }

        return mqttMgmtVO;
    }

    /**
     * MQTT 수집 정보 목록 취득
     * @param deviceId
     * @param collectId
     * @param ignoreDelete
     * @return
     */
    public List<MqttMgmtVO> selectMqttCollectionList(Integer deviceId, Integer collectId, boolean ignoreDelete) {
        List<MqttMgmtVO> voList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            Map<String, Object> paramMap = Maps.newHashMap();

            // The deviceId and collectId keys are added only when non-null, so an absent filter is
            // missing from the map rather than mapped to null.
            if (deviceId != null) {
                paramMap.put("deviceId", deviceId);
            }

            if (collectId != null) {
                paramMap.put("collectId", collectId);
            }
            // The collect type is fixed, so this only ever returns MQTT collections.
            paramMap.put("collectType", "MQT");

            if (ignoreDelete) {
                paramMap.put("ignoreDelete", "1");
            } else {
                paramMap.put("ignoreDelete", "0");
            }

            voList = session.selectList("collect.sql.selectMqttCollection", paramMap);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // selectList may leave voList null, so it is replaced with an empty list to keep the
        // never-null contract.
        if (voList == null) {
            voList = Lists.newArrayList();
        }

        return voList;
    }

    /**
     * MQTT 수집 정보 목록 취득
     * @param collectId
     * @param ignoreDelete
     * @return
     */
    public List<MqttMgmtVO> selectMqttCollectionList(Integer collectId, boolean ignoreDelete) {
        return selectMqttCollectionList(null, collectId, ignoreDelete);
    }

    // end of service for Mqtt

    // ping
    // **********************************************************************************************************************
    // ping
    // **********************************************************************************************************************

    /**
     * PING 수집 감시 추가
     * @param vo
     * @return
     */
    public int insertPingMonitoring(PingMonitoringMgmtVO vo) {
        int result = 1;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            result = 0;

            int collectId = -1;
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("deviceId", vo.getDeviceId());
            paramMap.put("collectType", vo.getCollectType());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            paramMap.put("del", vo.getDeleted());
            paramMap.put("regDate", vo.getRegDate());

            session.insert("collect.sql.insertCollectPingMonitoring", paramMap);
            // As in insertMqttCollection, the generated key is read back from the "id" entry that
            // the insert statement fills in.
            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);

            List<AlertConditionMgmtVO> alertCondList = vo.getAlertConditionList();
            // Alert conditions are inserted only after the monitoring row exists, because each one
            // is stamped with the new collect id. A null list makes the method return 1.
            for (AlertConditionMgmtVO alertCond : alertCondList) {
                alertCond.setCollectId(collectId);

                session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result = 1;
        }

        return result;
    }

    /**
     * ping 감시 갱신
     * @param vo
     * @return
     */
    public int updatePingMonitoring(PingMonitoringMgmtVO vo) {
        int result = 1;

        // The update is skipped and 1 is returned when selectSnmpMonitoring finds nothing for this
        // id.
        if (selectSnmpMonitoring(vo.getCollectId()) == null) {
            return result;
        }

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            result = 0;

            int collectId = vo.getCollectId();

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", vo.getCollectId());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
            paramMap.put("monitorInterval", vo.getMonitorInterval());
            paramMap.put("del", vo.getDeleted());
            paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

            // Only the monitoring row is updated. Alert conditions are left as they are.
            session.update("collect.sql.updateCollectPingMonitoring", paramMap);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result = 1;
        }

        return result;
    }

    /**
     * PING 감시 정보 취득
     * @param collectId
     * @return
     */
    public PingMonitoringMgmtVO selectPingMonitoring(Integer groupId, Integer deviceId, Integer collectId) {
        PingMonitoringMgmtVO pingMonitoring = null;

        List<PingMonitoringMgmtVO> pingMonitoringList = selectPingMonitoringList(groupId, deviceId, collectId, false);
        if (pingMonitoringList == null) {
            return pingMonitoring;
        }

        if (pingMonitoringList.size() > 0) {
            pingMonitoring = pingMonitoringList.get(0);
        }

        return pingMonitoring;
    }

    /**
     * PING 감시 목록 취득
     * @param collectId
     * @return
     */
    public List<PingMonitoringMgmtVO> selectPingMonitoringList(Integer groupId, Integer deviceId, Integer collectId) {
        return selectPingMonitoringList(groupId, deviceId, collectId, false);
    }

    /**
     * PING 감시 목록 취득
     * @param groupId
     * @param deviceId
     * @param collectId
     * @param ignoreDelete
     * @return
     */
    public List<PingMonitoringMgmtVO> selectPingMonitoringList(Integer groupId, Integer deviceId, Integer collectId, boolean ignoreDelete) {
        List<PingMonitoringMgmtVO> pingMonitoringList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            Map<String, Object> paramMap = Maps.newHashMap();
            // The collect type is fixed, so only ping monitoring rows are returned.
            paramMap.put("collectType", "PNG");

            // Unlike the MQTT query, null filters are put into the map as null values rather than
            // being left out.
            paramMap.put("collectId", collectId);
            paramMap.put("deviceId", deviceId);
            paramMap.put("groupId", groupId);

            if (ignoreDelete) {
                paramMap.put("ignoreDelete", "1");
            } else {
                paramMap.put("ignoreDelete", "0");
            }

            pingMonitoringList = session.selectList("collect.sql.selectPingMonitoringList", paramMap);
            if (pingMonitoringList.size() > 0 && pingMonitoringList != null) {
                for (PingMonitoringMgmtVO vo : pingMonitoringList) {
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return pingMonitoringList;
    }

}
