package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AclCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collection-setting access over the in-memory SQLite database inherited as s_memoryMapClient.
 * Each method opens its own session and logs and swallows every exception, so failures show up as
 * return code 1, a null VO or a short or empty list.
 */
public class CollectMgmtService extends SqliteMemoryDatabase {

	protected static final Logger logger = LogManager.getLogger(CollectMgmtService.class);


	/****************************************************************************
	 *	SNMP 모니터링 항목 추가
	 ****************************************************************************/
	public int insertSnmpMonitoring(SnmpMonitoringMgmtVO vo) {
		// Return code convention: 0 means every statement ran, 1 means the VO was left untouched
		// or an exception was logged.
		int returnValue = 1;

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

			session.insert("collect.sql.insertCollectSnmpMonitoring", paramMap);
			// The insert statement must write the generated key back into paramMap under "id". If
			// it does not, String.valueOf(null) gives "null", Integer.valueOf throws
			// NumberFormatException, and the method returns 1.
			int collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));
			// Set before insertOdiCollectSnmpOpt because that statement takes the VO itself and
			// needs the new key.
			vo.setCollectId(collectId);
			session.insert("collect.sql.insertOdiCollectSnmpOpt", vo);

			// 알림 조건
			for(AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
				alertCond.setCollectId(collectId);
				session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
			}

			returnValue = 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return returnValue;
	}

	/****************************************************************************
	 *	SNMP 모니터링 항목 수정
	 ****************************************************************************/
	public int updateSnmpMonitoring(SnmpMonitoringMgmtVO vo) {
		int returnValue = 1;

		//check exist
		SnmpMonitoringMgmtVO exist = this.selectSnmpMonitoring(vo.getCollectId());
		if(exist == null) {
			return returnValue;
		}

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			// Unboxed from the VO, so a null collectId would already have failed in the lookup
			// above.
			int collectId = vo.getCollectId();
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("protocol", vo.getProtocol());
			paramMap.put("target", vo.getTarget());
			paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
			paramMap.put("monitorInterval", vo.getMonitorInterval());
			// modDate is stamped here, while insert takes regDate from the caller.
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			session.update("collect.sql.updateCollectSnmpMonitoring", paramMap);
			session.update("collect.sql.updateOdiCollectSnmpOpt", vo);

			// 알림 조건
			session.delete("collect.sql.deleteOdiCollectAlertCondition", paramMap);

			for(AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
				alertCond.setCollectId(collectId);
				session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
			}

			returnValue = 0;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return returnValue;
	}

	/****************************************************************************
	 *  SNMP 모니터링 정보 하나를 리턴한다.
	 ****************************************************************************/
	public SnmpMonitoringMgmtVO selectSnmpMonitoring(Integer collectId) {
		return this.selectSnmpMonitoring(collectId, false);
	}

	public SnmpMonitoringMgmtVO selectSnmpMonitoring(Integer collectId, boolean isIgnoreDelete) {

		SnmpMonitoringMgmtVO vo = null;

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);

			// Passed to the mapper as the text "1" or "0", not as a boolean.
			if(isIgnoreDelete == true) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}

			vo = session.selectOne("collect.sql.selectSnmpMonitoring", paramMap);

			if( vo != null ) {
				// Loaded with the same session, so this must happen before the try block closes
				// it.
				vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return vo;
	}

	/****************************************************************************
	 *  SNMP 모니터링 정보 조회
	 ****************************************************************************/
	public List<SnmpMonitoringMgmtVO> selectSnmpMonitoringList() {
		// Fixed window of offset 0 and rowCount 1000 with no extra condition.
		return this.selectSnmpMonitoringList(null, 0, 1000);
	}

	public List<SnmpMonitoringMgmtVO> selectSnmpMonitoringListOfDevice(String deviceId) {
		// 작은따옴표를 이스케이프하여 SQL 조건에 그대로 삽입되지 않도록 한다.
		String subCondition = " and c.DEVICE_ID = " + "'" + String.valueOf(deviceId).replace("'", "''") + "'" + " ";

		return this.selectSnmpMonitoringList(subCondition);
	}

	public List<SnmpMonitoringMgmtVO> selectSnmpMonitoringList(String subCondition) {
		// rowCount 0 is passed through as is. How the mapper treats 0 decides how many rows come
		// back.
		return this.selectSnmpMonitoringList(subCondition, 0, 0);
	}

	/**
	 * subCondition is raw SQL text starting with " and ", so it can only extend conditions the
	 * mapper already has.
	 */
	public List<SnmpMonitoringMgmtVO> selectSnmpMonitoringList(String subCondition, int offset, int rowCount) {
		List<SnmpMonitoringMgmtVO> snmpPollingList = new ArrayList<>();

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("subCondition", subCondition);
			// "SNP" is the collect type code the mapper filters on for this list.
			paramMap.put("collectTypeSnmp", "SNP");
			paramMap.put("rowCount", rowCount);
			paramMap.put("offset", offset);

			snmpPollingList = session.selectList("collect.sql.selectSnmpMonitoringList", paramMap);

			// Each row triggers one extra alert-condition query on the same session. If one of
			// them throws, the rows read so far are returned, and later rows carry no conditions.
			if(snmpPollingList != null && snmpPollingList.size() > 0) {
				for(SnmpMonitoringMgmtVO vo : snmpPollingList) {
					vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return snmpPollingList;
	}

	/****************************************************************************
	 *  디바이스의 인터페이스 목록 가져오기
	 ****************************************************************************/
	public List<SnmpMonitoringMgmtVO> selectIfListOfDevice(Integer deviceId, String ifName) {
		List<SnmpMonitoringMgmtVO> snmpPollingList = new ArrayList<>();

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectName", ifName);
			// Same "SNP" type code as the SNMP list, with the interface name bound as collectName.
			paramMap.put("collectTypeSnmp", "SNP");

			snmpPollingList = session.selectList("collect.sql.selectIfListOfDevice", paramMap);

			if(snmpPollingList != null && snmpPollingList.size() > 0) {
				for(SnmpMonitoringMgmtVO vo : snmpPollingList) {
					vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return snmpPollingList;
	}
	
	/****************************************************************************
	 *	WMM 모니터링 항목 추가
	 ****************************************************************************/
	public int insertWmmMonitoring(WmmMonitoringMgmtVO vo) {
		int returnValue = 1;
		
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
			
			session.insert("collect.sql.insertCollectWmmMonitoring", paramMap);
			
			// Same generated-key readback as the SNMP insert. WMM has no option-table row, only
			// the main record and its alert conditions.
			int collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));
			vo.setCollectId(collectId);
			
			//alert condition
			for(AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
				alertCond.setCollectId(collectId);
				session.insert("collect.sql.insertOdiCollectAlertCondition", alertCond);
			}
			
			returnValue = 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return returnValue;
	}
	
	/****************************************************************************
	 *	WMM 모니터링 항목 수정
	 ****************************************************************************/
	public int updateWmmMonitoring(WmmMonitoringMgmtVO vo) {
		int returnValue = 1;
		
		//check exist
		SnmpMonitoringMgmtVO exist = this.selectSnmpMonitoring(vo.getCollectId());
		if(exist == null) {
			return returnValue;
		}
		
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			
			// Only the main WMM record is changed. Protocol and alert conditions stay as stored,
			// unlike the SNMP update.
			int collectId = vo.getCollectId();
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("target", vo.getTarget());
			paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
			paramMap.put("monitorInterval", vo.getMonitorInterval());
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			
			session.update("collect.sql.updateCollectWmmMonitoring", paramMap);
			
			returnValue = 0;
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return returnValue;
	}
	
	/****************************************************************************
	 *  WMM 모니터링 정보 하나를 리턴한다.
	 ****************************************************************************/
	public WmmMonitoringMgmtVO selectWmmMonitoring(Integer collectId) {
		
		WmmMonitoringMgmtVO vo = null;
		
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			
			
			vo = session.selectOne("collect.sql.selectWmmMonitoring", paramMap);
			
			if(vo != null) {
				vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return vo;
	}
	
	/****************************************************************************
	 *  WMM 모니터링 정보 조회
	 ****************************************************************************/
	public List<WmmMonitoringMgmtVO> selectWmmMonitoringList(){
		return this.selectWmmMonitoringList(null);
	}
	
	public List<WmmMonitoringMgmtVO> selectWmmMonitoringListOfDevice(Integer deviceId){
		 // The Integer is concatenated as is, so a null deviceId produces "c.DEVICE_ID = null",
		 // which SQL comparison never matches.
		 String subCondition = " and c.DEVICE_ID = " + deviceId +  " ";
		 
		 return this.selectWmmMonitoringList(subCondition);
	}
	
	public List<WmmMonitoringMgmtVO> selectWmmMonitoringList(String subCondition){
		// Default window is offset 0 and rowCount 1000.
		return this.selectWmmMonitoringList(subCondition,0,1000);
	}
	
	public List<WmmMonitoringMgmtVO> selectWmmMonitoringList(String subCondition,int offset,int rowCount) {
		   List<WmmMonitoringMgmtVO> list = Lists.newArrayList();
		   
		   try (SqlSession session = s_memoryMapClient.getSqlSession()) {
		         Map<String, Object> paramMap = Maps.newHashMap();
		         // The WMM type code is bound under the key collectTypePort, not collectTypeSnmp,
		         // so the mapper must read that name.
		         paramMap.put("collectTypePort", "WMM");
		         paramMap.put("subCondition", subCondition);
		         paramMap.put("rowCount", rowCount);
		         paramMap.put("offset", offset);

		         list = session.selectList("collect.sql.selectWmmMonitoringList", paramMap);
		         if(list.size() > 0 && list!=null) {
		              for(WmmMonitoringMgmtVO vo : list) {
		                   vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
		              }
		         }
		    } catch (Exception e) {
		         logger.error(e.getMessage(), e);
		    }
		      
		   return list;
	}
	

	/**************************************************************************************************
	 *  AWS : Cloud Watch Log 모니터링 정보 하나를 리턴한다.(ACL)
	 **************************************************************************************************/
	public AclCloudWatchVO selectCloudWatchLogMonitoring(Integer collectId) {
		return selectCloudWatchLogMonitoring(collectId, false);
	}

	public AclCloudWatchVO selectCloudWatchLogMonitoring(Integer collectId, boolean isIgnoreDelete) {

		AclCloudWatchVO vo = null;

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);

			if(isIgnoreDelete == true) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}

			vo = session.selectOne("collect.sql.selectAclMonitoring", paramMap);

			if( vo != null ) {
				vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return vo;
	}
	
	
	/**************************************************************************************************
	 *  AWS : Cloud Watch Log 모니터링 정보 조회(ACL)
	 **************************************************************************************************/
	public List<AclCloudWatchVO> selectCloudWatchLogMonitoringList(Integer deviceId){

		// Condition text is built from the Integer and appended to the mapper's query as is.
		String subCondition = " and c.DEVICE_ID = " + deviceId +  " ";

		List<AclCloudWatchVO> list = Lists.newArrayList();

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			// ACL rows use the same collectTypePort key as WMM, with a different code.
			paramMap.put("collectTypePort", "ACL");
			paramMap.put("subCondition", subCondition);
			// Fixed to the first 1000 rows from offset 0, with no paging parameters exposed.
			paramMap.put("rowCount", 1000);
			paramMap.put("offset", 0);

			list = session.selectList("collect.sql.selectAclMonitoringList", paramMap);
			if(list.size() > 0 && list!=null) {
				for(AclCloudWatchVO vo : list) {
					vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return list;
	}

	/****************************************************************************
	 *  AWS : Cloud Watch 모니터링 정보 하나를 리턴한다.(ACW)
	 ****************************************************************************/
	public AcwCloudWatchVO selectCloudWatchMonitoring(Integer collectId) {
		return selectCloudWatchMonitoring(collectId, false);
	}

	public AcwCloudWatchVO selectCloudWatchMonitoring(Integer collectId, boolean isIgnoreDelete) {

		AcwCloudWatchVO vo = null;

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);

			if(isIgnoreDelete == true) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}

			vo = session.selectOne("collect.sql.selectAcwMonitoring", paramMap);

			if( vo != null ) {
				vo.setAlertConditionList(this.getAlertConditionList(vo.getCollectId(), session));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return vo;
	}

}
