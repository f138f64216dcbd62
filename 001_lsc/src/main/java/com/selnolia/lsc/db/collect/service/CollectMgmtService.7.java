package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each method opens its own session on the shared in-memory client and closes it through
 * try-with-resources. Failures are logged and turned into a default return value rather than
 * thrown.
 */
public class CollectMgmtService extends SqliteMemoryDatabase {
	protected static final Logger logger = LogManager.getLogger(CollectMgmtService.class);

	public boolean isExistCollectExt(Integer deviceId, String collectType, String extCond) {
		List<Map<String, String>> collectList = new ArrayList<Map<String, String>>();
		boolean isExist = false;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			paramMap.put("extCond", extCond);

			collectList = session.selectList("collect.sql.isExistCollectExt", paramMap);
			// A null list is treated the same as an empty one: not existing.
			if (collectList == null) {
			} else if (collectList.size() > 0) {
				isExist = true;
			}

		} catch (Exception e) {
			// Query errors also report false, so callers cannot tell a failure from "no match".
			isExist = false;
			logger.error(e.getMessage(), e);
		}
		return isExist;
	}

	/**
	 * 컬렉션 Order 정보 수정
	 */
	public void updateChangeOrderNo(Map<String, String> startCol, Map<String, String> endCol) {
		// String.valueOf turns a missing key into the text "null", which is then used as the
		// collect id.
		String startColId = String.valueOf(startCol.get("collect_id"));
		String endOrderNo = String.valueOf(endCol.get("order_no"));

		updateOrderNo(startColId, endOrderNo);
	}

	public void updateOrderNo(String collectId, String orderNo) {
		// A non-numeric orderNo throws NumberFormatException here, outside any try, so the caller
		// receives it. A missing map value arrives as the text "null" and fails the same way.
		updateOrderNo(collectId, Integer.valueOf(orderNo));
	}

	public void updateOrderNo(String collectId, Integer orderNo) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			paramMap.put("orderNo", orderNo);
			// modDate is stored as text in this fixed pattern, for example "2020-01-31 13:05:00".
			// The same pattern is used by every update here.
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			session.update("collect.sql.updateOrderNo", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public Integer selectExistSnmpCollectId(Integer deviceId, String oid, String oidOpt) {
		Integer existSnmpCollectId = null;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("oid", oid);
			paramMap.put("oidOpt", oidOpt);

			// Returns null both when nothing matches and when the query fails.
			existSnmpCollectId = session.selectOne("collect.sql.selectExistSnmpCollectId", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return existSnmpCollectId;
	}

	/**
	 * 폴링 대상 Count 조회
	 */
	public int selectPollingListCount(String collectType, String subCondition) {
		int pollingListCount = 0;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectType", collectType);
			paramMap.put("subCondition", subCondition);

			// A null result fails when unboxed to int. The exception is caught, so the count stays
			// 0.
			pollingListCount = (Integer) session.selectOne("collect.sql.selectPollingListCount", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return pollingListCount;
	}

	/**
	 * Alert 항목 정보
	 */
	protected List<AlertConditionMgmtVO> getAlertConditionList(Integer collectId, SqlSession session)
			throws SQLException {
		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();

		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("collectId", collectId);

		alertConditionList = session.selectList("collect.sql.getAlertConditionList", paramMap);

		return alertConditionList;
	}

	public Map<Integer, List<AlertConditionMgmtVO>> selectAlertConditionListByDeviceId(Integer deviceId) {
		Map<Integer, List<AlertConditionMgmtVO>> alertCondMap = Maps.newHashMap();

		String whereSql = "";
		if (deviceId != null) {
			// deviceId is an Integer, so only digits (and a sign) can reach the SQL text. A null
			// deviceId leaves the condition empty, which selects conditions for all devices.
			whereSql = new StringBuilder(" AND COLL.DEVICE_ID =").append(deviceId).append(" ").toString();
		}

		List<AlertConditionMgmtVO> alertList = selectAlertConditionListByCondition(whereSql);
		for (AlertConditionMgmtVO vo : alertList) {
			Integer collectId = vo.getCollectId();

			// Groups conditions by collect id and keeps the query's row order within each list.
			if (alertCondMap.containsKey(collectId)) {
				alertCondMap.get(collectId).add(vo);
			} else {
				List<AlertConditionMgmtVO> voList = Lists.newArrayList();
				voList.add(vo);
				alertCondMap.put(collectId, voList);
			}
		}

		return alertCondMap;
	}

	public List<AlertConditionMgmtVO> selectAlertConditionList(Integer collectId) {
		String whereSql = "";
		if (collectId != null) {
			whereSql = new StringBuilder(" AND COLL.COLLECT_ID = ").append(collectId).append(" ").toString();
		}

		List<AlertConditionMgmtVO> alertList = selectAlertConditionListByCondition(whereSql);

		return alertList;
	}

	private List<AlertConditionMgmtVO> selectAlertConditionListByCondition(String whereSql) {
		List<AlertConditionMgmtVO> alertList = new ArrayList<>();
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("whereSql", whereSql);

			alertList = session.selectList("collect.sql.selectAlertConditionListByCondition", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return alertList;
	}

	public boolean isExistCollectNameOfDevice(Integer deviceId, String collectName) {
		int count = 0;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectName", collectName);

			// A null result or any other failure returns false, the same answer as "name not
			// used".
			count = (Integer) session.selectOne("collect.sql.isExistCollectNameOfDevice", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}

		return (count > 0);
	}

	/**
	 * 컬렉션 유형 조건에 따른 모니터링간격 업데이트
	 */
	public int updateCollectInterval(List<String> includeCollectTypeList, List<String> excludeCollectTypeList,
			String monitorInterval) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("monitorInterval", monitorInterval);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			String collectCond = "";
			if (includeCollectTypeList != null && !includeCollectTypeList.isEmpty()) {
				collectCond = new StringBuilder(" and collect_type in (")
						.append(JoinUtil.joinEnclosed(escapeSqlLiterals(includeCollectTypeList), ",", "'"))
						.append(") ").toString();
			}
			// 제외 조건이 있으면 포함 조건을 대체
			if (excludeCollectTypeList != null && !excludeCollectTypeList.isEmpty()) {
				collectCond = new StringBuilder(" and collect_type not in (")
						.append(JoinUtil.joinEnclosed(escapeSqlLiterals(excludeCollectTypeList), ",", "'"))
						.append(") ").toString();
			}

			paramMap.put("collectCond", collectCond);
			session.update("collect.sql.updateCollectIntervalWhr", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Returns 0 on success and 1 on any failure, the convention shared by the insert and
			// update methods below.
			return 1;
		}

		return 0;
	}

	public int updateCollectIntervalEx(Integer deviceId, List<String> includeCollectTypeList,
			List<String> excludeCollectTypeList, String monitorInterval) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("monitorInterval", monitorInterval);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			String collectCond = "";
			if (includeCollectTypeList != null && !includeCollectTypeList.isEmpty()) {
				collectCond = new StringBuilder(" and collect_type in (")
						.append(JoinUtil.joinEnclosed(escapeSqlLiterals(includeCollectTypeList), ",", "'"))
						.append(") ").toString();
			}
			if (excludeCollectTypeList != null && !excludeCollectTypeList.isEmpty()) {
				// An exclude list replaces any include list built above, so the two never combine.
				// With both lists null or empty, collectCond stays empty and no collect_type
				// filter is applied.
				collectCond = new StringBuilder(" and collect_type not in (")
						.append(JoinUtil.joinEnclosed(escapeSqlLiterals(excludeCollectTypeList), ",", "'"))
						.append(") ").toString();
			}

			paramMap.put("collectCond", collectCond);
			session.update("collect.sql.updateCollectIntervalWhr", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	/**
	 * 장치내 모니터링간격 업데이트
	 */
	public int updateCollectInterval(Integer deviceId, String monitorInterval) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("monitorInterval", monitorInterval);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			session.update("collect.sql.updateCollectInterval", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	/**
	 * 지정된 날짜 이후, 새로 등록되거나 변경된 WMI 항목 정보 조회
	 */
	public List<Map<String, String>> selectChanagedWmiOptList(String afterDate) {
		List<Map<String, String>> optList = Lists.newArrayList();
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);

			optList = session.selectList("collect.sql.selectChanagedWmiOptList", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return optList;
	}

	/**
	 * 지정된 날짜 이후, 새로 등록되거나 변경된 Syslog 항목 정보 조회
	 */
	public List<Map<String, String>> selectChanagedSyslogOptList(String afterDate) {
		List<Map<String, String>> optList = Lists.newArrayList();
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);

			optList = session.selectList("collect.sql.selectChanagedSyslogOptList", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return optList;
	}

	/**
	 * 지정된 날짜 이후, 새로 등록되거나 변경된 SNMP 항목 정보 조회
	 */
	public List<Map<String, String>> selectChanagedSnmpOptList(String afterDate) {
		List<Map<String, String>> optList = Lists.newArrayList();
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("afterDate", afterDate);

			optList = session.selectList("collect.sql.selectChanagedSnmpOptList", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return optList;
	}

	/**
	 * 지정된 날짜 이후, 새로 등록되거나 변경된 Alert 항목 정보 조회
	 */
	public List<Map<String, String>> selectChanagedAlertConditionList(String afterDate) {
		List<Map<String, String>> alertList = Lists.newArrayList();

		String whereSql = "";
		// A null afterDate applies no filter and returns every alert condition.
		if (afterDate != null) {
			// SQL 문자열 리터럴에 들어가므로 작은따옴표를 이스케이프
			whereSql = new StringBuilder(" where COLLECT_ID in  " + "\t\t(select collect_id from ODI_COLLECT"
					+ " where MOD_DATE >= '").append(afterDate.replace("'", "''")).append("') ").toString();
		}

		List<AlertConditionMgmtVO> list = selectAlertConditionListByCondition(whereSql);

		for (AlertConditionMgmtVO v : list) {
			Map<String, String> alert = Maps.newHashMap();

			alert.put("alert_id", v.getAlertId());
			alert.put("alert_type", v.getAlertType());
			// A null collect id becomes the text "null" rather than a missing entry.
			alert.put("collect_id", String.valueOf(v.getCollectId()));
			alert.put("condition_value", v.getCondValue());
			alert.put("operator", v.getOperator());

			alertList.add(alert);
		}

		return alertList;
	}

	/**
	 * 컬렉션 항목의 모니터링간격 설정값 등록
	 */
	public int insertCollectMonitoringParam(final MonitoringParamMgmtVO vo) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			session.insert("collect.sql.insertCollectMonitoringParam", vo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	public int insertCollectAlertEmail(Integer collectId, List<AlertEmailVO> alertEmailList) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			// A null list throws inside the try and yields 1. Each caller-supplied VO is changed
			// in place to carry collectId.
			for (AlertEmailVO vo : alertEmailList) {
				vo.setCollectId(collectId);
				session.insert("collect.sql.insertCollectAlertEmail", vo);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	/**
	 * 컬렉션 항목의 모니터링간격 설정값 변경
	 */
	public int updateCollectMonitoringParam(final MonitoringParamMgmtVO vo) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			// The parameter update and the collect's modification date are written in the same
			// session. The date comes from the VO, not the current time.
			session.update("collect.sql.updateCollectMonitoringParam", vo);

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("modDate", vo.getModDate());
			session.update("collect.sql.updateOdiCollectChangeModDate", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	/**
	 * SQL 문자열 리터럴에 들어갈 값의 작은따옴표를 이스케이프
	 */
	private static List<String> escapeSqlLiterals(List<String> values) {
		List<String> escaped = new ArrayList<>(values.size());
		for (String value : values) {
			// Doubles each single quote, so O'Brien becomes O''Brien. Null entries stay null.
			escaped.add(value == null ? null : value.replace("'", "''"));
		}
		return escaped;
	}

}
