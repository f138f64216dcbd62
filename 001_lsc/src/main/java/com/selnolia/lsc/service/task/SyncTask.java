/*
 * Runs on each timer tick, doing nothing while LicenseManager reports the service unavailable.
 * Otherwise it checks settings through SyncManager, delivers queued alert mails from the
 * sync-alert table, and moves finished log files from one repository directory to a server. Files
 * pass through a fixed pipeline: ready .log files are gzipped, .gz files are grouped by a key
 * taken from their names, runs of small files are merged, and each result is relayed through
 * PacificApi and then deleted. The syncFailed flag lives on the instance, so a failed check
 * carries over between ticks. Loading the class calls SyncManager.startSync once.
 */
package com.selnolia.lsc.service.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.sync.vo.SyncAlertVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.alert.AlertSender;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.sync.FirstRelaySync;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.file.ArchiveUtil;
import com.selnolia.lsc.utils.file.FileNameUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 定期的な設定同期、ファイル連携を行う
 */
public class SyncTask extends TimerTask {

    /** ロガー */
    private Logger logger = LogManager.getLogger(SyncTask.class);
    
    /** 接尾辞の日付形式 */
    private String dateSuffixFormat = ".yyyyMMdd";

    /** ファイル名の接頭辞 */
    private String fileNamePrefix = "";
    
    /** 作成したファイルを収容するディレクトリ */
    private String repositoryPath = "";
    
    /** 送信する最大のファイル数 */
    private int maxTransmitCount = 100;

    /** 結合するファイルの最大のファイルサイズ */
    private long maxFileSize = 104857600; // 100mb
    
    /** 設定同期が悪い場合 true */
    private boolean syncFailed = false;

    /** 同期データのテーブル操作 */
    protected static final SyncDataService syncDataService = new SyncDataService();
    
    /**
     * コンストラクタ
     * @param localRepository ファイルを収容するディレクトリ
     */
    public SyncTask(String localRepository) {
        // Compression, listing and merging all read this path; it is assigned only here.
        this.repositoryPath = localRepository;
    }

    /**
     * 実行処理
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Sets the timer thread's name to the simple class name so that log lines from this task
        // can be told apart.
        Thread.currentThread().setName(this.getClass().getSimpleName());
        this.syncAll();
    }

    /**
     * 設定データの同期，処理されたログファイルの送信
     */
    public void syncAll() {
        // While the license reports the service unavailable nothing runs, not even the fallback
        // mailing of pending alerts.
        if (!LicenseManager.isServiceAvailable()) {
            return;
        }

        try {
            this.logger.debug("sync setting/files start.");
            
            // Sync setting 
            if (this.checkSyncSettings()) {
                // Waits 10 seconds, then runs the steps below in order inside one try block.
                // pushSettings logs its own errors, but an exception from the alert step or from
                // checkFirstSync skips every later step, including compression and upload, until
                // the next run.
                Thread.sleep(10000);

                // sync setting
                this.pushSettings();

                // Alert sending
                this.processPendingAlerts();
                
                // first sync check
                this.checkFirstSync();

                // compress log file
                this.compressLogFiles();

                // logのアップロード
                this.sendFiles();
                
                this.logger.debug("sync setting/files end.");
                
            } else {
                // When the settings check fails, only the individual re-mailing of pending alerts
                // runs, and no files are compressed or sent on this run.
                logger.warn("sync setting ng.");
                this.sendPendingAlerts();
            }

        // InterruptedException
        } catch (InterruptedException e1) {
        	// Both Thread.sleep and Thread.interrupted() clear the interrupt flag before this
        	// point, and this handler only logs, so the run simply ends.
        	logger.info("Interrupted! - " + e1.getMessage());
        // any exception
        } catch (Exception e1) {
            // Every other failure, including the first-sync exception, is logged and not rethrown,
            // so the timer thread keeps running and the next run starts again from the top.
            this.logger.error("msg : " + e1.getMessage(), e1);
        }
    }

