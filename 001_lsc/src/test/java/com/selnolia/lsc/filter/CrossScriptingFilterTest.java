/*
 * Runs CrossScriptingFilter on a POST carrying a script tag in one parameter and inspects the
 * request the filter passes down the chain. Paths under the configured prefixes reach the chain
 * unchanged, while on other paths the angle brackets are HTML-escaped.
 */
package com.selnolia.lsc.filter;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CrossScriptingFilterTest {

	/**
	 * Builds a new filter for each call with exclude_url as a comma-separated prefix list, and
	 * returns whatever request MockFilterChain received, wrapped or not.
	 */
	private HttpServletRequest filter(String uri) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("exclude_url", "/assets/,/rest/v1/");
		CrossScriptingFilter filter = new CrossScriptingFilter();
		filter.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		request.addParameter("device_name", "<script>alert(1)</script>");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		return (HttpServletRequest) chain.getRequest();
	}

	@Test
	public void scriptInParametersIsEscaped() throws Exception {
		HttpServletRequest seen = filter("/col/deviceRegister.do");
		assertEquals("&lt;script&gt;alert(1)&lt;/script&gt;", seen.getParameter("device_name"));
		// Escaping applies through getParameterMap as well as through getParameter.
		assertEquals("&lt;script&gt;alert(1)&lt;/script&gt;", seen.getParameterMap().get("device_name")[0]);
	}

	@Test
	public void excludedUrlIsNotWrapped() throws Exception {
		// /rest/v1/metrics.do starts with an excluded prefix, so the value arrives unescaped.
		assertEquals("<script>alert(1)</script>", filter("/rest/v1/metrics.do").getParameter("device_name"));
	}
}
