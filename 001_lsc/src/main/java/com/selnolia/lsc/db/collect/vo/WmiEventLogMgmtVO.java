/*
 * Extends the base collect options with the settings for WMI event-log collection. These are
 * domain, credentials, a maximum count, and include, exclude and app-pattern filter lists with
 * their case-insensitivity flags. The string setters ignore or replace null input, so those fields
 * stay non-null once set. Setting the app pattern splits it on θ into appRexpFilters.
 */
package com.selnolia.lsc.db.collect.vo;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class WmiEventLogMgmtVO extends BaseCollectMgmtVO
{
    /**
     * Unlike the other string fields, domain has no default and is null until setDomain runs.
     */
    protected String domain;
    protected String userId = "";
    protected String userPassword = "";
    protected Integer maxCount = 0;
    protected String appRexp = "";

    private List<String> filters = Lists.newArrayList();

    private List<String> excFilters = Lists.newArrayList();

    private List<String> appRexpFilters = Lists.newArrayList();
    private Integer caseInsensitive;
    private Integer excCaseInsensitive;
    private Integer appRexpCaseInsensitive;

    public WmiEventLogMgmtVO() {}

    public WmiEventLogMgmtVO(String monitorIntervalOfDevice)
    {
        super(monitorIntervalOfDevice);
    }

    public String getDomain()
    {
        return domain;
    }
    /**
     * A null argument stores "" rather than null, so a null domain becomes an empty string.
     */
    public void setDomain(String domain)
    {
        if (domain != null) {
            this.domain = domain;
        }
        else {
            this.domain = "";
        }
    }

    public String getUserId()
    {
        return userId;
    }
    /**
     * A null argument is ignored, so the previous value, "" at first, stays in place.
     */
    public void setUserId(String userId)
    {
        if (userId != null) {
            this.userId = userId;
        }
    }

    public String getUserPassword()
    {
        return userPassword;
    }
    public void setUserPassword(String userPassword)
    {
        if (userPassword != null) {
            this.userPassword = userPassword;
        }
    }
    /**
     * Writes the same userPassword field as setUserPassword, with the same null rule, so whichever
     * runs last wins.
     */
    public void setPassword(String password)
    {
        if (password != null) {
            this.userPassword = password;
        }
    }

    public String getAppRexp()
    {
        return appRexp;
    }
    /**
     * The two checks are separate. Null keeps the old appRexp and filters. "" clears appRexp but
     * keeps the old filters. Any other value also replaces the filters. Arrays.asList returns a
     * fixed-size list, so addAppRexpFilter after this call throws UnsupportedOperationException
     * unless setAppRexpFilters supplies a mutable list first.
     */
    public void setAppRexp(String appRexp)
    {
        if (appRexp != null) {
            this.appRexp = appRexp;
        }

        if(appRexp != null && !appRexp.equals("")){
            this.appRexpFilters = Lists.newArrayList();
            setAppRexpFilters(Arrays.asList(appRexp.split("\u03b8")));
        }
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public void addFilter(String filter) {
        this.filters.add(filter);
    }

    public List<String> getExcFilters() {
        return excFilters;
    }

    public void setExcFilters(List<String> excFilters) {
        this.excFilters = excFilters;
    }

    public void addExcFilter(String excFilter) {
        this.excFilters.add(excFilter);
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

    public Integer getAppRexpCaseInsensitive() {
        return appRexpCaseInsensitive;
    }

    public void setAppRexpCaseInsensitive(Integer appRexpCaseInsensitive) {
        this.appRexpCaseInsensitive = appRexpCaseInsensitive;
    }

    public Integer getMaxCount(){
        return maxCount;
    }

    /**
     * maxCount starts at 0, but null is stored as given.
     */
    public void setMaxCount(Integer maxCount){
        this.maxCount = maxCount;
    }

    public List<String> getAppRexpFilters() {
        return appRexpFilters;
    }

    /**
     * Stores the given list by reference, and addAppRexpFilter only works if that list is mutable.
     */
    public void setAppRexpFilters(List<String> appRexpFilters) {
        this.appRexpFilters = appRexpFilters;
    }

    public void addAppRexpFilter(String appRexpFilter) {
        this.appRexpFilters.add(appRexpFilter);
    }

}
