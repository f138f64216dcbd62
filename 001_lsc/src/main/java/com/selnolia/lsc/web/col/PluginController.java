package com.selnolia.lsc.web.col;

import com.selnolia.lsc.collect.plugin.EventFile;
import com.selnolia.lsc.collect.plugin.PluginException;
import com.selnolia.lsc.collect.plugin.PluginExecutor;
import com.selnolia.lsc.collect.plugin.PluginLoader;
import com.selnolia.lsc.collect.plugin.PluginManifest;
import com.selnolia.lsc.collect.plugin.PluginResult;
import com.selnolia.lsc.collect.plugin.ScreenLayout;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Every endpoint answers with a map carrying "status" ("s" or "f") and usually "message".
 * Exceptions are caught inside each method and never leave it.
 */
@Controller
public class PluginController extends BaseController {
    private Logger logger = LogManager.getLogger(PluginController.class);

    /**
     * STATUS column values are compared to these case-insensitively. The DISP values below are
     * only written into the pluginAdminList output.
     */
    private static final String PLUGIN_STATUS_ACTIVE = "ACTIVE" ;
    private static final String PLUGIN_STATUS_INACTIVE = "INACTIVE" ;

    private static final String PLUGIN_DISP_STATUS_STANDBY = "STANDBY" ;
    private static final String PLUGIN_DISP_STATUS_IN_USE = "IN_USE" ;

    /** Generic internal-error message shared by all endpoint catch blocks. */
    private static final String MSG_INTERNAL_ERROR = "lsc.plugin.msg.internal_error";

    /** Maximum number of bytes accepted for a single zip entry (manifest.json / plugin.js / screen.json). */
    private static final int MAX_ZIP_ENTRY_BYTES = 5 * 1024 * 1024;

    /**
     * pluginCollectTest
     * <p>
     * Test-run a data-collector plugin with user-entered settings. Collected
     * events are written to a temporary event file, which is deleted when the
     * request finishes.
     * </p>
     *
     * @param req HttpServletRequest (plugin_id, plugin_version, timeout_sec, plugin_config)
     * @param resp HttpServletResponse
     * @return model
     */
    @RequestMapping(value="/col/pluginCollectTest.do")
    public @ResponseBody Map<String, Object> pluginCollectTest(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<>();
        EventFile eventFile = null ;

        try {
            String pluginId = getParamString(req, "plugin_id").trim();
            String version = getParamString(req, "plugin_version").trim();

            // timeout_sec optional: empty -> 0
            int timeoutSec = 0 ;
            String timeoutParam = getParamString(req, "timeout_sec").trim();
            if (StringUtils.isNotEmpty(timeoutParam)) {
                // Non-numeric text parses to 0, so "abc", "0" and "-5" are all rejected. Only an
                // empty parameter leaves 0 to be passed to the executor.
                timeoutSec = NumberUtils.toInt(timeoutParam, 0) ;
                if (timeoutSec < 1) {
                    model.put("status", "f");
                    model.put("message", getMessages("lsc.plugin.msg.invalid_timeout", req.getLocale()));
                    return model ;
                }
            }

            // plugin_config is either raw JSON or base64-encoded JSON
            String config = getParamString(req, "plugin_config").trim();
            String paramJson = "{}" ;
            if (StringUtils.isNotEmpty(config)) {
                // A value beginning with "{" is taken as JSON as is. Anything else is
                // Base64-decoded, and invalid Base64 throws IllegalArgumentException, which ends
                // in the internal-error message.
                paramJson = config.startsWith("{")
                        ? config
                        : new String(Base64.getDecoder().decode(config), StandardCharsets.UTF_8);
            }

            PluginLoader.LoadedPlugin plugin = PluginLoader.load(pluginId, version);

            // Assigned inside the try so the finally block can delete it. If load fails first,
            // eventFile stays null and nothing is deleted.
            eventFile = EventFile.create();
            PluginResult result = PluginExecutor.execute(plugin, paramJson, "", timeoutSec, true, eventFile);

            model.put("status", result.isOk() ? "s" : "f");
            model.put("message", result.isOk() ? "" : result.getErrorMessage());

            model.put("pluginName", plugin.getManifest().getName(req.getLocale()));
            model.put("resolvedVersion", plugin.getManifest().getVersion());

            model.put("eventCount", eventFile.getRowCount());
            model.put("nextCheckpoint", result.getNextCheckpoint());
            model.put("warnings", result.getWarnings());
            model.put("metrics", result.getMetrics());

            // the first collected event, so the UI shows it along with checkpoint/metrics
            if (eventFile.getFirstRow() != null) {
                model.put("sampleEvent", toSampleEvent(eventFile.getFirstRow()));
            }

        } catch (PluginException e) {
            // a plugin-caused failure: logged as a warning, its message goes back to the caller
            logger.warn("plugin collect test failed due to the plugin.", e);

            // Unlike other failures, the plugin's own message is returned as is instead of the
            // generic internal-error text.
            model.put("status", "f");
            model.put("message", e.getMessage());
        } catch (Exception e) {
            logger.error("plugin collect test failed.", e);

            model.put("status", "f");
            model.put("message", getMessages(MSG_INTERNAL_ERROR, req.getLocale()));
        } finally {
            // the temporary event file is removed no matter what happened above
            if (eventFile != null) eventFile.delete();
        }

        return model;
    }

