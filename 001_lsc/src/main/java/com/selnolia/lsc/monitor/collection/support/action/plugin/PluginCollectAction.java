/*
 * Runs a configured collection plugin once per monitoring cycle and streams the events it returns
 * into a temporary event file. It then sets a status from the first row that passes a warning or
 * caution threshold. processQuery loads the plugin, builds its setting JSON, resolves the stored
 * incremental checkpoint and puts the file path into the action record. processLogging then reads
 * that file back row by row, writes one monitor log event per row plus a count summary, and
 * deletes the file. The next checkpoint is held in instance fields between the two calls and saved
 * only after the events are written, so processQuery must run before processLogging in each cycle.
 */
package com.selnolia.lsc.monitor.collection.support.action.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.collect.plugin.EventFile;
import com.selnolia.lsc.collect.plugin.PluginException;
import com.selnolia.lsc.collect.plugin.PluginExecutor;
import com.selnolia.lsc.collect.plugin.PluginLoader;
import com.selnolia.lsc.collect.plugin.PluginResult;
import com.selnolia.lsc.collect.plugin.TimestampParser;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.collection.MonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.configuration.PluginConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.AcquireStatusManager;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusManager;
import com.selnolia.lsc.server.CollectRecord;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Collection action of the plugin collect type.<br>
 *
 * <p>Runs a collection plugin, writes the events it returns to the monitor log,
 * determines the alert status from the common threshold settings and sends alerts as necessary.<br>
 * The incremental collection checkpoint returned by the plugin is saved
 * only after the written events have been processed.<br>
 */
public class PluginCollectAction extends AbstractMonitor {

    /** Logger */
    private Logger logger = LogManager.getLogger(PluginCollectAction.class);

    /** DB synchronization */
    private static final SyncDataService syncDataService = new SyncDataService();

    /** Alert sub type */
    private int alertCode = -1;

    /** Whether the checkpoint needs updating */
    private boolean hasCheckpointUpdate = false;

    /** Collect ID for checkpoint update */
    private int checkpointCollectId = -1;

    /** Checkpoint version */
    private long checkpointVersion = 1;

    /** Checkpoint value */
    private String checkpointValue = "";

    /** Event time key declared by the plugin (null if undefined) */
    private String timeKeyName = null;

    /** Temporary event files kept until their events have been written. */
    private final List<String> pendingEventFiles = new ArrayList<>();

    /**
     * Constructor.
     * @param moniotrConf Fetch monitor configuration (DB)
     */
    public PluginCollectAction(MonitorConfiguration moniotrConf) {
        super(moniotrConf);

        // Common initialization
        commonWatchInitial(moniotrConf);
    }

    /**
     * Fetch result handler that writes the action log.
     */
    class EventLogHandler extends LoggingMonitorHandler {
        @Override
        public void handleEvent2(MonitorResult event) {
            // Every event handed to this handler goes to the history log first and then to the
            // action log with the message, detail, condition, status and error of the same event.
            HlogWriter.getInstance().writeEvent(event);

            // Number of written events, passed in the reserved field
            int logCount = NumberUtils.toInt(event.getReserved(), 0);

            // writeEvents sets the reserved field only on the summary event. For the status event
            // written when acquisition failed it is not set there, and NumberUtils.toInt then
            // falls back to 0 when the field is null or not numeric.
            this.writeLogWithCount(event.getMessage(), event.getResultDetail(), logCount, event.getAnalysisCond(), event.getStatus(), event.getError());
        }
    }

    /**
     * Creates the fetch result handlers. This collection only uses EventLogHandler.
     * @return Fetch result handler list
     */
    @Override
    protected List<MonitorHandler> createEventHandler() {
        List<MonitorHandler> handlers = new ArrayList<>();

        // writeEvents calls handleEvent only for the summary or status event, so the action log
        // gets one entry per cycle rather than one per event row.
        handlers.add(new EventLogHandler());

        return handlers;
    }

