/*
 * Serves menu data from an SQLite database stored under the web application's root, through
 * MyBatis sessions. The first instance created runs a setup SQL script when a servlet context is
 * available, and always creates the shared static session client, even with no servlet context.
 * The public methods use that client directly, so a constructor must have run before any of them
 * is called. Menu names are localized from message keys built from menu ids. Main and sub menu
 * lists are filtered by the user's grants or type and then cached per level in the HTTP session.
 */
package com.selnolia.lsc.db.menu.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.menu.vo.MenuMgmtVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MenuMgmtService {
	protected static final Logger			logger				= LogManager.getLogger(MenuMgmtService.class);

	protected final String DB_PATH        = "/WEB-INF/config/menu.info";
	protected final String JDBC_URL       = "jdbc:sqlite:/";
	
	protected final String mybatisResource = "com/selnolia/lsc/db/menu/sqlmap/config.xml";
	
	/**
	 * Read and written only under the class lock in initialize.
	 */
	private static boolean						init 				= false;
	/**
	 * Created once in getSession; every public method dereferences it without a null check.
	 */
	private volatile static SqlMapClient 		s_sqlMapClient  	= null; 	// SQL Session Client

	private AccountMgmtService accountMgmtService;

    public MenuMgmtService() {
    	this.accountMgmtService = new AccountMgmtService();
        initialize();
    }
    
    private void initialize() {
		synchronized (MenuMgmtService.class) {
			if (init == false) {
				// Set before the setup is tried, so a failed setup is only logged and is not tried
				// again by later instances.
				init = true;

				try (	SqlSession session  	= getSession();	) {
					initTables(session.getConnection());
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		}
    }
    
    private void initTables(Connection conn) {
		ServletContext ctx = ApplicationUtil.getServletContext();
		if (ctx != null) {
			String repoPath = ctx.getRealPath("/");
			// Without a servlet context the script is skipped, but the session client is still
			// created.
			SqlScriptRunner.runSqlFile(conn, repoPath + "/WEB-INF/config/menu.sql");
		}
    }

    private SqlSession getSession() throws Exception {
    	String dbPath = DB_PATH;
    	
		if (s_sqlMapClient == null) {
			ServletContext ctx  = ApplicationUtil.getServletContext();
			
			if (ctx != null) {
				String repoPath = ctx.getRealPath("/");
				dbPath = new StringBuilder(JDBC_URL).append(repoPath).append(dbPath).toString();
			}
			
			Properties properties = new Properties();
			properties.put("jdbc.url", dbPath);

			s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
		}

		return s_sqlMapClient.getSqlSession();
	}
	
    public MenuMgmtVO getSubMenuByMenuUrl(HttpServletRequest req, String menuUrl) {
		MenuMgmtVO subMenu = new MenuMgmtVO();

		try (	SqlSession session  	= s_sqlMapClient.getSqlSession();	) {			
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("menuUrl", menuUrl);

			// selectOne gives null when no row matches, so the caller gets null rather than the
			// empty VO. If an exception is thrown before this assignment, the empty VO is
			// returned.
			subMenu = session.selectOne("menu.sql.getSubMenuByMenuUrl", paramMap);

			if(null != subMenu){
				// For menu id 3006 the key is "lsc.menu.menu_3006", resolved in the request's
				// locale.
				subMenu.setMenuName(GlobalMessageSourceAccessor.instance().getMessage("lsc.menu.menu_" + subMenu.getMenuId(), req.getLocale()));
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return subMenu;
	}

	@SuppressWarnings("unchecked")
	private List<MenuMgmtVO> searchCommonMenuList(UserMgmtVO user, HttpServletRequest req, String menuLevel) {
		List<MenuMgmtVO> resultList = new ArrayList<MenuMgmtVO>();

		// Menu lists are cached per menu level in the HTTP session
		String sessionKey = "menuLevel-" + menuLevel;
		HttpSession httpSession = req.getSession();
		Object resultObject = httpSession.getAttribute(sessionKey);
		if (resultObject != null) {
			// The cached list was filtered for the user who built it in this session, so it is
			// returned without checking grants again.
			return (List<MenuMgmtVO>) resultObject;
		}

		try (	SqlSession session  	= s_sqlMapClient.getSqlSession();	) {			

			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("menuLevel", menuLevel);

			resultList = session.selectList("menu.sql.searchCommonMenuList", paramMap);
			
			if (resultList != null && resultList.size() > 0) {
				for (MenuMgmtVO entry:resultList) {
					entry.setMenuName(GlobalMessageSourceAccessor.instance().getMessage("lsc.menu.menu_" + entry.getMenuId(), req.getLocale()));
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		// If the query failed, resultList is still the empty list from above, and an empty list is
		// cached.
		if (menuLevel.equals(MenuMgmtVO.MENU_LEVEL_MAIN)) {
			// Keeps the query's order, and keeps a menu when its id equals any granted id.
			List<String> userMenuList = this.accountMgmtService.selectUserMenuList(user.getUserId());
			List<MenuMgmtVO> usableMenuList = Lists.newArrayList();

			// Keep only the main menus granted to the user
			for (MenuMgmtVO entry:resultList) {
				for (String menuEntry:userMenuList) {
					if (entry.getMenuId().equals(menuEntry)) {
						usableMenuList.add(entry);
						break;
					}
				}
			}
			
			// Grant changes made later are not seen in this session, because this cached copy is
			// returned first.
			httpSession.setAttribute(sessionKey, usableMenuList);
			return usableMenuList;
		} else {
			// Type "0" gets every sub menu unfiltered.
			if (user.getUserType().equals("0")) {
				httpSession.setAttribute(sessionKey, resultList);
				return resultList;
			} else {
				List<MenuMgmtVO> usableMenuList = Lists.newArrayList();
				
				// Other user types: only 3006 under 3000, everything under 2000 except 2003
				for (MenuMgmtVO entry:resultList) {
					if (entry.getMenuParent().equals("3000")) {
						if (entry.getMenuId().equals("3006")) {
							usableMenuList.add(entry);
						}
					} else if (entry.getMenuParent().equals("2000")) {
						if (entry.getMenuId().equals("2003")) continue;
						usableMenuList.add(entry);
					} else {
						usableMenuList.add(entry);
					}
				}
				
				httpSession.setAttribute(sessionKey, usableMenuList);
				return usableMenuList;
			}
		}
	}

	public List<MenuMgmtVO> searchMainMenuList(UserMgmtVO user, HttpServletRequest req) {
		return searchCommonMenuList(user, req, MenuMgmtVO.MENU_LEVEL_MAIN);
	}
	
	public List<MenuMgmtVO> searchSubMenuList(UserMgmtVO user, HttpServletRequest req) {
		return searchCommonMenuList(user, req, MenuMgmtVO.MENU_LEVEL_SUB);
	}

	/**
	 * Shows or hides the menus that need a licence (LIC_REQ_FLG 1 in menu.info). Menu lists
	 * already cached in a session keep their state until the session ends.
	 */
	public void updateMenuVisibleByLicenseExistence(boolean visible) {
		try (	SqlSession session  	= s_sqlMapClient.getSqlSession();	) {
			Map<String, String> paramMap = Maps.newHashMap();
			paramMap.put("visible", visible ? "1" : "0");
			// A failed update is only logged, so the caller cannot tell whether visibility
			// changed.
			session.update("menu.sql.updateMenuVisibleByLicense", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}
