/*
 * WMI collection settings: credentials and domain, include and exclude filter lists, and an
 * application filter held both as raw text and as split pieces. They also hold case-insensitivity
 * flags and a maximum count that defaults to 1000. The constructor presets the protocol to WMI.
 * setAppRexp keeps the raw text and the split list in step when it is given non-empty text.
 */
package com.selnolia.lsc.monitor.configuration;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WmiConfiguration extends CollectionConfiguration {
	
	private String userId = "";
	private String password = "";
	private String domain = "";
	private String appRexp = "";
	private int maxCount = 1000;
	private List<String> filters = Lists.newArrayList();
	private List<String> excFilters = Lists.newArrayList();
	private List<String> appRexpFilters = Lists.newArrayList();
	/**
	 * The case flags are boxed and stay null until set.
	 */
	private Integer caseInsensitive;
	private Integer excCaseInsensitive;
	private Integer appRexpCaseInsensitive;
	
	public WmiConfiguration() {
		setProtocol("WMI");
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getAppRexp() {
		return appRexp;
	}
	/**
	 * Non-empty text is split on the θ character, so "aθb" gives the filters a and b. Null or
	 * empty text updates only the raw string and leaves the previous filter list in place.
	 */
	public void setAppRexp(String appRexp) {
		this.appRexp = appRexp;
		if (!StringUtils.isEmpty(this.appRexp)) {
			this.appRexpFilters = Lists.newArrayList();
			this.setAppRexpFilters(Arrays.asList(this.appRexp.split("θ")));
		}
	}
	public Integer getAppRexpCaseInsensitive() {
		return appRexpCaseInsensitive;
	}
	public void setAppRexpCaseInsensitive(Integer appRexpCaseInsensitive) {
		this.appRexpCaseInsensitive = appRexpCaseInsensitive;
	}
	public List<String> getFilters() {
		return filters;
	}
	public void setFilters(List<String> filters) {
		this.filters = filters;
	}
	public List<String> getExcFilters() {
		return excFilters;
	}
	public void setExcFilters(List<String> excFilters) {
		this.excFilters = excFilters;
	}
	public Integer getCaseInsensitive() {
		return caseInsensitive;
	}
	public void setCaseInsensitive(Integer caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}
	public Integer getExcCaseInsensitive() {
		return excCaseInsensitive;
	}
	public void setExcCaseInsensitive(Integer excCaseInsensitive) {
		this.excCaseInsensitive = excCaseInsensitive;
	}
	public int getMaxCount() {
		return maxCount;
	}
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public List<String> getAppRexpFilters() {
		return appRexpFilters;
	}

	/**
	 * Replaces the list directly without touching the raw appRexp text.
	 */
	public void setAppRexpFilters(List<String> appRexpFilters) {
		this.appRexpFilters = appRexpFilters;
	}
	
}
