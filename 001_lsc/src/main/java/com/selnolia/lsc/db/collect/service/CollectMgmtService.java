package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollectMgmtService extends SqliteMemoryDatabase
{
	protected final static Logger logger = LogManager.getLogger(CollectMgmtService.class);

	
	// snmp trap OPT
	
	public int insertSnmpTrapMonitoring(SnmpTrapMonitoringMgmtVO vo)
	{
		int collectId = -1;
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();;
			paramMap.put("deviceId", vo.getDeviceId());
			paramMap.put("collectType", vo.getCollectType());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("protocol", "UDP"); // lsc 기본 프로토콜
			paramMap.put("target", "");
			paramMap.put("monitorPatternValue", "");
			paramMap.put("monitorInterval", 0);
			paramMap.put("regDate", vo.getRegDate());
			session.insert("collect.sql.insertCollectSnmpTrapMonitoring", paramMap);
			// The mapped insert must write the generated key back into paramMap under "id". If it
			// does not, String.valueOf(null) yields "null", parsing throws, and the method returns
			// 1.
			collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));
			vo.setCollectId(collectId);
			
			
			TrapOptMgmtVO trapOpt = vo.getTrapOpt();
			Map<String, Object> paramTrapOptMap = Maps.newHashMap();
			// The option and instance rows take collectId from trapOpt, not from the id generated
			// above, so trapOpt must already carry the collect id.
			paramTrapOptMap.put("collectId", trapOpt.getCollectId());
			paramTrapOptMap.put("optType", trapOpt.getOptType());
			paramTrapOptMap.put("snmpSecurityLevel", trapOpt.getSnmpSecurityLevel());
			paramTrapOptMap.put("snmpVersion", trapOpt.getSnmpVersion());
			paramTrapOptMap.put("snmpUserId", trapOpt.getSnmpUserId());
			paramTrapOptMap.put("snmpAuthProtocol", trapOpt.getSnmpAuthProtocol());
			paramTrapOptMap.put("snmpAuthPassword", trapOpt.getSnmpAuthPassword());
			paramTrapOptMap.put("snmpPrivProtocol", trapOpt.getSnmpPrivProtocol());
			paramTrapOptMap.put("snmpPrivPassword", trapOpt.getSnmpPrivPassword());
			paramTrapOptMap.put("snmpContextname", trapOpt.getSnmpContextname());
			paramTrapOptMap.put("snmpEngineid", trapOpt.getSnmpEngineid());
			// Only community, instance value and instance text go through escapeSql; the SNMP
			// credentials and identifiers are stored as given.
			paramTrapOptMap.put("community", SqlScriptRunner.escapeSql(trapOpt.getCommunity()));
			session.insert("collect.sql.insertOdiCollectTrapOpt", paramTrapOptMap);
			Integer optId = Integer.valueOf(String.valueOf(paramTrapOptMap.get("id")));
			trapOpt.setOptId(optId);
			
			
			
			// A null instance list throws here after the collect and option rows were already
			// inserted; the method then returns 1.
			for (TrapOptInstance instance : trapOpt.getInstances()) {
				Map<String, Object> paramTrapOptInsMap = Maps.newHashMap();
				paramTrapOptInsMap.put("collectId", trapOpt.getCollectId());
				paramTrapOptInsMap.put("optId", trapOpt.getOptId());
				paramTrapOptInsMap.put("instOid", instance.getOid());
				paramTrapOptInsMap.put("instVal", SqlScriptRunner.escapeSql(instance.getVal()));
				paramTrapOptInsMap.put("instText", SqlScriptRunner.escapeSql(instance.getText()));
				session.insert("collect.sql.insertOdiCollectTrapOptInst", paramTrapOptInsMap);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Returns 0 on success and 1 on any failure; the new ids are reported through
			// vo.setCollectId and trapOpt.setOptId.
			return 1;
		}
		
		return 0;
	}

	
	public int updateSnmpTrapMonitoring(SnmpTrapMonitoringMgmtVO vo)
	{
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();;
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			session.update("collect.sql.updateOdiCollectChangeModDate", paramMap);
			
			// Instance rows are removed before option rows, in the same order as
			// removeSnmpTrapMonitoring. Both deletes key on collectId only, so every option of the
			// collect is replaced by the single one inserted below.
			session.delete("collect.sql.removeCollectTrapOptInst", paramMap);
			session.delete("collect.sql.removeOdiCollectTrapOpt", paramMap);
			
			
			TrapOptMgmtVO trapOpt = vo.getTrapOpt();
			Map<String, Object> paramTrapOptMap = Maps.newHashMap();
			paramTrapOptMap.put("collectId", trapOpt.getCollectId());
			paramTrapOptMap.put("optType", trapOpt.getOptType());
			paramTrapOptMap.put("snmpSecurityLevel", trapOpt.getSnmpSecurityLevel());
			paramTrapOptMap.put("snmpVersion", trapOpt.getSnmpVersion());
			paramTrapOptMap.put("snmpUserId", trapOpt.getSnmpUserId());
			paramTrapOptMap.put("snmpAuthProtocol", trapOpt.getSnmpAuthProtocol());
			paramTrapOptMap.put("snmpAuthPassword", trapOpt.getSnmpAuthPassword());
			paramTrapOptMap.put("snmpPrivProtocol", trapOpt.getSnmpPrivProtocol());
			paramTrapOptMap.put("snmpPrivPassword", trapOpt.getSnmpPrivPassword());
			paramTrapOptMap.put("snmpContextname", trapOpt.getSnmpContextname());
			paramTrapOptMap.put("snmpEngineid", trapOpt.getSnmpEngineid());
			paramTrapOptMap.put("community", SqlScriptRunner.escapeSql(trapOpt.getCommunity()));
			session.insert("collect.sql.insertOdiCollectTrapOpt", paramTrapOptMap);
			// The re-inserted option gets a new optId, which the instance rows below must
			// reference.
			Integer optId = Integer.valueOf(String.valueOf(paramTrapOptMap.get("id")));
			trapOpt.setOptId(optId);
			
			for (TrapOptInstance instance : trapOpt.getInstances()) {
				Map<String, Object> paramTrapOptInsMap = Maps.newHashMap();
				paramTrapOptInsMap.put("collectId", trapOpt.getCollectId());
				paramTrapOptInsMap.put("optId", trapOpt.getOptId());
				paramTrapOptInsMap.put("instOid", instance.getOid());
				paramTrapOptInsMap.put("instVal", SqlScriptRunner.escapeSql(instance.getVal()));
				paramTrapOptInsMap.put("instText", SqlScriptRunner.escapeSql(instance.getText()));
				session.insert("collect.sql.insertOdiCollectTrapOptInst", paramTrapOptInsMap);
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}
	
	
	public int updateSnmpTrapMonitoringV3CfgOverwrite(TrapOptMgmtVO trapOpt)
	{
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramTrapOptMap = Maps.newHashMap();
			paramTrapOptMap.put("collectId", trapOpt.getCollectId());
			paramTrapOptMap.put("snmpSecurityLevel", trapOpt.getSnmpSecurityLevel());
			paramTrapOptMap.put("snmpAuthProtocol", trapOpt.getSnmpAuthProtocol());
			paramTrapOptMap.put("snmpAuthPassword", trapOpt.getSnmpAuthPassword());
			paramTrapOptMap.put("snmpPrivProtocol", trapOpt.getSnmpPrivProtocol());
			paramTrapOptMap.put("snmpPrivPassword", trapOpt.getSnmpPrivPassword());
			// Forces the stored version to 3, matching the version3 filter used by the V3 lookups.
			paramTrapOptMap.put("snmpVersion", 3);
			// The user id is stored upper-cased because selectSnmpTrapMonitoringV3UserList
			// upper-cases its filter. A null user id throws here, and the method returns 1.
			paramTrapOptMap.put("snmpUserId", trapOpt.getSnmpUserId().toUpperCase());
			
			session.update("collect.sql.updateSnmpTrapMonitoringV3CfgOverwrite", paramTrapOptMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}

	
	public Integer selectSnmpTrapMonitoringV1V2CollectId(String ipAddress, String community)
	{
		Integer collectId = null;
		String domain = DnsLookupCache.getInstance().getDomainByIp(ipAddress);
		
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("ipAddress", ipAddress);
		// The domain is matched only when the DNS cache has one for this address.
		if (!StringUtils.isEmpty(domain)) {
			paramMap.put("domainAddress", domain);
		}
		paramMap.put("community", community);
		// Version codes follow the SNMP message version field: 0 for v1, 1 for v2c, 3 for v3.
		paramMap.put("version1", 0);
		paramMap.put("version2c", 1);
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			collectId = session.selectOne("collect.sql.selectSnmpTrapMonitoringV1V2CollectId", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Null when nothing matches or the query fails.
		return collectId;
	}

	
	/**
	 * V3 수집정보 조회
	 */
	public Integer selectSnmpTrapMonitoringV3CollectId(String ipAddress, String userId, String contextName, String engineId)
	{
		Integer collectId = null;
		String snmpConextName = null;
		String snmpEngineId = null;
		String domain = DnsLookupCache.getInstance().getDomainByIp(ipAddress);
		List<Map<String, Object>> list = Lists.newArrayList();
		
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("ipAddress", ipAddress);
		if (!StringUtils.isEmpty(domain)) {
			paramMap.put("domainAddress", domain);
		}
		paramMap.put("userId", userId);
		paramMap.put("version3", 3);
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			list = session.selectList("collect.sql.selectSnmpTrapMonitoringV3CollectId", paramMap);
			// a configured context name or engine id must match the received one
			for (Map<String, Object> map : list) {
				snmpConextName = (String) map.get("SNMP_CONTEXTNAME");
				snmpEngineId = (String) map.get("SNMP_ENGINEID");
				
				if (snmpConextName != null && !snmpConextName.isEmpty()) { 
					if (!contextName.equalsIgnoreCase(snmpConextName)) {
						logger.warn("PeerAddress=" + ipAddress + ", SecurityName=" + userId + ", contextName mismatch.");
						return null;
					}
				}
				if (snmpEngineId != null && !snmpEngineId.isEmpty()) { 
					if (!engineId.equalsIgnoreCase(snmpEngineId)) {
						logger.warn("PeerAddress=" + ipAddress + ", SecurityName=" + userId + ", engineId mismatch.");
						return null;
					}
				}
			}
			
			if (list.size() > 0) {
				// With several matching rows, the first row's COLLECT_ID wins.
				collectId = Integer.valueOf(String.valueOf(list.get(0).get("COLLECT_ID")));
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return collectId;
	}

	

	
	public List<TrapOptMgmtVO> selectSnmpTrapMonitoringV3UserList()
	{
		return selectSnmpTrapMonitoringV3UserList(null, false);
	}
	
	
	public TrapOptMgmtVO selectSnmpTrapMonitoringV3User(String snmpUserid)
	{
		 List<TrapOptMgmtVO> lst = selectSnmpTrapMonitoringV3UserList(snmpUserid, true); 
		 if (lst.size() > 0) {
			 return lst.get(0);
		 }
		 else {
			 return null;
		 }
	}
	
	
	public List<TrapOptMgmtVO> selectSnmpTrapMonitoringV3UserList(String extCondition, boolean needInstance)
	{
		List<TrapOptMgmtVO> trapUserList = Lists.newArrayList();
		Map<String, Object> paramMap = Maps.newHashMap();
		// A null filter is passed as an empty string, not left out of the map.
		paramMap.put("snmpUserid", extCondition != null ? extCondition.toUpperCase() : "");
		paramMap.put("version3", 3);
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			trapUserList = session.selectList("collect.sql.selectSnmpTrapMonitoringV3UserList", paramMap);
			for (TrapOptMgmtVO trapOpt : trapUserList) {
				if (needInstance) {
					List<TrapOptInstance> instances = Lists.newArrayList();
					Map<String, Object> subParamMap = Maps.newHashMap();
					subParamMap.put("collectId", trapOpt.getCollectId());
					subParamMap.put("optId", trapOpt.getOptId());
					instances = session.selectList("collect.sql.selectSubSnmpTrapMonitoringInstanceList", subParamMap);
					trapOpt.setInstances(instances);
				}
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return trapUserList;
	}
	

	
	public SnmpTrapMonitoringMgmtVO selectSnmpTrapMonitoring(Integer collectId)
	{
		return selectSnmpTrapMonitoring(collectId, false);
	}
	
	
	public SnmpTrapMonitoringMgmtVO selectSnmpTrapMonitoring(Integer collectId, boolean ignoreDelete)
	{
		SnmpTrapMonitoringMgmtVO vo = new SnmpTrapMonitoringMgmtVO();
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("collectId", collectId);
		// 삭제된 정보는 무시
		if (ignoreDelete) {
			// Passed as the strings "1" and "0", not as a boolean.
			paramMap.put("ignoreDelete", "1");
		}
		else {
			paramMap.put("ignoreDelete", "0");
		}

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			// selectOne returns null when no row matches. If an option row is then found,
			// setTrapOpt throws and the method returns null. If the query itself fails, the empty
			// VO created above is returned instead.
			vo = session.selectOne("collect.sql.selectSnmpTrapMonitoring", paramMap);
			TrapOptMgmtVO trapOpt = new TrapOptMgmtVO();
			trapOpt = session.selectOne("collect.sql.selectSubSnmpTrapMonitoring", paramMap);
			if (trapOpt != null && trapOpt.getCollectId() != null) {
				List<TrapOptInstance> instances = Lists.newArrayList();
				Map<String, Object> subParamMap = Maps.newHashMap();
				subParamMap.put("collectId", trapOpt.getCollectId());
				subParamMap.put("optId", trapOpt.getOptId());
				instances = session.selectList("collect.sql.selectSubSnmpTrapMonitoringInstanceList", subParamMap);
				trapOpt.setInstances(instances);
				vo.setTrapOpt(trapOpt);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return vo;
	}
	
	
	public int removeSnmpTrapMonitoring(Integer collectId)
	{
		if (collectId == null) {
			return 1;
		}
		
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("collectId", collectId);
		
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			// Only the trap option and instance rows are deleted; the collect row written by
			// insertSnmpTrapMonitoring is not touched.
			session.delete("collect.sql.removeCollectTrapOptInst", paramMap);
			session.delete("collect.sql.removeOdiCollectTrapOpt", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}
	
	
}
