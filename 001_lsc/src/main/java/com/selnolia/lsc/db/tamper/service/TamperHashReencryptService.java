/*
 * Re-encrypts every stored HASH_VALUE from the current tamper_db_key to a new key on a background
 * daemon thread, and keeps its progress in environment variables so work can continue after an
 * interruption. tryStart and resumeIfNeeded decide under startLock whether to launch runWorker.
 * runWorker reads rows by HASH_ID in batches through processBatch and prepareReencrypt, and
 * persists its cursor after each batch. After up to MAX_CATCHUP_PASSES extra passes and a full
 * check by hasRowsStillOnOldKey, it copies the pending key into tamper_db_key and sets the status
 * to IDLE. markFailed records FAILED and leaves the pending key set.
 */
package com.selnolia.lsc.db.tamper.service;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.tamper.TamperHashRecord;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.tamper.HashValueCipher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LOG_FILE_HASH.HASH_VALUE を、環境変数 tamper_db_key_pending を新しい鍵として
 * バックグラウンドで再暗号化するサービス。
 *
 * <p>進捗は環境変数の tamper_reencrypt_* 系キーへ保存し、
 * resumeIfNeeded() で中断したカーソルから再開できる。</p>
 */
public class TamperHashReencryptService {

    private static final Logger logger = LogManager.getLogger(TamperHashReencryptService.class);
    private static final TamperHashReencryptService INSTANCE = new TamperHashReencryptService();

    private static final String ENV_TAMPER_DB_KEY = "tamper_db_key";
    private static final String ENV_PENDING = "tamper_db_key_pending";
    private static final String ENV_STATUS = "tamper_reencrypt_status";
    private static final String ENV_TOTAL = "tamper_reencrypt_total";
    private static final String ENV_DONE = "tamper_reencrypt_done";
    private static final String ENV_FAILED = "tamper_reencrypt_failed";
    private static final String ENV_LAST_HASH_ID = "tamper_reencrypt_last_hash_id";
    private static final String ENV_STARTED_AT = "tamper_reencrypt_started_at";
    private static final String ENV_UPDATED_AT = "tamper_reencrypt_updated_at";
    private static final String ENV_OWNER = "tamper_reencrypt_owner";
    private static final String ENV_MESSAGE = "tamper_reencrypt_message";

    /**
     * Number of rows read per query, used by the main scan, the catch-up passes and the final
     * check.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Bound on extra scans for rows added after the main scan; if the last allowed pass still
     * migrates rows, the run is marked failed.
     */
    private static final int MAX_CATCHUP_PASSES = 3;

    private static final int RESULT_MIGRATED = 1;
    private static final int RESULT_ALREADY_NEW = 0;
    private static final int RESULT_FAILED = -1;

    private final EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
    private final TamperHashService tamperHashService = TamperHashService.getInstance();

    /** ワーカースレッド単一化ロック */
    private final ReentrantLock workerLock = new ReentrantLock();
    /**
     * Serializes the start and resume decisions, so the status check and the thread launch happen
     * as one step.
     */
    private final Object startLock = new Object();

    /** ワーカースレッドが現在稼働中ならtrue */
    private final AtomicBoolean workerAlive = new AtomicBoolean(false);

    private TamperHashReencryptService() {}

    public static TamperHashReencryptService getInstance() {
        return INSTANCE;
    }

    /** 再暗号化中（status=RUNNING）か */
    public boolean isRunning() {
        // Reads the persisted status, not the thread state, so it can be true after a restart when
        // no worker exists; workerAlive tells these two cases apart.
        return "RUNNING".equals(readStatus());
    }

    /** 前回失敗状態か */
    public boolean isFailed() {
        return "FAILED".equals(readStatus());
    }

