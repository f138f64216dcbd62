/*
 * A Quartz job that verifies stored file hashes in batches and reports the outcome by mail.
 * performTamperCheck refuses to run while the hash service is not operational or a hash
 * re-encryption is running or has failed. Otherwise it repeatedly fetches target records,
 * classifies each with inspectFileStatus, writes status and check date back in one batch update
 * per round, and collects anomalies. Afterwards it sends anomaly mails, one per record or one per
 * 50-record chunk, or a success mail, or logs why nothing was sent. The mail helpers fill resource
 * templates by replacing ##TOKEN## placeholders.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.tamper.TamperHashRecord;
import com.selnolia.lsc.db.tamper.service.TamperHashReencryptService;
import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.encrypt.EncryptUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * TamperHashCheckJob
 *
 * ファイル改ざん/消失の定期検査ジョブ
 * 検査対象の各ファイルを現状と照合し、検査結果(ステータス/検査日時)を更新する。
 * 異常(改ざん/消失/検査エラー)検出時は検査結果メールを送信する。
 *
 * ステータス: 1=正常 / 2=改ざん / 3=消失 / 4=検査エラー
 */
@DisallowConcurrentExecution
public class TamperHashCheckJob implements InterruptableJob {

  /**
   * ロガー
   */
  private Logger logger = LogManager.getLogger(TamperHashCheckJob.class);

  /**
   * EnvironmentMgmtService
   */
  private EnvironmentMgmtService environmentService = new EnvironmentMgmtService();

