/*
 * Mutable holder for one LOG_FILE_HASH row, with a private field, a getter and a setter for each
 * column, plus a boolean flag for a failed decryption of the stored hash. The setters store values
 * as given and do no checks. Fields that are never set keep Java defaults: null for strings, 0 for
 * numbers and false for the flag. The re-encryption service builds partial instances that hold
 * only hashId and hashValue, and passes them to a batch update.
 */
package com.selnolia.lsc.db.tamper;

/**
 * 改ざん検知DB: LOG_FILE_HASH テーブルの1レコード（改ざん検知対象）
 */
public class TamperHashRecord {

    /**
     * HASH_ID: ハッシュレコードID
     */
    private long hashId;

    /**
     * FILE_PATH: ログファイルパス
     */
    private String filePath;

    /**
     * FILE_NAME: ログファイル名
     */
    private String fileName;

    /**
     * COLLECT_TYPE: 収集種別
     */
    private String collectType;

    /**
     * DEVICE_ID: 機器ID
     */
    private int deviceId;

    /**
     * HASH_TARGET: 対象
     */
    private String hashTarget;

    /**
     * HASH_ALGORITHM: ハッシュアルゴリズム
     */
    private String hashAlgorithm;

    /**
     * HASH_VALUE: 基準ハッシュ値（暗号化済み）
     */
    private String hashValue;

    /**
     * ハッシュ値の復号化に失敗したかどうか（復号失敗時にtrue）
     */
    private boolean hashValueDecryptFailed;

    /**
     * CURRENT_HASH_VALUE: 現在のハッシュ値
     */
    private String currentHashValue;

    /**
     * FILE_SIZE: ログファイルサイズ
     */
    private long fileSize;

    /**
     * CHECK_STATUS: 最後の状態 (0:UNCHECKED, 1:OK, 2:TAMPERED, 3:MISSING, 4:ERROR)
     */
    private int checkStatus;

    /**
     * REGISTERED_DATE: 監視対象登録日時
     */
    private String registeredDate;

    /**
     * LAST_CHECK_DATE: 最終チェック日時
     */
    private String lastCheckDate;

    /**
     * HASH_ID also serves as the ascending cursor that the re-encryption service stores as its
     * resume point.
     */
    public long getHashId() {
        return hashId;
    }

    public void setHashId(long hashId) {
        this.hashId = hashId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCollectType() {
        return collectType;
    }

    public void setCollectType(String collectType) {
        this.collectType = collectType;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getHashTarget() {
        return hashTarget;
    }

    public void setHashTarget(String hashTarget) {
        this.hashTarget = hashTarget;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getHashValue() {
        return hashValue;
    }

    /**
     * No encryption happens here, so callers must pass text that is already encrypted, as the
     * re-encryption service does.
     */
    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }

    /**
     * Defaults to false, so a record whose flag is never set reads as not having failed
     * decryption.
     */
    public boolean isHashValueDecryptFailed() {
        return hashValueDecryptFailed;
    }

    public void setHashValueDecryptFailed(boolean hashValueDecryptFailed) {
        this.hashValueDecryptFailed = hashValueDecryptFailed;
    }

    public String getCurrentHashValue() {
        return currentHashValue;
    }

    public void setCurrentHashValue(String currentHashValue) {
        this.currentHashValue = currentHashValue;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Held as a long, so sizes beyond the int range fit; it is 0 when never set.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    /**
     * Any int is accepted; the expected values are the TamperHashStatus constants 0 through 4.
     */
    public void setCheckStatus(int checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getRegisteredDate() {
        return registeredDate;
    }

    public void setRegisteredDate(String registeredDate) {
        this.registeredDate = registeredDate;
    }

    /**
     * Dates are kept as strings, so comparisons such as the mapper's checkedBefore filter depend
     * on the text format callers use.
     */
    public String getLastCheckDate() {
        return lastCheckDate;
    }

    public void setLastCheckDate(String lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
    }
}