    /**
     * Runs the collection plugin and returns the action record.
     * @return Action record
     */
    @Override
    protected ActionRecord processQuery() {
        // Read before the try block so that the catch and finally blocks can log it and bind the
        // pending checkpoint to it.
        int collectId = monitorConfig.getCollection().getCollectId();
        // success becomes true only when the plugin reported OK and its rows were scanned. It is
        // the single switch for keeping the event file and for storing the next checkpoint in
        // finally.
        boolean success = false;
        String nextCheckpoint = "";
        String pluginKey = "";
        // This local shadows the field of the same name. It is copied into the field only in
        // finally and only on success, and its default of 1 matches the version that
        // resolveCheckpoint assumes for a plain stored value.
        long checkpointVersion = 1;
        EventFile eventFile = null;
        boolean keepEventFile = false;
        // Reset at the start so that a load failure in this cycle cannot leave a previous plugin's
        // time key for writeEvents to use.
        timeKeyName = null;
        try {
            PluginConfiguration pluginConfig = (PluginConfiguration) monitorConfig.getCollection();
            String pluginId = pluginConfig.getPluginId();
            String version = pluginConfig.getPluginVersion();

            String configValue = pluginConfig.getPluginConfig();
            String paramJson = "{}";
            // An empty setting leaves the parameter JSON as an empty object. Otherwise, a value
            // whose trimmed text starts with a brace is used as JSON and any other value is
            // Base64-decoded as UTF-8; invalid Base64 makes the decoder throw
            // IllegalArgumentException, which the catch below reports as an internal error.
            if (!StringUtils.isEmpty(configValue)) {
                if (configValue.trim().startsWith("{")) {
                    // If it starts with {, JSON
                    paramJson = configValue.trim();
                } else {
                    // Otherwise Base64 encoded JSON
                    paramJson = new String(Base64.getDecoder().decode(configValue), StandardCharsets.UTF_8);
                }
            }
            // The timezone setting holds a zone name and an offset separated by a semicolon.
            // injectProxyTimezone splits it for the plugin, and resolveTimeOffset reads the offset
            // again later for the log dates.
            String timezoneValue = pluginConfig.getTimezoneOffset();
            paramJson = injectProxyTimezone(paramJson, pluginConfig.getProxyHost(),
                    pluginConfig.getProxyPort(), pluginConfig.getProxyUser(),
                    pluginConfig.getProxyPassword(), timezoneValue);

            PluginLoader.LoadedPlugin plugin
                    = PluginLoader.load(pluginId, version);
            // The key is built from the loaded manifest, not from the configured id and version,
            // so the logs show the plugin that was actually loaded. It is used only in log lines.
            pluginKey = plugin.getManifest().getPluginId() + "@" + plugin.getManifest().getVersion();
            // The manifest's checkpoint version is used twice: resolveCheckpoint compares it with
            // the stored version, and finally stamps it on the next checkpoint.
            checkpointVersion = plugin.getManifest().getCheckpointVersion();
            this.timeKeyName = plugin.getManifest().getEventTimeKey();

            Integer settingTimeout = pluginConfig.getTimeout();
            // A null timeout is passed to the executor as 0.
            int timeoutSec = (settingTimeout != null) ? settingTimeout : 0;
            logger.info("collect plugin start. plugin={} collectId={}", pluginKey, collectId);

            // Besides returning the checkpoint, resolveCheckpoint may already write to the DB (a
            // migrated or reset checkpoint) before the plugin runs.
            String checkpoint = resolveCheckpoint(collectId, plugin);

            // Events are streamed to a temporary file since their number is not bounded.
            eventFile = EventFile.create();
            // The plugin receives the merged setting JSON and the resolved checkpoint and writes
            // its events into eventFile. The file is created before the call so that finally can
            // delete it when execution throws.
            PluginResult pluginResult
                    = PluginExecutor.execute(
                            plugin, paramJson, checkpoint, timeoutSec, false, eventFile);
            // Close the event file so that the written events can be read
            eventFile.close();
            // Metrics only go to the application log and never affect the status. Every returned
            // key is checked against the "key" values of the manifest's provided items, and
            // entries that are not JSON objects or have no key are ignored, so an undeclared
            // metric causes only a warning.
            if (!pluginResult.getMetrics().isEmpty()) {
                Set<String> declaredItems = new HashSet<>();
                for (Object itemObj : plugin.getManifest().getProvidedItems()) {
                    if (itemObj instanceof JSONObject) {
                        Object key = ((JSONObject) itemObj).get("key");
                        if (key != null) {
                            declaredItems.add(key.toString());
                        }
                    }
                }
                for (Object metricKey : pluginResult.getMetrics().keySet()) {
                    if (!declaredItems.contains(metricKey.toString())) {
                        logger.warn("plugin returned undeclared metric. plugin={} collectId={} key={}",
                                pluginKey, collectId, metricKey);
                    }
                }
                logger.info("collect plugin metrics. plugin={} collectId={} metrics={}",
                        pluginKey, collectId, pluginResult.getMetrics().toJSONString());
            }
            // Plugin warnings are logged one by one and likewise do not change the status.
            for (Object warning : pluginResult.getWarnings()) {
                logger.warn("collect plugin warning. plugin={} collectId={} warning={}", pluginKey, collectId, warning);
            }

            // Set the status to the first display item
            ModValueObject codeObject = new ModValueObject();
            codeObject.setName("status");
            codeObject.setSndName("status");
            codeObject.setValueType(2);
            codeObject.setDisplayUsed("0");
            // The plugin's own status is carried as the first item. Its displayUsed "0" keeps
            // writeEvents' search for the event file path from picking it.
            codeObject.setValue(pluginResult.getStatus());

            // Set the event file path as the event item
            ModValueObject valueObject = new ModValueObject();
            valueObject.setName("events");
            valueObject.setSndName("value");
            valueObject.setValueType(2);
            // writeEvents finds the event file path by this displayUsed "1" flag, so this item
            // must stay the only one with that flag.
            valueObject.setDisplayUsed("1");
            valueObject.setValue(eventFile.getPath(), false);

            List<ModValueObject> valueList = Lists.newArrayList();
            valueList.add(codeObject);
            valueList.add(valueObject);

            // The value stays empty unless a row passes a threshold, and buildAlertObject uses it
            // as the alert value.
            String alertRowContent = "";
            MonitorStatus status;
            if (pluginResult.isOk()) {
                status = MonitorStatus.OK;
                // Scan the written events for the first row exceeding a threshold
                try (BufferedReader reader = EventFile.openReader(eventFile.getPath())) {
                    String line;
                    // Each row is checked for warning before caution, so a row that matches both
                    // gives WARNING. The scan stops at the first row matching either. For example,
                    // if row 1 matches only caution and row 3 matches warning, the status is
                    // CAUTION from row 1 and row 3 is never checked.
                    while ((line = reader.readLine()) != null) {
                        String row = EventFile.decodeLine(line);
                        if (checkWarning(row)) {
                            status = MonitorStatus.WARNING;
                            // alertType is "2" for a warning and for every failure path in this
                            // method, and "1" for a caution.
                            alertType = "2";
                            alertRowContent = row;
                            break;
                        }
                        if (checkCaution(row)) {
                            status = MonitorStatus.CAUTION;
                            alertType = "1";
                            alertRowContent = row;
                            break;
                        }
                    }
                }
                // The checkpoint is updated regardless of the alert status of the event.
                success = true;
                // Taken only on the OK path, so a failed run never advances the checkpoint.
                nextCheckpoint = pluginResult.getNextCheckpoint();
            } else {
                // success stays false here, so finally deletes the event file and keeps the
                // pending checkpoint cleared. The next cycle then starts again from the same
                // stored checkpoint.
                status = MonitorStatus.FAIL;
                alertType = "2";
            }
            // The row count is the number of events the plugin wrote, whatever the status.
            logger.info("collect plugin finished. plugin={} collectId={} status={} events={}",
                    pluginKey, collectId, status, eventFile.getRowCount());

            if (success) {
                // Setting keepEventFile hands ownership of the file to processLogging through
                // pendingEventFiles, so finally must not delete it.
                keepEventFile = true;
                this.pendingEventFiles.add(eventFile.getPath());
            }

            ActionRecord value = new ActionRecord(status);
            value.setValue(valueList);
            value.setAlertRowContent(alertRowContent);
            // The decision reason is empty on success and carries the plugin's error message
            // otherwise. processAcquireAlerting and processMonitorAlerting pass it on as alert
            // detail.
            value.setDecisionReason(pluginResult.isOk() ? "" : pluginResult.getErrorMessage());
            value.markMonitorEndNow();
            return value;
        } catch (Exception ex) {
            logger.error("collect plugin failed. plugin={} collectId={} message={}",
                    pluginKey, collectId, ex.getMessage(), ex);

            // Any exception, including one from loading, checkpoint resolution or reading the
            // event file, is reported as a failure with the warning alert type.
            alertType = "2";

            ActionRecord value = new ActionRecord(MonitorStatus.FAIL);
            // No value list is built, so there is no event file path in this record.
            value.setValue(null);
            // Plugin errors keep their message, other errors get the internal error message.
            value.setDecisionReason(ex instanceof PluginException ? ex.getMessage()
                    : GlobalMessageSourceAccessor.instance().getMessage("lsc.plugin.msg.internal_error"));
            value.markMonitorEndNow();
            return value;
        } finally {
            // The file is deleted on every path except a successful run. This also covers a close
            // or scan that threw after the file was created.
            if (eventFile != null && !keepEventFile) {
                eventFile.delete();
            }
            // The events are written in processLogging; the checkpoint is saved after that.
            hasCheckpointUpdate = false;
            // An empty next checkpoint leaves nothing pending, so the value already stored stays
            // in the DB unchanged.
            if (success && !StringUtils.isEmpty(nextCheckpoint)) {
                hasCheckpointUpdate = true;
                checkpointCollectId = collectId;
                // The field takes the manifest version read in this call, so the envelope saved
                // later matches the plugin that produced the checkpoint.
                this.checkpointVersion = checkpointVersion;
                this.checkpointValue = nextCheckpoint;
            }
        }
    }

