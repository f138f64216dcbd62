/*
 * Manages administrator accounts and their menu assignments by running named MyBatis statements
 * from the account.sql namespace through the inherited s_memoryMapClient. Each public method opens
 * its own SqlSession in try-with-resources, fills a map of string keys, runs one or more
 * statements and closes the session on exit. Write methods return 0 on success and 1 when an
 * exception is caught. Read methods log failures and return 0, null or an empty list rather than
 * throwing. Menu assignments are replaced as a set: removeUserMenu runs first, then one
 * insertUserMenu per selected menu id.
 */
package com.selnolia.lsc.db.account.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.utils.date.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountMgmtService extends SqliteMemoryDatabase {

	/**
	 * Shared by every method; each caught exception is logged with its stack trace before the
	 * fallback value is returned.
	 */
	protected static final Logger logger = LogManager.getLogger(AccountMgmtService.class);	    

	/**
     * 관리자 계정 등록
     *
     * @param usr
     * @param selectMenuList
     */
    public int insertUser( UserMgmtVO usr, List<String> selectMenuList ) {

    	int returnCode = 0;
    	
    	// Computed once, so modeDate and regDate in the new row carry the identical timestamp
    	// text.
    	String currentTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

        try ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", usr.getUserId());
        	paramMap.put("userName", usr.getUserName());
        	paramMap.put("userType", usr.getUserType());
        	paramMap.put("userPassword", usr.getUserPassword());
        	paramMap.put("modeDate", currentTime);
        	paramMap.put("regDate", currentTime);
        	paramMap.put("hashAlg", usr.getHashAlg());
            
            sqlSession.insert("account.sql.insertUser", paramMap);
            
            // Runs removeUserMenu with the same map, which holds userId, before the inserts. An
            // empty selectMenuList leaves no menu rows added, and a null list throws in the loop,
            // so the method returns 1.
            sqlSession.delete("account.sql.removeUserMenu", paramMap);

            for ( String menuId : selectMenuList ) {
            	// A fresh map per menu id carries only userId and menuId.
            	paramMap = Maps.newHashMap();
            	paramMap.put("userId", usr.getUserId());
            	paramMap.put("menuId", menuId);
            	
            	sqlSession.insert("account.sql.insertUserMenu", paramMap);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any failure gives 1, even one raised after the user insert already ran; this method
            // issues no statement to undo earlier ones.
            returnCode = 1;
        }

        return returnCode;
    }
    
    /**
     * 관리자 계정 수정
     *
     * @param usr
     * @param selectMenuList
     * @param menuUptYn
     */
    public int updateUser( UserMgmtVO usr, List<String> selectMenuList, boolean menuUptYn ) {

    	int returnCode = 0;
    	String currentTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

        try ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", usr.getUserId());
        	paramMap.put("userName", usr.getUserName());
        	
        	// The password is sent only when it is not the empty string; with "" the key is left
        	// out of the map.
        	if( !"".equals(usr.getUserPassword()) ) {
        		paramMap.put("userPassword", usr.getUserPassword());
        	}
        	
        	// hashAlg is sent only when it is neither null nor empty.
        	if( usr.getHashAlg() != null && !"".equals(usr.getHashAlg()) ) {
        		paramMap.put("hashAlg", usr.getHashAlg());
        	}
        	
        	// The update uses the key currentDate, unlike insertUser, which uses modeDate and
        	// regDate.
        	paramMap.put("currentDate", currentTime);
        	
            sqlSession.update("account.sql.updateUser", paramMap);

            // When menuUptYn is false, selectMenuList is never read, so it may be null.
            if ( menuUptYn ) {
            	sqlSession.delete("account.sql.removeUserMenu", paramMap);
            	
            	for ( String menuId : selectMenuList ) {
                	paramMap = Maps.newHashMap();
                	paramMap.put("userId", usr.getUserId());
                	paramMap.put("menuId", menuId);
                	
                	sqlSession.insert("account.sql.insertUserMenu", paramMap);
                }
            }            
            
        } catch ( Exception e ) {
            logger.error(e.getMessage(), e);
            returnCode = 1;
        }
        return returnCode;
    }
    
    /**
     * 관리자 계정 카운트 조회
     *
     * @param userId
     * @param userName
     */
    public int selectUserTotalCount( String userId, String userName ) {

        int usrTotalCount = 0;
        
        try ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", userId);
        	paramMap.put("userName", userName);
			
			// The selectOne result is unboxed to int. A null result throws NullPointerException,
			// which the catch turns into a return of 0, the same value as no matches.
			usrTotalCount = sqlSession.selectOne("account.sql.selectUserTotalCount", paramMap);
			
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return usrTotalCount;
    }
    
    /**
     * 관리자 계정 전체 목록 조회
     *
     */
    public List<UserMgmtVO> selectUserList() {

        // Passes null filters with rowCount 0 and offset 0. Whether 0 means no limit is decided by
        // the account.sql.selectUser statement.
        return selectUser( null, null, 0, 0 );
    }
    
    /**
     * 관리자 계정 조회
     *
     * @param userId
     */
	public UserMgmtVO selectUser( String userId ) {

		UserMgmtVO usr = null;
        
        try  ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", userId);
        	
        	// Shares the selectUser statement with the paged overload but sends no userName,
        	// rowCount or offset keys. Only the first row is kept, and null is returned when
        	// nothing matches or a failure is logged.
        	List<UserMgmtVO> usrList = sqlSession.selectList("account.sql.selectUser", paramMap);

            if ( usrList.size() > 0 ) {
            	usr = usrList.get(0);
            }
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return usr;
    }
    
    /**
     * 관리자 목록 조회
     *
     * @param userId
     * @param userName
     * @param pageIndex
     * @param recordPerPage
     */
	public List<UserMgmtVO> selectUser( String userId, String userName, int pageIndex, int recordPerPage ) {

		// Stays the returned value if the query throws, so callers get an empty list rather than
		// null.
		List<UserMgmtVO> usrList = new ArrayList<UserMgmtVO>();
		
        try  ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", userId);
        	paramMap.put("userName", userName);
        	paramMap.put("rowCount", recordPerPage);
        	// pageIndex goes in unchanged as offset. With pageIndex 2 and recordPerPage 10, the
        	// map holds offset 2 and rowCount 10, so any page-to-row conversion must happen before
        	// this call or in the statement.
        	paramMap.put("offset", pageIndex);
        	
        	usrList = sqlSession.selectList("account.sql.selectUser", paramMap);
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return usrList;
    }
	
    /**
     * 관리자 계정 조회 (비밀번호 포함)
     *
     * @param userId
     */
	public UserMgmtVO selectUserWithPassword( String userId ) {

		UserMgmtVO usr = null;
        
        try  ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", userId);
        	
        	// Uses its own statement name but follows the same first-row and null rules as
        	// selectUser(String).
        	List<UserMgmtVO> usrList = sqlSession.selectList("account.sql.selectUserWithPassword", paramMap);

            if ( usrList.size() > 0 ) {
            	usr = usrList.get(0);
            }
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return usr;
    }
	
    /**
     * 관리자 계정 목록 조회 (비밀번호 포함)
     *
     * @param userId
     * @param userName
     */
	public List<UserMgmtVO> selectUserListWithPassword( String userId, String userName ) {

		List<UserMgmtVO> usrList = new ArrayList<UserMgmtVO>();
		
        try  ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", userId);
        	paramMap.put("userName", userName);
        	
        	// Uses a dedicated statement; unlike selectUser, it sends no paging keys.
        	usrList = sqlSession.selectList("account.sql.selectUserListWithPassword", paramMap);
        } catch ( Exception e ) {
            logger.error(e.getMessage(), e);
        }

        return usrList;
    }
	
    /**
     * 관리자 계정 메뉴 정보 목록 조회
     *
     * @param userId
     */
    public List<String> selectUserMenuList( String userId ) {

        List<String> menuList = Lists.newArrayList();
        
        try  ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", userId);
        	
        	// Each element is a menu id string as returned by selectUserMenu. The empty list is
        	// kept when an exception is logged.
        	menuList = sqlSession.selectList("account.sql.selectUserMenu", paramMap);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return menuList;
    }
    
    /**
     * 관리자 계정 삭제
     *
     * @param usr
     */
    public int removeUser( UserMgmtVO usr ) {

    	int returnCode = 0;
        
        try  ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", usr.getUserId());
        	
            // The user row is deleted before its menu rows. If the first delete throws, the second
            // is skipped and 1 is returned.
            sqlSession.delete("account.sql.removeUser", paramMap);
            sqlSession.delete("account.sql.removeUserMenu", paramMap);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            returnCode = 1;
        }
        
        return returnCode;
    }
    
    /**
     * 관리자 계정 목록 조회
     *
     * @param userId
     * @param userName
     */
	public List<UserMgmtVO> selectUserList( String userId, String userName ) {

		List<UserMgmtVO> usrList = new ArrayList<UserMgmtVO>();
		
        try  ( SqlSession sqlSession = s_memoryMapClient.getSqlSession() ) {
        	Map<String, Object> paramMap = Maps.newHashMap();
        	paramMap.put("userId", userId);
        	paramMap.put("userName", userName);
			
        	// Differs from the paged selectUser by its statement name and by sending no rowCount
        	// or offset.
        	usrList = sqlSession.selectList("account.sql.selectUserList", paramMap);
		
        } catch ( Exception e ) {
            logger.error(e.getMessage(), e);
        }

        return usrList;
    }
}
