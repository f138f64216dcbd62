/*
 * Runs one Cato log collection cycle in two steps. processQuery skips the run when a watched feed
 * was updated within one monitoring interval; otherwise it calls the collector, which writes a
 * merged output file and returns pending state. It then scans that file for warning or caution
 * lines and returns an ActionRecord that carries the file path. processLogging reads the file
 * back, writes each record to the collect and monitor logs, deletes the file, saves the pending
 * state and emits a summary event with the record count. The fields collectionState, outputFile
 * and timeZone carry data from processQuery to processLogging, so processQuery must run first in
 * each cycle.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.sync.service.CatoStateService;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.StatusAlert;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsCollector;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsException;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CatoLogCollection extends MetricsCollector {

    private final CatoCollector collector;
    private final CatoStateService stateService;
    private final CatoRecordExtractor timeParser;
    /**
     * Pending state returned by the collector, held until processLogging saves it; it is reset to
     * empty at query start and after saving, so a skipped or failed cycle saves nothing from an
     * earlier run.
     */
    private Map<String, String> collectionState = Collections.emptyMap();
    /**
     * Offset from the parsed parameters, used to convert both the monitoring datetime and
     * per-record times; if processQuery fails before parsing, the previous value (or null)
     * remains.
     */
    private String timeZone;
    /**
     * Merged temporary file from the last collection; whichever step finishes with it deletes it
     * and clears this field.
     */
    private Path outputFile;

    /**
     * Writes the event to the Hlog writer and then logs it together with a count read from the
     * reserved field, which processLogging fills with the total record count.
     */
    static class CatoEventHandler extends LoggingMonitorHandler {

        @Override
        public void handleEvent2(MonitorResult event) {
            HlogWriter.getInstance().writeEvent(event);
            // A null or non-numeric reserved value becomes 0 here rather than throwing.
            int logCount = NumberUtils.toInt(event.getReserved(), 0);
            writeLogWithCount(event.getMessage(), event.getResultDetail(), logCount,
                    event.getAnalysisCond(), event.getStatus(), event.getError());
        }
    }

    public CatoLogCollection(MonitorConfiguration monitorConfig) {
        super(monitorConfig);
        this.logger = LogManager.getLogger(CatoLogCollection.class);
        this.collector = new CatoCollector();
        this.stateService = new CatoStateService();
        this.timeParser = new CatoRecordExtractor();
    }

    @Override
    protected List<MonitorHandler> createEventHandler() {
        List<MonitorHandler> eventHandlers = new ArrayList<>();
        eventHandlers.add(new CatoEventHandler());
        return eventHandlers;
    }

    @Override
    protected ActionRecord processQuery() {
        // Clears leftovers from a cycle that never reached processLogging, and removes its
        // temporary file, before anything new is collected.
        collectionState = Collections.emptyMap();
        deleteOutputFile();

        try {
            HttpConfiguration collectConfig = (HttpConfiguration) monitorConfig.getCollection();
            MonitoringParamMgmtVO monitorVO = collectConfig.getMonitoringParams();
            // Defaults to 30 seconds when unset; for example, 45 gives 45000 ms, which is passed
            // as both timeout arguments to collect.
            int timeoutSec = monitorVO.getTimeout() == null ? 30 : monitorVO.getTimeout().intValue();
            int timeoutInMs = timeoutSec * 1000;
            MonitorParamConfig monitorModParam = new MonitorParamConfig(monitorVO);
            List<JSONObject> mergedParams = monitorModParam.getMonItemParams();

            CatoMonitorParameter parameters = CatoParameterParser.parseParameters(mergedParams);
            timeZone = parameters.getTimeZoneOffset();

            // An unparseable interval becomes 0, which makes the skip window below zero seconds
            // long.
            int monIntervalSec = NumberUtils.toInt(collectConfig.getMonitorInterval());
            List<LastExecTimeObject> lastExecTimeList = syncDataService.selectLastExecTimeList(
                    collectConfig.getCollectId(), "yyyy-MM-dd'T'HH:mm:ss.SSSX");

            // Skip when a feed was updated less than one monitoring interval ago
            boolean dataUpdated = lastExecTimeList.stream()
                    .filter(e -> parameters.getFeeds().contains(e.getLxtKey()))
                    .anyMatch(e -> e.getIntvUpdFlg().equals("1") && monitorConfig.getMonitoringDatetime()
                            .before(DateUtil.getDayAfterSecond(e.getLxtDate(), monIntervalSec)));
            // Only feeds named in the parameters and flagged "1" count. Example: interval 300 s,
            // last update 10:00:00, monitoring time 10:04:00; 10:04:00 is before 10:05:00, so the
            // run is skipped.
            if (dataUpdated) {
                // MetricsException is the skip signal; the first catch below turns it into an OK
                // record with no value.
                throw new MetricsException("skip collecting log cause it was not enough period(of time).");
            }

            Instant timeSeek = Instant.now();
            CollectionResult collectionResult = collector.collect(collectConfig.getCollectId(), parameters, timeSeek,
                    timeoutInMs, timeoutInMs);

            // Stored for processLogging to save, and so that the failure path can delete the file.
            collectionState = collectionResult.getPendingStates();
            outputFile = collectionResult.getOutputFile();

            // This value's displayUsed flag of "1" is how findOutputPath later finds the file path
            // again in processLogging.
            ModValueObject fileValue = new ModValueObject();
            fileValue.setName(GlobalMessageSourceAccessor.instance().getMessage("lsc.module.metrics.value"));
            fileValue.setSndName("value");
            fileValue.setValueType(1);
            fileValue.setDisplayUsed("1");
            fileValue.setValue(collectionResult.getOutputFile().toString());

            List<ModValueObject> valList = Lists.newArrayList();
            valList.add(fileValue);

            // The status starts as OK and is raised only if a line in the output matches; an
            // IOException while reading goes to the generic catch and yields FAIL.
            StatusAlert alert = new StatusAlert(MonitorStatus.OK, "");
            evaluateOutputStatus(collectionResult.getOutputFile(), alert);

            ActionRecord act = new ActionRecord(alert.getStatus());
            act.setValue(valList);
            act.setAlertRowContent(alert.getAlertRowContent());
            act.setDecisionReason("");
            act.markMonitorEndNow();
            return act;

        } catch (MetricsException skipped) {
            logger.info("Cato log collection skipped: collectId={}, msg={}",
                    monitorConfig.getCollection().getCollectId(), skipped.getMessage());
            // The null value makes processLogging return early, so no rows are written and no
            // state is saved for a skipped run.
            ActionRecord act = new ActionRecord(MonitorStatus.OK);
            act.setValue(null);
            act.setDecisionReason(skipped.getMessage());
            act.markMonitorEndNow();
            return act;
        } catch (Exception ex) {
            logger.error("Cato log collection failed: collectId={}", monitorConfig.getCollection().getCollectId(), ex);
            alertType = "2";
            // The value is null on this path, so processLogging never reads the file; it is
            // deleted here instead.
            deleteOutputFile();
            ActionRecord errRecord = new ActionRecord(MonitorStatus.FAIL);
            errRecord.setValue(null);
            errRecord.setDecisionReason(errorMessageOf(ex));
            errRecord.markMonitorEndNow();
            return errRecord;
        }
    }

    /**
     * Reads the file line by line and stops at the first line that matches. The warning check runs
     * before the caution check on each line, and lines after the match are not examined. Warning
     * sets alertType "2" and caution sets "1"; if no line matches, the alert stays OK.
     */
    private void evaluateOutputStatus(final Path outputFile, final StatusAlert alert) throws IOException {
        try (BufferedReader br = Files.newBufferedReader(outputFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (checkWarning(line)) {
                    alert.setStatus(MonitorStatus.WARNING);
                    alert.setAlertRowContent(line);
                    alertType = "2";
                    return;
                }
                if (checkCaution(line)) {
                    alert.setStatus(MonitorStatus.CAUTION);
                    alert.setAlertRowContent(line);
                    alertType = "1";
                    return;
                }
            }
        }
    }

    @Override
    public void processLogging(ActionResult acqResult) {
        ActionRecord act = acqResult.getAction();

        int collectId = monitorConfig.getCollection().getCollectId();
        String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();
        String analysisType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();
        List<String> resultValues = Lists.newArrayList();
        List<MonitorStatus> results = Lists.newArrayList();
        JSONArray analysis = new JSONArray();
        MonitorStatus alertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
        MonitorStatus acquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();
        // All events from this call use the monitoring datetime shifted by the Cato time-zone
        // offset, except where applyRecordTime later overrides a per-record date.
        Date overwriteMonitorDate = DateUtil.convertDateByTimeZoneOffset(
                monitorConfig.getMonitoringDatetime(), this.timeZone, "yyyy-MM-dd HH:mm:ss");

        // A failed or missing acquire status emits one event carrying the decision reason and
        // discards the output file. Collection state is not saved, so the next cycle starts from
        // the previous saved state.
        if (acquireStatus == MonitorStatus.FAIL || acquireStatus == null) {
            MonitorResult event = createEvent(acquireStatus, act.getMonitorStart(), act.getMonitorEnd(),
                    "status=" + alertStatus.getValue(), "", act.getDecisionReason(), resultValues, results);
            event.setMonitorDate(overwriteMonitorDate);
            MonitorLogWriter.getInstance().writeEvent(event);
            handleEvent(eventHandlers, event);
            deleteOutputFile();
            return;
        }

        List<ModValueObject> valList = (List<ModValueObject>) act.getValue();
        // A null value comes from the skip or failure paths of processQuery.
        if (valList == null) {
            deleteOutputFile();
            return;
        }

        String outputPath = findOutputPath(valList);
        AbstractMonitor.AnalysisParams analysisParams = getAnalysisValueAndCondition(analysisType);
        // writeRows deletes the merged file in its finally block, so the field is cleared only to
        // avoid a second delete. If writeRows throws, the exception leaves this method before the
        // state is saved.
        int totalRecordCount = writeRows(outputPath, alertStatus, act, resultValues, results, analysisParams, analysis);
        outputFile = null;
        try {
            // State is saved only after every row is written; a save failure is only logged, and
            // the state is cleared either way.
            stateService.save(collectId, collectionState, monitorConfig.getMonitoringDatetime());
        } catch (Exception ex) {
            logger.error("Failed to save Cato collection state: collectId={}", collectId, ex);
        }
        collectionState = Collections.emptyMap();

        // For example, 3 records give the message {"count":3}; the same number goes into reserved
        // for CatoEventHandler.
        String message = "{\"count\":" + totalRecordCount + "}";
        MonitorResult event = createEvent(act.getStatus(), act.getMonitorStart(), act.getMonitorEnd(),
                message, String.valueOf(totalRecordCount), "", resultValues, results);
        event.setMonitorDate(overwriteMonitorDate);
        event.setMonitorModuleId(monModId);
        event.setObserved(analysis.toJSONString());
        event.setAnalysis(analysisParams.getConditionArray().toJSONString());
        event.setReserved(String.valueOf(totalRecordCount));
        handleEvent(eventHandlers, event);
        logger.info("Cato log collection completed: collectId={}, count={}", collectId, totalRecordCount);
    }

    /**
     * Treats each line as one record, skips "{}" lines without counting them, and returns the
     * count; for example, the lines {"a":1}, {}, {"b":2} give 2. Each record's event uses the
     * current alert status, not the status of the action.
     */
    private int writeRows(String outputPath, MonitorStatus alertStatus, ActionRecord act,
                          List<String> resultValues, List<MonitorStatus> results,
                          AbstractMonitor.AnalysisParams analysisParams, JSONArray analysis) {
        Path mergedFile = Paths.get(outputPath);
        int recordCount = 0;
        try (BufferedReader br = Files.newBufferedReader(mergedFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                if ("{}".equals(line)) {
                    continue;
                }
                recordCount++;
                MonitorResult event = createEvent(alertStatus, act.getMonitorStart(), act.getMonitorEnd(),
                        line, line, "", resultValues, results);
                event.setMonitorModuleId(monitorConfig.getCollection().getMonitoringParams().getMonModId());
                event.setObserved(analysis.toJSONString());
                event.setAnalysis(analysisParams.getConditionArray().toJSONString());

                // The collect record takes the event date before applyRecordTime replaces it, so
                // the collect log keeps the collection time while the monitor log gets the
                // record's own time.
                CollectRecord elog = new CollectRecord(event.getDeviceId(), event.getCollectId(), event.getMessage());
                elog.setStartTime(event.getMonitorDate());
                elog.setEndTime(event.getMonitorDate());
                CollectLogWriter.getInstance().writeEvent(elog);
                applyRecordTime(event, line);
                MonitorLogWriter.getInstance().writeEvent(event);
            }
        } catch (Exception e) {
            // Any read or write error is wrapped and rethrown, and the finally block still removes
            // the file.
            throw new IllegalStateException("Failed to output Cato logs", e);
        } finally {
            try {
                Files.deleteIfExists(mergedFile);
            } catch (IOException ex) {
                logger.warn("Failed to delete Cato merged temporary file: {}", mergedFile, ex);
            }
        }
        return recordCount;
    }

    /**
     * Parses the line as JSON and converts its primary_time through the extractor. A null result
     * keeps the existing date; a parse error, a non-object line or a conversion failure only logs
     * a warning.
     */
    private void applyRecordTime(MonitorResult event, String line) {
        try {
            JSONObject record = (JSONObject) new JSONParser().parse(line);
            Long epochMillis = timeParser.toEpochMillis(record.get("primary_time"));
            if (epochMillis != null) {
                event.setMonitorDate(DateUtil.convertDateByTimeZoneOffset(
                        new Date(epochMillis), this.timeZone, "yyyy-MM-dd HH:mm:ss"));
            }
        } catch (Exception e) {
            logger.warn("Cato record time could not be applied; collection time is used");
        }
    }

    /**
     * Clears the field after deleting, so repeated calls do nothing; a delete failure is logged
     * and the field is still cleared.
     */
    private void deleteOutputFile() {
        if (outputFile != null) {
            try {
                Files.deleteIfExists(outputFile);
            } catch (IOException ex) {
                logger.warn("Failed to delete Cato merged temporary file: {}", outputFile, ex);
            }
            outputFile = null;
        }
    }

    /**
     * Returns the value of the first entry with displayUsed "1". If no entry has it, the exception
     * propagates out of processLogging before any state is saved.
     */
    private String findOutputPath(List<ModValueObject> valList) {
        for (ModValueObject val : valList) {
            if ("1".equals(val.getDisplayUsed())) {
                return val.getValue();
            }
        }
        throw new IllegalStateException("Cato output file is missing");
    }

    /**
     * Falls back to the simple class name when the message is null or empty; for example, a
     * NullPointerException without a message gives "NullPointerException".
     */
    private String errorMessageOf(Exception ex) {
        String msg = ex.getMessage();
        return StringUtils.isEmpty(msg) ? ex.getClass().getSimpleName() : msg;
    }

    /**
     * Acquire alerts always blank the analysis setting name and display value, because this alert
     * carries no analysis result.
     */
    @Override
    public void processAcquireAlerting(final AcquireStatusManager acquireStatusManager,
            final ActionResult actionResult) {
        final String collectName = getCollectName();
        AlertRecord alertObject = createAlertObject(actionResult);
        alertObject.setAnalysisSettingName("");
        alertObject.setAlertValueForDisplay("");
        final Map<String, String> messageMap = buildMessageMap(collectName);
        commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);
        setErrorMessage(actionResult);
    }

    @Override
    public void processMonitorAlerting(final MonitorStatusManager monitorStatusManager,
            final ActionResult actionResult) {
        final String collectName = getCollectName();
        AlertRecord alertObject = createAlertObject(actionResult);
        // Blanks the analysis fields only when the current alert status is OK; for warning or
        // caution the values from createAlertObject are kept.
        if (monitorStatusManager.getCurrentAlertStatus() == MonitorStatus.OK) {
            alertObject.setAnalysisSettingName("");
            alertObject.setAlertValueForDisplay("");
        }
        final Map<String, String> messageMap = buildMessageMap(collectName);
        commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap);
        setErrorMessage(actionResult);
    }
}
