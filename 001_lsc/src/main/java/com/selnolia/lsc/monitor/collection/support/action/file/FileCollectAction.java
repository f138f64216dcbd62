/*
 * Collects a log file from a remote or local source, rewrites it into a UTF-8 relay file with two
 * date columns in front of each line, checks each line against configured regular expressions, and
 * reports the outcome. processQueriesByPattern retries processQuery, which runs runCollect:
 * acquireFile picks a download method by collect type, decompressFile unpacks the download,
 * transformLog rewrites and matches lines, checkFileSize sets the size flag, compressAndEncrypt
 * archives the download, and the rewritten file is moved to the sync directory. These steps leave
 * their results in instance fields (collectResponse, pendingAlerts, allMatchedPatterns,
 * fileSizeExceeded, lineCount). processLogging, processAcquireAlerting and processMonitorAlerting
 * read those fields to write the collect log, emit the collect event and send alert mails, so the
 * collect must run before them.
 */
package com.selnolia.lsc.monitor.collection.support.action.file;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.log.vo.CollectLogMgmtVO;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.NamedExpression;
import com.selnolia.lsc.monitor.collection.support.action.file.method.FileCollectMethod;
import com.selnolia.lsc.monitor.collection.support.action.file.method.FtpFileMethod;
import com.selnolia.lsc.monitor.collection.support.action.file.method.HttpFileMethod;
import com.selnolia.lsc.monitor.collection.support.action.file.method.LocalFileMethod;
import com.selnolia.lsc.monitor.collection.support.action.file.method.LocalTransferMethod;
import com.selnolia.lsc.monitor.collection.support.action.file.method.ScpFileDownloadAction;
import com.selnolia.lsc.monitor.collection.support.action.file.response.FileDownloadResponse;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.EventWriterHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.FileCollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.engine.service.FailedFileReloadPolicy;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.date.AbstractExtractor;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.date.YYYY_MM_DD_HH_MM_SS_Extractor;
import com.selnolia.lsc.utils.encrypt.EncryptUtil;
import com.selnolia.lsc.utils.file.ArchiveUtil;
import com.selnolia.lsc.utils.file.ReverseLineReader;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.NristUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rauschig.jarchivelib.CompressionType;

