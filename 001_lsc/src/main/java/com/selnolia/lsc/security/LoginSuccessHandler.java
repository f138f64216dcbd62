/*
 * Completes a successful form login by copying the display name from the authentication details
 * into the HTTP session and then redirecting to a fixed start page.
 */
package com.selnolia.lsc.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

/**
 * After login: keeps the user's display name in the session (attribute user_name) and goes to
 * the start page.
 */
public class LoginSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

	public LoginSuccessHandler() {
		super("/index.do");
		// The user always goes to /index.do, and any saved request or target parameter from before
		// login is ignored.
		setAlwaysUseDefaultTargetUrl(true);
	}

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException {
		// This runs before super, which sends the redirect. The value is the display name the
		// provider put in the details, or "" when the row has none. getSession() creates a session
		// if there is none.
		request.getSession().setAttribute("user_name", authentication.getDetails());
		super.onAuthenticationSuccess(request, response, authentication);
	}
}
