/*
 * Sends a customer's past log files to the server once, in two stages that database flags guard.
 * First, recoverPastFiles copies about the last month of gzip logs from the channel directory into
 * a staging tree under firstRelayDir and records each copy in the database. Then syncFirstRelay
 * walks the recorded files and has transformAndSend turn each one into a comma-prefixed UTF-8 log,
 * gzip it through compressSyncFile and post it with PacificApi. Each stage runs only while its
 * flag is 0 and sets the flag to 1 afterwards, so recovery comes before sending and neither
 * repeats once done. After both flags are set, a later call deletes the staging directory.
 */
package com.selnolia.lsc.sync;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.dict.service.CodeDictionaryMgmtService;
import com.selnolia.lsc.db.license.service.LicenseMgmtService;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.file.ArchiveUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.rauschig.jarchivelib.CompressionType;

/**
 *
 * <pre>
 * ファースト連携を行う同期
 * </pre>
 *
 *
 */
public class FirstRelaySync {

    private Logger logger = LogManager.getLogger(FirstRelaySync.class);

    /**
     * Database services for collection settings, license flags with the first-relay file records,
     * and the code dictionary; each instance creates its own.
     */
    private CollectMgmtService collectService = new CollectMgmtService();
    private LicenseMgmtService licenseService = new LicenseMgmtService();
    private CodeDictionaryMgmtService codeDictService = new CodeDictionaryMgmtService();

    /**
     * One parser is reused for every JSON line that transformAndSend reads from SYS and WEL logs.
     */
    private JSONParser jsonParser = new JSONParser();
    /**
     * <pre>
     * 初回連携ファイルを書き込むディレクトリ
     * </pre>
     */
    private String firstRelayDir = ApplicationConfigUtil.getRelayLogFileWriteDirectory() + "/firstRelay";

