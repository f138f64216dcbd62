/*
 * Stores each user's diagram data and resource item list in a SQLite file under the application
 * home, through MyBatis mapped statements in the dsv namespace. The first instance constructed
 * builds the shared SqlMapClient and runs the table script, under a class-wide lock. After that,
 * every public method opens its own session from that shared client. Node edits load the user's
 * stored JSON, change entries of its nodeDataArray, and write the whole document back by deleting
 * the user's rows and saving the updated record. Failures are logged and turned into null, a list,
 * or a status code instead of being thrown.
 */
package com.selnolia.lsc.db.dsv.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.dsv.vo.DsvMgmtVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DsvMgmtService {
	private static final Logger logger = LogManager.getLogger(DsvMgmtService.class);

	/**
	 * Resolved when each instance is created; with a home directory of /opt/app this is
	 * /opt/app/etc/db/dsv.data.
	 */
	private final String DB_PATH = new StringBuilder().append(ApplicationConfigUtil.getHomeDirectory())
			.append("/etc/db/dsv.data").toString();
	private final String JDBC_URL = new StringBuilder().append("jdbc:sqlite:/").append(DB_PATH).toString();
	private final String mybatisResource = "com/selnolia/lsc/db/dsv/sqlmap/config.xml";
	/**
	 * Shared by all instances and created by getSession. Public methods read it directly, so they
	 * depend on a constructor having run initialize first. Otherwise they hit a null client, which
	 * their catch blocks log.
	 */
	private static volatile SqlMapClient s_sqlMapClient = null;
	/**
	 * Guarded by the class lock in initialize. It is set before the setup attempt, so a failed
	 * setup is logged once and not retried by later instances.
	 */
	private static boolean init = false;
	private JSONParser jsonParser;
	
	public DsvMgmtService() {
		jsonParser = new JSONParser();
		initialize();
	}
	
	private void initialize() {
		synchronized (DsvMgmtService.class) {
			if(init == false) {
				init = true;
				try (SqlSession session = getSession()) {
					initTables(session.getConnection());
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Not locked itself; its only caller is initialize, which holds the class lock and runs it at
	 * most once, so the client is built once.
	 */
	private SqlSession getSession() throws Exception {
		if (s_sqlMapClient == null) {
			Properties properties = new Properties();
			properties.put("jdbc.url", JDBC_URL);
			s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
		}
		return s_sqlMapClient.getSqlSession();
	}

	private void initTables(Connection conn) {
		ServletContext context = ApplicationUtil.getServletContext();
		// Without a servlet context no script runs, and the tables are left as they already are in
		// the file.
		if (context != null) {
			String repositoryPath = null;
			String sqlFilePath = null;
			String sqlTemplatePath = "/WEB-INF/config/dsv.sql";
			repositoryPath = context.getRealPath("/");
			sqlFilePath = new StringBuilder().append(repositoryPath).append(sqlTemplatePath).toString();

			SqlScriptRunner.runSqlFile(conn, sqlFilePath);

		}

	}

	/**
	 * Inserts the record as given; unlike the node edit methods, it does not delete the user's
	 * existing rows first.
	 */
	public void saveDsv(DsvMgmtVO dsv) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			session.insert("dsv.sql.saveDsv", dsv);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Returns null both when no row is found and when the query fails.
	 */
	public String selectLastGroupDeviceUpdatedTime() {
		String result = null;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			result = (String) session.selectOne("dsv.sql.selectLastGroupDeviceUpdatedTime");
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return result;
	}
	
	public void updateLastGroupDeviceUpdatedTime() {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			// The timestamp is passed to the statement as text, formatted by DateUtil with this
			// pattern.
			String date = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			session.update("dsv.sql.updateLastGroupDeviceUpdatedTime", date);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	public void deleteDsvAll(String userId) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			session.delete("dsv.sql.deleteDsvAll", userId);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Returns null when the user has no record or the query fails. MyBatis selectOne throws, and
	 * so this logs and returns null, if more than one row matches.
	 */
	public DsvMgmtVO getDsv(String userId) {
		DsvMgmtVO dsvVo = null;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			dsvVo = (DsvMgmtVO) session.selectOne("dsv.sql.getDsv", userId);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return dsvVo;

	}

	@Deprecated
	public void moveGroup(String userId, String groupId, String parentGroupId) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			// Parses the stored JSON and walks its nodes, logging each at debug level, then writes
			// the document back through the same delete-and-save steps as the other node edits.
			DsvMgmtVO vo = session.selectOne("dsv.sql.getDsv", userId);
			if (vo == null) {
				return;
			}

			String dsvData = vo.getData();

			if (StringUtils.isEmpty(dsvData)) {
				return;
			}

			JSONObject dsvJson = (JSONObject) jsonParser.parse(dsvData);
			List<JSONObject> nodeList = (List<JSONObject>) dsvJson.get("nodeDataArray");
			for (JSONObject node : nodeList) {
				logger.debug(node.toJSONString());
				String key = String.valueOf(node.get("key"));
				String category = String.valueOf(node.get("category"));
				if (key.equalsIgnoreCase(groupId) && "group".equalsIgnoreCase(category)) {
					// the matched group node is left unchanged
				}
			}
			// write data to DB
			dsvJson.put("nodeDataArray", nodeList);
			dsvData = dsvJson.toJSONString();
			vo.setData(dsvData);

			// The user's stored rows are deleted before the record is saved through the saveDsv
			// statement, so the saved JSON replaces what was stored.
			session.delete("dsv.sql.deleteDsvAll", userId);
			session.update("dsv.sql.saveDsv", vo);

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

	/**
	 * Matching is case-insensitive on the key text, and the category must be group. Every matching
	 * node gets the new text and source, because the loop does not stop at the first match.
	 */
	public void updateGroupName(String userId, String groupId, String source, String groupName) {
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			DsvMgmtVO vo = session.selectOne("dsv.sql.getDsv", userId);
			if (vo == null) {
				return;
			}
			
			String dsvData = vo.getData();
			
			if (StringUtils.isEmpty(dsvData)) {
				return;
			}
			
			JSONObject dsvJson = (JSONObject) jsonParser.parse(dsvData);
			// json-simple parses arrays as JSONArray, which is an ArrayList, so this cast holds. A
			// document without nodeDataArray yields null, and the loop then throws, which is
			// logged.
			List<JSONObject> nodeList = (List<JSONObject>) dsvJson.get("nodeDataArray");
			for (JSONObject node : nodeList) {
				// String.valueOf turns a missing key into the text null, and a numeric key parsed
				// as a Long, such as 3, into 3, so it can match a groupId given as text.
				String key = String.valueOf(node.get("key"));
				String category = String.valueOf(node.get("category"));
				if (key.equalsIgnoreCase(groupId) && "group".equalsIgnoreCase(category)) {
					node.put("text", groupName);
					node.put("source", source);
				}
			}
			
			// write data to DB
			dsvJson.put("nodeDataArray", nodeList);
			dsvData = dsvJson.toJSONString();
			vo.setData(dsvData);

			session.delete("dsv.sql.deleteDsvAll", userId);
			session.update("dsv.sql.saveDsv", vo);
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	public void updateDeviceName(String userId, Integer groupId, Integer deviceId, String deviceName) {
		// Device keys join group and device ids with a dot: group 3 and device 7 give 3.7. A null
		// id appears as the text null.
		String nodeKey = groupId + "." + deviceId;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			DsvMgmtVO vo = session.selectOne("dsv.sql.getDsv", userId);
			if (vo == null) {
				return;
			}
			
			String dsvData = vo.getData();
			
			if (StringUtils.isEmpty(dsvData)) {
				return;
			}
			
			JSONObject dsvJson = (JSONObject) jsonParser.parse(dsvData);
			List<JSONObject> nodeList = (List<JSONObject>) dsvJson.get("nodeDataArray");
			for (JSONObject node : nodeList) {
				String key = String.valueOf(node.get("key"));
				String category = String.valueOf(node.get("category"));
				if (key.equalsIgnoreCase(nodeKey) && "device".equalsIgnoreCase(category)) {
					node.put("text", deviceName);
				}
			}
			
			// write data to DB
			dsvJson.put("nodeDataArray", nodeList);
			dsvData = dsvJson.toJSONString();
			vo.setData(dsvData);
			
			session.delete("dsv.sql.deleteDsvAll", userId);
			session.update("dsv.sql.saveDsv", vo);
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	public void removeGroup(String userId, Integer groupId) {
		// Group keys are the group id alone, so group 3 matches a node keyed 3 but not the device
		// node 3.7.
		String nodeKey = groupId + "";
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			DsvMgmtVO vo = session.selectOne("dsv.sql.getDsv", userId);
			if (vo == null) {
				return;
			}
						
			String dsvData = vo.getData();
			
			if (StringUtils.isEmpty(dsvData)) {
				return;
			}
			
			JSONObject dsvJson = (JSONObject) jsonParser.parse(dsvData);
			List<JSONObject> nodeList = (List<JSONObject>) dsvJson.get("nodeDataArray");
			for (JSONObject node : nodeList) {
				String key = String.valueOf(node.get("key"));
				String category = String.valueOf(node.get("category"));
				if (key.equalsIgnoreCase(nodeKey) && "group".equalsIgnoreCase(category)) {
					// The break right after remove keeps the loop's iterator from being used on
					// the changed list. Only the first matching node is removed.
					nodeList.remove(node);
					break;
				}
			}
			
			// write data to DB
			dsvJson.put("nodeDataArray", nodeList);
			dsvData = dsvJson.toJSONString();
			vo.setData(dsvData);
			
			session.delete("dsv.sql.deleteDsvAll", userId);
			session.update("dsv.sql.saveDsv", vo);
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	public void removeDevice(String userId, Integer groupId, Integer deviceId) {
		String nodeKey = groupId + "." + deviceId;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			DsvMgmtVO vo = session.selectOne("dsv.sql.getDsv", userId);
			
			if (vo == null) {
				return;
			}
			
			String dsvData = vo.getData();
			
			if (StringUtils.isEmpty(dsvData)) {
				return;
			}
			
			JSONObject dsvJson = (JSONObject) jsonParser.parse(dsvData);
			List<JSONObject> nodeList = (List<JSONObject>) dsvJson.get("nodeDataArray");
			for (JSONObject node : nodeList) {
				String key = String.valueOf(node.get("key"));
				String category = String.valueOf(node.get("category"));
				if (key.equalsIgnoreCase(nodeKey) && "device".equalsIgnoreCase(category)) {
					// As in removeGroup, only the first device node with this key is removed, and
					// the break ends iteration over the changed list.
					nodeList.remove(node);
					break;
				}
			}
			
			// write data to DB
			dsvJson.put("nodeDataArray", nodeList);
			dsvData = dsvJson.toJSONString();
			vo.setData(dsvData);
			
			session.delete("dsv.sql.deleteDsvAll", userId);
			session.update("dsv.sql.saveDsv", vo);
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Copies the target user's record to the destination user. Returns -1 when the target has
	 * none, leaving the destination untouched; 9 once the delete and insert ran; and 0 if any step
	 * threw.
	 */
	public int insertDsvSelectedByUserId(String targetUserId, String destinyUserId) {
		int count = -1;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("targetUserId", targetUserId);
			paramMap.put("destinyUserId", destinyUserId);
			// The insert statement receives both user ids and this formatted timestamp in a single
			// map.
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			
			// selectList is used only to test whether the target has rows, so several matching
			// rows do not throw as selectOne would.
			List<DsvMgmtVO> resultList = session.selectList("dsv.sql.getDsv", targetUserId);
			if( resultList == null || resultList.size() == 0 ) {
				count = -1;
			} else {
				session.delete("dsv.sql.deleteDsvAll", destinyUserId);
				session.insert("dsv.sql.insertDsvSelectedByUserId", paramMap);
				count = 9;
			}
		} catch (Exception e) {
			count = 0;
			logger.error(e.getMessage());
		}
		return count;
	}

	// Returns all resource items of the user, regardless of the display flag
	public List<Map<String,Object>> selectResourceItemList(String userId) {
		return this.selectResourceItemList(userId, false);
	}

	/**
	 * When displayItemOnly is false, no display_flg key is put in the map, so the statement
	 * receives only user_id.
	 */
	public List<Map<String,Object>> selectResourceItemList(String userId, boolean displayItemOnly) {
		List<Map<String,Object>> itemList = Lists.newArrayList();
		try ( SqlSession session = s_sqlMapClient.getSqlSession() ) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("user_id", userId);
			if (displayItemOnly) {
				paramMap.put("display_flg", "1");
			}
			itemList = session.selectList("dsv.sql.selectResourceItemList", paramMap);

			// Each item_name is split on semicolons. abc;12 gives prefix abc and id 12, while abc
			// or a;b;c keep an empty prefix and the whole text as id. A missing name becomes the
			// text null.
			for (Map<String, Object> item : itemList) {
				String itemNameStr = (item.get("item_name") + "").toString();
				String[] itemNameArr = itemNameStr.split(";");
				String itemNamePrefix = "";
				String itemNameId = itemNameStr;
				if (itemNameArr.length == 2) {
					itemNamePrefix = itemNameArr[0];
					itemNameId = itemNameArr[1];
				}
				item.put("item_name_prefix", itemNamePrefix);
				item.put("item_name_id", itemNameId);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// On failure the list is empty if the query threw, or is the query result with only some
		// items split if the loop threw.
		return itemList;
	}

	/**
	 * Returns 1 whenever the update ran without an exception, whatever number of rows it changed,
	 * and 0 otherwise.
	 */
	public int updateAllResourceItemListDisplayFlgAsZero(String userId) {
		int result = 0;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("user_id", userId);
			paramMap.put("display_flg", "0");
			session.update("dsv.sql.updateResourceItemList", paramMap);
			result = 1;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return result;
	}

	/**
	 * The caller's map goes to the statement unchanged. Returns 1 after a run without exception
	 * and 0 if it threw.
	 */
	public int updateResourceItemList(Map<String, Object> paramMap) {
		int result = 0;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			session.update("dsv.sql.updateResourceItemList", paramMap);
			result = 1;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return result;
	}
	
	public int insertResourceItemList(Map<String, Object> paramMap) {
		int result = 0;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			session.insert("dsv.sql.insertResourceItemList", paramMap);
			result = 1;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return result;
	}
	
	/**
	 * Only user_id is supplied, so which rows count as defaults is decided entirely by the mapped
	 * statement.
	 */
	public int insertDefaultResourceItemList(String userId) {
		int result = 0;
		try (SqlSession session = s_sqlMapClient.getSqlSession()) {
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("user_id", userId);
			session.insert("dsv.sql.insertDefaultResourceItemList", paramMap);
			result = 1;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return result;
	}
}
