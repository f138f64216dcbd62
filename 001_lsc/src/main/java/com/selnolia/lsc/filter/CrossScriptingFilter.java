/*
 * Servlet filter that sends each request down the chain wrapped in RequestWrapper, unless its URI
 * contains a substring from the comma-separated exclude_url init parameter; then the original
 * request passes through. Only init fills the exclusion list, so before init every request is
 * wrapped.
 */
package com.selnolia.lsc.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class CrossScriptingFilter implements Filter {

    private FilterConfig filterConfig;
    private List<String> excludeUrlList;
	
	
	public CrossScriptingFilter() {
		excludeUrlList = new ArrayList<String>();
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		if ( null != this.filterConfig ) {
			String excludeUrls = this.filterConfig.getInitParameter("exclude_url");
			if (excludeUrls != null && excludeUrls.length() > 0) {
				// Parts are not trimmed, so "a, b" stores " b" with its leading space, which must
				// then appear in the URI.
				excludeUrlList.addAll(Arrays.asList(excludeUrls.split(",")));
			}
		}

	}

	@Override
	public void destroy() {
		filterConfig = null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		String path = ((HttpServletRequest)request).getRequestURI();
		
		if (!excludeUrl(path)) {
			chain.doFilter(new RequestWrapper((HttpServletRequest) request), response);
		} else {
			chain.doFilter(request, response);
		}
	}

	private boolean excludeUrl(String path) {
		for (String url : excludeUrlList) {
			// Substring match anywhere in the URI, so an entry "/api" also excludes "/x/apiv2".
			if (path.contains(url))
				return true;
		}
		return false;
	}

}
