/*
 * Sends alert emails through Simple Java Mail and decides whether, to whom and in what form an
 * alert is mailed. An instance holds SMTP settings, a recipient list, a subject and a body. Its
 * send path builds one Mailer per call, sends a separate message to each recipient, and always
 * empties the recipient list afterwards, so targets must be added again before every send. The
 * static side shares the class-level service instances and the cached template. It reads
 * environment variables, raises buzzers, applies the caution-skip mode and the per-device time
 * windows, and picks recipients per collection or from the two environment addresses. It then
 * fills the HTML template and records a mail status for sync.
 */
package com.selnolia.lsc.utils.mail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ResourceUtil;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simplejavamail.api.email.Email;
import org.simplejavamail.api.email.EmailPopulatingBuilder;
import org.simplejavamail.api.mailer.Mailer;
import org.simplejavamail.api.mailer.MailerRegularBuilder;
import org.simplejavamail.api.mailer.config.TransportStrategy;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.mailer.MailerBuilder;

/**
 * メール送信ヘルパー
 */
public class MailSender {
    private static final Logger logger = LogManager.getLogger(MailSender.class);

    /**
     * These service instances are created once at class load and shared by every static method, so
     * every alert path reads environment values, collections and device skip settings through the
     * same objects.
     */
    private static final EnvironmentMgmtService environmentService = new EnvironmentMgmtService();
    private static final CollectMgmtService collectService = new CollectMgmtService();
    private static final SyncDataService syncDataService = new SyncDataService();
    private static final GroupDeviceMgmtService groupDeviceService = new GroupDeviceMgmtService(); 
    /**
     * An empty string means the template has not been loaded yet; loadTemplate fills it lazily
     * under the class lock. If the resource read returns empty, the cache stays empty and the next
     * call reads the resource again.
     */
    private static String mailTemplateCache = "";

    /**
     * Selects the body type in send: TEXT goes through withPlainText, MAIL goes through
     * withHTMLText. sendAlertMail uses the same value to choose between sendHtml and
     * sendPlainText.
     */
    private enum MailContentType{
        /** メール(HTML) */
        MAIL,
        /** テキストメール(PlainText) */
        TEXT;
    }

    /**
     * Filled by addTarget and cleared in the finally block of send, so one list of targets is used
     * by exactly one send call, whether that call succeeds or fails. Duplicates are kept, and each
     * entry receives its own message.
     */
    List<String> targetAddresses = new ArrayList<String>();
    /**
     * Display name used in the From header unless setSender replaces it. The static alert paths
     * always replace it with the mail_name variable, which may be empty.
     */
    String        senderName       = "LogStare　Collector管理者";
    /**
     * From address paired with senderName; it stays empty until setSender is called.
     */
    String        senderAddress    = "";
    /**
     * Read by resolveTransport: "2" selects SMTP_TLS, "1" selects SMTPS, and any other string
     * selects plain SMTP.
     */
    String        sslOption;
    String        smtpServer;
    String        mailUser;
    String        mailPassword;

    /**
     * Only parsed for SMTP_TLS and SMTPS; plain SMTP ignores it and always uses port 25 (see
     * resolvePort).
     */
    String        sslPort;

    String        subject;
    /**
     * Default body that is sent if setContents is never called.
     */
    String        contents         = "閾値警告や収集失敗通知が発生しました！";

    /**
     * タイムアウト時間（ミリ秒）
     */
    String 		timeout         = ""+ApplicationConfigUtil.getIntValue("mail_timeout", 10000);

    /**
     * メール送信時のサーバ証明書検証有効/無効指定
     */
    boolean 		verifyServerIdentity  = ApplicationConfigUtil.getIntValue("smtp.verifying.server.identity", 1) == 1;

    // 直近の送信エラーメッセージ
    String        lastError;

    /**
     * コンストラクタ
     */
    private MailSender(){ }

    /**
     * コンストラクタ
     */
    public MailSender(String mailServer, String usingSsl){
        // Sets port 465 as the default; the three-argument constructor overwrites it right after
        // this runs.
        this.smtpServer    = mailServer;
        this.sslOption     = usingSsl;
        this.sslPort       = "465";
    }

    public MailSender(String mailServer, String usingSsl, String sslPort){
        // Runs the two-argument constructor first, so 465 is set and then replaced. Passing a
        // blank value here makes resolvePort throw once the transport is not plain SMTP, and send
        // then reports false.
        this(mailServer, usingSsl);
        this.sslPort = sslPort;
    }

    /**
     * 送り主のメール情報を設定
     */
    public void setSender(String mailName, String mailAddress){
        // Both values go straight into the From header of every message built in send.
        this.senderName    = mailName;
        this.senderAddress = mailAddress;
    }
    /**
     * 送り主の認証情報を設定
     */
    public void setCredentials(String mailId, String mailPassword){
        // Authentication is used only when both values are non-empty (checked in buildMailer). If
        // either one is empty, the connection is made without credentials.
        this.mailUser     = mailId;
        this.mailPassword = mailPassword;
    }

    /**
     * 送信先アドレスを設定
     */
    public void addTarget(String targetEmail){
        // The address is not checked or de-duplicated here; a bad address only fails when its own
        // message is sent, and the other recipients are still sent.
        targetAddresses.add(targetEmail);
    }

    /**
     * 件名を設定
     */
    public void setSubject(String subject){
        // The same subject is used for every recipient and in the success or failure log line of
        // send.
        this.subject = subject;
    }

    /**
     * メール本文を設定
     */
    public void setContents(String content){
        // Whether this text is treated as HTML or plain text is decided later by the send variant
        // the caller picks.
        this.contents = content;
    }

    /**
     * 送信エラーのメッセージを取得
     * @return メール送信処理エラーのメッセージ
     */
    public String getLastError(){
        // Holds the message of the most recent failure from send. It is not reset by a successful
        // send, so check it only after send returned false.
        return this.lastError;
    }