    /**
     * 再暗号化をバックグラウンド起動する。
     *
     * @param newKey 新しい tamper_db_key
     * @param owner  リクエスト元ユーザー
     * @return true=起動成功、false=起動拒否（既に稼働中、または前提条件不整合）
     */
    public boolean tryStart(String newKey, String owner) {
        // A blank key is refused before any state is read or written.
        if (newKey == null || newKey.isEmpty()) {
            return false;
        }
        synchronized (startLock) {
            if (isRunning()) {
                // The status says RUNNING but no thread is working, for example after a restart.
                // The stored run is resumed with its own pending key and cursor, and false is
                // still returned because the requested start did not happen.
                if (!workerAlive.get()) {
                    logger.warn("tamper reencrypt orphaned RUNNING; resume instead of new start");
                    startWorkerThread("tamper-reencrypt-resume");
                } else {
                    logger.warn("tamper reencrypt already running; reject start");
                }
                return false;
            }

            // The old key is trimmed but newKey is compared as given, so a newKey that differs
            // only by surrounding spaces is not treated as unchanged.
            String oldKey = envMgmtService.getValue(ENV_TAMPER_DB_KEY, "").trim();
            if (oldKey.isEmpty()) {
                logger.warn("tamper reencrypt start skipped: current key is empty");
                return false;
            }
            if (oldKey.equals(newKey)) {
                logger.info("tamper reencrypt start skipped: key unchanged");
                return false;
            }

            long total = tamperHashService.countAll();
            if (total < 0) {
                logger.error("tamper reencrypt start aborted: countAll failed");
                return false;
            }
            // With zero rows the key is switched at once and no thread is started. A one-row probe
            // first guards against a count of 0 that disagrees with the table.
            if (total == 0) {
                List<TamperHashRecord> probe = tamperHashService.findHashBatchAfter(0, 1);
                if (probe == null) {
                    logger.error("tamper reencrypt start aborted: empty check failed");
                    return false;
                }
                if (!probe.isEmpty()) {
                    logger.error("tamper reencrypt start aborted: countAll=0 but rows exist");
                    return false;
                }
                Map<String, String> values = new HashMap<>();
                values.put(ENV_TAMPER_DB_KEY, newKey);
                values.put(ENV_PENDING, "");
                values.put(ENV_STATUS, "IDLE");
                values.put(ENV_TOTAL, "0");
                values.put(ENV_DONE, "0");
                values.put(ENV_FAILED, "0");
                values.put(ENV_LAST_HASH_ID, "0");
                values.put(ENV_STARTED_AT, now());
                values.put(ENV_UPDATED_AT, now());
                values.put(ENV_OWNER, owner != null ? owner : "");
                values.put(ENV_MESSAGE, "");
                updateEnvVariables(values);
                logger.info("tamper reencrypt completed immediately: no rows");
                return true;
            }

            // Rows from an unfinished earlier run may already be on its pending key, so only that
            // same key may be used to start again.
            String pendingKey = envMgmtService.getValue(ENV_PENDING, "").trim();
            if (!pendingKey.isEmpty() && !pendingKey.equals(newKey)) {
                logger.warn("tamper reencrypt start rejected: unfinished run uses another pending key");
                return false;
            }

            // Every start begins at HASH_ID 0 with zeroed counters, so rows already on the new key
            // from an earlier attempt count as already new. The state must be written before the
            // thread starts, because runWorker reads the keys and cursor back from the
            // environment.
            Map<String, String> values = new HashMap<>();
            values.put(ENV_PENDING, newKey);
            values.put(ENV_STATUS, "RUNNING");
            values.put(ENV_TOTAL, String.valueOf(total));
            values.put(ENV_DONE, "0");
            values.put(ENV_FAILED, "0");
            values.put(ENV_LAST_HASH_ID, "0");
            values.put(ENV_STARTED_AT, now());
            values.put(ENV_UPDATED_AT, now());
            values.put(ENV_OWNER, owner != null ? owner : "");
            values.put(ENV_MESSAGE, "");
            updateEnvVariables(values);

            startWorkerThread("tamper-reencrypt");
            return true;
        }
    }

    /**
     * status=RUNNING のままワーカーが稼働していなければ、
     * 保存済みの進捗カーソルから再暗号化を再開する。
     */
    public void resumeIfNeeded() {
        synchronized (startLock) {
            if (!isRunning()) {
                return;
            }
            if (workerAlive.get()) {
                return;
            }
            // Without both keys the run cannot finish, so it is marked FAILED instead of resumed.
            String pending = envMgmtService.getValue(ENV_PENDING, "").trim();
            String oldKey = envMgmtService.getValue(ENV_TAMPER_DB_KEY, "").trim();
            if (pending.isEmpty() || oldKey.isEmpty()) {
                markFailed("resume aborted: pending or current key missing");
                return;
            }
            logger.info("tamper reencrypt resume: lastHashId="
                    + envMgmtService.getValue(ENV_LAST_HASH_ID, "0"));
            startWorkerThread("tamper-reencrypt-resume");
        }
    }

    private void startWorkerThread(String threadName) {
        // A daemon thread does not keep the JVM alive; an interrupted run stays RUNNING in the
        // environment for resumeIfNeeded or tryStart to pick up.
        Thread t = new Thread(this::runWorker, threadName);
        t.setDaemon(true);
        // Set before start, so a caller entering startLock right after this sees a live worker
        // even if the thread has not begun.
        workerAlive.set(true);
        t.start();
    }

