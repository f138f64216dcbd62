package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.BaseMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollectMgmtService extends SqliteMemoryDatabase {
	
	protected static final Logger logger = LogManager.getLogger(CollectMgmtService.class);

	
	/**
	 * collect 목록 조회 (삭제 여부와 관계없이 del 전체)
	 * @param deviceId
	 * @param afterDate
	 * @return
	 */
	public List<Map<String, String>> selectCollectListIgnoreDeletion(String deviceId, String afterDate) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession();
		) {
			Map<String, Object> paramMap = Maps.newHashMap();

			paramMap.put("afterDate", afterDate);
			
			// For a null or empty deviceId the key is left out of paramMap, so both cases pass the
			// same parameters.
			if(!StringUtils.isEmpty(deviceId)) {
				paramMap.put("deviceId", deviceId);
			}

			list = session.selectList("collect.sql.selectCollectListIgnoreDeletion", paramMap);
			// String.valueOf turns a missing column into the text "null", never into null.
			// Reassigning the loop variable does not replace the list element, so the returned
			// rows change only through whatever addPropertyNotNull does to the map itself.
			for (Map<String, String> map : list) {
				map = addPropertyNotNull(map, "collectId", String.valueOf(map.get("COLLECT_ID")));
				map = addPropertyNotNull(map, "collectType", String.valueOf(map.get("COLLECT_TYPE")));				
				map = addPropertyNotNull(map, "groupId", String.valueOf(map.get("GROUP_ID")));				
				map = addPropertyNotNull(map, "groupName", String.valueOf(map.get("GROUP_NAME")));				
				map = addPropertyNotNull(map, "deviceId", String.valueOf(map.get("DEVICE_ID")));				
				map = addPropertyNotNull(map, "deviceName", String.valueOf(map.get("DEVICE_NAME")));				
				map = addPropertyNotNull(map, "deviceIp", String.valueOf(map.get("DEVICE_IP")));				
				map = addPropertyNotNull(map, "protocol", String.valueOf(map.get("PROTOCOL")));				
				map = addPropertyNotNull(map, "target", String.valueOf(map.get("TARGET")));				
				map = addPropertyNotNull(map, "monitorPattern", String.valueOf(map.get("MONITOR_PATTERN")));				
				map = addPropertyNotNull(map, "monitorInterval", String.valueOf(map.get("MONITOR_INTERVAL")));	
				map = addPropertyNotNull(map, "collectName", String.valueOf(map.get("COLLECT_NAME")));	
				map = addPropertyNotNull(map, "monItemId", String.valueOf(map.get("MON_ITEM_ID")));				
				map = addPropertyNotNull(map, "del", String.valueOf(map.get("DEL")));				
				map = addPropertyNotNull(map, "orderNo", String.valueOf(map.get("ORDER_NO")));				
				map = addPropertyNotNull(map, "modDate", String.valueOf(map.get("MOD_DATE")));				
				map = addPropertyNotNull(map, "regDate", String.valueOf(map.get("REG_DATE")));				
			}
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return list;
	}	
	
	/**
	 * Collect 삭제
	 * @param collectId
	 * @return int 1이면 에러
	 */
	public int removeCollect(Integer collectId) {
		try (
				SqlSession session = this.s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			// Returns 0 on success and 1 on any exception.
			session.update("collect.sql.removeCollectMain", paramMap);
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
	
		return 0;
	}

	/**
	 * Collect 삭제.
	 * @param vo
	 * @return int 1이면 에러
	 */
	public int removeCollect(BaseMgmtVO vo) {
		try (
				SqlSession session = this.s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
	
			// Returns 0 on success and 1 on any exception; the update statement takes vo as its
			// parameter.
			session.update("collect.sql.removeCollectMainVo", vo);
					
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Collect Type 구분 리스트
	 * @param groupId
	 * @param deviceId
	 * @return
	 */
	public List<String> selectDistinctCollectTypeList(Integer groupId, Integer deviceId) {
		List<String> list = Lists.newArrayList();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession();
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("groupId", groupId);
			
			list = session.selectList("collect.sql.selectDistinctCollectTypeList", paramMap);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return list;
	}

	/**
	 * Collect Type 구분 리스트
	 * @param deviceId
	 * @return
	 */
	public List<String> selectDistinctCollectTypeList(Integer deviceId) {
		// groupId is passed as null, so only deviceId is set.
		return selectDistinctCollectTypeList(null, deviceId);
	}	
	
	/**
	 * 이름이 같은 collect 리스트 조회
	 * @param deviceId
	 * @return
	 */
	public List<Map<String, String>> selectCollectByNameList(Integer deviceId, String collectName) {
		List<Map<String, String>> list = Lists.newArrayList();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession();
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectName", collectName);
			
			list = session.selectList("collect.sql.selectCollectByName", paramMap);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return list;
	}	

	/**
	 * 이름이 같은 collect 조회
	 * @param deviceId
	 * @return
	 */
	public Map<String, String> selectCollectByName(Integer deviceId, String collectName) {
		List<Map<String, String>> list = Lists.newArrayList();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession();
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectName", collectName);
			
			list = session.selectList("collect.sql.selectCollectByName", paramMap);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		// When several rows share the name, only the first one returned is used. Null means no
		// match or a failed query.
		if ( list == null || list.size() == 0 ) return null;

		return list.get(0);
	}	
	
	/**
	 * collect 리스트 조회 (평가판, collect 개수 제한이 없는 조회)
	 * @return
	 */
	public List<Map<String, String>> selectCollectIgnoreDeletionList() {
		// Unlike the list lookups above, this returns null, not an empty list, when the query
		// fails.
		List<Map<String, String>> colList = null;
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();

			colList = session.selectList("collect.sql.selectCollectIgnoreDeletion", paramMap);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return colList;
	}	
	
	/**
	 * collect 정보 조회
	 * @param collectId
	 * @return
	 */
	public Map<String, String> selectCollectIgnoreDeletion(Integer collectId) {
	    Map<String, String> col = null;
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			col = session.selectOne("collect.sql.selectCollectIgnoreDeletion", paramMap);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return col;
	}	
	
	/**
	 * deviceId 조회
	 * @param collectId
	 * @return
	 */
	public Integer selectDeviceId(Integer collectId) {
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			// A missing row returns null, while an exception returns 0 from the line below.
			return (Integer) session.selectOne("collect.sql.selectDeviceId", paramMap);
		} catch(Exception e) {
			logger.error(e.getMessage());
		}
		
		// This line is reached only after an exception.
		return 0;
	}
	
	/**
	 * collect 정보 조회
	 * @param groupId
	 * @param deviceId
	 * @param collectId
	 * @return
	 */
	public Map<String, String> selectCollect(Integer groupId, Integer deviceId, Integer collectId) {
	    Map<String, String> col = null;
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("groupId", groupId);
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectId", collectId);
			col = session.selectOne("collect.sql.selectCollect", paramMap);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return col;
	}	
	
	/**
	 * ORDER_NO 순으로 collect 리스트를 조회한다.
	 * @param groupId
	 * @param deviceId
	 * @return
	 */
	public List<Map<String, String>> selectCollectListByOrderNo(Integer groupId, Integer deviceId)  {
		List<Map<String, String>> collectList = new ArrayList<Map<String, String>>();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("groupId", groupId);
			paramMap.put("deviceId", deviceId);
			// Rows come ordered by group, then device, then order_no, then collect type.
			paramMap.put("orderBy", "d.group_id asc, d.device_id asc, c.order_no asc, collect_type asc");

			collectList = session.selectList("collect.sql.selectCollectList", paramMap);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		//버전에 따라 사용여부를 표시한다.
		collectList = selectAvailCollectList(collectList);
		
		return collectList;
	}

		
	/**
	 * collectId 별 Map 조회
	 * 
	 * @param groupId
	 * @param deviceId
	 * @param collectType
	 * @return
	 */
	public Map<Integer, Map<String, String>> selectCollectListAsMap(Integer groupId, Integer deviceId, String collectType) {

		List<Map<String, String>> list = selectCollectList(groupId, deviceId, collectType, null, null);
	
		// Maps.uniqueIndex throws IllegalArgumentException when two rows share a COLLECT_ID, and
		// it returns an immutable map. The empty case below returns a mutable HashMap.
		if(list != null && list.size() > 0)
			return Maps.uniqueIndex(list, s -> Integer.valueOf(s.get("COLLECT_ID") + ""));
	
		return new HashMap<Integer, Map<String, String>>();
	}

	/**
	 * collect type 별 collect 리스트 조회
	 * @param groupId
	 * @param deviceId
	 * @param collectType
	 * @return
	 */
	public List<Map<String, String>> selectCollectList(Integer groupId, Integer deviceId, String collectType) {
		return selectCollectList(groupId, deviceId, collectType, null, null);
	}

	/**
	 * 특정 collect type 별 collect 리스트 조회
	 * @param groupId
	 * @param deviceId
	 * @param collectTypeList
	 * @return
	 */
	public List<Map<String, String>> selectCollectList(Integer groupId, Integer deviceId, List<String> collectTypeList) {
		return selectCollectList(groupId, deviceId, collectTypeList, null, null);
	}	
	
	/**
	 * page 지원      
	 * collect type 별 collect 리스트 조회 
	 * @param groupId
	 * @param deviceId
	 * @param collectType
	 * @param offset
	 * @param rowCount
	 * @return
	 */
	public List<Map<String, String>> selectCollectList(Integer groupId, Integer deviceId, String collectType, Integer offset, Integer rowCount) {
		List<String> collectTypeList = Lists.newArrayList();
		
		// A null or empty collectType leaves the type list empty.
		if(collectType != null && !collectType.isEmpty())
			collectTypeList.add(collectType);
		
		return selectCollectList(groupId, deviceId, collectTypeList, offset, rowCount);
	}
	
	/**
	 * page 지원      
	 * 특정 collectType 별 collect 리스트 조회
	 * @param groupId
	 * @param deviceId
	 * @param collectTypeList
	 * @param offset
	 * @param rowCount
	 * @return
	 */
	public List<Map<String, String>> selectCollectList(Integer groupId, Integer deviceId, List<String> collectTypeList, Integer offset, Integer rowCount) {
		List<Map<String, String>> collectList = new ArrayList<Map<String, String>>();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("groupId", groupId);
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectTypeValue", JoinUtil.joinEnclosed(collectTypeList, ",", "'"));
			
			//page 지원 
			paramMap.put("rowCount", rowCount);
			paramMap.put("offset", offset);
			
			paramMap.put("orderBy", "C.ORDER_NO asc");
			
			collectList = session.selectList("collect.sql.selectCollectList", paramMap);
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		//버전에 따라 사용여부를 표시한다.
		collectList = selectAvailCollectList(collectList);

		return collectList;
	}
	
	//collectId 순으로 sorting 한 복사본을 반환한다.
	private List<Map<String, String>> sortCollectListByCollectId(List<Map<String, String>> collectList) {

		// The cast requires collectList to be an ArrayList, or it throws ClassCastException.
		// Sorting a clone leaves the caller's list order unchanged.
		List<Map<String, String>> sortedCollectList = (ArrayList<Map<String, String>>) ((ArrayList<Map<String, String>>) collectList).clone();

		class CollectIdComparator implements Comparator<Map<String, String>> {
			public int compareByCollectId(Map<String, String> a, Map<String, String> b) {
				// This reads the lowercase "collect_id" key. A missing value becomes the text
				// "null", and the parse then throws NumberFormatException.
				Integer collectIdA = Integer.valueOf(String.valueOf(a.get("collect_id")));
				Integer collectIdB = Integer.valueOf(String.valueOf(b.get("collect_id")));

				return collectIdA - collectIdB;
			}

			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				return compareByCollectId(a, b);
			}
		}
		Collections.sort(sortedCollectList, new CollectIdComparator());
		
		return sortedCollectList;
	}

	/**
	 * 버전별 사용 가능 collect 평가판 5개 제한
	 * @param collectList
	 * @return
	 */
	private List<Map<String, String>> selectAvailCollectList(List<Map<String, String>> collectList) {
		boolean isUnlimited = LicenseManager.isProLicense();

		if(collectList != null && collectList.size() > 0) {
			int count = 0;
			String deviceId = "";

			//device 별로 나누어 count로 사용 가능여부 결정
			List<Map<String, String>> sortedCollectList = this.sortCollectListByCollectId(collectList);
			
			// The loop runs over the sorted copy, but that copy is a shallow ArrayList clone that
			// shares its element maps, so each "avail" put here also lands on the rows of
			// collectList, which is what gets returned.
			for (Map<String, String> c : sortedCollectList) {
				// The per-device count restarts whenever device_id differs from the previous row
				// in collect_id order. Example: without a pro license, seven rows of one available
				// device in a row give "true" to the first five and "false" to the last two.
				if (!deviceId.equals(String.valueOf(c.get("device_id")))) {
					count = 0;
					deviceId = String.valueOf(c.get("device_id"));
				}

				String avail = "false";
				// When the device is not available, every row of that device gets "false", even
				// under a pro license.
				if ( DeviceCache.getInstance().isDeviceAvailable(deviceId) ) {
					// Without a pro license, at most five rows per device run are marked
					// available.
					if (isUnlimited || count < 5) {
						avail = "true";
					}
				}
				c.put("avail", avail);
				// The count also advances for rows marked "false", so every row past the fifth of
				// the same device run stays "false".
				count++;
			}

		} else {
			return collectList;
		}
		
		return collectList;
	}	
	

	/**
	 * 특정 group 의 전체 collect count 를 반환 한다.
	 * @param groupId
	 * @param deviceId
	 * @return
	 */
	public int selectCollectCount(Integer groupId, Integer deviceId) {
		int count = 0;
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("groupId", groupId);
			paramMap.put("deviceId", deviceId);
			
			// A null result or any query error ends up returning 0, so 0 also stands for failure.
			count = session.selectOne("collect.sql.selectCollectCount", paramMap);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return count;
	}
	
	/**
	 * 전달받은 session 으로 collect count 를 조회한다.
	 * @param session
	 * @param groupId
	 * @param deviceId
	 * @return
	 */
	public int selectCollectCount(SqlSession session, Integer groupId, Integer deviceId) {
		int count = 0;
		
		Map<String, Object> paramMap = Maps.newHashMap();
		
		paramMap.put("groupId", groupId);
		paramMap.put("deviceId", deviceId);
		
		// Exceptions are not caught here and propagate to the caller, who owns the session and its
		// closing. A null count would fail when unboxing to int.
		count = session.selectOne("collect.sql.selectCollectCount", paramMap);

		return count;
	}
	
	
	public boolean isExistCollect(Integer deviceId, String collectType) {
		return isExistCollect(deviceId, collectType, null);
	}
	
	
	/**
	 * deviceId별 특정 collectType가 있는지 여부를 판단한다. 
	 * 동일 collecType이 여러개 있을 수 있으므로, collectList를 확인하도록 한다.
	 * @param deviceId
	 * @param collectType
	 * @param extCond
	 * @return 
	 */
	public boolean isExistCollect(Integer deviceId, String collectType, String extCond) {
		List<Map<String, String>> collectList = new ArrayList<Map<String, String>>();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession();
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			paramMap.put("extCond", extCond);
			
			collectList = session.selectList("collect.sql.isExistCollect", paramMap);
			// One matching row is enough; several rows of the same type all count as existing.
			if(collectList != null && collectList.size() > 0) {
				return true;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return false;
	}


}
