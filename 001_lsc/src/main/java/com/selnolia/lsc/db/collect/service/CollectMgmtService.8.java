package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollectMgmtService extends SqliteMemoryDatabase {
	protected static final Logger logger = LogManager.getLogger( CollectMgmtService.class );

	/**
	 * Returns 0 on success and 1 on failure. Errors are logged, not thrown.
	 */
	public int updateCollectMonitoringParamDeviceIp( Integer deviceId, String prevDeviceIp, String currentDeviceIp ) {

		try {
			// One timestamp for every entry changed in this call, so they share the same modDate.
			String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			Map<Integer,MonitoringParamMgmtVO> monParamMap = selectCollectMonitoringParamByDeviceId( deviceId );

			Iterator<Map.Entry<Integer,MonitoringParamMgmtVO>> iter = monParamMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer,MonitoringParamMgmtVO> entry = iter.next();
				MonitoringParamMgmtVO monParam = entry.getValue();
				// Only entries whose IP exactly equals prevDeviceIp are changed. A null stored IP
				// throws here and the method returns 1, but entries already updated stay updated.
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
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "deviceId", deviceId      );
			paramMap.put( "community",   community );
			sqlSession.update( "collect.sql.updateOdiCollectSnmpCommunityOfDevice", paramMap);

			// The same map is reused, so the second update also receives deviceId and community.
			paramMap.put( "modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") );
			sqlSession.update( "collect.sql.updateCollectMonitoringParamChangeModDateOfDevice", paramMap);

		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return 1;
		}
		return 0;
	}


	public int updateCollectAlertEmail( Integer collectId, List<AlertEmailVO> alertEmailList ) {
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "collectId", collectId      );
			// Replaces all alert emails of the collector. An empty list removes them all.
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

	public int updateCollectAlertCondition( Integer collectId, List<AlertConditionMgmtVO> alertConditionList ) {
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){

			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put( "collectId", collectId      );
			// Replaces all alert conditions of the collector. An empty list removes them all.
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

	public Map<Integer,MonitoringParamMgmtVO> selectCollectMonitoringParamByDeviceId( Integer deviceId ) {
		Map<Integer,MonitoringParamMgmtVO> monParamMap = Maps.newHashMap();

		// With a null deviceId, no device filter is added and all rows are returned, keyed by
		// collectId.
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
		// "1 = 1" keeps a valid WHERE, so further conditions can always start with "and".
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

		String whereSql = " where 1 = 1 ";
		if( deviceId != null ) {
			whereSql += " and A.DEVICE_ID="+deviceId			+	" ";
		}

		Map<Integer,MonitoringParamMgmtVO> paramMap = 	Maps.newHashMap();
		List<MonitoringParamMgmtVO> voList = selectCollectMonitoringParam( whereSql );
		if( voList != null && voList.size() > 0 ) {
			paramMap = voList.stream().collect(Collectors.toMap(MonitoringParamMgmtVO::getCollectId, Function.identity()));
		}

		List<PluginCollectionOptVO> pluginOptList = selectCollectPluginOptListAsMap(deviceId);
		for( PluginCollectionOptVO pluginOpt : pluginOptList) {
			// A plugin option replaces any regular monitoring entry with the same collectId. A
			// null deviceId is passed on unchanged to the plugin query.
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
		List<PluginCollectionOptVO>	voList = Lists.newArrayList();
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession(true) ){
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put(  "deviceId", deviceId );
			voList = sqlSession.selectList( "collect.sql.selectCollectPluginOptListAsMap", paramMap );
		} catch ( Exception ex ) {
			// On failure, the empty list stays in place, so callers receive no options rather than
			// an exception.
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
		// Regular monitoring rows take priority. The plugin option is consulted only when no row
		// matches, and null is returned if neither exists.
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
	 * Fields a plugin option lacks get fixed values, including a blank IP, "[]" for both parameter
	 * lists and version "1.0.0", so callers can handle it as a monitoring row.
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

	public int registerPluginCollection(PluginMonitoringMgmtVO monitorVo, List<AlertConditionMgmtVO> alertConditionList,
										PluginCollectionOptVO optVo, List<AlertEmailVO> alertEmailList)  {

		// 수집기 등록
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession(false) ){
			try{
				// 수집기 수집 정보 등록
				Map<String,Object> paramMap = fnChgCollectMonitoringVoToMap(monitorVo);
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
				sqlSession.insert("collect.sql.insertCollectPluginOpt",optVo);

				// 알람 이메일 등록
				for( AlertEmailVO alertEmail : alertEmailList ) {
					alertEmail.setCollectId( collectId );
					sqlSession.insert( "collect.sql.insertCollectAlertEmail", alertEmail );
				}

				sqlSession.commit();
				return collectId;
			}catch (RuntimeException e) {
				sqlSession.rollback();
				throw e;
			}
		}
	}

	public void updatePluginCollection(PluginCollectionOptVO optVo, List<AlertConditionMgmtVO> alertConditionList,
									   List<AlertEmailVO> alertEmailList, String collectName, String monitorInterval)  {

		Integer collectId = optVo.getCollectId();
		// Uses the caller's modDate rather than the current time. The same value is stamped by the
		// option, collector, name and interval updates.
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
	 * Unlike most methods here, exceptions are not caught and reach the caller. The explicit
	 * commit is needed because the session is opened with false, as in the register and update
	 * methods.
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
		// Text values are quoted after doubling single quotes. A null monItemId becomes the text
		// 'null' in the condition, not SQL NULL.
		String whereSql = " where A.DEVICE_ID="+deviceId+" and A.DEL='0' and B.MON_ITEM_ID='"+escapeSqlLiteral( monItemId )+"' and B.DEL='0' ";
		List<MonitoringParamMgmtVO> voList = selectCollectMonitoringParam( whereSql );

		if( voList != null && voList.size() > 0 ) {
			return voList.get(0);
		}
		return null;
	}

	public MonitoringParamMgmtVO selectCollectMonitoringParamByIpAddress( Integer deviceId, String monItemId,
			String ipAddress ) {
		// Both text values go through escapeSqlLiteral. deviceId is an Integer and is appended
		// unquoted.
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
		// Doubles single quotes, so O'Brien becomes O''Brien inside '…'.
		return value == null ? null : value.replace( "'", "''" );
	}

	/**
	 * 조건절에 따라 수집기 모니터링 리스트를 반환한다.
	 *
	 * @param whereSql 조건절
	 * @return 수집기 모니터링 리스트
	 */
	public List<MonitoringParamMgmtVO> selectCollectMonitoringParam(String whereSql) {
		List<MonitoringParamMgmtVO>	voList			= Lists.newArrayList();
		try (SqlSession sqlSession = s_memoryMapClient.getSqlSession() ){
			Map<String,Object> paramMap = Maps.newHashMap();
			paramMap.put(  "whereSql", whereSql );
			voList = sqlSession.selectList( "collect.sql.selectCollectMonitoringParam", paramMap );
		} catch ( Exception ex ) {
			// A query failure yields an empty list, and the lookups built on this method then
			// return null or an empty map.
			logger.error( ex.getMessage(), ex );
		}
		return voList;
	}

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
	 * Same statement as the single-argument version, with mailUse added to the parameters.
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
}
