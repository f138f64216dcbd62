package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.UrlMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.VmwareMonitoringMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * (십){모니터링}관리 서비스.<br />
 */
public class CollectMgmtService extends SqliteMemoryDatabase {

	/** logger */
	protected static final Logger logger = LogManager.getLogger(CollectMgmtService.class);
	
	/**
	 * URL(웹){모니터링} 항목 목록을 구성한다.<br />
	 * 
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public List<UrlMonitoringMgmtVO> selectUrlMonitoringList(Integer collectId, boolean ignoreDelete) {
		
		List<UrlMonitoringMgmtVO> urlMonitoringList = Lists.newArrayList();
		
		// Alert conditions are loaded through this same session inside the try block, so the
		// session must stay open until the loop below has finished.
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectType", "URL");
			paramMap.put("collectId", collectId);
			
			// The mapper receives the flag as the string "1" or "0", not as a boolean.
			if(ignoreDelete) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}
			
			urlMonitoringList = sqlSession.selectList("collect.sql.selectUrlMonitoringList", paramMap);
			if(urlMonitoringList.size() > 0 && urlMonitoringList != null) {
				for(UrlMonitoringMgmtVO urlMonMgmt : urlMonitoringList) {
					urlMonMgmt.setAlertConditionList(getAlertConditionList(urlMonMgmt.getCollectId(), sqlSession));
				}
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return urlMonitoringList;
	}
	
	/**
	 * Unlike the list selectors, this method rethrows after logging, so callers see the failure.
	 */
	public List<Map<String, Object>> selectUrlMonitoringItem(int deviceId) {
		
		List<Map<String, Object>> itemList = Lists.newArrayList();
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectName", "url");
			
			itemList = sqlSession.selectList("collect.sql.selectUrlMonitoringItem", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The rethrow compiles without a throws clause because the body throws only unchecked
			// exceptions.
			throw e;
		}
		
		return itemList;
	}

	/**
	 * 매트릭스{모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectType
	 * @param collectId
	 * @return
	 */
	public MetricsMonitoringMgmtVO selectMetricsMonitoring(String collectType, Integer collectId) {
		// Same as the three-argument form with ignoreDelete false.
		return selectMetricsMonitoring(collectType, collectId, false);
	}
	
	/**
	 * 매트릭스{모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectType
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public MetricsMonitoringMgmtVO selectMetricsMonitoring(String collectType, Integer collectId,
														   boolean ignoreDelete) {
		
		// Returns only the first row and drops any others. Returns null when nothing matches or
		// when the query failed, because the list method then returns an empty list.
		List<MetricsMonitoringMgmtVO> list = selectMetricsMonitoringList(collectType, collectId, ignoreDelete);
		
		if(list != null && list.size() > 0) {
			return list.get(0); 
		}
		
		return null;
	}

	/**
	 * 매트릭스{모니터링} 항목 목록을 구성한다.<br />
	 * 
	 * @param collectType
	 * @param deviceId
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public List<MetricsMonitoringMgmtVO> selectMetricsMonitoringList(String collectType, Integer deviceId,
																	 Integer collectId, boolean ignoreDelete) {
		
		List<MetricsMonitoringMgmtVO> monitoringList = Lists.newArrayList();
		
		try(SqlSession session = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectType", collectType);
			paramMap.put("collectId", collectId);
			paramMap.put("deviceId", deviceId);
			
			if(ignoreDelete) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}
			
			// A null deviceId or collectId is passed to the mapper as is. The three-argument
			// overload always sends deviceId as null.
			monitoringList = session.selectList("collect.sql.selectMetricsMonitoringList", paramMap);
			if(monitoringList.size() > 0 && monitoringList != null) {
				for(MetricsMonitoringMgmtVO metricsMonMgmt : monitoringList) {
					metricsMonMgmt.setAlertConditionList( getAlertConditionList(metricsMonMgmt.getCollectId(), session) );
				}
			}
			
 		} catch (Exception e) {
 			logger.error(e.getMessage(), e);
		}
		
		return monitoringList;
	}

	/**
	 * 매트릭스{모니터링} 항목 목록을 구성한다.<br />
	 * 
	 * @param collectType
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public List<MetricsMonitoringMgmtVO> selectMetricsMonitoringList(String collectType, Integer collectId,
																	 boolean ignoreDelete) {
		// deviceId is fixed to null here, so only collectType, collectId and the delete flag are
		// sent.
		return selectMetricsMonitoringList(collectType, null, collectId, ignoreDelete);
	}
	
	/**
	 * 플러그인{모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectId
	 * @return
	 */
	public PluginMonitoringMgmtVO selectPluginMonitoring(Integer collectId) {
		return selectPluginMonitoring(collectId, false);
	}
	
