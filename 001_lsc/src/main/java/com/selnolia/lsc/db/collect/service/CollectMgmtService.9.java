package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AclCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.UrlMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.VmwareMonitoringMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Each database method opens its own SqlSession in try-with-resources, so the session is closed on
 * every path. Failures are mostly logged and turned into return values instead of being thrown.
 */
public class CollectMgmtService extends SqliteMemoryDatabase {

	protected static final Logger logger = LogManager.getLogger(CollectMgmtService.class);
	
	
	/*-------------------------------------------------------------------
	 * CollectMonitoringParam(수집상세)
	 *-------------------------------------------------------------------
	 */
	/**********
	 * 수집상세 논리삭제
	 * @param collectId
	 * @return
	 **********/
	public int removeCollectMonitoringParam(Integer collectId) {
		// Returns 0 on success and 1 on failure. The exception is logged, not rethrown.
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectId", collectId);
			// The deletion is only marked on the row, stamped with the current time as "yyyy-MM-dd
			// HH:mm:ss".
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			sqlSession.update("collect.sql.removeCollectMonitoringParam", paramMap);
			return 0;
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return 1;
	}
	
	/**********
	 * 논리삭제된 행들까지 가져오는 수집상세 선택
	 * @param deviceId
	 * @param afterDate
	 * @return
	 **********/
	public List<MonitoringParamMgmtVO> selectCollectMonitoringParamListIgnoreDeletion(String deviceId, String afterDate) {
		List<MonitoringParamMgmtVO> monitoringParamMgmtVOList = new ArrayList<>();
		
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("afterDate", afterDate);
			// With a null or empty deviceId, no "deviceId" key is passed to the query.
			if (!StringUtils.isEmpty(deviceId)) {
				paramMap.put("deviceId", deviceId);
			}
			monitoringParamMgmtVOList = sqlSession.selectList("collect.sql.selectCollectMonitoringParamListIgnoreDeletion", paramMap);
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// On failure this is the empty list created above, never null.
		return monitoringParamMgmtVOList;
	}