    /**
     * Writes the events and deletes the temporary event files afterwards.
     * @param result Monitoring result processing class
     */
    @Override
    public void processLogging(ActionResult result) {
        // writeEvents reads the event file, writes the events and saves the checkpoint; the
        // deletion below runs even if it throws.
        try {
            writeEvents(result);
        } finally {
            // Delete the temporary event files even if writing failed
            for (String path : pendingEventFiles) {
                // writeEvents already deletes the file it read. This pass covers files it never
                // opened, for example when the acquisition status sends it to the status-only
                // branch or when it throws before reading.
                EventFile.deleteFile(path);
            }
            // Cleared so that paths from this cycle are not handled again in the next one.
            pendingEventFiles.clear();
        }
    }

    /**
     * Writes one event per row of the event file and a summary event,
     * or a single status event when acquisition failed, then saves the checkpoint.
     * @param result Monitoring result processing class
     */
    private void writeEvents(ActionResult result) {
        ActionRecord value = result.getAction();

        // Basic information
        int collectId = monitorConfig.getCollection().getCollectId();

        // Analysis definition ID
        String monModId = monitorConfig.getCollection().getMonitoringParams().getMonModId();

        // Type of determination
        String analyType = monitorConfig.getCollection().getMonitoringParams().getAnalysisType();

        // Monitoring target element
        JSONArray observeArray = new JSONArray();

        // Replacement values and replaced status (not used by this collection)
        List<String> retryValList = Lists.newArrayList();
        // Both lists stay empty and are only passed through to createEvent.
        List<MonitorStatus> retryStatusList = Lists.newArrayList();

        // Alert status / acquisition status
        MonitorStatus currentAlertStatus = MonitorCollector.getStatusManager(collectId).getCurrentAlertStatus();
        // The acquisition status chooses the branch below: per-row events when it is known and not
        // FAIL, a single status event otherwise.
        MonitorStatus currentAcquireStatus = MonitorCollector.getStatusManager(collectId).getCurrentStatus();

        // Time calculation offset
        String timeCalcOffset = resolveTimeOffset();

        // Log date used when the event has no readable time
        Date overwriteMonitorDate = applyTimeOffset(monitorConfig.getMonitoringDatetime(), timeCalcOffset);

        // The alert status from the same status manager is stamped on every row event, so all rows
        // of one cycle share one status.
        if (currentAcquireStatus != MonitorStatus.FAIL && currentAcquireStatus!= null) {
            // The condition array of the analysis definition is attached as JSON to every row
            // event and to the summary event.
            AnalysisParams analysisObj = this.getAnalysisValueAndCondition(analyType);

            // Search for the event file path in the action result
            List<ModValueObject> valueList = (List<ModValueObject>)value.getValue();
            String eventFilePath = "";
            // The path is the value of the item that processQuery marked with displayUsed "1".
            for (ModValueObject obj : valueList) {
                if (obj.getDisplayUsed().equals("1")) {
                    eventFilePath = obj.getValue();
                    break;
                }
            }

            // Stream the events from the event file instead of loading them into memory
            String error = "";
            int rowCount = 0;
            int unreadableTimeCount = 0;
            try (BufferedReader reader = EventFile.openReader(eventFilePath)) {
                // The first line is read before the loop so that an empty file can be told apart.
                // With no line the row becomes "{}", and exactly one no-data event is written
                // while rowCount stays 0.
                String line = reader.readLine();
                String row = null;
                // An "{}" event is output when there is no data.
                row = (line == null) ? "{}" : EventFile.decodeLine(line);
                // For example, a file with two lines writes two monitor log events and two collect
                // log records, then a summary with count 2; an empty file writes one no-data
                // event, no collect record and a summary with count 0.
                while (row != null) {
                    if (line != null) {
                        // Only real lines are counted, so the substitute "{}" row is not. A real
                        // line that decodes to "{}" is counted, but it still gets the no-data
                        // message and no collect record.
                        rowCount++;
                    }
                    String message = row;
                    Date eventLogDate = null;
                    if ("{}".equals(row)) {
                        message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.nodata");
                    } else if (timeKeyName != null) {
                        // Use the event time as the log date when it can be read
                        eventLogDate = parseEventTime(row, timeKeyName, timeCalcOffset);
                        // Counted only when the manifest declared a time key. Such rows fall back
                        // to the cycle's log date, and the count is reported once after the loop
                        // instead of per row.
                        if (eventLogDate == null) {
                            unreadableTimeCount++;
                        }
                    }
                    MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(), message, row, error, retryValList, retryStatusList);
                    event.setMonitorModuleId(monModId);
                    event.setObserved(observeArray.toJSONString());
                    event.setAnalysis(analysisObj.getConditionArray().toJSONString());

                    // The date set by createEvent is kept for the collect record, while the
                    // monitor log gets the event time or, failing that, the offset-adjusted
                    // monitoring date.
                    Date collectDate = event.getMonitorDate();
                    event.setMonitorDate(eventLogDate != null ? eventLogDate : overwriteMonitorDate);

                    MonitorLogWriter.getInstance().writeEvent(event);

                    if (!"{}".equals(row)) {
                        CollectRecord collectEventItem = new CollectRecord(event.getDeviceId(), event.getCollectId(), event.getMessage());
                        // Start and end of the collect record are the same instant, because each
                        // row is a single event.
                        collectEventItem.setStartTime(collectDate);
                        collectEventItem.setEndTime(collectDate);
                        CollectLogWriter.getInstance().writeEvent(collectEventItem);
                    }

                    // Read the next event from the event file
                    line = reader.readLine();
                    // A null line ends the loop. Decoding happens once per line, just as for the
                    // first row.
                    row = (line == null) ? null : EventFile.decodeLine(line);
                }
            } catch (IOException e) {
                // The read error is rethrown unchecked, so the summary event and the checkpoint
                // save below are skipped. The stored checkpoint is therefore not advanced, while
                // processLogging still removes the pending files.
                throw new IllegalStateException("collect plugin event file could not be read. collectId=" + collectId, e);
            } finally {
                // The file is removed whether reading finished or failed.
                EventFile.deleteFile(eventFilePath);
            }
            if (unreadableTimeCount > 0) {
                logger.warn("collect plugin event time could not be read. the collection time is used as the log time. collectId={} eventTimeKey={} count={}",
                        collectId, timeKeyName, unreadableTimeCount);
            }

            // Register the summary event.
            String msg = "{\"count\":" + rowCount + "}";
            // The summary carries the row count both as JSON message and as plain value; for 3
            // rows the message is {"count":3} and the value is 3.
            String val = rowCount + "";
            MonitorResult event = createEvent(currentAlertStatus, value.getMonitorStart(), value.getMonitorEnd(), msg, val, error, retryValList, retryStatusList);
            event.setMonitorModuleId(monModId);
            event.setObserved(observeArray.toJSONString());
            event.setAnalysis(analysisObj.getConditionArray().toJSONString());

            // Pass the number of written events in the reserved field.
            event.setReserved(rowCount + "");

            // The summary always uses the cycle's monitoring date adjusted by the offset, never an
            // event time.
            event.setMonitorDate(overwriteMonitorDate);

            // Fetch post-process
            handleEvent(eventHandlers, event);
        } else {
            // Acquisition failed or the status is unknown: write a status event only.
            String message = "status=" + currentAlertStatus.getValue();

            // The decision reason from processQuery becomes the error of this event, so a plugin
            // error message reaches the monitor log and the action log.
            MonitorResult event = createEvent(currentAcquireStatus, value.getMonitorStart(), value.getMonitorEnd(),
                    message, "", value.getDecisionReason(), retryValList, retryStatusList);

            // No event file is read on this path; processLogging deletes any pending file
            // afterwards.
            event.setMonitorDate(overwriteMonitorDate);

            // Write monitoring log
            MonitorLogWriter.getInstance().writeEvent(event);

            // Fetch post-process
            handleEvent(eventHandlers, event);
        }

