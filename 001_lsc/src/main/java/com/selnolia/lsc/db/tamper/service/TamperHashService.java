/*
 * Keeps a SQLite database of encrypted log-file hashes for tamper checks, reached through one
 * lazily built MyBatis client shared across the JVM. Each data operation gets its session from
 * openSession, which creates the database directory and client and then, until it succeeds once,
 * sets incremental auto-vacuum, runs the table script from the deployed web application and
 * switches to WAL journaling. Registration runs only when the feature flag is 1 and a key is set,
 * and hash values are encrypted with that key before insert and decrypted after the target query.
 * Maintenance after log rotation deletes rows whose files are gone and reclaims free pages. Most
 * failures are logged and returned as 0, -1, null or false rather than thrown.
 */
package com.selnolia.lsc.db.tamper.service;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.db.tamper.TamperHashRecord;
import com.selnolia.lsc.db.tamper.mapper.TamperHashMapper;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.encrypt.EncryptUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;
import com.selnolia.lsc.utils.tamper.DeviceDirUtil;
import com.selnolia.lsc.utils.tamper.HashValueCipher;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 改ざんハッシュ DB (tamper.db) のサービス。
 *
 * <p>MyBatis ({@link SqlMapClient}) 経由で tamper.db に接続し、SqlSession で登録・検索・更新・削除を行う。</p>
 *
 * <p>{@code hash_tampering_enabled=1} のときだけ処理を動作させる。</p>
 */
public class TamperHashService {
    private static final Logger logger = LogManager.getLogger(TamperHashService.class);
    /**
     * Only instance, since the constructor is private; the SQL client and schema flag are static,
     * so they are shared by every caller anyway.
     */
    private static final TamperHashService INSTANCE = new TamperHashService();

    /** 圧縮ログ (.gz)。 */
    private static final String TARGET_GZ = "gz";
    /** 暗号ログ (.enc)。 */
    private static final String TARGET_ENC = "enc";

    /** tamper_db_key (hash_value 暗号鍵) */
    private static final String ENV_TAMPER_DB_KEY = "tamper_db_key";

    /**
     * Fixed when the class loads, so a later change to the home directory does not move the
     * database.
     */
    private static final String DB_PATH =
            ApplicationConfigUtil.getHomeDirectory() + "/etc/db/tamper.db";
    private static final String JDBC_URL = "jdbc:sqlite:/" + DB_PATH;

    /**
     * MyBatis configuration on the classpath; the database location reaches it through the
     * jdbc.url property set in ensureSqlMapClient.
     */
    private static final String MYBATIS_RESOURCE =
            "com/selnolia/lsc/db/tamper/sqlmap/config.xml";
    /** tamper.db 初期テーブル DDL テンプレート (WebContent 配備先)。 */
    private static final String SQL_TEMPLATE = "/WEB-INF/config/tamper.sql";

    /** updateStatusBatch のバッチ更新分割幅。 */
    private static final int UPDATE_STATUS_BATCH_CHUNK = 1000;

    /** 孤立レコード候補の検索上限。 */
    private static final int ORPHAN_SCAN_LIMIT = 1000;

    /** ログローテート後の freelist ページ再利用。 */
    private static final String PRAGMA_INCREMENTAL_VACUUM =
            "PRAGMA incremental_vacuum(" + ORPHAN_SCAN_LIMIT + ")";

    /** tamper.db 用 SqlMapClient (JVM 内 1 インスタンス)。 */
    private static volatile SqlMapClient s_sqlMapClient = null;

    /** スキーマ初期化済みフラグ (JVM 内 1 回のみ実行)。 */
    private static volatile boolean schemaReady = false;

    /**
     * Source of both the feature flag and the hash key; neither is kept in a field, so each check
     * reads the current setting.
     */
    private final EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();

    private TamperHashService() {
    }

    public static TamperHashService getInstance() {
        return INSTANCE;
    }