  /**
   * Constructor
   */
  public TamperHashCheckJob() {
  }


  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    Thread.currentThread().setName(this.getClass().getSimpleName());
    logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
    performTamperCheck();
    logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
    Thread.currentThread().setName("job-idle..");
  }

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    // do nothing.
  }

  /**
   * 改ざん検査を即時実行する。
   */
  public void runCheck() {
    // Runs on the caller's thread outside Quartz, so @DisallowConcurrentExecution does not cover
    // it, and the thread is neither renamed nor logged as a job run.
    performTamperCheck();
  }

  /**
   * 改ざん検査を実行する。対象が残っている間はバッチ単位で繰り返し検査する。
   */
  protected void performTamperCheck() {
    TamperHashService tamperHashService = TamperHashService.getInstance();
    // The three guards are checked in this order, and each returns before any target is read, so
    // nothing is counted, updated or mailed when one applies.
    if (!tamperHashService.isOperational()) {
      boolean enabled = tamperHashService.isEnabled();
      boolean keyConfigured = tamperHashService.isDbKeyConfigured();
      logger.info("tamper check skipped: not operational (hash_tampering_enabled="
          + (enabled ? 1 : 0) + ", tamper_db_key_configured=" + keyConfigured + ")");
      return;
    }
    // hash_value の再暗号化が実行中/失敗した場合は検査しない。
    if (TamperHashReencryptService.getInstance().isRunning()) {
      logger.info("tamper check skipped: hash_value re-encryption in progress");
      return;
    }
    if (TamperHashReencryptService.getInstance().isFailed()) {
      logger.error("tamper check skipped: hash_value re-encryption FAILED (fix key and retry key change)");
      return;
    }
    // Settings are read on every run. batchSize bounds each findTargets call, and only the value 1
    // turns on aggregation or the success mail; any other value counts as off.
    int batchSize = environmentService.getInteger("file_tamper_batch_size", 1000);
    int aggMailSend = environmentService.getInteger("agg_mail_send", 0);
    int successMailSend = environmentService.getInteger("success_mail_send", 0);
    // One timestamp serves the whole run: it goes to every findTargets call and is written as the
    // check date of every record, so records from all batches share the same date.
    String runStart = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    String now = runStart;
    List<TamperHashRecord> anomalies = new ArrayList<>();
    int checkedCount = 0;
    int okCount = 0;
    int tamperedCount = 0;
    int missingCount = 0;
    int errorCount = 0;
    int decryptFailCount = 0;
    // Holds the hash ids already handled in this run, so records that a later batch returns again
    // are skipped.
    Set<Long> processedIds = new HashSet<>();
    boolean queryFailed = false;
    List<TamperHashRecord> targets = tamperHashService.findTargets(batchSize, runStart);
    // A null result counts as a query failure: the loop is skipped with an empty list, and
    // queryFailed later blocks the success mail.
    if (targets == null) {
      logger.error("tamper check aborted: findTargets failed");
      queryFailed = true;
      targets = Collections.emptyList();
    }
    // Each pass handles one batch. The loop ends on an empty or short batch, a batch with no new
    // ids, a batch whose updates all failed, or a failed fetch.
    while (!targets.isEmpty()) {
      int newCount = 0;
      List<TamperHashRecord> statusUpdates = new ArrayList<>();
      for (TamperHashRecord rec : targets) {
        // 同一実行内で処理済みの対象は再検査しない
        if (!processedIds.add(rec.getHashId())) {
          continue;
        }
        newCount++;
        int status = inspectFileStatus(rec);
        // The update record carries only id, status and check date, so the batch update receives
        // no other field of the fetched record.
        TamperHashRecord upd = new TamperHashRecord();
        upd.setHashId(rec.getHashId());
        upd.setCheckStatus(status);
        upd.setLastCheckDate(now);
        statusUpdates.add(upd);
        checkedCount++;
        if (status == 1) {
          okCount++;
          continue;
        }
        // For statuses 2, 3 and 4 the result is also copied onto the fetched record, which the
        // anomaly mail later reads for its event text.
        if (status == 2) {
          tamperedCount++;
          rec.setCheckStatus(status);
          rec.setLastCheckDate(now);
          anomalies.add(rec);
          continue;
        }
        if (status == 3) {
          missingCount++;
          rec.setCheckStatus(status);
          rec.setLastCheckDate(now);
          anomalies.add(rec);
          continue;
        }
        if (status == 4) {
          errorCount++;
          // hash_value 復号失敗は異常通知に含めず別集計する
          if (rec.isHashValueDecryptFailed()) {
            decryptFailCount++;
            continue;
          }
          rec.setCheckStatus(status);
          rec.setLastCheckDate(now);
          anomalies.add(rec);
        }
      }
      // Every record in this batch was a repeat, so fetching again gains nothing; the run stops
      // and is marked as a query failure.
      if (newCount == 0) {
        logger.error("tamper check aborted: no new hashId in batch");
        queryFailed = true;
        break;
      }
      // ステータスを一括更新し、更新失敗件数を求める(戻り値が負なら全件失敗扱い)
      int updated = tamperHashService.updateStatusBatch(statusUpdates);
      // Example: 1000 new records with 990 updated gives 10 failures and the run continues; a
      // return above 1000 is clamped to 0 failures.
      int updateFailCount;
      if (updated < 0) {
        updateFailCount = newCount;
      } else {
        updateFailCount = newCount - updated;
        if (updateFailCount < 0) {
          updateFailCount = 0;
        }
      }
      // Partial failures are tolerated; only a batch in which every update failed ends the run.
      if (updateFailCount == newCount) {
        logger.error("tamper check aborted: all status updates failed (count=" + newCount + ")");
        queryFailed = true;
        break;
      }
      // A batch smaller than batchSize is taken as the last one. With batchSize 1000 and 437
      // records returned, no further query is made; a full batch triggers another fetch with the
      // same runStart.
      if (targets.size() < batchSize) {
        break;
      }
      targets = tamperHashService.findTargets(batchSize, runStart);
      if (targets == null) {
        logger.error("tamper check aborted: findTargets failed on next batch");
        queryFailed = true;
        break;
      }
    }
    logger.info("tamper check summary: checked=" + checkedCount
        + ", ok=" + okCount
        + ", tampered=" + tamperedCount
        + ", missing=" + missingCount
        + ", error=" + errorCount
        + ", decrypt_fail=" + decryptFailCount
        + ", anomalies=" + anomalies.size()
        + ", query_failed=" + queryFailed
        + ", agg_mail_send=" + aggMailSend
        + ", success_mail_send=" + successMailSend);
    // Exactly one outcome happens. Anomaly mails go out whenever any anomaly exists, even after a
    // query failure; otherwise the success mail needs all four conditions; otherwise only the
    // reason is logged.
    if (!anomalies.isEmpty()) {
      // 異常ありの場合は通知(集約は環境設定 agg_mail_send に従う)
      sendAnomalyMails(anomalies, aggMailSend == 1, now);
    } else if (successMailSend == 1 && !queryFailed && checkedCount > 0 && decryptFailCount == 0) {
      // 異常なしの場合は正常完了メールを通知する。
      // クエリ失敗時、1件も未検査の場合、hash_value復号失敗がある場合は通知しない。
      sendSuccessMail(checkedCount, okCount, decryptFailCount, now);
    } else {
      // 通知しない場合は理由を info で記録する。
      logger.info("tamper check mail skipped: "
          + describeMailSkipReason(anomalies.size(), successMailSend, checkedCount,
              decryptFailCount, queryFailed));
    }
  }

  /**
   * 正常完了メール送信(異常なし時)を行わない理由の説明を生成する。
   * 異常あり(anomalies)時は本メソッドを呼ばないが、念のため分岐する。
   */
  private String describeMailSkipReason(int anomalyCount, int successMailSend,
      int checkedCount, int decryptFailCount, boolean queryFailed) {
    // The checks follow the order of the success-mail condition, so the first unmet condition is
    // the one reported. "unknown" is unreachable from performTamperCheck, because this method is
    // called only when that condition is false.
    if (anomalyCount > 0) {
      return "anomaly mail path (should not reach here)";
    }
    if (successMailSend != 1) {
      return "success_mail_send=0 (normal completion mail disabled)";
    }
    if (queryFailed) {
      return "query_failed=true (cannot determine status)";
    }
    if (checkedCount <= 0) {
      return "checkedCount=0 (no targets inspected)";
    }
    if (decryptFailCount > 0) {
      return "decrypt_fail=" + decryptFailCount + " (cannot treat as normal)";
    }
    return "unknown";
  }

  /**
   * 対象ファイルと現状を照合して結果状態を返す。
   * 1=ok: ハッシュ一致 / 2=tampered: 不一致 / 3=missing: ファイルが存在しない / 4=check_error: 検査失敗
   */
  private int inspectFileStatus(TamperHashRecord rec) {
    // The order decides the status when several cases apply: a missing file gets 3 even if its
    // stored hash could not be decrypted, so it counts as missing, not as a decrypt failure.
    File file = new File(rec.getFilePath());

    // ファイルが存在しない場合は消失
    if (!file.exists()) {
      return 3;
    }
    // 比較対象ハッシュを復号できない場合はエラー扱いとする
    if (rec.isHashValueDecryptFailed()) {
      return 4;
    }
    try {
      // 現状のハッシュを計算
      String currentHash = EncryptUtil.computeFileHash(file);
      rec.setCurrentHashValue(currentHash);

      // サイズ変化があれば改ざんとみなす
      if (file.length() != rec.getFileSize()) {
        return 2;
      }
      // ハッシュ値を比較
      if (currentHash.equals(rec.getHashValue())) {
        return 1;
      }
      return 2;
    } catch (Exception e) {
      // Any exception while hashing or reading the length gives 4. The decrypt flag is false at
      // this point, so the record becomes a reported anomaly.
      logger.warn("hash inspect failed: " + rec.getFilePath(), e);
      return 4;
    }
  }

  /**
   * 異常検出メールを送信する。
   * 集約時は50件ごとに分割し、それぞれを独立したメールで送信する。
   * 集約しない場合は1件ずつ送信する。
   *
   * @param anomalies 異常検知した履歴
   * @param aggregate true=集約送信 / false=1件単位で送信
   * @param now 検査実行日時
   */
  private void sendAnomalyMails(List<TamperHashRecord> anomalies, boolean aggregate, String now) {
    // Subject and locale are resolved once and shared by every mail of this call; the JVM default
    // locale is used.
    GlobalMessageSourceAccessor accessor = GlobalMessageSourceAccessor.instance();
    Locale locale = Locale.getDefault();
    String subject = accessor.getMessage("lsc.sys.alert.subject.tampercheck.alert", locale);

    // Without aggregation, each anomaly gets its own mail with an empty chunk note, so 120
    // anomalies produce 120 mails.
    if (!aggregate) {
      // 集約しない場合は1件ずつ個別のメッセージで送信(全件を通知)
      for (TamperHashRecord rec : anomalies) {
        List<TamperHashRecord> one = Collections.singletonList(rec);
        String body = buildAnomalyBody(one, now, locale, "");
        logger.info("tamper check anomaly mail prepare: anomalies={}, bodyEntries=1, aggregate=false",
            anomalies.size());
        sendMail(subject, body, now);
      }
      return;
    }

    // 50件ごとにチャンク分割し、それぞれを独立した1通のメールとして送信する。
    int total = anomalies.size();
    // Ceiling division: 120 anomalies give (120 + 49) / 50 = 3 mails covering records 1-50, 51-100
    // and 101-120; exactly 50 anomalies give one mail.
    int mailCount = (total + 50 - 1) / 50;
    for (int i = 0; i < mailCount; i++) {
      int from = i * 50;
      int to = Math.min(from + 50, total);
      List<TamperHashRecord> chunk = anomalies.subList(from, to);
      String chunkNote = "";
      // The chunk note is added only when there is more than one mail. For the third of three
      // mails above, its arguments are 3, 3, 120, 101 and 120.
      if (mailCount > 1) {
        chunkNote = accessor.getMessage("lsc.tamper.mail.alert.chunk",
            new Object[] {i + 1, mailCount, total, from + 1, to}, locale);
      }
      String body = buildAnomalyBody(chunk, now, locale, chunkNote);
      logger.info("tamper check anomaly mail prepare: anomalies={}, bodyEntries={}, mail={}/{}, aggregate=true",
          total, chunk.size(), i + 1, mailCount);
      sendMail(subject, body, now);
    }
  }

  /**
   * 正常完了メールを送信する(異常なし時)。
   *
   * @param checkedCount 本回で検査した対象件数
   * @param okCount 正常(ハッシュ一致)件数
   * @param decryptFailCount hash_value復号失敗件数。1件以上なら呼び出し側でスキップされる
   * @param now 検査実行日時
   */
  private void sendSuccessMail(int checkedCount, int okCount, int decryptFailCount, String now) {
    GlobalMessageSourceAccessor accessor = GlobalMessageSourceAccessor.instance();
    Locale locale = Locale.getDefault();
    String subject = accessor.getMessage("lsc.sys.alert.subject.tampercheck.success", locale);
    String body = buildSuccessBody(now, locale);
    // decryptFailCount is always 0 here, because performTamperCheck calls this method only when it
    // is 0; the value reaches only this log line.
    logger.info("tamper check success mail prepare: checked={}, ok={}, decrypt_fail={}",
        checkedCount, okCount, decryptFailCount);
    sendMail(subject, body, now);
  }

  /**
   * 異常検出メール本文を組み立てる(テンプレート tamper_check_alert + record を使用する)。
   * 分割送信時は分割案内を {@code ##AGG_TRUNCATED##} に {@code chunkNote} で差し込む。
   *
   * @param anomalies 本文に載せる異常検知した履歴
   * @param now 検査実行日時(検知日時として使用)
   * @param locale ロケール
   * @param chunkNote 分割案内。単発通知時は空文字列
   *
   * @return 本文
   */
  private String buildAnomalyBody(List<TamperHashRecord> anomalies, String now,
      Locale locale, String chunkNote) {
    // Both templates are read on every call, so once per mail. Each record is rendered from the
    // record template, and the concatenated text replaces ##RECORDS##.
    String body = ResourceUtil.readResourceTemplateFile("tamper_check_alert");
    String recordTemplate = ResourceUtil.readResourceTemplateFile("tamper_check_alert_record");

    StringBuilder records = new StringBuilder();
    for (TamperHashRecord rec : anomalies) {
      records.append(buildRecordBody(recordTemplate, rec, now, locale));
    }

    body = replaceToken(body, "RECORDS", records.toString());
    body = replaceToken(body, "AGG_TRUNCATED", chunkNote == null ? "" : chunkNote);
    return body;
  }

  /**
   * 正常完了メール本文を組み立てる(テンプレート tamper_check_success を使用する)。
   *
   * @param now 検査日時
   * @param locale ロケール
   *
   * @return 本文
   */
  private String buildSuccessBody(String now, Locale locale) {
    GlobalMessageSourceAccessor accessor = GlobalMessageSourceAccessor.instance();
    String body = ResourceUtil.readResourceTemplateFile("tamper_check_success");
    // LOCATION is the configured channel directory and CHECK_DATE is the run timestamp; the
    // success body lists no per-file entries.
    body = replaceToken(body, "LOCATION", ApplicationConfigUtil.getChannelDirectory());
    body = replaceToken(body, "CHECK_DATE", now);
    body = replaceToken(body, "RESULT",
        accessor.getMessage("lsc.tamper.mail.success.result.ok", "正常（異常なし）", locale));
    return body;
  }

  /**
   * レコード1件分の本文断片を組み立てる(テンプレート tamper_check_alert_record を使用する)。
   *
   * @param recordTemplate レコードテンプレート本文
   * @param rec 履歴
   * @param now 検知日時
   * @param locale ロケール
   *
   * @return レコード本文
   */
  private String buildRecordBody(String recordTemplate, TamperHashRecord rec, String now,
      Locale locale) {
    String record = recordTemplate;
    // Hashes are shortened for display, the event text comes from the status copied onto the
    // record, and the detect date is the run timestamp rather than a per-record time.
    record = replaceToken(record, "FILE_PATH", nullToEmpty(rec.getFilePath()));
    record = replaceToken(record, "HASH_VALUE", abbreviateHash(rec.getHashValue()));
    record = replaceToken(record, "CURRENT_HASH_VALUE", abbreviateHash(rec.getCurrentHashValue()));
    record = replaceToken(record, "EVENT", describeEvent(rec.getCheckStatus(), locale));
    record = replaceToken(record, "DETECT_DATE", now);
    return record;
  }

  /**
   * テンプレート内プレースホルダ {@code ##token##} を値に置き換える。
   */
  private static String replaceToken(String template, String token, String value) {
    // String.replace substitutes every occurrence of the placeholder, so the token FILE_PATH
    // replaces each ##FILE_PATH## in the template. A null value becomes an empty string.
    return template.replace("##" + token + "##", value == null ? "" : value);
  }

  /**
   * nullを空文字列に変換する。
   */
  private static String nullToEmpty(String value) {
    return (value == null) ? "" : value;
  }

  /**
   * メール本文用にハッシュ値を先頭8文字+"..."に省略表示する。
   * 8文字以下はそのまま返す(nullは空文字列)。
   */
  private static String abbreviateHash(String hashValue) {
    // Example: a 64-character hash becomes its first 8 characters followed by "...", 11 characters
    // in all.
    String value = nullToEmpty(hashValue);
    if (value.length() <= 8) {
      return value;
    }
    return value.substring(0, 8) + "...";
  }

  /**
   * 検査結果ステータスを表示文字列に変換する。
   */
  private String describeEvent(int status, Locale locale) {
    GlobalMessageSourceAccessor accessor = GlobalMessageSourceAccessor.instance();
    // Status 1 never enters the anomaly list, so the default branch only prints the raw number of
    // an unexpected status.
    switch (status) {
      case 2:
        return accessor.getMessage("lsc.tamper.mail.event.tampered", "改ざん検知", locale);
      case 3:
        return accessor.getMessage("lsc.tamper.mail.event.missing", "消失", locale);
      case 4:
        return accessor.getMessage("lsc.tamper.mail.event.error", "エラー", locale);
      default:
        return String.valueOf(status);
    }
  }

  /**
   * 検査結果通知メールを送信する(件名/本文は呼び出し側で準備済み)。
   * 送信時の例外は記録のみ行い、本ジョブの処理には影響させない。
   *
   * <p>送信が行われたかは{@link MailSender#sendAlert(AlertMailMgmtVO)}
   * の戻り値で判定し、未送信の場合は推定される理由もinfoで記録する。</p>
   *
   * @param subject 件名
   * @param body 本文
   * @param now 検査実行日時
   */
  private void sendMail(String subject, String body, String now) {
    try {
      AlertMailMgmtVO mailVo = new AlertMailMgmtVO(now);
      mailVo.setAlertMailEventType("2");
      mailVo.setSubject(subject);
      mailVo.setMessage(body);

      // A false return is logged at info with a reason inferred from settings. An exception is
      // logged at error and swallowed, so one failed mail does not stop the remaining mails in
      // sendAnomalyMails.
      boolean sent = MailSender.sendAlert(mailVo);
      if (sent) {
        logger.info("tamper check mail sent: " + subject);
      } else {
        logger.info("tamper check mail unsent: " + subject + ", reason=" + explainMailUnsent());
      }
    } catch (Exception e) {
      logger.error("tamper check mail failed: " + subject, e);
    }
  }

  /**
   * 検査結果通知メールが送信されなかった理由を環境設定から推定して説明する。
   *
   * @return 未送信理由の説明文
   */
  private String explainMailUnsent() {
    // The reason is inferred from current settings, not reported by MailSender, and the first
    // match wins: alerts disabled, then no recipients, then no SMTP server. When all three are
    // set, the text can only name the remaining possibilities.
    String mailAlertOpt = environmentService.getValue("mail_alert_opt", "0");
    if (!"1".equals(mailAlertOpt)) {
      return "mail_alert_opt=0 (email notification disabled)";
    }
    String email1 = environmentService.getValue("email_1", "");
    String email2 = environmentService.getValue("email_2", "");
    if (StringUtils.isEmpty(email1) && StringUtils.isEmpty(email2)) {
      return "email_1/email_2 empty (no recipients)";
    }
    String smtpServer = environmentService.getValue("smtp_server", "");
    if (StringUtils.isEmpty(smtpServer)) {
      return "smtp_server empty or SMTP send failed";
    }
    return "SMTP send failed or alert skip condition";
  }
}
