/*
 * Holds the syslog collection options for one collector and turns comma- and θ-delimited strings
 * into lists. Facility and priority strings are parsed into integer lists that grow with each
 * setter call. The app pattern string is split into appRexpFilters when set. Include and exclude
 * filters are kept as lists with separate case-insensitivity flags. All list getters return the
 * live lists, so a caller's edits change this object's state.
 */
package com.selnolia.lsc.db.collect.vo;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SyslogOptionMgmtVO {

    private Integer optId;

    private Integer collectId;

    private String appId;

    @Deprecated
    private String collectMatch;
    private String appRexp;

    private Integer codeset;

    /**
     * All five lists start empty, not null, so the add methods and getters work before any setter
     * runs.
     */
    private List<Integer> facilities = Lists.newArrayList();
    private List<Integer> priorities = Lists.newArrayList();
    private List<String> filters = Lists.newArrayList();
    private List<String> excFilters = Lists.newArrayList();
    private List<String> appRexpFilters = Lists.newArrayList();

    private Integer caseInsensitive;
    private Integer excCaseInsensitive;
    private Integer appRexpCaseInsensitive;
    private Integer watchUse;

    /**
     * watchInterval is 10 unless setWatchInterval is called; the other Integer options stay null
     * until set.
     */
    private Integer watchInterval = 10;

    public Integer getOptId() {
        return optId;
    }

    public void setOptId(Integer optId) {
        this.optId = optId;
    }

    public Integer getCollectId() {
        return collectId;
    }

    public void setCollectId(Integer collectId) {
        this.collectId = collectId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Deprecated
    public String getCollectMatch() {
        return collectMatch;
    }

    @Deprecated
    public void setCollectMatch(String collectMatch) {
        this.collectMatch = collectMatch;
    }

    public String getAppRexp() {
        return appRexp;
    }

    public void setAppRexp(String appRexp) {
        this.appRexp = appRexp;
        if (!StringUtils.isEmpty(this.appRexp)) {
            this.appRexpFilters = Lists.newArrayList();
            setAppRexpFilters(Lists.newArrayList(Arrays.asList(this.appRexp.split("\u03b8"))));
        }
    }

    public Integer getCodeset() {
        return codeset;
    }

    public void setCodeset(Integer codeset) {
        this.codeset = codeset;
    }

    public List<Integer> getFacilities() {
        return facilities;
    }

    /**
     * Parses a comma list such as "1,,3" into [1, 3], skipping blank tokens. Values are appended,
     * so a second call adds to what is already there. A padded token such as " 3" is not blank,
     * and Integer.valueOf throws NumberFormatException for it. A null argument throws
     * NullPointerException.
     */
    public void setFacilities(String facilities) {
        for (String s : Arrays.asList(facilities.split(","))) {
            if (s.trim().isEmpty()) {
                continue;
            }
            this.facilities.add(Integer.valueOf(s));
        }
    }

    public List<Integer> getPriorities() {
        return priorities;
    }

    /**
     * Parses the same way as setFacilities: blank tokens are skipped, results are appended to the
     * existing list, and a non-numeric or space-padded token throws NumberFormatException.
     */
    public void setPriorities(String priorities) {
        for (String s : Arrays.asList(priorities.split(","))) {
            if (s.trim().isEmpty()) {
                continue;
            }
            this.priorities.add(Integer.valueOf(s));
        }
    }

    public List<String> getFilters() {
        return filters;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here. Passing null
     * makes addFilter throw.
     */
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

    public List<String> getAppRexpFilters() {
        return appRexpFilters;
    }

    public void setAppRexpFilters(List<String> appRexpFilters) {
        this.appRexpFilters = appRexpFilters;
    }

    public void addAppRexpFilter(String appRexpFilter) {
        this.appRexpFilters.add(appRexpFilter);
    }

    public Integer getWatchUse() {
        return watchUse;
    }

    public void setWatchUse(Integer watchUse) {
        this.watchUse = watchUse;
    }

    public Integer getWatchInterval() {
        return watchInterval;
    }

    public void setWatchInterval(Integer watchInterval) {
        this.watchInterval = watchInterval;
    }

}