    /**
     * 初回の同期を行う
     * @throws Exception 初回同期に失敗した場合
     */
    protected void checkFirstSync() throws Exception
    {
        FirstRelaySync sync = new FirstRelaySync(); 
        String customerId = LicenseManager.getLicenseSerial();
        String lscId = LicenseManager.getLicenseHolder();
        // A false result is turned into an exception, so syncAll stops before compressing or
        // sending files. The license serial and the license holder are passed as the customer and
        // LSC ids.
        if (!sync.syncFirstRelay(customerId, lscId)) {
        	throw new Exception("First sync fail. Retry will be soon.");
        }
    }
    
    /**
     * ログファイルの圧縮処理を行う
     * @throws InterruptedException Interrupt occurred.
     */
    protected void compressLogFiles() throws InterruptedException {
        // Takes only files ending in .log directly inside the repository, with no recursion,
        // ordered by modification time so that older logs are compressed first.
        final String[] extensions = {"log"};
        File repository = new File(this.repositoryPath);
        Collection<File> filesCollection = FileUtils.listFiles(repository, extensions, false);
        File[] files = this.sortFiles(filesCollection.toArray(new File[0]), this.sortByModified);
        
        for (File curFile : files) {
            // The interrupt flag is checked between files so that a cancel can stop the loop
            // early; Thread.interrupted() also clears the flag before the exception is thrown.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (!curFile.isDirectory()) {
                // A file that cannot be opened for read-write, such as one still held by its
                // writer, is left for a later run.
                if (isFileReady(curFile) == false) {
                    continue;
                }
                // ファイルを圧縮する
                this.logger.debug("[" + curFile.getAbsolutePath() + "] compress start");
                File compressedFile = this.compressFile(curFile);
                this.logger.debug("[" + curFile.getAbsolutePath() + "] compress end");
                // When gzip fails, compressFile returns null and the source .log is kept so a
                // later run tries again. The source is deleted only after the .gz file was
                // produced.
                if (compressedFile == null) {
                    continue;
                }
                curFile.delete();
            }
        }
    }

    /**
     * 圧縮済みのログファイルをサーバーへ送信する
     * @throws InterruptedException Interrupt occurred.
     */
    protected void sendFiles() throws InterruptedException {
        // Encryption is requested for every relay in this run only when file_encrypt is exactly 1.
        // Any other value, or a missing key with its default of 0, passes false.
        boolean encrypt = ApplicationConfigUtil.getIntValue("file_encrypt", 0) == 1;
        int sentFileCount = 0;
        // collectFilesToSend may already merge and delete source .gz files before any upload
        // begins. It returns null when no target key was found.
        List<File> files = collectFilesToSend();
        if (files == null || files.size() == 0) {
            return;
        }
        
        for (File compressedFile : files) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            
            if (compressedFile == null || compressedFile.isDirectory()) {
                continue;
            }
            if (isFileReady(compressedFile) == false) {
                continue;
            }
            this.logger.debug("[" + compressedFile.getAbsolutePath() + "] send to server");

            // ファイル送信
            String fileName = compressedFile.getName();
            // Empty files are deleted and skipped rather than uploaded.
            if (compressedFile == null|| compressedFile.length() == 0) {
                compressedFile.delete();
                logger.warn("[0] size file(" + fileName + ") will not be sent to server.");
                continue;
            }
            
            // The type comes from the compressed name. A name with an underscore (the three-part
            // key form) is sent as type 1, and any other name as type 2.
            int fileType = this.getFileType(fileName);
            // The value of file_sync_read_timeout, 300000 ms (five minutes) by default, sets both
            // the read timeout and the connect-request timeout of a new PacificApi made for each
            // file.
            int connectRequestTimeout = ApplicationConfigUtil.getIntValue("file_sync_read_timeout", 1000 * 60 * 5);
            PacificApi connection = new PacificApi();
            connection.setReadTimeout(connectRequestTimeout);
            connection.setConnectRequestTimeout(connectRequestTimeout);
            PacificResult response = connection.relay(compressedFile, fileType, encrypt);

            // The first rejected upload ends the loop. That file and every later one stay on disk
            // for the next run, so files are uploaded in the order they were collected.
            if (!response.isSuccess()) {
                this.logger.error("sendfile(" + fileName + ") ng. responseCode="
                                    + response.getResponseCode() + ", message=" + response.getMessage());
                break;
            }

            // delete file after sending to server
            if (compressedFile.exists()) {
                compressedFile.delete();
            }

            // The count is incremented before a greater-than test, so with the default limit of
            // 100 the loop ends after the 101st successful send.
            sentFileCount++;
            this.logger.info("sendfile(" + fileName + ") ok. responseCode="
                                + response.getResponseCode() + ", message=" + response.getMessage());
            
            if (sentFileCount > this.maxTransmitCount) {
                break;
            }
        }
    }

    /**
     * 圧縮済みのファイル名から、送信するファイルタイプを取得する<br />
     * @param fileName 圧縮済みファイル名
     * @return ファイル名に"_"を含む場合は1、それ以外は2
     */
    protected int getFileType(String fileName) {
        // For example, "AA_BB_00000002.gz" gives 1 and "00000002.gz" gives 2.
        int fileType = 2;
        if (fileName.contains("_")) {
            fileType = 1;
        }
        return fileType;
    }

    /**
     * 送信対象となるファイルをリストで返す
     * @return 送信対象のファイルのリスト
     */
    protected List<File> collectFilesToSend() {
        List<File> transmitFiles = Lists.newArrayList();
        List<String> list = this.listTargetNames();
        // An empty key list yields null instead of an empty list, and sendFiles treats the two the
        // same way.
        if (list.size() == 0) {
            return null;
        }
        
        File repository = new File(this.repositoryPath);
        for (final String target : list) {
            // The cap is checked only between keys, so the files of a single key can push the list
            // past maxTransmitCount. sendFiles applies its own count as well.
            if (transmitFiles.size() > this.maxTransmitCount) {
                break;
            }
            
            // Matches every .gz file whose name starts with the key. The matches are sorted by
            // name, so files of one key are grouped and merged in name order.
            File[] targetFiles = this.sortFiles(repository.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.startsWith(target) && name.endsWith(".gz")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }), this.sortByName);
            
            if (targetFiles.length > 0) {
                int count = 0;
                while (count < targetFiles.length) {
                    // collectSmallFiles returns the run that starts at count, and adding the run's
                    // size to count walks the array without overlap. For example, sizes of 10, 20,
                    // 150 and 5 MB give the runs [10, 20], [150] and [5]. The first run is merged,
                    // and the other two are sent as they are.
                    List<File> files = this.collectSmallFiles(targetFiles, count);
                    count += files.size();

                    if (files.size() == 0) {
                        break;
                    } else if (files.size() == 1) {
                        transmitFiles.add(files.get(0));
                    } else {
                        File resultFile = this.mergeFiles(files);
                        // When merging fails before the move, the sources stay on disk for a later
                        // run. After a failed move only the .tmp file remains, and the .gz filter
                        // never matches it.
                        if (resultFile != null) {
                            transmitFiles.add(resultFile);
                        }
                    }
                }
            }
        }
        return transmitFiles;
    }
    
    /**
     * 送信対象のファイル名を取得する<br />
     * @return 送信対象の文字列のリスト
     */
    protected List<String> listTargetNames() {
        List<String> list = Lists.newArrayList();
        
        String[] extensions = {"gz"};
        File repository = new File(this.repositoryPath);
        Collection<File> filesCollection = FileUtils.listFiles(repository, extensions, false);
        // Files are scanned oldest first by modification time, so the size cut-off below follows
        // the order in which files were produced.
        File[] files = this.sortFiles(filesCollection.toArray(new File[0]), this.sortByModified);
        
        if (files.length > 0) {
            try {
                int maxDate = 0;
                for (File f : files) {
                    if (!f.isDirectory()) {
                        String fileName = f.getName();

                        // Derives the key. A three-part name such as "AA_BB_00000002x.gz" gives
                        // the key "AA_BB_00000002" and the date "00000002". Any other name uses
                        // its first 8 characters for both.
                        String[] array = fileName.split("_");
                        String targetName = "";
                        String targetDate = "";
                        if (array.length == 3) {
                            // substring(0, 8) throws when a part is shorter than 8 characters. The
                            // catch below then ends the scan and returns only the keys gathered so
                            // far.
                            targetName = array[0] + "_" + array[1] + "_" + array[2].substring(0, 8);
                            targetDate = array[2].substring(0, 8);
                        } else {
                            targetName = fileName.substring(0, 8);
                            targetDate = fileName.substring(0, 8);
                        }
                        
                        // The first file of at least maxFileSize sets maxDate to its date number,
                        // and that file's key is still added. After that, the scan stops at the
                        // first file with a higher date number; for example, a 120 MB file dated
                        // 00000002 followed by a file dated 00000003 stops before the second.
                        // NumberUtils.toInt gives 0 for text that is not a number, which leaves
                        // maxDate unset.
                        if (maxDate == 0) {
                            if (f.length() >= this.maxFileSize) {
                                maxDate = NumberUtils.toInt(targetDate);
                            }
                        } else {
                            if (NumberUtils.toInt(targetDate) > maxDate) {
                                // 最大サイズに達した日付より後のファイルは対象外
                                break;
                            }
                        }

                        // Keys keep the order in which they were first seen and appear only once,
                        // so collectFilesToSend handles each key once.
                        if (!list.contains(targetName)) {
                            list.add(targetName);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * 一覧ファイルを結合する<br />
     * @return 結合したファイル
     */
    protected File mergeFiles(List<File> files) {
        if (files == null || files.size() == 0) {
            return null;
        }
        boolean status = false;
        
        // 結合後のファイル名
        String tmpName = this.repositoryPath + "/" + files.get(files.size() - 1).getName() + ".tmp";
        // The temporary name is the last file of the run plus ".tmp". Because runs are sorted by
        // name, this is the highest name. A leftover temporary file from an earlier failed attempt
        // is removed first.
        File targetFile = new File (tmpName);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        // Each source is decompressed and its bytes are written, in list order and in 10 KB
        // chunks, into one new gzip stream. The result therefore decompresses to the plain
        // concatenation of the sources.
        byte[] buffer = new byte[1024 * 10];
        int read;
        GZIPOutputStream gout = null;
        GZIPInputStream gin = null;
        try {
            gout = new GZIPOutputStream(new FileOutputStream(targetFile));
            gin = null;

            for (File f : files) {
                // gin is closed at the end of each pass. If a read or write throws midway, the
                // finally block closes whichever streams are still open.
                gin = new GZIPInputStream(new FileInputStream(f));
               
                while((read = gin.read(buffer)) != -1) {
                    gout.write(buffer, 0, read);
                }
                gout.flush();
                gin.close();
            }

            if (gin != null) {
                gin.close();
            }

            if (gout != null) {
                gout.close();
            }
            // Clearing both references after a clean close keeps the finally block from closing
            // them again. status becomes true only when every write and close succeeded, since
            // gout.close() throwing skips this line.
            gin = null;
            gout = null;

            status = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (gin != null) {
                try {
                    gin.close();
                } catch(IOException e) {
                }
            }
            if (gout != null) {
                try {
                    gout.close();
                } catch(IOException e) {
                }
            }
        }
        
        File resultFile = null;
        if (status == true) {
            // Sources are deleted only after the merged stream closed without error, and before
            // the move, because FileUtils.moveFile fails when the destination exists and the
            // destination may carry a source's name. On a write failure the sources stay and only
            // the temporary file is removed; a failed move keeps the temporary file and its data.
            for (File f : files) {
                f.delete();
            }
            File realFile = new File(FileNameUtil.stripExtension(targetFile.getAbsolutePath()));
            try {
                FileUtils.moveFile(targetFile, realFile);
                // A file is returned only after a successful move; null tells collectFilesToSend
                // to skip this run.
                resultFile = realFile;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            targetFile.delete();
        }
        return resultFile;
    }
    
    /**
     * 最大サイズのリストの中で，結合可能なリストのみ抽出する<br />
     * @param files 対象ファイル
     * @param count 対象ファイルの位置
     * @return 結合可能な一覧ファイル
     */
    protected List<File> collectSmallFiles(File[] files, int count) {
        List<File> list = Lists.newArrayList();
        
        // Starting at count, files are taken while each one is at most maxFileSize. The first
        // larger file ends the run, or forms a run by itself when it comes first. The limit
        // applies to each file, not to the run, so a merged run can be larger than maxFileSize.
        for (int i = count; i < files.length; i++) {
            if (files[i].length() <= this.maxFileSize) {
                list.add(files[i]);
            } else {
                // if one file size is over the max merge file size, returns one file.
                if (list.size() == 0) {
                    list.add(files[i]);
                }
                break;
            }
        }
        return list;
    }

    static {
        // 同期処理の初期化
        SyncManager.startSync();
    }
    
    /**
     *  ファイル比較フラグ(ファイル名で比較する)
     */
    public int sortByName = 0;

    /**
     *  ファイル比較フラグ(更新日時で比較する)
     */
    public int sortByModified = 1;    

    /**
     * ファイルを比較する
     * @param files ファイル
     * @param compareType ソートするフラグ
     * @return ソートしたファイル
     */
    public File[] sortFiles(File[] files, final int compareType) {
        // Compares strings: names sort lexically, and lastModified values are compared as decimal
        // text, which matches numeric order when both values have the same number of digits. Any
        // other flag makes all files compare equal, and Arrays.sort, which is stable, keeps their
        // input order. The array is sorted in place and returned.
        Arrays.sort(files, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                String s1 = "";
                String s2 = "";

                if (compareType == sortByName) {
                    s1 = ((File) object1).getName();
                    s2 = ((File) object2).getName();
                } else if (compareType == sortByModified) {
                    s1 = "" + ((File) object1).lastModified();
                    s2 = "" + ((File) object2).lastModified();
                }
                return s1.compareTo(s2); // 昇順
            }
        });
        return files;
    }

    /**
     * ログファイルを圧縮する<br />
     * @param sourceFile 圧縮対象のファイル
     * @return 圧縮されたファイル
     */
    protected File compressFile(File sourceFile) {
        String dir= sourceFile.getParent();
        String fileName = sourceFile.getName();
        
        // These first two patterns are regular expressions, so their dots match any character. For
        // example, "hlogs.a.b.log" becomes "a.b.log", then "a.b", then "a_b" after dots turn into
        // underscores, and finally "a_b.gz".
        fileName = fileName.replaceAll("hlogs.",  "");
        fileName = fileName.replaceAll(".log", "");
        fileName = fileName.replaceAll("\\.", "_");
        fileName += ".gz";

        // The .gz file is written beside the source, and callers receive the path that
        // ArchiveUtil.gzipFile returns.
        String convertedFileName = dir + "/" + fileName;
        try {
            convertedFileName = ArchiveUtil.gzipFile(sourceFile.getAbsolutePath(), convertedFileName);
            return new File(convertedFileName);
            
        } catch (FileNotFoundException e) {
            // Both kinds of I/O failure are logged and give null, which compressLogFiles takes as
            // a sign to keep the source.
            this.logger.error(e.getMessage(), e);
        } catch (IOException e) {
            this.logger.error(e.getMessage(), e);
        }
        
        return null;
    }

    /**
     * ファイルが書き込み可能な状態かをチェックする。
     * @param file チェックするファイル
     * @return ファイルを使用可能なら、<code>true</code>を返す
     */
    private boolean isFileReady(File file) {
        RandomAccessFile stream = null;
        try {
            // Opening in "rw" mode is only a probe and is closed right away; if it fails, the file
            // is treated as not yet complete. Note that "rw" also creates the file if it is
            // missing.
            stream = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            logger.info("Skipping file "  + file.getName() + " for this iteration due it's not completely written");
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // A failure to close is only logged, and the file still counts as ready.
                    logger.error("Exception during closing file " + file.getName());
                }
            }
        }
        return true;
    }
    /**
     * 同期状態の確認と同期の実行をトリガー
     */
    private boolean checkSyncSettings()
    {
        // A pending trigger always forces a fresh check, after which
        // SyncManager.startSyncIf(false) is called. Without a trigger, a check runs only when the
        // previous one failed, so after a failure every run retries until one succeeds. Returns
        // true when the last check passed or none was needed.
        if (SyncManager.isSyncTriggered()) {
            if (this.isSyncAvailable()) {
                this.syncFailed = false;
            } else {
                this.syncFailed = true;
            }
            SyncManager.startSyncIf(false);
        } else {
            if (this.syncFailed) {
                if (this.isSyncAvailable()) {
                    this.syncFailed = false;
                } else {
                    this.syncFailed = true;
                }
            }
        }
        return !this.syncFailed;
    }
    
    /**
     * sync確認
     * 
     * @return true : ok, false : ng
     */
    private boolean isSyncAvailable() {
        try {
            // When the service is unavailable the check counts as passed and clears syncFailed.
            // Otherwise the result of syncDsv(false) decides, and any exception counts as a
            // failure.
            if (!LicenseManager.isServiceAvailable()) {
                return true;
            }
            SyncManager syncManager = new SyncManager();
            return syncManager.syncDsv(false);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    /**
     * 設定を同期する
     */
    private void pushSettings() {
        try {
            if (!LicenseManager.isServiceAvailable()) {
                return;
            }
            // Uses a new SyncManager on each call. Errors are logged by message only and do not
            // stop syncAll.
            SyncManager syncManager = new SyncManager();
            syncManager.syncUrlContents(false);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * メール送信待ちの場合、メール送信を実施
     */
    private void sendPendingAlerts() {
        // 50 is passed as the row limit. This path runs only after a failed settings check; it
        // never deletes rows and only records mail outcomes.
        int limit = 50;
        
        // アラート同期情報取得
        List<SyncAlertVO> alertList = syncDataService.selectSyncAlertList(0, limit);
        if (alertList == null || alertList.size() == 0) {
            return;
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        AlertSender monitoringAlert = new AlertSender();

        List<SyncAlertVO> updateList = Lists.newArrayList();
        
        List<AlertRecord> alertMailList = Lists.newArrayList();
        List<Map<String, Object>> syncAlertList = Lists.newArrayList();

        // 以前失敗した送信の履歴
        for (SyncAlertVO vo : alertList) {
            // Each row is copied into an AlertRecord, with the subject used when the alert info is
            // empty, so that AlertSender.isValidAlert can judge it. Rows it rejects are left alone
            // on this call.
            AlertRecord object = new AlertRecord();
            object.setAlertFlg(vo.getAlertFlg());
            if (StringUtils.isEmpty(vo.getAlertInfo())) {
                object.setAlertInfo(vo.getSubject());
            } else {
                object.setAlertInfo(vo.getAlertInfo());
            }
            object.setAlertType(vo.getAlertType());
            object.setAlertSubType(vo.getAlertMailEventDetailType());
            object.setAlertValue(vo.getAlertValue());
            object.setAlertValueForDisplay(vo.getAlertValueDisplay());
            object.setAnalysisValue(vo.getAnalysisValue());
            object.setBasicSettingLocalId(vo.getBasicSettingLocalId() + "");
            object.setCollectName(vo.getCollectName());
            object.setDeviceInfoLocalId(vo.getDeviceInfoLocalId() + "");
            object.setDeviceName(vo.getDeviceName());
            object.setLog(vo.getLog());
            object.setAlertMailStat(vo.getAlertMailStat());
            object.setAlertDate(vo.getAlertDate());
            object.setAlertMailStat(vo.getAlertMailStat());
            object.setIncidentTime(vo.getIncidentTime());
            object.setAlertContents(vo.getAlertContents());
            
            if (monitoringAlert.isValidAlert(object)) {
                alertMailList.add(object);

                Map<String, Object> map = Maps.newHashMap(); 
                map.put("object", object);
                map.put("syncAlert", vo);
                syncAlertList.add(map);
            }
        }
        
        // メール送信履歴更新
        for (Map<String, Object> map : syncAlertList) 
        {
            SyncAlertVO vo              = (SyncAlertVO)map.get("syncAlert");
            AlertRecord object          = (AlertRecord)map.get("object");
            
            // Only rows whose mail status is 0 are mailed. Afterwards both the status and the flag
            // become 1 on success or 2 on failure, so a later pass over the same row skips it.
            if (vo.getAlertMailStat() == 0) {
                boolean isRecovery = false;
                // Alert types "8" and "9" mark the mail as a recovery notice.
                if (vo.getAlertType().equals("8") || vo.getAlertType().equals("9")) {
                    isRecovery = true;
                }
                AlertMailMgmtVO mailVo = new AlertMailMgmtVO(object);
                mailVo.setDeviceName(vo.getDeviceName());
                mailVo.setCollectName(vo.getCollectName());
                mailVo.setDeviceId(vo.getDeviceInfoLocalId());
                mailVo.setCollectId(vo.getBasicSettingLocalId());
                mailVo.setAlertRecovery(isRecovery);
                mailVo.setSubject(vo.getSubject());
                mailVo.setMessage(vo.getMessage());
                mailVo.setDeviceIp(vo.getDeviceIp());
                mailVo.setAlertMailEventType(vo.getAlertMailEventType());
                mailVo.setAlertMailEventDetailType(vo.getAlertMailEventDetailType());
                mailVo.setAcquireJudgeCount(null);

                // The stored JSON columns are parsed back into the condition list, the two detail
                // lists and the plugin response that the mail is built from.
                List<AlertConditionMgmtVO> alertCondition   = gson.fromJson(vo.getAlertConditions(), new TypeToken<List<AlertConditionMgmtVO>>(){}.getType());
                List<LinkedHashMap<String, Object>> detailMatchList = gson.fromJson(vo.getDetailMatchList(), new TypeToken<List<LinkedHashMap<String, Object>>>(){}.getType());
                List<Map<String, Object>> detailList  = gson.fromJson(vo.getDetailList(), new TypeToken<List<Map<String, Object>>>(){}.getType());
                ModPluginResponseObject response = gson.fromJson(vo.getResponse(), ModPluginResponseObject.class);
                
                mailVo.setAlertConditions(alertCondition);
                mailVo.setDetailMatchList(detailMatchList);
                mailVo.setDetailList(detailList);
                mailVo.setResponse(response);
                if (StringUtils.isNotEmpty(vo.getOriginalLogDisplay())) {
                    mailVo.setOriginalLogDisplay("1".equals(vo.getOriginalLogDisplay()));
                }
                
                if (MailSender.sendWithRecipients(mailVo) == true) {
                    vo.setAlertMailStat(1);
                    vo.setAlertFlg(1);
                } else {
                    vo.setAlertMailStat(2);
                    vo.setAlertFlg(2);
                }
                updateList.add(vo);
            }
        }
        
        // Rows are written back only after every mail has been tried, so an exception earlier in
        // the method leaves all rows unchanged.
        for (SyncAlertVO vo : updateList) {
            syncDataService.updateSyncAlert(vo);
        }
    }
    
    /**
     * メール送信を実施
     */
    private void processPendingAlerts() {
        // Runs after a successful settings check. Valid alerts go out together through
        // sendAlertList, and their rows are deleted when it succeeds. A failed batch, together
        // with every alert that isValidAlert rejected, falls back to one mail per row through
        // MailSender, and that outcome is stored instead.
        int limit = 50;
        
        // アラート同期情報取得
        List<SyncAlertVO> alertList = syncDataService.selectSyncAlertList(limit);
        if (alertList == null || alertList.size() == 0) {
            return;
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        AlertSender monitoringAlert = new AlertSender();
        
        List<SyncAlertVO> deleteList = Lists.newArrayList();
        List<SyncAlertVO> updateList = Lists.newArrayList();
        
        List<AlertRecord> alertMailList = Lists.newArrayList();
        List<Map<String, Object>> syncAlertList = Lists.newArrayList();
        // メール送信失敗後で再送が必要なリスト
        List<Map<String, Object>> failsyncAlertList = Lists.newArrayList();

        for (SyncAlertVO vo : alertList) {

            AlertRecord object = new AlertRecord();
            object.setAlertFlg(vo.getAlertFlg());
            if (StringUtils.isEmpty(vo.getAlertInfo())) {
                object.setAlertInfo(vo.getSubject());
            } else {
                object.setAlertInfo(vo.getAlertInfo());
            }
            object.setAlertType(vo.getAlertType());
            object.setAlertSubType(vo.getAlertMailEventDetailType());
            object.setAlertValue(vo.getAlertValue());
            object.setAlertValueForDisplay(vo.getAlertValueDisplay());
            object.setAnalysisValue(vo.getAnalysisValue());
            object.setBasicSettingLocalId(vo.getBasicSettingLocalId() + "");
            object.setCollectName(vo.getCollectName());
            object.setDeviceInfoLocalId(vo.getDeviceInfoLocalId() + "");
            object.setDeviceName(vo.getDeviceName());
            object.setLog(vo.getLog());
            object.setAlertMailStat(vo.getAlertMailStat());
            object.setAlertDate(vo.getAlertDate());
            object.setAlertMailStat(vo.getAlertMailStat());
            object.setIncidentTime(vo.getIncidentTime());
            object.setAlertContents(vo.getAlertContents());
            
            // Unlike sendPendingAlerts, rejected rows are not dropped here; they are queued for
            // individual mailing.
            if (monitoringAlert.isValidAlert(object)) {
                alertMailList.add(object);

                Map<String, Object> map = Maps.newHashMap(); 
                map.put("object", object);
                map.put("syncAlert", vo);
                syncAlertList.add(map);
            } else {
                Map<String, Object> map = Maps.newHashMap(); 
                map.put("object", object);
                map.put("syncAlert", vo);
                failsyncAlertList.add(map);
            }
        }
        
        // The batch succeeds or fails as a whole: a single false result sends every valid row down
        // the individual path as well.
        if (monitoringAlert.sendAlertList(alertMailList) == true) {
            for (Map<String, Object> map : syncAlertList) {

                SyncAlertVO vo = (SyncAlertVO)map.get("syncAlert");
                deleteList.add(vo);
            }
        } else {
            failsyncAlertList.addAll(syncAlertList);
        }
        
        // メール送信履歴更新
        for (Map<String, Object> map : failsyncAlertList) 
        {
            SyncAlertVO vo              = (SyncAlertVO)map.get("syncAlert");
            AlertRecord object          = (AlertRecord)map.get("object");
            
            // Rows already at status 1 or 2 are neither mailed nor updated here, and since they
            // are not deleted either, they stay in the table.
            if (vo.getAlertMailStat() == 0) {
                boolean isRecovery = false;
                if (vo.getAlertType().equals("8") || vo.getAlertType().equals("9")) {
                    isRecovery = true;
                }
                AlertMailMgmtVO mailVo = new AlertMailMgmtVO(object);
                mailVo.setDeviceName(vo.getDeviceName());
                mailVo.setCollectName(vo.getCollectName());
                mailVo.setDeviceId(vo.getDeviceInfoLocalId());
                mailVo.setCollectId(vo.getBasicSettingLocalId());
                mailVo.setAlertRecovery(isRecovery);
                mailVo.setSubject(vo.getSubject());
                mailVo.setMessage(vo.getMessage());
                mailVo.setDeviceIp(vo.getDeviceIp());
                mailVo.setAlertMailEventType(vo.getAlertMailEventType());
                mailVo.setAlertMailEventDetailType(vo.getAlertMailEventDetailType());
                mailVo.setAcquireJudgeCount(null);

                List<AlertConditionMgmtVO> alertCondition   = gson.fromJson(vo.getAlertConditions(), new TypeToken<List<AlertConditionMgmtVO>>(){}.getType());
                List<LinkedHashMap<String, Object>> detailMatchList = gson.fromJson(vo.getDetailMatchList(), new TypeToken<List<LinkedHashMap<String, Object>>>(){}.getType());
                List<Map<String, Object>> detailList  = gson.fromJson(vo.getDetailList(), new TypeToken<List<Map<String, Object>>>(){}.getType());
                ModPluginResponseObject response = gson.fromJson(vo.getResponse(), ModPluginResponseObject.class);
                
                mailVo.setAlertConditions(alertCondition);
                mailVo.setDetailMatchList(detailMatchList);
                mailVo.setDetailList(detailList);
                mailVo.setResponse(response);
                if (StringUtils.isNotEmpty(vo.getOriginalLogDisplay())) {
                    mailVo.setOriginalLogDisplay("1".equals(vo.getOriginalLogDisplay()));
                }
                
                if (MailSender.sendWithRecipients(mailVo) == true) {
                    vo.setAlertMailStat(1);
                    vo.setAlertFlg(1);
                } else {
                    vo.setAlertMailStat(2);
                    vo.setAlertFlg(2);
                }
                updateList.add(vo);
            }
        }
        
        // Deletes run before updates, and the two lists never share a row: deleted rows come only
        // from a successful batch, and updated rows only from the fallback list.
        for (SyncAlertVO vo : deleteList) {
            syncDataService.deleteSyncAlert(vo);
        }
        
        for (SyncAlertVO vo : updateList) {
            syncDataService.updateSyncAlert(vo);
        }
    }
}