    /**
     * SQLite creates a missing database file but not its parent folders, so those are made first;
     * a mkdirs failure is only logged and shows up later when a connection is opened.
     */
    private void ensureDbDirectory() {
        File dbFile = new File(DB_PATH);
        File dir = dbFile.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                logger.warn("cannot create tamper db directory: " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Double-checked locking on the class object: the volatile field makes the fast path see a
     * fully built client. ensureSchema calls this while holding the same lock, which works because
     * Java monitors are reentrant.
     */
    private void ensureSqlMapClient() {
        if (s_sqlMapClient != null) {
            return;
        }
        synchronized (TamperHashService.class) {
            if (s_sqlMapClient != null) {
                return;
            }
            ensureDbDirectory();
            Properties properties = new Properties();
            properties.put("jdbc.url", JDBC_URL);
            s_sqlMapClient = new SqlMapClient(MYBATIS_RESOURCE, properties);
        }
    }

    /**
     * schemaReady is set only after the table script has run, so a missing servlet context, a
     * missing template or an exception leaves it false and the next openSession tries again.
     * openSession still hands out a session in that case.
     */
    private void ensureSchema() {
        if (schemaReady) {
            return;
        }
        synchronized (TamperHashService.class) {
            if (schemaReady) {
                return;
            }
            ensureSqlMapClient();
            if (s_sqlMapClient == null || s_sqlMapClient.getSessionFactory() == null) {
                logger.error("tamper SqlMapClient is not available");
                return;
            }
            try (SqlSession session = s_sqlMapClient.getSqlSession(true)) {
                Connection conn = session.getConnection();
                // In SQLite, auto_vacuum only changes an existing file if it is set before tables
                // are created, which is why it runs ahead of initTables; reclaimFreePages depends
                // on this INCREMENTAL mode.
                executePragma(conn, "PRAGMA auto_vacuum=INCREMENTAL");
                if (initTables(conn)) {
                    executePragma(conn, "PRAGMA journal_mode=WAL");
                    schemaReady = true;
                }
            } catch (Exception e) {
                logger.error("tamper schema init failed", e);
            }
        }
    }

    /**
     * tamper.db 初期テーブルを WebContent の SQL テンプレートから実行する。
     * テンプレート未配備のときはスキップする。
     */
    private boolean initTables(Connection conn) {
        // Returns false in three skip cases, without creating tables: no servlet context yet, no
        // real path for the web root, or no template file there.
        ServletContext ctx = ApplicationUtil.getServletContext();
        if (ctx == null) {
            logger.warn("ServletContext is null; skip tamper schema init: " + SQL_TEMPLATE);
            return false;
        }
        String repoPath = ctx.getRealPath("/");
        if (repoPath == null) {
            logger.warn("getRealPath returned null; skip tamper schema init: " + SQL_TEMPLATE);
            return false;
        }
        String sqlFile = repoPath + SQL_TEMPLATE;
        if (!new File(sqlFile).isFile()) {
            logger.error("tamper schema SQL not found: " + sqlFile);
            return false;
        }
        // Returns true once the script runner returns; an exception from it goes to the catch in
        // ensureSchema and leaves the schema flag false.
        SqlScriptRunner.runSqlFile(conn, sqlFile);
        return true;
    }

    /**
     * Builds the client, then the schema, and then checks the client again. Sessions opened with
     * autoCommit false change nothing until the caller commits, and every caller closes the
     * session with try-with-resources.
     */
    private SqlSession openSession(boolean autoCommit) throws Exception {
        ensureSqlMapClient();
        ensureSchema();
        if (s_sqlMapClient == null || s_sqlMapClient.getSessionFactory() == null) {
            throw new IllegalStateException("tamper SqlMapClient is not available");
        }
        return s_sqlMapClient.getSqlSession(autoCommit);
    }

    /**
     * 暗号ログ再暗号化の書き込み開始時に synchronous を NORMAL へ落とす。
     */
    public void beginReencryptWrite() {
        // A failure is only logged, so the re-encryption write goes on under whatever synchronous
        // setting was in force.
        try (SqlSession session = openSession(true)) {
            executePragma(session.getConnection(), "PRAGMA synchronous=NORMAL");
        } catch (Exception e) {
            logger.warn("tamper hash set synchronous=NORMAL failed", e);
        }
    }

    /**
     * 暗号ログ再暗号化の書き込み終了時に synchronous を FULL へ戻す。
     */
    public void endReencryptWrite() {
        try (SqlSession session = openSession(true)) {
            executePragma(session.getConnection(), "PRAGMA synchronous=FULL");
        } catch (Exception e) {
            logger.warn("tamper hash restore synchronous=FULL failed", e);
        }
    }

    /**
     * Closes only the statement; the connection belongs to the session that supplied it.
     */
    private static void executePragma(Connection conn, String pragma) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(pragma);
        }
    }