    /**
     * Embed the single test event as a JSON object when it parses; otherwise hand
     * the raw text back so the caller can still render something readable.
     *
     * @param firstRow String (JSON text)
     * @return Object (parsed JSON event, or the raw text)
     */
    private Object toSampleEvent(String firstRow) {
        try {
            // Any JSON value is accepted, so the sample may be an object, an array or a scalar.
            return new JSONParser().parse(firstRow);
        } catch (ParseException e) {
            return firstRow;
        }
    }

    /**
     * pluginConfigSchema
     * <p>
     * Return a localized field list built from the plugin's screen config,
     * so the collection input screen can render controls for the plugin.
     * </p>
     *
     * @param req HttpServletRequest (plugin_id, plugin_version)
     * @param resp HttpServletResponse
     * @return model
     */
    @RequestMapping(value="/col/pluginConfigSchema.do")
    public @ResponseBody Map<String, Object> pluginConfigSchema(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<>();

        try {
            String pluginId = getParamString(req, "plugin_id").trim();
            String version = getParamString(req, "plugin_version").trim();

            PluginLoader.LoadedPlugin plugin = PluginLoader.load(pluginId, version);
            ScreenLayout screenConfig = plugin.getScreenConfig();

            model.put("status", "s");
            model.put("pluginName", plugin.getManifest().getName(req.getLocale()));
            model.put("resolvedVersion", plugin.getManifest().getVersion());

            // fields is filled even when hasScreenConfig is false.
            model.put("hasScreenConfig", screenConfig.isPresent());
            model.put("fields", screenConfig.localizeFields(req.getLocale()));

            // whether to show the time calculation option
            model.put("showTimeCalc", screenConfig.isShowTimeCalc());
            // whether to show the proxy controls
            model.put("showProxy", screenConfig.isShowProxy());

        } catch (Exception e) {
            logger.error("pluginConfigSchema failed.", e);

            model.put("status", "f");
            model.put("message", getMessages(MSG_INTERNAL_ERROR, req.getLocale()));
        }

        return model;
    }

    /**
     * pluginList
     * <p>
     * Return the active data-collector plugins available for selection on the
     * collection settings screen.
     * </p>
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @return model
     */
    @RequestMapping(value="/col/pluginList.do")
    public @ResponseBody Map<String, Object> pluginList(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<>();

        try {
            List<Map<String, Object>> rows = new SyncDataService().selectActivePluginList();

            List<Map<String, Object>> plugins = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                String pid = pluginStr(row, "PLUGIN_ID");

                String name = pid;
                try {
                    PluginManifest manifest = PluginManifest.parse(pluginStr(row, "MANIFEST_JSON"));
                    String localizedName = manifest.getName(req.getLocale());
                    if (StringUtils.isNotEmpty(localizedName)) name = localizedName;
                } catch (Exception e) {
                    logger.warn("failed to parse manifest.json for plugin. pluginId={} err={}", pid, e.getMessage(), e);
                }

                Map<String, Object> p = new HashMap<>();
                p.put("pluginId", pid);
                p.put("name", name);
                plugins.add(p);
            }

            model.put("status", "s");
            model.put("plugins", plugins);
        } catch (Exception e) {
            logger.error("pluginList failed.", e);

            model.put("status", "f");
            model.put("message", getMessages(MSG_INTERNAL_ERROR, req.getLocale()));
        }