    /**
     * 実処理本体。LOG_FILE_HASH をHASH_ID昇順で最後まで走査し、
     * バッチごとに旧鍵から新鍵へ再暗号化する。
     */
    private void runWorker() {
        // Only one worker body runs at a time; a second thread gives up at once instead of
        // waiting.
        if (!workerLock.tryLock()) {
            logger.warn("tamper reencrypt worker lock not acquired");
            workerAlive.set(false);
            return;
        }
        try {
            // Paired with endReencryptWrite in the finally block, so it is ended on every exit
            // path, including early returns and exceptions.
            tamperHashService.beginReencryptWrite();

            String oldKey = envMgmtService.getValue(ENV_TAMPER_DB_KEY, "").trim();
            String newKey = envMgmtService.getValue(ENV_PENDING, "").trim();
            if (oldKey.isEmpty() || newKey.isEmpty()) {
                markFailed("missing old/new key");
                return;
            }

            long total = tamperHashService.countAll();
            if (total < 0) {
                markFailed("countAll failed");
                return;
            }
            long done = parseLong(envMgmtService.getValue(ENV_DONE, "0"), 0);
            long failed = parseLong(envMgmtService.getValue(ENV_FAILED, "0"), 0);
            long lastHashId = parseLong(envMgmtService.getValue(ENV_LAST_HASH_ID, "0"), 0);
            // Progress larger than the current row count is not trusted, so the scan restarts.
            // Example: done=80, failed=0 and total now 50 reset to 0, 0 and cursor 0.
            if ((done + failed) > total) {
                logger.warn("tamper reencrypt progress inconsistent (done=" + done
                        + ", failed=" + failed + ", total=" + total + "); reset cursor");
                done = 0;
                failed = 0;
                lastHashId = 0;
            }
            persistResumeState(done, failed, lastHashId, total);

            List<TamperHashRecord> batch = tamperHashService.findHashBatchAfter(lastHashId, BATCH_SIZE);
            if (batch == null) {
                markFailed("batch select failed");
                return;
            }
            // Each batch's counts and last HASH_ID are persisted before the next select, so a
            // resume repeats at most one batch. Rows of that batch that were already updated then
            // decrypt only with the new key and count as already new, not twice as migrated.
            while (!batch.isEmpty()) {
                BatchResult result = processBatch(batch, oldKey, newKey);
                if (result.aborted) {
                    markFailed("batch update failed");
                    return;
                }
                // Already-new rows count as done; undecryptable rows go to failed, but the cursor
                // still moves past them.
                done += (result.migrated + result.alreadyNew);
                failed += result.failed;
                lastHashId = result.lastHashId;

                persistResumeState(done, failed, lastHashId, total);

                batch = tamperHashService.findHashBatchAfter(lastHashId, BATCH_SIZE);
                if (batch == null) {
                    markFailed("batch select failed");
                    return;
                }
            }

            // lastHashId以降に追加されたレコードを、最大MAX_CATCHUP_PASSES回の追加パスで確認
            int lastCatchupMigrated = 0;
            // Each pass starts from the previous cursor, so it sees only rows with a higher
            // HASH_ID than any row already scanned, and only migrated rows are added to done.
            // Example: pass 1 migrates 5 newly inserted rows, pass 2 migrates 0 and the loop
            // stops; if all three passes migrate rows, the run fails below.
            for (int pass = 0; pass < MAX_CATCHUP_PASSES; pass++) {
                int migrated = 0;
                long cursor = lastHashId;
                List<TamperHashRecord> catchupBatch = tamperHashService.findHashBatchAfter(cursor, BATCH_SIZE);
                if (catchupBatch == null) {
                    markFailed("batch select failed on catch-up");
                    return;
                }
                while (!catchupBatch.isEmpty()) {
                    BatchResult result = processBatch(catchupBatch, oldKey, newKey);
                    if (result.aborted) {
                        markFailed("batch update failed on catch-up");
                        return;
                    }
                    cursor = result.lastHashId;
                    if (result.migrated > 0) {
                        migrated += result.migrated;
                        done += result.migrated;
                    }
                    catchupBatch = tamperHashService.findHashBatchAfter(cursor, BATCH_SIZE);
                    if (catchupBatch == null) {
                        markFailed("batch select failed on catch-up");
                        return;
                    }
                }
                lastHashId = cursor;
                lastCatchupMigrated = migrated;

                persistResumeState(done, failed, lastHashId, total);
                // A pass that migrated nothing means no old-key rows appeared after the cursor, so
                // no further pass runs.
                if (migrated == 0) {
                    break;
                }
                logger.info("tamper reencrypt catch-up pass=" + (pass + 1) + ", migrated=" + migrated);
            }

            if (lastCatchupMigrated > 0) {
                markFailed("catch-up limit reached with remaining old-key rows");
                return;
            }
            // Undecryptable rows from the main scan block the key switch, because neither key
            // could read them.
            if (failed > 0) {
                markFailed("reencrypt incomplete: failed=" + failed);
                return;
            }
            // Full rescan from HASH_ID 0, independent of the cursor, so rows rewritten below the
            // cursor during the run are also checked.
            if (hasRowsStillOnOldKey(oldKey, newKey)) {
                markFailed("old-key rows remain after migration");
                return;
            }

            // done can exceed total when rows were added during the run; it is capped so the
            // stored progress does not pass 100 percent.
            if (done > total) {
                done = total;
            }
            // The new key, the cleared pending key and the IDLE status go in one update, which is
            // the write that completes the migration.
            Map<String, String> values = new HashMap<>();
            values.put(ENV_TAMPER_DB_KEY, newKey);
            values.put(ENV_PENDING, "");
            values.put(ENV_STATUS, "IDLE");
            values.put(ENV_TOTAL, String.valueOf(total));
            values.put(ENV_DONE, String.valueOf(done));
            values.put(ENV_FAILED, String.valueOf(failed));
            values.put(ENV_LAST_HASH_ID, String.valueOf(lastHashId));
            values.put(ENV_UPDATED_AT, now());
            values.put(ENV_MESSAGE, "");
            updateEnvVariables(values);

            logger.info("tamper reencrypt completed: done=" + done + ", failed=" + failed
                    + ", total=" + total);
        } catch (Exception e) {
            logger.error("tamper reencrypt worker failed", e);
            // An unexpected exception marks the run FAILED; the pending key stays set, so only
            // that same key can start again.
            markFailed(e.getMessage() != null ? e.getMessage() : "worker error");
        } finally {
            tamperHashService.endReencryptWrite();
            workerAlive.set(false);
            workerLock.unlock();
        }
    }

