/*
 * Holds one decoded filter from AclMonitorParams.getRegexFilters: the expression matched against
 * each event's data and the setting name shown in alert mails, which is empty when none was given.
 */
package com.selnolia.lsc.monitor.collection.support.action.acl;

public class RegexFilter {
    private String regExp;
    private String settingName;

    public RegexFilter(String matchRexp, String settingName){
        setRegExp(matchRexp);
        setSettingName(settingName);
    }

    public String getRegExp() {
        return regExp;
    }

    public void setRegExp(String expression) {
        this.regExp = expression;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

}
