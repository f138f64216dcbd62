/*
 * Guards each handled request by the current user's type and the menu the request URI maps to.
 * preHandle looks up the logged-in user and lets user type "0" through without checks. It rejects
 * any URI in the forbidden set. For URIs mapped to a menu ID, it allows the request only if that
 * ID is among the main menus the menu service lists for this user and request. The two collections
 * are injected through their setters and are shared by all requests this instance handles.
 */
package com.selnolia.lsc.interceptor;

import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.menu.service.MenuMgmtService;
import com.selnolia.lsc.db.menu.vo.MenuMgmtVO;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.util.UrlPathHelper;

public class CheckUserTypeInterceptor extends HandlerInterceptorAdapter {

	private AccountMgmtService accountMgmtService = new AccountMgmtService();
	private MenuMgmtService menuMgmtService = new MenuMgmtService();
	private Logger logger = LogManager.getLogger(CheckUserTypeInterceptor.class);
	private UrlPathHelper urlPathHelper = new UrlPathHelper();

	/**
	 * Keys are compared with the exact URI string from UrlPathHelper, so entries must match that
	 * form literally. URIs found in neither collection are allowed.
	 */
	private Map<String, String> authorizationRequestMap = new HashMap<String, String>();
	private Set<String> forbiddenRequests = new HashSet<String>();

	@Override
	public boolean preHandle(
			HttpServletRequest request,
			HttpServletResponse response,
			Object handler) throws Exception
	{
		String path = this.urlPathHelper.getRequestUri(request);

		String userId = SecurityLoginInfo.instance().getUserId();
		// A missing user or a null user type makes the next steps throw NullPointerException, so
		// this expects an authenticated user with a stored type.
		UserMgmtVO user = this.accountMgmtService.selectUser(userId);
		String userType = user.getUserType();

		// ユーザタイプが"0"の場合は検査しない
		if (userType.equals("0")) {
			return true;
		}

		// 禁止されたリクエストパスの検査
		if (this.forbiddenRequests.contains(path)) {
			// エラーメッセージを作成する。
			String[] args = new String[]{path};
			String msg = getMessage("lsc.menu.access.error", args);
			this.logger.error(msg);

			// アクセス権限が無いリクエストパスです。
			request.setAttribute("error", msg);
			throw new AccessDeniedException(msg);
		}

		// パスを要求メニューIDにマッピングする
		String menuId = this.authorizationRequestMap.get(path);
		if (Objects.nonNull(menuId)) {
			// 掲載すべきメインメニューリストを得る
			List<MenuMgmtVO> mainMenuMgmtVOList = this.menuMgmtService.searchMainMenuList(user, request);
			// 要求メニューIDが掲載すべきメインメニューの場合は正常フローに入る
			for (MenuMgmtVO mainMenu : mainMenuMgmtVOList) {
				if (menuId.equals(mainMenu.getMenuId())) {
					return true;
				}
			}

			// エラーメッセージを作成する。
			String[] args = new String[]{path};
			String msg = getMessage("lsc.menu.access.error", args);
			this.logger.error(msg);

			// アクセス権限が無いリクエストパスです。
			request.setAttribute("error", msg);
			throw new AccessDeniedException(msg);
		}

		// 上記以外はOK
		return true;
	}

	public void setAuthorizationRequestMap(Map<String, String> value) {
		this.authorizationRequestMap = value;
	}

	public Map<String, String> getAuthorizationRequestMap() {
		return this.authorizationRequestMap;
	}

	public void setForbiddenRequests(Set<String> value) {
		this.forbiddenRequests = value;
	}

	public Set<String> getForbiddenRequests() {
		return this.forbiddenRequests;
	}

	public String getMessage(String key, Object[] args) {
		return GlobalMessageSourceAccessor.instance().getMessage(key, args);
	}
}