    /**
     * 最終再チェック: LOG_FILE_HASH 全件を走査し、新鍵で復号できない
     * レコードが1件でも残っていたら失敗とする。
     *
     * @return true: 旧鍵の暗号文が残存している、または新鍵復号不可（=失敗）
     *         false: 全行が新鍵で復号可能（=完了）
     */
    private boolean hasRowsStillOnOldKey(String oldKey, String newKey) {
        // Returns true at the first row the new key cannot decrypt, whether or not the old key
        // can. It also returns true when a select fails, so any doubt blocks the key switch.
        long cursor = 0;
        List<TamperHashRecord> batch = tamperHashService.findHashBatchAfter(cursor, BATCH_SIZE);
        if (batch == null) {
            logger.error("tamper reencrypt final old-key check failed");
            return true;
        }
        while (!batch.isEmpty()) {
            for (TamperHashRecord rec : batch) {
                cursor = rec.getHashId();
                String stored = rec.getHashValue();
                // An empty stored value cannot be verified under either key, so it counts as not
                // migrated.
                if (stored == null || stored.isEmpty()) {
                    return true;
                }
                try {
                    HashValueCipher.decrypt(stored, newKey);
                    continue;
                } catch (Exception e) {
                    try {
                        HashValueCipher.decrypt(stored, oldKey);
                        return true;
                    } catch (Exception ignore) {
                        return true;
                    }
                }
            }
            batch = tamperHashService.findHashBatchAfter(cursor, BATCH_SIZE);
            if (batch == null) {
                logger.error("tamper reencrypt final old-key check failed");
                return true;
            }
        }
        return false;
    }

    /**
     * 1バッチ分を処理。各レコードを旧鍵で復号→新鍵で再暗号化し、まとめて更新する。
     * すでに新鍵で暗号化済みのレコードは失敗にしない。
     */
    private BatchResult processBatch(List<TamperHashRecord> batch, String oldKey, String newKey) {
        BatchResult result = new BatchResult();
        List<TamperHashRecord> updates = new ArrayList<>();

        for (TamperHashRecord rec : batch) {
            // The cursor advances for every row, failed ones included, so an undecryptable row is
            // skipped rather than read again by the next select.
            result.lastHashId = rec.getHashId();
            PreparedRecord prepared = prepareReencrypt(rec, oldKey, newKey);
            if (prepared.status == RESULT_FAILED) {
                result.failed++;
                continue;
            }
            if (prepared.status == RESULT_ALREADY_NEW) {
                result.alreadyNew++;
                continue;
            }

            // Only hashId and the new ciphertext are set, because the batch update writes
            // HASH_VALUE alone.
            TamperHashRecord upd = new TamperHashRecord();
            upd.setHashId(rec.getHashId());
            upd.setHashValue(prepared.encryptedValue);
            updates.add(upd);
            result.migrated++;
        }

        if (!updates.isEmpty()) {
            int updated = tamperHashService.updateHashValueBatch(updates);
            // A negative count means the batch update failed. Every prepared row then moves from
            // migrated to failed and the run aborts. Example: 100 rows with 3 undecryptable and 10
            // already new give 87 updates; on failure the result is migrated=0 and failed=90.
            if (updated < 0) {
                result.aborted = true;
                result.migrated = 0;
                result.failed += updates.size();
            }
        }
        return result;
    }

