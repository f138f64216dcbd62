/*
 * Runs a WQL query on this host and turns the result file into output through the inherited
 * WmiCollector steps. query resets the shared result fields and calls runWithWatchdog. It passes
 * the returned file to transformEvents and deletes the raw file afterwards. runWithWatchdog runs
 * the query on a separate thread and waits with a deadline. On Windows it goes through runScript
 * and WmiQueryRunner; elsewhere it uses runWmic. Failures on any path set failed and errorMessage,
 * and query then sets status FAIL.
 */
package com.selnolia.lsc.monitor.func.wmi;

import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.collection.support.action.wmi.ErrorHandlingStrategy;
import com.selnolia.lsc.monitor.configuration.WmiConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.Platform;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class WmiLocalCollector extends WmiCollector {
    private static final Logger logger = LogManager.getLogger(WmiLocalCollector.class);

    /**
     * WMI 설정 정보 생성자셋업을 처리한다.
     * @param cfg
     */
    public WmiLocalCollector(String targetIp, WmiConfiguration cfg,
                             Integer timeout, ErrorHandlingStrategy errorHandlingStrategy) {
        super(targetIp, cfg, timeout, errorHandlingStrategy);
    }

    @Override
    public void query(String wql) {
        // 결과 조회 개수는 0으로 초기화
        this.recordCount = 0;

        // 결과 파일 경로는 null로 설정
        this.outputFile = null;

        // A new list per run, so earlier matches are not reported again.
        matchedMessages = Lists.newArrayList();
        // Monitor 상태는 OK로 설정
        this.status = MonitorStatus.OK;

        Date dtStart = new Date();
        File tempFile = null;

        try {
            // WQL 실행
            logger.info("ip=" + targetIp + ", wql-start");

            // Throws on timeout, or when the worker thread returned no file.
            tempFile = runWithWatchdog(targetIp, wql);

            Date dtCurrent = new Date();
            // failed can be true here without an exception when the script reported failure but
            // still returned rows. RETRY turns that into FAIL; any other strategy processes the
            // partial result.
            if (this.failed && errorStrategy == ErrorHandlingStrategy.RETRY) {
                logger.error("ip=" + targetIp + ", ex-wql-time=" + (dtCurrent.getTime() - dtStart.getTime())
                        + "(ms), error handling retry");
                throw new Exception(this.errorMessage);
            } else {
                logger.info("ip=" + targetIp + ", ex-wql-time=" + (dtCurrent.getTime() - dtStart.getTime()) + "(ms)");
            }

            // 결과 데이터 가공
            outputFile = transformEvents(tempFile);

            if (status == MonitorStatus.WARNING) {
                errorMessage = GlobalMessageSourceAccessor.instance()
                        .getMessage("lsc.monitor.collect.support.wmi.warning.textmatch");
            }
        } catch (Exception e) {
            this.failed = true;
            // Clearing outputFile ensures a FAIL result never points at a file.
            if (this.outputFile != null) {
                this.outputFile.delete();
                this.outputFile = null;
            }

            this.status = MonitorStatus.FAIL;

            this.errorMessage = e.getMessage();
            logger.error("ip=" + targetIp + ", error=" + this.errorMessage);
            // The finally block still runs after this return, removing the temp file and logging
            // the elapsed time.
            return;
        } finally {
            // WQL 결과 파일 삭제
            if (tempFile != null) {
                tempFile.delete();
            }
            Date dtCurrent = new Date();
            logger.info("ip=" + targetIp + ", wql-run-time : "
                    + (dtCurrent.getTime() - dtStart.getTime()) + "(ms)");
        }
    }

    /**
     * WQL 쿼리 실행시 타임아웃 설정에 따라 강제로 쿼리 실행을 중지한다.
     * @param ip
     * @param wql
     * @return
     * @throws Exception
     */
    private File runWithWatchdog(String ip, String wql) throws Exception {
        // A fresh single-thread executor per call, shut down in finally, so a stuck query can be
        // abandoned without holding the caller past the deadline.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<File> watchdogTask = executorService.submit(() -> {
            // The worker catches every exception itself. It signals failure by storing failed and
            // errorMessage and returning null, so the waiting side must treat null as failure.
            try {
                File tempFile = null;

                Date dtStart = new Date();
                if (Platform.WINDOWS) {
                    JSONObject response = runScript(wql, this.timeoutMillis);

                    String result = response.get("result") + "";
                    String error = response.get("error") + "";
                    String count = response.get("count") + "";
                    String savePath = response.get("save_path") + "";

                    if (result.equals("false")) {
                        this.failed = true;
                    }

                    // A false result with count missing, 'null' or '0' aborts; a false result with
                    // rows continues with failed set. Example: result 'false' with count '5'
                    // returns the file, while count '0' throws with the script's error text.
                    if (result.equals("false") && (count == null || count.equals("null") || count.equals("0"))) {
                        logger.error("ip=" + ip + ", wql-fail. error=" + error);
                        throw new Exception(error);
                    }

                    Date dtCurrent = new Date();
                    logger.info("ip=" + ip + ", wql-get-count=" + count
                            + ", ex-wql-time=" + (dtCurrent.getTime() - dtStart.getTime()) + "(ms)");

                    tempFile = new File(savePath);
                } else {
                    // Non-Windows hosts use the inherited runWmic and skip the JSON reply
                    // handling.
                    tempFile = runWmic(wql, this.timeoutMillis);
                }
                return tempFile;

            } catch(Exception e){
                this.failed = true;
                this.errorMessage = e.getMessage();
                logger.error("ip=" + ip + ", error=" +
                        e.getMessage());
                return null;
            }
        });

        File tempFile = null;
        try {
            if (this.timeoutMillis > 0) {
                // Waits one second longer than the timeout handed to the worker's query, e.g.
                // 30000 ms gives a 31000 ms deadline; zero or less waits with no limit.
                tempFile = watchdogTask.get(this.timeoutMillis + 1000, TimeUnit.MILLISECONDS);
            } else {
                tempFile = watchdogTask.get();
            }
            // A null from the worker becomes an exception carrying the message the worker stored.
            // That exception is handled by the general catch below, not the first one.
            if (tempFile == null) {
                throw new Exception(this.errorMessage);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e1) {
            this.failed = true;
            // The TimeoutException thrown by Future.get here carries no message and no cause, so
            // 'Watchdog timeout' is used. Otherwise the exception's own message is kept, or its
            // cause's message if it has none.
            if (StringUtils.isEmpty(e1.getMessage())) {
                if (e1.getCause() != null) {
                    this.errorMessage = e1.getCause().getMessage();
                } else {
                    this.errorMessage = "Watchdog timeout";
                }
            } else {
                this.errorMessage = e1.getMessage();
            }
            logger.error("ip=" + ip + ", error=" +
                    this.errorMessage);
            // cancel(true) interrupts the worker, and shutdownNow in finally interrupts it again;
            // whether the running query stops depends on it responding to interruption.
            watchdogTask.cancel(true);
            throw new Exception(this.errorMessage);
        } catch (Exception e1) {
            this.failed = true;
            this.errorMessage = e1.getMessage();
            logger.error("ip=" + ip + ", error=" +
                    e1.getMessage());
            watchdogTask.cancel(true);
            throw e1;
        } finally {
            executorService.shutdownNow();
            executorService = null;
        }

        return tempFile;
    }

    /**
     * windows의 script 함수를 실행한다.
     * @param wql
     * @return
     */
    public JSONObject runScript(String wql, int watchDogTimeout) throws Exception {
        // WMIC 설정
        WmiPollingConfig wmiPollingConfig = new WmiPollingConfig();
        // Target, protocol, credentials, domain and row cap come from the configuration; the IP
        // address is this collector's target, and the WQL is the argument.
        wmiPollingConfig.setCollectId(this.config.getCollectId());
        wmiPollingConfig.setIpAddress(targetIp);
        wmiPollingConfig.setTarget(this.config.getTarget());
        wmiPollingConfig.setProtocol(this.config.getProtocol());
        wmiPollingConfig.setUserId(this.config.getUserId());
        wmiPollingConfig.setPassword(this.config.getPassword());
        wmiPollingConfig.setDomain(this.config.getDomain());
        wmiPollingConfig.setWql(wql);
        wmiPollingConfig.setMaxRowCount(this.config.getMaxCount());
        try {
            // A new runner per call, so its stored configuration is never shared between queries.
            JSONObject	response = new WmiQueryRunner().runQuery(wmiPollingConfig, watchDogTimeout);
            return response;
        } catch (Exception e1) {
            this.failed = true;
            logger.error(e1.getMessage());

            // Wrapped as WmiException with the message only; failed is set here as well as by the
            // caller's catch.
            throw new WmiException(e1.getMessage());
        }
    }

    @Override
    protected String getSystemCharset() {
        // Overrides the WmiCollector hook with a fixed UTF-8, whatever the host's default charset
        // is.
        return "UTF-8";
    }

    @Override
    protected boolean needsJsonStartMarker() {
        // Overrides the WmiCollector hook to report that no JSON start marker is expected.
        return false;
    }
}