        return model;
    }

    /**
     * pluginAdminList
     * <p>
     * Plugin registry rows for the admin list. One entry per plugin, carrying
     * its version list and the number of collection configurations using the
     * plugin.
     * </p>
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @return model
     */
    @RequestMapping(value="/col/pluginAdminList.do")
    public @ResponseBody Map<String, Object> pluginAdminList(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<>();

        try {
            List<Map<String, Object>> rows = new SyncDataService().selectPluginList();
            Map<String, Integer> usage = new CollectMgmtService().getPluginUsageCounts();

            // group the version rows by plugin_id, keeping the query order
            LinkedHashMap<String, Map<String, Object>> grouped = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                String pid = pluginStr(row, "PLUGIN_ID");
                String ver = pluginStr(row, "VERSION");
                String st = pluginStr(row, "STATUS");
                String sha = pluginStr(row, "SHA256");
                String regDate = pluginStr(row, "REG_DATE");
                String regUser = pluginStr(row, "REG_USER");
                String manifestJson = pluginStr(row, "MANIFEST_JSON");

                String name = pid;
                // Kept when the manifest cannot be parsed; the row is still listed, with the
                // plugin id as its name.
                long cpVer = 1;
                try {
                    PluginManifest manifest = PluginManifest.parse(manifestJson);
                    String localizedName = manifest.getName(req.getLocale());
                    if (StringUtils.isNotEmpty(localizedName)) name = localizedName;
                    cpVer = manifest.getCheckpointVersion();
                } catch (Exception e) {
                    logger.warn("failed to parse manifest.json for plugin. pluginId={} version={} err={}", pid, ver, e.getMessage(), e);
                }

                Map<String, Object> group = grouped.get(pid);
                if (group == null) {
                    group = new HashMap<>();
                    group.put("pluginId", pid);
                    group.put("name", pid);
                    group.put("activeVersion", "");
                    group.put("status", PLUGIN_DISP_STATUS_STANDBY);
                    group.put("lastUpdate", "");
                    // Plugins with no usage entry report 0.
                    group.put("usageCount", usage.get(pid) == null ? 0 : usage.get(pid));
                    group.put("versions", new ArrayList<Map<String, Object>>());
                    grouped.put(pid, group);
                }

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> vers = (List<Map<String, Object>>) group.get("versions");
                Map<String, Object> v = new HashMap<>();
                v.put("version", ver);
                v.put("status", st);
                v.put("sha256", sha);
                v.put("regDate", regDate);
                v.put("regUser", regUser);
                v.put("checkpointVersion", cpVer);
                vers.add(v);

                // the row with the latest register date so far sets lastUpdate
                boolean isLatestByRegDate = regDate.compareTo(Objects.toString(group.get("lastUpdate"), "")) > 0 ;
                if (isLatestByRegDate) {
                    group.put("lastUpdate", regDate);
                }

                // Once an ACTIVE row has set activeVersion, later non-ACTIVE rows can no longer
                // change the name. If several rows are ACTIVE, the last one in query order wins.
                if (PLUGIN_STATUS_ACTIVE.equalsIgnoreCase(st)) {
                    // the ACTIVE version is authoritative for the row's name (takes precedence over the date fallback)
                    group.put("name", name);
                    group.put("activeVersion", ver);
                    group.put("status", PLUGIN_DISP_STATUS_IN_USE);
                } else if (Objects.toString(group.get("activeVersion"), "").length() == 0 && isLatestByRegDate) {
                    // no ACTIVE version is known yet -> fall back to the latest registered row's name
                    group.put("name", name);
                }
            }

            model.put("status", "s");
            // Groups appear in the order in which their plugin id first occurs in the query
            // result.
            model.put("plugins", new ArrayList<>(grouped.values()));
        } catch (Exception e) {
            logger.error("pluginAdminList failed.", e);

            model.put("status", "f");
            model.put("message", getMessages(MSG_INTERNAL_ERROR, req.getLocale()));
        }

        return model;
    }

    /** Read a row's value as a string, "" when absent. */
    private static String pluginStr(Map<String, Object> m, String key) {
        // A null map, a missing key and a null value all give "".
        return Objects.toString(m == null ? null : m.get(key), "");
    }

    /**
     * pluginAdminUpload
     * <p>
     * Register a new plugin version from a zip bundle (manifest.json +
     * plugin.js, optionally screen.json). The new version is stored INACTIVE;
     * go live with pluginAdminActivate.do.
     * </p>
     *
     * @param req MultipartHttpServletRequest
     * @param resp HttpServletResponse
     * @return model
     */
    @RequestMapping(value="/col/pluginAdminUpload.do")
    public @ResponseBody Map<String, Object> pluginAdminUpload(MultipartHttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<>();

        try {
            // one zip file expected
            Iterator<String> itr = req.getFileNames();
            if (!itr.hasNext()) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.upload.nofile", req.getLocale()));
                return model;
            }
            // Only the first uploaded file is read; any others are ignored.
            MultipartFile mpf = req.getFile(itr.next());

            // pull the three supported entries out of the zip (only basenames
            // "manifest.json" / "plugin.js" / "screen.json" are read)
            String manifestJson = null;
            String scriptBody = null;
            String screenConfigJson = null;

            // Entry names are decoded as UTF-8. The stream is closed by try-with-resources even
            // when readZipEntry throws.
            try (ZipInputStream zis = new ZipInputStream(mpf.getInputStream(), StandardCharsets.UTF_8)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;

                    // basename, so entries inside folders are found too
                    String name = entry.getName();
                    // Both '/' and '\\' separators are handled, so "a/b\\plugin.js" yields
                    // "plugin.js".
                    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                    String base = slash >= 0 ? name.substring(slash + 1) : name;

                    // Matching is case-insensitive on the basename. If the zip holds the same
                    // basename twice, for example in two folders, the later entry replaces the
                    // earlier one.
                    if ("manifest.json".equalsIgnoreCase(base)) {
                        manifestJson = readZipEntry(zis);
                    } else if ("plugin.js".equalsIgnoreCase(base)) {
                        scriptBody = readZipEntry(zis);
                    } else if ("screen.json".equalsIgnoreCase(base)) {
                        screenConfigJson = readZipEntry(zis);
                    }

                    // Unread bytes of entries that were not matched are skipped here before moving
                    // to the next entry.
                    zis.closeEntry();
                }
            }

            if (manifestJson == null || scriptBody == null) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.missing_entry", req.getLocale()));
                return model;
            }

            // a screen.json that is given but cannot be used is rejected
            ScreenLayout screenConfig = ScreenLayout.parse(screenConfigJson);
            if (screenConfigJson != null && !screenConfig.isPresent()) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.invalid_screen_json", req.getLocale()));
                return model;
            }

            PluginManifest manifest;
            try {
                manifest = PluginManifest.parse(manifestJson);
            } catch (PluginException e) {
                // log the cause as a warning and surface it to the caller
                logger.warn("pluginAdminUpload rejected an invalid manifest.json.", e);

                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.invalid_manifest", new Object[] { e.getMessage() }, req.getLocale()));
                return model;
            }

            String pluginId = manifest.getPluginId();
            String version = manifest.getVersion();

            if (!PluginLoader.isValidId(pluginId) || !PluginLoader.isValidId(version)) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.invalid_name", new Object[] { pluginId, version }, req.getLocale()));
                return model;
            }

            // when the upload is scoped to a plugin, the bundle must carry that plugin's id
            String scopePluginId = getParamString(req, "scope_plugin_id").trim();
            // The comparison is case-sensitive. An empty scope_plugin_id applies no restriction.
            if (StringUtils.isNotEmpty(scopePluginId) && !scopePluginId.equals(pluginId)) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.scope_mismatch", new Object[] { pluginId, scopePluginId }, req.getLocale()));
                return model;
            }

            // reject missing localized names in the manifest or the screen config
            String missingText = manifest.hasAllLocalizedNames() ? null : "manifest.json: name";
            if (missingText == null) missingText = screenConfig.validate();
            if (missingText != null) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.missing_languages", new Object[] { missingText }, req.getLocale()));
                return model;
            }

            // reject an ignoreCert field that is not a checkbox
            if (screenConfig.hasIgnoreCertNonCheckbox()) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.invalid_ignore_cert_field", req.getLocale()));
                return model;
            }

            // Hashes only the script text encoded as UTF-8, not the zip or the manifest. A bundle
            // that changes only manifest.json or screen.json keeps the same hash.
            String sha256 = sha256Hex(scriptBody);
            // A null or empty remote user is recorded as "admin".
            String regUser = StringUtils.defaultIfEmpty(req.getRemoteUser(), "admin");

            SyncDataService store = new SyncDataService();

            // checkpoint compatibility hint: compare the uploaded manifest's
            // checkpointVersion with the CURRENTLY ACTIVE version
            String currentVersion = store.selectActivePluginVersion(pluginId);
            long newCpVer = manifest.getCheckpointVersion();
            // -1 stands for "unknown" and stays when the active row is missing or its manifest
            // fails to parse. Example: a new checkpointVersion of 2 against an unparseable active
            // manifest gives UPGRADE, since 2 > -1.
            long curCpVer = -1;
            if (StringUtils.isNotEmpty(currentVersion)) {
                Map<String, Object> curRow = store.selectPlugin(pluginId, currentVersion);
                if (curRow != null) {
                    try {
                        curCpVer = PluginManifest.parse(pluginStr(curRow, "MANIFEST_JSON")).getCheckpointVersion();
                    } catch (Exception e) {
                        logger.warn("failed to parse current ACTIVE manifest.json while computing checkpoint compatibility. pluginId={} version={} err={}", pluginId, currentVersion, e.getMessage());
                        curCpVer = -1;
                    }
                }
            }
            String checkpointCompat;
            // NEW depends only on there being no active version. An existing INACTIVE row for the
            // same plugin id does not change it.
            if (StringUtils.isEmpty(currentVersion)) {
                checkpointCompat = "NEW";          // no active version of this plugin yet
            } else if (newCpVer == curCpVer) {
                checkpointCompat = "SAME";
            } else if (newCpVer > curCpVer) {
                checkpointCompat = "UPGRADE";
            } else {
                checkpointCompat = "DOWNGRADE";
            }

            // This is a plain substring test. The text counts even inside a comment or a string,
            // and a different spacing such as "function  migrateCheckpoint" is not found.
            boolean migrateDefined = (scriptBody != null && scriptBody.contains("function migrateCheckpoint"));

            // collection configurations currently referencing this plugin.
            // best-effort: a count failure must NOT fail the upload (logged, -> 0).
            int usageCount = 0;
            try {
                Integer uc = new CollectMgmtService().getPluginUsageCounts().get(pluginId);
                usageCount = uc == null ? 0 : uc;
            } catch (Exception e) {
                logger.warn("failed to get plugin usage count. pluginId={} err={}", pluginId, e.getMessage(), e);
            }

            // an existing version with the same plugin_id/version must not be
            // overwritten while it is ACTIVE or used by a collection configuration
            Map<String, Object> existingRow = store.selectPlugin(pluginId, version);
            // The ACTIVE check comes before the usage query, so an ACTIVE version is refused
            // without counting. Unlike the usage count above, a failure of the version count here
            // aborts the upload.
            if (existingRow != null && PLUGIN_STATUS_ACTIVE.equalsIgnoreCase(pluginStr(existingRow, "STATUS"))) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.upload.active_overwrite", new Object[] { pluginId, version }, req.getLocale()));
                return model;
            }
            if (existingRow != null) {
                int versionUsageCount = new CollectMgmtService().getPluginVersionUsageCount(pluginId, version);
                if (versionUsageCount > 0) {
                    model.put("status", "f");
                    model.put("message", getMessages("lsc.plugin.msg.upload.in_use_overwrite", new Object[] { pluginId, version, versionUsageCount }, req.getLocale()));
                    return model;
                }
            }

            // always registered as INACTIVE
            store.upsertPlugin(pluginId, version, manifestJson, scriptBody, sha256, PLUGIN_STATUS_INACTIVE, regUser,
                    screenConfigJson == null ? "" : screenConfigJson);

            // Runs only after the store write succeeded. If upsertPlugin throws, the catch returns
            // before this line.
            PluginLoader.invalidate(pluginId);

            model.put("status", "s");
            model.put("pluginId", pluginId);
            model.put("pluginName", manifest.getName(req.getLocale()));
            model.put("version", version);
            model.put("sha256", sha256);

            // checkpoint-compatibility hint for the upload dialog
            model.put("currentVersion", currentVersion == null ? "" : currentVersion);
            model.put("checkpointCompat", checkpointCompat);   // NEW|SAME|UPGRADE|DOWNGRADE
            model.put("migrateDefined", migrateDefined);       // script defines migrateCheckpoint()

            // collection configurations currently referencing this plugin
            model.put("usageCount", usageCount);

            model.put("message", "");

        } catch (Exception e) {
            logger.error("pluginAdminUpload failed.", e);

            model.put("status", "f");
            model.put("message", getMessages(MSG_INTERNAL_ERROR, req.getLocale()));
        }

        return model;
    }

    /**
     * pluginAdminActivate
     * <p>
     * Switch the ACTIVE version of a plugin.
     * </p>
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @return model
     */
    @RequestMapping(value="/col/pluginAdminActivate.do")
    public @ResponseBody Map<String, Object> pluginAdminActivate(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<>();

        try {
            String pluginId = getParamString(req, "plugin_id").trim();
            String version = getParamString(req, "plugin_version").trim();

            // Same id/version rule as upload and delete, checked before anything touches the
            // store.
            if (!PluginLoader.isValidId(pluginId) || !PluginLoader.isValidId(version)) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.invalid_id_version", req.getLocale()));
                return model;
            }

            new SyncDataService().setActivePlugin(pluginId, version);

            // Reached only when setActivePlugin did not throw.
            PluginLoader.invalidate(pluginId);

            model.put("status", "s");
            model.put("message", "");

        } catch (Exception e) {
            logger.error("pluginAdminActivate failed.", e);

            model.put("status", "f");
            model.put("message", getMessages(MSG_INTERNAL_ERROR, req.getLocale()));
        }

        return model;
    }

    /**
     * pluginAdminDelete
     * <p>
     * Remove a registered plugin version. An ACTIVE version can only be
     * deleted while no collection configuration uses the plugin, and no
     * version can be deleted while a collection configuration uses it.
     * </p>
     *
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @return model
     */
    @RequestMapping(value="/col/pluginAdminDelete.do")
    public @ResponseBody Map<String, Object> pluginAdminDelete(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<>();

        try {
            String pluginId = getParamString(req, "plugin_id").trim();
            String version = getParamString(req, "plugin_version").trim();

            if (!PluginLoader.isValidId(pluginId) || !PluginLoader.isValidId(version)) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.invalid_id_version", req.getLocale()));
                return model;
            }

            CollectMgmtService collectMgmtService = new CollectMgmtService();

            // an ACTIVE version can only be deleted when no collection configuration uses the plugin
            Map<String, Object> row = new SyncDataService().selectPlugin(pluginId, version);
            // With no row, or a non-ACTIVE row, the plugin-wide count is skipped and only the
            // version count below decides.
            if (row != null && PLUGIN_STATUS_ACTIVE.equalsIgnoreCase(pluginStr(row, "STATUS"))) {
                int pluginUsageCount = collectMgmtService.getPluginUsageCount(pluginId);
                if (pluginUsageCount > 0) {
                    model.put("status", "f");
                    model.put("message", getMessages("lsc.plugin.msg.delete.active", new Object[] { pluginUsageCount }, req.getLocale()));
                    return model;
                }
            }

            // a version still referenced by a collection configuration must not be deleted
            int usageCount = collectMgmtService.getPluginVersionUsageCount(pluginId, version);
            if (usageCount > 0) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.plugin.msg.delete.in_use", new Object[] { usageCount }, req.getLocale()));
                return model;
            }

            new SyncDataService().deletePlugin(pluginId, version);

            // Reached only when deletePlugin did not throw.
            PluginLoader.invalidate(pluginId);

            model.put("status", "s");
            model.put("message", "");

        } catch (Exception e) {
            logger.error("pluginAdminDelete failed.", e);

            model.put("status", "f");
            model.put("message", getMessages(MSG_INTERNAL_ERROR, req.getLocale()));
        }

        return model;
    }

    /** Read the current zip entry as UTF-8 text, failing if it exceeds the size limit. */
    private String readZipEntry(ZipInputStream zis) throws IOException {
        // Reads the current entry until the stream reports its end (-1), then decodes the bytes as
        // UTF-8.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        int total = 0;
        while ((n = zis.read(buf)) != -1) {
            total += n;
            // Checked before the write, so no more than MAX_ZIP_ENTRY_BYTES (5,242,880) bytes are
            // buffered per entry. The IOException reaches the upload's generic catch and returns
            // the internal-error message.
            if (total > MAX_ZIP_ENTRY_BYTES) {
                throw new IOException("zip entry exceeds size limit (" + MAX_ZIP_ENTRY_BYTES + " bytes)");
            }
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /** SHA-256 of the given string (UTF-8), lowercase hex. */
    private String sha256Hex(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff keeps negative bytes from printing sign-extended, and %02x pads to
            // two digits, so the 32-byte digest always yields 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
