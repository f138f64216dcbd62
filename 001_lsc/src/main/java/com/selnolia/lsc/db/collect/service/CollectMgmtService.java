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
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.utils.JoinUtil;
import java.util.ArrayList;
import com.selnolia.lsc.db.collect.vo.AclCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.BaseMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import java.sql.SQLException;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import java.util.Iterator;
import java.util.function.Function;
import java.util.stream.Collectors;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.UrlMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.VmwareMonitoringMgmtVO;
import java.lang.reflect.InvocationTargetException;
import org.apache.commons.beanutils.BeanUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Extends SqliteMemoryDatabase to get the shared s_memoryMapClient that the sessions here are
 * opened from; apart from the logger the class keeps no state of its own, so calls do not depend
 * on each other except through the database.
 */
public class CollectMgmtService extends SqliteMemoryDatabase
{
	protected final static Logger logger = LogManager.getLogger(CollectMgmtService.class);

	
	// snmp trap OPT
	
	public int insertSnmpTrapMonitoring(SnmpTrapMonitoringMgmtVO vo)
	{
		// Returns 0 when the collect row, its trap option and every instance row were written, and
		// 1 after any exception; collectId is only used to set the VO's id and is never returned.
		int collectId = -1;
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();;
			paramMap.put("deviceId", vo.getDeviceId());
			paramMap.put("collectType", vo.getCollectType());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("protocol", "UDP"); // lsc 기본 프로토콜
			// A trap collect has no polling target, pattern or interval, so those columns get an
			// empty string and zero instead of values from the VO.
			paramMap.put("target", "");
			paramMap.put("monitorPatternValue", "");
			paramMap.put("monitorInterval", 0);
			paramMap.put("regDate", vo.getRegDate());
			// The insert mapping writes the generated key back into paramMap under "id"; if it is
			// absent, String.valueOf yields "null", Integer.valueOf throws NumberFormatException
			// and the method returns 1.
			session.insert("collect.sql.insertCollectSnmpTrapMonitoring", paramMap);
			collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));
			vo.setCollectId(collectId);
			
			
			// The trap option row holds the SNMP credentials and community; the community, and
			// later each instance's value and text, pass through SqlScriptRunner.escapeSql, while
			// the other fields go to the statement as given.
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
			// The option's own generated key is read back the same way and stored on trapOpt,
			// because every instance row written below must carry it as optId.
			Integer optId = Integer.valueOf(String.valueOf(paramTrapOptMap.get("id")));
			trapOpt.setOptId(optId);
			
			
			
			// Each instance becomes one row linked by both collect id and option id; an empty
			// instance list leaves the option without instance rows, while a null list throws and
			// the method returns 1.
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

	
	/**
	 * Replaces the trap option of an existing collect: it stamps the collect's modification date,
	 * deletes the instance rows and then their option row, and inserts a new option with its
	 * instances, returning 0 on success and 1 on any exception.
	 */
	public int updateSnmpTrapMonitoring(SnmpTrapMonitoringMgmtVO vo)
	{
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();;
			paramMap.put("collectId", vo.getCollectId());
			// The timestamp uses the yyyy-MM-dd HH:mm:ss pattern, the same text form every other
			// current-time stamp in this class uses.
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			session.update("collect.sql.updateOdiCollectChangeModDate", paramMap);
			
			// Instance rows go first because they point at the option row by optId; the same
			// paramMap, holding collectId, selects both sets of rows.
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
			// The replacement option gets a fresh generated key, so the old optId is not reused
			// and the instances are rebuilt against the new one.
			session.insert("collect.sql.insertOdiCollectTrapOpt", paramTrapOptMap);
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
	
	
	/**
	 * Pushes one SNMPv3 user's security level and auth and priv settings onto the stored options
	 * of that user, then stamps the owning collects, returning 0 on success and 1 on any
	 * exception.
	 */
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
			// Every v3 option of this user (compared upper-cased, as the receiver's lookups do) gets
			// these credentials; the stored user ids stay as registered. A null user id throws here,
			// and the method returns 1.
			paramTrapOptMap.put("snmpVersion", 3);
			paramTrapOptMap.put("snmpUserId", trapOpt.getSnmpUserId().toUpperCase());
			
			// The option rows are updated before the collects are stamped; both statements receive
			// the same map, and the modDate key is added to it only for the second one.
			session.update("collect.sql.updateSnmpTrapMonitoringV3CfgOverwrite", paramTrapOptMap);
			// their collects are dated, so the copy to the file database takes the new credentials
			paramTrapOptMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			session.update("collect.sql.updateSnmpTrapMonitoringV3UserModDate", paramTrapOptMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}

	
	/**
	 * Finds the collect id for an SNMPv1 or v2c trap from the sender address and community;
	 * returns null when nothing matches or the query fails.
	 */
	public Integer selectSnmpTrapMonitoringV1V2CollectId(String ipAddress, String community)
	{
		Integer collectId = null;
		// The reverse-lookup name is added only when non-empty, so for a sender with no cached
		// name the statement gets no domainAddress key at all.
		String domain = DnsLookupCache.getInstance().getDomainByIp(ipAddress);
		
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("ipAddress", ipAddress);
		if (!StringUtils.isEmpty(domain)) {
			paramMap.put("domainAddress", domain);
		}
		paramMap.put("community", community);
		// The two v1/v2c version values go under separate keys as 0 and 1; the v3 lookup below
		// sends version3 as 3 instead.
		paramMap.put("version1", 0);
		paramMap.put("version2c", 1);
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			// selectOne throws when the statement returns more than one row; that exception is
			// caught and logged, and null is returned.
			collectId = session.selectOne("collect.sql.selectSnmpTrapMonitoringV1V2CollectId", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return collectId;
	}

	
	/**
	 * V3 수집정보 조회
	 */
	public Integer selectSnmpTrapMonitoringV3CollectId(String ipAddress, String userId, String contextName, String engineId)
	{
		// Returns null when no row matches, when any candidate row has a configured context name
		// or engine id that differs from the received one, or when the lookup fails.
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
			// Every returned row is checked, not just the first, so one mismatching candidate ends
			// the method with null even if another row would have matched.
			list = session.selectList("collect.sql.selectSnmpTrapMonitoringV3CollectId", paramMap);
			// a configured context name or engine id must match the received one
			for (Map<String, Object> map : list) {
				snmpConextName = (String) map.get("SNMP_CONTEXTNAME");
				snmpEngineId = (String) map.get("SNMP_ENGINEID");
				
				// An empty or null stored context name accepts any context; a non-empty one must
				// equal contextName ignoring case, so stored "CTX" matches a received "ctx". A
				// null contextName against a stored value throws, and the catch then leaves the
				// result null.
				if (snmpConextName != null && !snmpConextName.isEmpty()) { 
					if (!contextName.equalsIgnoreCase(snmpConextName)) {
						logger.warn("PeerAddress=" + ipAddress + ", SecurityName=" + userId + ", contextName mismatch.");
						return null;
					}
				}
				// The engine id is checked the same way: only a non-empty stored value is
				// compared, ignoring case, and a null received engineId against it throws and
				// yields null.
				if (snmpEngineId != null && !snmpEngineId.isEmpty()) { 
					if (!engineId.equalsIgnoreCase(snmpEngineId)) {
						logger.warn("PeerAddress=" + ipAddress + ", SecurityName=" + userId + ", engineId mismatch.");
						return null;
					}
				}
			}
			
			// Once all rows pass, the first row's COLLECT_ID is returned; it is converted through
			// its text form, so an Integer or a Long column value both become an Integer.
			if (list.size() > 0) {
				collectId = Integer.valueOf(String.valueOf(list.get(0).get("COLLECT_ID")));
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return collectId;
	}

	

	
	/**
	 * Lists every v3 trap user without loading instance rows.
	 */
	public List<TrapOptMgmtVO> selectSnmpTrapMonitoringV3UserList()
	{
		return selectSnmpTrapMonitoringV3UserList(null, false);
	}
	
	
	/**
	 * Looks up one v3 user together with its instances and returns the first row, or null when
	 * none; the called method upper-cases the id before the query.
	 */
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
		// A null condition is sent as an empty string rather than left out, and a given id is
		// upper-cased, so "admin" is sent as "ADMIN".
		paramMap.put("snmpUserid", extCondition != null ? extCondition.toUpperCase() : "");
		paramMap.put("version3", 3);
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			trapUserList = session.selectList("collect.sql.selectSnmpTrapMonitoringV3UserList", paramMap);
			// Instances are fetched per option on the same session only when needInstance is set;
			// otherwise each option keeps whatever instance list the result mapping gave it.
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
	

	
	/**
	 * Same as the two-argument form with ignoreDelete false, which sends the text "0" to the
	 * statements.
	 */
	public SnmpTrapMonitoringMgmtVO selectSnmpTrapMonitoring(Integer collectId)
	{
		return selectSnmpTrapMonitoring(collectId, false);
	}
	
	
	/**
	 * Loads the trap collect, its option and the option's instances. Returns null when the first
	 * statement finds no row; if an exception occurs before that statement returns, the empty VO
	 * built at the start is returned instead.
	 */
	public SnmpTrapMonitoringMgmtVO selectSnmpTrapMonitoring(Integer collectId, boolean ignoreDelete)
	{
		SnmpTrapMonitoringMgmtVO vo = new SnmpTrapMonitoringMgmtVO();
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("collectId", collectId);
		// 삭제된 정보는 무시
		if (ignoreDelete) {
			// The flag reaches the statements as the text "1" or "0", not as a boolean, and the
			// collect and option queries share this map.
			paramMap.put("ignoreDelete", "1");
		}
		else {
			paramMap.put("ignoreDelete", "0");
		}

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			vo = session.selectOne("collect.sql.selectSnmpTrapMonitoring", paramMap);
			TrapOptMgmtVO trapOpt = new TrapOptMgmtVO();
			// The option query reuses paramMap, so it sees the same collectId and ignoreDelete
			// flag as the collect query.
			trapOpt = session.selectOne("collect.sql.selectSubSnmpTrapMonitoring", paramMap);
			// The option is attached only when it exists and has a collect id; if the collect row
			// was null while an option exists, setTrapOpt throws and the catch returns null.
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
	
	
	/**
	 * Deletes only the trap option and its instances, instances first because they reference the
	 * option; the collect row itself is not touched. Returns 1 for a null id or any failure, 0
	 * otherwise.
	 */
	public int removeSnmpTrapMonitoring(Integer collectId)
	{
		if (collectId == null) {
			return 1;
		}
		
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("collectId", collectId);
		
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			session.delete("collect.sql.removeCollectTrapOptInst", paramMap);
			session.delete("collect.sql.removeOdiCollectTrapOpt", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}


    @SuppressWarnings("unchecked")
	public int insertSyslogApplication(SyslogApplicationMgmtVO vo) {

        // Returns the new collect id, or -1 when anything fails; unlike most insert methods in
        // this class it does not return 0 on success.
        int collectId = -1;

        try {
            try (SqlSession session = s_memoryMapClient.getSqlSession();) {

                // The syslog insert takes the whole VO, and the new id is fetched right afterwards
                // by a separate row-id query on the same session, instead of being read from a
                // generated-key entry.
                session.insert("collect.sql.insertCollectSyslogApplication", vo);
                collectId = (Integer) session.selectOne("collect.sql.selectRowIdAfterInsertCollect", "");
                
                SyslogOptionMgmtVO option = vo.getOption();
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("collectId", collectId);
                paramMap.put("appId", option.getAppId());
                paramMap.put("appRexp", option.getAppRexp());
                paramMap.put("codeset", option.getCodeset());
                // Facilities and priorities are each stored as one comma-joined text; the read
                // methods below hand that text back through setFacilities and setPriorities.
                paramMap.put("facilities", JoinUtil.joinList(option.getFacilities(), ","));
                paramMap.put("priorities", JoinUtil.joinList(option.getPriorities(), ","));
                paramMap.put("appRexpCaseInsensitive", option.getAppRexpCaseInsensitive());
                paramMap.put("watchUse", option.getWatchUse());
                paramMap.put("watchInterval", option.getWatchInterval());
                session.insert("collect.sql.insertOdiCollectSyslogOpt", paramMap);
                
                // Include filters are written with logStrFilter 0 and exclude filters with 1, each
                // row carrying its list's case flag; the read methods sort rows into include and
                // exclude lists by FILTER_EXC being 0 or 1.
                for (String filter : option.getFilters()) {
                	Map<String, Object> paramFilter = Maps.newHashMap();
                    paramFilter.put("collectId", collectId);
                    paramFilter.put("filter", filter);
                    paramFilter.put("logStrFilter", 0);
                    paramFilter.put("caseInsensitive", option.getCaseInsensitive());
                    session.insert("collect.sql.insertOdiCollectSyslogOptFilter", paramFilter);
                }
                for (String excFilter : option.getExcFilters()) {
                	Map<String, Object> paramExcFilter = Maps.newHashMap();
                	paramExcFilter.put("collectId", collectId);
                	paramExcFilter.put("filter", excFilter);
                	paramExcFilter.put("logStrFilter", 1);
                	paramExcFilter.put("caseInsensitive", option.getExcCaseInsensitive());
                    session.insert("collect.sql.insertOdiCollectSyslogOptFilter", paramExcFilter);
                }
                // Alert conditions come from getAlertTypeList and are inserted from explicit maps,
                // whereas the other kinds below pass each AlertConditionMgmtVO itself to the same
                // statement.
                for (AlertConditionMgmtVO alertCond : vo.getAlertTypeList()) {
                	Map<String, Object> paramAlert = Maps.newHashMap();
                	paramAlert.put("collectId", collectId);
                	paramAlert.put("operator", alertCond.getOperator());
                	paramAlert.put("alertType", alertCond.getAlertType());
                	paramAlert.put("condValue", alertCond.getCondValue());
                    session.insert("collect.sql.insertOdiCollectAlertCondition", paramAlert);
                }
            }
        } catch (Exception ex) {
            // Reset to -1 so that a failure after the id was read still reports failure; no
            // rollback is issued for rows written before the failure.
            collectId = -1;
            logger.error(ex.getMessage(), ex);
        }

        return collectId;
    }
    
    /**
     * Rewrites a syslog collect: the main row is updated, then the option, filter and alert
     * condition rows are replaced by delete and insert. Returns 1 when the collect cannot be read
     * first or on any exception, and 0 otherwise.
     */
    public int updateSyslogApplication(SyslogApplicationMgmtVO vo) {

    	int collectId = -1;
    	
    	// The existence check runs on its own session before this method opens its session for the
    	// writes.
    	if (selectSyslogApplication(vo.getCollectId()) == null) {
            return 1;
        }
    	
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            
    		session.update("collect.sql.updateCollectSyslogApplication", vo);
    		collectId = vo.getCollectId();
    		// The old option row is deleted before the new one is inserted; the delete takes the
    		// collect id from the VO and the insert from paramMap.
    		session.delete("collect.sql.deleteOdiCollectSyslogOpt", vo);
            SyslogOptionMgmtVO option = vo.getOption();
            
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", collectId);
            paramMap.put("appId", option.getAppId());
            paramMap.put("appRexp", option.getAppRexp());
            paramMap.put("codeset", option.getCodeset());
            paramMap.put("facilities", JoinUtil.joinList(option.getFacilities(), ","));
            paramMap.put("priorities", JoinUtil.joinList(option.getPriorities(), ","));
            paramMap.put("appRexpCaseInsensitive", option.getAppRexpCaseInsensitive());
            paramMap.put("watchUse", option.getWatchUse());
            paramMap.put("watchInterval", option.getWatchInterval());
            session.insert("collect.sql.insertOdiCollectSyslogOpt", paramMap);
            // Filters are deleted after the new option row is in place and before the new filters
            // are inserted, so empty filter lists leave the collect with no filter rows.
            session.delete("collect.sql.deleteOdiCollectSyslogOptFilter", vo);
            for (String filter : option.getFilters()) {
            	Map<String, Object> paramFilter = Maps.newHashMap();
                paramFilter.put("collectId", collectId);
                paramFilter.put("filter", filter);
                paramFilter.put("logStrFilter", 0);
                paramFilter.put("caseInsensitive", option.getCaseInsensitive());
                session.insert("collect.sql.insertOdiCollectSyslogOptFilter", paramFilter);
            }
            for (String excFilter : option.getExcFilters()) {
            	Map<String, Object> paramExcFilter = Maps.newHashMap();
            	paramExcFilter.put("collectId", collectId);
            	paramExcFilter.put("filter", excFilter);
            	paramExcFilter.put("logStrFilter", 1);
            	paramExcFilter.put("caseInsensitive", option.getExcCaseInsensitive());
                session.insert("collect.sql.insertOdiCollectSyslogOptFilter", paramExcFilter);
            }
            // The alert delete receives paramMap, whose collectId key selects the rows; the
            // conditions are then rebuilt from getAlertTypeList, so an empty list removes them
            // all.
            session.delete("collect.sql.deleteOdiCollectAlertCondition", paramMap);
            for (AlertConditionMgmtVO alertCond : vo.getAlertTypeList()) {
            	Map<String, Object> paramAlert = Maps.newHashMap();
            	paramAlert.put("collectId", collectId);
            	paramAlert.put("operator", alertCond.getOperator());
            	paramAlert.put("alertType", alertCond.getAlertType());
            	paramAlert.put("condValue", alertCond.getCondValue());
                session.insert("collect.sql.insertOdiCollectAlertCondition", paramAlert);
            }
            
        } catch (Exception ex) {
        	logger.error(ex.getMessage(), ex);
        	return 1;
        }
        
        return 0;
    }
    
    /**
     * Deletes only the filter rows and alert conditions of the collect; the option row and the
     * collect row stay. Returns 0 on success and 1 on failure.
     */
    public int removeSyslogDevice(Integer collectId) {
        SyslogApplicationMgmtVO vo = new SyslogApplicationMgmtVO();
        vo.setCollectId(collectId);
        
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			session.delete("collect.sql.deleteOdiCollectSyslogOptFilter", vo);
			session.delete("collect.sql.deleteOdiCollectAlertCondition", vo);
        } catch (Exception ex) {
        		logger.error(ex.getMessage(), ex);
        		return 1;
        }

        return 0;
    }
    
    /**
     * Same as the two-argument read with ignoreDelete false.
     */
    public SyslogApplicationMgmtVO selectSyslogApplication(Integer collectId) {
    		return selectSyslogApplication(collectId, false);
    }
    
    /**
     * Builds the collect VO and its option VO from one joined row map, then adds the filters;
     * returns null when the row is missing or empty, or when the session fails before the row is
     * read.
     */
    public SyslogApplicationMgmtVO selectSyslogApplication(Integer collectId, boolean ignoreDelete) {
        SyslogApplicationMgmtVO vo = null;
        Map<String, Object> getVo = null;
    		SyslogOptionMgmtVO opt = null;
        
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			if ( ignoreDelete ) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}
			// The row arrives as a column-name map, so each field is converted by hand; numeric
			// columns go through parseInt of String.valueOf, which throws NumberFormatException
			// for a null column such as a null GROUP_ID, and the catch below logs it.
			getVo = (Map<String, Object>) session.selectOne("collect.sql.selectSyslogApplication", paramMap);
			
			if ( getVo != null && getVo.size() > 0 ) {
				vo = new SyslogApplicationMgmtVO();
				vo.setCollectId(Integer.parseInt(String.valueOf(getVo.get("COLLECT_ID"))));
				vo.setCollectType(String.valueOf(getVo.get("COLLECT_TYPE")));
				vo.setGroupId(Integer.parseInt(String.valueOf(getVo.get("GROUP_ID"))));
				// Text columns go through String.valueOf, so a null GROUP_NAME becomes the
				// four-letter text "null" rather than null.
				vo.setGroupName(String.valueOf(getVo.get("GROUP_NAME")));
				vo.setDeviceId(Integer.parseInt(String.valueOf(getVo.get("DEVICE_ID"))));
				vo.setDeviceName(String.valueOf(getVo.get("DEVICE_NAME")));
				vo.setDeviceIp(String.valueOf(getVo.get("DEVICE_IP")));
				vo.setCollLogKeepDay(Integer.parseInt(String.valueOf(getVo.get("COLL_LOG_KEEP_DAY"))));
				vo.setCollectName(String.valueOf(getVo.get("COLLECT_NAME")));
				vo.setModDate(String.valueOf(getVo.get("MOD_DATE")));
				vo.setRegDate(String.valueOf(getVo.get("REG_DATE")));
				vo.setProtocol(String.valueOf(getVo.get("PROTOCOL")));
				
				opt = new SyslogOptionMgmtVO();
				opt.setAppId(String.valueOf(getVo.get("APP_ID")));
				opt.setAppRexp(String.valueOf(getVo.get("APP_REXP")));
				opt.setCollectId(Integer.parseInt(String.valueOf(getVo.get("COLLECT_ID"))));
				opt.setCodeset(Integer.parseInt(String.valueOf(getVo.get("CODESET"))));
				opt.setFacilities(String.valueOf(getVo.get("FACILITIES")));
				opt.setPriorities(String.valueOf(getVo.get("PRIORITIES")));
				opt.setAppRexpCaseInsensitive(Integer.parseInt(String.valueOf(getVo.get("APP_REXP_CASE_INSENSITIVE"))));
				opt.setWatchUse(Integer.parseInt(String.valueOf(getVo.get("WATCH_USE"))));
				opt.setWatchInterval(Integer.parseInt(String.valueOf(getVo.get("WATCH_INTERVAL"))));
				
				// Filter rows are fetched with the same paramMap; FILTER_EXC 0 goes to the include
				// list, 1 to the exclude list, and any other value is skipped. Each list's case
				// flag ends as the CASE_INSENSITIVE of the last row of that kind.
				List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectSyslogOptFilterList", paramMap);
				for (Map<String, Object> filter : optFilters) {
					Integer filterExc = Integer.parseInt(String.valueOf(filter.get("FILTER_EXC")));
					if ( filterExc == 0 ) {
						opt.addFilter(String.valueOf(filter.get("FILTER_STR")));
						opt.setCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
					} else if ( filterExc == 1 ) {
						opt.addExcFilter(String.valueOf(filter.get("FILTER_STR")));
						opt.setExcCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
					}
				}
				vo.setOption(opt);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return vo;
    }
    
    /**
     * Default page: no extra condition, offset 0 and 1000 rows.
     */
    public List<SyslogApplicationMgmtVO> selectSyslogApplicationList() {
        return selectSyslogApplicationList(null, 0, 1000);
    }
    
    @SuppressWarnings("unchecked")
	public List<SyslogApplicationMgmtVO> selectSyslogApplicationList(String subCondition, int offset, int rowCount) {
    		List<SyslogApplicationMgmtVO> syslogList = Lists.newArrayList();
        SyslogApplicationMgmtVO vo = null;
        SyslogOptionMgmtVO opt = null;
        List<Map<String, Object>> getVoList = null;
        
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			// subCondition is an SQL fragment such as " and c.DEVICE_ID = 7 " built by the
			// callers, sent under its own key next to the fixed type code "SYS" and the paging
			// values.
			paramMap.put("collectTypeSyslog", "SYS");
			paramMap.put("subCondition", subCondition);
			paramMap.put("offset", offset);
			paramMap.put("rowCount", rowCount);
			getVoList = session.selectList("collect.sql.selectSyslogApplicationList", paramMap);
			
			// Each row is converted as in selectSyslogApplication, then its filters are loaded
			// with one extra query per collect on the same session.
			for ( Map<String, Object> getVo : getVoList ) {
				vo = new SyslogApplicationMgmtVO();
				vo.setCollectId(Integer.parseInt(String.valueOf(getVo.get("COLLECT_ID"))));
				vo.setCollectType(String.valueOf(getVo.get("COLLECT_TYPE")));
				vo.setGroupId(Integer.parseInt(String.valueOf(getVo.get("GROUP_ID"))));
				vo.setGroupName(String.valueOf(getVo.get("GROUP_NAME")));
				vo.setDeviceId(Integer.parseInt(String.valueOf(getVo.get("DEVICE_ID"))));
				vo.setDeviceName(String.valueOf(getVo.get("DEVICE_NAME")));
				vo.setDeviceIp(String.valueOf(getVo.get("DEVICE_IP")));
				vo.setCollLogKeepDay(Integer.parseInt(String.valueOf(getVo.get("COLL_LOG_KEEP_DAY"))));
				vo.setCollectName(String.valueOf(getVo.get("COLLECT_NAME")));
				vo.setModDate(String.valueOf(getVo.get("MOD_DATE")));
				vo.setRegDate(String.valueOf(getVo.get("REG_DATE")));
				vo.setProtocol(String.valueOf(getVo.get("PROTOCOL")));
				
				opt = new SyslogOptionMgmtVO();
				opt.setAppId(String.valueOf(getVo.get("APP_ID")));
				opt.setAppRexp(String.valueOf(getVo.get("APP_REXP")));
				opt.setCollectId(Integer.parseInt(String.valueOf(getVo.get("COLLECT_ID"))));
				opt.setCodeset(Integer.parseInt(String.valueOf(getVo.get("CODESET"))));
				opt.setFacilities(String.valueOf(getVo.get("FACILITIES")));
				opt.setPriorities(String.valueOf(getVo.get("PRIORITIES")));
				opt.setAppRexpCaseInsensitive(Integer.parseInt(String.valueOf(getVo.get("APP_REXP_CASE_INSENSITIVE"))));
				opt.setWatchUse(Integer.parseInt(String.valueOf(getVo.get("WATCH_USE"))));
				opt.setWatchInterval(Integer.parseInt(String.valueOf(getVo.get("WATCH_INTERVAL"))));
				
				// paramMap is reused across rows: collectId is overwritten for each row before its
				// filter query, while the type, condition and paging keys stay in the map.
				paramMap.put("collectId", vo.getCollectId());
				List<Map<String, Object>> filterList = session.selectList("collect.sql.selectOdiCollectSyslogOptFilterList", paramMap);
				if ( filterList != null ) {
					for (Map<String, Object> filter : filterList) {
						Integer filterExc = Integer.parseInt(String.valueOf(filter.get("FILTER_EXC")));
						// Here any FILTER_EXC other than 0 counts as an exclude filter, whereas
						// the single-row read skips values other than 0 and 1.
						if ( filterExc == 0 ) {
							opt.addFilter(String.valueOf(filter.get("FILTER_STR")));
	    					opt.setCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
						} else {
							opt.addExcFilter(String.valueOf(filter.get("FILTER_STR")));
	    					opt.setExcCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
						}
					}
				}
				vo.setOption(opt);
				
				syslogList.add(vo);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return syslogList;
    }
    
    /**
     * Returns the statement's distinct device rows mapped to SyslogApplicationMgmtVO, or an empty
     * list on failure.
     */
    public List<SyslogApplicationMgmtVO> selectDistinctSyslogDeviceList() {
    		List<SyslogApplicationMgmtVO> syslogList = new ArrayList<SyslogApplicationMgmtVO>();
		
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			syslogList = session.selectList("collect.sql.selectDistinctSyslogDeviceList", "");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return syslogList;
    }
    
    /**
     * subCondition is not passed on; the count depends only on collectType.
     */
    public int selectSyslogDeviceListCount(String collectType, String subCondition) {
    		return selectSyslogDeviceListCount(collectType);
    }
    
    public int selectSyslogDeviceListCount(String collectType) {
        int count = 0;

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put("collectType", collectType);
			
			// The (Integer) result is unboxed into count, so a null result throws, is logged, and
			// 0 is returned.
			count = (Integer) session.selectOne("collect.sql.selectSyslogDeviceListCount", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return count;
    }
    
    /**
     * Returns the syslog option with its filters, or null when the option row is missing or a
     * failure occurs; without an option row the first filter row makes vo.addFilter throw and the
     * catch returns null.
     */
    public SyslogOptionMgmtVO selectSyslogApplicationOption(Integer collectId) {
        SyslogOptionMgmtVO vo = null;
		
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			vo = (SyslogOptionMgmtVO) session.selectOne("collect.sql.selectSyslogApplicationOption", paramMap);
			
			List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectSyslogOptFilterList", paramMap);
			for (Map<String, Object> filter : optFilters) {
				Integer filterExc = Integer.parseInt(String.valueOf(filter.get("FILTER_EXC")));
				if ( filterExc == 0 ) {
					vo.addFilter(String.valueOf(filter.get("FILTER_STR")));
					vo.setCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
				} else if ( filterExc == 1 ) {
					vo.addExcFilter(String.valueOf(filter.get("FILTER_STR")));
					vo.setExcCaseInsensitive(Integer.parseInt(String.valueOf(filter.get("CASE_INSENSITIVE"))));
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return vo;
    }


	/****************************************************************************
	 *	SNMP 모니터링 항목 추가
	 ****************************************************************************/
	public int insertSnmpMonitoring(SnmpMonitoringMgmtVO vo) {
		// returnValue stays 1 until every statement has run, so any exception leaves it at 1; 0
		// means the collect row, the SNMP option and all alert conditions were inserted.
		int returnValue = 1;

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", vo.getDeviceId());
			paramMap.put("collectType", vo.getCollectType());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("protocol", vo.getProtocol());
			paramMap.put("target", vo.getTarget());
			// The pattern is stored in its getValue() form; a null pattern throws here and the
			// method returns 1.
			paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
			paramMap.put("monitorInterval", vo.getMonitorInterval());
			paramMap.put("regDate", vo.getRegDate());

			session.insert("collect.sql.insertCollectSnmpMonitoring", paramMap);
			int collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));
			vo.setCollectId(collectId);
			// The option insert takes the VO after setCollectId, so the option row is tied to the
			// new key.
			session.insert("collect.sql.insertOdiCollectSnmpOpt", vo);

			// 알림 조건
			for(AlertConditionMgmtVO alertCond : vo.getAlertConditionList()) {
				// Each condition object is changed to carry the new collect id before its insert,
				// so the caller's list holds the id afterwards.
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
		// A missing or unreadable collect returns 1 before a session is opened for the update.
		if(exist == null) {
			return returnValue;
		}

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			int collectId = vo.getCollectId();
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("protocol", vo.getProtocol());
			paramMap.put("target", vo.getTarget());
			paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
			paramMap.put("monitorInterval", vo.getMonitorInterval());
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			session.update("collect.sql.updateCollectSnmpMonitoring", paramMap);
			// The SNMP option is updated in place from the VO, while alert conditions are replaced
			// wholesale: deleted by collectId, then reinserted, so an empty list removes them all.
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

	/**
	 * Reads one SNMP collect and, when found, its alert conditions on the same session; null when
	 * absent or on failure.
	 */
	public SnmpMonitoringMgmtVO selectSnmpMonitoring(Integer collectId, boolean isIgnoreDelete) {

		SnmpMonitoringMgmtVO vo = null;

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);

			if(isIgnoreDelete == true) {
				paramMap.put("ignoreDelete", "1");
			} else {
				paramMap.put("ignoreDelete", "0");
			}

			vo = session.selectOne("collect.sql.selectSnmpMonitoring", paramMap);

			if( vo != null ) {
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
		// Default page: no extra condition, offset 0 and 1000 rows.
		return this.selectSnmpMonitoringList(null, 0, 1000);
	}

	public List<SnmpMonitoringMgmtVO> selectSnmpMonitoringListOfDevice(String deviceId) {
		// 작은따옴표를 이스케이프하여 SQL 조건에 그대로 삽입되지 않도록 한다.
		String subCondition = " and c.DEVICE_ID = " + "'" + String.valueOf(deviceId).replace("'", "''") + "'" + " ";

		// For deviceId "7" the fragment is " and c.DEVICE_ID = '7' "; a null id becomes the quoted
		// text 'null'.
		return this.selectSnmpMonitoringList(subCondition);
	}

	public List<SnmpMonitoringMgmtVO> selectSnmpMonitoringList(String subCondition) {
		// This overload passes offset 0 and rowCount 0, unlike the no-argument form, which asks
		// for 1000 rows.
		return this.selectSnmpMonitoringList(subCondition, 0, 0);
	}

	/**
	 * Loads collects of type "SNP", then runs one alert-condition query per row on the same
	 * session; on an exception the list as filled so far is returned, or the empty list when the
	 * query itself failed.
	 */
	public List<SnmpMonitoringMgmtVO> selectSnmpMonitoringList(String subCondition, int offset, int rowCount) {
		List<SnmpMonitoringMgmtVO> snmpPollingList = new ArrayList<>();

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("subCondition", subCondition);
			paramMap.put("collectTypeSnmp", "SNP");
			paramMap.put("rowCount", rowCount);
			paramMap.put("offset", offset);

			snmpPollingList = session.selectList("collect.sql.selectSnmpMonitoringList", paramMap);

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
		// Inserts the collect row and its alert conditions; no option row is written for this
		// kind. Returns 0 on success, 1 on failure.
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
		// Existence is checked through the SNMP select; only a non-null result from it lets the
		// update proceed, otherwise 1 is returned.
		if(exist == null) {
			return returnValue;
		}
		
		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			
			// Only name, target, pattern, interval and mod date change; protocol and alert
			// conditions are left as they are.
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
		
		// No ignoreDelete key is sent for this kind, so the lookup goes by collectId alone.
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
	
	/**
	 * For deviceId 7 the fragment is " and c.DEVICE_ID = 7 "; the Integer is appended unquoted,
	 * and a null id appends the word null.
	 */
	public List<WmmMonitoringMgmtVO> selectWmmMonitoringListOfDevice(Integer deviceId){
		 String subCondition = " and c.DEVICE_ID = " + deviceId +  " ";
		 
		 return this.selectWmmMonitoringList(subCondition);
	}
	
	public List<WmmMonitoringMgmtVO> selectWmmMonitoringList(String subCondition){
		return this.selectWmmMonitoringList(subCondition,0,1000);
	}
	
	/**
	 * The type code "WMM" goes under the key collectTypePort, the same key name the port and
	 * cloud-watch list reads use for their own codes.
	 */
	public List<WmmMonitoringMgmtVO> selectWmmMonitoringList(String subCondition,int offset,int rowCount) {
		   List<WmmMonitoringMgmtVO> list = Lists.newArrayList();
		   
		   try (SqlSession session = s_memoryMapClient.getSqlSession()) {
		         Map<String, Object> paramMap = Maps.newHashMap();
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

	/**
	 * Reads one ACL collect and its alert conditions; null when absent or on failure.
	 */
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

		// Always filtered by device and fixed to offset 0 and 1000 rows; a null deviceId gives the
		// fragment " and c.DEVICE_ID = null ".
		String subCondition = " and c.DEVICE_ID = " + deviceId +  " ";

		List<AclCloudWatchVO> list = Lists.newArrayList();

		try (SqlSession session = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectTypePort", "ACL");
			paramMap.put("subCondition", subCondition);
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

	/**
	 * Reads one ACW collect and its alert conditions; null when absent or on failure.
	 */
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

    public List<AcwCloudWatchVO> selectCloudWatchMonitoringList(Integer deviceId) {
        // Same device fragment as the ACL list, built with a StringBuilder, so deviceId 7 yields "
        // and c.DEVICE_ID = 7 "; the type sent is "ACW".
        String subCondition = new StringBuilder(" and c.DEVICE_ID = ")
                .append(deviceId)
                .append(" ").toString();
        List<AcwCloudWatchVO> cloudwatchPollingList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectTypePort", "ACW");
            paramMap.put("subCondition", subCondition);
            paramMap.put("rowCount", 1000);
            paramMap.put("offset", 0);

            cloudwatchPollingList = session.selectList("collect.sql.selectAcwMonitoringList", paramMap);

            // 알임 조건 확인
            if (cloudwatchPollingList.size() > 0 && cloudwatchPollingList != null) {
                for (AcwCloudWatchVO vo : cloudwatchPollingList) {
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return cloudwatchPollingList;
    }

    /**
     * Inserts a port collect, which is the collect row plus alert conditions and no option row;
     * returns 0 or 1, and collectId only feeds the VO and the conditions.
     */
    public int insertPortMonitoring(PortMonitoringMgmtVO vo) {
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
            session.insert("collect.sql.insertCollectPortMonitoring", paramMap);

            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);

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

    public int updatePortMonitoring(PortMonitoringMgmtVO vo) {
        int collectId = -1;

        // Existence is tested with the SNMP select; afterwards only name, target, pattern,
        // interval and mod date are updated, and alert conditions stay unchanged.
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
            paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            session.update("collect.sql.updateCollectPortMonitoring", paramMap);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 1;
        }

        return 0;
    }

    /**
     * Looks up by collectId only, with no ignoreDelete key, then attaches alert conditions when a
     * row exists.
     */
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
        return selectPortMonitoringList(subCondition, 0, 1000);
    }

    /**
     * The Integer is appended unquoted, so deviceId 7 gives " and c.DEVICE_ID = 7 ".
     */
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
     * Sends type "PMT", the caller's fragment and the page to the statement; each returned row
     * then gets its alert conditions.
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

    /**
     * Inserts a WMI event log collect: the collect row, the option row taken from the VO, include
     * and exclude filter rows, and alert conditions. Returns 0 on success, 1 on any failure.
     */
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
            // The option insert takes the VO after its collect id is set, so the option row points
            // at the new collect.
            session.insert("collect.sql.insertOdiCollectWmiOpt", vo);

            // 필터링 조건 저장
            for (String filter : vo.getFilters()) {
                // Include rows use logStrFilter 0 and exclude rows 1, each with its list's case
                // flag, the same layout as the syslog filters but through the WMI filter
                // statement.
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

    /**
     * Updates a WMI collect; returns 1 if it cannot be read first or on any failure. Besides the
     * common columns it sends protocol, maxCount and the action, rewrites the option row, and
     * replaces the filters and alert conditions.
     */
    public int updateWmiEventLogMonitoring(WmiEventLogMgmtVO vo) {
        int collectId = -1;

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
            // The VO's monAction is sent under the key maxAction.
            paramMap.put("maxAction", vo.getMonAction());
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

    /**
     * Reads the WMI collect, then its alert conditions and filters; the filter query takes the
     * bare collectId instead of a map. FILTER_EXC values other than 0 and 1 are skipped, and each
     * case flag comes from the last row of its kind.
     */
    public WmiEventLogMgmtVO selectWmiEventLogMonitoring(Integer collectId, boolean ignoreDelete) {
        WmiEventLogMgmtVO vo = null;

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", collectId);
            if (ignoreDelete) {
                paramMap.put("ignoreDelete", "1");
            } else {
                paramMap.put("ignoreDelete", "0");
            }
            vo = session.selectOne("collect.sql.selectWmiEventLogMonitoring", paramMap);

            if (vo != null) {
                // 알임 조건 확인
                vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));

                List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectWmiOptFilterList", collectId);
                for (Map<String, Object> filter : optFilters) {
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

    /**
     * Sends type "WEL"; each returned row gets its alert conditions on the same session, but
     * filters are loaded only by the single-row read.
     */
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
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return wmiPollingList;
    }

    /**
     * collectType is not sent; the statement counts type "WEL" with the caller's fragment. A null
     * count throws on unboxing, and 0 is returned.
     */
    public int selectWmiEventLogMonitoringListCount(String collectType, String subCondition) {
        int count = 0;

        try (SqlSession session = s_memoryMapClient.getSqlSession()) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("subCondition", subCondition);
            paramMap.put("collectTypeWmiEvent", "WEL");

            count = (Integer) session.selectOne("collect.sql.selectWmiEventLogMonitoringListCount", paramMap);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return count;
    }

    /**
     * Inserts a file collection: the collect row, the option row from the VO, and alert
     * conditions; returns 0 on success, 1 on failure.
     */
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

            session.insert("collect.sql.insertCollectFileCollection", paramMap);
            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);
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


    /**
     * Reads the existing entry on a separate session first, then updates the main row and the
     * option row and replaces alert conditions; result becomes 0 once the session is open and goes
     * back to 1 in the catch.
     */
    public int updateFileCollection(FileCollectionMgmtVO vo) {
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
            paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

            session.update("collect.sql.updateCollectFileCollection", paramMap);
            session.update("collect.sql.updateOdiCollectFileOpt", vo);

            session.delete("collect.sql.deleteOdiCollectAlertCondition", paramMap);
            List<AlertConditionMgmtVO> alertCondList = vo.getAlertConditionList();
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
     * Attaches alert conditions on the same session when the row exists; null when absent or on
     * failure.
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
        // Lists only FTS collects by adding a fixed fragment; the list query still restricts types
        // to the file list used below, which includes FTS.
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
        return selectFileCollectionList(subCondition, 0, 1000);
    }

    /**
     * The eight file type codes are passed as one pre-quoted, comma-separated string, next to the
     * caller's fragment and the page; each returned row then gets its alert conditions.
     */
    public List<FileCollectionMgmtVO> selectFileCollectionList(String subCondition, int offset, int rowCount) {
        List<FileCollectionMgmtVO> fileList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("subCondition", subCondition);
            String collectTypeValues = "'HTP', 'HTS', 'FPS', 'FPT', 'SCP', 'FLC', 'FLM',  'FTS'  ";
            paramMap.put("collectTypeValues", collectTypeValues);
            paramMap.put("rowCount", rowCount);
            paramMap.put("offset", offset);

            fileList = session.selectList("collect.sql.selectFileCollectionList", paramMap);

            if (fileList.size() > 0 && fileList != null) {
                for (FileCollectionMgmtVO vo : fileList) {
                    vo.setAlertConditionList(getAlertConditionList(vo.getCollectId(), session));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return fileList;
    }



    /**
     * collectType is not used; the count is limited to the same eight codes as the list, and the
     * int assignment unboxes the result, so a null count throws and 0 is returned.
     */
    public int selectFileCollectionListCount(String collectType, String subCondition) {
        int count = 0;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("subCondition", subCondition);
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
        // result is set to 0 on entering the try and back to 1 in the catch, so 1 means some step
        // threw.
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
            // The VO holds the interval as text and it is parsed here, so "60" becomes 60 while ""
            // or "1m" throws NumberFormatException and the method returns 1.
            paramMap.put("monitorInterval", Integer.parseInt(vo.getMonitorInterval()));
            paramMap.put("regDate", vo.getRegDate());

            // MQTT uses the common collect insert, whose generated key comes back under "id" like
            // the other inserts.
            session.insert("collect.sql.insertCommonCollectMonitoring", paramMap);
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
        // Updates the collect row and the MQTT option row; returns 0 or 1. No existence check is
        // made, so an id that matches no row updates nothing and still returns 0.
        int result = 1;

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            result = 0;

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectId", vo.getCollectId());
            paramMap.put("collectName", vo.getCollectName());
            paramMap.put("protocol", vo.getProtocol());
            paramMap.put("target", vo.getTarget());
            paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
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
        // Deletes only the MQTT option row; the collect row is untouched. Returns 1 for a null id
        // or a failure.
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
        // Delegates to the list read and returns its first element, or null when the list is
        // empty.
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
        // Null device or collect ids are left out of the map instead of being sent as null; the
        // type is fixed to "MQT".
        List<MqttMgmtVO> voList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            Map<String, Object> paramMap = Maps.newHashMap();

            if (deviceId != null) {
                paramMap.put("deviceId", deviceId);
            }

            if (collectId != null) {
                paramMap.put("collectId", collectId);
            }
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

        // Guarantees a non-null list to callers even when the statement produced null.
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
        // Inserts a ping collect and its alert conditions; unlike the other inserts it also sends
        // the VO's deleted flag as "del". Returns 0 or 1.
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
            collectId = Integer.valueOf(String.valueOf(paramMap.get("id")));

            vo.setCollectId(collectId);

            List<AlertConditionMgmtVO> alertCondList = vo.getAlertConditionList();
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

        // Existence is checked with the SNMP select; then name, target, pattern, interval, del
        // flag and mod date are updated, and alert conditions are left as they are.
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
        // Reads with ignoreDelete false and returns the first row, or null when the list is empty
        // or null.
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
        // All three ids are put in the map even when null, and the type is fixed to "PNG"; each
        // returned row then gets its alert conditions on the same session.
        List<PingMonitoringMgmtVO> pingMonitoringList = Lists.newArrayList();

        try (SqlSession session = s_memoryMapClient.getSqlSession();) {

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("collectType", "PNG");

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

	
	/**
	 * collect 목록 조회 (삭제 여부와 관계없이 del 전체)
	 * @param deviceId
	 * @param afterDate
	 * @return
	 */
	public List<Map<String, String>> selectCollectListIgnoreDeletion(String deviceId, String afterDate) {
		// Returns collect rows since afterDate whether deleted or not; an empty or null deviceId
		// leaves the device key out of the map.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession();
		) {
			Map<String, Object> paramMap = Maps.newHashMap();

			paramMap.put("afterDate", afterDate);
			
			if(!StringUtils.isEmpty(deviceId)) {
				paramMap.put("deviceId", deviceId);
			}

			list = session.selectList("collect.sql.selectCollectListIgnoreDeletion", paramMap);
			// Each row map gets camelCase copies of its upper-case columns, in place.
			// String.valueOf never yields null, so every key is added, and a null column shows up
			// as the text "null": a null DEVICE_IP gives deviceIp "null".
			for (Map<String, String> map : list) {
				// Reassigning map has no effect on the list; addPropertyNotNull returns the map it
				// was given, so the list already holds the updated maps.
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
		// Removes the collect through an update statement rather than a delete, stamping the
		// current time; returns 0 on success and 1 on failure.
		try (
				SqlSession session = this.s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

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
		// Same as removeCollect(Integer), but the update statement takes the BaseMgmtVO itself as
		// its parameter.
		try (
				SqlSession session = this.s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
	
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
		// Returns the distinct collect type codes for the group and device; both ids are sent even
		// when null.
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
		return selectDistinctCollectTypeList(null, deviceId);
	}	
	
	/**
	 * 이름이 같은 collect 리스트 조회
	 * @param deviceId
	 * @return
	 */
	public List<Map<String, String>> selectCollectByNameList(Integer deviceId, String collectName) {
		// Returns every collect of the device with this name, as column maps; empty on failure.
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
		// Same query as selectCollectByNameList, but returns only the first row, or null when
		// there is none or the query failed.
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

		if ( list == null || list.size() == 0 ) return null;

		return list.get(0);
	}	
	
	/**
	 * collect 리스트 조회 (평가판, collect 개수 제한이 없는 조회)
	 * @return
	 */
	public List<Map<String, String>> selectCollectIgnoreDeletionList() {
		// The parameter map is empty, so the statement runs without filters; null, not an empty
		// list, is returned when the query fails.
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
	    // Reuses the selectCollectIgnoreDeletion statement with a collectId key and expects at
	    // most one row; more than one makes selectOne throw, and null is returned.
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
		// Returns null when no row exists but 0 when the query throws, and logs only the message
		// without the stack trace.
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			return (Integer) session.selectOne("collect.sql.selectDeviceId", paramMap);
		} catch(Exception e) {
			logger.error(e.getMessage());
		}
		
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
	    // selectOne allows at most one row; any failure, including several matches, yields null.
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
			// The ordering goes to the statement as SQL text: group, device, order number, then
			// type, all ascending.
			paramMap.put("orderBy", "d.group_id asc, d.device_id asc, c.order_no asc, collect_type asc");

			collectList = session.selectList("collect.sql.selectCollectList", paramMap);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		//버전에 따라 사용여부를 표시한다.
		collectList = selectAvailCollectList(collectList);
		
		// Every returned map now carries an "avail" entry of "true" or "false".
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

		// Indexes the collects by COLLECT_ID, e.g. a value 12 becomes the key 12. Guava's
		// uniqueIndex builds an immutable map and throws IllegalArgumentException on a repeated
		// id, which is not caught; with no rows a new mutable HashMap is returned instead.
		List<Map<String, String>> list = selectCollectList(groupId, deviceId, collectType, null, null);
	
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
		// A null or empty type leaves the list empty and it is passed on as is; "SNP" becomes the
		// one-element list ["SNP"].
		List<String> collectTypeList = Lists.newArrayList();
		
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
			// The type codes are handed to JoinUtil.joinEnclosed with a comma separator and a
			// single-quote enclosure, and the result goes to the statement's type filter.
			paramMap.put("collectTypeValue", JoinUtil.joinEnclosed(collectTypeList, ",", "'"));
			
			//page 지원 
			paramMap.put("rowCount", rowCount);
			paramMap.put("offset", offset);
			
			// Orders by order number only, unlike selectCollectListByOrderNo.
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

		// Sorting works on a shallow copy: the caller's list order is kept, but the maps are the
		// same objects, so entries written into them later show through the caller's list. The
		// cast requires an ArrayList; any other List type throws ClassCastException.
		List<Map<String, String>> sortedCollectList = (ArrayList<Map<String, String>>) ((ArrayList<Map<String, String>>) collectList).clone();

		class CollectIdComparator implements Comparator<Map<String, String>> {
			public int compareByCollectId(Map<String, String> a, Map<String, String> b) {
				// Reads the lower-case collect_id key; a map without it yields "null", and
				// Integer.valueOf then throws NumberFormatException.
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
		// Marks each collect map with avail "true" or "false" and returns the same list object.
		// Without a pro license only the first five rows of each device run, in collect-id order,
		// are marked true; a device DeviceCache reports unavailable gets "false" on every row.
		boolean isUnlimited = LicenseManager.isProLicense();

		if(collectList != null && collectList.size() > 0) {
			int count = 0;
			String deviceId = "";

			//device 별로 나누어 count로 사용 가능여부 결정
			List<Map<String, String>> sortedCollectList = this.sortCollectListByCollectId(collectList);
			
			for (Map<String, String> c : sortedCollectList) {
				// count restarts whenever device_id differs from the previous row's in the sorted
				// order. Example without a pro license: device 3 with collect ids 10 to 15 in one
				// run gives 10 to 14 "true" and 15 "false".
				if (!deviceId.equals(String.valueOf(c.get("device_id")))) {
					count = 0;
					deviceId = String.valueOf(c.get("device_id"));
				}

				String avail = "false";
				if ( DeviceCache.getInstance().isDeviceAvailable(deviceId) ) {
					if (isUnlimited || count < 5) {
						avail = "true";
					}
				}
				c.put("avail", avail);
				// count rises for every row, even for an unavailable device, so it tracks the
				// position within the device run rather than the number marked true.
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
		// count is an int, so a null result from the statement throws on unboxing; that is logged
		// and 0 returned.
		int count = 0;
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession()
		) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("groupId", groupId);
			paramMap.put("deviceId", deviceId);
			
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
		// Runs on the caller's session and neither closes it nor catches anything, so statement
		// errors and a null count reach the caller.
		int count = 0;
		
		Map<String, Object> paramMap = Maps.newHashMap();
		
		paramMap.put("groupId", groupId);
		paramMap.put("deviceId", deviceId);
		
		count = session.selectOne("collect.sql.selectCollectCount", paramMap);

		return count;
	}
	
	
	/**
	 * Same check with extCond null.
	 */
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
		// Returns true when the statement finds at least one matching collect; any failure counts
		// as false, and extCond is passed through as given.
		List<Map<String, String>> collectList = new ArrayList<Map<String, String>>();
		
		try(
				SqlSession session = s_memoryMapClient.getSqlSession();
		) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			paramMap.put("extCond", extCond);
			
			collectList = session.selectList("collect.sql.isExistCollect", paramMap);
			if(collectList != null && collectList.size() > 0) {
				return true;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return false;
	}

	/**
	 * Same as isExistCollect, but through the isExistCollectExt statement; null and empty results
	 * both give false.
	 */
	public boolean isExistCollectExt(Integer deviceId, String collectType, String extCond) {
		List<Map<String, String>> collectList = new ArrayList<Map<String, String>>();
		boolean isExist = false;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			paramMap.put("extCond", extCond);

			collectList = session.selectList("collect.sql.isExistCollectExt", paramMap);
			if (collectList == null) {
			} else if (collectList.size() > 0) {
				isExist = true;
			}

		} catch (Exception e) {
			isExist = false;
			logger.error(e.getMessage(), e);
		}
		return isExist;
	}

	/**
	 * 컬렉션 Order 정보 수정
	 */
	public void updateChangeOrderNo(Map<String, String> startCol, Map<String, String> endCol) {
		// Gives the start collect the end collect's order number; only the start row is updated,
		// so start collect_id 5 and end order_no 3 leave collect 5 with order 3.
		String startColId = String.valueOf(startCol.get("collect_id"));
		String endOrderNo = String.valueOf(endCol.get("order_no"));

		updateOrderNo(startColId, endOrderNo);
	}

	public void updateOrderNo(String collectId, String orderNo) {
		// Integer.valueOf runs before any session is opened, so a non-numeric or missing order
		// number such as "null" throws NumberFormatException to the caller instead of being
		// logged.
		updateOrderNo(collectId, Integer.valueOf(orderNo));
	}

	/**
	 * The collect id stays a String in the map; failures are only logged, and nothing tells the
	 * caller whether the update happened.
	 */
	public void updateOrderNo(String collectId, Integer orderNo) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			paramMap.put("orderNo", orderNo);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			session.update("collect.sql.updateOrderNo", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the id of the device's SNMP collect with this OID and OID option, or null when none
	 * exists or on failure, which includes several matches.
	 */
	public Integer selectExistSnmpCollectId(Integer deviceId, String oid, String oidOpt) {
		Integer existSnmpCollectId = null;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("oid", oid);
			paramMap.put("oidOpt", oidOpt);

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
		// Unboxes the count, so a null result is logged and 0 returned.
		int pollingListCount = 0;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectType", collectType);
			paramMap.put("subCondition", subCondition);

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
		// Runs on the caller's session so a list read can attach conditions to every row without a
		// session per row; it closes nothing and catches nothing.
		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();

		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("collectId", collectId);

		alertConditionList = session.selectList("collect.sql.getAlertConditionList", paramMap);

		return alertConditionList;
	}

	/**
	 * Groups alert conditions by collect id, keeping the statement's row order in each list; rows
	 * for collects 4, 9, 4 give {4=[first, third], 9=[second]}. A null deviceId sends an empty
	 * fragment, so conditions of all devices are grouped.
	 */
	public Map<Integer, List<AlertConditionMgmtVO>> selectAlertConditionListByDeviceId(Integer deviceId) {
		Map<Integer, List<AlertConditionMgmtVO>> alertCondMap = Maps.newHashMap();

		String whereSql = "";
		if (deviceId != null) {
			// The Integer goes into the fragment unquoted, e.g. " AND COLL.DEVICE_ID =7 ".
			whereSql = new StringBuilder(" AND COLL.DEVICE_ID =").append(deviceId).append(" ").toString();
		}

		List<AlertConditionMgmtVO> alertList = selectAlertConditionListByCondition(whereSql);
		for (AlertConditionMgmtVO vo : alertList) {
			Integer collectId = vo.getCollectId();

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

	/**
	 * A null collectId leaves the fragment empty and returns every condition; otherwise 12 gives "
	 * AND COLL.COLLECT_ID = 12 ".
	 */
	public List<AlertConditionMgmtVO> selectAlertConditionList(Integer collectId) {
		String whereSql = "";
		if (collectId != null) {
			whereSql = new StringBuilder(" AND COLL.COLLECT_ID = ").append(collectId).append(" ").toString();
		}

		List<AlertConditionMgmtVO> alertList = selectAlertConditionListByCondition(whereSql);

		return alertList;
	}

	/**
	 * Shared by the alert reads: the caller's SQL fragment goes under whereSql, and an empty list
	 * comes back when the query fails.
	 */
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

	/**
	 * True only for a positive count; a failure gives false, and a null count throws on unboxing
	 * and also gives false.
	 */
	public boolean isExistCollectNameOfDevice(Integer deviceId, String collectName) {
		int count = 0;
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectName", collectName);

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
		// Updates monitor intervals of collects filtered by type; with both lists null or empty,
		// collectCond stays an empty string. Returns 0 or 1.
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("monitorInterval", monitorInterval);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			String collectCond = "";
			// Each code has its quotes doubled by escapeSqlLiterals before JoinUtil encloses it in
			// single quotes, so a code such as A'B stays one literal.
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

			// Whichever condition was built last, exclude over include, is the only one sent under
			// collectCond.
			paramMap.put("collectCond", collectCond);
			session.update("collect.sql.updateCollectIntervalWhr", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	/**
	 * Same as updateCollectInterval but also sends deviceId to the same statement, with the same
	 * rule that an exclude list replaces the include list.
	 */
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
		// Sets the interval of the device's collects through updateCollectInterval; the interval
		// stays text in the map.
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
		// Returns WMI option rows changed since afterDate as column maps; empty on failure.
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
		// Returns syslog option rows changed since afterDate as column maps; empty on failure.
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
		// Returns SNMP option rows changed since afterDate as column maps; empty on failure.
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
		// Converts alert conditions changed since afterDate into maps with lower-case keys; a null
		// afterDate leaves the fragment empty, so every condition is returned.
		List<Map<String, String>> alertList = Lists.newArrayList();

		String whereSql = "";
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
			// collect_id is converted to text here, so a null collect id becomes "null"; the other
			// values go in as the VO returns them.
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
		// Inserts one monitoring parameter row from the VO; returns 0 on success, 1 on failure.
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			session.insert("collect.sql.insertCollectMonitoringParam", vo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	/**
	 * Sets collectId on each e-mail VO, changing the caller's objects, and inserts them one by
	 * one; an empty list inserts nothing and returns 0.
	 */
	public int insertCollectAlertEmail(Integer collectId, List<AlertEmailVO> alertEmailList) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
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
		// Updates the parameter row, then stamps the collect with the VO's own modDate rather than
		// the current time, so the caller must set it; updateCollectMonitoringParamDeviceIp does.
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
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
		// ["A'B", null] becomes ["A''B", null]; the input list itself is left unchanged.
		List<String> escaped = new ArrayList<>(values.size());
		for (String value : values) {
			escaped.add(value == null ? null : value.replace("'", "''"));
		}
		return escaped;
	}

	public int updateCollectMonitoringParamDeviceIp( Integer deviceId, String prevDeviceIp, String currentDeviceIp ) {

		try {
			// One timestamp is taken before the loop so every changed parameter gets the same
			// modDate.
			String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			Map<Integer,MonitoringParamMgmtVO> monParamMap = selectCollectMonitoringParamByDeviceId( deviceId );

			Iterator<Map.Entry<Integer,MonitoringParamMgmtVO>> iter = monParamMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer,MonitoringParamMgmtVO> entry = iter.next();
				MonitoringParamMgmtVO monParam = entry.getValue();
				// Only parameters whose IP equals prevDeviceIp exactly move to currentDeviceIp,
				// each through updateCollectMonitoringParam on its own session; a null stored IP
				// throws NullPointerException and the method returns 1.
				if ( monParam.getIpAddress().equals( prevDeviceIp ) ) {
					monParam.setIpAddress( currentDeviceIp );
					monParam.setModDate( modDate );
					updateCollectMonitoringParam( monParam );
				}
			}

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return 1;
		}
		return 0;
	}

	public int updateCollectMonitoringParamCommunity( Integer deviceId, String community ) {
		// Sets the community on the device's SNMP options, then stamps the device's monitoring
		// parameters; modDate is added to the shared map only before the second statement.
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "deviceId", deviceId      );
			paramMap.put( "community",   community );
			sqlSession.update( "collect.sql.updateOdiCollectSnmpCommunityOfDevice", paramMap);

			paramMap.put( "modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") );
			sqlSession.update( "collect.sql.updateCollectMonitoringParamChangeModDateOfDevice", paramMap);

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return 1;
		}
		return 0;
	}


	/**
	 * Replaces the collect's alert e-mails: all are deleted first, so an empty list leaves none.
	 */
	public int updateCollectAlertEmail( Integer collectId, List<AlertEmailVO> alertEmailList ) {
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "collectId", collectId      );
			sqlSession.delete( "collect.sql.deleteCollectAlertEmail", paramMap );

			for( AlertEmailVO vo : alertEmailList ) {
				vo.setCollectId( collectId      );
				sqlSession.insert( "collect.sql.insertCollectAlertEmail", vo );
			}

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return 1;
		}
		return 0;
	}

	/**
	 * The same delete-then-insert replacement for alert conditions; the caller's condition objects
	 * receive the collect id.
	 */
	public int updateCollectAlertCondition( Integer collectId, List<AlertConditionMgmtVO> alertConditionList ) {
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "collectId", collectId      );
			sqlSession.delete( "collect.sql.deleteOdiCollectAlertCondition", paramMap );


			for( AlertConditionMgmtVO alertCond : alertConditionList ) {
				alertCond.setCollectId( collectId      );
				sqlSession.insert( "collect.sql.insertOdiCollectAlertCondition", alertCond );

			}

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return 1;
		}
		return 0;
	}

	/**
	 * Deletes every alert e-mail of the collect; returns 0 on success, 1 on failure.
	 */
	public int removeCollectAlertEmail( Integer collectId ) {
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "collectId", collectId );
			sqlSession.delete( "collect.sql.deleteCollectAlertEmail", paramMap );

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return 1;
		}
		return 0;
	}

	/**
	 * Maps monitoring parameters by collect id, a later row with the same id replacing an earlier
	 * one; deviceId 7 gives " WHERE 1 = 1  and A.DEVICE_ID =7 ", and a null id keeps the bare "
	 * WHERE 1 = 1 ".
	 */
	public Map<Integer,MonitoringParamMgmtVO> selectCollectMonitoringParamByDeviceId( Integer deviceId ) {
		Map<Integer,MonitoringParamMgmtVO> monParamMap = Maps.newHashMap();

		String whereSql = " WHERE 1 = 1 ";

		if( deviceId != null ) {
			whereSql += " and A.DEVICE_ID ="+deviceId			+	" ";
		}

		List<MonitoringParamMgmtVO>				voList			= selectCollectMonitoringParam( whereSql );
		for (MonitoringParamMgmtVO vo : voList) {
			monParamMap.put( vo.getCollectId(), vo );
		}
		return monParamMap;
	}

	/**
	 * 수집기 모니터링 리스트를 반환한다.
	 * @return 수집기 모니터링 리스트
	 */
	public List<MonitoringParamMgmtVO> selectCollectMonitoringParamList( ) {
		// Lists every monitoring parameter with the always-true fragment.
		String whereSql = " where 1 = 1 ";
		List<MonitoringParamMgmtVO>  voList = selectCollectMonitoringParam( whereSql );
		return voList;
	}

	/**
	 *
	 * 검색 조건에 따라 수집기 모니터링 리스트를 반환한다.
	 *
	 * @return 수집기 모니터링 리스트
	 */
	public Map<Integer,MonitoringParamMgmtVO> selectCollectMonitoringParamListAsMap() {
		return selectCollectMonitoringParamListAsMap(null);
	}


	/**
	 *
	 * 검색 조건에 따라 수집기 모니터링 리스트를 반환한다.
	 *
	 * @param deviceId Device 식별자
	 * @return 수집기 모니터링 리스트
	 */
	public Map<Integer,MonitoringParamMgmtVO> selectCollectMonitoringParamListAsMap(Integer deviceId) {

		// deviceId 7 gives " where 1 = 1  and A.DEVICE_ID=7 "; a null id keeps the always-true
		// fragment alone.
		String whereSql = " where 1 = 1 ";
		if( deviceId != null ) {
			whereSql += " and A.DEVICE_ID="+deviceId			+	" ";
		}

		Map<Integer,MonitoringParamMgmtVO> paramMap = 	Maps.newHashMap();
		List<MonitoringParamMgmtVO> voList = selectCollectMonitoringParam( whereSql );
		if( voList != null && voList.size() > 0 ) {
			// Collectors.toMap throws IllegalStateException when two rows share a collect id; that
			// is not caught here.
			paramMap = voList.stream().collect(Collectors.toMap(MonitoringParamMgmtVO::getCollectId, Function.identity()));
		}

		// Plugin options are adapted and added afterwards, replacing any parameter entry with the
		// same collect id; a null deviceId reaches the plugin query as null.
		List<PluginCollectionOptVO> pluginOptList = selectCollectPluginOptListAsMap(deviceId);
		for( PluginCollectionOptVO pluginOpt : pluginOptList) {
			paramMap.put( pluginOpt.getCollectId(), adaptPluginCollectionOpt(pluginOpt) );
		}
		return paramMap;
	}


	/**
	 * 디바이스 ID에 따라 플러그인 수집기 옵션 리스트를 반환한다.
	 * @param deviceId 디바이스 ID
	 * @return 디바이스에 대한 수집기 리스트
	 */
	private List<PluginCollectionOptVO> selectCollectPluginOptListAsMap(Integer deviceId){
		// Returns the plugin option rows for the device, or an empty list on failure; the session
		// is opened with true, while the plugin write methods open with false and commit
		// themselves.
		List<PluginCollectionOptVO>	voList = Lists.newArrayList();
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession(true) ){
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put(  "deviceId", deviceId );
			voList = sqlSession.selectList( "collect.sql.selectCollectPluginOptListAsMap", paramMap );
		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
		}
		return voList;
	}


	/**
	 * 수집기 ID에 따라 수집기 모니터링 정보를 반환한다.
	 *
	 * @param collectId 수집기 식별자
	 * @return 수집기 모니터링 정보
	 */
	public MonitoringParamMgmtVO selectCollectMonitoringParamByCollectId(Integer collectId) {
		// The parameter query comes first, e.g. collectId 42 gives " where B.COLLECT_ID=42 "; only
		// when it finds nothing is the plugin option read and adapted, and null means neither
		// exists.
		String whereSql = " where B.COLLECT_ID="+collectId+" ";
		List<MonitoringParamMgmtVO> voList = selectCollectMonitoringParam( whereSql );

		if( voList != null && voList.size() > 0 ) {
			return voList.get(0);
		}

		PluginCollectionOptVO pluginOpt = selectCollectPluginOptByCollectId(collectId);
		if( pluginOpt != null ) {
			return adaptPluginCollectionOpt( pluginOpt );
		}
		return null;
	}

	/**
	 * Fills a MonitoringParamMgmtVO so plugin collects can be handled with the parameter records:
	 * ids, names, timeout, action, counts, dates and del flag come from the plugin option, the
	 * module and item ids are "PLG", the parameter lists the empty JSON array text "[]", and the
	 * IP address is empty.
	 */
	public MonitoringParamMgmtVO adaptPluginCollectionOpt(PluginCollectionOptVO vo) {
		MonitoringParamMgmtVO adapted = new MonitoringParamMgmtVO();

		adapted.setCollectId(vo.getCollectId());
		adapted.setCollectDispName(vo.getCollectDispName());
		adapted.setCollectDispNameMod(vo.getCollectDispNameMod());
		adapted.setAnalysisType("2");
		adapted.setMonModId("PLG");
		adapted.setMonItemId("PLG");
		adapted.setIpAddress("");
		adapted.setTimeout(Integer.valueOf(vo.getTimeout()));
		adapted.setMonAction(vo.getMonAction());
		adapted.setMonModParam("[]");
		adapted.setMonItemParam("[]");
		adapted.setCautionCount(vo.getCautionCount());
		adapted.setWarningCount(vo.getWarningCount());
		adapted.setRegDate(vo.getRegDate());
		adapted.setModDate(vo.getModDate());
		adapted.setVersion("1.0.0");
		adapted.setDel(vo.getDel());

		return adapted;
	}

	/**
	 * Registers a plugin collect on one session: collect row, alert conditions, plugin option and
	 * alert e-mails, all tied to the new collect id, then commits and returns that id. A
	 * RuntimeException rolls everything back and is rethrown, so callers get an exception rather
	 * than an error code.
	 */
	public int registerPluginCollection(PluginMonitoringMgmtVO monitorVo, List<AlertConditionMgmtVO> alertConditionList,
										PluginCollectionOptVO optVo, List<AlertEmailVO> alertEmailList)  {

		// 수집기 등록
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession(false) ){
			try{
				// 수집기 수집 정보 등록
				Map<String,Object> paramMap = fnChgCollectMonitoringVoToMap(monitorVo);
				// The map comes from fnChgCollectMonitoringVoToMap; if it has no "id" after the
				// insert, parseInt("null") throws NumberFormatException and the whole registration
				// is rolled back.
				sqlSession.insert("collect.sql.insertCommonCollectMonitoring", paramMap);

				// 신규 수집기 ID 조회
				int collectId = Integer.parseInt(String.valueOf(paramMap.get("id")));

				// 수집기 모니터링 임계치 등록
				for( AlertConditionMgmtVO alertCond : alertConditionList ) {
					alertCond.setCollectId( collectId );
					sqlSession.insert( "collect.sql.insertOdiCollectAlertCondition", alertCond );
				}

				// 플러그인 수집기 설정 등록
				optVo.setCollectId(collectId);
				// optVo, the conditions and the e-mail VOs are given the new id before their
				// inserts; a later rollback does not reset these fields.
				sqlSession.insert("collect.sql.insertCollectPluginOpt",optVo);

				// 알람 이메일 등록
				for( AlertEmailVO alertEmail : alertEmailList ) {
					alertEmail.setCollectId( collectId );
					sqlSession.insert( "collect.sql.insertCollectAlertEmail", alertEmail );
				}

				// Commit comes only after every insert succeeded; the session is then closed by
				// try-with-resources.
				sqlSession.commit();
				return collectId;
			}catch (RuntimeException e) {
				sqlSession.rollback();
				throw e;
			}
		}
	}

	/**
	 * Updates a plugin collect on one session in this order: option row, collect mod date, alert
	 * conditions replaced, alert e-mails replaced, name, interval, then commit. Every stamp uses
	 * optVo's modDate, so the caller must set it; a RuntimeException rolls it all back and is
	 * rethrown.
	 */
	public void updatePluginCollection(PluginCollectionOptVO optVo, List<AlertConditionMgmtVO> alertConditionList,
									   List<AlertEmailVO> alertEmailList, String collectName, String monitorInterval)  {

		Integer collectId = optVo.getCollectId();
		String modDate = optVo.getModDate();

		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession(false) ){
			try {
				// 플러그인 관련 데이터 업데이트
				sqlSession.update("collect.sql.updateCollectPluginOpt",optVo);

				// 수집기 수집 변경일시 수정
				Map<String,Object> updateMap = Maps.newHashMap();
				updateMap.put("collectId",collectId);
				updateMap.put("modDate",modDate);
				sqlSession.update("collect.sql.updateOdiCollectChangeModDate",updateMap);

				// 수집기 모니터링 임계치 삭제 및 재등록
				Map<String,Object> removeMap = Maps.newHashMap();
				removeMap.put("collectId", collectId);
				// removeMap holds only collectId and serves both the condition delete and the
				// e-mail delete.
				sqlSession.delete("collect.sql.deleteOdiCollectAlertCondition", removeMap);
				for( AlertConditionMgmtVO alertCond : alertConditionList ) {
					alertCond.setCollectId( collectId );
					sqlSession.insert( "collect.sql.insertOdiCollectAlertCondition", alertCond );
				}

				// 알람 이메일 삭제 및 재등록
				sqlSession.delete("collect.sql.deleteCollectAlertEmail", removeMap);
				for( AlertEmailVO alertEmail : alertEmailList ) {
					alertEmail.setCollectId( collectId );
					sqlSession.insert( "collect.sql.insertCollectAlertEmail", alertEmail );
				}

				// 기본정보 업데이트
				Map<String,Object> nameMap = Maps.newHashMap();
				nameMap.put("collectId", collectId);
				nameMap.put("collectName", collectName);
				nameMap.put("modDate", modDate);
				sqlSession.update("collect.sql.updateCollectName", nameMap);

				// 모니터링 시간 업데이트
				Map<String,Object> paramMap = Maps.newHashMap();
				paramMap.put("collectId",collectId);
				paramMap.put("monitorInterval",monitorInterval);
				paramMap.put("modDate", modDate);
				sqlSession.update("collect.sql.updateCollectMonitorInterval",paramMap);

				sqlSession.commit();
			}catch (RuntimeException e) {
				sqlSession.rollback();
				throw e;
			}
		}
	}

	/**
	 * Returns the plugin option of the collect, or null when none exists or the query fails.
	 */
	public PluginCollectionOptVO selectCollectPluginOptByCollectId(Integer collectId) {
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession(true) ){
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put(   "collectId", collectId );
			return sqlSession.selectOne( "collect.sql.selectCollectPluginOptByCollectId", paramMap );
		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
		}
		return null;
	}

	/**
	 * Removes the plugin option with an update stamped with the current time, then commits;
	 * nothing is caught, so failures reach the caller and no rollback is issued here.
	 */
	public void removeCollectPluginOpt(Integer collectId)  {
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession(false) ){
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put(   "collectId", collectId );
			paramMap.put(   "modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") );
			sqlSession.update("collect.sql.removeCollectPluginOpt",paramMap);
			sqlSession.commit();
		}
	}

	public MonitoringParamMgmtVO selectCollectMonitoringParam( Integer deviceId, String monItemId ) {
		// Looks up the first parameter of the device and item with both DEL columns '0', or null;
		// item "X'Y" is sent as 'X''Y', and a null item becomes the quoted text 'null'.
		String whereSql = " where A.DEVICE_ID="+deviceId+" and A.DEL='0' and B.MON_ITEM_ID='"+escapeSqlLiteral( monItemId )+"' and B.DEL='0' ";
		List<MonitoringParamMgmtVO> voList = selectCollectMonitoringParam( whereSql );

		if( voList != null && voList.size() > 0 ) {
			return voList.get(0);
		}
		return null;
	}

	public MonitoringParamMgmtVO selectCollectMonitoringParamByIpAddress( Integer deviceId, String monItemId,
			String ipAddress ) {
		// The IP address is added as a second escaped literal; like the item id, a null value
		// becomes the quoted text 'null'.
		String whereSql = " where A.DEVICE_ID="+deviceId+" and A.DEL='0' and B.DEL='0' and B.MON_ITEM_ID='"+escapeSqlLiteral( monItemId )
				+"' and B.IPADDRESS='"+escapeSqlLiteral( ipAddress )+"' ";
		List<MonitoringParamMgmtVO> voList = selectCollectMonitoringParam( whereSql );

		if( voList != null && voList.size() > 0 ) {
			return voList.get(0);
		}
		return null;
	}

	// 조건절의 문자열 리터럴에 넣기 위해 작은따옴표를 이스케이프한다.
	private static String escapeSqlLiteral( String value ) {
		// Doubles each single quote, so it's becomes it''s; null stays null.
		return value == null ? null : value.replace( "'", "''" );
	}

	/**
	 * 조건절에 따라 수집기 모니터링 리스트를 반환한다.
	 *
	 * @param whereSql 조건절
	 * @return 수집기 모니터링 리스트
	 */
	public List<MonitoringParamMgmtVO> selectCollectMonitoringParam(String whereSql) {
		// Every parameter query runs through here with its fragment under whereSql; the callers in
		// this class all pass one beginning with WHERE or where, and an empty list comes back on
		// failure.
		List<MonitoringParamMgmtVO>	voList			= Lists.newArrayList();
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put(  "whereSql", whereSql );
			voList = sqlSession.selectList( "collect.sql.selectCollectMonitoringParam", paramMap );
		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
		}
		return voList;
	}

	/**
	 * Sends only the collect id, so the statement returns the collect's e-mails without a mailUse
	 * key.
	 */
	public List<AlertEmailVO> selectCollectAlertEmail( Integer collectId ) {
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "collectId", collectId );
			alertEmailList = sqlSession.selectList( "collect.sql.selectCollectAlertEmail", paramMap );

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
		}
		return alertEmailList;
	}

	/**
	 * Adds a mailUse key next to the collect id; empty list on failure.
	 */
	public List<AlertEmailVO> selectCollectAlertEmail( Integer collectId, int mailUse ) {
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "collectId", collectId );
			paramMap.put( "mailUse", mailUse );
			alertEmailList = sqlSession.selectList( "collect.sql.selectCollectAlertEmail", paramMap );

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
		}
		return alertEmailList;
	}
	
	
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
		// Removes the collect's parameters with an update stamped with the current time; 0 is
		// returned inside the try, so 1 means an exception.
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectId", collectId);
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
		// Returns parameters changed since afterDate, deleted or not; an empty or null deviceId
		// leaves the device key out.
		List<MonitoringParamMgmtVO> monitoringParamMgmtVOList = new ArrayList<>();
		
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("afterDate", afterDate);
			if (!StringUtils.isEmpty(deviceId)) {
				paramMap.put("deviceId", deviceId);
			}
			monitoringParamMgmtVOList = sqlSession.selectList("collect.sql.selectCollectMonitoringParamListIgnoreDeletion", paramMap);
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return monitoringParamMgmtVOList;
	}

	/**
	 * Parses both strings as JSON arrays of objects and compares only mon_para_value position by
	 * position, so [{"mon_para_value":"5","x":"1"}] and [{"mon_para_value":"5"}] are identical,
	 * while a different length gives false at once. A pair with a null element is skipped; a null
	 * left value throws NullPointerException, and a ParseException reaches the caller.
	 */
	private boolean isIdenticalParameter(String leftone, String rightone) throws ParseException {
		JSONParser parser = new JSONParser();
		@SuppressWarnings("unchecked")
		List<JSONObject> leftParams = (List<JSONObject>)parser.parse(leftone);
		@SuppressWarnings("unchecked")
		List<JSONObject> rightParams = (List<JSONObject>)parser.parse(rightone);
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
		// Compares COLLECT_DISP_NAME_MOD of every row for the device and type with watchName
		// exactly and case-sensitively; any match gives true, and a null name in a row throws,
		// which the catch turns into false.
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			
			@SuppressWarnings("unchecked")
			List<Map<String, String>> collectMonItemParamList = sqlSession.selectList("collect.sql.selectWatchName", paramMap);
			
			int existCount = 0;
			
			for (Map<String, String> param : collectMonItemParamList) {
				String curWatchName = param.get("COLLECT_DISP_NAME_MOD");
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
		// The same scan over COLLECT_NAME; a null name in a row throws and yields false.
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("collectType", collectType);
			
			@SuppressWarnings("unchecked")
			List<Map<String, String>> collectMonItemParamList = sqlSession.selectList("collect.sql.selectCollectName", paramMap);
			
			int existCount = 0;
			
			for (Map<String, String> param : collectMonItemParamList) {
				String curCollectName = param.get("COLLECT_NAME");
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
		// Reads existing parameter rows for the same device, IP, module and item, and returns true
		// when one has item parameters with the same mon_para_value list as vo's; a parse or other
		// failure gives false.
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

	/**
	 * True when the statement returns a positive collect id for the device and this exact item
	 * parameter text; null, zero or a failure gives false.
	 */
	public boolean isModuleUpdateExist(Integer deviceId, MonitoringParamMgmtVO vo) {
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
			paramMap.put("monItemParam", vo.getMonItemParam());
			Integer collectId = sqlSession.selectOne("collect.sql.isModuleUpdateExist", paramMap);

			if (collectId != null && collectId > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Looks for the device's collect named "run" through its own statement; a positive id means it
	 * exists, and a failure gives false.
	 */
	public boolean isNetStarePingModuleExist(Integer deviceId) {
		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("deviceId", deviceId);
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

	/**
	 * Returns null when no collect matches or the query fails.
	 */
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

		return deviceId;
	}

	/*-------------------------------------------------------------------
	 * Common
	 *-------------------------------------------------------------------
	 */
	protected Map<String, String> addPropertyNotNull(Map<String, String> vo, String propertyName, String value) {
		// Skips only a null value; the map is changed in place and returned so calls can be
		// chained.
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
		// Inserts the common collect row from a supported VO type plus its alert conditions and
		// returns the new id; 0 signals failure here, not the -1 of insertSyslogApplication.
		int collectId = -1;
		
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			Map<String, Object> paramMap = fnChgCollectMonitoringVoToMap(paramVo);
			sqlSession.insert("collect.sql.insertCommonCollectMonitoring", paramMap);
			// The key read back under "id" becomes both the return value and each condition's
			// collectId.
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
		// Updates a port-style collect through the same statement as updatePortMonitoring after
		// the SNMP-select existence check; the interval text is parsed here, so a non-numeric
		// interval returns 1.
		int collectId = -1;
		
		if ( selectSnmpMonitoring(vo.getCollectId()) == null )
			return 1;

		try(SqlSession sqlSession = s_memoryMapClient.getSqlSession()) {
			collectId = vo.getCollectId();
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectId", vo.getCollectId());
			paramMap.put("collectName", vo.getCollectName());
			paramMap.put("target", vo.getTarget());
			paramMap.put("monitorPatternValue", vo.getMonitorPattern().getValue());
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
		// Copies the VO into a fresh instance of its own class and reads the common columns from
		// the copy. Only the six listed types are handled, tested in this order, and any other
		// object yields an empty map. Only reflection failures are caught, leaving the map empty;
		// a null pattern or a non-numeric interval throws to the caller, so interval "30" becomes
		// 30 but "" fails.
		Map<String, Object> paramMap = Maps.newHashMap();
		
		if(objVo instanceof UrlMonitoringMgmtVO) {
			UrlMonitoringMgmtVO vo = new UrlMonitoringMgmtVO();
			
			try {
				// BeanUtils.copyProperties takes the destination first, so vo receives objVo's
				// properties and the map is built from the copy.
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
		
		return paramMap;
	}
	
	/*******************
	 * 주어진 collectId로 URL 모니터링 항목을 조회한다.
	 * @param collectId
	 * @return
	 *******************/
	public UrlMonitoringMgmtVO selectUrlMonitoring (Integer collectId) {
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
		// Returns the first URL collect for the id, or null when the list is null or empty.
		List<UrlMonitoringMgmtVO> list = selectUrlMonitoringList(collectId, ignoreDelete);

		if ( list != null && list.size() > 0 ) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * URL(웹){모니터링} 항목 목록을 구성한다.<br />
	 * 
	 * @param collectId
	 * @param ignoreDelete
	 * @return
	 */
	public List<UrlMonitoringMgmtVO> selectUrlMonitoringList(Integer collectId, boolean ignoreDelete) {
		
		// Type is fixed to "URL" and collectId is sent even when null; each row then gets its
		// alert conditions on the same session.
		List<UrlMonitoringMgmtVO> urlMonitoringList = Lists.newArrayList();
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectType", "URL");
			paramMap.put("collectId", collectId);
			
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
	 * Lists the device's URL items found under the collect name "url"; unlike most reads it logs
	 * and then rethrows the runtime exception instead of returning an empty list.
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
		
		// Returns the first metrics collect of this type and id, or null.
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
		
		// The type comes from the caller, and the device and collect ids are sent even when null;
		// each row gets its alert conditions on the same session.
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
		
		// Returns the first plugin collect for the id, or null.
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
		
		// Reads plugin collects of type "PLG" with the session opened with true, like the other
		// plugin reads, and attaches alert conditions to each row.
		List<PluginMonitoringMgmtVO> monitoringList = Lists.newArrayList();
		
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
	 * Renames a collect and stamps the current time; returns 0 on success, 1 on failure.
	 */
	public int updateCollectName(Integer collectId, String collectName) {
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> paramMap = Maps.newHashMap();
			
			paramMap.put("collectId", collectId);
			paramMap.put("collectName", collectName);
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			
			sqlSession.update("collect.sql.updateCollectName", paramMap);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * The interval stays text in the map and the row is stamped with the current time; returns 0
	 * or 1.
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
		
		// Returns the first VMware collect for the id, or null.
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
		
		// Type is fixed to "VMM"; same pattern as the URL list, with alert conditions attached per
		// row.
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
		
		// Runs the statistics statement with an empty parameter map; failures are logged and
		// rethrown.
		List<Map<String, Object>> list = Lists.newArrayList();
		
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession();) {
			
			Map<String, Object> param = Maps.newHashMap();
			
			list = sqlSession.selectList("collect.sql.selectDeviceCollectParamStat", param);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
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

		// Counts how often each plugin id appears in the active list, skipping null and empty ids:
		// a, b, a, "" gives {a=2, b=1}. A failure returns the counts gathered so far, which is
		// empty when the query itself fails.
		Map<String, Integer> counts = new HashMap<String, Integer>();

		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession(true);) {

			// selectList is called without a parameter object.
			List<String> pluginIds = sqlSession.selectList("collect.sql.selectActivePluginIds");
			if(pluginIds != null) {

				for(String pid : pluginIds) {

					if(pid != null && pid.length() > 0) {

						Integer c = counts.get(pid);
						counts.put(pid, (c == null ? 0 : c.intValue()) + 1);
					}
				}
			}
		} catch (Exception e) {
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

		// No catch: failures reach the caller after the session is closed, and a null count is
		// returned as 0.
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession(true);) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("pluginId", pluginId);
			paramMap.put("pluginVersion", pluginVersion);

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

		// Same as the version count but filtered by plugin id only; failures reach the caller and
		// a null count becomes 0.
		try(SqlSession sqlSession = this.s_memoryMapClient.getSqlSession(true);) {

			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("pluginId", pluginId);

			Integer count = (Integer) sqlSession.selectOne("collect.sql.selectPluginUsageCount", paramMap);
			return (count == null ? 0 : count.intValue());
		}
	}
}