    private PreparedRecord prepareReencrypt(TamperHashRecord rec, String oldKey, String newKey) {
        PreparedRecord prepared = new PreparedRecord();
        String stored = rec.getHashValue();
        if (stored == null || stored.isEmpty()) {
            prepared.status = RESULT_FAILED;
            return prepared;
        }

        // The old key is tried first and the new key only after that fails; this is how rows from
        // a repeated batch or an earlier attempt are recognised.
        try {
            String plain = HashValueCipher.decrypt(stored, oldKey);
            prepared.encryptedValue = HashValueCipher.encrypt(plain, newKey);
            prepared.status = RESULT_MIGRATED;
            return prepared;
        } catch (Exception oldDecryptFail) {
            // 旧鍵で復号できない場合は、新鍵で暗号化済みかを確認する
            try {
                HashValueCipher.decrypt(stored, newKey);
                // 新鍵で暗号化済み（再暗号化対象外）：再生成不要、進捗カーソルだけ前進させる
                prepared.status = RESULT_ALREADY_NEW;
                return prepared;
            } catch (Exception newDecryptFail) {
                // 旧鍵でも新鍵でも復号失敗
                logger.warn("tamper reencrypt skip undecryptable: hashId={}", rec.getHashId(), newDecryptFail);
                prepared.status = RESULT_FAILED;
                return prepared;
            }
        }
    }

    /**
     * done is capped at total only when total is positive; lastHashId is the resume cursor that
     * runWorker reads back.
     */
    private void persistResumeState(long done, long failed, long lastHashId, long total) {
        Map<String, String> values = new HashMap<>();
        long safeDone = done;
        if (total > 0 && safeDone > total) {
            safeDone = total;
        }
        values.put(ENV_DONE, String.valueOf(safeDone));
        values.put(ENV_FAILED, String.valueOf(failed));
        values.put(ENV_LAST_HASH_ID, String.valueOf(lastHashId));
        values.put(ENV_TOTAL, String.valueOf(total));
        values.put(ENV_UPDATED_AT, now());
        updateEnvVariables(values);
    }

    /**
     * Only status, time and message change. The pending key and cursor stay, so tryStart can start
     * again with the same key, while resumeIfNeeded ignores the run because the status is no
     * longer RUNNING.
     */
    private void markFailed(String message) {
        Map<String, String> values = new HashMap<>();
        values.put(ENV_STATUS, "FAILED");
        values.put(ENV_UPDATED_AT, now());
        values.put(ENV_MESSAGE, message != null ? message : "");
        updateEnvVariables(values);
        logger.error("tamper reencrypt failed: " + message);
    }

    /**
     * Every write, including each per-batch progress update, is followed by SyncManager.startSync.
     */
    private void updateEnvVariables(Map<String, String> values) {
        envMgmtService.updateVariables(values);
        SyncManager.startSync();
    }

    private String readStatus() {
        String status = envMgmtService.getValue(ENV_STATUS, "IDLE").trim();
        if (status.isEmpty()) {
            return "IDLE";
        }
        return status;
    }

    private static String now() {
        return DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Blank or malformed values give the default. Example: " 42 " gives 42, while "   " passes the
     * empty check, trims to empty, fails to parse and gives the default.
     */
    private static long parseLong(String value, long defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static final class PreparedRecord {
        /**
         * Defaults to RESULT_FAILED, so a row counts as migrated or already new only when
         * prepareReencrypt sets that status.
         */
        private int status = RESULT_FAILED;
        private String encryptedValue;
    }

    /**
     * Counts for one batch; lastHashId is the HASH_ID of the batch's last row whatever its
     * outcome, and aborted is set only when the batch update failed.
     */
    private static final class BatchResult {
        private int migrated;
        private int alreadyNew;
        private int failed;
        private long lastHashId;
        private boolean aborted;
    }
}
