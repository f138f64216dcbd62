/*
 * Re-issues the cookie named KLSESSIONID with SameSite=Lax on every request that already has a
 * session. preHandle never creates a session and skips committed responses. It hands off to
 * refreshSecureSessionWithSameSite, which copies the cookie value from the request into a new
 * Set-Cookie header. Failures in either method are logged, and the request always proceeds.
 */
package com.selnolia.lsc.interceptor;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class SameSiteCookieInterceptor extends HandlerInterceptorAdapter {
	
	private static final Logger logger = LogManager.getLogger(SameSiteCookieInterceptor.class);
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// セッションが存在する場合のみ処理
		try {
			HttpSession session = request.getSession(false);
			// A committed response can no longer take headers, so the refresh is only attempted
			// before commit.
			if (session != null && !response.isCommitted()) {
				// KLSESSIONIDクッキーを再生成してSameSite属性を追加
				refreshSecureSessionWithSameSite(request, response, session);
			}
		} catch (Exception e) {
			// エラーが発生してもリクエスト処理を継続
			logger.error("Failed to refresh secure session with SameSite: " + e.getMessage(), e);
		}
		
		return true;
	}
	
	/**
	 * KLSESSIONIDを含むセキュアなセッションクッキーを再生成してSameSite=Lax属性を追加
	 * Secure属性は、HTTPSの場合のみ設定
	 */
	private void refreshSecureSessionWithSameSite(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
		try {
			// 既存のKLSESSIONIDクッキーを確認
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if ("KLSESSIONID".equals(cookie.getName())) {
						// The value comes from the incoming cookie, not from the session object;
						// the session only decides whether this runs.
						String sessionValue = cookie.getValue();
						
						// KLSESSIONIDを含むセキュアなクッキーを再生成
						// セッションのセキュリティ属性を維持しつつSameSite属性を追加
						StringBuilder cookieHeader = new StringBuilder();
						cookieHeader.append("KLSESSIONID=").append(sessionValue)
								   .append("; Path=/")  // パスを明示的に設定
								   .append("; HttpOnly");
						
						// HTTPSの場合のみSecure属性を追加
						if (request.isSecure()) {
							cookieHeader.append("; Secure");
						}
						
						// SameSite=Laxを追加
						cookieHeader.append("; SameSite=Lax");
						
						// addHeader appends rather than replaces, so any other Set-Cookie headers
						// stay. Over HTTPS the result reads KLSESSIONID=value; Path=/; HttpOnly;
						// Secure; SameSite=Lax.
						response.addHeader("Set-Cookie", cookieHeader.toString());
						String message = "SameSite=Lax attribute added to KLSESSIONID cookie";
						if (request.isSecure()) {
							message += " (with Secure flag)";
						} else {
							message += " (HTTP connection, no Secure flag)";
						}
						logger.info(message);
						// Only the first cookie with this name is re-sent.
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error refreshing secure session with SameSite: " + e.getMessage(), e);
		}
	}
}
