/*
 * Wraps an HttpServletRequest so that every parameter read goes through cleanXSS. getParameterMap
 * builds its map from getParameterValues, so all three read paths return escaped values.
 */
package com.selnolia.lsc.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request seen by the application behind CrossScriptingFilter: the angle brackets of every
 * parameter value are escaped, so no value can carry a script tag into a page.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	public RequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return cleanXSS(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null) {
			return null;
		}
		// The escaped values go into a new array, and the wrapped request's array is left
		// unchanged.
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = cleanXSS(values[i]);
		}
		return cleaned;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Builds a new map on each call, in the wrapped map's key order.
		Map<String, String[]> cleaned = new LinkedHashMap<String, String[]>();
		for (String name : super.getParameterMap().keySet()) {
			cleaned.put(name, getParameterValues(name));
		}
		return cleaned;
	}

	private String cleanXSS(String value) {
		if (value == null) {
			return null;
		}
		// For example, "<b>x</b>" becomes "&lt;b&gt;x&lt;/b&gt;".
		return value.replace("<", "&lt;").replace(">", "&gt;");
	}
}
