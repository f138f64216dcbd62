/*
 * Named int codes for the CHECK_STATUS column, UNCHECKED (0) through ERROR (4); the private
 * constructor blocks instances.
 */
package com.selnolia.lsc.db.tamper;

/**
 * LOG_FILE_HASH.CHECK_STATUS のドメイン値一覧
 */
public final class TamperHashStatus {

    private TamperHashStatus() {}

    public static final int UNCHECKED = 0;
    public static final int OK = 1;
    public static final int TAMPERED = 2;
    public static final int MISSING = 3;
    public static final int ERROR = 4;
}
