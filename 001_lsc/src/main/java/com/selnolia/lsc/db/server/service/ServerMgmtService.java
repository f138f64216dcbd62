/*
 * Reads and updates server setting rows in the in-memory database through MyBatis mapped
 * statements. Each method opens its own SqlSession from the inherited s_memoryMapClient, runs its
 * statements, and closes the session in finally. Exceptions are logged and swallowed, so callers
 * get null, 0, "" or an empty list instead of an error. Update methods first stamp modDate with
 * the current time as yyyy-MM-dd HH:mm:ss. updateFtp and selectFtp also keep the FTP passive port
 * in the environment variable ftp_pasv_port, and on read that value overrides the one in the
 * server row.
 */
package com.selnolia.lsc.db.server.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.env.vo.EnvironmentMgmtVO;
import com.selnolia.lsc.db.server.vo.BaseServerMgmtVO;
import com.selnolia.lsc.db.server.vo.FtpServerMgmtVO;
import com.selnolia.lsc.db.server.vo.MqttServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SnmpTrapServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerMgmtService extends SqliteMemoryDatabase {

	protected static final Logger logger = LogManager.getLogger(ServerMgmtService.class);

	public ServerMgmtService() {
		super();
	}

	/**
	 * 마지막으로 저장된 SyslogServerMgmtVO 를 반환.
	 * 
	 * @return SyslogServerMgmtVO (실패 시 null)
	 */
	public SyslogServerMgmtVO selectLastSyslog() {
		SqlSession sqlSession = null;
		SyslogServerMgmtVO SyslogDto = null;
		try {
			sqlSession = s_memoryMapClient.getSqlSession();
			// selectOne throws if the statement returns more than one row; that exception is
			// caught below, so the method then returns null.
			SyslogDto = sqlSession.selectOne("server.sql.selectLastSyslog", "");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return SyslogDto;
	}

	/**
	 * SyslogServerMgmtVO 한건을 저장.
	 * 
	 * @param SyslogDto
	 * @return 적용한 건수(성공 : 1, 실패 : 0)
	 */
	public int insertSyslog(SyslogServerMgmtVO SyslogDto) {

		SqlSession sqlSession = null;
		try {
			sqlSession = s_memoryMapClient.getSqlSession();
			sqlSession.insert("server.sql.insertSyslog", SyslogDto);
			// Returns 1 whenever insert does not throw, without checking the row count that insert
			// reports.
			return 1;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return 0;
	}

	/**
	 * SyslogServerMgmtVO 한건을 갱신.
	 * 
	 * @param SyslogDto
	 * @return 적용한 건수(실패 : 0)
	 */
	public int updateSyslog(SyslogServerMgmtVO SyslogDto) {

		// modDate is set on the caller's object before the session opens, so the caller sees the
		// new timestamp even if the update fails. A null argument throws here, outside the try,
		// and reaches the caller.
		SyslogDto.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		int rtn_update_value = 0;
		SqlSession sqlSession = null;
		try {
			sqlSession = s_memoryMapClient.getSqlSession();
			rtn_update_value = sqlSession.update("server.sql.updateSyslog", SyslogDto);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return rtn_update_value;
	}

	/**
	 * 전체 SyslogServerMgmtVO List를 반환.
	 * 
	 * @return List<SyslogServerMgmtVO>
	 */
	public List<SyslogServerMgmtVO> selectSyslogList() {
		// Passing null leaves afterDate out of the parameter map, so the query is filtered by
		// serverType alone.
		return selectSyslogList(null);
	}

	/**
	 * SyslogServerMgmtVO List를 반환.
	 * 
	 * @param afterDate 조회 일시
	 * @return List<SyslogServerMgmtVO>
	 */
	public List<SyslogServerMgmtVO> selectSyslogList(String afterDate) {
		List<SyslogServerMgmtVO> syslogList = new ArrayList<SyslogServerMgmtVO>();
		SqlSession sqlSession = null;
		try {
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("serverType", "SSYS");
			if (afterDate != null) {
				paramMap.put("afterDate", afterDate);
			}
			sqlSession = s_memoryMapClient.getSqlSession();
			// If anything throws, the empty list created above is returned instead.
			syslogList = sqlSession.selectList("server.sql.selectSyslogList", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return syslogList;
	}

	/**
	 * 지정한 서버 타입의 첫번째 서버 에러 메시지를 반환.
	 * 
	 * @param serverType 서버 타입
	 * @param protocol   프로토콜 (null 가능)
	 * @return 에러 메시지 (실패 시 "")
	 */
	public String selectServerError(String serverType, String protocol) {
		SqlSession sqlSession = null;
		String errorMsg = "";
		try {
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("serverType", serverType);
			if (protocol != null) {
				// Upper-cased so callers may pass any case, for example "udp" becomes "UDP".
				paramMap.put("protocol", protocol.toUpperCase());
			}
			sqlSession = s_memoryMapClient.getSqlSession();
			List<BaseServerMgmtVO> serverList = sqlSession.selectList("server.sql.selectServerList", paramMap);
			// With no matching rows, get(0) throws IndexOutOfBoundsException, which is caught, so
			// "" is returned. When several rows match, only the first row's message is used. A row
			// with a null message yields null.
			BaseServerMgmtVO serverMgmtVO = serverList.get(0);
			errorMsg = serverMgmtVO.getErrorMsg();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return errorMsg;
	}

	/**
	 * 지정한 서버 타입의 서버 에러 메시지를 갱신.
	 * 
	 * @param serverType 서버 타입
	 * @param protocol   프로토콜 (null 가능)
	 * @param msg        에러 String message
	 */
	public void updateServerError(String serverType, String protocol, String msg) {
		SqlSession sqlSession = null;
		try {
			sqlSession = s_memoryMapClient.getSqlSession();
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("serverType", serverType);
			if (protocol != null) {
				paramMap.put("protocol", protocol.toUpperCase());
			}
			paramMap.put("msg", msg);
			// The timestamp is built inside the try, so a failure here is only logged.
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			sqlSession.update("server.sql.updateServerError", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
	}

	/**
	 * SnmpTrapServerMgmtVO 한건을 갱신.
	 * 
	 * @param snmpTrapDto
	 * @return 적용한 건수(실패 : 0)
	 */
	public int updateSnmpTrap(SnmpTrapServerMgmtVO snmpTrapDto) {
		// The timestamp is set before the session opens, so it persists on the passed object even
		// if the update fails; a null argument throws to the caller.
		snmpTrapDto.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		int rtn_update_value = 0;
		SqlSession sqlSession = null;
		try {
			// update
			sqlSession = s_memoryMapClient.getSqlSession();
			rtn_update_value = sqlSession.update("server.sql.updateSnmpTrap", snmpTrapDto);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return rtn_update_value;
	}

	/**
	 * SnmpTrapServerMgmtVO 를 반환.
	 * 
	 * @return SnmpTrapServerMgmtVO (실패 시 null)
	 */
	public SnmpTrapServerMgmtVO selectSnmpTrap() {
		return selectSnmpTrap(null);
	}

	/**
	 * SnmpTrapServerMgmtVO 를 반환.
	 * 
	 * @param afterDate 조회 일시
	 * @return SnmpTrapServerMgmtVO (실패 시 null)
	 */
	public SnmpTrapServerMgmtVO selectSnmpTrap(String afterDate) {

		SqlSession sqlSession = null;
		SnmpTrapServerMgmtVO snmpTrapDto = null;

		try {
			Map<String, String> paramMap = Maps.newHashMap();
			// The afterDate key is added only when the argument is non-null, the same way as in
			// selectSyslogList.
			paramMap.put("serverType", "SSNT");
			if (afterDate != null) {
				paramMap.put("afterDate", afterDate);
			}
			sqlSession = s_memoryMapClient.getSqlSession();
			snmpTrapDto = sqlSession.selectOne("server.sql.selectSnmpTrap", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}

		return snmpTrapDto;
	}

	/**
	 * FtpServerMgmtVO 한건을 갱신하고, passive port 를 환경변수에 저장.
	 * 
	 * @param ftpSrvDto
	 * @return 적용한 건수(실패 : 0)
	 */
	public int updateFtp(FtpServerMgmtVO ftpSrvDto) {
		ftpSrvDto.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		int rtn_update_value = 0;
		SqlSession sqlSession = null;
		try {
			// update
			sqlSession = s_memoryMapClient.getSqlSession();
			// The row update and the environment write share one session. rtn_update_value is
			// assigned first, so if the environment step throws, the row count is still returned.
			rtn_update_value = sqlSession.update("server.sql.updateFtp", ftpSrvDto);

			// 환경변수에 저장
			EnvironmentMgmtVO envDto = new EnvironmentMgmtVO();
			envDto.setVarNm("ftp_pasv_port");
			envDto.setVal(ftpSrvDto.getPassivePort());
			// The lookup by variable name decides the branch: the variable is updated when found
			// and inserted only when the lookup returns nothing.
			EnvironmentMgmtVO rtnDto = sqlSession.selectOne("env.sql.selectVariables", envDto);
			if (rtnDto != null) {
				sqlSession.update("env.sql.updateVariables", envDto);
			} else {
				sqlSession.insert("env.sql.insertVariables", envDto);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return rtn_update_value;
	}

	/**
	 * FtpServerMgmtVO 를 반환. passive port 는 환경변수 값을 사용.
	 * 
	 * @return FtpServerMgmtVO (실패 시 null)
	 */
	public FtpServerMgmtVO selectFtp() {

		SqlSession sqlSession = null;
		FtpServerMgmtVO ftpSrvDto = null;

		try {
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("serverType", "SFTP");
			sqlSession = s_memoryMapClient.getSqlSession();
			ftpSrvDto = sqlSession.selectOne("server.sql.selectFtp", paramMap);

			// passive port
			if (ftpSrvDto != null) {
				EnvironmentMgmtVO envDto = new EnvironmentMgmtVO();
				envDto.setVarNm("ftp_pasv_port");
				EnvironmentMgmtVO rtnDto = sqlSession.selectOne("env.sql.selectVariables", envDto);
				// The environment value replaces the row's passive port only when the variable
				// exists and its value is non-null; otherwise the row's value is kept.
				if (rtnDto != null && rtnDto.getVal() != null) {
					// If no server row was found, this step is skipped and null is returned.
					ftpSrvDto.setPassivePort(rtnDto.getVal());
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return ftpSrvDto;
	}

	/**
	 * BaseServerMgmtVO List를 반환.
	 * 
	 * @param afterDate 수정 일시
	 * @return List<BaseServerMgmtVO>
	 */
	public List<BaseServerMgmtVO> selectServerList(String afterDate) {
		List<BaseServerMgmtVO> serverList = new ArrayList<BaseServerMgmtVO>();
		SqlSession sqlSession = null;
		try {
			Map<String, String> paramMap = Maps.newHashMap();
			// No serverType is put here, unlike selectServerError, which runs the same statement;
			// with a null afterDate the map is empty.
			if (afterDate != null) {
				paramMap.put("afterDate", afterDate);
			}
			sqlSession = s_memoryMapClient.getSqlSession();
			serverList = sqlSession.selectList("server.sql.selectServerList", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return serverList;
	}

	/**
	 * MqttServerMgmtVO 를 반환.
	 * 
	 * @return MqttServerMgmtVO (실패 시 null)
	 */
	public MqttServerMgmtVO selectMqtt() {

		SqlSession sqlSession = null;
		MqttServerMgmtVO mqttVo = null;

		try {
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("serverType", "MQTT");
			sqlSession = s_memoryMapClient.getSqlSession();
			// The FTP and MQTT lookups take no afterDate filter, unlike the syslog and SNMP trap
			// lookups.
			mqttVo = sqlSession.selectOne("server.sql.selectMqtt", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (sqlSession != null)
				sqlSession.close();
		}
		return mqttVo;
	}

}