    /**
     * メール送信
     */
    public  boolean send(MailContentType contentType)throws Exception{
        // Starts as true, so an empty target list returns true without connecting. One failing
        // recipient turns it to false, but the loop continues and the remaining recipients are
        // still sent.
        boolean result = true;

        // The Mailer is built once per send and closed by try-with-resources after the last
        // recipient. If buildMailer throws, for example on a non-numeric port, the outer catch
        // returns false and nothing is sent.
        try(Mailer mailer = buildMailer()){
            //送信
            for(String targetAddress : targetAddresses) {
                try{
                    // A fresh builder per recipient gives each message a single To address, so
                    // recipients do not see each other.
                    EmailPopulatingBuilder emailBuilder = EmailBuilder.startingBlank()
                            .from(senderName, senderAddress)
                            .to(targetAddress)
                            .withSubject(subject);

                    // Any content type other than TEXT is sent as HTML.
                    if(contentType == MailContentType.TEXT) {
                        emailBuilder.withPlainText(contents);
                    } else {
                        emailBuilder.withHTMLText(contents);
                    }

                    Email email = emailBuilder.buildEmail();

                    // A failure here is caught below for this recipient only, so the later
                    // recipients are still tried.
                    mailer.sendMail(email);
                }catch(Exception e){
                    // Only the last failing recipient's message survives in lastError when several
                    // fail.
                    result = false;
                    logger.error(e.getMessage(), e);
                    lastError = e.getMessage();
                }
            }
            // Logs the whole target list; the list is cleared only afterwards, in the finally
            // block.
            if(result){
                logger.info(new StringBuilder().append("sendmail ok : subject[").append(subject).append("] - ").append(targetAddresses).toString());
            }else{
                logger.error(new StringBuilder().append("sendmail fail : subject[").append(subject).append("] - ").append(targetAddresses).toString());
            }
            // The finally block still runs after this return, so the targets are cleared before
            // the caller sees the result.
            return result;
        }catch(Exception e){
            // Reached when building or closing the Mailer fails. lastError is set the same way as
            // for a per-recipient failure.
            logger.error(e.getMessage(), e);
            lastError = e.getMessage();
            return false;
        }finally{
            // Clearing here makes every MailSender single-use for its targets. A second send
            // without new addTarget calls sends nothing and returns true.
            targetAddresses.clear();
        }
    }

    /**
     * プレーンテキストメールの送信
     *
     */
    public boolean sendPlainText() throws Exception {
        // Sends the current contents as a plain-text body to every added target, then clears the
        // targets.
        return send(MailContentType.TEXT);
    }

    /**
     * HTMLメールの送信
     *
     */
    public boolean sendHtml() throws Exception {
        // Sends the current contents as an HTML body to every added target, then clears the
        // targets.
        return send(MailContentType.MAIL);
    }

    /**
     * Maps the option string to a transport, following the library's meaning of the strategies:
     * "2" selects SMTP_TLS (a plain connection upgraded with STARTTLS), "1" selects SMTPS (TLS
     * from the first byte), and anything else selects unencrypted SMTP. For example, "0" gives
     * SMTP.
     */
    private TransportStrategy resolveTransport() {
        if (sslOption.equals("2")) {
            return TransportStrategy.SMTP_TLS;
        }
        if (sslOption.equals("1")) {
            return TransportStrategy.SMTPS;
        }
        return TransportStrategy.SMTP;
    }

    /**
     * Chooses the port from the transport. Plain SMTP ignores sslPort; the other two parse it, so
     * sslOption "2" with sslPort "587" yields 587. A blank or non-numeric port raises
     * IllegalArgumentException, which reaches the outer catch of send.
     */
    private int resolvePort(TransportStrategy strategy) {
        // SMTP should always use MTA port 25.
        if (strategy == TransportStrategy.SMTP) {
            return 25;
        }
        if(StringUtils.isBlank(sslPort)){
            throw new IllegalArgumentException("mail_ssl_port is empty (ssl_opt=" + sslOption + ")");
        }
        try{
            return Integer.parseInt(sslPort);
        }catch(NumberFormatException e){
            throw new IllegalArgumentException("mail_ssl_port is not a number: " + sslPort, e);
        }
    }

