/*
 * Serves POST endpoints that return maps for listing, registering, updating and removing user
 * accounts, and for checking for and applying a package update from a configured site. The account
 * handlers read request parameters and Base64-decode ids or names. They turn session-key-encrypted
 * passwords into hashes through DigestUtil, call AccountMgmtService, and reply with a status of
 * "s" or "f" plus a localized message. SyncManager.startSync is called only after a write the
 * service reports as 0. The update path fetches update_info.json, downloads and unzips the named
 * package, copies each listed module under the home directory, and records the new apt_version
 * only after every module step succeeds.
 */
package com.selnolia.lsc.web.sys;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.encrypt.DigestUtil;
import com.selnolia.lsc.utils.https.DownloadResult;
import com.selnolia.lsc.utils.https.FileDownloader;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.impl.dv.util.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;

@Controller
public class AccController extends BaseController {
	private Logger logger = LogManager.getLogger(AccController.class);
	
	/**
	 * Both services are built with new rather than injected, so each controller object holds its
	 * own pair and uses it for every request it handles.
	 */
	private EnvironmentMgmtService environmentMgmtService = new EnvironmentMgmtService();
	private AccountMgmtService accountMgmtService = new AccountMgmtService();
	
	/**
	 * Answers a server-side paging table request: the reply echoes draw, gives the count as both
	 * recordsTotal and recordsFiltered, and returns one page of rows under data.
	 */
	@RequestMapping(value="/acc/userSelect.do", method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> userSelect(HttpServletRequest req, HttpServletResponse resp)   {

		String drawStr = req.getParameter("draw");
		// Integer.valueOf throws NumberFormatException when draw, start or length is missing or
		// not numeric, so the client must always send all three.
		int draw = Integer.valueOf(drawStr);
		String startStr = req.getParameter("start");
		int startNum = Integer.valueOf(startStr);
		String lengthStr = req.getParameter("length");
		int len = Integer.valueOf(lengthStr);
			
		// A caller of type "1" filters the count and list by their own id; any other type passes
		// an empty filter ("0" is the admin type in fnCheckAdminUserYn).
		String userId = "";
		UserMgmtVO user = accountMgmtService.selectUser(SecurityLoginInfo.instance().getUserId());
		if(user.getUserType().equals("1")){
			userId = user.getUserId();
		}
		
		int totalCount = accountMgmtService.selectUserTotalCount(userId,null);
		
		//.출력에 필요한 정보취득  for Statement
		// All rows are read and sorted; the requested page is cut after the sort.
		List<UserMgmtVO> userList = accountMgmtService.selectUser(userId,null,0,0);
		
		// Each row holds id, name, type, comma-joined menus, regDate and modDate at positions 0 to
		// 5; order[0][column] indexes into these positions.
		List<List> list = new ArrayList<List>();
		if(userList != null)
			for(UserMgmtVO m: userList) {
				List<String> menuList = accountMgmtService.selectUserMenuList(m.getUserId());
				List<String> item = new ArrayList<String>();
				item.add(m.getUserId());
				item.add(m.getUserName());
				item.add(m.getUserType());
				item.add(JoinUtil.joinList(menuList, ","));
				item.add(m.getRegDate());
				item.add(m.getModDate());
				list.add(item);
			}

		// 정렬기준 1-컬럼 2-오름차순/내림차순
		int columnIndex = Integer.parseInt(req.getParameter("order[0][column]"));
		// Any direction other than exactly "asc" sorts descending.
		final boolean isAsc = req.getParameter("order[0][dir]").equals("asc");	
		
		// 메모리내 정렬
		Collections.sort(list, new Comparator() {
			 public int compareByColumn(List o1, List o2) {
				String v1 = String.valueOf(o1.get(columnIndex));
				String v2 = String.valueOf(o2.get(columnIndex));
				if (isAsc) {
					return v1.compareTo(v2);
				} else {
					return v2.compareTo(v1);
				}
			}

			@Override
			public int compare(Object o, Object o1) {
				return compareByColumn((List) o, (List) o1);
			}
		});
		

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("draw", draw);// echo
		model.put("recordsTotal", totalCount);// db 총 건수
		model.put("recordsFiltered", totalCount);// db 검색후 총 건수
		// Bounds are clamped to the row count: start=20, length=10 with 25 rows gives rows 20 to
		// 24, a start past the end gives an empty page, and length 0 or less returns everything
		// from start to the end.
		model.put("data", list.subList(Math.min(startNum, list.size()), len > 0 ? Math.min(startNum + len, list.size()) : list.size()));// 출력데이터
		
		return model;
	}
	
	@RequestMapping(value="/acc/userRegister.do", method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> userRegister(HttpServletRequest req, HttpServletResponse resp)   {
		String user_id = req.getParameter("user_id");
		String user_name = req.getParameter("user_name");
		String user_password = req.getParameter("user_password");
		String menuListStr = req.getParameter("menu_list");
		// An empty menu_list splits into a one-element list holding "", not an empty list.
		List<String> menuList = Arrays.asList(menuListStr.split(","));
		
		// 사용자 명 Base64 디코딩
		user_name = getBase64DecodedString(user_name, "");
		
		UserMgmtVO vo = new UserMgmtVO();
		vo.setUserId(user_id);
		vo.setUserName(user_name);
		
		// The password arrives encrypted with the current session id as key, so it must be sent
		// from the same session; it is decrypted and then hashed before storage. An empty or
		// absent password is passed through unchanged.
		if(!StringUtils.isEmpty(user_password)) {
			// 세션 ID로 이중 암호화 복호화
			String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
			String decryptedPassword = DigestUtil.decryptWithSessionKey(user_password, sessionId);
			String oneStepHash = DigestUtil.hashPassword(decryptedPassword);
			vo.setUserPassword(oneStepHash);
		} else {
			vo.setUserPassword(user_password);
		}
		// The hash algorithm is recorded even when no password was given.
		vo.setHashAlg(DigestUtil.PASSWORD_HASH_ALG);
		// Accounts created here are always type "1", never the admin type "0".
		vo.setUserType("1");
		
		String message = "";
		String status = "f";
		
		// The duplicate check counts rows for user_id; insertUser runs only when the count is 0,
		// and its return value 0 means success.
		int totalCount = accountMgmtService.selectUserTotalCount(user_id,null);
		if(totalCount < 1) {
			int ret = accountMgmtService.insertUser(vo, menuList);
			if(ret == 0) {
				// 등록후 정보에 대한 동기화 시작.
				SyncManager.startSync();
				status = "s";
			} else {
				message = super.getMessages("lsc.common.msg.error_occur", req.getLocale());
			}
		} else {
			message = super.getMessages("lsc.user.duplicated_user_id_msg", req.getLocale());
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("message", message);// 메세지
		model.put("status", status);// 상태
		
		return model;
	}
	
	/**
	 * Steps run in order: demo-account check, id check and decode, permission check, optional
	 * current-password check, then the update. Demo and unpermitted callers get status "s" with
	 * nothing changed.
	 */
	@RequestMapping(value="/acc/userUpdate.do", method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> userUpdate(HttpServletRequest req, HttpServletResponse resp)   {
		String user_id = req.getParameter("user_id");
		String user_name = req.getParameter("user_name");
		String user_password = req.getParameter("user_password");
		String current_password = req.getParameter("current_password");
		String menuListStr = req.getParameter("menu_list");
		List<String> menuList = Arrays.asList(menuListStr.split(","));
		
		String message = "";
		String status = "f";

		Map<String, Object> model = new HashMap<String, Object>();
		
		// Looked up before the demo check, so the admin query runs on every call.
		boolean adminYn = fnCheckAdminUserYn();
		
		// 데모계정은 변경 안되도록 처리
		if(fnLoginDemoUserYn()) {
			status = "s";
			model.put("status", status);
			return model;
		}
		
		if(StringUtils.isEmpty(user_id)) {
			status = "f";
			message = super.getMessages("lsc.common.msg.error_occur", req.getLocale());
			model.put("status", status);
			model.put("message", message);
			return model;
		} else {
			// The id is Base64-decoded into a string with the platform default charset.
			user_id = new String(Base64.decode(user_id));
		}
		
		// 사용자 명 Base64 디코딩
		user_name = getBase64DecodedString(user_name, "");
		
		// admin이 아니면서 로그인 가입자정보 아닌경우 privilege error
		if(!adminYn && !fnLoginSessionUserYn(user_id)) {
			status = "s";
			model.put("status", status);
			return model;
		}
		
		// 암호변경하고자 하는 경우
		if(!StringUtils.isEmpty(current_password)){
			UserMgmtVO currentUser = accountMgmtService.selectUserWithPassword(user_id);
			if(currentUser == null || currentUser.getUserPassword() == null) {
				message = super.getMessages("lsc.user.current.password.invalid", req.getLocale());
				model.put("status", status);
				model.put("message", message);
				return model;
			} else {
				// 현재 암호 일치 여부 확인
				String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
				
				// 세션 ID로 암호 복호화
		        String decryptedPassword = DigestUtil.decryptWithSessionKey(current_password, sessionId);
		        
		        logger.debug("Hash algorithm: " + currentUser.getHashAlg());
		        
		        // 복호화된 암호로 검증
		        if (!DigestUtil.verifyPassword(decryptedPassword, currentUser.getUserPassword(), currentUser.getHashAlg())) {
		            message = super.getMessages("lsc.user.current.password.invalid", req.getLocale());
		            model.put("status", status);
		            model.put("message", message);
		            return model;
		        }
			}
		}
		
		UserMgmtVO vo = new UserMgmtVO();
		vo.setUserId(user_id);
		vo.setUserName(user_name);
		
		// The hash algorithm is set only with a new password; otherwise the empty password and an
		// unset algorithm go to updateUser, along with the admin flag.
		if(!StringUtils.isEmpty(user_password)) {
			// 세션 ID로 이중 암호화 복호화
			String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
			String decryptedPassword = DigestUtil.decryptWithSessionKey(user_password, sessionId);
			String oneStepHash = DigestUtil.hashPassword(decryptedPassword);
			vo.setUserPassword(oneStepHash);
			vo.setHashAlg(DigestUtil.PASSWORD_HASH_ALG);
		} else {
			vo.setUserPassword(user_password);	
		}

		int ret = accountMgmtService.updateUser(vo, menuList, adminYn);
		if(ret == 0) {
			// 수정후 정보에 대한 동기화 시작.
			SyncManager.startSync();
			status = "s";
			
		} else {
			message = super.getMessages("lsc.common.msg.error_occur", req.getLocale());
		}

		model.put("status", status);// 상태
		model.put("message", message);// 메세지
		return model;
	}
	
	/**
	 * Unlike userUpdate, an unpermitted caller here gets status "f" with an error message.
	 */
	@RequestMapping(value="/acc/userRemove.do", method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> userRemove(HttpServletRequest req, HttpServletResponse resp){
		logger.info("URI : " + req.getRequestURI());
		
		String user_id = req.getParameter("user_id");

		String status = "f";
		String message = "";
		Map<String, Object> model = new HashMap<String, Object>();

		if(StringUtils.isEmpty(user_id)) {
			status = "f";
			message = super.getMessages("lsc.common.msg.error_occur", req.getLocale());
			model.put("status", status);
			model.put("message", message);
			return model;
		} else {
			// Decoded the same way as in userUpdate, before the permission check compares it with
			// the logged-in id.
			user_id = new String(Base64.decode(user_id));
		}
		
		// admin이 아니면서 로그인 가입자정보 아닌경우 privilege error
		if(!fnCheckAdminUserYn() && !fnLoginSessionUserYn(user_id)) {
			message = super.getMessages("lsc.common.msg.error_occur", req.getLocale());
			model.put("status", status);
			model.put("message", message);
			return model;
		}
		
		UserMgmtVO vo = new UserMgmtVO();
		vo.setUserId(user_id);
		int ret = accountMgmtService.removeUser(vo);
		if(ret == 0) {
			// 삭제후 정보에 대한 동기화 시작.
			SyncManager.startSync();
			status = "s";
			
			message = super.getMessages("lsc.user.deleted", req.getLocale());
		} else {
			message = super.getMessages("lsc.common.msg.error_occur", req.getLocale());
		}
		
		model.put("status", status);// 상태
		model.put("message", message);// 메세지

		return model;
	}
	
	
	/**
	 * Applies the package whenever update info can be fetched; it does not consult isUpdatable.
	 * The stored version changes only after updateModules returns true, so a failed run leaves the
	 * old version in place and the update still shows as available.
	 */
	@RequestMapping(value="/acc/updateExec.do", method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateExec(HttpServletRequest req, HttpServletResponse resp) throws MalformedURLException {
		String status = "s";
		String message = "";
		
		JSONObject updateInfo = getUpdateInfo();
		logger.info(updateInfo);
		
		boolean ok = updateInfo != null && updateModules(updateInfo);
		if(ok) {
			String apt_version = (String) updateInfo.get("apt_version");
			updateAutoUpdateVersion(apt_version);
			status = "s";
		} else {
			status = "f";
		}
			
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);// 상태
		model.put("message", message);// 메세지

		return model;
	}
	
	/**
	 * When update info cannot be fetched, no updatable key is returned but status is still "s".
	 */
	@RequestMapping(value="/acc/updateInfo.do", method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateInfo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "s";
		String message = "";

		// JSONObject is a HashMap in json-simple, so it can be read here as a raw map of strings.
		Map<String, String> upif = getUpdateInfo();
		if(upif != null) {
			String apt_version = upif.get("apt_version");
			String build_number = upif.get("build_number");
			String package_name = upif.get("package_name");
			String release_date = upif.get("release_date");
		
			// The reply gets updatable "1" with apt_version and build_number only when the remote
			// version is newer; otherwise only updatable "0".
			if(isUpdatable(apt_version)) {
				model.put("updatable", "1");// Y
				model.put("apt_version", apt_version);// 버전명
				model.put("build_number", build_number);// 빌드번호
			} else {
				model.put("updatable", "0");// N
			}
		}
		model.put("status", status);// 상태
		model.put("message", message);// 메세지

		return model;
	}

	private JSONObject getUpdateInfo() {
		try {
			String autoUpdateUrl = ApplicationConfigUtil.getAutoUpdateSiteUrl();
			// The configured site URL is used as a prefix with no separator added, so it must end
			// with a slash.
			URL url = new URL(autoUpdateUrl + "update_info.json");
			BufferedReader reader;
			
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
		     
			String buffer = "";
		    String inputLine;

		    // Lines are joined without newlines, which is harmless for JSON but drops line breaks
		    // inside string values.
		    while ((inputLine = reader.readLine()) != null) {
		        buffer += inputLine;
		    }
		    reader.close();	
		    
		    // json string to object
		    JSONObject json = (JSONObject) new JSONParser().parse(buffer);
		    return json;
		} catch (MalformedURLException e) {
			logger.error(e.getMessage());
		} catch (UnknownHostException e) {
			logger.error("UnknownHostException : " + e.getMessage());
		} catch (IOException e) {
			logger.error("IOException : " + e.getMessage());
		} catch (ParseException e) {
			logger.error(e.getMessage());
		}
		// Every failure is logged and turned into null, which callers treat as no update
		// information.
		return null;
	}

	private boolean isUpdatable(String apt_version) {
		// A missing stored apt_version reads as -1, so any remote version of 0 or more counts as
		// newer: local 5 with remote "6" is updatable, remote "5" is not.
		int local_apt_version = environmentMgmtService.getInteger("apt_version", -1);
		Integer update_apt_version = Integer.valueOf(apt_version);
		if(update_apt_version > local_apt_version) {
			return true;
		}
		return false;
	}

	private void updateAutoUpdateVersion(String new_apt_version) {
		Map<String,String> var = Maps.newHashMap();
		var.put("apt_version", new_apt_version);
		environmentMgmtService.updateVariables(var);
	}

	/**
	 * Returns true only when the package downloads, unzips, and every listed module is copied or
	 * skipped; modules copied before a failure stay in place.
	 */
	private boolean updateModules(JSONObject updateInfo) {
		String homeDirectory = ApplicationConfigUtil.getHomeDirectory();
		String autoUpdateUrl = ApplicationConfigUtil.getAutoUpdateSiteUrl();
		
		String downDir = homeDirectory + "/tmp/";
		
		// Each module entry gives file (its name inside the package), dest (a directory relative
		// to the home directory) and an optional action.
		List<JSONObject> updateFiles = (List<JSONObject>) updateInfo.get("modules"); 
		logger.debug(updateFiles);
		String packageName = (String) updateInfo.get("package_name");
		String downloadPackageUrl = autoUpdateUrl + packageName;
		
		DownloadResult response = FileDownloader.downloadToDir(downloadPackageUrl, downDir);
		if(response.getSuccess()) {
			String packageFilePath = response.getDownloadFile();
		
			try {
				// 패키지 파일 압축 해제
				Map<String, String> fileMap = FileDownloader.unzip(packageFilePath);
				
				if(fileMap == null) {
					logger.error("No modules in packageFile(" + packageName + "). stop update!");
					return false;
				}
				
				for(JSONObject f : updateFiles) {
					String file = (String) f.get("file");
					String dest = (String) f.get("dest");
					String action = (String) f.get("action");
					
					logger.debug(f.toJSONString());
					// A module missing from the package stops the whole update at that point.
					if(!fileMap.containsKey(file)) {
						logger.error("No module(" + file + ") in packageFile(" + packageName + "). stop update!");
						return false;
					}
					
					File srcFile = new File(fileMap.get(file));
					File destDir = new File(homeDirectory, dest);
					
					// With copy_if_not_exist, an existing target file is kept and the extracted
					// copy is deleted instead.
					if(action != null && action.equalsIgnoreCase("copy_if_not_exist")){
						File destFile = new File(destDir.getAbsoluteFile(), file);
						if(destFile.exists()) {
							logger.info("copy_if_not_exist action : File(" + destFile.getAbsolutePath() + ") is aleady exist. Skip!");
							// 기존 파일이 존재하면 복사할 파일은 지운다.
							FileUtils.deleteQuietly(srcFile);
							// 복사 건너뜀
							continue;
						}
					}
					
					// Replaces any same-named file in dest, keeps the file's modified date, and
					// then removes the extracted copy.
					FileUtils.copyFileToDirectory(srcFile, destDir, true);
					FileUtils.deleteQuietly(srcFile);
				}
				return true;
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				return false;
			} finally {
				// 다운로드한 패키지 파일 삭제
				FileUtils.deleteQuietly(new File(packageFilePath));
			}
		}
		return false;
	}
	
	
	
	//로그인 세션이 데모계정인지 확인
	private boolean fnLoginDemoUserYn() {
		boolean demoUserYN = false;
		
		String loginUserId = SecurityLoginInfo.instance().getUserId();
		String lscDemoUserId = ApplicationConfigUtil.getConfigValue("lsc_demo_user_id");
		// A missing lsc_demo_user_id setting makes this false for every user.
		if(loginUserId.equals(lscDemoUserId)) {
			demoUserYN = true;
		}
		
		return demoUserYN;
	}
	
	//관리자 권한 확인
	private boolean fnCheckAdminUserYn() {
		boolean adminUserYN = false;
		
		String userId = SecurityLoginInfo.instance().getUserId();
		// Reads only the first row returned for the login id; type "0" marks an admin. An empty
		// list throws IndexOutOfBoundsException.
		List<UserMgmtVO> userList = accountMgmtService.selectUserList(userId, "");
		if(userList.get(0).getUserType().equals("0")) {
			adminUserYN = true;
		}
		
		return adminUserYN;
	}
	
	//로그인 세션 회원정보 확인
	private boolean fnLoginSessionUserYn(String userId) {
		boolean loginUserYN = false;
		
		String sessionId = SecurityLoginInfo.instance().getUserId();
		// Exact, case-sensitive comparison of the decoded id with the logged-in user id.
		if(userId.equals(sessionId)) {
			loginUserYN = true;
		}
		
		return loginUserYN;
	}

}