    /**
     * <pre>
     * 過去ファイル再抽出処理と初回連携処理をおこなう
     * </pre>
     * @param customerId 顧客ID
     * @param lscId LSC識別ID
     * @return true:初回連携完了/false:初回連携未完了
     */
    public boolean syncFirstRelay(String customerId, String lscId) {
        // Only SyncException (a rejected send) and IOException (deleting the staging directory)
        // are turned into false; runtime exceptions such as NumberFormatException reach the
        // caller.
        try {
            int indexCompleted = licenseService.selectFirstRelayIndexFlg(customerId, lscId);
            // Flag 0 means past files have not been gathered yet; the flag becomes 1 only after
            // recoverPastFiles returns, so if recoverPastFiles throws, the next call gathers them
            // again.
            if (indexCompleted == 0) {
                // 過去ファイル再抽出処理
                recoverPastFiles(customerId, lscId);

                // フラグを更新
                licenseService.updateNssLicenseIndexFlg(customerId, lscId, 1);
            }

            int syncCompleted = licenseService.selectFirstRelaySyncFlg(customerId, lscId);
            // Sending runs while this flag is 0. Each file's record is updated only after
            // transformAndSend returns, so a SyncException skips that update and the remaining
            // files, keeps the flag at 0 and returns false, and a later call enters this branch
            // again.
            if (syncCompleted == 0) {
                // ファースト連携処理
                List<Map<String, Object>> fileList = licenseService.selectFirstTargetFile(customerId, lscId);
                for (Map<String, Object> fileInfo : fileList) {
                    // These keys are upper case, unlike the lower-case keys that recoverPastFiles
                    // reads from selectCollectList.
                    String source = (String)fileInfo.get("FILE_PATH");
                    String deviceId = (String)fileInfo.get("DEVICE_ID");
                    String collectId = (String)fileInfo.get("COLLECT_ID");
                    String stdDate = (String)fileInfo.get("STD_DATE");

                    // 連携ファイル名
                    String baseName = stdDate;
                    // 「-」および 「:」および 「 」および「.log」および「lsc.」を除く
                    baseName = baseName.replaceAll("-", "");
                    // The patterns are regular expressions applied in turn; a timestamp of the
                    // form yyyy-MM-dd HH:mm:ss ends up as the 14 digits yyyyMMddHHmmss.
                    baseName = baseName.replaceAll(":", "");
                    baseName = baseName.replaceAll(" ", "");
                    baseName = baseName.replaceAll(".log", "");
                    baseName = baseName.replaceAll("lsc.", "");

                    // For example, device D with collect ID 12 and that timestamp gives
                    // firstRelayDir/D_12_yyyyMMddHHmmss.log; the underscores later make
                    // resolveFileType return 1.
                    String syncFilename = firstRelayDir + "/" + deviceId + "_" + collectId + "_" + baseName + ".log";

                    logger.info(source + " -> " + FilenameUtils.getBaseName(syncFilename));

                    // 連携ファイル生成サービス呼び出し
                    transformAndSend(collectId, stdDate, source, syncFilename);

                    // DBレコード更新
                    licenseService.updateFirstTargetFile(customerId, lscId, collectId);
                }
                // フラグを更新
                licenseService.updateNssLicenseSyncFlg(customerId, lscId, 1);

                return true;
            } else {
                // 初回連携済みの場合は初回連携ディレクトリを削除する
                File syncDir = new File(firstRelayDir);
                // This branch is reached only once sending is finished, so the staging tree from
                // recoverPastFiles is no longer needed; a failed deletion returns false even
                // though both flags stay set.
                if(syncDir.exists()) {
                    FileUtils.deleteDirectory(syncDir);
                }
                return true;
            }
        } catch (SyncException e) {
            logger.error(e.getMessage(), e);
            return false;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }


    /**
     * <pre>
     * 過去ファイル再抽出処理
     * </pre>
     * @param customerId 顧客ID
     * @param lscId LSC識別ID
     */
    protected void recoverPastFiles(String customerId, String lscId) {
        /** チャンネルデバイスディレクトリのサブディレクトリ(lscのパターン) */
        String loggerName = "lsc";

        // チャンネルデバイスディレクトリ
        String channelHome = ApplicationConfigUtil.getChannelDirectory();

        // 過去データリカバ 対象Logger
        List<String> collectTypeList = Lists.newArrayList();
        // The ten collect types whose past logs are recovered; WEL and SYS use a different
        // directory layout from the rest, as the branch below shows.
        collectTypeList.add("SYS");
        collectTypeList.add("HTP");
        collectTypeList.add("HTS");
        collectTypeList.add("FTS");
        collectTypeList.add("FPS");
        collectTypeList.add("FPT");
        collectTypeList.add("SCP");
        collectTypeList.add("WEL");
        collectTypeList.add("FLC");
        collectTypeList.add("FLM");

        // 1ヶ月前の日付
        Date recoveryStartDate = DateUtil.getMonthAgoDate(1);

        // 過去データリカバ対象のLogger毎に処理
        List<Map<String, String>> colList = this.collectService.selectCollectList(null, null, collectTypeList);
        // Each row describes one collection (type, device, collect ID). Both branches skip files
        // whose modification time is before recoveryStartDate, one month before now.
        for(Map<String, String> item: colList) {
            // ログ種別
            String collectType = item.get("collect_type");
            // 機器ID
            String deviceId = String.valueOf(item.get("device_id"));
            // データ収集ID
            String collectId = String.valueOf(item.get("collect_id"));

            // チャンネルデバイスのフルパス
            String dirPath = channelHome + "/" + collectType + "/" + deviceId + "/";
            // Path of the device's lsc file, which is used only in the WEL and SYS branch.
            String lscPath = channelHome + "/" + collectType + "/" + deviceId + "/" + loggerName;

            // 初回連携ファイル書き込みディレクトリ
            File destDir = new File(new File(new File(firstRelayDir, collectType), deviceId), collectId);
            // The staging directory is created before the source directory is checked, so it
            // exists even for devices that have nothing to recover.
            if(!destDir.exists()) {
                destDir.mkdirs();
            }

            // チャンネルデバイスチェック
            File dir = new File(dirPath);
            if(!dir.exists()) {
                continue;
            }

            // WEL and SYS keep their gz files directly in the device directory; fileDateFromName
            // expects names of the form lsc.yyyyMMddHH.log.gz and takes the date from them.
            if(collectType.equals("WEL") || collectType.equals("SYS")) {
                // ログ種別がWELとSYSの場合

                // 対象ディレクトリのファイル一覧を取得
                Collection<File> files = FileUtils.listFiles(dir, new String[] { "gz" }, false);
                if(files == null) {
                    // ファイルが１つもない場合
                    continue;
                }

                // A file whose copy or database insert fails is logged and skipped, and the
                // remaining files are still processed.
                for(File f : files) {
                    // ファイルの更新日がリカバー対象範囲の場合のみ処理する
                    if(f.lastModified() < recoveryStartDate.getTime()) {
                        // 最終更新日がリカバー対象範囲外
                        continue;
                    }

                    try {
                        // ファイル名から出力日時を作る
                        String fileDateStr = fileDateFromName(f);

                        // ファイルを転送先ディレクトリにコピー
                        FileUtils.copyFileToDirectory(f, destDir);

                        // コピー先のファイル
                        File targetFile = new File(destDir, FilenameUtils.getName(f.getAbsolutePath()));

                        // ファイルDB登録
                        licenseService.insertFirstTargetFile(customerId, lscId, deviceId, collectId, fileDateStr, targetFile.getAbsolutePath());
                    } catch(IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // lscファイルがあれば登録する
                File lsc = new File(lscPath);

                // The copy is named after the current hour, not the file's own, while its recorded
                // date comes from the file's modification time.
                if(lsc.exists()) {
                    // lsc.YYYYMMDDHH
                    File destFile = new File(firstRelayDir + "/" + collectType + "/" + deviceId + "/" + collectId,
                            "lsc." + DateUtil.getCurrentDate("yyyyMMddHH") + ".log");
                    try {
                        // 最終更新日時から出力日時を作る
                        String fileDateStr = DateUtil.formatDate(new Date(lsc.lastModified()), "yyyy-MM-dd HH:mm:ss");

                        // lscファイルを転送先ディレクトリにコピー
                        try {
                            FileUtils.copyFile(lsc, destFile);
                        } catch(IOException e) {
                            File gzFile = new File(destFile.getAbsolutePath() + ".gz");
                            ArchiveUtil.gzipFile(destFile.getAbsolutePath(), gzFile.getAbsolutePath());

                            // ファイルDB登録
                            licenseService.insertFirstTargetFile(customerId, lscId, deviceId, collectId, fileDateStr, gzFile.getAbsolutePath());

                            continue;
                        }
                    } catch(IOException e) {
                        logger.error(e.getMessage(), e);
                        continue;
                    } finally {
                        if(destFile.exists()) {
                            destFile.delete();
                        }
                    }

                    return;
                }
            } else {
                // ログ種別がWEL・SYS以外

                // 今月のYYYYMMと先月のYYYYMMのみを対象にする
                final String beforeMonth = DateUtil.getMonthAgoDate("yyyyMM");
                // beforeMonth and currentMonth are yyyyMM strings. Only first-level directories
                // named exactly one of them are walked, which also guarantees the six characters
                // that the substring calls below read.
                final String currentMonth = DateUtil.getCurrentDate("yyyyMM");

                // １つめの階層はYYYYMM
                String[] directories = dir.list(new FilenameFilter(){
                    @Override
                    public boolean accept(File current, String name) {
                        boolean isDirectory = new File(current, name).isDirectory();
                        if(!isDirectory) {
                            return false;
                        }

                        if(name.equals(beforeMonth) || name.equals(currentMonth)) {
                            return true;
                        }

                        return false;
                    }});
                if(directories == null) {
                    // ファイルが１つもない場合
                    continue;
                }

                for(String subDirectory : directories) {
                    // ２つめの階層はDD
                    File subDir = new File(dir, subDirectory);
                    // Every subdirectory counts as a day, and its name is used without checking as
                    // the DD part of the date.
                    String[] days = subDir.list(new FilenameFilter(){
                        @Override
                        public boolean accept(File current, String name) {
                            return new File(current, name).isDirectory();
                        }});
                    if(days == null) {
                        // ファイルが１つもない場合
                        continue;
                    }

                    for(String dayDirectory : days) {
                        // ３つめの階層はcollect_id
                        File collectDir = new File(new File(subDir, dayDirectory), collectId);
                        // Only the subtree for this row's collect ID is read; other collections on
                        // the same device are handled by their own rows.
                        if(!collectDir.exists()) {
                            // データ収集IDディレクトリがない場合
                            continue;
                        }

                        // 対象ディレクトリのファイル一覧を取得
                        Collection<File> files = FileUtils.listFiles(collectDir, new String[] { "gz" }, false);
                        if(files == null) {
                            // ファイルが１つもない場合
                            continue;
                        }

                        for(File f : files) {
                            // ファイルの更新日がリカバー対象範囲の場合のみ処理する
                            if(f.lastModified() < recoveryStartDate.getTime()) {
                                // 最終更新日がリカバー対象範囲外
                                continue;
                            }

                            try {
                                // 年、月、日、時間からのファイル登録日時を作る
                                // YYYYMM/DD/collect_id/
                                String yyyy = subDirectory.substring(0, 4);
                                String mm = subDirectory.substring(4, 6);
                                // Date and time come from different places: year, month and day
                                // from the directory path, the time of day from the file's
                                // modification time. For example, directory yyyyMM/DD and a file
                                // modified at 13:05:00 give yyyy-MM-dd 13:05:00.
                                String timeStr = DateUtil.formatDate(new Date(f.lastModified()), "HH:mm:ss");
                                String fileDateStr = yyyy + "-" + mm + "-" + dayDirectory + " " + timeStr;

                                // ファイルを転送先ディレクトリにコピー
                                FileUtils.copyFileToDirectory(f, destDir);

                                // ファイル名の先頭にYYYYMMDDを付ける
                                File targetFile = new File(destDir, FilenameUtils.getName(f.getAbsolutePath()));
                                // Prefixing yyyyMM and DD keeps same-named files from different
                                // days apart in the single flat staging directory. An existing
                                // file with the new name is removed first because
                                // FileUtils.moveFile refuses to overwrite.
                                File renameFile = new File(destDir, subDirectory + dayDirectory + FilenameUtils.getName(f.getAbsolutePath()));
                                if(renameFile.exists()) {
                                    FileUtils.deleteQuietly(renameFile);
                                }
                                FileUtils.moveFile(targetFile, renameFile);

                                // ファイルDB登録
                                licenseService.insertFirstTargetFile(customerId, lscId, deviceId, collectId, fileDateStr, renameFile.getAbsolutePath());
                            } catch(IOException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        }
    }




    /**
     * <pre>
     * 連携ファイルの作成を行う
     * </pre>
     * @param collectId データ収集ID
     * @param stdDate ファイル基準日
     * @param source 入力ファイル名
     * @param syncFilename 連携ファイル名
     * @throws SyncException 連携失敗時の例外
     */
    protected void transformAndSend(String collectId, String stdDate, String source, String syncFilename) throws SyncException {
        // Passed to PacificApi.firstRelay as the encrypt flag; it is true only when file_encrypt
        // is 1, and the setting defaults to 0.
        boolean encrypt = ApplicationConfigUtil.getIntValue("file_encrypt", 0) == 1;

        // collectId must parse as an int; a non-numeric ID throws NumberFormatException, which
        // syncFirstRelay does not catch.
        Map<String, String> col = collectService.selectCollect(null, null, Integer.parseInt(collectId));
        String collectType = col.get("COLLECT_TYPE");

        // ログファイルのデフォルトキャラセット
        String sourceCharset = "UTF-8";
        // デフォルトキャラセット
        String charset = "UTF-8";

        // ファイル収集テーブルから情報を取得
        FileCollectionMgmtVO fileColl = null;
        // ログ種別がSYS・WEL以外の場合
        if(!collectType.equals("SYS") && !collectType.equals("WEL")) {
            // ファイル収集テーブル情報を取得
            fileColl = this.collectService.selectFileCollection(Integer.parseInt(collectId));

            // ファイル収集テーブルの文字コード種別からログファイルキャラセットを設定
            switch(fileColl.getCodeset()) {
            // Codes 0 and 99 and any unlisted code read the source as UTF-8. SYS and WEL skip this
            // switch and always read UTF-8, and the output is UTF-8 in every case.
            case 0 :  sourceCharset = "UTF-8";       break;	// 0x00:変換なし
            case 1 :  sourceCharset = "Shift_JIS";	 break;	// 0x01:Shift_JIS
            case 2 :  sourceCharset = "EUC-JP";		 break;	// 0x02:EUC-JP
            case 3 :  sourceCharset = "ISO-2022-JP-2"; break;	// 0x03:ISO-2022-JP-2
            case 4 :  sourceCharset = "Windows-31J"; break;	// 0x04:Windows-31J
            case 99 : sourceCharset = "UTF-8";		 break;	// 0x63:変換なし
            default : sourceCharset = "UTF-8";		 break;	// デフォルト
            }
        }

        BufferedReader reader = null;
        BufferedWriter writer = null;
        File syncFile = new File(syncFilename);
        String decompressedFileExt = ".log";
        File decompressedFile = null;
        File transFile = null;

        // Any exception in this block, including a JSON parse error on one line, is logged and
        // ends the conversion. Once transFile exists, the finally block still closes the writer,
        // so the lines written so far remain and go on to be compressed and sent.
        try {
            // inputFile=圧縮されているファイル（本来の生ログファイル）
            // decompressedFile=展開された生ログファイル
            decompressedFile = ArchiveUtil.decompressWithSuffix(new File(source), decompressedFileExt, CompressionType.GZIP);

            // ユーザ指定の圧縮を解く（SYS・WEL以外の場合）
            if(!collectType.equals("SYS") && !collectType.equals("WEL")) {
                // Second layer: after the transport gzip is removed, the collection's configured
                // compression is undone, and the file this returns replaces decompressedFile.
                decompressedFile = decompressByType(decompressedFile, fileColl.getCompressType());
            }

            // 一時ファイル作成
            transFile = File.createTempFile("trs", ".log");

            InputStream in = new FileInputStream(decompressedFile);
            OutputStream out = new FileOutputStream(transFile);

            reader = new BufferedReader(new InputStreamReader(in, sourceCharset));
            writer = new BufferedWriter(new OutputStreamWriter(out, charset));

            String line = null;

            // ログ種別がSYS・WEL以外の場合
            if(!collectType.equals("SYS") && !collectType.equals("WEL")) {
                // log = 1行
                while((line = reader.readLine()) != null ) {
                    // These logs carry no timestamps of their own, so every line gets the file's
                    // base date twice, as in stdDate,stdDate,raw line.
                    String std = stdDate;
                    String dte = std;
                    String message = std + "," + dte + "," + line;
                    writer.write(message);
                    writer.newLine();
                }
            // ログ種別がSYS・WELの場合
            } else {
                // log = JSON文字列
                while((line = reader.readLine()) != null ) {
                    // Each SYS or WEL line is one JSON event; a line that parses to null, or an
                    // event whose cid differs from this collect ID, is dropped.
                    JSONObject evt = (JSONObject) jsonParser.parse(line);
                    if(evt == null) {
                        // 解析失敗
                        continue;
                    }

                    String cid = String.valueOf(evt.get("cid"));
                    if(!cid.equals(collectId)) {
                        // 対象外のcollect_id
                        continue;
                    }

                    String dte = (String)evt.get("dte");
                    String msg = (String)evt.get("msg");
                    // The event's dte fills both date columns, giving the same three-column layout
                    // as the other branch.
                    String message = dte + "," + dte + "," + msg;
                    writer.write(message);
                    writer.newLine();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if(writer != null) {
                try {
                    writer.close();
                } catch(IOException e) {
                    logger.error(e.getMessage(), e);
                }

            }

            // Removes the decompressed intermediate file whether or not the conversion succeeded.
            if(decompressedFile != null) {
                FileUtils.deleteQuietly(decompressedFile);
            }
        }

        decompressedFile.delete();

        File compFile = null;

        // transFile becomes the .log sync file, which is then gzipped. The .log is deleted once
        // the gz exists, and if the move fails the temporary file is deleted instead.
        if(transFile.exists()) {
            try {
                // 一時ファイルを連携ファイルとして保持する
                FileUtils.moveFile(transFile, syncFile);

    			logger.debug("[" + syncFile.getAbsolutePath() + "] compress start");

    			// ファイル連携圧縮したファイル(gz)を作成する
    			compFile = compressSyncFile(syncFile);

    			logger.debug("[" + syncFile.getAbsolutePath() + "] compress end");

    			if(compFile != null) {
    				// 連携ファイル(log)を削除
    				syncFile.delete();
    			}
            } catch(IOException e) {
                logger.error(e.getMessage(), e);
            } finally {
                if(transFile.exists()) {
                    transFile.delete();
                }
            }
        }
        String fileName = compFile != null ? compFile.getName() : null;

        // 0バイトファイルの場合は送信しない
        if(compFile == null || compFile.length() == 0) {
            if(compFile != null) {
                compFile.delete();
            }
			logger.warn("[0] size file(" + fileName + ") will not be sent to server.");
			return;
		}

    	try {
    	    // サーバに送信
    	    int fileType = resolveFileType(fileName);
    	    PacificApi connection = new PacificApi();

            // A rejected upload becomes a SyncException, which stops syncFirstRelay's loop. The
            // finally block deletes the gz either way, so the next attempt rebuilds it from the
            // staged source.
            PacificResult response = connection.firstRelay(compFile, fileType, encrypt);
            if(!response.isSuccess()) {
                // ログ出力
                logger.error("sendfile(" + fileName
                        + ") ng. responseCode="
                        + response.getResponseCode()
                        + ", message="
                        + response.getMessage());

                throw new SyncException(response.getMessage());
            }

            // ログ出力
            logger.info("sendfile(" + fileName + ") ok. responseCode="
                    + response.getResponseCode()
                    + ", message="
                    + response.getMessage());
    	} finally {
    	    if(compFile.exists()) {
    	        // 連携ファイル(gz)を削除
    	        compFile.delete();
    	    }
    	}
    }

    /**
     * <pre>
     * ログファイルを取得し圧縮をほどく
     * </pre>
     * @param srcFile 圧縮したファイル
     * @param compType 圧縮のタイプ
     * @return 解凍されたファイル
     * @throws Exception 例外（予期せぬエラー）
     */
    protected File decompressByType(File srcFile, int compType) throws Exception {

        File decompressedFile = null;
        File destDir = new File(srcFile.getParent());

        // 展開後ファイルの拡張子
        String decompressedFileExt = ".src";

        // すでにファイルが存在する場合消す
        File errFile = new File(srcFile.getAbsoluteFile() + decompressedFileExt);
        // A leftover srcFile.src from an earlier run is removed first; the zip branch moves a file
        // onto that name, and moveFile fails if the target exists.
        if (errFile.exists()) {
            FileUtils.forceDelete(errFile);
        }

        // 圧縮種別を取得
        String compressType = codeDictService.getDictValueString(5, compType);

        // The dictionary lookup maps compType to a compression name. An empty name means the file
        // is not compressed, and any name other than zip, gz or bz2 leaves the result null.
        if (compressType.equals("")) {
            // 単にファイルをコピーして終わる
            decompressedFile = new File(srcFile.getAbsoluteFile() + decompressedFileExt);
            // A copy is made even without compression, so the caller can delete the returned file
            // without touching srcFile.
            FileUtils.copyFile(srcFile, decompressedFile);
        } else if (compressType.equals("zip")) {
            // 包含されるファイルを展開
            decompressedFile = ArchiveUtil.unzipFirstEntry(srcFile, destDir);
            if (decompressedFile != null) {
                // The first extracted entry is renamed to srcFile plus .src, the same name as the
                // uncompressed copy.
                FileUtils.moveFile(decompressedFile, new File(srcFile + decompressedFileExt));
                decompressedFile = new File(srcFile + decompressedFileExt);
                logger.info("UNZIPPED file : " + decompressedFile.getAbsolutePath());
            } else {
                logger.error("UNZIPPED file Error : " + srcFile.getAbsolutePath());
            }
        } else if (compressType.equals("gz")) {
            decompressedFile = ArchiveUtil.decompressWithSuffix(srcFile, decompressedFileExt, CompressionType.GZIP);
            if (decompressedFile != null) {
                logger.info("UNGZIPPED file : " + decompressedFile.getAbsolutePath());
            } else {
                logger.error("UNGZIPPED file Error " + srcFile.getAbsolutePath());
            }
        } else if (compressType.equals("bz2")) {
            decompressedFile = ArchiveUtil.decompressWithSuffix(srcFile, decompressedFileExt, CompressionType.BZIP2);
            if (decompressedFile != null) {
                logger.info("UNBZ2 file : " + decompressedFile.getAbsolutePath());
            } else {
                logger.error("UNBZ2 file Error " + srcFile.getAbsolutePath());
            }
        }

        return decompressedFile;
    }

    /**
     * ファイル連携で利用する圧縮したファイル(gz)を作成
     *
     * @param sourceFile 圧縮対象のログファイル
     * @return 圧縮したログファイル
     */
    protected File compressSyncFile(File sourceFile) {
        String dir = sourceFile.getParent();
        String fileName = sourceFile.getName();
        // These patterns are regular expressions. For example, dev_12_yyyyMMddHHmmss.log becomes
        // dev_12_yyyyMMddHHmmss.gz, and any remaining dots turn into underscores, so .gz is the
        // only extension.
        fileName = fileName.replaceAll("hlogs.", "");
        fileName = fileName.replaceAll(".log", "");
        fileName = fileName.replaceAll("\\.", "_");
        fileName += ".gz";
        String convertedFileName = dir + "/" + fileName;

        try {
            // The path that gzipFile returns is used, not convertedFileName as built. On an I/O
            // error the method returns null, and transformAndSend then sends nothing for this
            // file.
            convertedFileName = ArchiveUtil.gzipFile(sourceFile.getAbsolutePath(), convertedFileName);
            return new File(convertedFileName);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }


    /**
     * ファイル種別取得
     * @param fileName ファイル名
     * @return ファイル種別 名前に「_」を含む場合は1、それ以外は2
     */
    protected int resolveFileType(String fileName) {

        // Names built by syncFirstRelay and kept by compressSyncFile join the device ID, collect
        // ID and date with underscores, so they yield 1; 2 is returned only for names without an
        // underscore.
        if (fileName.contains("_")) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * <pre>
     * ファイル名より年、月、日、時間を切り出し、ファイルの登録日時を作る
     * </pre>
     * @param f ファイル
     * @return ファイルの登録日時
     */
    protected String fileDateFromName(File f) {
        String filename = f.getName();

        if(StringUtils.isEmpty(filename)) {
            return DateUtil.formatDate(new Date(f.lastModified()), "yyyy-MM-dd HH:mm:ss");
        }

        // 「lsc.」「.log.gz」を除去
        filename = filename.replaceAll("lsc.", "");
        // Both patterns are regular expressions. lsc.yyyyMMddHH.log.gz reduces to yyyyMMddHH, and
        // anything left shorter than 10 characters falls back to the modification time.
        filename = filename.replaceAll(".log.gz", "");
        if(filename.length() < 10) {
            // YYYYMMDDHHの型でない場合
            return DateUtil.formatDate(new Date(f.lastModified()), "yyyy-MM-dd HH:mm:ss");
        }

        String yyyy = filename.substring(0, 4);
        String mm = filename.substring(4, 6);
        String dd = filename.substring(6, 8);
        String hh = filename.substring(8, 10);
        // Only the first 10 characters are used, and the time is set to the last second of that
        // hour; for example, hour 13 gives 13:59:59.
        String fileDateStr = yyyy + "-" + mm + "-" + dd + " " + hh + ":59:59";

        return fileDateStr;
    }
}