    /**
     * ログローテート直後に呼ばれるメンテナンス。
     * 孤立レコードを 1,000 件まで一括削除し、freelist ページを
     * {@link #PRAGMA_INCREMENTAL_VACUUM} で再利用可能にする。
     */
    public void maintainAfterLogRotation() {
        // Checking the file first stops maintenance from creating an empty database, which
        // openSession would do through directory creation and SQLite's own file creation.
        if (!new File(DB_PATH).isFile()) {
            return;
        }
        // Deletion runs before the vacuum, so pages freed by the delete can be reclaimed in the
        // same pass.
        int deleted = deleteOrphanRecords();
        if (deleted > 0) {
            logger.info("tamper hash orphan records deleted: count={}", deleted);
        }
        reclaimFreePages();
    }

    /**
     * file_path がファイルシステムに存在しないレコードを 1,000 件まで削除する。
     */
    private int deleteOrphanRecords() {
        // Candidates are read in one auto-commit session and checked against the disk after it
        // closes, so no connection is held during file checks. A second, non-auto-commit session
        // then deletes them. At most 1000 candidates are read per call, so a large backlog is
        // cleared over several rotations.
        List<TamperHashRecord> candidates;
        try (SqlSession session = openSession(true)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            List<TamperHashRecord> rows = mapper.selectOrphanCandidates(ORPHAN_SCAN_LIMIT);
            candidates = rows != null ? new ArrayList<TamperHashRecord>(rows) : new ArrayList<TamperHashRecord>();
        } catch (Exception e) {
            logger.warn("tamper hash orphan candidate query failed", e);
            return 0;
        }

        List<Long> orphanIds = new ArrayList<Long>();
        for (TamperHashRecord candidate : candidates) {
            String filePath = candidate.getFilePath();
            // Rows without a path can't be checked against the disk and are never deleted here.
            if (filePath == null || filePath.isEmpty()) {
                continue;
            }
            // isFile is false for directories too, so a path that now names a directory counts as
            // orphaned.
            if (!new File(filePath).isFile()) {
                orphanIds.add(Long.valueOf(candidate.getHashId()));
            }
        }
        if (orphanIds.isEmpty()) {
            return 0;
        }

        // All collected ids are deleted under one commit; on failure nothing is committed and the
        // method reports 0.
        try (SqlSession session = openSession(false)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            int deleted = mapper.deleteOrphans(orphanIds);
            session.commit();
            return deleted;
        } catch (Exception e) {
            logger.warn("tamper hash orphan delete failed: count=" + orphanIds.size(), e);
            return 0;
        }
    }

    /**
     * {@code PRAGMA incremental_vacuum} で freelist ページを 1,000 ページまで再利用する。
     */
    private void reclaimFreePages() {
        // The vacuum runs only when freelist_count is above zero. Each call frees at most 1000
        // pages, a figure taken from ORPHAN_SCAN_LIMIT, so a freelist of 2500 drops to 1500 and
        // the rest waits for a later rotation.
        try (SqlSession session = openSession(true)) {
            Connection conn = session.getConnection();
            long freelistBefore = queryFreelistCount(conn);
            if (freelistBefore <= 0) {
                return;
            }
            logger.info("tamper incremental vacuum start: freelist={}", freelistBefore);
            executePragma(conn, PRAGMA_INCREMENTAL_VACUUM);
            long freelistAfter = queryFreelistCount(conn);
            logger.info("tamper incremental vacuum completed: freelist={}", freelistAfter);
        } catch (Exception e) {
            logger.warn("tamper incremental vacuum failed", e);
        }
    }

