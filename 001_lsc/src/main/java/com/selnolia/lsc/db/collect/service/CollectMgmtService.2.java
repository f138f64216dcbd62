package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.utils.JoinUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Syslog collection settings kept in the in-memory SQLite database. Each collect entry has one
 * option row, filter rows split into include and exclusion kinds, and alert-condition rows, all
 * keyed by collectId. Failures are logged and turned into return codes or empty results; nothing
 * is rethrown.
 */
public class CollectMgmtService extends SqliteMemoryDatabase{
    protected static final Logger logger = LogManager
            .getLogger(CollectMgmtService.class);

    @SuppressWarnings("unchecked")
	public int insertSyslogApplication(SyslogApplicationMgmtVO vo) {

        int collectId = -1;

        try {
            try (SqlSession session = s_memoryMapClient.getSqlSession();) {

                session.insert("collect.sql.insertCollectSyslogApplication", vo);
                // The new collectId is read back right after the parent insert on the same
                // session, and every child row below is keyed by it, so this select must stay
                // between the parent insert and the option insert.
                collectId = (Integer) session.selectOne("collect.sql.selectRowIdAfterInsertCollect", "");
                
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
                
                for (String filter : option.getFilters()) {
                	Map<String, Object> paramFilter = Maps.newHashMap();
                    paramFilter.put("collectId", collectId);
                    paramFilter.put("filter", filter);
                    // 0 marks an include filter and 1 an exclusion filter; the select methods read
                    // this back as FILTER_EXC to sort rows into filters and excFilters.
                    paramFilter.put("logStrFilter", 0);
                    // Every filter row stores the same list-wide case flag. On read-back the flag
                    // of the last row of each kind is the one kept.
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
            // Any failure, at any step, returns -1, so callers cannot tell how far the inserts
            // got.
            collectId = -1;
            logger.error(ex.getMessage(), ex);
        }

        return collectId;
    }
    
    /**
     * Returns 0 on success, and 1 when the entry is not found or any statement fails.
     */
    public int updateSyslogApplication(SyslogApplicationMgmtVO vo) {

    	int collectId = -1;
    	
    	// The existence check runs with ignoreDelete off, so only rows the default lookup can see
    	// are updated; otherwise 1 is returned.
    	if (selectSyslogApplication(vo.getCollectId()) == null) {
            return 1;
        }
    	
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
            
    		session.update("collect.sql.updateCollectSyslogApplication", vo);
    		collectId = vo.getCollectId();
    		// Option, filters and alert conditions are replaced, not merged: each set is deleted
    		// and then re-inserted from the VO, so an empty list in the VO leaves no rows.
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
            // paramMap is passed here only because it carries collectId.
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
     * Deletes only the filter rows and alert-condition rows of collectId. Returns 0, or 1 on
     * failure.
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
    
    public SyslogApplicationMgmtVO selectSyslogApplication(Integer collectId) {
    		// The default lookup passes ignoreDelete as "0".
    		return selectSyslogApplication(collectId, false);
    }
    
    /**
     * Returns null when no row matches or any step fails. The flag is sent to the query as the
     * string "1" or "0".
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
			getVo = (Map<String, Object>) session.selectOne("collect.sql.selectSyslogApplication", paramMap);
			
			if ( getVo != null && getVo.size() > 0 ) {
				vo = new SyslogApplicationMgmtVO();
				// Numeric columns go through String.valueOf before parseInt, so a null column
				// becomes "null", throws NumberFormatException, and the method returns null. Null
				// text columns become the literal string "null".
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
				
				List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectSyslogOptFilterList", paramMap);
				for (Map<String, Object> filter : optFilters) {
					Integer filterExc = Integer.parseInt(String.valueOf(filter.get("FILTER_EXC")));
					// Only 0 and 1 are sorted. Any other FILTER_EXC value is skipped here, unlike
					// the list query, which treats every non-zero value as an exclusion.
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
    
    public List<SyslogApplicationMgmtVO> selectSyslogApplicationList() {
        // Defaults: no extra condition, starting at offset 0, at most 1000 rows.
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
			paramMap.put("collectTypeSyslog", "SYS");
			paramMap.put("subCondition", subCondition);
			paramMap.put("offset", offset);
			paramMap.put("rowCount", rowCount);
			getVoList = (List<Map<String, Object>>) session.selectList("collect.sql.selectSyslogApplicationList", paramMap);
			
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
				
				// paramMap is reused for each row. collectId is overwritten every time, and the
				// filter query also receives the paging keys.
				paramMap.put("collectId", vo.getCollectId());
				List<Map<String, Object>> filterList = session.selectList("collect.sql.selectOdiCollectSyslogOptFilterList", paramMap);
				if ( filterList != null ) {
					for (Map<String, Object> filter : filterList) {
						Integer filterExc = Integer.parseInt(String.valueOf(filter.get("FILTER_EXC")));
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
			// On a failure part-way through, the rows built so far are still returned.
			logger.error(ex.getMessage(), ex);
		}
		
		return syslogList;
    }
    
    public List<SyslogApplicationMgmtVO> selectDistinctSyslogDeviceList() {
    		// Returns an empty list if the query fails.
    		List<SyslogApplicationMgmtVO> syslogList = new ArrayList<SyslogApplicationMgmtVO>();
		
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			syslogList = session.selectList("collect.sql.selectDistinctSyslogDeviceList", "");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return syslogList;
    }
    
    public int selectSyslogDeviceListCount(String collectType, String subCondition) {
    		// subCondition is not passed on; the count depends on collectType alone.
    		return selectSyslogDeviceListCount(collectType);
    }
    
    public int selectSyslogDeviceListCount(String collectType) {
        int count = 0;

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put("collectType", collectType);
			
			// A null result fails on unboxing, is caught, and the method returns 0.
			count = (Integer) session.selectOne("collect.sql.selectSyslogDeviceListCount", paramMap);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return count;
    }
    
    /**
     * Loads the option row and its filters for collectId, or returns null if there is none or a
     * step fails.
     */
    public SyslogOptionMgmtVO selectSyslogApplicationOption(Integer collectId) {
        SyslogOptionMgmtVO vo = null;
		
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("collectId", collectId);
			vo = (SyslogOptionMgmtVO) session.selectOne("collect.sql.selectSyslogApplicationOption", paramMap);
			
			List<Map<String, Object>> optFilters = session.selectList("collect.sql.selectOdiCollectSyslogOptFilterList", paramMap);
			// If no option row exists, vo is null. The method then returns null, either directly
			// or through the caught exception on the first filter row.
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
}
