/*
 * Turns a metrics monitor's ordered parameter rows into HTTP request settings and builds the final
 * request URL. The constructor reads the mon_para_value of rows 0 to 7 by position and splits them
 * into authentication, proxy, JSON path, LXT mode and param, option header and body, and time
 * range; the collect type of the MonitorConfiguration picks which credential layout is decoded.
 * getUrl later rewrites the query string, filling time placeholders from the last execution time
 * that the shared SyncDataService returns for the collection. computeHash gives one digest over
 * the connection-related fields.
 */
package com.selnolia.lsc.monitor.collection.support.action.metrics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.sync.vo.LastExecTimeObject;
import com.selnolia.lsc.monitor.collection.support.action.http.UrlMonitorParameter;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.date.LocalTimeFormatter;
import com.selnolia.lsc.utils.encrypt.DigestUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.net.util.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class UrlMetricsParameter extends UrlMonitorParameter {
    private static final Logger logger = LogManager.getLogger(UrlMetricsParameter.class);

    /**
     * One static instance shared by every UrlMetricsParameter; all four getLastExecTime* methods
     * read stored last-exec-time rows through it, keyed by the collection's collect id.
     */
    private static final SyncDataService syncDataService = new SyncDataService();

    private String url = "";
    private String monitorType = "";

    /**
     * Stays "0" without credentials, becomes "1" for a two-item id:password, "2" for every
     * collect-type credential layout, and otherwise takes whatever the third colon-separated item
     * holds.
     */
    private String authType = "0";
    private String basicAuthId = "";
    private String basicAuthPassword = "";
    private JSONObject oauthInfo = new JSONObject();

    private boolean proxyRequired = false;
    private String proxyServerIp = "";
    private String proxyServerPort = "";
    private String proxyId = "";
    private String proxyPassword = "";

    private boolean redirectEnabled = true;
    private boolean ignoreSSLCertError = false;

    private String jsonPath = "";

    private String lxtMode = "";
    private String lxtParam = "";

    private String timeRangeStart = null;
    private String timeRangeEnd = null;

    private String optionHeader = "";
    private String optionBody = "";

    /**
     * May be null; then no collect-type branch runs, and the last-exec-time lookups skip the
     * database and use their fallbacks.
     */
    private MonitorConfiguration monitorConfig = null;

    public UrlMetricsParameter(MonitorConfiguration monitorConfig, List<JSONObject> params) throws UnsupportedEncodingException {
        super(params, true);
        this.monitorConfig = monitorConfig;

        // Rows are consumed strictly in order, one per read, so the list must hold at least eight
        // rows or get throws IndexOutOfBoundsException.
        int paramIdx = 0;

        // mon_para_no:0 - URL
        this.url = (String) paramList.get(paramIdx++).get("mon_para_value");

        // mon_para_no:1 - Monitor Type
        this.monitorType = (String) paramList.get(paramIdx++).get("mon_para_value");
        // mon_para_no:2 - Basic Auth
        String basicAuthInfo = (String) paramList.get(paramIdx++).get("mon_para_value");
        // mon_para_no:3 - Proxy
        String proxyInfo = (String) paramList.get(paramIdx++).get("mon_para_value");
        // mon_para_no:4 - JSON Path
        this.jsonPath = (String) paramList.get(paramIdx++).get("mon_para_value");
        // mon_para_no:5 - LXT Parameter (LXT Mode|LXT Param)
        String param6 = (String) paramList.get(paramIdx++).get("mon_para_value");
        // mon_para_no:6 - Option Parameter
        String param7 = (String) paramList.get(paramIdx++).get("mon_para_value");
        // mon_para_no:7 - Time Range
        String param8 = (String) paramList.get(paramIdx++).get("mon_para_value");

        // Defaults to mode "0" with no param. Text without '|' becomes mode "1" with the whole
        // text as param; with a '|', the split limit of 2 keeps any later '|' in the param, e.g.
        // "2|a|b" gives mode "2" and param "a|b".
        this.lxtMode = "0";
        this.lxtParam = "";
        if (!StringUtils.isEmpty(param6)) {
            String lxtOptions[] = param6.split("\\|", 2);
            if (lxtOptions.length == 1) {
                this.lxtMode = "1";
                this.lxtParam = param6;
            }
            if (lxtOptions.length == 2) {
                this.lxtMode = lxtOptions[0];
                this.lxtParam = lxtOptions[1];
            }
        }

        if (StringUtils.isEmpty(this.lxtParam)) {
            this.lxtParam = "";
        }

        this.monitorType = monitorType.toUpperCase(); // メトリック監視タイプを大文字変換

        // In each collect-type branch, basicAuthInfo is split on ':' and every item is
        // Base64-decoded, read as UTF-8 and then URL-decoded. The Base64 alphabet has no ':', so a
        // decoded credential may itself contain ':'.
        if (this.monitorConfig != null && this.monitorConfig.getCollectType().equals("OFA")) {
            // client_id:client_secret:tenant_domain:tenant_guid(Base64)
            this.setAuthType("2");

            String[] oauthItems = basicAuthInfo.split(":");
            String clientId = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[0]), "UTF-8"), "UTF-8");
            String clientSecret = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[1]), "UTF-8"), "UTF-8");
            String tenantDomain = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[2]), "UTF-8"), "UTF-8");
            String tenantGuid = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[3]), "UTF-8"), "UTF-8");

            // Form fields for a client-credentials token request; they are stored under
            // param_array next to a token_url built from the decoded tenant domain.
            JSONArray paramArray = new JSONArray();
            paramArray.add(createNameValueParam("client_id", clientId));
            paramArray.add(createNameValueParam("client_secret", clientSecret));
            paramArray.add(createNameValueParam("grant_type", "client_credentials"));
            paramArray.add(createNameValueParam("resource", "https://manage.office.com"));

            JSONObject auth = new JSONObject();
            auth.put("client_id", clientId);
            auth.put("client_secret", clientSecret);
            auth.put("tenant_domain", tenantDomain);
            auth.put("tenant_guid", tenantGuid);
            auth.put("req_type", "0");
            auth.put("token_url", new StringBuilder()
                    .append("https://login.microsoftonline.com/")
                    .append(auth.get("tenant_domain"))
                    .append("/oauth2/token?api-version=1.0")
                    .toString());
            auth.put("param_array", paramArray);
            this.setOauthInfo(auth);

        } else if (this.monitorConfig != null && this.monitorConfig.getCollectType().equals("BOX")) {
            // client_id:client_secret:box_subject_id(Base64)
            this.setAuthType("2");

            String[] oauthItems = basicAuthInfo.split(":");
            String clientId = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[0]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
            String clientSecret = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[1]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
            String subjectId = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[2]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());

            JSONObject auth = new JSONObject();
            auth.put("client_id", clientId);
            auth.put("client_secret", clientSecret);
            auth.put("box_subject_id", subjectId);
            this.setOauthInfo(auth);

        } else if (this.monitorConfig != null && this.monitorConfig.getCollectType().equals("GWA")) {
            // principal:serviceAccountKey(Base64)
            this.setAuthType("2");

            String[] oauthItems = basicAuthInfo.split(":");
            String principal = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[0]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
            String serviceAccountKey = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[1]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());

            JSONObject auth = new JSONObject();
            auth.put("principal", principal);
            auth.put("service_account_key", serviceAccountKey);
            this.setOauthInfo(auth);

        } else if (this.monitorConfig != null && this.monitorConfig.getCollectType().equals("TAC")) {
            // server_base_url:application_id:api_key(Base64)
            this.setAuthType("2");

            String[] oauthItems = basicAuthInfo.split(":");
            String serverBaseUrl = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[0]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
            String applicationId = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[1]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
            String apiKey = URLDecoder.decode(new String(Base64.decodeBase64(oauthItems[2]), StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());

            JSONObject auth = new JSONObject();
            auth.put("server_base_url", serverBaseUrl);
            auth.put("application_id", applicationId);
            auth.put("api_key", apiKey);
            this.setOauthInfo(auth);

        } else if (StringUtils.isNotEmpty(basicAuthInfo)) {
            String[] authInfo = basicAuthInfo.split(":");
            if (authInfo.length == 2) {
                // Basic
                this.setAuthType("1");
                this.basicAuthId = authInfo[0];
                this.basicAuthPassword = authInfo[1];
            }
            // Any layout longer than two items takes its auth type verbatim from the third item
            // and still keeps the first two as id and password.
            if (authInfo.length > 2) {
                this.setAuthType(authInfo[2]);

                // Default
                this.basicAuthId = authInfo[0];
                this.basicAuthPassword = authInfo[1];

                // OAuth 2.0
                JSONParser parser = new JSONParser();
                // The fourth item is Base64 text of a JSON object. Any failure, including a
                // missing fourth item when there are exactly three, or JSON that is not an object,
                // is logged and leaves an empty JSONObject, so construction does not fail.
                try {
                    String jsonStr = new String(Base64.decodeBase64(authInfo[3]), "UTF-8");
                    this.setOauthInfo((JSONObject) parser.parse(jsonStr));
                } catch(Exception e) {
                    logger.error(e.getMessage(), e);
                    this.setOauthInfo(new JSONObject());
                }
            }
        }

        // Time Range
        if (StringUtils.isNotEmpty(param8)) {
            // Expected as "start;end". Any other number of parts leaves both bounds null, e.g.
            // "a;" splits to one part because split drops trailing empty items.
            String timezones[] = param8.split(";");
            if (timezones.length == 2) {
                this.timeRangeStart = timezones[0];
                this.timeRangeEnd = timezones[1];
            }
        }

        // Proxy
        if (StringUtils.isNotEmpty(proxyInfo)) {
            // Needs at least host and port to turn the proxy on; the optional third and fourth
            // items give the proxy id and password.
            String[] proxy = proxyInfo.split(":");
            if (proxy.length >= 2) {
                this.proxyRequired = true;
                this.proxyServerIp = proxy[0];
                this.proxyServerPort = proxy[1];
                if (proxy.length >= 3) {
                    this.proxyId = proxy[2];
                }
                if (proxy.length >= 4) {
                    this.proxyPassword = proxy[3];
                }
            }
        }

        // common option param
        if (StringUtils.isNotEmpty(param7)) {
            // The value is "base64Header:base64Body". The limit of 2 keeps everything after the
            // first ':' in the body part, and each non-blank part is Base64-decoded and then
            // URL-decoded as UTF-8.
            String items[] = param7.split(":", 2);
            String optHeader = (items.length > 0 ? items[0] : "");
            if (StringUtils.isNotBlank(optHeader)) {
                this.setOptionHeader(URLDecoder.decode(new String(Base64.decodeBase64(optHeader)), "UTF-8"));
            }
            String optBody = (items.length > 1 ? items[1] : "");
            if (StringUtils.isNotBlank(optBody)) {
                this.setOptionBody(URLDecoder.decode(new String(Base64.decodeBase64(optBody)), "UTF-8"));
            }
        }
    }

    protected JSONObject createNameValueParam(String name, String value) {
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("value", value);
        return o;
    }

    /**
     * Rebuilds on every call, so placeholders are filled from the last execution time current at
     * call time, and a URL changed through setUrl is rebuilt the same way.
     */
    @Override
    public String getUrl() throws Exception {
        String rebuildUrl = rebuildUrl(this.url);
        return rebuildUrl;
    }

    /**
     * Reads the raw sixth row again, the same row that was parsed into lxtMode and lxtParam, and
     * splits it on ','. For example, "a,b" gives {"a", "b"}.
     */
    public String[] getContentTypes() {
        String param6 = (String) paramList.get(5).get("mon_para_value");
        return param6.split(",");
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMonitorType() {
        return monitorType;
    }

    @Override
    public void setMonitorType(String monitorType) {
        this.monitorType = monitorType;
    }

    @Override
    public String getBasicAuthId() {
        return basicAuthId;
    }

    @Override
    public void setBasicAuthId(String basicAuthId) {
        this.basicAuthId = basicAuthId;
    }

    @Override
    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    @Override
    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    @Override
    public boolean isProxyRequired() {
        return proxyRequired;
    }

    @Override
    public void setProxyRequired(boolean isProxyRequired) {
        this.proxyRequired = isProxyRequired;
    }

    @Override
    public String getProxyServerIp() {
        return proxyServerIp;
    }

    @Override
    public void setProxyServerIp(String proxyServerIp) {
        this.proxyServerIp = proxyServerIp;
    }

    /**
     * Parses the stored text on each call. With no proxy configured the port is "" and
     * Integer.parseInt throws NumberFormatException, so check isProxyRequired first.
     */
    @Override
    public int getProxyServerPort() {
        return Integer.parseInt(this.proxyServerPort);
    }

    @Override
    public void setProxyServerPort(String proxyServerPort) {
        this.proxyServerPort = proxyServerPort;
    }

    @Override
    public String getProxyId() {
        return proxyId;
    }

    @Override
    public void setProxyId(String proxyId) {
        this.proxyId = proxyId;
    }

    @Override
    public String getProxyPassword() {
        return proxyPassword;
    }

    @Override
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    @Override
    public boolean isRedirectEnabled() {
        return redirectEnabled;
    }

    @Override
    public void setRedirectEnabled(boolean isRedirectEnabled) {
        this.redirectEnabled = isRedirectEnabled;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public String getLxtMode() {
        return lxtMode;
    }

    public String getLxtParam() {
        return lxtParam;
    }

    @Override
    public boolean isIgnoreSSLCertError() {
        return ignoreSSLCertError;
    }

    @Override
    public void setIgnoreSSLCertError(boolean ignoreSSLCertError) {
        this.ignoreSSLCertError = ignoreSSLCertError;
    }

    /**
     * Concatenates the fields without separators and digests the text with DigestUtil. It uses the
     * raw url, not the rebuilt one, so filled-in time placeholders do not change the hash;
     * monitorType, jsonPath, the LXT settings and the time range are left out too.
     */
    public String computeHash() {
        String hashData = new StringBuilder(String.valueOf(this.url))
                .append(this.authType)
                .append(this.basicAuthId)
                .append(this.basicAuthPassword)
                .append(this.getOauthInfo() == null ? "" : this.getOauthInfo().toJSONString())
                .append(this.proxyRequired)
                .append(this.proxyServerIp)
                .append(this.proxyServerPort)
                .append(this.proxyId)
                .append(this.proxyPassword)
                .append(this.redirectEnabled)
                .append(this.ignoreSSLCertError)
                .append(this.optionHeader)
                .append(this.optionBody)
                .toString();

        return DigestUtil.digest(hashData);
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public JSONObject getOauthInfo() {
        return oauthInfo;
    }

    public void setOauthInfo(JSONObject oauthInfo) {
        this.oauthInfo = oauthInfo;
    }

    /**
     * Splits the text after the first '?' on '&' and then '='. Pairs that do not yield exactly two
     * parts are dropped, e.g. "?a=1&b&c=x=y" gives only a=1. Values are kept as written, a
     * repeated key keeps its last value, and the HashMap does not keep the URL's parameter order.
     */
    private Map<String, String> parseQueryParams(String query) {
        Map<String, String> paramMap = Maps.newHashMap();

        if (query == null) {
            return paramMap;
        }

        int pos1 = query.indexOf("?");
        if (pos1 >= 0) {
            query = query.substring(pos1 + 1);
            String params[] = query.split("&");
            for (String param : params) {
                String parts[] = param.split("=");
                if (parts.length == 2) {
                    String name = parts[0];
                    String value = parts[1];
                    paramMap.put(name, value);
                }
            }
            return paramMap;
        } else {
            return paramMap;
        }
    }

    /**
     * Returns everything before the first '?', or the whole text when there is none.
     */
    private String stripQuery(String query) {
        try {
            int pos = query.indexOf("?");
            if (pos < 0) {
                return query;
            } else {
                return query.substring(0, pos);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return query;
        }
    }

    /**
     * Trims the URL and rebuilds its query from the parsed pairs. $filter values go through
     * replaceEntities and all others through LocalTimeFormatter.replaceTimeParameter; each value
     * is then URL-encoded as UTF-8 and the pairs are joined with '&'. When no pair survives
     * parsing, the query is dropped, e.g. "path?x" becomes "path".
     */
    private String rebuildUrl(String query) throws Exception {
        query = query.trim();

        String urlPath = stripQuery(query);
        Map<String, String> map = parseQueryParams(query);

        String rebuildUrl = "";
        if (map.isEmpty() == false) {
            // replace
            LastExecTimeObject lxtObj = getLastExecTime();

            int paramIndex = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (key.equals("$filter")) {
                    // timestamp
                    value = replaceEntities(value, lxtObj);

                } else {
                    // other
                    value = LocalTimeFormatter.replaceTimeParameter(value, lxtObj);
                }

                String paramStr = new StringBuilder(key)
                        .append("=")
                        .append(URLEncoder.encode(value, "UTF-8"))
                        .toString();

                if (paramIndex > 0) {
                    rebuildUrl = new StringBuilder(rebuildUrl)
                            .append("&")
                            .toString();
                }

                rebuildUrl = new StringBuilder(rebuildUrl)
                        .append(paramStr)
                        .toString();

                paramIndex++;
            }

            rebuildUrl = new StringBuilder(urlPath)
                    .append("?")
                    .append(rebuildUrl)
                    .toString();

        } else {
            rebuildUrl = urlPath;
        }

        return rebuildUrl;
    }

    /**
     * Fills each bracketed placeholder in UTC. [LXT] and [LXT,...] use the LXT formatter with the
     * last exec time, [CMT] and [CMT,...] use the CMT formatter, and anything else uses
     * replaceTimeParameter. The bare forms match in any case, but the comma forms match only in
     * upper case.
     */
    private String replaceEntities(String value, LastExecTimeObject lxtObj) throws Exception {
        ZoneId zoneId = ZoneId.of("UTC");

        List<String> entities = extractBracketEntities(value);
        for (String entity : entities) {
            String replacedVal = entity;
            if (entity.equalsIgnoreCase("[LXT]") == true || entity.startsWith("[LXT,") == true) {
                replacedVal = LocalTimeFormatter.replaceLXTParameterForAzure(entity, zoneId, lxtObj);
            } else if (entity.equalsIgnoreCase("[CMT]") == true || entity.startsWith("[CMT,") == true) {
                replacedVal = LocalTimeFormatter.replaceCMTParameter(entity, zoneId);
            } else {
                replacedVal = LocalTimeFormatter.replaceTimeParameter(entity, zoneId, lxtObj);
            }
            // String.replace swaps every occurrence, so a repeated placeholder is filled in one
            // pass, and later duplicate entries find nothing left to replace.
            value = value.replace(entity, replacedVal);
        }

        return value;
    }

    /**
     * Collects each span from a '[' to the next ']', left to right. An unmatched '[' ends the
     * scan, e.g. "a[x]b[y" yields only "[x]". Nested brackets are cut at the first ']', e.g.
     * "[a[b]]" yields "[a[b]".
     */
    private List<String> extractBracketEntities(String value) {
        List<String> entities = Lists.newArrayList();

        int beginPos = 0;
        while (true) {
            int pos = value.indexOf("[", beginPos);
            if (pos >= 0) {
                int pos2 = value.indexOf("]", pos);

                if (pos2 > pos) {
                    String entity = value.substring(pos, pos2 + 1);
                    entities.add(entity);
                    beginPos = pos2;

                } else {
                    // illegal
                    break;
                }
            } else {
                break;
            }
        }

        return entities;
    }

    /**
     * Uses the stored row for this collection. With no config, or no stored row, it falls back to
     * now minus mtc_lxt_offset_init minutes, with 60 passed as that setting's default, e.g. 60
     * minutes before the call.
     */
    public LastExecTimeObject getLastExecTime() {
        LastExecTimeObject lxtObj = null;
        if (this.monitorConfig != null) {
            lxtObj = syncDataService.selectLastExecTime(this.monitorConfig.getCollection().getCollectId());
        }
        if (lxtObj == null) {
            // set default
            int metricsStartMin = ApplicationConfigUtil.getIntValue("mtc_lxt_offset_init", 60);

            lxtObj = new LastExecTimeObject();
            lxtObj.setLxtDate(DateUtil.getMinAgoDate(new Date(), metricsStartMin));
        }
        return lxtObj;
    }

    /**
     * Same lookup, but the fallback reads the first row as a count of past days. "0" means
     * monitorIntervalSec seconds before now; any other text is parsed with NumberUtils.toInt, so
     * non-numeric text gives 0 days back.
     */
    public LastExecTimeObject getLastExecTimeByInterval(int monitorIntervalSec) {
        LastExecTimeObject lxtObj = null;
        if (this.monitorConfig != null) {
            lxtObj = syncDataService.selectLastExecTime(this.monitorConfig.getCollection().getCollectId());
        }
        if (lxtObj == null) {
            // set default from パラメータページ
            String pastDays = (String) paramList.get(0).get("mon_para_value");

            lxtObj = new LastExecTimeObject();
            if (pastDays.equals("0")) {
                lxtObj.setLxtDate(DateUtil.getSecondAgoDate(new Date(), monitorIntervalSec * 1));
            } else {
                lxtObj.setLxtDate(DateUtil.getDayAgoDate(new Date(), NumberUtils.toInt(pastDays, 0)));
            }
        }
        return lxtObj;
    }

    /**
     * Unlike the other lookups, this one sets no date on a missing row; the new object keeps
     * LastExecTimeObject's own defaults.
     */
    public LastExecTimeObject getLastExecTimeOrNew() {
        LastExecTimeObject lxtObj = null;
        if (this.monitorConfig != null) {
            lxtObj = syncDataService.selectLastExecTime(this.monitorConfig.getCollection().getCollectId());
        }

        // 存在しなければ新規作成
        if (lxtObj == null) {
            lxtObj = new LastExecTimeObject();
        }

        return lxtObj;
    }

    /**
     * Returns one entry per requested content type, in the order of contentTypes. Each entry is
     * the stored row whose lxtKey matches, or a new object keyed by that type. Stored rows for
     * types not requested are left out, and a type listed twice gets the same stored row twice.
     */
    public List<LastExecTimeObject> getLastExecTimeList(String[] contentTypes) {
        List<LastExecTimeObject> lastExecTimeList = new ArrayList<LastExecTimeObject>();
        List<LastExecTimeObject> newLastExecTimeList = new ArrayList<LastExecTimeObject>();

        if (this.monitorConfig != null) {
            lastExecTimeList = syncDataService.selectLastExecTimeList(this.monitorConfig.getCollection().getCollectId().intValue());
        }

        // 指定したコンテンツタイプのうち登録されておらず存在しないものがあれば新規作成
        if (lastExecTimeList != null && !lastExecTimeList.isEmpty()) {
            for (String contentType : contentTypes) {
                boolean existContentType = false;
                for (LastExecTimeObject lxtObj : lastExecTimeList) {
                    if (contentType.equals(lxtObj.getLxtKey())) {
                        newLastExecTimeList.add(lxtObj);
                        existContentType = true;
                        break;
                    }
                }

                if (!existContentType) {
                    LastExecTimeObject lxtObj = new LastExecTimeObject();
                    lxtObj.setLxtKey(contentType);
                    newLastExecTimeList.add(lxtObj);
                }
            }
        } else {
            for (String contentType : contentTypes) {
                LastExecTimeObject lxtObj = new LastExecTimeObject();
                lxtObj.setLxtKey(contentType);
                newLastExecTimeList.add(lxtObj);
            }
        }

        return newLastExecTimeList;
    }

    public String getTimeRangeStart() {
        return timeRangeStart;
    }

    public String getTimeRangeEnd() {
        return timeRangeEnd;
    }

    public String getOptionHeader() {
        return optionHeader;
    }

    public void setOptionHeader(String optionHeader) {
        this.optionHeader = optionHeader;
    }

    public String getOptionBody() {
        return optionBody;
    }

    public void setOptionBody(String optionBody) {
        this.optionBody = optionBody;
    }
}
