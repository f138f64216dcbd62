/*
 * Serves the log screens over HTTP: downloading one stored log file, checking a search regex,
 * paging log search results as JSON, exporting search results as a zip, and resending a date range
 * of logs to the Pacific service. Most endpoints start from getSearchParameters, which turns the
 * request into a RequestParams and splits the node key "group:device:collect" into IDs. A
 * ReadCompressedLogs from ReadLogFactory then reads the logs. For the ctp_flg=1 case,
 * getTargetFileList first runs an unfiltered read on a clone of the parameters, and
 * ReadCompressedCollectLogs reads the rows it returns. Decrypted, decompressed, CSV, zip and gzip
 * files are written to disk and removed in finally blocks once they have been streamed or sent.
 */
package com.selnolia.lsc.web.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.encrypt.EncryptUtil;
import com.selnolia.lsc.utils.file.ArchiveUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.client.utils.CloneUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rauschig.jarchivelib.CompressionType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataController extends BaseController {
    /**
     * Static, so every controller instance shares it; download reads the "encrypt_password" value
     * from it to decrypt ".enc" log files.
     */
    protected static final EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();

    private Logger logger = LogManager.getLogger(DataController.class);

    // グループ単位でチャートタイトルを取得する
    protected String getIterateGroupNamesForChartTitle(GroupMgmtVO grp) {

        // Root groups use their own name alone. Any other group does one lookup of its direct
        // parent, so parent "A" and group "B" give "A > B"; grandparents are never included.
        String chartTitle = "";
        if (grp.isRootGroupId()) {
            chartTitle = grp.getGroupName();

        } else {
            // 親グループ名＞自グループ名
            GroupMgmtVO superGroup = groupDeviceMgmtService.selectGroup(grp.getParentGroupId());
            chartTitle = superGroup.getGroupName() + " > " + grp.getGroupName();
        }

        return chartTitle;
    }

    /**
     * Used to URL-encode the zip download name in csvDownload and as the entry-name encoding in
     * compressAsZipNew.
     */
    private static final String ZIP_ENCODING = "UTF-8";

    /**
     * ログファイルのダウンロードファイル
     */
    @RequestMapping("/log/download.do")
    public void download(HttpServletRequest req, HttpServletResponse resp,
            Model model) {
        // Any exception in the block below, including the checks that throw RuntimeException,
        // reaches the outer catch, which sends the message back as an error_info.txt attachment.
        try {
            // A missing collectId falls back to 0 and is looked up like any other ID.
            Integer collectId = getParamInteger(req, "collectId", 0);
            String fileName = getParamString(req, "fileName", "");
            String targetDate = getParamString(req, "targetDate", "");
            // パス区切りを含むファイル名・日付は受け付けない
            if (fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")
                    || targetDate.contains("/") || targetDate.contains("\\") || targetDate.contains("..")) {
                // Names carrying path separators or ".." get the same message as a missing file,
                // so they are handled exactly like an absent log.
                throw new RuntimeException(getMessages("lsc.download.file.exist.error", req.getLocale()));
            }
            // The collect row supplies the path parts: channelDir/collect_type/device_id/first six
            // chars of targetDate/chars 7-8/collect_id/fileName.gz. A targetDate shorter than
            // eight characters makes substring throw, and that exception goes to the outer catch.
            Map<String, String> col = collectMgmtService.selectCollect(null, null, collectId);
            // ログファイルは圧縮されている
            File logFile = new File(ApplicationConfigUtil.getChannelDirectory(),
                    col.get("collect_type")
                            + "/" + col.get("device_id") + "/"
                            + targetDate.substring(0, 6) + "/" + targetDate.substring(6, 8) + "/"
                            + col.get("collect_id") + "/" + fileName + ".gz");
            // for encryption support
            File encryptedLogFile = new File(logFile.getAbsolutePath() + ".enc");
            // Either the plain ".gz" file or its ".enc" twin must exist; if only the ".enc" file
            // exists, it is decrypted next to it under the plain name.
            if (!logFile.exists() && !encryptedLogFile.exists()) {
                // ログファイルが存在しません
                throw new RuntimeException(getMessages("lsc.download.file.exist.error", req.getLocale()));
            }
            // When the ".enc" file exists, it always wins: it is decrypted onto logFile even if a
            // plain ".gz" file is already there. A false result from decryptFile aborts with the
            // decrypt error message.
            if (encryptedLogFile.exists()) {
                String passwordKey = envMgmtService.getValue("encrypt_password", "");
                if (!EncryptUtil.decryptFile(passwordKey, encryptedLogFile, logFile)) {
                    logger.error("[" + encryptedLogFile.getAbsoluteFile() + "] cannot decrypt. maybe password incorrect?");
                    throw new RuntimeException(getMessages("lsc.download.file.decrypt.error", req.getLocale()));
                }
            }
            // Both are declared outside the inner try so the finally block can close the stream
            // and delete the decompressed copy even when streaming fails.
            File decompressedFile = null;
            FileInputStream fis = null;
            try {
                decompressedFile = getLogFile(logFile);
                // URL-encoding keeps non-ASCII names valid in the Content-Disposition header;
                // URLEncoder turns spaces into "+".
                fileName = URLEncoder.encode(fileName, "UTF-8");

                fis = new FileInputStream(decompressedFile);
                // Set the content type based to octet-stream
                // because its mostly binary content
                resp.setHeader("Content-Type", "application/octet-stream;");
                // Set the http content disposition to attachment
                // and pass the filename along
                resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);

                // Set the description of the content
                resp.setHeader("Content-Description", "LogFile Download");
                // Set the x-frame-options
                resp.setHeader("X-Frame-Options", "SAMEORIGIN");
                // Start reading in the bytes and writing them out
                // to the response's OutputStream
                OutputStream out = resp.getOutputStream();

                // Copies the decompressed file to the response in 1 KB chunks until read reports
                // no more bytes.
                byte buffer[] = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0)
                    out.write(buffer, 0, length);
                out.flush();
            } finally {
                // The stream is closed before the delete below, because the file is still open
                // while the stream exists.
                if (fis != null) {
                    fis.close();
                }
                // The decompressed copy is always temporary; a failed delete is only logged and
                // does not change the response.
                if (decompressedFile != null) {
                    boolean result = decompressedFile.delete();
                    if (!result) {
                        logger.warn("[" + decompressedFile.getAbsoluteFile() + "] cannot delete.");
                    }
                }
                // delete only decrypted temp file
                if (encryptedLogFile.exists()) {
                    // A decrypted logFile exists only when the ".enc" source does, so only that
                    // case deletes it; stored plain ".gz" files are kept.
                    logFile.delete();
                }
            }
        } catch (Exception e) {

            // Only the message is logged here, without the stack trace.
            logger.error(e.getMessage());
            try {
                // The later Content-Type header replaces the text/html type, so the client
                // receives a plain-text attachment holding the exception message.
                resp.setContentType("text/html; charset=UTF-8");
                resp.setCharacterEncoding("UTF-8");
                // Set the content type based to text
                resp.setHeader("Content-Type", "text/plain;");
                // Set the http content disposition to attachment
                // and pass the filename along
                String fileName = "error_info.txt";
                resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                // Set the description of the content
                resp.setHeader("Content-Description", "LogFile Download Fail");
                PrintWriter out = resp.getWriter();
                out.println(e.getMessage());
                out.flush();
            } catch (IOException e1) {
                logger.error(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Decompresses the gzip into the directory that holds the .gz file; download streams the
     * returned file and then deletes it.
     */
    private File getLogFile(File logFile) throws FileNotFoundException {
        File destDir = new File(logFile.getParent());
        File decompressedFile = ArchiveUtil.decompressFile(logFile, destDir, CompressionType.GZIP);
        return decompressedFile;
    }

    @RequestMapping("/log/checkRegex.do")
    @ResponseBody
    public Map<String, Object> checkRegex(HttpServletRequest req, HttpServletResponse resp) {
        // The client reads "status" as "s" or "f" and "message" as the text to display.
        Map<String, Object> model = new HashMap<String, Object>();
        // The keyword arrives Base64-encoded; an absent parameter becomes "", which compiles and
        // yields "s".
        String searchKeyword = getParamBase64DecodedString(req, "search_keyword", "");

        try {
            // Compiled only to validate the syntax, with the same UNICODE_CHARACTER_CLASS flag;
            // the Pattern object is discarded.
            Pattern.compile(searchKeyword, Pattern.UNICODE_CHARACTER_CLASS);
            model.put("status", "s");
            model.put("message", "");

        } catch (PatternSyntaxException e) {
            // Pattern syntax error もその国の言語で表示する
            String message = GlobalMessageSourceAccessor.instance()
                    .getMessage("lsc.download.search.syntax.error", req.getLocale());
            // A syntax error returns "f" plus a message localized to the request's locale.
            model.put("status", "f");
            model.put("message", message);
        }

        return model;
    }

    /**
     * ログファイルのCsv作成ファイル
     */
    @RequestMapping("/log/csv.do")
    public void csvDownload(HttpServletRequest req, HttpServletResponse resp,
            Model model) throws Exception {
        // Builds the same parameters the list endpoint uses, so the export covers the current
        // search.
        RequestParams requestParams = getSearchParameters(req, resp);
        ReadLogFactory factory = new ReadLogFactory();
        // Passes false, which is the same flag list passes when the order is not "desc".
        ReadCompressedLogs readCompressedLogs = factory.createReadLogFactory(false);

        File tempFile = null;
        // For the logview screen with ctp_flg=1, the export reads through the file list from
        // getTargetFileList. Otherwise the normal reader writes the CSV directly.
        if (requestParams.getViewType().equals("logview") && requestParams.getCtpFlg() == 1) {
            try {
                // getTargetFileList overwrites conditions and paging on the object it receives, so
                // it gets a clone. The original, still holding the user's keywords, goes to
                // readLogsAndSaveCsv.
                RequestParams requestParamsTemp = (RequestParams) CloneUtils.clone(requestParams);
                List<List<String>> targetFileLogList = this.getTargetFileList(readCompressedLogs, requestParamsTemp);

                ReadCompressedCollectLogs readCompressedCollectLogs = new ReadCompressedCollectLogs();
                tempFile = readCompressedCollectLogs.readLogsAndSaveCsv(targetFileLogList, requestParams);

            } catch (CloneNotSupportedException e1) {
                // If cloning fails, tempFile stays null, and the existence check below ends the
                // request with nothing written.
                logger.error(e1.getMessage(), e1);
            }

        } else {
            tempFile = readCompressedLogs.readLogsAndSaveCsv(requestParams);
        }

        // ファイル名に付与するcollect_typeのフォーマットを行う
        String sysObjectId = groupDeviceMgmtService.selectDevice(requestParams.getDeviceId()).getSysObjectId();
        Map<String, String> coll = collectMgmtService.selectCollect(null, null, requestParams.getCollectId());
        String deviceName = coll.get("device_name");
        String collectType = coll.get("collect_type");
        String collectName = coll.get("collect_name");
        String moduleName = coll.get("module_name");
        String moduleVersion = coll.get("module_version");
        String deviceId = String.valueOf(coll.get("device_id"));
        String collectTypeFmt = CollectDisplayUtil.getCollectTitle(sysObjectId, collectType,
                deviceId, collectName, moduleName, "", req.getLocale(), moduleVersion);
        // 処理ファイル存在確認
        if (tempFile == null || !tempFile.exists()) {
            // A missing result file ends the request with no body and no attachment headers.
            logger.error("csv download fail. log files no exist or internal error.");
            return;
        } else {
            // An empty export is not sent. Its parent directory is removed, as in the normal
            // cleanup below, which treats the CSV's directory as disposable.
            if (tempFile.length() == 0) {
                FileUtils.deleteDirectory(tempFile.getParentFile());
                return;
            }
        }

        String corefileName = "";
        String fileName = "";

        collectName = URLEncoder.encode(collectName, ZIP_ENCODING);

        String extPart = "";
        // csv_dte_yn selects the extension of the entry inside the zip: "csv" when true, "log"
        // otherwise.
        if (requestParams.isCsvDteYn()) {
            extPart = "csv";
        } else {
            extPart = "log";
        }

        // For device "sw01" and title "Syslog", the entry is "sw01(Syslog).csv" and the download
        // is "sw01(Syslog).csv.zip". Slashes become "_" so a title such as "a/b" cannot add a
        // folder level to the entry.
        corefileName = deviceName + "(" + collectTypeFmt + ")." + extPart;
        corefileName = corefileName.replaceAll("/", "_");

        fileName = corefileName + ".zip";

        // ファイル名をレスポンスにセットします
        resp.setHeader("Content-Type", "application/octet-stream;");
        // Headers are set before getOutputStream below; once bytes are written, an error can no
        // longer change them.
        resp.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, ZIP_ENCODING));

        // Set the description of the content
        resp.setHeader("Content-Description", "LogFile Download");
        // Set the x-frame-options
        resp.setHeader("X-Frame-Options", "SAMEORIGIN");
        // Start reading in the bytes and writing them out
        // to the response's OutputStream
        OutputStream out = resp.getOutputStream();

        // Kept outside the try so the finally block can delete it even when zipping throws.
        File compressedFile = null;

        try {
            // ファイルをZIPへ圧縮する
            compressedFile = compressAsZip(tempFile, corefileName);

            // Zipファイルを読み込む
            FileInputStream is = new FileInputStream(compressedFile);
            // バッファを作成する
            byte[] buffer = new byte[20140];
            // Copies the zip to the response in 20140-byte chunks.
            int len = 0;
            // Zipファイルをストリームに出力する
            while ((len = is.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            is.close();
        } catch (Exception e) {
            // Errors are only logged. The client may receive a truncated zip, since the headers
            // have already been sent.
            logger.error(e.getMessage(), e);
        } finally {
            // ファイルを削除する
            FileUtils.deleteDirectory(tempFile.getParentFile());
            FileUtils.deleteQuietly(compressedFile);
        }

        // Flushed after cleanup; the zip bytes are already in the response stream.
        out.flush();
    }

    /**
     * ログファイルリスト生成処理ファイル
     */
    @RequestMapping("/log/list.do")
    @ResponseBody
    public Map<String, Object> list(HttpServletRequest req, HttpServletResponse resp) {
        // The search response map; its "status" key is "s" or "f".
        Map<String, Object> model = new HashMap<String, Object>();

        try {
            // Parsing happens inside the try, so a bad parameter produces status "f" instead of an
            // exception.
            RequestParams requestParams = getSearchParameters(req, resp);

            FileCollectionMgmtVO vo = null;

            // The file-collection settings are loaded only for the logview screen; vo stays null
            // for other view types.
            if (requestParams.getViewType().equals("logview")) {
                vo = this.collectMgmtService.selectFileCollection(requestParams.getCollectId());
            }

            // With no node key, or a file collection whose codeset is 98, no read happens. An
            // empty page with zero counts is returned, echoing draw and the search inputs.
            if (requestParams.getNodeKey() == null ||
                    (vo != null && vo.getCodeset() == 98)) {
                List<List<String>> itemList = Lists.newArrayList();
                model.put("status", "s");
                model.put("searchTypeSelect", requestParams.getSearchTypeSelect());
                model.put("searchKeyword", requestParams.getSearchKeyword());
                model.put("draw", requestParams.getDraw());
                model.put("pageNum", requestParams.getPageNum());
                model.put("data", itemList);
                model.put("dataSize", itemList.size());
                model.put("startDate", requestParams.getStartDate());
                model.put("endDate", requestParams.getEndDate());
                model.put("recordsTotal", 0);
                model.put("recordsFiltered", 0);
                model.put("nextLineNum", 0);
                model.put("prevLineNum", 0);
                model.put("preFileName", "");
                return model;
            }

            ReadResponse response = null;
            ReadLogFactory factory = new ReadLogFactory();
            // The reader is built for descending order only when "order[0][dir]" is "desc", which
            // is the default when the parameter is absent.
            ReadCompressedLogs readCompressedLogs = factory.createReadLogFactory("desc".equals(requestParams.getOrderDirection()));

            // Same branch as csvDownload. A clone gives the target rows, and
            // searchFromCollectLogFiles applies the original parameters with keywords to them.
            if (requestParams.getViewType().equals("logview") && requestParams.getCtpFlg() == 1) {
                try {
                    RequestParams requestParamsTemp = (RequestParams) CloneUtils.clone(requestParams);
                    List<List<String>> targetFileLogList = this.getTargetFileList(readCompressedLogs, requestParamsTemp);

                    response = this.searchFromCollectLogFiles(targetFileLogList, requestParams);

                } catch (CloneNotSupportedException e1) {
                    logger.error(e1.getMessage(), e1);
                }

            } else {
                // Plain view: one read applies the date range, keywords and paging in
                // requestParams.
                response = readCompressedLogs.readLogs(requestParams);
            }

            // draw is echoed back so the client can match replies to requests. The next/prev file
            // name and line number let the next call continue from where this read stopped.
            model.put("status", "s");
            model.put("draw", requestParams.getDraw());
            model.put("searchKeyword", requestParams.getSearchKeyword());
            model.put("pageNum", response.getCurrentPage());
            model.put("data", response.getReadList());
            model.put("dataSize", response.getReadList().size());
            model.put("startDate", requestParams.getStartDate());
            model.put("endDate", requestParams.getEndDate());
            // recordsTotal and recordsFiltered both carry the same row count.
            model.put("recordsTotal", response.getReadRowCount());
            model.put("recordsFiltered", response.getReadRowCount());
            model.put("nextLineNum", response.getNextLineNumber());
            model.put("nextFileName", response.getNextProcessedFileName());
            model.put("prevLineNum", response.getPrevLineNumber());
            model.put("prevFileName", response.getPrevProcessedFileName());
        } catch (Exception e) {
            // On any failure only "status" = "f" is returned; the client gets no data or paging
            // keys.
            model.put("status", "f");
            logger.error(e.getMessage(), e);
        }

        return model;
    }

    /**
     * Mutates the given parameters: it clears the keyword conditions and resets to page 1, start
     * 0, so the read is unfiltered and starts at the beginning. Callers pass a clone to keep their
     * own parameters intact.
     */
    List<List<String>> getTargetFileList(ReadCompressedLogs readCompressedLogs, RequestParams requestParams) {
        requestParams.setConditionList(null);
        requestParams.setPageNum(1);
        requestParams.setStartNum(0);

        // Each inner list of the result is one row from readLogs; callers pass these rows to
        // ReadCompressedCollectLogs as the files to search.
        ReadResponse response = readCompressedLogs.readLogs(requestParams);
        List<List<String>> targetFileLogList = response.getReadList();
        return targetFileLogList;
    }

    /**
     * Returns an empty ReadResponse when no collect ID was parsed, which happens when the node key
     * has fewer than three ":" parts.
     */
    private ReadResponse searchFromCollectLogFiles(List<List<String>> fileHistoryLogList, RequestParams requestParams) {

        ReadResponse response = new ReadResponse();

        if (requestParams.getCollectId() == null) {
            return response;
        }

        ReadCompressedCollectLogs readCompressedLogs = new ReadCompressedCollectLogs();
        // Reads the given file rows with the caller's original keyword and paging parameters.
        response = readCompressedLogs.readLogs(fileHistoryLogList, requestParams);

        return response;
    }

    /**
     * Builds a one-entry zip in the system temp directory using commons-compress, with the entry
     * name written in UTF-8.
     */
    public File compressAsZipNew(File f, String corefileName) throws IOException {
        // The temp file is created before the try, so a path is always returned, even one holding
        // an incomplete archive if writing failed.
        File targetFile = File.createTempFile("tmp", ".zip");

        int size = 1024;
        // バッファを生成しておきます。
        byte[] buf = new byte[size];

        FileInputStream fis = null;
        ZipArchiveOutputStream zos = null;
        BufferedInputStream bis = null;

        try {

            // 出力先のファイルを指す
            zos = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
            // ファイルの文字コードとしてUTF-8を設定
            zos.setEncoding(ZIP_ENCODING);

            // Zip対象のファイルストリーム
            fis = new FileInputStream(f);
            // BufferedInputStream
            bis = new BufferedInputStream(fis, size);

            // ZipArchiveEntryを生成して、putArchiveEntry()します。
            ZipArchiveEntry entry = new ZipArchiveEntry(corefileName);
            // Entry data must be written between putArchiveEntry and closeArchiveEntry; the
            // archive is finalized only when zos is closed in the finally block.
            zos.putArchiveEntry(entry);

            // バッファを使って圧縮対象ファイルから読み込んで、Zipストリームに出力します。
            int len;
            // Reads up to 1024 bytes at a time until end of stream (-1).
            while ((len = bis.read(buf, 0, size)) != -1) {
                zos.write(buf, 0, len);
            }

            // エントリをclose()します。
            zos.closeArchiveEntry();

        } catch (Exception e) {
            // Only logged; the caller still receives targetFile.
            logger.error(e.getMessage(), e);
        } finally {

            // bis wraps fis, so closing bis already closes fis; the second close has no further
            // effect on the data.
            if (bis != null) {
                bis.close();
            }

            if (fis != null) {
                fis.close();
            }

            // Closing the archive stream writes the zip's central directory; without it the file
            // would not open as a zip.
            if (zos != null) {
                zos.close();
            }
        }

        return targetFile;

    }

    /**
     * Same contract as compressAsZipNew but built on java.util.zip. csvDownload uses it to wrap
     * the export as a single entry named corefileName.
     */
    public File compressAsZip(File f, String corefileName) throws IOException {
        // Created before the try, so an IOException during copying still returns this possibly
        // incomplete zip; the caller deletes it afterwards.
        File targetFile = File.createTempFile("tmp", ".zip");

        ZipOutputStream zout = null;
        FileInputStream fin = null;

        try {

            // ファイルを読み込み
            fin = new FileInputStream(f);
            byte buffer[] = new byte[1024];
            // ZipOutputStreamにStream情報を読み込ませる
            zout = new ZipOutputStream(new FileOutputStream(targetFile), StandardCharsets.UTF_8);
            // One entry only; its name is the visible file name the user gets after unzipping.
            zout.putNextEntry(new ZipEntry(corefileName));
            int len = 0;
            // 圧縮処理をする
            while ((len = fin.read(buffer)) > 0)
                zout.write(buffer, 0, len);
            // Close	処理
            zout.closeEntry();

        } catch (IOException ioe) {
            // Errors are logged, not rethrown, so callers cannot tell a failed zip from a good one
            // by exceptions.
            logger.error(ioe.getMessage(), ioe);

        } finally {
            if (fin != null) {
                try {
                    // Each close is wrapped separately so a failure closing the input does not
                    // stop the zip from being finalized.
                    fin.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (zout != null) {
                try {
                    zout.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        return targetFile;
    }

    /**
     * Gzips f into a new temp ".gz" file with a 10 KB buffer. Read or write errors are logged, and
     * the temp file is still returned; the caller rejects an empty result.
     */
    private File compressAsGzip(File f) throws IOException {
        File targetFile = File.createTempFile("tmp", ".gz");

        // Gzip圧縮出力ストリーム
        byte[] buffer = new byte[10240];
        GZIPOutputStream gout = null;
        FileInputStream in = null;
        try {
            gout = new GZIPOutputStream(new FileOutputStream(targetFile));

            in = new FileInputStream(f);

            // gzファイルに圧縮処理
            // 読み込むファイルが存在しない場合、読み込みできるサイズがない場合は終了
            int read;
            // Stops only at end of stream (-1), so a zero-length input produces a gzip holding
            // just header and trailer.
            while ((read = in.read(buffer)) != -1) {
                gout.write(buffer, 0, read);
            }

            // 溜まったバッファを出力
            gout.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

        } finally {
            if (in != null) {
                in.close();
            }
            // 出力先のファイル閉じ
            if (gout != null) {
                // close finishes the gzip stream and writes its trailer; flush alone would leave
                // the .gz incomplete.
                gout.close();
            }
        }

        return targetFile;
    }

    /**
     * Builds RequestParams from request parameters with defaults: view "logview", ctp_flg 0, order
     * "desc", page 1, 100 rows, is_next true.
     */
    RequestParams getSearchParameters(HttpServletRequest req, HttpServletResponse resp) {
        RequestParams requestParams = new RequestParams();
        requestParams.setViewType(getParamString(req, "view_type", "logview"));
        requestParams.setCtpFlg(getParamInteger(req, "ctp_flg", 0)); // 反映ログ判定フラグ 0:通常ログ 1:反映ログ
        requestParams.setOrderDirection(getParamString(req, "order[0][dir]", "desc"));

        requestParams.setNodeKey(req.getParameter("node_key"));
        requestParams.setSearchTypeSelect(req.getParameter("search_type_select"));

        // Keywords arrive Base64-encoded and are parsed into conditions right away.
        requestParams.setSearchNormalKeywords(getParamBase64DecodedString(req, "normal_search_keywords", ""));

        requestParams.setConditionList(getSearchConditionList(requestParams.getSearchNormalKeywords()));

        requestParams.setPrevProcessedFileName(getParamString(req, "prev_fnm", ""));
        requestParams.setNextProcessedFileName(getParamString(req, "next_fnm", ""));
        requestParams.setNextLineNumber(getParamInteger(req, "next_lnum", 0));
        requestParams.setPrevLineNumber(getParamInteger(req, "prev_lnum", 0));
        requestParams.setStartDate(getParamString(req, "start_date", ""));
        requestParams.setEndDate(getParamString(req, "end_date", ""));
        requestParams.setPageNum(getParamInteger(req, "page_num", 1));
        requestParams.setNext(getParamBoolean(req, "is_next", true));
        requestParams.setRowNum(getParamInteger(req, "row_num", 100));
        // Offset of the first row: page 3 with 100 rows gives (3-1)*100 = 200. A page_num of 0
        // gives a negative offset.
        requestParams.setStartNum(
                (requestParams.getPageNum() - 1) * requestParams.getRowNum());

        Integer draw = getParamInteger(req, "draw", 0);
        requestParams.setDraw(draw);
        requestParams.setCsvDteYn(getParamBoolean(req, "csv_dte_yn", false));

        // Without a node key, no IDs or group list are set; list and other callers handle this
        // case separately.
        if (requestParams.getNodeKey() == null) {
            return requestParams;
        }

        // An empty node key leaves idLength at 0, so groupId stays null and a list holding only
        // null is stored below.
        int idLength = 0;
        // nodeKeyからグループと機器とログ種別のIDを取得する
        if (requestParams.getNodeKey() != null && !requestParams.getNodeKey().isEmpty()) {
            String[] ids = requestParams.getNodeKey().split(":");
            idLength = ids.length;
        }

        List<Integer> subGroupIds = Lists.newArrayList();
        Integer groupId = null;

        // Node key "3:12:45" gives group 3, device 12 and collect 45. NumberUtils.toInt turns
        // non-numeric parts into 0 instead of throwing.
        if (idLength > 0) {
            String[] ids = requestParams.getNodeKey().split(":");
            groupId = NumberUtils.toInt(ids[0]);
            // The group is looked up for every non-empty key, but it is used only in the one-part
            // case.
            GroupMgmtVO grp = groupDeviceMgmtService.selectGroup(groupId);

            // A one-part key covers the group itself; only a root group also pulls in its
            // sub-group IDs.
            if (ids.length == 1) {
                if (grp.isRootGroupId()) {
                    subGroupIds = groupDeviceMgmtService.selectSubGroupIdList(grp.getGroupId());
                }

            } else if (ids.length == 2) {
                requestParams.setDeviceId(NumberUtils.toInt(ids[1]));

            } else if (ids.length == 3) {
                requestParams.setDeviceId(NumberUtils.toInt(ids[1]));
                requestParams.setCollectId(NumberUtils.toInt(ids[2]));
            }
        }

        // The selected group is always added after any sub-groups, so the list is never empty.
        subGroupIds.add(groupId);
        requestParams.setSubGroupIds(subGroupIds);
        return requestParams;
    }

    /**
     * Parses "kw1§1※kw2§2" into [{keyword:kw1, condType:1}, {keyword:kw2, condType:2}]. null or ""
     * yields null, meaning no conditions.
     */
    private List<Map<String, String>> getSearchConditionList(String keywords) {
        if (keywords == null || keywords.isEmpty()) {
            return null;
        }

        List<Map<String, String>> list = Lists.newArrayList();

        String[] items = keywords.split("※");

        for (String item : items) {
            // An item with no "§" has no arry[1], and the next put throws
            // ArrayIndexOutOfBoundsException, which fails the whole parameter parse.
            String[] arry = item.split("§");
            Map<String, String> map = Maps.newHashMap();
            map.put("keyword", arry[0]);
            map.put("condType", arry[1]);
            list.add(map);
        }

        return list;
    }

    @RequestMapping("/log/resendLog.do")
    @ResponseBody
    public Map<String, Object> resendLog(HttpServletRequest req, HttpServletResponse resp) {
        // The reply uses "status" ("s"/"f") and a localized "message"; pacificSendFile supplies it
        // on the send path.
        Map<String, Object> model = new HashMap<String, Object>();
        RequestParams requestParams = getSearchParameters(req, resp);
        File tempFile = null;

        // These may be null when the node key has fewer parts; they are used only for logging and
        // the send-file name.
        Integer deviceId = requestParams.getDeviceId();
        Integer collectId = requestParams.getCollectId();

        try {

            logger.info("resend start. deviceId=" + deviceId + ", collectId=" + collectId);

            // 本日の範囲検索は再送対象から除外します
            if (DateUtil.isTodayInRange(requestParams.getStartDate(), requestParams.getEndDate())) {
                // A range that includes today is refused with a localized message before any file
                // is built.
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.log.cloud.resend.today.excluded");
                model.put("status", "f");
                model.put("message", message);
                return model;
            }

            // 対象日付ログを一つに結合します
            tempFile = getLogFileBySearchCondition(requestParams);

            // A missing or empty merged file is reported as "no data" and nothing is sent.
            if (tempFile == null || !tempFile.exists() || tempFile.length() == 0) {
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.log.cloud.resend.nodata");
                model.put("status", "f");
                model.put("message", message);
                return model;
            }

            // pacificへ送信できるファイル形式にします
            File sendFile = createPacificSendFileGzip(tempFile, String.valueOf(deviceId), String.valueOf(collectId));
            // 再送処理を実行します
            model = pacificSendFile(sendFile, 1);

        } catch (Exception e) {
            // Any failure, including a rethrown clone failure, gets the generic "resend ng"
            // message.
            String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.log.cloud.resend.ng");
            logger.error(e.getMessage(), e);
            model.put("status", "f");
            model.put("message", message);
            return model;

        } finally {

            // Removes the whole parent directory of the merged file. The gzip copy sent to Pacific
            // is a separate temp file and is deleted by pacificSendFile.
            if (tempFile != null && tempFile.exists()) {
                // ファイルを削除する
                try {
                    FileUtils.deleteDirectory(tempFile.getParentFile());
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // Logged on every exit, including early returns, because it sits in finally.
            logger.info("resend end. deviceId=" + deviceId + ", collectId=" + collectId);
        }

        return model;
    }

    /**
     * Sends the file through PacificApi.resend and maps the result to status "s" or "f". The file
     * is deleted afterwards whatever the outcome.
     */
    protected Map<String, Object> pacificSendFile(File file, int fileType) {
        Map<String, Object> model = new HashMap<String, Object>();

        // Encryption is on only when config "file_encrypt" equals exactly 1.
        boolean encrypt = ApplicationConfigUtil.getIntValue("file_encrypt", 0) == 1;
        // One value, defaulting to 300000 ms, serves as both the read timeout and the
        // connect-request timeout.
        int connectRequestTimeout = ApplicationConfigUtil.getIntValue("file_sync_read_timeout", 300000);

        PacificApi connection = new PacificApi();
        connection.setReadTimeout(connectRequestTimeout);
        connection.setConnectRequestTimeout(connectRequestTimeout);

        try {
            /**
             * 再送処理を実行します。
             */
            PacificResult response = connection.resend(file, fileType, encrypt);

            // 再送結果を判定
            if (!response.isSuccess()) {
                // The response code and server message go only to the log; the user sees the
                // generic localized message.
                logger.error("resendFile(" + file.getName() + ") ng."
                        + " responseCode=" + response.getResponseCode()
                        + ", message=" + response.getMessage());

                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.log.cloud.resend.ng");
                model.put("status", "f");
                model.put("message", message);

            } else {
                logger.info("resendFile(" + file.getName() + ") ok."
                        + " responseCode=" + response.getResponseCode()
                        + ", message=" + response.getMessage());

                model.put("status", "s");
                model.put("message", "");
            }

        } catch (Exception e) {
            String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.log.cloud.resend.ng");
            logger.error("resendFile(" + file.getName() + ") exception.", e);
            model.put("status", "f");
            model.put("message", message);
            return model;

        } finally {
            try {
                // Runs on success, failure and exception, so a failed send leaves no copy to retry
                // from.
                if (file.exists()) {
                    Files.deleteIfExists(file.toPath());
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return model;
    }

    /**
     * Gzips the merged log and renames it to "<deviceId>_<collectId>_<yyyyMMddHHmmss>.gz" in the
     * same temp directory. Two calls within the same second for the same IDs would target the same
     * name.
     */
    File createPacificSendFileGzip(File file, String deviceId, String collectId) throws IOException {
        Date date = new Date();
        String dateTime = DateUtil.formatDate(date, "yyyyMMddHHmmss");
        String corefileName = deviceId + "_" + collectId + "_" + dateTime + ".gz";

        Path oldPath = null;

        try {
            // ファイルを変換します
            File compressedFile = compressAsGzip(file);
            // compressAsGzip logs its errors instead of throwing, so an empty or missing output is
            // turned into an IOException here.
            if (compressedFile == null || !compressedFile.exists() || compressedFile.length() == 0) {
                throw new IOException("compressAsGzip failed or produced empty file");
            }

            oldPath = compressedFile.toPath();
            // resolveSibling keeps the renamed file in the same directory as the temp gzip.
            Path newPath = oldPath.resolveSibling(corefileName);
            // 機器ID、コレクションID、日時を含めたファイル名に変更します
            Files.move(oldPath, newPath);
            // The finally block still runs after this return.
            return newPath.toFile();

        } finally {
            /**
             * 移動元の圧縮ファイルが残っていれば削除します。
             */
            if (oldPath != null) {
                // After a successful move the old path no longer exists, so this is a no-op. It
                // removes the temp gzip only when the move failed.
                Files.deleteIfExists(oldPath);
            }
        }
    }

    /**
     * Writes the search result as one log file for resendLog; returns null when the collect is
     * unknown.
     */
    File getLogFileBySearchCondition(RequestParams requestParams) throws Exception {
        File tempFile = null;
        ReadLogFactory factory = new ReadLogFactory();
        ReadCompressedLogs readCompressedLogs = factory.createReadLogFactory(false);

        Map<String, String> coll = collectMgmtService.selectCollect(null, null, requestParams.getCollectId());
        // A null return makes resendLog report "no data" rather than an error.
        if (coll == null) {
            logger.warn("resend aborted. collect not found. collectId=" + requestParams.getCollectId());
            return null;
        }

        String collectType = coll.get("collect_type");

        // Unlike list and csvDownload, this branch checks only ctp_flg, not the view type.
        if (requestParams.getCtpFlg() == 1) {
            try {
                RequestParams requestParamsTemp = (RequestParams) CloneUtils.clone(requestParams);
                List<List<String>> targetFileLogList = this.getTargetFileList(readCompressedLogs, requestParamsTemp);

                ReadCompressedCollectLogs readCompressedCollectLogs = new ReadCompressedCollectLogs();
                tempFile = readCompressedCollectLogs.readLogsAndSaveLogFile(targetFileLogList, requestParams);

            } catch (CloneNotSupportedException e1) {
                logger.error(e1.getMessage(), e1);
                // Rethrown so resendLog's catch replies "resend ng" instead of reporting no data.
                throw e1;
            }

        } else {
            // The collect type from the collect row is passed along with the search parameters.
            tempFile = readCompressedLogs.readLogsAndSaveLogFile(requestParams, collectType);
        }

        return tempFile;
    }
}