        // Save the checkpoint together with its version after the events have been written.
        if (hasCheckpointUpdate) {
            // Same envelope format as saveCheckpoint, which resolveCheckpoint reads back as "v"
            // for the version and "k" for the checkpoint.
            JSONObject envelope = new JSONObject();
            envelope.put("v", checkpointVersion);
            envelope.put("k", checkpointValue);
            // Reached only after all events were written. If writing threw, the old checkpoint
            // stays, so the next run repeats those events rather than skipping them.
            syncDataService.updateLastExecTime(
                    checkpointCollectId,
                    monitorConfig.getMonitoringDatetime(),
                    envelope.toJSONString()
                    );
            logger.info("collect plugin checkpoint updated. collectId={} version={}", checkpointCollectId, checkpointVersion);
            // Cleared so that a pending checkpoint is saved only once.
            hasCheckpointUpdate = false;
        }
    }

    /**
     * @param acquireStatusManager Acquired status management class
     * @param result Monitoring result processing class
     */
    @Override
    public void processAcquireAlerting(AcquireStatusManager acquireStatusManager, ActionResult result)
    {
        // Alert record without alert value
        String collectName = getCollectName();
        AlertRecord alertObject = buildAlertObject(result);
        // An acquisition failure has no exceeding row, so the alert value and its display form are
        // cleared explicitly.
        alertObject.setAlertValue("");
        alertObject.setAlertValueForDisplay("");

        // Mail template information
        Map<String, String> messageMap = buildMessageMap(collectName);

        // The common acquisition failure alert processing is delegated.
        commonAcquireAlertProcess(collectName, alertObject, acquireStatusManager, messageMap);

        setErrorMessage(result);
    }

    /**
     * @param monitorStatusManager State management class for analysis
     * @param result Monitoring result processing class
     */
    @Override
    public void processMonitorAlerting(MonitorStatusManager monitorStatusManager, ActionResult result)
    {
        String collectName = getCollectName();
        // For status alerts the alert value is the first row that passed a threshold in
        // processQuery.
        AlertRecord alertObject = buildAlertObject(result);

        // Mail template information
        Map<String, String> messageMap = buildMessageMap(collectName);

        // The common status determination alert process is delegated
        commonMonitorAlertProcess(collectName, alertObject, monitorStatusManager, alertWarningDecisionStat, messageMap);

        setErrorMessage(result);
    }

    /** Returns the collection name for the alert mail. */
    private String getCollectName() {
        String moduleName = monitorConfig.getCollection().getMonitoringParams().getCollectDispNameMod();
        String collectType = monitorConfig.getCollection().getCollectType();
        // The title uses Locale.getDefault(), so it follows the JVM default locale.
        return CollectDisplayUtil.getCollectTitle(monitorConfig.getDevice().getSysObjectId(), collectType, "", "", moduleName, "", Locale.getDefault(), "1.0.0");
    }

    /**
     * Builds the alert record.
     * @param result Monitoring result processing class
     */
    private AlertRecord buildAlertObject(ActionResult result) {
        String deviceName = monitorConfig.getDeviceName();
        String deviceId = monitorConfig.getDevice().getDeviceId().toString();
        String collectId = monitorConfig.getCollection().getCollectId().toString();
        String collectName = getCollectName();
        // defaultString turns a null row content into an empty string, so the alert value is empty
        // when no row passed a threshold.
        String alertValue = StringUtils.defaultString(result.getAction().getAlertRowContent());

        AlertRecord alertObject = new AlertRecord();
        alertObject.setAlertDate(DateUtil.formatDate(result.getAction().getCreated(), "yyyy-MM-dd HH:mm:ss"));                      // Alert date and time
        alertObject.setDeviceInfoLocalId(deviceId);                                                                                 // device ID
        alertObject.setBasicSettingLocalId(collectId);                                                                              // Collection ID
        alertObject.setDeviceName(deviceName);                                                                                      // device name
        alertObject.setCollectName(collectName);                                                                                    // Collection name
        // alertType is the value processQuery set in this cycle: "1" for caution, "2" for warning
        // or failure.
        alertObject.setAlertType(alertType);                                                                                        // Alert type
        alertObject.setAlertSubType(alertCode);                                                                                     // Alert sub type
        alertObject.setAlertValue(alertValue);                                                                                      // Alert value
        alertObject.setAlertValueForDisplay(alertValue);                                                                            // Alert value for display
        alertObject.setAlertInfo(result.getAction().getDecisionReason());                                                           // Alert detail information
        alertObject.setAnalysisValue(String.valueOf(alertCondVal));                                                                 // Alert threshold value
        alertObject.setAlertFlg(0);                                                                                                 // Alert flag
        alertObject.setLog("");                                                                                                     // Event log

        return alertObject;
    }

    /**
     * @return Message information used in the alert mail
     */
    private Map<String, String> buildMessageMap(String collectName) {
        String deviceName = monitorConfig.getDeviceName();
        // The device name and collection name fill the placeholders of every mail subject and text
        // built below.
        String[] args = { deviceName, collectName };

        // mail subject - warning alert
        String warningTitle = GlobalMessageSourceAccessor.instance()
                .getMessage("lsc.monitor.collect.support.metrics.polling.warning.mail_title", args);

        // mail text - warning alert
        String warningMessage = GlobalMessageSourceAccessor.instance()
                .getMessage("lsc.monitor.collect.support.metrics.polling.warning.mail_message", args);

        // mail subject - caution alert
        String cautionTitle = GlobalMessageSourceAccessor.instance()
                .getMessage("lsc.monitor.collect.support.metrics.polling.caution.mail_title", args);

        // mail text - caution alert
        String cautionMessage = GlobalMessageSourceAccessor.instance()
                .getMessage("lsc.monitor.collect.support.metrics.polling.caution.mail_message", args);

        // mail subject - recovery alert
        String recoveryTitle = GlobalMessageSourceAccessor.instance()
                .getMessage("lsc.monitor.collect.support.metrics.polling.recovery.mail_title", args);

        // mail text - recovery alert
        String recoveryMessage = GlobalMessageSourceAccessor.instance()
                .getMessage("lsc.monitor.collect.support.metrics.polling.recovery.mail_message", args);

        Map<String, String> messageMap = Maps.newHashMap();
        messageMap.put("warningTitle", warningTitle);
        messageMap.put("warningMessage", warningMessage);
        messageMap.put("cautionTitle", cautionTitle);
        messageMap.put("cautionMessage", cautionMessage);
        messageMap.put("recoveryTitle", recoveryTitle);
        messageMap.put("recoveryMessage", recoveryMessage);
        // This collection gives no separate reasons for warning or caution, so both reason entries
        // are empty.
        messageMap.put("reasonWarning", "");
        messageMap.put("reasonCaution", "");

        return messageMap;
    }

    /**
     * Returns the checkpoint to pass to the plugin.
     * The stored value is an envelope {"v": version, "k": checkpoint} or a plain checkpoint of version 1.
     * When the plugin's checkpoint version is newer, the checkpoint is migrated and saved;
     * a failed migration or a rolled back plugin restarts from a full collection.
     */
    @SuppressWarnings("unchecked")
    private String resolveCheckpoint(int collectId, PluginLoader.LoadedPlugin plugin) throws Exception {
        LastExecTimeObject lastExecTime = syncDataService.selectLastExecTime(collectId);
        // A missing row or a null key gives an empty value, which means a full collection.
        String stored = (lastExecTime == null) ? "" : StringUtils.defaultString(lastExecTime.getLxtKey());
        if (stored.isEmpty()) {
            return "";
        }
        // A plain value is taken as a version 1 checkpoint.
        long storedVersion = 1;
        // A stored value that is not an envelope is used verbatim as a version 1 checkpoint.
        String checkpoint = stored;
        try {
            Object parsed = new JSONParser().parse(stored);
            // Only a JSON object with a "k" key is treated as an envelope. For example,
            // {"v":2,"k":"abc"} gives the checkpoint abc with version 2, while a JSON number or an
            // object without "k" stays the raw checkpoint.
            if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("k")) {
                JSONObject envelope = (JSONObject) parsed;
                Object k = envelope.get("k");
                checkpoint = (k == null) ? "" : k.toString();
                Object v = envelope.get("v");
                // A missing or non-numeric "v" keeps version 1.
                if (v instanceof Number) {
                    storedVersion = ((Number) v).longValue();
                }
            }
        } catch (Exception ignore) {
            // Not JSON - Use the stored value as the checkpoint
        }
        // An empty checkpoint returns before any version check, so no migration is attempted for
        // it.
        if (checkpoint.isEmpty()) {
            return "";
        }
        long manifestVersion = plugin.getManifest().getCheckpointVersion();
        // For example, stored version 2 and manifest version 3 call the plugin's migration with
        // version 2. The result is saved at once as version 3, before the plugin runs, so a later
        // failed run does not migrate again.
        if (manifestVersion > storedVersion) {
            String migrated = PluginExecutor.migrateCheckpoint(plugin, checkpoint, storedVersion);
            if (StringUtils.isEmpty(migrated)) {
                // Migration failed - restart from a full collection
                logger.warn("checkpoint migration returned null. restart from full collection. plugin={} collectId={} oldVersion={}",
                        plugin.getManifest().getPluginId(), collectId, storedVersion);
                // The empty checkpoint is saved with the new version. Later runs read it as empty
                // and collect fully until a successful run stores a new checkpoint.
                saveCheckpoint(collectId, manifestVersion, "");
                return "";
            }
            logger.info("checkpoint migrated. plugin={} collectId={} version {} -> {}",
                    plugin.getManifest().getPluginId(), collectId, storedVersion, manifestVersion);
            saveCheckpoint(collectId, manifestVersion, migrated);
            return migrated;
        }
        if (manifestVersion < storedVersion) {
            // A stored version newer than the plugin's cannot be migrated back, so it is replaced
            // by an empty checkpoint at the manifest version.
            logger.warn("plugin rolled back below checkpoint version. restart from full collection. plugin={} collectId={} stored={} manifest={}",
                    plugin.getManifest().getPluginId(), collectId, storedVersion, manifestVersion);
            saveCheckpoint(collectId, manifestVersion, "");
            return "";
        }
        // Equal versions pass the checkpoint through unchanged.
        return checkpoint;
    }

    /** Writes the checkpoint with its version as an envelope to the DB. */
    @SuppressWarnings("unchecked")
    private void saveCheckpoint(int collectId, long version, String checkpoint) {
        JSONObject envelope = new JSONObject();
        envelope.put("v", version);
        envelope.put("k", checkpoint);
        // The monitoring date of the current cycle is stored together with the envelope.
        syncDataService.updateLastExecTime(collectId, monitorConfig.getMonitoringDatetime(), envelope.toJSONString());
    }

    /**
     * Adds the proxy and timezone settings from the screen to the plugin setting JSON.
     * The proxy settings are added only when a proxy host is set, the timezone and
     * timezoneOffset only when a timezone value is set.
     */
    @SuppressWarnings("unchecked")
    private String injectProxyTimezone(String paramJson, String proxyHost, String proxyPort,
            String proxyUser, String proxyPassword, String timezoneValue) {
        boolean hasProxy = !StringUtils.isEmpty(proxyHost);
        // With neither setting present, the text is returned as is, so even a setting that is not
        // JSON reaches the plugin unchanged.
        if (!hasProxy && StringUtils.isEmpty(timezoneValue)) {
            return paramJson;
        }
        JSONObject param;
        try {
            Object parsed = new JSONParser().parse(paramJson);
            // Valid JSON that is not an object, such as an array, is replaced by an empty object,
            // so the plugin then gets only the keys added below.
            param = (parsed instanceof JSONObject) ? (JSONObject) parsed : new JSONObject();
        } catch (Exception e) {
            // Not valid JSON: the settings are passed unchanged.
            logger.warn("collect plugin config is not valid JSON. proxy/timezone settings from screen will not be injected. err={}", e.getMessage());
            return paramJson;
        }
        if (hasProxy) {
            param.put("proxyHost", proxyHost);
            // A missing port, user or password becomes an empty string, so the four proxy keys are
            // always present together. Screen values overwrite keys of the same name in the
            // setting.
            param.put("proxyPort", StringUtils.defaultString(proxyPort));
            param.put("proxyUser", StringUtils.defaultString(proxyUser));
            param.put("proxyPassword", StringUtils.defaultString(proxyPassword));
        }
        if (!StringUtils.isEmpty(timezoneValue)) {
            // The stored format is "TimeZoneName;offset" - the zone name goes to timezone, the offset to timezoneOffset
            String[] tz = timezoneValue.split(";", 2);
            param.put("timezone", tz[0]);
            // split with limit 2 keeps any later semicolons in the offset. For example,
            // Asia/Tokyo;+09:00 gives timezone Asia/Tokyo and offset +09:00, and a value with no
            // semicolon gives an empty offset.
            param.put("timezoneOffset", (tz.length > 1) ? tz[1] : "");
        }
        return param.toJSONString();
    }

    /**
     * Returns the offset part (e.g. "+09:00") of the timezone setting for the time calculation.
     * Returns an empty string when it is not set or not valid.
     */
    private String resolveTimeOffset() {
        PluginConfiguration pluginConfig = (PluginConfiguration) monitorConfig.getCollection();
        String timezoneValue = pluginConfig.getTimezoneOffset();
        if (StringUtils.isEmpty(timezoneValue)) {
            return "";
        }
        String[] tz = timezoneValue.split(";", 2);
        // Only the part after the first semicolon is used, trimmed; the zone name is ignored here.
        String offset = (tz.length > 1) ? tz[1].trim() : "";
        if (offset.isEmpty()) {
            return "";
        }
        try {
            // ZoneOffset.of serves only as validation: text such as "UTC+9" throws
            // DateTimeException and disables the conversion. The text returned is the trimmed
            // input, not a normalized form.
            ZoneOffset.of(offset);
        } catch (DateTimeException e) {
            logger.warn("collect plugin time calculation offset is not valid. the log time is not converted. collectId={} offset={}",
                    pluginConfig.getCollectId(), offset);
            return "";
        }
        return offset;
    }

    /** Converts the date by the offset; returns it unchanged when there is no offset. */
    private static Date applyTimeOffset(Date date, String timeCalcOffset) {
        // With no offset, the same Date instance is returned unconverted.
        if (timeCalcOffset.isEmpty()) {
            return date;
        }
        return DateUtil.convertDateByTimeZoneOffset(date, timeCalcOffset, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Reads the event time from the given key of a JSON event row and converts it to a date.
     * Returns null if the event time cannot be read.
     */
    private static Date parseEventTime(String row, String timeKey, String timeCalcOffset) {
        Object event;
        try {
            // A row that is not valid JSON yields null, which writeEvents counts as an unreadable
            // event time.
            event = (new JSONParser()).parse(row);
        } catch (ParseException e) {
            return null;
        }
        Instant time = TimestampParser.parseEventTime(event, timeKey);
        // A null from TimestampParser also yields null. Otherwise the instant is shifted by the
        // same offset as the fallback log date, so both kinds of log date use the same time basis.
        return (time == null) ? null : applyTimeOffset(Date.from(time), timeCalcOffset);
    }
}