	/**
	 * Both strings must be JSON arrays of objects. Elements are paired by index, so the same
	 * values in a different order count as different. Only "mon_para_value" is compared and other
	 * keys are ignored. A pair is skipped when either element is null.
	 */
	private boolean isIdenticalParameter(String leftone, String rightone) throws ParseException {
		JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		List<JSONObject> leftParams = (List<JSONObject>)parser.parse(leftone);
		@SuppressWarnings("unchecked")
		List<JSONObject> rightParams = (List<JSONObject>)parser.parse(rightone);
		// Arrays of different lengths never match, even when the shared prefix is equal.
		if (leftParams.size() != rightParams.size()) {
			return false;
		}
		for (int i = 0; i < leftParams.size(); ++i) {
			JSONObject left = leftParams.get(i);
			JSONObject right = rightParams.get(i);
			if (left != null && right != null) {
				String leftValue = (String)left.get("mon_para_value");
				String rightValue = (String)right.get("mon_para_value");
				if (!leftValue.equals(rightValue)) {
					return false;
				}
			}
		}
		return true;
	}

	
	/******************
	 * 수집 표시명 존재 여부 확인
	 * @param deviceId
	 * @param collectType
	 * @param watchName
	 * @return
	 ******************/
	public boolean isMonitoringDispNameExist(Integer deviceId, String collectType, String watchName) {
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			
			@SuppressWarnings("unchecked")
			List<Map<String, String>> collectMonItemParamList = sqlSession.selectList("collect.sql.selectWatchName", paramMap);
			
			int existCount = 0;
			
			for (Map<String, String> param : collectMonItemParamList) {
				String curWatchName = param.get("COLLECT_DISP_NAME_MOD");
				// This is an exact, case-sensitive match. Any exception is logged and reported as
				// not existing.
				if (curWatchName.equals(watchName)) {
					existCount++;
				}
			}
			
			if (existCount > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return false;
	}
	
	/******************
	 * CollectName 존재 여부 확인
	 * @param deviceId
	 * @param collectType
	 * @param collectName
	 * @return
	 ******************/
	public boolean isCollectDispNameExist(Integer deviceId, String collectType, String collectName) {
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			
			@SuppressWarnings("unchecked")
			List<Map<String, String>> collectMonItemParamList = sqlSession.selectList("collect.sql.selectCollectName", paramMap);
			
			int existCount = 0;
			
			for (Map<String, String> param : collectMonItemParamList) {
				String curCollectName = param.get("COLLECT_NAME");
				// This is an exact, case-sensitive match on COLLECT_NAME. Any exception is
				// reported as not existing.
				if (curCollectName.equals(collectName)) {
					existCount++;
				}
			}
			
			if (existCount > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return false;
	}
	
	/*******************
	 * 수집 모듈 및 파라미터 존재 여부 확인
	 * @param deviceId
	 * @param vo
	 * @return
	 *******************/
	public boolean isModuleExist(Integer deviceId, MonitoringParamMgmtVO vo) {
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("ipAddress", vo.getIpAddress());
			paramMap.put("monModId", vo.getMonModId());
			paramMap.put("monItemId", vo.getMonItemId());
			@SuppressWarnings("unchecked")
			List<Map<String, String>> collectMonItemParamList = sqlSession.selectList("collect.sql.selectModuleParam", paramMap);
			
			int existCount = 0;
			
			for (Map<String, String> param : collectMonItemParamList) {
				String monItemParamStr = param.get("mon_item_param");
				String monModParamStr = param.get("mon_mod_param");
				// Rows are first narrowed by device, IP address, module and item. A row then
				// counts as existing only if its item parameters match by value, position for
				// position.
				if (isIdenticalParameter(vo.getMonItemParam(), monItemParamStr)) {
					existCount++;
				}
			}
			
			if (existCount > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}

	public boolean isModuleUpdateExist(Integer deviceId, MonitoringParamMgmtVO vo) {
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("monItemParam", vo.getMonItemParam());
			Integer collectId = sqlSession.selectOne("collect.sql.isModuleUpdateExist", paramMap);

			// A missing row (null) or a non-positive id both mean not existing.
			if (collectId != null && collectId > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}

	public boolean isNetStarePingModuleExist(Integer deviceId) {
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			// The lookup is fixed to the collect name "run".
			paramMap.put("collectName", "run");

			Integer collectId = sqlSession.selectOne("collect.sql.isNetStarePingModuleExist", paramMap);

			if (collectId != null && collectId > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}

	public Integer getDeviceIdByCollectId(Integer collectId) {
		Integer deviceId = null;
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);

			deviceId = sqlSession.selectOne("collect.sql.getDeviceIdByCollectId", paramMap);
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Null when no row matches or the query fails.
		return deviceId;
	}

	/*-------------------------------------------------------------------
	 * Common
	 *-------------------------------------------------------------------
	 */
	protected Map<String, String> addPropertyNotNull(Map<String, String> vo, String propertyName, String value) {
		// A null value leaves any existing entry untouched. The same map is returned so calls can
		// be chained.
		if (value != null) {
			vo.put(propertyName, value);
		}
		return vo;	
	}


	/*-------------------------------------------------------------------
	 * Collect Monitoring
	 *-------------------------------------------------------------------
	 */
	/**********
	 * CollectMonitoring 테이블에 insert 후
	 * CollectAlertCondition 테이블에 insert
	 * @param paramVo
	 * @param alertConditionList
	 * @return
	 **********/
	public int insertCommonMonitoring(Object paramVo, List<AlertConditionMgmtVO> alertConditionList) {
		int collectId = -1;
		
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = fnChgCollectMonitoringVoToMap(paramVo);
			sqlSession.insert("collect.sql.insertCommonCollectMonitoring", paramMap);
			// The mapped insert must write the generated key into the map under "id". If it is
			// absent, the parse fails and 0 is returned. On success the new collect id is
			// returned, and every alert condition gets that id before its own insert.
			collectId = Integer.valueOf(String.valueOf(paramMap.get("id"))).intValue();
			for (AlertConditionMgmtVO alertCond : alertConditionList) {
				alertCond.setCollectId(collectId);
				sqlSession.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
			}
		}
		catch(Exception e) {
			collectId = 0;
			logger.error(e.getMessage(), e);
		}		
		
		return collectId;
	}

	/**********
	 * 포트 모니터링 항목 업데이트
	 * @param vo
	 * @return
	 **********/
	public int updateCommonMonitoring(PortMonitoringMgmtVO vo) {
		int collectId = -1;
		
		// Returns 1 without updating when selectSnmpMonitoring finds nothing for this collectId.
		// That lookup runs outside the try, so its exceptions are not caught here.
		if ( selectSnmpMonitoring(vo.getCollectId()) == null )
			return 1;

		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			collectId = vo.getCollectId();
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("target", vo.getTarget());
			paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
			// monitorInterval must hold a decimal integer string. Otherwise the update is skipped
			// and 1 is returned.
			paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			
			sqlSession.update("collect.sql.updateCollectPortMonitoring", paramMap);
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}
	
	/*-------------------------------------------------------------------
	 * Util
	 *-------------------------------------------------------------------
	 */
	/**********
	 * 매개변수로 넘어온 VO를 Map으로 변환한다.
	 * @param objVo
	 * @return
	 **********/
	public Map<String, Object> fnChgCollectMonitoringVoToMap(Object objVo) {
		Map<String, Object> paramMap = Maps.newHashMap();
		
		if(objVo instanceof UrlMonitoringMgmtVO) {
			UrlMonitoringMgmtVO vo = new UrlMonitoringMgmtVO();
			
			try {
				// BeanUtils takes the destination first, so values flow from objVo into the fresh
				// vo. If the copy throws, the map stays empty, because no put has run yet.
				BeanUtils.copyProperties(vo, objVo);
				
				paramMap.put("deviceId", vo.getDeviceId());
				paramMap.put("collectType", vo.getCollectType());
				paramMap.put("collectName", vo.getCollectName());
				paramMap.put("protocol", vo.getProtocol());
				paramMap.put("target", vo.getTarget());
				paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
				// A non-numeric interval or a null monitor pattern throws out of this method. Only
				// the two copy exceptions are caught here.
				paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
				paramMap.put("regDate", vo.getRegDate());
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
			}
		} else if(objVo instanceof MetricsMonitoringMgmtVO) {
			MetricsMonitoringMgmtVO vo = new MetricsMonitoringMgmtVO();
			
			try {
				BeanUtils.copyProperties(vo, objVo);			
				
				paramMap.put("deviceId", vo.getDeviceId());
				paramMap.put("collectType", vo.getCollectType());
				paramMap.put("collectName", vo.getCollectName());
				paramMap.put("protocol", vo.getProtocol());
				paramMap.put("target", vo.getTarget());
				paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
				paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
				paramMap.put("regDate", vo.getRegDate());
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
			}
		} else if(objVo instanceof VmwareMonitoringMgmtVO) {
			VmwareMonitoringMgmtVO vo = new VmwareMonitoringMgmtVO();
			
			try {
				BeanUtils.copyProperties(vo, objVo);			
				
				paramMap.put("deviceId", vo.getDeviceId());
				paramMap.put("collectType", vo.getCollectType());
				paramMap.put("collectName", vo.getCollectName());
				paramMap.put("protocol", vo.getProtocol());
				paramMap.put("target", vo.getTarget());
				paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
				paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
				paramMap.put("regDate", vo.getRegDate());
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
			}
		} else if(objVo instanceof AcwCloudWatchVO) {
			AcwCloudWatchVO vo = new AcwCloudWatchVO();
			
			try {
				BeanUtils.copyProperties(vo, objVo);			
				
				paramMap.put("deviceId", vo.getDeviceId());
				paramMap.put("collectType", vo.getCollectType());
				paramMap.put("collectName", vo.getCollectName());
				paramMap.put("protocol", vo.getProtocol());
				paramMap.put("target", vo.getTarget());
				paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
				paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
				paramMap.put("regDate", vo.getRegDate());
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
			}
		} else if(objVo instanceof AclCloudWatchVO) {
			AclCloudWatchVO vo = new AclCloudWatchVO();
			
			try {
				BeanUtils.copyProperties(vo, objVo);			
				
				paramMap.put("deviceId", vo.getDeviceId());
				paramMap.put("collectType", vo.getCollectType());
				paramMap.put("collectName", vo.getCollectName());
				paramMap.put("protocol", vo.getProtocol());
				paramMap.put("target", vo.getTarget());
				paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
				paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
				paramMap.put("regDate", vo.getRegDate());
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
			}
		} else if(objVo instanceof PluginMonitoringMgmtVO) {
			PluginMonitoringMgmtVO vo = new PluginMonitoringMgmtVO();
			
			try {
				BeanUtils.copyProperties(vo, objVo);			
				
				paramMap.put("deviceId", vo.getDeviceId());
				paramMap.put("collectType", vo.getCollectType());
				paramMap.put("collectName", vo.getCollectName());
				paramMap.put("protocol", vo.getProtocol());
				paramMap.put("target", vo.getTarget());
				paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
				paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
				paramMap.put("regDate", vo.getRegDate());
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		// An object of any other type yields an empty map.
		return paramMap;
	}
	
	/*******************
	 * 주어진 collectId로 URL 모니터링 항목을 조회한다.
	 * @param collectId
	 * @return
	 *******************/
	public UrlMonitoringMgmtVO selectUrlMonitoring (Integer collectId) {
		// Rows marked as deleted are excluded by default.
		return selectUrlMonitoring ( collectId, false);
	}

	/*******************
	 * 주어진 collectId로 URL 모니터링 항목을 조회한다.
	 * ignoreDelete면 삭제된 행까지 가져옴
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 *******************/
	public UrlMonitoringMgmtVO selectUrlMonitoring(Integer collectId, boolean ignoreDelete) {
		List<UrlMonitoringMgmtVO> list = selectUrlMonitoringList(collectId, ignoreDelete);

		if ( list != null && list.size() > 0 ) {
			// Only the first row is used; null when none is found.
			return list.get(0);
		}
		return null;
	}

}