	/**
	 * 플러그인{모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public PluginMonitoringMgmtVO selectPluginMonitoring(Integer collectId, boolean ignoreDelete) {
		
		List<PluginMonitoringMgmtVO> list = selectPluginMonitoringList(collectId, ignoreDelete);
		
		if(list != null && list.size() > 0) {
			return list.get(0); 
		}
		
		return null;
	}
	
	/**
	 * 플러그인{모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public List<PluginMonitoringMgmtVO> selectPluginMonitoringList(Integer collectId, boolean ignoreDelete) {
		
		List<PluginMonitoringMgmtVO> monitoringList = Lists.newArrayList();
		
		// This method and the plugin count methods open the session with getSqlSession(true); the
		// other methods use the no-argument form.
		try(SqlSession session = this.s_memoryMapClient.getSqlSession(true);) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectType", "PLG");
			paramMap.put("collectId", collectId);
			
			if(ignoreDelete) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}
			
			monitoringList = session.selectList("collect.sql.selectPluginMonitoringList", paramMap);
			if(monitoringList != null && !monitoringList.isEmpty()) {
				for(PluginMonitoringMgmtVO pluginMonMgmt : monitoringList) {
					pluginMonMgmt.setAlertConditionList(getAlertConditionList(pluginMonMgmt.getCollectId(), session));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return monitoringList;
	}
	
	/**
	 * Returns 0 on success and 1 on any exception. The update count is discarded, so 0 also comes
	 * back when no row matched collectId.
	 */
	public int updateCollectName(Integer collectId, String collectName) {
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectId", collectId);
			paramMap.put("collectName", collectName);
			// modDate is sent as formatted text in the pattern yyyy-MM-dd HH:mm:ss.
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			
			sqlSession.update("collect.sql.updateCollectName", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Same 0/1 result convention as updateCollectName. monitorInterval is passed through as a
	 * string without checks.
	 */
	public int updateCollectMonitorInterval(Integer collectId, String monitorInterval) {
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectId", collectId);
			paramMap.put("monitorInterval", monitorInterval);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			
			sqlSession.update("collect.sql.updateCollectMonitorInterval", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * VMware(가상){모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectId
	 * @return
	 */
	public VmwareMonitoringMgmtVO selectVmwareMonitoring(Integer collectId) {
		return selectVmwareMonitoring(collectId, false);
	}
	
	/**
	 * VMware(가상){모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public VmwareMonitoringMgmtVO selectVmwareMonitoring(Integer collectId, boolean ignoreDelete) {
		
		List<VmwareMonitoringMgmtVO> list = selectVmwareMonitoringList(collectId, ignoreDelete);
		
		if(list != null && list.size() > 0) {
			return list.get(0); 
		}
		
		return null;
	}
	
	/**
	 * VMware(가상){모니터링} 항목을 구성한다.<br />
	 * 
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public List<VmwareMonitoringMgmtVO> selectVmwareMonitoringList(Integer collectId, boolean ignoreDelete) {
		
		List<VmwareMonitoringMgmtVO> vmwareMonitoringList = Lists.newArrayList();
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectType", "VMM");
			paramMap.put("collectId", collectId);
			
			if(ignoreDelete) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}
			
			vmwareMonitoringList = sqlSession.selectList("collect.sql.selectVmwareMonitoringList", paramMap);
			if(vmwareMonitoringList.size() > 0 && vmwareMonitoringList != null) {
				for(VmwareMonitoringMgmtVO vmwareMonMgmt : vmwareMonitoringList) {
					vmwareMonMgmt.setAlertConditionList(getAlertConditionList(vmwareMonMgmt.getCollectId(), sqlSession));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return vmwareMonitoringList;
	}
	
	/**
	 * 장비 모니터링 항목 통계를 구성한다.<br />
	 * 
	 * @return
	 */
	public List<Map<String, Object>> selectDeviceCollectParamStat() {
		
		List<Map<String, Object>> list = Lists.newArrayList();
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> param = Maps.newHashMap();
			
			list = sqlSession.selectList("collect.sql.selectDeviceCollectParamStat", param);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Rethrown after logging, so an empty list means the query found no rows, not that it
			// failed.
			throw e;
		}
		
		return list;
	}

	/**
	 * 사용중인 plugin_id 목록을 조회하여 plugin_id 별 사용 건수를 집계한다.
	 *
	 * @return plugin_id -> 사용 건수 맵. 실패 시 빈 맵.
	 */
	public Map<String, Integer> getPluginUsageCounts() {

		Map<String, Integer> counts = new HashMap<String, Integer>();

		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession(true);) {

			// Each active use yields one row, so the same plugin id can appear many times.
			List<String> pluginIds = sqlSession.selectList("collect.sql.selectActivePluginIds");
			if(pluginIds != null) {

				for(String pid : pluginIds) {

					// Null and empty ids are skipped and never become map keys.
					if(pid != null && pid.length() > 0) {

						Integer c = counts.get(pid);
						// Counts occurrences per id, for example the rows a, a, b give a=2 and
						// b=1.
						counts.put(pid, (c == null ? 0 : c.intValue()) + 1);
					}
				}
			}
		} catch (Exception e) {
			// On failure the map holds whatever was counted so far, which is empty if the query
			// itself failed.
			logger.error("getPluginUsageCounts failed.", e);
		}

		return counts;
	}

	/**
	 * 플러그인 ID 와 버전에 해당하는 수집 사용 건수를 조회한다.
	 *
	 * @param pluginId
	 * @param pluginVersion
	 * @return 사용 건수 (조회 결과가 없으면 0)
	 */
	public int getPluginVersionUsageCount(String pluginId, String pluginVersion) {

		// There is no catch here, so query or cast failures reach the caller instead of turning
		// into 0.
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession(true);) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("pluginId", pluginId);
			paramMap.put("pluginVersion", pluginVersion);

			// A null result, such as no row, is reported as 0.
			Integer count = (Integer) sqlSession.selectOne("collect.sql.selectPluginVersionUsageCount", paramMap);
			return (count == null ? 0 : count.intValue());
		}
	}

	/**
	 * 플러그인 ID 에 해당하는 수집 사용 건수를 조회한다.
	 *
	 * @param pluginId 플러그인 ID
	 * @return 사용 건수 (조회 결과가 없으면 0)
	 */
	public int getPluginUsageCount(String pluginId) {

		// Like the version count, this method lets exceptions propagate and maps a null result to
		// 0.
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession(true);) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("pluginId", pluginId);

			Integer count = (Integer) sqlSession.selectOne("collect.sql.selectPluginUsageCount", paramMap);
			return (count == null ? 0 : count.intValue());
		}
	}
}
