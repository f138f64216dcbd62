/*
 * Runs a WQL query through a remote assist service over HTTP instead of on this host, then reuses
 * the inherited result processing. query resets the shared result fields and calls
 * runWithWatchdog, which calls requestAssistWmi. requestAssistWmi rewrites the service reply into
 * the result, error, count and save_path keys the local path also uses. The returned file goes to
 * transformEvents and is deleted in the finally block whenever one was returned. query is
 * overridden because runWithWatchdog is private in the parent, so the inherited query would never
 * reach this class's version.
 */
package com.selnolia.lsc.monitor.func.wmi;

import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.collection.support.action.wmi.ErrorHandlingStrategy;
import com.selnolia.lsc.monitor.configuration.WmiConfiguration;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.https.RestClient;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class WmiAssistCollector extends WmiLocalCollector {
    private final static Logger logger8 = LogManager.getLogger(WmiAssistCollector.class);

    /**
     * WMI 설정 정보 생성자셋업을 처리한다.
     * @param cfg
     */
    public WmiAssistCollector(String targetIp, WmiConfiguration cfg,
                              Integer timeout, ErrorHandlingStrategy errorHandlingStrategy) {
        super(targetIp, cfg, timeout, errorHandlingStrategy);
    }

    @Override
    public void query(String wql) {
        // 결과 조회 개수는 0으로 초기화
        this.recordCount = 0;

        // Both are cleared before each run because the RETRY check below reads failed, which
        // runWithWatchdog only ever sets to true.
        this.failed = false;
        this.errorMessage = null;

        // 결과 파일 경로는 null로 설정
        this.outputFile = null;

        // A new list per run, so matches from an earlier query are not carried over.
        matchedMessages = Lists.newArrayList();

        // Monitor 상태는 OK로 설정
        this.status = MonitorStatus.OK;

        Date dtStart = new Date();
        File tempFile = null;

        try {
            // WQL 실행
            logger8.info("ip=" + targetIp + ", wql-start");

            // Returns the file named by the service, or throws when the service reports failure
            // with no save path.
            tempFile = runWithWatchdog(targetIp, wql);

            Date dtCurrent = new Date();
            // A reply with result false but a save path returns normally with failed set. Under
            // RETRY that becomes a failure here; under any other strategy the partial file is
            // still processed. Example: result 'false', save_path '/t/a.json' and strategy RETRY
            // end in status FAIL with the service's message.
            if (this.failed && errorStrategy == ErrorHandlingStrategy.RETRY) {
                logger8.error("ip=" + targetIp + ", assist-wql-time=" + (dtCurrent.getTime() - dtStart.getTime())
                        + "(ms), error handling retry");
                throw new Exception(this.errorMessage);
            } else {
                logger8.info("ip=" + targetIp + ", assist-wql-time=" + (dtCurrent.getTime() - dtStart.getTime()) + "(ms)");
            }
            // 결과 데이터 가공
            outputFile = transformEvents(tempFile);

            // A WARNING status set while transforming replaces errorMessage with the localized
            // text-match message.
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
            logger8.error("ip=" + targetIp + ", error=" + this.errorMessage);
            // The finally block still runs after this return, so the temp file is removed and the
            // run time logged on failure too.
            return;
        } finally {
            // WQL 결과 파일 삭제
            if (tempFile != null) {
                // The raw service file is removed in every case; only outputFile, built from it,
                // survives a successful run.
                tempFile.delete();
            }
            Date dtCurrent = new Date();
            logger8.info("ip=" + targetIp + ", wql-run-time : "
                    + (dtCurrent.getTime() - dtStart.getTime()) + "(ms)");
        }
    }

    /**
     * Assist 서비스로 WQL 쿼리를 실행하고 결과 파일을 반환한다.
     * @param ip
     * @param wql
     * @return
     * @throws Exception
     */
    private File runWithWatchdog(String ip, String wql) throws Exception {
        try {
            File tempFile = null;

            JSONObject response = requestAssistWmi(wql, this.timeoutMillis);

            // Concatenating with "" turns a missing key into the text 'null', so result is
            // compared to 'false' rather than checked for null. save_path is handled separately so
            // that a missing value becomes empty.
            String result = response.get("result") + "";
            String error = response.get("error") + "";
            String count = response.get("count") + "";
            String savePath = response.get("save_path") == null ? "" : response.get("save_path") + "";

            if (result.equals("false")) {
                this.failed = true;
            }

            // Failure without a file aborts here. Failure with a file continues with failed set
            // and leaves the decision to the RETRY check in query.
            if (result.equals("false") && StringUtils.isEmpty(savePath)) {
                logger8.error("ip=" + ip + ", wql-fail. error=" + error);
                throw new Exception(error);
            }

            logger8.info("ip=" + ip + ", wql-get-count=" + count);

            // Only the path is wrapped; whether the file exists is not checked here.
            tempFile = new File(savePath);

            return tempFile;
        } catch(Exception e){
            // The state is recorded before rethrowing, so query's catch sees the same message.
            this.failed = true;
            this.errorMessage = e.getMessage();
            logger8.error("ip=" + ip + ", error=" +
                    e.getMessage());
            throw (e);
        }
    }

    /**
     * Assist 서비스의 WMI API를 호출한다.
     * @param wql
     * @return
     */
    public JSONObject requestAssistWmi(String wql, int watchDogTimeout) throws Exception {
        // WMI 요청 설정
        WmiAssistRequest request = new WmiAssistRequest();
        // The request carries the collect ID, credentials and domain from the configuration, plus
        // this collector's target IP, the WQL, the row cap and the timeout argument.
        request.setCollectId(this.config.getCollectId());
        request.setUserId(this.config.getUserId());
        request.setUserPassword(this.config.getPassword());
        request.setDomain(this.config.getDomain());
        request.setServerIp(targetIp);
        request.setWql(wql);
        request.setMaxRowCount(this.config.getMaxCount());
        request.setWatchDogTimeout(watchDogTimeout);

        try {
            // The endpoint is the assist service's base URL with '/mon/wmi' appended.
            String endPoint = String.format("%s/mon/wmi", AssistService.getInstance().getServiceUrl());
            HttpHeaders headers = new HttpHeaders();

            MediaType mediaType = new MediaType("application",
                    "json", Charset.forName("UTF-8"));
            headers.setContentType(mediaType);

            // watchDogTimeout is passed both to the HTTP client and inside the request body.
            RestClient restApiCaller = new RestClient(5000, watchDogTimeout);
            ResponseEntity<Map> response = restApiCaller.exchange(endPoint, request, headers, HttpMethod.POST);

            if (response.getStatusCode() == HttpStatus.OK) {
                logger8.info("cid=" + this.config.getCollectId() + ", endPoint=wmi" + ", sc=" + response.getStatusCode());
                // The body map is serialized and parsed again into a json-simple JSONObject, so
                // the normalized keys can be added to it.
                String responseStr = new JSONObject(response.getBody()).toString();
                JSONParser parser = new JSONParser();
                JSONObject wmiResponse = (JSONObject) parser.parse(responseStr);
                Object successFlg = wmiResponse.get("successFlg");
                Object message = wmiResponse.get("message");
                Object count = wmiResponse.get("count");
                Object saveFilePath = wmiResponse.get("saveFilePath");
                // Copies successFlg to result, message to error and saveFilePath to save_path, the
                // names runWithWatchdog reads; the service's original keys remain in the object
                // too.
                wmiResponse.put("result", successFlg + "");
                wmiResponse.put("error", message);
                wmiResponse.put("count", count);
                wmiResponse.put("save_path", saveFilePath);
                return wmiResponse;
            } else  {
                String responseStr = new JSONObject(response.getBody()).toString();
                JSONParser parser = new JSONParser();
                JSONObject wmiResponse = (JSONObject) parser.parse(responseStr);
                Object message = wmiResponse.get("message");
                // A non-OK status becomes a failure reply with count 0 and an empty save_path,
                // which makes runWithWatchdog throw with the service's message.
                wmiResponse.put("result", "false");
                wmiResponse.put("error", message);
                wmiResponse.put("count", 0);
                wmiResponse.put("save_path", "");
                logger8.error("cid=" + this.config.getCollectId() + ", endPoint=wmi" + ", sc=" + response.getStatusCode() + ", message=" + message);
                return wmiResponse;
            }

        } catch (Exception e) {
            logger8.error(e.getMessage());
            // Any failure, including parse errors, is rethrown as WmiException carrying only the
            // message text.
            throw new WmiException(e.getMessage());
        }
    }
}
