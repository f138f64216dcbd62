/*
 * Keeps widget and widget-tab records in a SQLite file under the application home directory, using
 * MyBatis sessions from one shared SqlMapClient. The constructor must run before any other method:
 * it builds the shared client and, on the first construction in the JVM, runs the web app's SQL
 * script to create the tables. Every public method then opens its own session in
 * try-with-resources, runs one or a few mapped statements, and closes it. Failures are caught and
 * logged, so callers get a default value (0, an empty list, an empty string or null) rather than
 * an exception.
 */
package com.selnolia.lsc.db.widget.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetTabMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WidgetMgmtService
{
	/**
	 * Resolved once per instance from the configured home directory; the JDBC URL below is built
	 * from it, so both change together.
	 */
	private final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/widget.data";  // 절대경로 형태로 설정정보를 가져와야 한다.
    private final String linefeed   = System.getProperty("line.separator");
	private final String JDBC_URL   = "jdbc:sqlite:/"+ DB_PATH;           
	/**
	 * Classpath location of the MyBatis configuration that defines the widget.sql statements used
	 * throughout this class.
	 */
	private final String mybatisResource = "com/selnolia/lsc/db/widget/sqlmap/config.xml";

	private static final Logger		logger	= LogManager.getLogger(WidgetMgmtService.class);
	
	/**
	 * Shared by all instances and guarded by the class lock in initialize(), so the setup script
	 * runs at most once per JVM.
	 */
	private static boolean init   = false;
	/**
	 * Created lazily by getSession() and then reused by every method; if it was never created,
	 * each public method's resource expression throws, and the catch logs that and returns its
	 * default.
	 */
	private static volatile SqlMapClient    s_sqlMapClient  = null;
	
	public WidgetMgmtService()
	{
		// Every instance goes through initialization so that the shared client exists before any
		// query method dereferences it.
		this.initialize();
	}
	
	/**
	 * initialize()
	 * 
	 * 초기 데이터베이스 생성 및 초기설정을 담당
	 */
	private void initialize()
	{
        // Locks on the class rather than the instance because the flag and the client are static
        // and shared by all instances.
        synchronized (WidgetMgmtService.class)
        {
            if (!init)
            {
                // The flag is set before the attempt, so a failure while opening the session or
                // running the script is logged once and is not retried by later constructions.
                init = true;
                
                try (SqlSession session = this.getSession())
                {
                	// The script runs on the session's own JDBC connection, so it targets the same
                	// SQLite file the mapped statements use.
                	initTables(session.getConnection());
                }
                catch(Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
	}
	
	private void initTables(Connection conn)
    {
	    // Outside a servlet container there is no context, so no script runs and the tables are
	    // expected to exist already.
	    ServletContext ctx = ApplicationUtil.getServletContext();
	    
	    if (ctx != null)
	    {
	        String sqlFile = null;
	        String template = "/WEB-INF/config/widget.sql";
            // The script path is the web app's real root followed by the fixed WEB-INF template
            // path.
            String repoPath = ctx.getRealPath("/");
            sqlFile = repoPath + template;
            SqlScriptRunner.runSqlFile(conn, sqlFile);
	    }
	}
	
	private SqlSession getSession () throws Exception {
		// Check-then-create without its own lock; here it is only reached from inside the
		// synchronized block in initialize().
		if(s_sqlMapClient == null){
			Properties properties = new Properties();
			// Only the JDBC URL is passed in; the MyBatis configuration file is expected to read
			// it as the jdbc.url property.
			properties.put("jdbc.url",JDBC_URL);
			
			s_sqlMapClient = new SqlMapClient(mybatisResource,properties);
		}
		return s_sqlMapClient.getSqlSession();
	}

	/**
	 * insertWidgetInfoList()
	 * param widget vo List
	 * 여러개의 위젯 정보를 데이터베이스에 입력한다.
	 */
	public void insertWidgetInfoList(List<WidgetMgmtVO> listVo)
	{
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			// All rows go through one session; an exception on any element skips the rest of the
			// list and is only logged.
			for (WidgetMgmtVO widgetVo : listVo)
			{
				session.insert("widget.sql.insertWidgetInfo", widgetVo);
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * selectMaxWidgetOrderNo()
	 * param widgetTabNo
	 * 각각의 위젯촵의 등록된 가장 큰 순서 번호를 가지고 온다.
	 */
	public int selectMaxWidgetOrderNo(int widgetTabNo)
	{
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			int maxOrder = 0;
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("widgetTabNo", widgetTabNo);
			// MyBatis returns null when there is no row, and unboxing null into the int throws;
			// the catch then logs it and the method returns 0.
			maxOrder = session.selectOne("widget.sql.selectMaxWidgetOrderNo", paramMap);
			return maxOrder;
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * updateWidgetOrderNoInc()
	 * param widgetTabNo
	 * 해당위젯의 새로운 위젯 추가시, 같은 위젯의 순서번호를 1씩 증가 시킨다.
	 * 1 : 2
	 * 2 : 3
	 * 3 : 4
	 * .
	 * .
	 * 이런식으로 순서번호가 변경된다.
	 */
	public void updateWidgetOrderNoInc(int widgetTabNo)
	{
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("widgetTabNo", widgetTabNo);
			// The timestamp is formatted as text, so the mapped statement receives a string such
			// as 2020-01-31 09:05:00 in this pattern.
			paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			session.update("widget.sql.updateWidgetOrderNoInc", paramMap);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
	}

	/**
	 * insertWidgetInfo()
	 * param widget vo 
	 * 위젯 정보를 데이터베이스에 입력한다.
	 */
	public void insertWidgetInfo(WidgetMgmtVO widgetVo)
	{
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			session.insert("widget.sql.insertWidgetInfo", widgetVo);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * updateWidgetInfo()
	 * param widget vo
	 * 위젯 정보를 데이터베이스에 수정한다.
	 */
	public int updateWidgetInfo(WidgetMgmtVO widgetVo)
	{
		int result = 0;
		// The caller's VO is modified here before the update, so it keeps the new modification
		// date even if the update fails.
		widgetVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			result = session.update("widget.sql.updateWidgetInfo", widgetVo);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return result;
	}
	
	public int deleteWidgetInfo()
	{
		// Passing null makes the overload below leave the parameter map empty.
		return deleteWidgetInfo(null);
	}
	
	/**
	 * deleteWidgetInfo()
	 * param widget Id
	 * Widget id로 위젯 데이터를 삭제하는 함수 
	 * id가 없으면 등록된 모든 위젯의 정보를 삭제하는 함수
	 */
	public int deleteWidgetInfo(String widgetId)
	{
		Map<String, String> param = Maps.newHashMap();
		
		// Null and empty strings are treated the same, so widgetId is only present in the map when
		// it has at least one character.
		if (!StringUtils.isEmpty(widgetId))
		{
			param.put("widgetId", widgetId);
		}
		
		int result = 0;
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			result = session.delete("widget.sql.deleteWidgetInfo", param);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return result; 
	}
	
	/**
	 * deleteDeviceWidgetInfo()
	 * param dev idx
	 * 디바이스 Idx로 등록된 위젯 정보를 삭제함
	 */
	public int deleteDeviceWidgetInfo(int deviceId)
	{	
		int result = 0;
		// Only the device id is set on a fresh VO; the other fields keep the VO's defaults when
		// the statement reads it.
		WidgetMgmtVO vo = new WidgetMgmtVO();
		vo.setDeviceId(deviceId);
		
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			result = session.delete("widget.sql.deleteDeviceWidgetInfo", vo);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return result; 
	}

	/**
	 * selectWidgetInfo()
	 * param dev idx
	 * 디바이스 IDx에 해당되는 등록된 모든 위젯의 정보를 가져오는 함수
	 * 없을경우 List 객체가 반환된다.
	 */
	public List<WidgetMgmtVO> selectWidgetInfo(int deviceId, int widgetTabNo)
	{
		List<WidgetMgmtVO> voList = Lists.newArrayList();
		
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			// The device filter is passed as a ready-made SQL fragment, for example deviceId 5
			// becomes " and DEVICE_ID = 5".
			String condition = " and DEVICE_ID = " + deviceId;
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("condition", condition);
			paramMap.put("widgetTabNo", widgetTabNo);

			
			// On an exception the list stays as the empty one created above, so callers never get
			// null from this method.
			voList = session.selectList("widget.sql.selectWidgetInfo", paramMap);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return voList;
	}
	
	/**
	 * selectWidgetInfoByWidgetId()
	 * param Widget Id
	 * 위젯 id에 해당하는 위젯의 정보를 가져오는 함수
	 * 없을경우 null 이 반환된다.
	 */
	public WidgetMgmtVO selectWidgetInfoByWidgetId(String widgetId)
	{
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("widgetId", widgetId);
		
		return selectWidgetInfoByWidgetId(paramMap);
	}
	
	/**
	 * Adds the tab number to the lookup so the same widget id can be found within a single tab.
	 */
	public WidgetMgmtVO selectWidgetInfoByWidgetId(int widgetTabNo, String widgetId)
	{
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("widgetTabNo", widgetTabNo);
		paramMap.put("widgetId", widgetId);
		
		return selectWidgetInfoByWidgetId(paramMap);
	}
	
	public WidgetMgmtVO selectWidgetInfoByWidgetId(Map<String, Object> paramMap)
	{
		List<WidgetMgmtVO> voList = Lists.newArrayList();
		
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			voList = session.selectList("widget.sql.selectWidgetInfoByWidgetId", paramMap);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		// Only the first matching row is returned; any further matches are dropped.
		if (voList != null && voList.size() > 0)
			return voList.get(0);
		else
			return null;
	}
	
	public String getWidgetContent()
	{
		// Uses an empty condition fragment and tab 1.
		return getWidgetContent("", 1);
	}
	
	/**
	 * getWidgetContent()
	 * param condition, widgetTabNo
	 * 위젯 컨텐츠를 줄바꿈으로 구분된 문자열로 가져오는 함수 
	 */
	public String getWidgetContent(String condition, int widgetTabNo)
	{
		StringBuilder widgetContent = new StringBuilder();
		
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("condition", condition);
			paramMap.put("widgetTabNo", widgetTabNo);
			
			List<WidgetMgmtVO> list = session.selectList("widget.sql.selectWidgetInfo", paramMap);
			
			for(WidgetMgmtVO w : list)
			{
				// Each widget's info is followed by two line separators, so widgets "A" and "B"
				// give "A", blank line, "B", blank line; an error part-way returns whatever was
				// appended so far.
				widgetContent.append(w.getWidgetInfo() + linefeed + linefeed);
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return widgetContent.toString();
	}
	
	
	/**
	 * selectWidgetContent()
	 * param widgetTabNo
	 * 위젯 데이터 리스트를 있는그대로 반환한다.
	 * return List<WidgetMgmtVO>
	 */
	public List<WidgetMgmtVO> selectWidgetContent(int widgetTabNo)
	{
		List<WidgetMgmtVO> listVo = new ArrayList<>();
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			Map<String, Object> paramMap = Maps.newHashMap();
			paramMap.put("widgetTabNo", widgetTabNo);
			// Same statement as selectWidgetInfo but without a condition entry in the map, so only
			// the tab number filters the rows.
			listVo = session.selectList("widget.sql.selectWidgetInfo", paramMap);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return listVo;
	}	
	
	/**
     * selectWidgetTabInfoList()
     * param null
     * 등록된 탭이 없으면 기본 탭을 생성한 뒤 다시 조회한다.
     * return List<WidgetTabMgmtVO>
     */
    public List<WidgetTabMgmtVO> selectWidgetTabInfoList()
    {
        List<WidgetTabMgmtVO> listVo = new ArrayList<>();
        int result = 0;
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // One VO is reused as the query parameter, the default-tab insert and the re-query,
            // which is why both dates are filled in before the first select.
            WidgetTabMgmtVO paramMap = new WidgetTabMgmtVO();
            paramMap.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            paramMap.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            listVo = session.selectList("widget.sql.selectWidgetTabInfoList", paramMap);

            // An empty result means no tab exists yet; a default tab numbered 1, ordered first and
            // named "Dashboard 1" is inserted, and the list is read again only if the insert
            // reports at least one row.
            if (listVo == null || listVo.size() == 0)
            {
                paramMap.setWidgetTabNo(1);
                paramMap.setWidgetTabOrderNo(1);
                paramMap.setWidgetTabNm("Dashboard 1");
                result = session.insert("widget.sql.insertWidgetTabInfo", paramMap);
                if (result > 0)
                {
                    listVo = session.selectList("widget.sql.selectWidgetTabInfoList", paramMap);
                }
            }
            
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return listVo;        
    }
	
	public int selectWidgetTabInfoCount()
    {
	    int count = 0;
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // An empty string is passed as the parameter; the count comes back through unboxing,
            // so a failure leaves count at 0.
            count = session.selectOne("widget.sql.selectWidgetTabInfoCount", "");
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        
        return count;        
    }
	
	/**
	 * Offset and limit are passed straight into the map for the mapped statement to use for
	 * paging.
	 */
	public List<WidgetTabMgmtVO> selectWidgetTabParmamList(int offset, int limit)
	{
        List<WidgetTabMgmtVO> list = new ArrayList<>();
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("offset", offset);
        paramMap.put("limit", limit);
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            list = session.selectList("widget.sql.selectWidgetTabParmamList", paramMap);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return list;        
	}
	
	/**
     * getMaxWidgetTabNo()
     * 
     * @return MaxWidgetTabNo
     */
    public int getMaxWidgetTabNo()
    {
        int result = 0;
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // Uses the no-parameter selectOne; if no value comes back, the unboxing throws, the
            // catch logs it, and the method returns 0.
            result = session.selectOne("widget.sql.getMaxWidgetTabNo");
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return result; 
    }
    
    /**
     * selectWidgetTabOrderNo()
     * param widgetTabVo
     * return List<WidgetTabMgmtVO>
     */
    public List<WidgetTabMgmtVO> selectWidgetTabOrderNo(WidgetTabMgmtVO widgetTabVo)
    {
        List<WidgetTabMgmtVO> list = new ArrayList<>();
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // The caller's VO is passed unchanged as the statement parameter; which fields matter
            // is decided by the mapped statement.
            list = session.selectList("widget.sql.selectWidgetTabOrderNo", widgetTabVo);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return list;        
    }
    
    /**
     * updateWidgetTabOrderNoByTabNo()
     * param widgetTabVo
     * order 변경
     */
    public int updateWidgetTabOrderNoByTabNo(WidgetTabMgmtVO widgetTabVo)
    {
        int result = 0;
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // Returns the count of updated rows, or 0 after a logged failure, so callers can tell
            // from 0 that nothing changed.
            result = session.update("widget.sql.updateWidgetTabOrderNoByTabNo", widgetTabVo);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return result;        
    }
    
    /**
     * updateWidgetTabOrderNoByOrderNo()
     * param widgetTabVo
     * order 변경
     */
    public int updateWidgetTabOrderNoByOrderNo(WidgetTabMgmtVO widgetTabVo)
    {
        int result = 0;
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            result = session.update("widget.sql.updateWidgetTabOrderNoByOrderNo", widgetTabVo);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        
        return result;
    }
	
	/**
	 * insertWidgetTabInfo()
	 * param widget tab vo 
	 * 위젯 탭 정보를 데이터베이스에 입력한다.
	 */
	public int insertWidgetTabInfo(WidgetTabMgmtVO widgetTabVo)
	{
		int result = 0;
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // Returns the inserted row count, or 0 after a logged failure.
            result = session.insert("widget.sql.insertWidgetTabInfo", widgetTabVo);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return result;
	}
	
	/**
	 * updateWidgetTabInfo()
	 * param widget tab vo
	 * 위젯 탭 정보를 데이터베이스에 수정한다.
	 */
	public int updateWidgetTabInfo(WidgetTabMgmtVO widgetTabVo)
	{
		int result = 0;
		// As with updateWidgetInfo, the caller's tab VO is given the new modification date before
		// the update runs.
		widgetTabVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		try(SqlSession session = s_sqlMapClient.getSqlSession())
		{
			result = session.update("widget.sql.updateWidgetTabInfo", widgetTabVo);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
		
		return result;
	}
	
	/**
     * deleteWidgetTabInfo()
     * param widget Tab No
     * Widget tab no로 위젯 탭 , 위젯 정보 데이터를 삭제하는 함수 
     */
    public int deleteWidgetTabInfo(int widgetTabNo)
    {
        Map<String, String> param = Maps.newHashMap();
        // The tab number is sent as a string because this map is typed String to String.
        param.put("widgetTabNo", String.valueOf(widgetTabNo));
        
        int result = 0;
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // Widgets of the tab are deleted before the tab itself; the second assignment
            // overwrites the first, so the returned count is the number of tab rows removed, not
            // widgets.
            result = session.delete("widget.sql.deleteWidgetByTabNo", param);
            result = session.delete("widget.sql.deleteWidgetTabInfo", param);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return result; 
    }
    /**
     * deleteWidgetInfoByTabNo()
     * param widget Tab No
     * Widget tab no로 위젯 데이터를 만 삭제하는 함수 
     */
    public int deleteWidgetInfoByTabNo(int widgetTabNo)
    {
        Map<String, String> param = Maps.newHashMap();
        param.put("widgetTabNo", String.valueOf(widgetTabNo));
        
        int result = 0;
        
        try(SqlSession session = s_sqlMapClient.getSqlSession())
        {
            // Unlike deleteWidgetTabInfo, this leaves the tab row in place and returns only the
            // number of widget rows deleted.
            result = session.delete("widget.sql.deleteWidgetInfoByTabNo", param);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
        
        return result; 
    }
}