    /**
     * Assembles the Mailer from the instance settings. It must run after the constructor and
     * setCredentials, because it reads smtpServer, sslOption, sslPort, mailUser, mailPassword,
     * timeout and verifyServerIdentity.
     */
    private Mailer buildMailer() {
        final TransportStrategy strategy = resolveTransport();
        // The port is resolved before any builder exists, so an invalid port fails before a
        // connection is attempted.
        final int smtpPort = resolvePort(strategy);


        // ユーザ名とパスワードが両方とも空でない場合は認証付きで接続
        MailerRegularBuilder mailerBuilder = !StringUtils.isEmpty(mailUser) && !StringUtils.isEmpty(mailPassword)?
                MailerBuilder.withSMTPServer(smtpServer, smtpPort, mailUser, mailPassword)
                :MailerBuilder.withSMTPServer(smtpServer, smtpPort);   // 사용자인증
        // The timeout string comes from the mail_timeout config value (default 10000 ms) and is
        // parsed here as the session timeout. verifyServerIdentity comes from
        // smtp.verifying.server.identity, where 1 means verify.
        mailerBuilder
                .withTransportStrategy(strategy)
                .withProperty("mail.debug", "false")
                .withSessionTimeout(Integer.parseInt(this.timeout))
                .verifyingServerIdentity(this.verifyServerIdentity);
        // Plain SMTP sets mail.smtp.starttls.enable to false explicitly, so the session does not
        // try a STARTTLS upgrade.
        if(strategy.equals(TransportStrategy.SMTP)) {
	        	mailerBuilder.withProperty("mail.smtp.starttls.enable", "false");
        }
        // Only for SMTPS with identity verification turned off, every host is trusted. SMTP_TLS
        // keeps the library's default host trust.
        if(strategy.equals(TransportStrategy.SMTPS)){
            if(this.verifyServerIdentity == false) {
            	mailerBuilder.trustingAllHosts(true);
            }
        }
        return mailerBuilder .buildMailer();
    }
    /**
     * メール 発送（ STATIC 呼出し 用）
     *
     * @param subject		件名
     * @param contents		本文
     * @param alertEmailList	送信先リスト
     * @return 送信結果
     */
    public static boolean sendAlertMail(String subject, String contents, List<AlertEmailVO> alertEmailList, MailContentType ContentType)
    {
    	// 시스템 관리 > 환경설정 > 환경변수의 경보메일 사용여부
    	EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
    	// Reads all environment variables through a new service instance on each call. Missing
    	// keys fall back to "0" for the alert switch and the SSL option, to "465" for the port,
    	// and to empty strings for the rest.
    	Map<String, String> var = envMgmtService.selectVariables();
    	String mailAlertOpt = var.get("mail_alert_opt")==null ? "0"  : var.get("mail_alert_opt")  ;
    	String mailName = var.get("mail_name")==null ? "" : var.get("mail_name");
    	String mailAddress = var.get("mail_address")==null ? "" : var.get("mail_address");
    	String mailId = var.get("mail_id")==null ? "" : var.get("mail_id");
    	String mailPassword = var.get("mail_password")==null ? "" : var.get("mail_password");
    	String smtpServer = var.get("smtp_server")==null ? "" : var.get("smtp_server");
    	String sslOpt = var.get("ssl_opt")==null ? "0" : var.get("ssl_opt");
    	String sslPort = var.get("mail_ssl_port")==null ? "465" : var.get("mail_ssl_port");

    	// Only the exact value "1" enables alert mail; any other value returns false without
    	// sending.
    	boolean mailAlert = mailAlertOpt.equals("1") ? true : false;
    	if(mailAlert == false){
    		return false;
    	}
    	// An empty SMTP server also returns false, before any MailSender is created.
    	if (smtpServer.isEmpty()){
    		return false;
    	}
    	String usingSsl = sslOpt;

        boolean ok = false;
        // Builds a one-off sender from the variables. Credentials are passed even when empty, and
        // buildMailer then connects without authentication.
        MailSender sender = new MailSender(smtpServer, usingSsl, sslPort);
        sender.setSender(mailName , mailAddress);
        sender.setCredentials(mailId,mailPassword);
        sender.setSubject(subject);
        sender.setContents(contents);

        // 경보메일 수신자가 없는 경우 true 리턴
        if(alertEmailList == null || alertEmailList.size() == 0) return true;

        // Every list entry's address is added as it is; no de-duplication or filtering on mailUse
        // happens here.
        for (AlertEmailVO vo : alertEmailList) {
            sender.addTarget(vo.getMailAddress());
        }
        // send handles its own errors and returns false. This catch only logs anything else, and
        // ok stays false.
        try {
            // MAIL selects the HTML body; TEXT, or any other value, selects plain text.
            if(ContentType == MailContentType.MAIL){
                ok = sender.sendHtml();
            }else{
                ok = sender.sendPlainText();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return ok;
    }
    /**
     * プレーンテキストメールの送信
     *
     * @param subject		件名
     * @param contents		本文
     * @param alertEmailList	送信先リスト
     * @return 送信結果
     */
    public static boolean sendPlainAlert(String subject, String contents, List<AlertEmailVO> alertEmailList){
        // Sends the body as plain text; the checks and recipient handling are those of
        // sendAlertMail.
        return sendAlertMail(subject, contents, alertEmailList, MailContentType.TEXT);
    }

    /**
     * HTMLメールの送信
     *
     * @param subject		件名
     * @param contents		本文
     * @param alertEmailList	送信先リスト
     * @return 送信結果
     */
    public static boolean sendHtmlAlert(String subject, String contents, List<AlertEmailVO> alertEmailList){
        // Sends the body as HTML; sendTemplatedAlert uses this with the filled template.
        return sendAlertMail(subject, contents, alertEmailList, MailContentType.MAIL);
    }
    /**
     * メール 発送
     *
     * @param mailVo	アラートメール情報
     * @return 送信結果
     */
    public static boolean sendAlert(AlertMailMgmtVO mailVo){
        // The alert switch is checked here and again inside sendAlertMail; this early check also
        // skips the device lookup in checkSkipRules when mail is off.
        String mailAlertOpt = environmentService.getValue("mail_alert_opt", "0");
        if (mailAlertOpt.equals("1")==false){
            return false;
        }

        // A false result means the alert is suppressed, by caution-skip mode or by the device's
        // skip window, and nothing is sent.
        if(checkSkipRules(mailVo)==false) {
            return false;
        }

        // 環境変数に登録した送信先に送信する
        List<AlertEmailVO> systemAlertEmailLists = Lists.newArrayList();
        // 監視者向けメール送信先 (2件)
        String email1 = environmentService.getValue("email_1", "");
        String email2 = environmentService.getValue("email_2", "");
        if(!StringUtils.isEmpty(email1)) {// 空のアドレスには送信しない
            AlertEmailVO v = new AlertEmailVO();
            // An id of 0 marks these entries as taken from the environment rather than from stored
            // recipients; defaultRecipients uses the same value.
            v.setAlertEmailId(0);
            v.setMailAddress(email1);
            v.setMailUse("1");
            systemAlertEmailLists.add(v);
        }
        if(!StringUtils.isEmpty(email2)) {
            AlertEmailVO v = new AlertEmailVO();
            v.setAlertEmailId(0);
            v.setMailAddress(email2);
            v.setMailUse("1");
            systemAlertEmailLists.add(v);
        }
        // If both addresses are empty, the list is empty and sendAlertMail returns true without
        // sending.
        mailVo.setAlertEmailList(systemAlertEmailLists);
        // Sends the raw subject and message as plain text, unlike sendWithRecipients, which fills
        // the HTML template.
        return sendPlainAlert(mailVo.getSubject(), mailVo.getMessage(), mailVo.getAlertEmailList());
    }

    /**
     * Two independent switches each raise a buzzer chosen by alertType. The SNMP switch passes
     * true and the HTTP switch passes false to ResourceMonitor. With both switches on, the same
     * buzzer is raised twice, once with each flag. Missing switches count as off.
     */
    protected static void applyBuzzerAlerts(String alertType, Map<String, String> var){
        // ブザーアラートはSNMPアラートとHTTPアラートそれぞれでオンオフ可能
        final String buzzerHttpAlertOpt = var.get("buzzer_http_alert_opt");
        final String buzzerSnmpAlertOpt = var.get("buzzer_snmp_alert_opt");

        // alertType "1" selects the CPU buzzer, "2" the memory buzzer, and "8" or "9" the disk
        // buzzer. Any other type also falls back to the CPU buzzer.
        if(buzzerSnmpAlertOpt != null && buzzerSnmpAlertOpt.equals("1")) {
            if(alertType.equals("1")){
                ResourceMonitor.raiseCpuBuzzer(true);
            }else
                if(alertType.equals("2")){
                ResourceMonitor.raiseMemBuzzer(true);
            }else if(alertType.equals("8") || alertType.equals("9")) {
                ResourceMonitor.raiseDiskBuzzer(true);
            }else{
                ResourceMonitor.raiseCpuBuzzer(true);
            }
        }

        // The same type-to-buzzer mapping as the SNMP block, called with false.
        if(buzzerHttpAlertOpt != null && buzzerHttpAlertOpt.equals("1")) {
            if (alertType.equals("1")) {
                ResourceMonitor.raiseCpuBuzzer(false);
            } else if (alertType.equals("2")) {
                ResourceMonitor.raiseMemBuzzer(false);
            }else if(alertType.equals("8") || alertType.equals("9")) {
                ResourceMonitor.raiseDiskBuzzer(false);
            }else {
                ResourceMonitor.raiseCpuBuzzer(false);
            }
        }

    }

    //스킵 시간대 여부 판정
    protected static boolean isAlertSkipped(int deviceId) {

        // Returns true when the current time falls inside the device's configured skip window. A
        // missing setting or a disabled skip means the alert is not skipped.
        DeviceSkipMgmtVO deviceSkip = groupDeviceService.selectDeviceAlertSkip(deviceId);

        //skip機能無効の場合
        if(deviceSkip == null || deviceSkip.isEnableAlertSkip() == false){
            return false;
        }

        LocalTime skipStart = deviceSkip.getSkipTimeStartForLocalTime();
        LocalTime skipEnd = deviceSkip.getSkipTimeEndForLocalTime();

        // Times that cannot be converted are logged at info level and treated as "not skipped", so
        // the alert goes out.
        if(skipStart == null || skipEnd == null){
            String msg = String.format("Failed to get alert skip time. SkipTimeStart=%s, SkipTimeEnd=%s",deviceSkip.getSkipTimeStart() , deviceSkip.getSkipTimeEnd());
            logger.info(msg);
            return false;
        }

        // 검증 대상 날짜 리스트
        /*
         * 1. 현재 날짜
         * 2. 스킵 시간이 날짜를 넘는 경우 전날
         */
        LocalDateTime now = LocalDateTime.now();
        // Candidate start dates for the window. When the window crosses midnight, yesterday is
        // added, so a window that began last evening still covers this morning. Example: a
        // 22:00–06:00 window checked at 03:00 matches through yesterday's date, giving 22:00
        // yesterday to 06:00 today.
        Set<LocalDate> dateList = Sets.newHashSet();
        dateList.add(LocalDate.from(now));

        if(deviceSkip.isCrossingDay()){
            dateList.add(LocalDate.from(now).minusDays(1));
        }

        // Type 1 accepts every candidate date, type 2 filters by day of week and week of month,
        // and type 3 filters by day of month. Any other type never skips.
        switch (deviceSkip.getSkipType()) {
            case 1:
                return isWithinSkipWindow(deviceSkip, now, dateList);
            case 2:
                // A week value of 0 accepts any week of the month; any other value must equal
                // weekOfMonth2 for that date.
                int weekForInt = Integer.parseInt(deviceSkip.getSkipWeek());
                Set<LocalDate> targetDays = new HashSet<>();
                for (LocalDate date : dateList) {
                    // The filters are applied to the date on which the window starts, not to
                    // today. A Monday 22:00–06:00 window checked early on Tuesday matches because
                    // yesterday, a Monday, passes the day-of-week test.
                    if (
                            deviceSkip.getSkipDowForDayOfWeek().contains(date.getDayOfWeek())
                            && (weekForInt==0 || weekForInt==weekOfMonth2(date))
                    ) {
                        targetDays.add(date);
                    }
                }
                return isWithinSkipWindow(deviceSkip, now, targetDays);
            case 3:
                targetDays = new HashSet<>();
                for (LocalDate date : dateList) {
                    // The day-of-month test is also applied to the window's start date, so a
                    // window crossing midnight from the 31st still covers the early hours of the
                    // 1st.
                    if(deviceSkip.getSkipDayForList().contains(date.getDayOfMonth())) {
                        targetDays.add(date);
                    }
                }
                return isWithinSkipWindow(deviceSkip, now, targetDays);
        }
        return false;
    }
    /**
     * Week numbers follow the JVM default locale's first day of week and minimal days. With a
     * Sunday start and a minimum of one day, a month that begins on a Saturday has a one-day week
     * 1, and the following Sunday begins week 2. The same date can therefore get different numbers
     * under other locales.
     */
    private static int weekOfMonth2(LocalDate date) {
        return date.get(WeekFields.of(Locale.getDefault()).weekOfMonth());
    }
    /**
     * Returns true if now lies in any window that starts on one of the given dates. An empty set
     * returns false. For a window crossing midnight, the end time falls on the following day.
     */
    private static boolean isWithinSkipWindow(
            DeviceSkipMgmtVO device,
            LocalDateTime now,
            Set<LocalDate> targetDays) {

        for (LocalDate date : targetDays) {

            LocalDateTime startDateTime = LocalDateTime.of(date, device.getSkipTimeStartForLocalTime());
            LocalDateTime endDateTime;
            if(device.isCrossingDay()){
                endDateTime = LocalDateTime.of(date.plusDays(1), device.getSkipTimeEndForLocalTime());
            }else{
                endDateTime = LocalDateTime.of(date, device.getSkipTimeEndForLocalTime());
            }
            // Both ends are inclusive. For a 09:00–17:00 window, 17:00:00 exactly is skipped,
            // while 17:00:00.5 is after the end and is not skipped.
            if (!now.isBefore(startDateTime) && !now.isAfter(endDateTime)) {
                return true;
            }
        }
        return false;
    }

    //caution skip
    protected static boolean shouldSendAlert(AlertMailMgmtVO mailVo) {
        //skip 모드 off ->발송
        //skip 모드 on ->경보 타입이 "1" 또는 "8"인 경우만 skip
        String cautionAlertOn = environmentService.getValue("caution_alert_on", "1");
        // With caution_alert_on at its default "1", every alert type is sent. Only a value other
        // than "1" enables suppression.
        if(cautionAlertOn.equals("1")){
            return true;
        }
        //上記以外のタイプは常に通知
        String currentAlertType = mailVo.getAlertMailEventType();
        // With suppression on, only event types "1" and "8" are suppressed; all other types still
        // return true.
        if(currentAlertType.equals("1")==false
                && currentAlertType.equals("8")==false) {
            return true;
        }
        return false;
    }

    /**
     * A null collection id is passed through as null, and the device skip check is then skipped in
     * checkSkipRules.
     */
    private static Integer findDeviceId(Integer collectId) {
        if(collectId == null) return null;

        Integer deviceId = collectService.selectDeviceId(collectId);

        return deviceId;
    }

    /**
     * 状態、通知の同期
     * @param mailVo
     */
    public static void syncAlertStatus(AlertMailMgmtVO mailVo) {

        // Buzzers are applied before the subject check and before any mail setting, so they fire
        // even when no mail is sent.
        Map<String, String> var = environmentService.selectVariables();
        applyBuzzerAlerts(mailVo.getAlertObject().getAlertType(), var);
        //件名なしはここで終了
        if (StringUtils.isEmpty(mailVo.getSubject())) {
            // An alert without a subject stops here, so no mail status is set and no sync record
            // is inserted.
            return;
        }
        // defaultIfEmpty treats both a missing and an empty variable as the default: "0" for the
        // alert switch and "1" for the send method.
        String mailAlertOpt = (String)StringUtils.defaultIfEmpty(var.get("mail_alert_opt"), "0");
        String alertSendType = (String)StringUtils.defaultIfEmpty(var.get("mail_alert_method_type_opt"), "1");
        // The final status is one of four values. It stays 3 when mail is disabled or the skip
        // rules suppress the alert; it is 0 when sending is left to the service; it is 1 on
        // success and 2 on failure. Example: alerts on, method "1", send fails, result 2.
        int mailStatus = 3;

        //有効な場合通知を送信
        if (mailAlertOpt.equals("1")) {

            //送信方式が"2"の場合はmailStatus=0(未送信)
            if(LicenseManager.isServiceAvailable() && alertSendType.equals("2")){
                // With method "2" and the service available, nothing is mailed from here; the
                // status 0 is carried in the sync record instead.
                mailStatus = 0;
            }else{ ////通常のメール送信
                // Recipients and the template are only resolved after the skip rules pass.
                if(checkSkipRules(mailVo)) {
                    if(sendWithRecipients(mailVo)) {
                        mailStatus = 1;
                    }else{
                        mailStatus = 2;
                    }
                }
            }
        }

        // The status and the sync row are written only when the service is available; otherwise
        // the computed status is discarded.
        if(LicenseManager.isServiceAvailable()){
            mailVo.getAlertObject().setAlertMailStat(mailStatus);
            syncDataService.insertSyncAlert(mailVo);
        }
    }

    //発送抑制をチェック
    //抑制対象の場合falseを返却(発送しない場合)
    private static boolean checkSkipRules(AlertMailMgmtVO mailVo) {

        // The device id is looked up even when the rules are not applied; it is used by the
        // skip-window check and by the log lines.
        Integer deviceId = findDeviceId(mailVo.getCollectId());

        // When the license does not enable mail alerts, neither rule runs and the alert always
        // passes. The caution-skip check runs before the device time-window check.
        if(LicenseLoader.isMailAlertEnabled()){
            if(shouldSendAlert(mailVo)==false) {
                logger.info(new StringBuilder().append("alert has been skipped. the device[").append(deviceId).append("] is within the caution alert skip mode.").toString());
                return false;
            }

            if(deviceId!=null && isAlertSkipped(deviceId)==true) {
                logger.info(new StringBuilder().append("alert has been skipped. the device[").append(deviceId).append("] is within the alert skip time window.").toString());
                return false;
            }
        }
        return true;
    }

    /**
     * 送信先を取得してアラートメールを送信
     *
     * @param mailVo
     * @return 送信結果
     */
    public static boolean sendWithRecipients(AlertMailMgmtVO mailVo) {
        // Replaces any recipient list on mailVo with the resolved one before sending, so the list
        // stored on mailVo afterwards shows who was addressed.
        List<AlertEmailVO> alertMailList = findRecipients(mailVo.getCollectId());
        mailVo.setAlertEmailList(alertMailList);
        return sendTemplatedAlert(mailVo);
    }
    /**
     * Collection-specific recipients with mailUse 1 take precedence. If there are none, or the
     * collection id is null, the two environment addresses are used, tagged with the collection id
     * or with 0.
     */
    private static List<AlertEmailVO> findRecipients(Integer collectId) {
        //送信先の取得
        List<AlertEmailVO> alertEmailList = null;
        final int mailUse = 1;

        if(collectId != null) {
            alertEmailList = collectService.selectCollectAlertEmail(collectId, mailUse);
            if(alertEmailList.size() > 0) {
                return alertEmailList;
            }
            //該当なしの場合は環境変数の送信先
            return defaultRecipients(collectId);
        }
        return defaultRecipients(0);
    }
    /**
     * Yields zero, one or two entries, each with alertEmailId 0. An empty result leads
     * sendAlertMail to return true without sending.
     */
    private static List<AlertEmailVO> defaultRecipients(int collectId){
        final Integer ADD_ALERT_EMAIL_SYS = 0;
        List<AlertEmailVO> systemAlertEmailLists = Lists.newArrayList();
        // 監視者向けメール送信先 (2件)
        String email1 = environmentService.getValue("email_1", "");
        String email2 = environmentService.getValue("email_2", "");
        if(!StringUtils.isEmpty(email1)) {// 空のアドレスには送信しない
            AlertEmailVO v = new AlertEmailVO();
            v.setCollectId(collectId);
            v.setAlertEmailId(ADD_ALERT_EMAIL_SYS);
            v.setMailAddress(email1);
            v.setMailUse("1");
            systemAlertEmailLists.add(v);
        }
        if(!StringUtils.isEmpty(email2)) {
            AlertEmailVO v = new AlertEmailVO();
            v.setCollectId(collectId);
            v.setAlertEmailId(ADD_ALERT_EMAIL_SYS);
            v.setMailAddress(email2);
            v.setMailUse("1");
            systemAlertEmailLists.add(v);
        }
        return systemAlertEmailLists;
    }
    /**
     * Fills the cached template in a fixed order and sends it as HTML. If the template could not
     * be loaded it is empty, so every replacement is a no-op and an empty body is sent.
     */
    private static boolean sendTemplatedAlert(AlertMailMgmtVO mailVo) {
        String emailTemplate = getTemplate(EmailTemplateType.ALERT);

        String alertContentsDataInfo = buildAlertContents(mailVo);

        emailTemplate = emailTemplate.replaceAll("#__ALERT_TITLE__#", Matcher.quoteReplacement(mailVo.getSubject()));
        String str_header = environmentService.getValue("mail_header","");
        String str_footer = environmentService.getValue("mail_footer","");
        String str_signature = environmentService.getValue("mail_signature","");

        // 文字列としての改行表記("\r\n" 等)を「<br/>」へ変換
        str_header = str_header.replaceAll( "(\\\\r\\\\n|\\\\r|\\\\n|\\\\n\\\\r)", "<br/>" );
        str_footer = str_footer.replaceAll( "(\\\\r\\\\n|\\\\r|\\\\n|\\\\n\\\\r)", "<br/>" );
        str_signature = str_signature.replaceAll( "(\\\\r\\\\n|\\\\r|\\\\n|\\\\n\\\\r)", "<br/>" );

        // quoteReplacement keeps any $ or \ in the configured texts literal; without it,
        // replaceAll would read them as group references.
        emailTemplate = emailTemplate.replaceAll("#__HEADER__#", Matcher.quoteReplacement(str_header));
        emailTemplate = emailTemplate.replaceAll("#__FOOTER__#", Matcher.quoteReplacement(str_footer));
        emailTemplate = emailTemplate.replaceAll("#__SIGNATURE__#", Matcher.quoteReplacement(str_signature));
        // The alert message fills both content header placeholders.
        emailTemplate = emailTemplate.replaceAll("#__CONTENTS_HEADER_01__#", Matcher.quoteReplacement(mailVo.getMessage()));
        emailTemplate = emailTemplate.replaceAll("#__CONTENTS_HEADER_02__#", Matcher.quoteReplacement(mailVo.getMessage()));
        // Plain replace is used for the generated HTML blocks, so no regex quoting is needed for
        // them.
        emailTemplate = emailTemplate.replace("#__CONTENTS_DATA__#", alertContentsDataInfo);
        emailTemplate = emailTemplate.replace("#__DETAIL_DATA__#", mailVo.getDetailDataInfo());
        //送信
        return sendHtmlAlert(mailVo.getSubject(), emailTemplate, mailVo.getAlertEmailList());
    }
    /**
     * Builds the HTML rows placed into the template. First comes a device table, then a collection
     * table whose rows depend on recovery and alert kind, then up to four detail sections. All
     * labels come from the message source in the current locale.
     */
    private static String buildAlertContents(AlertMailMgmtVO mailVo) {
        StringBuffer sbData = new StringBuffer();
        String cautionLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution");                /* 警戒    */
        String warningLabel = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning");                /* 警告    */
        String contentsHeader1 = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.cmm.contents.header1"         );        /* デバイス */
        String contentsHeader2 = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.cmm.contents.header2"         );        /* 収集      */
        String deviceNameLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.device_name"     );        /* デバイス名 */
        String collectNameLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.collect_name" );        /* 収集名 */
        String alertStateLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.state"             );        /* 状態              */
        String eventTypeLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.alert_type"        );        /* イベント分類       */
        String addressLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.address"                );        /* アドレス       */
        String eventDateLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.alert_date"        );        /* イベント日付        */
        String valueLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.value"                 );        /* 値                     */
        String limitAlertValueLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.alert_value");        /* 閾値               */
        String textMatchingLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.alert_matching"   );        /* マッチング   */
        String detectCountLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.detect_count"      );        /* 検知回数   */

        // For a recovery, the date row is labelled as a recovery date. The state row is also left
        // out below, because a recovery has no caution or warning state.
        if(mailVo.isAlertRecovery()){
            /* イベント日付⇒『回復日付』 変更 */
            eventDateLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.recovery_date");
        }

        String contentsHeader = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.contents"               );

        // Device name, collection name, IP and date are inserted as they are, without HTML
        // escaping; only rows made by buildRow are escaped.
        sbData.append("<tr>");
        sbData.append("    <td style=\"padding: 0 0 0px;\">");
        sbData.append(contentsHeader1);
        sbData.append("    </td>");
        sbData.append("</tr>");

        sbData.append("<tr>");
        sbData.append("    <td style=\"padding: 0 0 20px;\">");
        sbData.append("        <table width=\"100%\" style=\"color: #333; font-family: Helvetica, Arial, sans-serif; border-collapse: collapse; border-spacing: 0; \" >");
        sbData.append("            <tr>");
        sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + deviceNameLable +"</th>");
        sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	mailVo.getDeviceName() +"</td>");
        sbData.append("            </tr>");
        sbData.append("        </table>");
        sbData.append("    </td>");
        sbData.append("</tr>");

        sbData.append("<tr>");
        sbData.append("    <td style=\"padding: 0 0 0px;\">");
        sbData.append(contentsHeader2);
        sbData.append("    </td>");
        sbData.append("</tr>");

        sbData.append("<tr>");
        sbData.append("    <td style=\"padding: 0 0 20px;\">");
        sbData.append("        <table width=\"100%\" style=\"color: #333; font-family: Helvetica, Arial, sans-serif; border-collapse: collapse; border-spacing: 0; \" >");
        sbData.append("            <tr>");
        sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + collectNameLable +"</th>");
        sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	mailVo.getCollectName() +"</td>");
        sbData.append("            </tr>");

        // The state row shows caution for type "1", warning for type "2", and an empty cell for
        // any other type.
        if (!mailVo.isAlertRecovery()) {
            sbData.append("            <tr>");
            sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + alertStateLable +"</th>");
            sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	getAlertTypeName(mailVo.getAlertMailEventType()) +"</td>");
            sbData.append("            </tr>");
        }

        sbData.append("            <tr>");
        sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + eventTypeLable +"</th>");
        sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	getDetailTypeName(mailVo.getAlertMailEventDetailType()) +"</td>");
        sbData.append("            </tr>");
        sbData.append("            <tr>");
        sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + addressLable +"</th>");
        sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	mailVo.getDeviceIp() +"</td>");
        sbData.append("            </tr>");
        sbData.append("            <tr>");
        sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + eventDateLable +"</th>");
        sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	mailVo.getAlertDate() +"</td>");
        sbData.append("            </tr>");

        // Value, threshold and count rows are added only when there is an alert object with a
        // non-empty flag.
        if (mailVo.getAlertObject() != null && !mailVo.getAlertObject().getAlertFlg().equals("")) {
            if (!mailVo.getAlertObject().getAlertValueForDisplay().isEmpty()) {
                sbData.append("            <tr>");
                sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + valueLable +"</th>");
                sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	mailVo.getAlertObject().getAlertValueForDisplay() +"</td>");
                sbData.append("            </tr>");
            }
            //判定回数
            if (mailVo.isAcquireAlert()) {
                // Count text for the acquire path. Caution 3 with warning 0 gives "3 (caution
                // label)", caution 0 with warning 5 gives "5 (warning label)", and both non-zero
                // gives "3/5 (caution label/warning label)". When both are zero the text stays
                // empty and no row is added.
                String detectJudgeCountText = "";
                if(mailVo.getAcquireCautionCount()==0) {
                    if(mailVo.getAcquireWarningCount()!=0) {
                        //警告のみ
                    }
                }
                if(mailVo.getAcquireCautionCount()!=0 && mailVo.getAcquireWarningCount()==0) {
                    //警戒のみ
                    detectJudgeCountText = new StringBuilder().append(mailVo.getAcquireCautionCount()).append(" (").append(cautionLabel).append(")").toString();
                }
                if(mailVo.getAcquireCautionCount()==0 && mailVo.getAcquireWarningCount()!=0) {
                    //警告のみ
                    detectJudgeCountText = new StringBuilder().append(mailVo.getAcquireWarningCount()).append(" (").append(warningLabel).append(")").toString();
                }
                if (mailVo.getAcquireCautionCount()!=0 && mailVo.getAcquireWarningCount()!=0) {
                    //両方あり
                    detectJudgeCountText = new StringBuilder().append(mailVo.getAcquireCautionCount()).append("/").append(mailVo.getAcquireWarningCount()).append(" (").append(cautionLabel).append("/").append(warningLabel).append(")").toString();
                }
                if(StringUtils.isEmpty(detectJudgeCountText)==false){
                    sbData.append("            <tr>");
                    sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + detectCountLable +"</th>");
                    sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	detectJudgeCountText +"</td>");
                    sbData.append("            </tr>");
                }
            }else{
                //limit alert
                boolean isConditionValueTextMatching = false;

                // Limit-alert path: threshold and count texts are built from the caution ("1") and
                // warning ("2") conditions.
                String alertConditionValueText = "";
                String detectJudgeCountText = "";

                List<AlertConditionMgmtVO> alertConditions = mailVo.getAlertConditions();
                if(alertConditions!=null && alertConditions.size()>0){
                    boolean hasCaution = false;
                    boolean hasWarning= false;
                    String cautionCondValue = "";
                    String cautionMatchingValue = "";
                    String cautionJudgeCount = "";
                    String warningCondValue = "";
                    String warningMatchingValue = "";
                    String warningJudgeCount = "";
                    // If several conditions share a type, the last one wins. A condition value
                    // that is not an integer makes formatNumber return null, and that switches the
                    // whole row to text-matching, even if the other side is numeric.
                    for(AlertConditionMgmtVO cond : alertConditions){
                        if(cond.getAlertType().equals("1")){
                            hasCaution = true;
                            cautionCondValue = formatNumber(cond.getCondValue());
                            cautionJudgeCount = formatNumber(String.valueOf(cond.getJudgeCount()));
                            if(cautionCondValue==null){
                                cautionMatchingValue = cond.getCondValue();
                                isConditionValueTextMatching = true;//数値でない場合はテキストマッチング
                            }
                        }
                        if(cond.getAlertType().equals("2")){
                            hasWarning = true;
                            warningCondValue = formatNumber(cond.getCondValue());
                            warningJudgeCount = formatNumber(String.valueOf(cond.getJudgeCount()));
                            if(warningCondValue==null){
                                warningMatchingValue = cond.getCondValue();
                                isConditionValueTextMatching = true;//数値でない場合はテキストマッチング
                            }
                        }
                    }
                    // Example: a caution value "1000" with count 3 gives "1,000 (caution label)"
                    // and "3 (caution label)". Adding a warning value "2000" with count 5 gives
                    // "1,000/2,000 (caution label/warning label)" and "3/5 (caution label/warning
                    // label)".
                    if(hasCaution){
                        if(!isConditionValueTextMatching) {
                            alertConditionValueText = new StringBuilder().append(cautionCondValue).append(" (").append(cautionLabel).append(")").toString();
                        }else {
                            alertConditionValueText = new StringBuilder().append(cautionMatchingValue).append(" (").append(cautionLabel).append(")").toString();
                        }
                        detectJudgeCountText = new StringBuilder().append(cautionJudgeCount).append(" (").append(cautionLabel).append(")").toString();
                    }
                    if(hasWarning){
                        if(hasCaution==false) {
                            if(!isConditionValueTextMatching) {
                                alertConditionValueText = new StringBuilder().append(warningCondValue).append(" (").append(warningLabel).append(")").toString();
                            }else {
                                alertConditionValueText = new StringBuilder().append(warningMatchingValue).append(" (").append(warningLabel).append(")").toString();
                            }
                            detectJudgeCountText = new StringBuilder().append(warningJudgeCount).append(" (").append(warningLabel).append(")").toString();
                        }else {
                            if(!isConditionValueTextMatching) {
                                alertConditionValueText = new StringBuilder().append(cautionCondValue).append("/").append(warningCondValue).append(" (").append(cautionLabel).append("/").append(warningLabel).append(")").toString();
                            }else {
                                alertConditionValueText = new StringBuilder().append(cautionMatchingValue).append("/").append(warningMatchingValue).append(" (").append(cautionLabel).append("/").append(warningLabel).append(")").toString();
                            }
                            detectJudgeCountText = new StringBuilder().append(cautionJudgeCount).append("/").append(warningJudgeCount).append(" (").append(cautionLabel).append("/").append(warningLabel).append(")").toString();
                        }
                    }
                }
                // The row header reads as a threshold for numeric conditions and as matching once
                // any condition is text.
                String conditionAlertValueLable = "";			/** 閾値 or マッチング */
                if(!isConditionValueTextMatching) {
                    conditionAlertValueLable = limitAlertValueLable;
                }else {
                    conditionAlertValueLable = textMatchingLable;
                }

                // No conditions, or conditions of types other than "1" and "2", leave both texts
                // empty, and no rows are added.
                if(StringUtils.isEmpty(alertConditionValueText)==false){
                    sbData.append("            <tr>");
                    sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + conditionAlertValueLable +"</th>");
                    sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	alertConditionValueText +"</td>");
                    sbData.append("            </tr>");
                }
                //判定回数
                if(StringUtils.isEmpty(detectJudgeCountText)==false){
                    sbData.append("            <tr>");
                    sbData.append("                <th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">" + detectCountLable +"</th>");
                    sbData.append("                <td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" +	detectJudgeCountText +"</td>");
                    sbData.append("            </tr>");
                }
            }
        }
        sbData.append("        </table>");
        sbData.append("    </td>");
        sbData.append("</tr>");


        // 詳細情報
        String generalDetailData1 = "";
        String generalDetailData2 = "";
        String snmpTrapDetailData = "";
        String detailData = "";
        // The original log row is produced only for detail type 7 with a non-empty message (see
        // buildOriginalLogRow).
        if(mailVo.isOriginalLogDisplay()){
            // オリジナルデータ表示
            generalDetailData1 = buildOriginalLogRow(mailVo.getAlertMailEventDetailType(),mailVo.getMessage());
        }
        // 詳細情報_共通
        generalDetailData2 = buildRows(toLinkedMap(mailVo.getDetailList()));
        // 詳細情報_SNMPTRAP監視用
        snmpTrapDetailData = buildRowsFromList(mailVo.getDetailMatchList());
        // 詳細情報_プラグイン監視用
        detailData = buildResponseRows(mailVo.getResponse());

        //詳細情報の重複ありの場合 共通の詳細情報を優先
        if(!StringUtils.isEmpty(generalDetailData1) && !StringUtils.isEmpty(generalDetailData2)){
            // When both the original log and the common details exist, the common details are kept
            // and the original log is dropped.
            generalDetailData1 = "";
        }
        //SNMPTRAPの詳細情報がある場合はオリジナルデータを表示しない
        if(!snmpTrapDetailData.isEmpty()){
            generalDetailData1 = "";
        }

        // Sections are appended in a fixed order: original log, SNMP trap, plugin response, common
        // details. A section with empty data adds nothing.
        sbData.append(buildDetailSection(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.detail_info"),generalDetailData1));
        sbData.append(buildDetailSection(GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.trap.name.info"),snmpTrapDetailData));
        sbData.append(buildDetailSection(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.detail_info"),detailData));
        sbData.append(buildDetailSection(GlobalMessageSourceAccessor.instance().getMessage("lsc.title.detail_info"),generalDetailData2));
        return sbData.toString();
    }
    /**
     * Wraps pre-built rows in a titled table; null or empty data returns "", so the section is
     * left out.
     */
    private static String buildDetailSection(String title, String detailData) {
        StringBuffer sbData = new StringBuffer();
        //▼詳細情報
        if(detailData != null && !detailData.isEmpty()){
            sbData.append("<tr>");																																	/* 詳細情報タイトル */
            sbData.append("\t\t<td style=\"padding: 0 0 0px;\">");
            sbData.append("    \t\t"+  title 					);
            sbData.append("\t\t</td>");
            sbData.append("</tr>");
            sbData.append("<tr>");
            sbData.append("\t\t<td style=\"padding: 0 0 0 0px;\">");
            sbData.append("\t\t\t<table width=\"100%\" style=\"color: #333; font-family: Helvetica, Arial, sans-serif; border-collapse: collapse; border-spacing: 0;\">");
            sbData.append(detailData);
            sbData.append("\t\t\t</table>");
            sbData.append("\t\t</td>");
            sbData.append("</tr>");
            //▲詳細情報
        }
        return sbData.toString();
    }
    /**
     * Key and value are trimmed and HTML-escaped here, so markup characters in detail data show as
     * text. A null key or value would fail at trim.
     */
    private static String buildRow(String key, String value) {
        key = StringEscapeUtils.escapeHtml4(key.trim());
        value = StringEscapeUtils.escapeHtml4(value.trim());
        StringBuffer sbData = new StringBuffer();

        sbData.append("<tr>");
        sbData.append("\t<th width=\"30%\" style=\"border: 1px solid #CCC; height: 30px; background: #F3F3F3; font-weight: bold;\">"+ key +"</th>");
        sbData.append("\t<td style=\"border: 1px solid #CCC; height: 30px; background: #FAFAFA; text-align: center;\">" + value +"</td>");
        sbData.append("</tr>");

        return sbData.toString();
    }
    /**
     * Values pass through String.valueOf, so a null value prints as "null". An empty or null map
     * yields "".
     */
    private static String buildRows(LinkedHashMap<String, Object> mapData){
        if(MapUtils.isEmpty(mapData)){
            return "";
        }
        StringBuffer sbData = new StringBuffer();
        Iterator<String> it = mapData.keySet().iterator();
        while(it.hasNext()){
            String k = it.next();
            String v = String.valueOf(mapData.get(k));
            sbData.append(buildRow(k,v));
        }
        return sbData.toString();
    }
    /**
     * Each map is rendered in its own key order, one after another. Repeated keys across maps
     * produce repeated rows.
     */
    private static String buildRowsFromList(List<LinkedHashMap<String, Object>> resultList) {
        if (CollectionUtils.isEmpty(resultList)) {
            return "";
        }

        StringBuffer sbData = new StringBuffer();
        for(LinkedHashMap<String, Object> event: resultList) {
            Iterator<String> it = event.keySet().iterator();
            while(it.hasNext()){
                String k = it.next();
                String v = String.valueOf(event.get(k));
                sbData.append(buildRow(k,v));
            }
        }
        return sbData.toString();
    }

    /**
     * Flattens a list of maps into one map. A key that appears again takes the later value but
     * keeps its first position, because LinkedHashMap keeps the original insertion order on
     * re-put. Example: [{a=1},{a=2,b=3}] becomes {a=2,b=3}.
     */
    private static LinkedHashMap<String, Object> toLinkedMap(List<Map<String, Object>> detailList){
        LinkedHashMap<String, Object> cnvMap = Maps.newLinkedHashMap();
        if(detailList == null)
            return cnvMap;
        for(Map<String, Object> event: detailList) {
            Iterator<String> it = event.keySet().iterator();
            while(it.hasNext()){
                String k = it.next();
                String v = String.valueOf(event.get(k));
                cnvMap.put(k, v);
            }
        }
        return cnvMap;
    }
    /**
     * A null response or an empty value list gives ""; otherwise there is one escaped row per name
     * and value, in list order.
     */
    private static String buildResponseRows(ModPluginResponseObject response){
        if(response == null){
            return "";
        }
        if(response.getValues().size() == 0) {
            return "";
        }
        StringBuffer sbData = new StringBuffer();
        for(ModValueObject mv : response.getValues()) {
            sbData.append(buildRow(mv.getName(), mv.getValue()));
        }
        return sbData.toString();
    }

    /**
     * Only detail type 7 yields a row; every other type, or an empty message, yields "".
     */
    private static String buildOriginalLogRow(int detailType,String message){
        if(StringUtils.isEmpty(message)){
            return "";
        }
        switch(detailType){
            case 7:
                String originalDataLable = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.original.log");        /* オリジナルログ */
                StringBuffer sbData = new StringBuffer();
                sbData.append(buildRow(originalDataLable,message));
                return sbData.toString();
            default:
                return "";
        }
    }

    /**
     * "1" maps to the caution label and "2" to the warning label; any other value gives an empty
     * string, which leaves the state cell blank.
     */
    private static String getAlertTypeName(String alertMailEventType) {
        String alertMailEventTypeName = "";
        if (alertMailEventType.equals("1")) {
            alertMailEventTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution");        /* 警戒    */
        } else if (alertMailEventType.equals("2")) {
            alertMailEventTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning");        /* 警告    */
        }

        return alertMailEventTypeName;
    }
    /**
     * Several types share a label, for example 7 and 8, or 9 and 10. Recovery labels are reused
     * for 15 and 16. Types 11, 12 and anything unlisted give an empty label.
     */
    private static String getDetailTypeName(int alertMailEventDetailType) {
        String alertMailEventDetailTypeName = "";

        switch (alertMailEventDetailType) {
        case 0: // 接続失敗警戒
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.no_resp_alert");
            break;
        case 1: // 接続失敗警告
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.no_resp_warn");
            break;
        case 2: // 接続失敗回復
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.no_resp_recovery");
            break;
        case 3: // 閾値警戒
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.limit_alert");
            break;
        case 4: // 閾値警告
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.limit_warn");
            break;
        case 5: // 閾値警戒回復
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.alert_recovery");
            break;
        case 6: // 閾値警告回復
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.warn_recovery");
            break;
        case 7: // マッチング
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.text.matching");
            break;
        case 8: // マッチング
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.text.matching");
            break;
        case 9: // 内容差異
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.content.diff");
            break;
        case 10: // 内容差異
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.content.diff");
            break;
        case 13: // 下限閾値警戒
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.limit_alert_low");
            break;
        case 14: // 下限閾値警告
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.limit_warn_low");
            break;
        case 15: // 下限閾値警戒回復
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.alert_recovery");
            break;
        case 16: // 下限閾値警告回復
            alertMailEventDetailTypeName = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.mail.alert.label.warn_recovery");
            break;
        default:
            break;
        }

        return alertMailEventDetailTypeName;
    }
    /**
     * Returns null for any input that is not an int, including null, decimals such as "1.5", or
     * values beyond int range; callers treat null as text matching. Valid input is grouped with
     * the default locale's separator, so "1234567" becomes "1,234,567".
     */
    private static String formatNumber(String strCurrency) {
        int i;
        String rtnStr = "";
        try{
            i = Integer.parseInt(strCurrency) + 1;
        }catch( NumberFormatException nfe){
            return null;
        }
        DecimalFormat df = new DecimalFormat("#,##0");
        rtnStr = String.valueOf(df.format(Integer.parseInt(strCurrency)));
        return rtnStr;
    }
    /**
     * Only one template kind exists; getTemplate loads the same mail_alert resource for any value.
     */
    private enum EmailTemplateType {
        ALERT
    }
    /**
     * synchronized keeps concurrent first calls from reading the resource at the same time; after
     * a non-empty read, every caller gets the cached string.
     */
    private static synchronized String loadTemplate() {

        if(StringUtils.isEmpty(mailTemplateCache)) {
            mailTemplateCache = ResourceUtil.readResourceTemplateFile("mail_alert");
        }
        return mailTemplateCache;
    }

    /**
     * Any exception while loading is logged and turned into "", so callers always receive a
     * non-null string.
     */
    private static String getTemplate(EmailTemplateType eMailType) {
        String emailTemplate = "";

        try{

            switch(eMailType) {
            case ALERT:
            default:
                emailTemplate = loadTemplate();
            }
        }catch(Exception e){
            logger.error(e.getMessage(), e);
        }
        return emailTemplate;
    }
}
