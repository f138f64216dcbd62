/*
 * Mutable holder for SNMPv3 credentials: user, authentication and privacy protocols and passwords,
 * context name, engine id and security level. The defaults are empty strings, protocol 0 and
 * security level 1. toString renders every field but replaces both passwords with SHA digests from
 * EncryptUtils. toHash digests that whole string again, giving one identifier per combination of
 * settings without exposing plaintext. SnmpUtilEx copies these fields one by one into assist
 * requests.
 */
package com.selnolia.lsc.monitor.func.snmp;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.ftpserver.util.EncryptUtils;

public class SnmpV3Option {
    private String snmpUserId = "";
    private int snmpAuthProtocol = 0;
    private String snmpAuthPassword = "";
    private int snmpPrivProtocol = 0;
    private String snmpPrivPassword = "";
    private String snmpContextname = "";
    private String snmpEngineid = "";
    private int snmpSecurityLevel = 1;

    public String getSnmpUserId() {
        return snmpUserId;
    }

    public void setSnmpUserId(String snmpUserId) {
        this.snmpUserId = snmpUserId;
    }

    public int getSnmpAuthProtocol() {
        return snmpAuthProtocol;
    }

    public void setSnmpAuthProtocol(int snmpAuthProtocol) {
        this.snmpAuthProtocol = snmpAuthProtocol;
    }

    public String getSnmpAuthPassword() {
        return snmpAuthPassword;
    }

    public void setSnmpAuthPassword(String snmpAuthPassword) {
        this.snmpAuthPassword = snmpAuthPassword;
    }

    public int getSnmpPrivProtocol() {
        return snmpPrivProtocol;
    }

    public void setSnmpPrivProtocol(int snmpPrivProtocol) {
        this.snmpPrivProtocol = snmpPrivProtocol;
    }

    public String getSnmpPrivPassword() {
        return snmpPrivPassword;
    }

    public void setSnmpPrivPassword(String snmpPrivPassword) {
        this.snmpPrivPassword = snmpPrivPassword;
    }

    public String getSnmpContextname() {
        return snmpContextname;
    }

    public void setSnmpContextname(String snmpContextname) {
        this.snmpContextname = snmpContextname;
    }

    public String getSnmpEngineid() {
         return snmpEngineid;
    }

    public void setSnmpEngineid(String snmpEngineid) {
        this.snmpEngineid = snmpEngineid;
    }

    public int getSnmpSecurityLevel() {
        return snmpSecurityLevel;
    }

    public void setSnmpSecurityLevel(int snmpSecurityLevel) {
        this.snmpSecurityLevel = snmpSecurityLevel;
    }

    /**
     * Two objects with equal field values give the same hash. A change to any field, including a
     * password, changes the string being digested.
     */
    public String toHash() {
    	// 平文を出力しないため非可逆のハッシュを利用
        return EncryptUtils.encryptSHA(this.toString());
    }

    @Override
    public String toString() {
        // lang3 ObjectUtils.toString renders null as "", so a null field and an empty one produce
        // the same text and therefore the same hash. The int fields are boxed and printed as
        // decimal numbers.
        return String.format(
        		"UserId=%s, AuthProtocol=%s, AuthPasswordHash=%s, PrivProtocol=%s, PrivPasswordHash=%s, Contextname=%s, Engineid=%s, SecurityLevel=%s",
        		ObjectUtils.toString(this.snmpUserId),
        		ObjectUtils.toString(this.snmpAuthProtocol),
        		EncryptUtils.encryptSHA(ObjectUtils.toString(this.snmpAuthPassword)),
        		ObjectUtils.toString(this.snmpPrivProtocol),
        		EncryptUtils.encryptSHA(ObjectUtils.toString(this.snmpPrivPassword)),
        		ObjectUtils.toString(this.snmpContextname),
        		ObjectUtils.toString(this.snmpEngineid),
        		ObjectUtils.toString(this.snmpSecurityLevel));
    }

}
