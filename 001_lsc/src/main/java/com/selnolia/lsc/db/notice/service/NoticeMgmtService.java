/*
 * Keeps per-user notices in a local SQLite file under the application home directory and refreshes
 * them from a remote notice service through PacificApi. The first construction in the process,
 * under a class-wide lock, builds the shared static SqlMapClient and runs the table-creation
 * script. Every query method then uses that shared client, so an instance must be constructed
 * before any of them is called. updateNoticeList asks the remote service for notices using the
 * user's last stored notice time, stores the accepted ones, then records the returned notice time
 * for the next call. Query helpers log failures and return null, zero or an empty list instead of
 * throwing.
 */
package com.selnolia.lsc.db.notice.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.db.notice.vo.NoticeMgmtVO;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NoticeMgmtService {
    private static final Logger logger = LogManager.getLogger(NoticeMgmtService.class);

    /**
     * Fallback start time sent to the remote service when the user has neither a stored last
     * notice time nor any stored notices.
     */
    private static final String RELEASE_TIME = "2016-06-01 00:00:00";

    /**
     * Resolved once at class load from the home directory; JDBC_URL appends it after
     * "jdbc:sqlite:/".
     */
    private static final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/notice.data";

    private final String JDBC_URL = "jdbc:sqlite:/" + DB_PATH;

    private final String mybatisResource = "com/selnolia/lsc/db/notice/sqlmap/config.xml";

    /**
     * Connect and read timeouts used only by updateNoticeList; setNoticeServer passes its own
     * fixed values.
     */
    private int connectTimeout = 5000;

    private int readTimeout = 10000;

    // initialization flag
    private static boolean init = false;

    // single instantiation
    private static volatile SqlMapClient sqlMapClient = null;

    /**
     * Every construction goes through initialize, but only the first one in the class's lifetime
     * does any setup.
     */
    public NoticeMgmtService() {
        // Table init
        initialize();
    }

    private void initialize() {
        synchronized (NoticeMgmtService.class) {
            if (!init) {
                // The flag is set before the script runs, so if table creation fails it is logged
                // and never retried by later constructions.
                init = true;

                try (SqlSession session = getSession()) {
                    // run init SQL
                    initTables(session.getConnection());
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

    }

    private SqlSession getSession() throws Exception {
        // Lazy creation is reached only from initialize inside the class lock, so at most one
        // client is built. Query methods read the field directly and rely on a constructor having
        // run first.
        if (sqlMapClient == null) {
            Properties properties = new Properties();
            properties.put("jdbc.url", JDBC_URL);
            sqlMapClient = new SqlMapClient(mybatisResource, properties);
        }

        // Auto-commit session: each statement issued on it commits immediately.
        return sqlMapClient.getSqlSession();
    }

    /**
     * table init
     *
     * @param conn connection
     */
    private void initTables(Connection conn) {
        ServletContext ctx = ApplicationUtil.getServletContext();
        // Without a servlet context no script runs, and the tables are left as the database file
        // already has them.
        if (ctx != null) {
            String sqlFile = null;
            String template = "/WEB-INF/config/ntc.sql";
            String repoPath = ctx.getRealPath("/");
            sqlFile = repoPath + template;

            SqlScriptRunner.runSqlFile(conn, sqlFile);
        }
    }
    
    /**
     * insert NoticeList
     * 
     * @param noticeList List
     */
    public void insertNoticeList(List<NoticeMgmtVO> noticeList) {
        // Each insert commits on its own, so if one row fails the loop stops and the rows already
        // inserted remain. The error is logged without a stack trace.
        try (SqlSession session = sqlMapClient.getSqlSession()) {
            for (NoticeMgmtVO notice : noticeList) {
                session.insert("notice.sql.insertNotice", notice);
            }
          
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }
    
    /**
     * insert LastNoticeTime
     * 
     * @param userId String
     * @param noticeTime　String
     */
    public void insertLastNoticeTime(String userId, String noticeTime) {
        // A null or empty user ID stores nothing.
        if(StringUtils.isEmpty(userId)){
            return;
        }

        try (SqlSession session = sqlMapClient.getSqlSession()) {

            Map<String, String> paramMap = Maps.newHashMap();
            paramMap.put("noticeTime", noticeTime);
            paramMap.put("userId", userId);
            // The delete runs after the insert with the same userId and noticeTime map, and each
            // statement commits separately. Which rows it removes is decided by the mapped SQL.
            session.insert("notice.sql.insertLastNoticeTime", paramMap);
            session.delete("notice.sql.deleteLastNoticeTime", paramMap);
          
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }
    
    /**
     * select LastNoticeTime
     * 
     * @return lastNoticeTime String
     */
    public String selectLastNoticeTime(String userId) {
        String lastNoticeTime = null;
        
        try (SqlSession session = sqlMapClient.getSqlSession()) {
            Map<String, Object> param = Maps.newHashMap();
            param.put("userId", userId);
            // selectOne yields null when no row matches; an error is logged and also leaves null.
            lastNoticeTime = session.selectOne("notice.sql.selectLastNoticeTime", param);
            
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        
        return lastNoticeTime;
    }
    
    /**
     * select LatestUser
     * 
     * @return userId String
     */
    public String selectLatestUser() {
        String userId = null;
        
        try (SqlSession session = sqlMapClient.getSqlSession()) {
            Map<String, Object> param = Maps.newHashMap();
            // No filter values are passed, so the mapped query alone decides which user is
            // returned.
            userId = session.selectOne("notice.sql.selectLatestUser", param);
            
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        
        return userId;
    }
    
    /**
     * update NoticeClicked
     * 
     * @param noticeId Integer
     * @param userId String
     * @param updateTime String
     */
    public void updateNoticeClicked(Integer noticeId, String userId, String updateTime) {
        
        try (SqlSession session = sqlMapClient.getSqlSession()) {
            Map<String, String> paramMap = Maps.newHashMap();
            // A null noticeId becomes the string "null" here rather than failing.
            paramMap.put("noticeId", String.valueOf(noticeId));
            paramMap.put("userId", userId);
            paramMap.put("updateTime", updateTime);
            session.update("notice.sql.updateNoticeClicked", paramMap);
          
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        
    }
    
    /**
     * select UnreadNoticeCount
     * 
     * @param userId String
     * 
     * @return Integer unreadNoticeCount 未読Notice件数
     * 
     */
    public Integer selectUnreadNoticeCount(String userId) {
        return this.selectCommonNoticeCount(userId, true);
    }
    
    /**
     * select NoticeCount
     * 
     * @param userId String
     *
     * @return Integer noticeCount Notice件数
     */
    public Integer selectNoticeCount(String userId) {
        return this.selectCommonNoticeCount(userId, false);
    }

    /**
     * select UnreadNoticeList
     * 
     * @param userId String
     * 
     * @param offset:ページング用スタートポイント row count
     * @param rowCount:ページング用表示件数
     * 
     * @return List<NoticeMgmtVO> Notice未読
     */
    public List<NoticeMgmtVO> selectUnreadNoticeList(String userId, int offset, int rowCount) {
        return this.selectCommonNoticeList(userId, true, offset, rowCount);
    }

    /**
     * select NoticeList
     * 
     * @param userId String
     * 
     * @param offset:ページング用スタートポイント row count
     * @param rowCount:ページング用表示件数
     * 
     * @return List<NoticeMgmtVO> Notice
     */
    public List<NoticeMgmtVO> selectNoticeList(String userId, int offset, int rowCount) {
        return this.selectCommonNoticeList(userId, false, offset, rowCount);
    }

    /**
     * select CommonNoticeCount
     * 
     * @param userId String
     *
     * @param unreadOnly 未読のみ対象
     * 
     * @return Integer commonNoticeCount Notice件数
     */
    protected Integer selectCommonNoticeCount(String userId, boolean unreadOnly) {
        // Stays 0 only when the query throws; if the query returns no row, selectOne gives null,
        // which replaces the 0.
        Integer totalCount = 0;
        
        try (SqlSession session = sqlMapClient.getSqlSession()) {
            Map<String, String> paramMap = Maps.newHashMap();
            paramMap.put("userId", userId);
            // The flag is sent as the text "true" or "false", and the list query sends offset and
            // rowCount as text too, so the mapped SQL receives strings.
            paramMap.put("unreadOnly", String.valueOf(unreadOnly));

            totalCount = session.selectOne("notice.sql.selectCommonNoticeCount", paramMap);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return totalCount;
    }

    /**
     * select CommonNoticeList
     * 
     * @param userId String
     *
     * @param unreadOnly 未読のみ対象
     * 
     * @param offset:ページング用スタートポイント row count
     * @param rowCount:ページング用表示件数
     * 
     * @return List<NoticeMgmtVO> Notice
     */
    protected List<NoticeMgmtVO> selectCommonNoticeList(String userId, boolean unreadOnly,
            int offset, int rowCount) {
        // Returned empty if the query throws.
        List<NoticeMgmtVO> noticeList = new ArrayList<NoticeMgmtVO>();
        try (SqlSession session = sqlMapClient.getSqlSession()) {
            Map<String, String> paramMap = Maps.newHashMap();
            paramMap.put("userId", userId);
            paramMap.put("unreadOnly", String.valueOf(unreadOnly));
            paramMap.put("offset", String.valueOf(offset));
            paramMap.put("rowCount", String.valueOf(rowCount));

            noticeList = session.selectList("notice.sql.selectCommonNoticeList", paramMap);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return noticeList;
    }

    /**
     * Notice情報取得要求
     */
    public void updateNoticeList(String userId) {
        // Notice情報取得要求APIクライアント
        Map<String, String> headerParams = Maps.newHashMap();
        // The request carries only the user's last notice time from getLastNoticeTime; no header
        // values are sent.
        Map<String, String> requestParams = Maps.newHashMap();
        // 最新お知らせ配信日時
        requestParams.put("noticeTime", getLastNoticeTime(userId));

        List<String> returnFields = Lists.newArrayList();
        returnFields.add("noticeList");
        returnFields.add("noticeTime");

        PacificApi connection = new PacificApi();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        PacificResult response =
                connection.sendNoticeDelivery(headerParams, requestParams, returnFields);

        // On failure only the code and message are logged. Nothing is stored and the last notice
        // time is unchanged, so the next call asks again from the same point.
        if (!response.isSuccess()) {
            logger.error(new StringBuilder().append("updateNoticeList ng. responseCode=")
                    .append(response.getResponseCode()).append(", message=")
                    .append(response.getMessage()).toString());
        } else {
            logger.info(new StringBuilder().append("updateNoticeList ok. responseCode=")
                    .append(response.getResponseCode()).append(", message=")
                    .append(response.getMessage()).toString());

            try {
                // notice JSONリスト
                List<JSONObject> noticeTempList = Lists.newArrayList();
                // noticeTime
                String noticeTime = response.getField("noticeTime");

                JSONParser parser = new JSONParser();
                Object noticeObject = parser.parse(response.getField("noticeList"));

                // Both an array and a single object are accepted and end up in noticeTempList.
                if (noticeObject instanceof JSONArray) {
                    noticeTempList.addAll((JSONArray) noticeObject);
                } else {
                    noticeTempList.add((JSONObject) noticeObject);
                }

                // noticeリスト
                List<NoticeMgmtVO> noticeList = Lists.newArrayList();
                // One timestamp is taken before the loop, so every notice from this call shares
                // the same create and update times.
                String createTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                for (JSONObject no : noticeTempList) {
                    // 空のnoticeを除外
                    if (no.isEmpty()) {
                        continue;
                    }
                    // 大文字小文字区別しない
                    Map<String, Object> notice = new CaseInsensitiveMap<>();
                    // Copying into a case-insensitive map lets keys such as infoTitle and
                    // deliveryTime match whatever letter case the response uses.
                    notice.putAll(no);

                    // 不完全なnoticeを除外
                    if (!notice.containsKey("infoTitle") || !notice.containsKey("deliveryTime")) {
                        continue;
                    }

                    // Numeric fields go through String.valueOf and then NumberUtils.toInt, so a
                    // missing key becomes "null" and converts to 0, as does any non-numeric text.
                    // For example, infoKind 3 gives 3 and an absent infoType gives 0.
                    NoticeMgmtVO n = new NoticeMgmtVO();
                    n.setLscNoticeId(NumberUtils.toInt(String.valueOf(notice.get("lsc_notice_id"))));
                    n.setLscNoticeKind(NumberUtils.toInt(String.valueOf(notice.get("infoKind"))));
                    n.setLscNoticeTitle((String) notice.get("infoTitle"));
                    n.setLscNoticeUrl((String) notice.get("infoURL"));
                    n.setLscNoticeTime((String) notice.get("deliveryTime"));
                    // クリック日時は未設定
                    n.setLscNoticeClickTime(null);
                    n.setLscNoticeType(NumberUtils.toInt(String.valueOf(notice.get("infoType"))));
                    n.setCreateUser(userId);
                    n.setCreateDate(createTime);
                    n.setLastupdateUser(userId);
                    n.setLastUpdate(createTime);
                    n.setDeleteFlg(0);

                    noticeList.add(n);
                }
                // Notices are stored before the returned noticeTime is saved. Only ParseException
                // is caught here, so any other runtime error in the loop reaches the caller and
                // skips both writes.
                this.insertNoticeList(noticeList);
                this.insertLastNoticeTime(userId, noticeTime);

            } catch (ParseException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

    }

    /**
     * Notice基URL取得要求
     */
    public void setNoticeServer() {
        // Notice基URL取得要求APIクライアント
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();

        List<String> returnFields = Lists.newArrayList();
        returnFields.add("noticeAnnouncement");

        PacificApi connection = new PacificApi();
        // Uses its own fixed timeouts rather than the connectTimeout and readTimeout fields.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(30000);
        PacificResult response = connection.requestNoticeAnnouncement(headerParams, requestParams, returnFields);

        if (!response.isSuccess()) {
            logger.error(new StringBuilder().append("setNoticeServer ng. responseCode=")
                    .append(response.getResponseCode()).append(", message=")
                    .append(response.getMessage()).toString());
        } else {
            logger.info(new StringBuilder().append("setNoticeServer ok. responseCode=")
                    .append(response.getResponseCode()).append(", message=")
                    .append(response.getMessage()).toString());
            try {
                String jsonString = response.getField("noticeAnnouncement");
                JSONArray jArray = MonParamJson.parseArray(jsonString);
                // Only the first array element is read; if the array is empty or parsing fails,
                // the exception is caught below and the base URL stays as it was.
                JSONObject object = (JSONObject) jArray.get(0);
                if (object != null) {
                    // The base URL is set through a static setter on NoticeMgmtVO, so it applies
                    // to every later reader of that value, not just this instance.
                    if (object.containsKey("env_value")) {
                        // Notice基URL設定
                        NoticeMgmtVO.setNoticeBaseUrl(String.valueOf(object.get("env_value")));
                    }
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }

    }


    /**
     * 最新お知らせ配信日時を取得する
     *
     * @param userId　ユーザ名称
     */
    protected String getLastNoticeTime(String userId) {
        // A fresh instance runs the query; init is already true by now, so its constructor does no
        // setup.
        NoticeMgmtService noticeMgmtService = new NoticeMgmtService();
        String lastNoticeTime = noticeMgmtService.selectLastNoticeTime(userId);

        // The literal text "null" is treated the same as no row, and the time is then taken from
        // the stored notice list instead.
        if (lastNoticeTime == null || lastNoticeTime.equals("null")) {           // 未登録の場合
            lastNoticeTime = this.getLastNoticeTimeForV1_2(userId);
        }

        return lastNoticeTime;
    }
    
    /**
     * 最新お知らせ配信日時をNotice一覧から取得する
     *
     * @param userId　ユーザ名称
     */
    protected String getLastNoticeTimeForV1_2(String userId) {
        NoticeMgmtService noticeMgmtService = new NoticeMgmtService();
        int count = noticeMgmtService.selectNoticeCount(userId);
        
        // With no stored notices for this user, RELEASE_TIME becomes the starting point.
        if (count == 0) {            
            return NoticeMgmtService.RELEASE_TIME;
        }
        
        // Reads one row from offset 0; which notice comes first, and so whose time is returned,
        // depends on the ordering in the mapped list query.
        List<NoticeMgmtVO> noticeList= noticeMgmtService.selectNoticeList(userId, 0, 1);
                    
        if(noticeList.size() > 0){
            NoticeMgmtVO notice = noticeList.get(0);
            
            return notice.getLscNoticeTime();
        }
        
        // Reached when the count was positive but the list came back empty, for example after a
        // logged query error.
        return NoticeMgmtService.RELEASE_TIME;
    }
}