    private static long queryFreelistCount(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("PRAGMA freelist_count")) {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        }
    }

    /** 改ざん検知機能が有効かどうか (hash_tampering_enabled=1)。 */
    public boolean isEnabled() {
        // Only the exact value 1 enables the feature; a missing setting defaults to 0.
        return envMgmtService.getInteger("hash_tampering_enabled", 0) == 1;
    }

    /** 改ざん hash 暗号鍵が設定済みか。 */
    public boolean isDbKeyConfigured() {
        // A key that is only whitespace counts as unset, which matches the trim in
        // resolveTamperDbKey.
        return !envMgmtService.getValue(ENV_TAMPER_DB_KEY, "").trim().isEmpty();
    }

    /**
     * 改ざん検知 DB への登録 (register) が実行可能か。
     * 機能 ON かつ tamper_db_key 設定済みの場合のみ true。
     */
    public boolean isOperational() {
        // Both registerIfEnabled overloads check this; register itself does not.
        return isEnabled() && isDbKeyConfigured();
    }

    /** 機能無効時はハッシュ計算せず {@code DB 登録しない}。 */
    public void registerIfEnabled(File file, String hashTarget) {
        // Checks run from cheapest to costliest, so nothing is hashed when the feature is off, the
        // file is missing, or the file is not under a numeric device directory.
        if (!isOperational()) {
            return;
        }
        if (file == null || !file.exists()) {
            return;
        }
        if (!DeviceDirUtil.hasNumericDeviceDir(file)) {
            logger.info("tamper hash register skipped: not a device channel log: " + file.getAbsolutePath());
            return;
        }
        try {
            // Hashing and insert sit inside the try, so a hashing or key error is logged here and
            // does not reach the caller.
            String hashValue = EncryptUtil.hashFile(file);
            register(file, hashTarget, hashValue, file.length());
        } catch (Exception e) {
            logger.warn("tamper hash register failed: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * 算出済みの hash_value を使って DB 登録する。
     */
    public void registerIfEnabled(File file, String hashTarget, String hashValue) {
        // Same guards as the hashing overload, but the caller supplies the plain hash and register
        // is called outside a try.
        if (!isOperational()) {
            return;
        }
        if (file == null || !file.exists()) {
            return;
        }
        if (!DeviceDirUtil.hasNumericDeviceDir(file)) {
            logger.info("tamper hash register skipped: not a device channel log: " + file.getAbsolutePath());
            return;
        }
        register(file, hashTarget, hashValue, file.length());
    }

    /**
     * Public and not guarded by isOperational. Encryption runs before the session opens and
     * outside the try, so an empty key is thrown to the caller as IllegalStateException, while
     * insert failures are only logged.
     */
    public void register(File file, String hashTarget, String hashValue, long fileSize) {
        // The fixed-width year-first format sorts lexically in time order.
        String now = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");

        TamperHashRecord rec = new TamperHashRecord();
        rec.setFilePath(file.getAbsolutePath());
        rec.setFileName(file.getName());
        rec.setCollectType(DeviceDirUtil.getCollectType(file));
        rec.setDeviceId(DeviceDirUtil.getDeviceId(file));
        rec.setHashTarget(hashTarget);
        // Stored as a constant; the value is not worked out from hashValue.
        rec.setHashAlgorithm("SHA-256");
        rec.setHashValue(encryptHashValueForStorage(hashValue));
        rec.setFileSize(fileSize);
        rec.setCheckStatus(0);
        rec.setRegisteredDate(now);

        try (SqlSession session = openSession(false)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            mapper.insertLogFileHash(rec);
            session.commit();
            logger.info("tamper hash registered: path=" + file.getAbsolutePath() +
                    ", hashTarget=" + hashTarget +
                    ", fileSize=" + fileSize +
                    ", registeredDate=" + now);
        } catch (Exception e) {
            logger.warn("tamper hash insert failed: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * 検査対象レコードを取得し、hash_value を復号して返す (エラー時は null)。
     */
    public List<TamperHashRecord> findTargets(int limit, String checkedBefore) {
        // Rows are decrypted after the session closes. A null result means the query failed, while
        // an empty list means there were no targets. A row that fails to decrypt is still
        // returned, with a null hash and its failure flag set, so callers must check that flag
        // before comparing.
        List<TamperHashRecord> result;
        try (SqlSession session = openSession(true)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            List<TamperHashRecord> rows = mapper.selectTargets(checkedBefore, limit);
            result = rows != null ? new ArrayList<TamperHashRecord>(rows)
                    : new ArrayList<TamperHashRecord>();
        } catch (Exception e) {
            logger.error("tamper hash findTargets failed", e);
            return null;
        }
        for (TamperHashRecord rec : result) {
            try {
                rec.setHashValue(decryptHashValueFromStorage(rec.getHashValue()));
            } catch (Exception e) {
                logger.warn("hash_value decrypt failed: hashId=" + rec.getHashId()
                        + ", path=" + rec.getFilePath(), e);
                rec.setHashValueDecryptFailed(true);
                rec.setHashValue(null);
            }
        }
        return result;
    }

    /**
     * Sends the list in slices of 1000: for 2500 records the slices are 0 to 1000, 1000 to 2000
     * and 2000 to 2500. All slices share one transaction and one commit, so any failure discards
     * every slice and returns -1. Slices are views of the caller's list, which must not change
     * during the call.
     */
    public int updateStatusBatch(List<TamperHashRecord> list) {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        try (SqlSession session = openSession(false)) {
            int totalUpdated = 0;
            for (int from = 0; from < list.size(); from += UPDATE_STATUS_BATCH_CHUNK) {
                int to = Math.min(from + UPDATE_STATUS_BATCH_CHUNK, list.size());
                List<TamperHashRecord> chunk = list.subList(from, to);
                TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
                totalUpdated += mapper.updateStatusBatch(chunk);
            }
            session.commit();
            return totalUpdated;
        } catch (Exception e) {
            logger.error("tamper hash updateStatusBatch failed: size=" + list.size(), e);
            return -1;
        }
    }

    /**
     * 全件数を返す (エラー時は -1)。
     */
    public long countAll() {
        // Returns -1 on error, so it can be told apart from an empty table.
        try (SqlSession session = openSession(true)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            return mapper.countAll();
        } catch (Exception e) {
            logger.error("tamper hash countAll failed", e);
            return -1L;
        }
    }

    /**
     * lastHashId より後の次のバッチを取得する。
     */
    public List<TamperHashRecord> findHashBatchAfter(long lastHashId, int limit) {
        // Keyset paging: the caller passes the highest hashId from the previous batch. Unlike
        // findTargets, hash values come back as stored and are not decrypted. An empty list means
        // there are no more rows, and null means an error.
        try (SqlSession session = openSession(true)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            List<TamperHashRecord> rows = mapper.selectHashBatchAfter(lastHashId, limit);
            return rows != null ? rows : new ArrayList<TamperHashRecord>();
        } catch (Exception e) {
            logger.error("tamper hash findHashBatchAfter failed", e);
            return null;
        }
    }

    /**
     * Writes hashValue exactly as given, with no encryption here, so the caller supplies the
     * stored form. Returns false both when no row matched and on error.
     */
    public boolean updateHashValue(long hashId, String hashValue) {
        try (SqlSession session = openSession(false)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            int updated = mapper.updateHashValue(hashId, hashValue);
            session.commit();
            return updated > 0;
        } catch (Exception e) {
            logger.error("tamper hash updateHashValue failed: hashId=" + hashId, e);
            return false;
        }
    }

    /**
     * (hashId, hashValue) を一括 UPDATE する。
     */
    public int updateHashValueBatch(List<TamperHashRecord> list) {
        // The whole list goes to one mapper call and one commit, with no slicing as in
        // updateStatusBatch; -1 means the update failed and nothing was committed.
        if (list == null || list.isEmpty()) {
            return 0;
        }
        try (SqlSession session = openSession(false)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            int updated = mapper.updateHashValueBatch(list);
            session.commit();
            return updated;
        } catch (Exception e) {
            logger.error("tamper hash updateHashValueBatch failed: size=" + list.size(), e);
            return -1;
        }
    }

    /** 指定パスのレコードを削除する。 */
    public void deleteByPath(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        // Like maintenance, this skips a missing database so a delete cannot create one.
        if (!new File(DB_PATH).isFile()) {
            return;
        }
        try (SqlSession session = openSession(false)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            mapper.deleteByPath(filePath);
            session.commit();
        } catch (Exception e) {
            logger.warn("tamper hash delete failed: " + filePath, e);
        }
    }

    /**
     * ログディレクトリ配下の全レコードを先頭一致で削除する。
     *
     * @param dirPath ログディレクトリのパス (末尾セパレータは除去される)
     * @return 削除件数
     */
    public int deleteByPathPrefix(String dirPath) {
        if (dirPath == null || dirPath.isEmpty()) {
            return 0;
        }
        if (!new File(DB_PATH).isFile()) {
            return 0;
        }
        // Trailing separators of either kind are removed, so "/logs/7//" becomes "/logs/7". A path
        // made only of separators ends up empty and deletes nothing, which keeps "/" from matching
        // every row.
        String normalized = dirPath;
        while (normalized.endsWith("/") || normalized.endsWith("\\")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.isEmpty()) {
            return 0;
        }
        String sep = File.separator;
        // Adding the separator before the wildcard keeps "/logs/1" from matching "/logs/10/...";
        // for "/logs/dev_1" the pattern becomes "/logs/dev\_1/%". The bare directory is passed to
        // the mapper as well.
        String likePrefix = escapeLike(normalized + sep) + "%";
        try (SqlSession session = openSession(false)) {
            TamperHashMapper mapper = session.getMapper(TamperHashMapper.class);
            int deleted = mapper.deleteByPathPrefix(normalized, likePrefix);
            session.commit();
            if (deleted > 0) {
                logger.info("tamper hash deleted by prefix: dir=" + normalized + ", count=" + deleted);
            }
            return deleted;
        } catch (Exception e) {
            logger.warn("tamper hash deleteByPathPrefix failed: " + dirPath, e);
            return 0;
        }
    }

    /**
     * Backslashes are escaped first, so the backslashes added for % and _ are not doubled; "a_b%"
     * becomes "a\_b\%". The pattern then matches these characters literally when backslash is the
     * escape character.
     */
    private static String escapeLike(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Value the caller passes as hashTarget when the file is a compressed log.
     */
    public static String targetGz() {
        return TARGET_GZ;
    }

    /**
     * Value the caller passes as hashTarget when the file is an encrypted log.
     */
    public static String targetEnc() {
        return TARGET_ENC;
    }

    /**
     * Read fresh on every call, so a changed key is used for the next encryption or decryption.
     */
    private String resolveTamperDbKey() {
        return envMgmtService.getValue(ENV_TAMPER_DB_KEY, "").trim();
    }

    /**
     * Refuses to store a hash without a key; register lets this exception reach its caller.
     */
    private String encryptHashValueForStorage(String plainHash) {
        String key = resolveTamperDbKey();
        if (key.isEmpty()) {
            throw new IllegalStateException("tamper_db_key is not configured");
        }
        return HashValueCipher.encrypt(plainHash, key);
    }

    /**
     * findTargets catches this exception, and any decryption error, for each row and marks that
     * row as failed.
     */
    private String decryptHashValueFromStorage(String storedHash) {
        String key = resolveTamperDbKey();
        if (key.isEmpty()) {
            throw new IllegalStateException("tamper_db_key is not configured");
        }
        return HashValueCipher.decrypt(storedHash, key);
    }
}