public class FileCollectAction extends AbstractMonitor {
  private static final Logger logger = LogManager.getLogger(FileCollectAction.class);
  private static Map<Integer, Long> lastCollectTimes = Maps.newConcurrentMap();
  private LogDataManagementService logDataService = LogDataManagementService.instance();
  private final String valueSeparator = " / ";
  private final String fieldDelimiter = ",";
  private final String lineSeparator = System.getProperty("line.separator");
  private FileCollectionConfiguration fileConfig = null;
  /**
   * Placeholder values; processQueriesByPattern re-reads both settings from the application config
   * on every call, with 1 and 20 as fallbacks.
   */
  private int retryCount = 1;
  private int retryInterval = 20;
  private int alertInterval = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("file_alert_interval"), 10);
  /**
   * Limit in bytes, defaulting to 4294967296 (2^32). It is compared only in reportCollectEvent,
   * where reaching it sets the event's file size status to 2.
   */
  private long maxFileSize = NumberUtils.toLong(ApplicationConfigUtil.getConfigValue("file_max_size"), 4294967296L);

  /**
   * Counts every source line transformLog reads. It is reported as the collect count and, on a
   * clean success, as the event's observed value.
   */
  private int lineCount = 0;
  protected FileCollectMethod collectMethod;
  protected FileDownloadResponse collectResponse = null;
  /**
   * Set by checkFileSize when the downloaded file falls outside the configured size bounds.
   * Logging, event building and alerting read it after the collect.
   */
  private boolean fileSizeExceeded = false;
  /**
   * Set false here and in the constructor. When true, runCollect skips compressAndEncrypt,
   * handleMissingFile does nothing, and processLogging sends no collect event.
   */
  private boolean localFileMode = false;
  /**
   * Used only in the Linux-move case of transformLog, to take each line's date from the log text
   * itself.
   */
  private AbstractExtractor dateExtractor = new YYYY_MM_DD_HH_MM_SS_Extractor();

  /**
   * Per-line scratch filled by matchFilters. transformLog drains and clears it after each warning
   * line.
   */
  private List<String> matchedLines = Lists.newArrayList();
  private Map<String, NamedExpression> matchedPatterns = Maps.newHashMap();
  /**
   * Collects every matched expression over the whole file, keyed by expression text, so a pattern
   * hit on many lines appears once. processLogging and reportCollectEvent read it.
   */
  private Map<String, NamedExpression> allMatchedPatterns = Maps.newHashMap();
  /**
   * One alert mail per warning line. processMonitorAlerting sends only the first, and a non-empty
   * list marks the run as having a text-match alert.
   */
  private List<AlertMailMgmtVO> pendingAlerts = Lists.newArrayList();

  public FileCollectAction(MonitorConfiguration monitorConfig) {
    super(monitorConfig);
    // The cast requires that file-collect monitors are built with a FileCollectionConfiguration.
    fileConfig = (FileCollectionConfiguration)this.monitorConfig.getCollection();
    localFileMode = false;
  }

  public List<String> getMatchedLines() {
    return matchedLines;
  }

  public Map<String, NamedExpression> getMatchedPatterns() {
    return matchedPatterns;
  }

  @Override
  protected ActionRecord processQueriesByPattern() {
    // The settings are re-read on each run, so a configuration change takes effect on the next
    // poll. Non-numeric values fall back to 1 try and 20 seconds.
    retryCount = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("file_retry"), 1);
    retryInterval = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("file_retry_interval"), 20);
    // retryValueList is inherited state. It is cleared so records from an earlier poll do not mix
    // into this one's retry history.
    retryValueList.clear();
    // With retryCount at 0 or below the loop never runs and no attempt is recorded.
    for (int i = 0; i < retryCount; i++) {
      ActionRecord value = processQuery();
      retryValueList.add(value);
      if (value.getStatus() == MonitorStatus.OK) {
        break;
      }
      // The sleep follows every non-OK attempt, including the last one. For example, 3 tries at 20
      // seconds that all fail spend 60 seconds sleeping, in 20-second waits.
      if (retryCount > 1) {
        try {
          long ms = (retryInterval * 1000L);
          Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
        }
      }
    }
    return getLastActionValue();
  }

  @Override
  protected List<MonitorHandler> createEventHandler() {
    List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
    MonitorHandler eventHandler = new EventWriterHandler();
    eventHandlers.add(eventHandler);
    return eventHandlers;
  }

  @Override
  protected ActionRecord processQuery() {
    try {
      // runCollect catches its own exceptions. This outer guard turns anything still escaping into
      // a FAIL record, and both paths stamp the end time.
      ActionRecord value = runCollect();
      value.markMonitorEndNow();
      return value;
    }
    catch(Exception e) {
      logger.error(e.getMessage(), e);
      ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
      value.setValue(false);
      value.setMonitorStart(monitorConfig.getMonitoringDatetime());
      value.setDecisionReason(e.getMessage());
      value.markMonitorEndNow();
      return value;
    }
  }

  private ActionRecord runCollect() {
    final String collectType = monitorConfig.getCollectType();
    try {
      logger.info(fileConfig.getCollectName() + " download start.");
      collectResponse = acquireFile(collectType);

      // A failed download returns here without throwing. The history row is set to "N" once, and
      // the download's own message becomes the decision reason.
      if (!collectResponse.isSuccess()) {
        FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
        ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
        value.setMonitorStart(monitorConfig.getMonitoringDatetime());
        value.setValue(false);
        value.setDecisionReason(collectResponse.getMessage());
        return value;
      }

      File decompressedFile = null;
      // Codeset 98 bypasses decompression. transformLog handles the same codeset by copying the
      // file verbatim.
      if (fileConfig.getCodeset() == 98) {
        decompressedFile = collectResponse.getLocalFile();
      }
      else {
        decompressedFile = decompressFile(collectResponse.getLocalFile());
      }

      // Each failure branch below deletes the files made so far and stores the message on
      // collectResponse, where processLogging reads the error text. It then throws to the catch at
      // the end, which builds the FAIL record.
      if (decompressedFile == null) {
        deleteFile(collectResponse.getLocalFile());
        String msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.decompress.fail");
        collectResponse.setSuccess(false);
        collectResponse.setMessage(msg);
        collectResponse.setError(msg);
        throw new Exception(msg);
      }

      logger.info(fileConfig.getCollectName() + " [" + collectResponse.getLocalFile() + "] decompressed.");

      // The monitoring datetime becomes the default for both date columns that transformLog
      // prepends to each line.
      File transformFile = transformLog(decompressedFile, monitorConfig.getMonitoringDatetime());

      if (transformFile == null) {
        deleteFile(collectResponse.getLocalFile());
        deleteFile(decompressedFile);
        String msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.transform.fail");
        collectResponse.setSuccess(false);
        collectResponse.setMessage(msg);
        collectResponse.setError(msg);
        throw new Exception(msg);
      }
      logger.info(fileConfig.getCollectName() + " [" + collectResponse.getLocalFile() + "] transformed.");

      // checkFileSize measures collectResponse's local file, not the decompressed file passed to
      // it.
      checkFileSize(decompressedFile);

      // Archives the raw download next to itself as .gz, or .gz.enc when encryption is on. The
      // intermediate .src file is not archived.
      if (!localFileMode && !compressAndEncrypt(collectResponse.getLocalFile())) {
        deleteFile(collectResponse.getLocalFile());
        deleteFile(decompressedFile);
        String msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.compress.fail");
        collectResponse.setSuccess(false);
        collectResponse.setMessage(msg);
        collectResponse.setError(msg);
        throw new Exception(msg);
      }

      // Only the archive and the transformed file survive a successful run. The download and its
      // .src copy are removed here.
      deleteFile(decompressedFile);
      deleteFile(collectResponse.getLocalFile());

      // Without an available license the run still reports OK and updates history to "Y", but the
      // transformed output is discarded.
      if (LicenseManager.isServiceAvailable()) {
        moveToSyncDirectory(transformFile);
        logger.info(fileConfig.getCollectName() + " [" + collectResponse.getLocalFile() + "] ready to send.");
      }
      else {
        deleteFile(transformFile);
      }

      logger.info(fileConfig.getCollectName() + " [" + collectResponse.getLocalFile() + "] action completed.");
      ActionRecord value = new ActionRecord(MonitorStatus.OK);
      value.setValue(true);
      value.setMonitorStart(monitorConfig.getMonitoringDatetime());
      FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "Y");
      return value;
    }
    catch (Exception e) {
      FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
      ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
      value.setValue(false);
      value.setMonitorStart(monitorConfig.getMonitoringDatetime());
      value.setDecisionReason(e.getMessage());
      return value;
    }
  }

  /**
   * Maps the collect type code to a download method and runs it. collectMethod is reset first so a
   * method from an earlier run is never reused, and it is kept so reportCollectEvent can name the
   * local file on failure. An unknown type throws, which runCollect turns into a FAIL record.
   */
  protected FileDownloadResponse acquireFile(final String collectType)
    throws Exception {
    collectMethod = null;

    if (collectType.equalsIgnoreCase("HTP")) {
      collectMethod = new HttpFileMethod(monitorConfig, false);
      return collectMethod.execute();
    }
    else if (collectType.equalsIgnoreCase("HTS")) {
      collectMethod = new HttpFileMethod(monitorConfig, true);
      return collectMethod.execute();
    }
    else if (collectType.equalsIgnoreCase("FPT") ||
      collectType.equalsIgnoreCase("FPS")) {
      collectMethod = new FtpFileMethod(monitorConfig);
      return collectMethod.execute();
    }
    else if (collectType.equalsIgnoreCase("SCP")) {
      collectMethod = new ScpFileDownloadAction(monitorConfig);
      return collectMethod.execute();
    }
    else if (collectType.equalsIgnoreCase("FLC")) {
      collectMethod = new LocalTransferMethod(monitorConfig, false);
      return collectMethod.execute();
    }
    else if (collectType.equalsIgnoreCase("FLM")) {
      collectMethod = new LocalTransferMethod(monitorConfig, true);
      return collectMethod.execute();
    }
    else if (collectType.equalsIgnoreCase("FTS")) {
      collectMethod = new LocalFileMethod(monitorConfig);
      return collectMethod.execute();
    }

    throw new RuntimeException(GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.warning.unsupport"));
  }

  /**
   * Every successful branch yields the source path plus ".src", for example /work/a.log.gz
   * becoming /work/a.log.gz.src. The compression name is looked up in dictionary 5. An empty name
   * means plain copy, and a name other than zip, gz or bz2 returns null, which runCollect treats
   * as a decompression failure.
   */
  protected File decompressFile(final File srcFile)
    throws Exception {
    File decompressedFile = null;

    File destDir = new File(srcFile.getParent());

    final String decompressedFileExt = ".src";
    File errFile = new File(srcFile.getAbsoluteFile() + decompressedFileExt);
    // A leftover .src file from an earlier run is removed first, so the copy and the zip move
    // below do not collide with it.
    if (errFile.exists()) {
      FileUtils.forceDelete(errFile);
    }

    String compressType = codeDictionaryMgmtService.getDictValueString(5, fileConfig.getCompressType());
    if (compressType.equals("")) {
      decompressedFile = new File(srcFile.getAbsoluteFile() + decompressedFileExt);
      FileUtils.copyFile(srcFile, decompressedFile);
    }
    else if (compressType.equals("zip")) {
      decompressedFile = ArchiveUtil.unzipFirstEntry(srcFile, destDir);
      if (decompressedFile != null) {
        // The first archive entry is extracted under its own name and then renamed to the common
        // .src name, so later steps need not know the entry name.
        FileUtils.moveFile(decompressedFile, new File(srcFile + decompressedFileExt));
        decompressedFile = new File(srcFile + decompressedFileExt);
        logger.info("UNZIPPED file : " + decompressedFile.getAbsolutePath());
      }
      else {
        logger.error("UNZIPPED file Error : " + srcFile.getAbsolutePath());
      }
    }
    else if (compressType.equals("gz")) {
      decompressedFile = ArchiveUtil.decompressWithSuffix(srcFile, decompressedFileExt, CompressionType.GZIP);
      if (decompressedFile != null) {
        logger.info("UNGZIPPED file : " + decompressedFile.getAbsolutePath());
      }
      else {
        logger.error("UNGZIPPED file Error " + srcFile.getAbsolutePath());
      }
    }
    else if (compressType.equals("bz2")) {
      decompressedFile = ArchiveUtil.decompressWithSuffix(srcFile, decompressedFileExt, CompressionType.BZIP2);
      if (decompressedFile != null) {
        logger.info("UNBZ2 file : " + decompressedFile.getAbsolutePath());
      }
      else {
        logger.error("UNBZ2 file Error " + srcFile.getAbsolutePath());
      }
    }

    return decompressedFile;
  }

  /**
   * Strips a trailing .src so the archive is named after the original download, as in
   * /work/a.log.src becoming /work/a.log.gz. When log_encrypt is 1, the gzip is encrypted to
   * .gz.enc, the plain .gz is deleted and a .gz.hash is written over the encrypted file. Only a
   * failed encryption or an IOException makes the result false; a failed hash is only logged.
   */
  protected boolean compressAndEncrypt(File downloadFile) {
    try {
      String tmp = downloadFile.getAbsolutePath();
      String tmpExt = ".src";
      if (tmp.endsWith(tmpExt)) {
        tmp = tmp.substring(0, tmp.length() - tmpExt.length());
      }
      String convertedFileName = tmp + ".gz";

      convertedFileName = ArchiveUtil.gzipFile(downloadFile.getAbsolutePath(), convertedFileName);
      int logEncrypt = envMgmtService.getInteger("log_encrypt", 0);
      if (logEncrypt == 1) {
        String passwordKey = envMgmtService.getValue("encrypt_password", "");

        File inputFile = new File(convertedFileName);
        File hashFile = new File(convertedFileName + ".hash");
        File targetEncrypted = new File(convertedFileName + ".enc");

        boolean encrypted = EncryptUtil.encryptFile(passwordKey, inputFile, targetEncrypted);
        if (!encrypted) {
          return false;
        }
        // The unencrypted gzip is removed only after encryption succeeded, so a failure leaves the
        // plain archive on disk.
        inputFile.delete();

        boolean hashed = EncryptUtil.createHashFile(targetEncrypted, hashFile) != null;
        if (!hashed) {
          logger.warn("[" + targetEncrypted.getAbsolutePath() + "] hash create fail.");
        }
      }
    }
    catch (FileNotFoundException e) {
      logger.error(e.getMessage(), e);
      return false;
    }
    catch (IOException e) {
      logger.error(e.getMessage(), e);
      return false;
    }

    return true;
  }

  /**
   * Reads the decompressed file in the configured charset and writes each line as "date,date,line"
   * in UTF-8. Each line is passed to matchFilters, and every warning line gets a pending alert
   * mail. The returned file is the relay output that runCollect later moves or deletes. Codeset 98
   * instead returns a verbatim copy with no matching and no line count.
   */
  protected File transformLog(final File decompressedFile, final Date stdDate)
    throws Exception {
    final String targetFileLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.target.filename");
    final Integer deviceId = monitorConfig.getDevice().getDeviceId();
    final Integer collectId = monitorConfig.getCollection().getCollectId();
    boolean isLinuxMoveOfNri = NristUtil.isLinuxMoveOperaionOfNRI(fileConfig.getCollectType());

    // For the Linux-move case the per-line date extraction stays on only while the history status
    // is "I" or "N". selectHistory must return a row here, since its status is read without a null
    // check.
    if (isLinuxMoveOfNri) {
      FileCollectHistoryVO vo = FileCollectHistoryService.instance().selectHistory(collectId, fileConfig.getTargetDate());
      if (!vo.getStatus().equals("I") && !vo.getStatus().equals("N")) {
        isLinuxMoveOfNri = false;
      }
      else {
        isLinuxMoveOfNri = true;
      }
    }

    BufferedWriter writer = null;
    BufferedReader reader = null;
    File transformedFile = null;
    try {

      String charset = "UTF-8";
      // Codes 1 to 4 choose Japanese encodings for reading. Every other code, including 0 and 99,
      // reads UTF-8, and the output is always written as UTF-8.
      switch (fileConfig.getCodeset()) {
        case 1:
          charset = "Shift_JIS";
          break;
        case 2:
          charset = "EUC-JP";
          break;
        case 3:
          charset = "ISO-2022-JP-2";
          break;
        case 4:
          charset = "Windows-31J";
          break;
        case 98: {
          transformedFile = copyToRelayDirectory(deviceId, collectId, decompressedFile);
          return transformedFile;
        }
        case 0:
        case 99:
        default:
          charset = "UTF-8";
      }

      // openTransformStreams returns its three results in a map under the keys transformedFile,
      // reader and writer. This method owns the streams and closes them in the finally block.
      Map map = openTransformStreams(deviceId, collectId, decompressedFile, charset);
      transformedFile = (File)map.get("transformedFile");
      reader = (BufferedReader)map.get("reader");
      writer = (BufferedWriter)map.get("writer");

      String msg = "";
      String std = DateUtil.formatDate(stdDate, "yyyy-MM-dd HH:mm:ss");
      String dte = std;

      // When openTransformStreams reopened an earlier output for appending, the source characters
      // already written are skipped so those lines are not written twice.
      long accessPoint = getSkipOffset(transformedFile);
      if (accessPoint > 0) {
        reader.skip(accessPoint);
      }

      while ((msg = reader.readLine()) != null) {
        final Date date = new Date();

        // Each line's date becomes the one found in its text. Without one, the previous line's
        // date carries forward, and the first line falls back to the monitoring datetime.
        if (isLinuxMoveOfNri) {
          std = extractLogDate(msg, std);
          dte = std;
        }

        final String message = (std + "," + dte + "," + msg);
        final MonitorStatus status = matchFilters(msg);

        Date matchedRealAlertDate = new Date();
        writer.write(message + lineSeparator);

        // The matched expressions and setting names are joined with " / ". Because matchFilters
        // stops at its first hit, each warning line contributes one entry, which is also merged
        // into allMatchedPatterns.
        if (status != MonitorStatus.OK) {
          String matchedRexpValue = "";
          String settingNameValue = "";
          for (final Map.Entry<String, NamedExpression> entry : getMatchedPatterns().entrySet()) {

            final NamedExpression rexMatchedObject = entry.getValue();
            String regExp = rexMatchedObject.getExpression();
            String settingName = rexMatchedObject.getName();

            if (!matchedRexpValue.isEmpty()) {
              matchedRexpValue += valueSeparator;
            }
            matchedRexpValue += regExp;

            if (!settingNameValue.isEmpty()) {
              settingNameValue += valueSeparator;
            }
            settingNameValue += settingName;

            allMatchedPatterns.put(regExp, rexMatchedObject);
          }

          // Both per-line collections are cleared so the next line starts empty.
          matchedPatterns.clear();

          String message2 = "";
          if (getMatchedLines().size() > 0) {
            message2 = getMatchedLines().get(0);
          }
          matchedLines.clear();

          final String regexpLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.regexp");
          final String rawLogLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.raw.message");

          List<Map<String, Object>> resultList = Lists.newArrayList();
          Map<String, Object> ei = Maps.newHashMap();
          // The remote file name goes into the mail detail, so collectResponse must carry a remote
          // file whenever a line matches.
          ei.put(targetFileLabel, collectResponse.getRemoteFile().getName());
          ei.put(regexpLabel, matchedRexpValue);
          ei.put(rawLogLabel, message2);
          resultList.add(ei);

          pendingAlerts.add(buildMatchAlertMail(date, message2, status, matchedRexpValue, settingNameValue, resultList, matchedRealAlertDate));
        }
        lineCount++;
      }
    }
    finally {
      // Each stream is closed separately, so a failing reader close still lets the writer close
      // and flush its buffered output. Close errors are logged, not rethrown.
      if (reader != null) {
        try {
          reader.close();
        }
        catch (Exception ex2) {
          logger.error(ex2.getMessage(), ex2);
        }
      }
      if (writer != null) {
        try {
          writer.close();
        }
        catch (Exception ex3) {
          logger.error(ex3.getMessage(), ex3);
        }
      }
    }

    return transformedFile;
  }

  /**
   * Returns the first yyyy-MM-dd HH:mm:ss style date the extractor finds in the line, or the given
   * default when it finds none.
   */
  private String extractLogDate(String log, String defaultDate) {
    String logDate = dateExtractor.extractAsString(log);
    if (logDate != null) return logDate;

    return defaultDate;
  }

  /**
   * Copies the file byte for byte into the relay write directory under a name built from the
   * device id, collect id and current time plus the target file's base name. For device 3, collect
   * 12 and target /var/log/app.log, the name starts with "3_12_" and ends with "_app.log". The
   * path is stored in the history table before the copy starts.
   */
  private File copyToRelayDirectory(Integer deviceId, Integer collectId, File decompressedFile)
    throws IOException {
    File outputFile = null;
    FileCollectHistoryVO vo = FileCollectHistoryService.instance().selectHistory(collectId, fileConfig.getTargetDate());
    String transFileNameFormat = deviceId + "_" + collectId + "_yyyyMMddHHmmss";
    String repositorFoWrite = ApplicationConfigUtil.getRelayLogFileWriteDirectory();
    String fileName = FilenameUtils.getName(fileConfig.getTargetFile());
    String writeFilePath = (repositorFoWrite + "/" + DateUtil.formatDate(new Date(), transFileNameFormat) + "_" + fileName);
    FileCollectHistoryService.instance().updateWriteLogFileInfo(collectId, fileConfig.getTargetDate(), writeFilePath);
    vo.setWriteFilePath(writeFilePath);
    outputFile = new File(writeFilePath);
    FileInputStream input = null;
    FileOutputStream output = null;
    try {
      input = new FileInputStream(decompressedFile);
      output = new FileOutputStream(outputFile);
      IOUtils.copy(input, output);
    }
    finally {
      // Both streams are closed in the finally block, so a failed copy does not leave file handles
      // open.
      if (input != null)
        input.close();
      if (output != null)
        output.close();
    }
    return outputFile;
  }

  /**
   * Reopens the history's earlier write path in append mode when the reload policy covers this
   * collect type and a path is recorded. Otherwise it creates a new
   * "<device>_<collect>_<timestamp>.log" path and stores it in history. The caller receives open
   * streams and must close them.
   */
  private Map openTransformStreams(Integer deviceId, Integer collectId, File decompressedFile, String charset)
    throws FileNotFoundException, UnsupportedEncodingException {
    File transformedFile = null;
    boolean append = false;

    FileCollectHistoryVO vo = FileCollectHistoryService.instance().selectHistory(collectId, fileConfig.getTargetDate());
    // The history row can be null on this path, but a non-null row must have a non-null write path
    // for the isEmpty check.
    if (FailedFileReloadPolicy.getInstance().isReloadEnabledFor(fileConfig.getCollectType()) && vo != null && !vo.getWriteFilePath().isEmpty()) {
      transformedFile = new File(vo.getWriteFilePath());
      append = true;
    }
    if (!append) {
      String transFileNameFormat = deviceId + "_" + collectId + "_yyyyMMddHHmmss";
      String repositorFoWrite = ApplicationConfigUtil.getRelayLogFileWriteDirectory();
      String writeFilePath = (repositorFoWrite + "/" + DateUtil.formatDate(new Date(), transFileNameFormat) + ".log");
      FileCollectHistoryService.instance().updateWriteLogFileInfo(collectId, fileConfig.getTargetDate(), writeFilePath);
      if (vo != null) {
        vo.setWriteFilePath(writeFilePath);
      }
      transformedFile = new File(writeFilePath);
    }
    FileInputStream is = new FileInputStream(decompressedFile);
    FileOutputStream out = new FileOutputStream(transformedFile, append);

    InputStreamReader isr = new InputStreamReader(is, charset);
    OutputStreamWriter outr = new OutputStreamWriter(out, "UTF-8");

    BufferedReader reader = new BufferedReader(isr);
    BufferedWriter writer = new BufferedWriter(outr);

    Map resultMap = Maps.newHashMap();
    resultMap.put("transformedFile", transformedFile);
    resultMap.put("reader", reader);
    resultMap.put("writer", writer);
    return resultMap;
  }

  // Length already written, minus the two date columns prepended to each written line
  protected long getSkipOffset(final File writeFile) {
    try {
      if (!writeFile.exists() || writeFile.length() == 0) {
        return 0;
      }
      long lineNumber = 0L;
      // Each written line carries two 19-character timestamps and two commas, so 19 * 2 + 2 = 40
      // characters of prefix.
      int appendLength = (new String("yyyy-MM-dd HH:mm:ss")).length() * 2 + 2;

      // LineNumberReader counts line terminators over the whole file, which gives the number of
      // written lines ending in a terminator.
      LineNumberReader reader = new LineNumberReader(new FileReader(writeFile));
      reader.skip(Long.MAX_VALUE);
      lineNumber = reader.getLineNumber();
      reader.close();

      try {
        // Adds one more line when the line returned by readPreviousLine is non-empty and longer
        // than the prefix. Any failure here is ignored and the count from LineNumberReader stands.
        ReverseLineReader reverse = new ReverseLineReader(writeFile.getAbsolutePath());
        String line = reverse.readPreviousLine();
        if ((line != null) && (!line.isEmpty()) && line.length() > appendLength)
          lineNumber += 1L;
        reverse.close();
      } catch (Exception e) {
      }
      // Example: three written lines of 40-character prefix plus 10 characters plus "\n" give 153
      // bytes. 153 - 3 * 40 = 33, which is 3 * (10 + 1) characters of source to skip.
      return (writeFile.length() - lineNumber * appendLength);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    return 0;
  }

  protected MonitorStatus matchFilters(final String message) {
    MonitorStatus status = MonitorStatus.OK;

    if (!fileConfig.getAppRexp().isEmpty()) {
      List<String> appRexpFilters = Arrays.asList(fileConfig.getAppRexp().split("\u03b8"));
      int caseInsensitive = fileConfig.getAppRexpCaseInsensitive();
      for (String currentAppRexpStr : appRexpFilters) {
        String[] tempArray = currentAppRexpStr.split("\u00a0::\u00a0");
        final String keyword = tempArray[0];
        String settingName = "";
        if (tempArray.length > 1) {
          settingName = tempArray[1];
        }

        String keywordCaseSensitive = keyword;
        if (caseInsensitive == 1) {
          // A case-insensitivity setting of 1 adds the (?i) flag inline. The unprefixed keyword is
          // still used as the map key, so the stored expression text matches the configuration.
          keywordCaseSensitive = "(?i)" + keyword;
        }

        // DOTALL and MULTILINE only matter for a line with embedded line breaks.
        // UNICODE_CHARACTER_CLASS makes \w and similar classes match non-ASCII letters in the
        // decoded text.
        Pattern p = Pattern.compile(keywordCaseSensitive, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);

        Matcher m = p.matcher(message);
        if (m.find()) {
          status = MonitorStatus.WARNING;
          this.matchedLines.add(message);
          if (!this.matchedPatterns.containsKey(keyword)) {
            NamedExpression machedObject = new NamedExpression(keyword, settingName);
            this.matchedPatterns.put(keyword, machedObject);
          }
          // only the first matching filter is recorded
          break;
        }
      }
    }

    return status;
  }

  /**
   * Creates the sync directory if needed. When a file of the same name already exists there,
   * commons-io throws FileExistsException, which is ignored, and the transformed file stays where
   * it was.
   */
  protected void moveToSyncDirectory(File file)
    throws Exception {
    String repositoryForUpload = ApplicationConfigUtil.getSyncDirectory();
    try {
      FileUtils.moveFileToDirectory(file, new File(repositoryForUpload), true);
    } catch (FileExistsException e) {
    }
  }

  @Override
  public void processLogging(ActionResult result) {
    // Runs first so a failed download still leaves an archive, while collectResponse still
    // describes this run.
    handleMissingFile(result);

    ActionRecord value = result.getAction();
    Boolean isSuccess = (Boolean)value.getValue();

    MonitorStatus acquireValueStatus = value.getStatus();

    List<ActionRecord> retryList = result.getRecords();
    List<String> retryValList = Lists.newArrayList();
    List<MonitorStatus> retryStatusList = Lists.newArrayList();
    // Each attempt becomes "1" or "0" by its boolean value, plus its status, in attempt order.
    // Every record must carry a non-null Boolean value or this cast throws.
    for (ActionRecord v : retryList) {
      String rp = ((Boolean)v.getValue()).booleanValue() ? "1" : "0";
      retryValList.add(rp);
      retryStatusList.add(v.getStatus());
    }

    MonitorStatus messageStatus = acquireValueStatus;
    // On failure the logged status comes from the collect's status manager, not from the raw FAIL.
    if (acquireValueStatus == MonitorStatus.FAIL) {
      int collectId = monitorConfig.getCollection().getCollectId();
      messageStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
    }

    String message = "status=" + messageStatus.getValue();
    String target = "";

    // The downloaded file's name is preferred. Without a download, the configured target's base
    // name is logged.
    if (collectResponse != null && collectResponse.getLocalFile() != null)
      target = collectResponse.getLocalFile().getName();
    else {
      target = FilenameUtils.getName(fileConfig.getTargetFile());
    }

    Date dte = new Date();

    if (isSuccess.booleanValue()) {
      long fileSize = collectResponse.getFileSize();
      boolean isWarn = false;
      String warnMessage = "";
      String observeValue = "";

      // The observed value joins the setting names of all matched patterns with " / ", in map
      // iteration order, and the size check appends to it. With names A and B and an exceeded size
      // of 1234 bytes, an English locale gives "A / B / 1,234 Bytes".
      if (pendingAlerts.size() > 0) {
        isWarn = true;
        String textMatchWarningMessage = getTextMatchWarningMessage();

        final String regexLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.case", Locale.getDefault());
        String obsVal = "";
        String matchedRexpValue = "";
        for (final Map.Entry<String, NamedExpression> entry : allMatchedPatterns.entrySet()) {
          final NamedExpression rexMatchedObject = entry.getValue();
          String settingName = rexMatchedObject.getName();

          if (!matchedRexpValue.isEmpty()) {
            matchedRexpValue += valueSeparator;
          }
          matchedRexpValue += settingName;
        }
        obsVal = matchedRexpValue;

        warnMessage = textMatchWarningMessage;
        observeValue = obsVal;
      }

      if (fileSizeExceeded) {
        isWarn = true;
        String fileSizeWarningMessage = getFileSizeWarningMessage();
        String obsVal = formatFileSize(fileSize);

        if (!warnMessage.isEmpty()) {
          warnMessage += valueSeparator;
        }
        if (!observeValue.isEmpty()) {
          observeValue += valueSeparator;
        }
        warnMessage += fileSizeWarningMessage;
        observeValue += obsVal;
      }

      if (isWarn) {
        // A warning log records the real line count, while a failed collect below always records a
        // count of 1.
        saveCollectLog(dte, target, message, observeValue, MonitorStatus.WARNING, lineCount, warnMessage);
      }
      else
        saveCollectLog(dte, target, message, "", MonitorStatus.OK, lineCount, "");
    }
    else {
      String observeValue = "";
      // observeValue is filled only when the failed record's status is not FAIL, and then
      // collectResponse must be non-null.
      if (acquireValueStatus != MonitorStatus.FAIL) {
        observeValue = collectResponse.getMessage();
      }
      // The error text is taken from the download response when one exists, otherwise from the
      // record's decision reason.
      String error = (collectResponse != null) ? collectResponse.getError() : value.getDecisionReason();
      saveCollectLog(dte, target, message, observeValue, messageStatus, 1, error);
    }

    if (!localFileMode)
      reportCollectEvent(value, retryValList, retryStatusList);
  }

  /**
   * Sends mail only on a state change. A FAIL following OK sends a failure mail, and a non-FAIL
   * following a non-null non-OK status sends a recovery mail. Repeated failures, repeated OKs and
   * a first run with no previous status send nothing.
   */
  @Override
  public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result) {
    MonitorStatus previousStatus = acquireStatusManager.getPreviousAlertStatus();
    final String collectId = monitorConfig.getCollection().getCollectId().toString();
    final boolean isAcquire = true;
    MonitorStatus acquireValueStatus = result.getAction().getStatus();
    if (acquireValueStatus == MonitorStatus.FAIL) {
      if (previousStatus == MonitorStatus.OK) {
        String subject = getPollingErrorSubject();
        String message = getPollingErrorMessage();
        final String targetFileLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.target.filename");
        final String errorReasonLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail.reason");
        final String alertType = "2";
        List<Map<String, Object>> resultList = Lists.newArrayList();
        Map<String, Object> ei = Maps.newHashMap();
        ei.put(targetFileLabel, FilenameUtils.getName(fileConfig.getTargetFile()));
        ei.put(errorReasonLabel, result.getAction().getDecisionReason());
        resultList.add(ei);

        AlertRecord alertObject = createAlertObject(result.getAction().getCreated());
        alertObject.setAlertType(alertType);
        alertObject.setAlertInfo(result.getAction().getDecisionReason() + " (" + fileConfig.getTargetFile() + ")");
        final boolean isRecovery = false;
        AlertMailMgmtVO mailVo = buildAlertMail(alertObject,
          alertType,
          1,
          subject,
          message,
          resultList,
          isAcquire,
          isRecovery);

        MailSender.syncAlertStatus(mailVo);
      }
    }
    else if (previousStatus != null && previousStatus != MonitorStatus.OK) {
      String subject = getRecoverySubject();
      String message = getRecoveryMessage();
      String alertInfo = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.recovery.file.alert_info_fail");
      final String alertType = "9";
      final int alertSubType = 2;

      final String targetFileLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.target.filename");

      List<Map<String, Object>> resultList = Lists.newArrayList();
      Map<String, Object> ei = Maps.newHashMap();
      // Backslashes in the target path become forward slashes, so Windows paths show the same way
      // as others in the recovery mail.
      ei.put(targetFileLabel, fileConfig.getTargetFile().replaceAll("\\\\", "/"));
      resultList.add(ei);

      AlertRecord alertObject = createAlertObject(result.getAction().getCreated());
      alertObject.setAlertType(alertType);
      alertObject.setAlertInfo(alertInfo);
      // The incident time is looked up by collect id, so the recovery mail can carry when the
      // failure began.
      alertObject.setIncidentTime(getIncidentTime(Integer.valueOf(collectId).intValue()));
      final boolean isRecovery = true;
      AlertMailMgmtVO mailVo = buildAlertMail(alertObject,
        alertType,
        alertSubType,
        subject,
        message,
        resultList,
        isAcquire,
        isRecovery);

      MailSender.syncAlertStatus(mailVo);
    }
  }

  /**
   * Sends one mail per run. This is the first text-match alert, the file-size alert, or a merge of
   * both. Only pendingAlerts.get(0) is used, so later warning lines of the same file produce no
   * mail of their own.
   */
  @Override
  public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result) {
    AlertMailMgmtVO matchedAlert = null;
    AlertMailMgmtVO fileSizeAlert = null;
    if (pendingAlerts.size() > 0)
      matchedAlert = pendingAlerts.get(0);
    if (fileSizeExceeded) {
      fileSizeAlert = buildFileSizeAlertMail(result);
    }
    if ((matchedAlert != null) && (fileSizeAlert == null)) {
      MailSender.syncAlertStatus(matchedAlert);
    }
    if ((matchedAlert == null) && (fileSizeAlert != null)) {
      MailSender.syncAlertStatus(fileSizeAlert);
    }
    // The merged mail keeps the match alert's fields. Subjects and alert values are joined with "
    // / ", the joined subject also becomes the alert info, and the size alert's detail rows are
    // appended.
    if ((matchedAlert != null) && (fileSizeAlert != null))
    {
      String newSubject = matchedAlert.getSubject() + " / " + fileSizeAlert.getSubject();
      matchedAlert.setSubject(newSubject);
      matchedAlert.getAlertObject().setAlertInfo(newSubject);

      String newAlerValue = matchedAlert.getAlertObject().getAlertValue() + " / " + fileSizeAlert.getAlertObject().getAlertValue();
      matchedAlert.getAlertObject().setAlertValue(newAlerValue);

      matchedAlert.getDetailList().addAll(fileSizeAlert.getDetailList());
      MailSender.syncAlertStatus(matchedAlert);
    }
  }

  /**
   * Fills only the identity fields and the alert date. Alert and analysis values start blank, and
   * callers set the type and info.
   */
  private AlertRecord createAlertObject(Date realAlertDate) {
    String collectName = monitorConfig.getCollection().getCollectName();
    String deviceName = monitorConfig.getDeviceName();

    String collectId = monitorConfig.getCollection().getCollectId().toString();
    String deviceId = monitorConfig.getDevice().getDeviceId().toString();

    AlertRecord alertObject = new AlertRecord();
    alertObject.setAlertDate(DateUtil.formatDate(realAlertDate, "yyyy-MM-dd HH:mm:ss"));
    alertObject.setDeviceInfoLocalId(deviceId);
    alertObject.setBasicSettingLocalId(collectId);
    alertObject.setDeviceName(deviceName);
    alertObject.setCollectName(collectName);
    alertObject.setAlertValue("");
    alertObject.setAnalysisValue("");
    alertObject.setAlertFlg(0);
    alertObject.setLog("log");
    return alertObject;
  }

  /**
   * Copies device and collect identity from the alert record into the mail. The numeric collect id
   * is parsed back from its string form.
   */
  private AlertMailMgmtVO buildAlertMail(AlertRecord alertObject,
    String alertType,
    int alertSubType,
    String subject,
    String message,
    List<Map<String, Object>> resultList,
    boolean isAcquire,
    boolean isRecovery) {
    AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
    mailVo.setDeviceName(alertObject.getDeviceName());
    mailVo.setCollectName(alertObject.getCollectName());

    mailVo.setCollectId(Integer.valueOf(alertObject.getBasicSettingLocalId()));
    mailVo.setDeviceIp(monitorConfig.getDeviceIp());
    mailVo.setDetailList(resultList);
    mailVo.setSubject(subject);
    mailVo.setMessage(message);
    mailVo.setAlertRecovery(isRecovery);
    mailVo.setAlertMailEventType(alertType);
    mailVo.setAlertMailEventDetailType(alertSubType);
    mailVo.setAcquireAlert(isAcquire);
    return mailVo;
  }

  /**
   * The joined setting names serve as subject and alert info. The joined expressions serve as
   * alert and analysis value, and the raw line is both log and mail message. Event type "2" and
   * detail type 7 are fixed for text matches.
   */
  protected AlertMailMgmtVO buildMatchAlertMail(Date date, String message, MonitorStatus status, String alertValue, String settingNameValue, List<Map<String, Object>> resultList, Date realAlertDate) {
    String deviceName = monitorConfig.getDeviceName();
    String collectName = monitorConfig.getCollection().getCollectName();

    String collectId = monitorConfig.getCollection().getCollectId().toString();
    String deviceId = monitorConfig.getDevice().getDeviceId().toString();

    String subject = settingNameValue;
    AlertRecord alertObject = new AlertRecord();

    alertObject.setAlertDate(DateUtil.formatDate(new Date(realAlertDate.getTime()), "yyyy-MM-dd HH:mm:ss"));
    alertObject.setDeviceInfoLocalId(deviceId);
    alertObject.setBasicSettingLocalId(collectId);
    alertObject.setDeviceName(deviceName);
    alertObject.setCollectName(collectName);
    alertObject.setAlertType("2");
    alertObject.setAlertValue(alertValue);
    alertObject.setAnalysisValue(alertValue);
    alertObject.setAnalysisSettingName(settingNameValue);
    alertObject.setAlertInfo(subject);
    alertObject.setAlertFlg(0);
    alertObject.setLog(message);

    AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
    mailVo.setDeviceName(deviceName);
    mailVo.setCollectName(collectName);

    mailVo.setAlertMailEventType("2");
    mailVo.setAlertMailEventDetailType(7);

    mailVo.setCollectId(Integer.valueOf(collectId));
    mailVo.setDeviceIp(monitorConfig.getDeviceIp());

    mailVo.setDetailList(resultList);
    mailVo.setSubject(subject);
    mailVo.setMessage(message);
    mailVo.setAcquireJudgeCount(monitorConfig.getCollection());
    mailVo.setAlertRecovery(false);
    return mailVo;
  }

  /**
   * The detail type is 4, or 14 when the size is at or below the minimum bound. The condition text
   * always lists both bounds converted to bytes, formatted with the default locale's digit
   * grouping.
   */
  protected AlertMailMgmtVO buildFileSizeAlertMail(ActionResult result) {
    long fileSize = collectResponse.getFileSize();
    long maxSize = fileConfig.getFileSizeMax().intValue();
    int maxSizeType = fileConfig.getFileSizeMaxType();
    long minSize = fileConfig.getFileSizeMin().intValue();
    int minSizeType = fileConfig.getFileSizeMinType();

    int fileSizeStatus = 4;
    // A zero minimum resolves through getSizeAsByte. Here it is not skipped as in checkFileSize.
    if (fileSize <= getSizeAsByte(minSize, minSizeType)) {
      fileSizeStatus = 14;
    }

    String fileSizeCheck = "File size <= " + NumberFormat.getInstance().format(getSizeAsByte(minSize, minSizeType)) + " Bytes";
    fileSizeCheck = fileSizeCheck + " or File size >= " + NumberFormat.getInstance().format(getSizeAsByte(maxSize, maxSizeType)) + " Bytes";

    String subject = getFileSizeWarningMessage();
    String message = getFileSizeWarnMailMessage();

    String fileSizeLabel = getFileSizeLabel();
    String fileSizeAlertConditionLabel = getAlertValueLabel();
    String obsVal = formatFileSize(fileSize);

    String targetFileLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.target.filename");

    List<Map<String, Object>> resultList = Lists.newArrayList();
    Map<String, Object> ei = Maps.newHashMap();
    ei.put(targetFileLabel, FilenameUtils.getName(fileConfig.getTargetFile()));
    ei.put(fileSizeLabel, fileSize + " Bytes");
    ei.put(fileSizeAlertConditionLabel, fileSizeCheck);
    resultList.add(ei);

    AlertRecord alertObject = createAlertObject(result.getAction().getCreated());
    alertObject.setAlertValue(obsVal);
    alertObject.setAlertType("2");
    alertObject.setAlertInfo(getFileSizeWarningMessage());
    boolean isAcquire = true;
    boolean isRecovery = false;
    AlertMailMgmtVO mailVo = buildAlertMail(alertObject,
      "2",
      fileSizeStatus,
      subject,
      message,
      resultList,
      isAcquire,
      isRecovery);
    return mailVo;
  }

  /**
   * Runs only for a failed, non-local collect whose expected download file does not exist. It
   * creates an empty file in its place, archives it through compressAndEncrypt, and then deletes
   * the empty file so only the archive remains.
   */
  private void handleMissingFile(ActionResult result) {
    Boolean isSuccess = (Boolean)result.getAction().getValue();
    if ((!isSuccess.booleanValue()) && (!localFileMode) && (collectResponse != null) && (collectResponse.getLocalFile() != null) && (!collectResponse.getLocalFile().exists())) {
      try {
        File downloadLocalFile = collectResponse.getLocalFile();
        // createNewFile returns false if the file appeared in the meantime, and then nothing is
        // archived.
        boolean isDone = downloadLocalFile.createNewFile();
        if (!isDone) {
          logger.warn(fileConfig.getCollectName() + " [" + collectResponse.getLocalFile().getAbsoluteFile() + "] cannot create empty file.");
        } else {
          compressAndEncrypt(downloadLocalFile);
          if ((collectResponse.getLocalFile().exists()) && (
            (!collectResponse.getLocalFile().delete()))) {
            logger.warn(fileConfig.getCollectName() + " [" + collectResponse.getLocalFile().getAbsoluteFile() + "] cannot delete.");
          }
        }
      }
      catch (IOException e) {
        logger.error(e.getMessage());
        logger.error(fileConfig.getCollectName() + " [" + collectResponse.getLocalFile().getAbsoluteFile() + "] cannot create empty file.");
      }
    }
  }

  /**
   * A zero bound disables that side of the check, and both comparisons include the bound. For
   * example, with no maximum, a minimum resolving to 100 bytes and a 100-byte download, the flag
   * is set. The flag is reset first, so a run without a size problem clears an earlier one.
   */
  protected void checkFileSize(File downloadedFile)
  {
    fileSizeExceeded = false;

    long fileSize = collectResponse.getLocalFile().length();

    long maxSize = fileConfig.getFileSizeMax().intValue();
    int maxSizeType = fileConfig.getFileSizeMaxType();
    long minSize = fileConfig.getFileSizeMin().intValue();
    int minSizeType = fileConfig.getFileSizeMinType();

    if (maxSize != 0L) {
      maxSize = getSizeAsByte(maxSize, maxSizeType);
      if (fileSize >= maxSize) {
        fileSizeExceeded = true;
      }
    }
    if (minSize != 0L) {
      minSize = getSizeAsByte(minSize, minSizeType);
      if (fileSize <= minSize)
        fileSizeExceeded = true;
    }
  }

  /**
   * Null and already-missing files are ignored, so cleanup paths can call this for files that may
   * never have been created.
   */
  private void deleteFile(File file) {
    if (file == null) return;
    if (!file.exists()) return;

    boolean result = file.delete();
    if (!result)
      logger.warn(fileConfig.getCollectName() + " [" + file.getAbsoluteFile() + "] cannot delete.");
  }

  protected String getTextMatchWarningMessage()
  {
    String msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.warning.textmatch");
    return msg;
  }

  protected String getFileSizeWarningMessage() {
    final String msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.warning.filesize");
    return msg;
  }

  protected String getAlertValueLabel() {
    final String msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.alert_value");
    return msg;
  }

  protected String getFileSizeLabel() {
    final String msg = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.filesize");
    return msg;
  }

  /**
   * The device name comes first and the collect name second, as the arguments to each mail title
   * and message template below.
   */
  protected String[] getMailArguments() {
    String collectName = monitorConfig.getCollection().getCollectName();
    String[] args = { monitorConfig.getDeviceName(), collectName };
    return args;
  }

  protected String getPollingErrorSubject() {
    String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.polling.error.mail_title", getMailArguments());
    return subject;
  }

  protected String getPollingErrorMessage() {
    String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.polling.error.mail_message", getMailArguments());
    return message;
  }

  protected String getRecoverySubject() {
    String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.polling.recovery.mail_title", getMailArguments());
    return subject;
  }

  protected String getRecoveryMessage() {
    String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.polling.recovery.mail_message", getMailArguments());
    return message;
  }

  protected String getFileSizeWarnMailMessage() {
    String subject = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.file.polling.filesize.warn.mail_message", getMailArguments());
    return subject;
  }

  /**
   * Builds a 14-field comma-separated record: collect id, status, text-alert flag, size status,
   * file size, target name, saved name, max and min bytes, filter setting, codeset, compression,
   * target date and monitoring start. Free-text fields go through escapeComma so a comma inside
   * them cannot shift later fields. The record is then wrapped into an event and passed to the
   * event handlers.
   */
  private void reportCollectEvent(ActionRecord value, List<String> retryValList, List<MonitorStatus> retryStatusList) {
    Boolean isSucess = (Boolean)value.getValue();

    String targetFileName = FilenameUtils.getName(fileConfig.getTargetFile());
    String saveFileName = "";

    long fileSizeMax = getSizeAsByte(fileConfig.getFileSizeMax().intValue(), fileConfig.getFileSizeMaxType());
    long fileSizeMin = getSizeAsByte(fileConfig.getFileSizeMin().intValue(), fileConfig.getFileSizeMinType());

    long fileSize = 0;
    if (isSucess.booleanValue()) {
      saveFileName = collectResponse.getLocalFile().getName();
      fileSize = collectResponse.getFileSize();
    }
    else {
      // On failure the saved name comes from the download method's planned local file, which
      // exists as an object even when nothing was downloaded.
      if (collectMethod != null)
        saveFileName = collectMethod.getLocalFile().getName();
      else {
        saveFileName = "";
      }
      fileSize = 0;
    }

    int fileSizeStatus = 0;
    // 2 means the size reached the global maxFileSize, 1 means it only broke the configured
    // bounds, and 0 means neither. A failed run always has size 0.
    if (fileSize >= maxFileSize)
      fileSizeStatus = 2;
    else if (fileSizeExceeded) {
      fileSizeStatus = 1;
    }

    String fileLog = fileConfig.getCollectId() + ","
      + (isSucess.booleanValue() ? MonitorStatus.OK.getValue() : MonitorStatus.FAIL.getValue()) + ","
      + (pendingAlerts.size() > 0 ? 1 : 0) + ","
      + fileSizeStatus + ","
      + fileSize + ","
      + escapeComma(targetFileName) + ","
      + escapeComma(saveFileName) + ","
      + fileSizeMax + ","
      + fileSizeMin + ","
      + escapeComma(fileConfig.getAppRexp()) + ","
      + fileConfig.getCodeset() + ","
      + fileConfig.getCompressType() + ","
      + fileConfig.getTargetDate() + ","
      + DateUtil.formatDate(value.getMonitorStart(), "yyyyMMddHHmmss");

    Date realMonitorStartDate = value.getMonitorStart();
    Date realMonitorEndDate = value.getMonitorEnd();
    final MonitorResult event = createCollectEvent(fileLog, isSucess.booleanValue(), realMonitorStartDate, realMonitorEndDate, retryValList, retryStatusList);
    event.setSaveFileName(escapeComma(saveFileName));

    boolean hasAlert = false;
    if (pendingAlerts.size() > 0)
    {
      hasAlert = true;
      // Only one matched setting name goes into the observed value, the first one in the map's
      // iteration order.
      Iterator iterator = allMatchedPatterns.entrySet().iterator();
      if (iterator.hasNext()) {
        Map.Entry<String, NamedExpression> entry = (Map.Entry)iterator.next();

        NamedExpression rexMatchedObject = entry.getValue();

        String settingName = rexMatchedObject.getName();

        event.setObserved(settingName);
      }
    }

    // The formatted size is appended after ", ", or stands alone when no text match set a value.
    if (fileSizeExceeded) {
      hasAlert = true;
      String obsVal = event.getObserved();
      if (!StringUtils.isEmpty(obsVal)) {
        obsVal += ", ";
      }
      obsVal += formatFileSize(fileSize);
      event.setObserved(obsVal);
    }

    // A clean success reports the number of lines read as its observed value.
    if ((isSucess.booleanValue()) && (!hasAlert)) {
      event.setObserved(lineCount + "");
    }

    handleEvent(eventHandlers, event);
  }

  /**
   * Each comma becomes a backslash followed by "c", so "a,b" becomes "a\cb". The input must not be
   * null, since replaceAll is called on it directly.
   */
  private String escapeComma(final String message) {
    String msg = message;
    msg = msg.replaceAll(",", "\\\\c");
    return msg;
  }

  /**
   * Success becomes WARNING when any text match or size problem was found and OK otherwise, with
   * that status's display text as the last value. A failure stays FAIL with an empty last value.
   * Monitoring parameters are created if absent, so the module id can always be set before
   * createEvent reads it.
   */
  protected MonitorResult createCollectEvent(String message, boolean isSucess, Date realMonitorStartDate, Date realMonitorEndDate, List<String> retryValList, List<MonitorStatus> retryStatusList)
  {
    MonitorStatus status = MonitorStatus.FAIL;
    String lastValue = "";

    if (isSucess) {
      if ((pendingAlerts.size() > 0) || fileSizeExceeded) {
        status = MonitorStatus.WARNING;
      }
      else {
        status = MonitorStatus.OK;
      }
      lastValue = MonitorStatus.toDisplayString(status, Locale.getDefault());
    }

    final String settingTypeId = CollectTypeConstants.getLogTypeId(monitorConfig.getCollectType());
    if (monitorConfig.getCollection().getMonitoringParams() == null) {
      MonitoringParamMgmtVO paramVO = new MonitoringParamMgmtVO();
      monitorConfig.getCollection().setMonitoringParam(paramVO);
    }
    monitorConfig.getCollection().getMonitoringParams().setMonModId(settingTypeId);

    MonitorResult event = createEvent(status, realMonitorStartDate, realMonitorEndDate, message, lastValue, (collectResponse != null) ? collectResponse.getError() : "", retryValList, retryStatusList);
    return event;
  }

  /**
   * colDataSize is the character length of the logged data. The log date uses the compact
   * yyyyMMddHHmmss form.
   */
  protected void saveCollectLog(final Date date, final String target, final String data, final String observeVal, final MonitorStatus status, final int logCount, final String errorMsg)
  {
    final CollectLogMgmtVO vo = new CollectLogMgmtVO();
    vo.setGroupId(monitorConfig.getDevice().getGroupId());
    vo.setDeviceId(monitorConfig.getDevice().getDeviceId());
    vo.setCollectId(monitorConfig.getCollection().getCollectId());
    vo.setCollectType(monitorConfig.getCollectType());
    vo.setLogDate(DateUtil.formatDate(date, "yyyyMMddHHmmss"));
    vo.setLogData(data);
    vo.setTarget(target);
    vo.setColDataSize(data.length());
    vo.setObserveVal(observeVal);
    vo.setColCount(logCount);
    vo.setStatus(status);
    vo.setErrorMsg(errorMsg);

    logDataService.addLog(vo);
  }

  /**
   * Uses the default locale's grouping, so 1234567 becomes "1,234,567 Bytes" in an English locale.
   */
  private String formatFileSize(long fileSize) {
    return NumberFormat.getInstance().format(fileSize) + " Bytes";
  }
}
