/*
 * Gives code outside the web layer the current login id through a stateless singleton. Each call
 * reads the thread-bound SecurityContext, so the answer depends on the calling thread.
 */
package com.selnolia.lsc.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The logged-in user of the current request, read from the Spring Security context.
 */
public class SecurityLoginInfo {

	private static final SecurityLoginInfo instance = new SecurityLoginInfo();

	private SecurityLoginInfo() {
	}

	public static SecurityLoginInfo instance() {
		return instance;
	}

	/**
	 * The login id, or null when no user is logged in.
	 */
	public String getUserId() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// A token that exists but is not marked authenticated counts as no login.
		if (authentication == null || !authentication.isAuthenticated()) {
			return null;
		}
		return authentication.getName();
	}
}
