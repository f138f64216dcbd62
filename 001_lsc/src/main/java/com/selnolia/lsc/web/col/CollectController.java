package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.service.ApplicationMasterMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.url.service.UrlContMgmtService;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;
import com.selnolia.lsc.writer.SyslogWriter;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;
import org.apache.commons.lang3.StringUtils;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.server.snmptrap.SnmpTrapReceiver;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import java.util.Iterator;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.ui.Model;
import com.selnolia.lsc.db.collect.vo.WmiEventLogMgmtVO;
import com.selnolia.lsc.db.collect.vo.WmmMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.server.ftp.FtpServerManager;
import org.apache.ftpserver.ftplet.FtpException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.commons.lang3.StringEscapeUtils;
import com.selnolia.lsc.monitor.collection.support.action.http.URProxyHttpClient;
import com.selnolia.lsc.monitor.collection.support.action.metrics.AccessTokenProvider;
import com.selnolia.lsc.monitor.collection.support.action.metrics.UrlMetricsParameter;
import com.selnolia.lsc.monitor.collection.support.action.ping.NativeBridgePool;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.HttpConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.func.cloudwatch.AwsCloudWatchClient;
import com.selnolia.lsc.monitor.func.icmp.ping.PingExecutor;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceAssistClient;
import com.selnolia.lsc.monitor.func.icmp.trace.TraceRouteRunner;
import com.selnolia.lsc.monitor.func.wmi.WmiSettings;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.time.ZoneId;
import java.util.Date;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;
import org.icmp4j.platform.NativeBridge;
import org.icmp4j.util.PlatformUtil;
import org.icmp4j.util.StringUtil;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsResult;
import java.util.UUID;
import org.apache.commons.codec.binary.Base64;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.JsonPathAggregator;
import com.selnolia.lsc.utils.file.FileNameUtil;
import com.selnolia.lsc.utils.https.HttpRequests;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.json.XML;
import org.json.simple.parser.ParseException;
import com.google.common.base.Strings;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import com.selnolia.lsc.db.collect.vo.PingMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.db.collect.vo.PluginCollectionOptVO;
import com.selnolia.lsc.server.mqtt.MqttServerManager;
import com.selnolia.lsc.db.collect.vo.PluginMonitoringMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoCollector;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoMonitorParameter;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoParameterException;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoParameterParser;
import java.time.Instant;
import com.selnolia.lsc.db.collect.vo.AclCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.AcwCloudWatchVO;
import com.selnolia.lsc.db.collect.vo.MetricsMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.UrlMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.VmwareMonitoringMgmtVO;
import com.selnolia.vmware.performance.VmwareGetCounters;
import com.box.sdk.BoxCCGAPIConnection;
import com.box.sdk.BoxJSONRequest;
import com.box.sdk.BoxJSONResponse;
import java.net.Proxy;
import java.net.URL;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.reports.Reports;
import com.google.api.services.reports.model.Activities;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.jayway.jsonpath.ReadContext;
import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@Controller
public class CollectController extends BaseController
{
    private Logger logger = LogManager.getLogger(CollectController.class);

    private ApplicationMasterMgmtService applicationMasterMgmtService = new ApplicationMasterMgmtService();
    
    /**
     * Static, so one instance is shared by all controller instances.
     */
    private static EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
    
    private UrlContMgmtService urlContMgmtService = new UrlContMgmtService();
    
    private String lineSep = System.getProperty("line.separator");
    
    /**
     * Matches six colon-separated hex pairs in either case, such as "00:1A:2b:3C:4d:5E".
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}");
    /**
     * Group 1 captures the digits after "Number of Clients", whitespace, a colon and optional
     * spaces.
     */
    private static final Pattern CLIENT_PATTERN = Pattern.compile("Number of Clients\\s+: *(\\d+)");
    private static final Pattern SPACES_PATTERN = Pattern.compile("\\s{2,}");
    /**
     * DEFAULT_TIMEOUT_SEC is 10 and MAX_TIMEOUT_SEC is 9999.
     */
    private static final int DEFAULT_TIMEOUT_SEC = 10;
    private static final int MAX_TIMEOUT_SEC = 9999;

    @RequestMapping(value = "/col/syslogSelect.do")
    public @ResponseBody Map<String, Object> syslogSelect(HttpServletRequest request, final HttpServletResponse response)
    {
        String draw = request.getParameter("draw");
        // Integer.valueOf throws NumberFormatException when draw, start or length is missing or
        // not numeric. draw is sent back unchanged in the response.
        Integer n_draw = Integer.valueOf(draw);
        
        String start = request.getParameter("start");
        Integer n_start = Integer.valueOf(start);

        String length = request.getParameter("length");
        Integer n_length = Integer.valueOf(length);
        
        // parameter
        Integer group_id = this.getParamInteger(request, "group_id", null);
        Integer device_id = this.getParamInteger(request, "device_id", null);
        
        // query (ids are read as integers before they go into the SQL literals)
        String subquery = "";
        
        if ( group_id != null )
        {
            subquery += " and g.GROUP_ID = '" + group_id.intValue() + "' " ;
        }
        
        if ( device_id != null )
        {
            subquery += " and c.DEVICE_ID = '" + device_id.intValue() + "' " ;
        }
        
        // The count uses the same condition as the page query, so recordsTotal and recordsFiltered
        // below always hold the same number.
        int totalCount = this.collectMgmtService.selectSyslogDeviceListCount("SYS", subquery);
        List<SyslogApplicationMgmtVO> logList = this.collectMgmtService.selectSyslogApplicationList(subquery, n_start, n_length);
        List<Map<String, String>> appMasterList = this.applicationMasterMgmtService.selectApplicationMasterList();

        List<List> list = new ArrayList<List> ();
        
        if ( logList != null ) {
            for ( SyslogApplicationMgmtVO log : logList ) {
                
                // Resolve the application name from the application master list
                String appName = "-";
                
                // The first app_id matching case-insensitively wins. Rows with no match show "-".
                for ( Map<String, String> app : appMasterList )
                {
                    String app_id = app.get("app_id");
                    if ( app_id.equalsIgnoreCase(log.getOption().getAppId()) ) {
                        appName = app.get("app_name");
                        break;
                    }
                }
                
                // Column order here is what the sort index refers to: 0 group, 1 device, 2 collect
                // name, 3 application name, 4 regexp, 5 app id, 6 device id, 7 device IP, 8
                // registration date, 9 collect id, 10 case-insensitive flag.
                List<String> item = new ArrayList <String> ();
                item.add(log.getGroupName());
                item.add(log.getDeviceName());
                item.add(log.getCollectName());
                item.add(appName);
                item.add(log.getOption().getAppRexp());
                item.add(log.getOption().getAppId());
                item.add(log.getDeviceId() + "");
                item.add(log.getDeviceIp());
                item.add(log.getRegDate());
                item.add(log.getCollectId() + "");
                item.add(log.getOption().getAppRexpCaseInsensitive() + "");
                list.add(item);
            }
        }
        
        // sort...
        final int columnIndex = Integer.parseInt(request.getParameter("order[0][column]"));
        // Sorting runs after paging, so it orders only the rows of the current page. Values
        // compare as strings, so in ascending order a device id of 10 sorts before 9.
        final boolean  isAsc = request.getParameter("order[0][dir]").equals("asc");

        Collections.sort(list, new Comparator() {

            public int compareByColumn(List o1, List o2) {
                // String.valueOf turns a null cell into "null", so null values sort as that text
                // instead of throwing.
                String v1 = String.valueOf(o1.get(columnIndex));
                String v2 = String.valueOf(o2.get(columnIndex));

                if ( isAsc )
                    return v1.compareTo(v2);
                else
                    return v2.compareTo(v1);
            };

            @Override
            public int compare(Object arg0, Object arg1) {
                return compareByColumn((List) arg0, (List) arg1);
            }
        });
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("draw", n_draw);
        model.put("recordsTotal", totalCount);
        model.put("recordsFiltered", totalCount);
        model.put("data", list);
        
        return model;
    }
    
    /**
     * Syslog option select
     */
    @RequestMapping(value = "/col/syslogOptionSelect.do")
    public @ResponseBody Map<String, Object> syslogOptionSelect(HttpServletRequest request, final HttpServletResponse resp)
    {
        String message, status;
        message = "";
        status = "s";
        
        // collect_id
        Integer syslog_collect_id = this.getParamInteger(request, "collect_id", null);
        
        SyslogOptionMgmtVO option = this.collectMgmtService.selectSyslogApplicationOption(syslog_collect_id);
        List<AlertConditionMgmtVO> alertList = this.collectMgmtService.selectAlertConditionList(syslog_collect_id);

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        model.put("message", message);
        model.put("option", option);
        model.put("alertList", alertList);

        return model;
    }
    
    /**
     * Syslog application option load
     */
    @RequestMapping("/col/syslogApplicationOptInfo.do")
    public @ResponseBody Map<String, Object> syslogApplicationOptInfo(HttpServletRequest request, final HttpServletResponse resp)
    {
        // group id
        Integer group_id = this.getParamInteger(request, "group_id", null);
        
        // device id
        Integer device_id = this.getParamInteger(request, "device_id", null);
        
        // collect id
        Integer collect_id = this.getParamInteger(request, "collect_id", null);
        
        Map<String, Object> model = new HashMap<String, Object>();
        
        // Select option
        SyslogOptionMgmtVO opt = this.collectMgmtService.selectSyslogApplicationOption(collect_id);

        if ( opt != null )
        {
            // Application name
            List<Map<String, String>> appMasterList = this.applicationMasterMgmtService.selectApplicationMasterList();
            String appid = "";
            String appnm = "";
            
            for ( Map<String, String> app : appMasterList )
            {
                String id = String.valueOf(app.get("app_id"));
                String nm = String.valueOf(app.get("app_name"));

                // This lookup is case-sensitive, while the lookups in syslogSelect and
                // syslogApplicationRegister ignore case.
                if ( id.equals(opt.getAppId()) )
                {
                    appid = id;
                    appnm = nm;
                    break;
                }
            }
            
            // An empty appid means no master entry matched. A "99:" prefix then carries a custom
            // name, so "99:MyApp" shows as "MyApp". Otherwise the maker name of device_id is used.
            if ( appid.equals("") )
            {
                // Set other vendor name
                if ( opt.getAppId().indexOf("99:") == 0 )
                {
                    // Other vendor name
                    appnm = opt.getAppId().substring("99:".length());
                }
                else
                {
                    // The device-maker fallback scans at most max_device_count devices, 1000 when
                    // unset.
                    int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
                    List<DeviceMgmtVO> devicelist = this.groupDeviceMgmtService.selectDeviceList(maxDeviceCount);

                    for ( DeviceMgmtVO dev : devicelist )
                    {
                        if ( dev.getDeviceId().intValue() == device_id.intValue() )
                        {
                            appnm = dev.getDeviceMakerName();
                            break;
                        }
                    }
                }
            }
            
            // The "app_id" key carries the display name worked out above, not the stored id.
            model.put("app_id", appnm);
            model.put("app_regexp", opt.getAppRexp());
            model.put("facilities", opt.getFacilities());
            model.put("priorities", opt.getPriorities());
            model.put("codeset", opt.getCodeset());
            model.put("filters", opt.getFilters());
            model.put("exc_filters", opt.getExcFilters());
            model.put("app_rexp_filters", opt.getAppRexpFilters());
            // Null flags are reported as 0.
            model.put("case_insensitive", opt.getCaseInsensitive() == null ? 0 : opt.getCaseInsensitive());
            model.put("exc_case_insensitive", opt.getExcCaseInsensitive() == null ? 0 : opt.getExcCaseInsensitive());
            model.put("app_rexp_case_insensitive", opt.getAppRexpCaseInsensitive() == null ? 0 : opt.getAppRexpCaseInsensitive());
            model.put("watch_use", opt.getWatchUse());
            model.put("watch_interval", opt.getWatchInterval());
        }
        
        // group_id and device_id are returned even when no option exists for collect_id, and
        // status is always "s".
        model.put("group_id", group_id);
        model.put("device_id", device_id);
        model.put("status", "s");

        return model;
    }
    
    /**
     * Syslog application register manage
     */
    @RequestMapping("/col/syslogApplicationRegister.do")
    public @ResponseBody Map<String, Object> syslogApplicationRegister(HttpServletRequest request, final HttpServletResponse resp) throws IOException
    {
        // device id
        Integer device_id = this.getParamInteger(request, "device_id", null);
        
        // application id
        String appid = this.getParamBase64DecodedString(request, "app_id", "");
        
        // codeset
        Integer codeset = this.getParamInteger(request, "codeset", 0);

        // facilities
        String facilities = this.getParamString(request, "facilities", "");
        
        // priorities
        String priorities = this.getParamString(request, "priorities", "");
        
        // filters
        String [] filters = request.getParameterValues("filters[]");
        
        if ( filters != null )
        {
            for(int filter_idx = 0; filter_idx < filters.length; filter_idx++)
            {
                String f = filters[filter_idx];
                
                // Each filter is decoded in place, with "" as the fallback value.
                filters[filter_idx] = getBase64DecodedString(f, "");
            }
        }
        else
        {
            // An empty array lets the checks below and Arrays.asList run without null checks.
            filters = new String[]{};
        }
        // exclude filters
        String [] excFilters = request.getParameterValues("excFilters[]");
        
        if ( excFilters != null )
        {
            for(int filter_idx = 0; filter_idx < excFilters.length; filter_idx++)
            {
                String f = excFilters[filter_idx];
                
                excFilters[filter_idx] = getBase64DecodedString(f, "");
            }
        }
        else
        {
            excFilters = new String[]{};
        }

        // case-insensitive
        Integer caseInsensitive = this.getParamInteger(request, "caseInsensitive", 0);

        // exclude case-insensitive
        Integer excCaseInsensitive = this.getParamInteger(request, "excCaseInsensitive", 0);
        
        // application Regexp filter case-insensitive
        Integer appRexpCaseInsensitive = this.getParamInteger(request, "appRexpCaseInsensitive", 0);
        
        // watch use
        Integer watchUse = this.getParamInteger(request, "watchUse", 0);
        
        // watch interval
        Integer watchInterval = this.getParamInteger(request, "watchInterval", 10);
        
        // application regexp filters, joined by a theta separator
        String appRexpFilter = "";
        
        String [] appRexpFilters = request.getParameterValues("appRexpFilters[]");
        
        if ( appRexpFilters != null )
        {
            for(int filter_idx = 0; filter_idx < appRexpFilters.length; filter_idx++)
            {
                String f = appRexpFilters[filter_idx];
                
                // Entries are joined with a theta (U+03B8) between them and none before the first,
                // so ["a", "b"] is stored as "aθb".
                if ( filter_idx == 0 )
                {
                    appRexpFilter += getBase64DecodedString(f, "");
                }
                else
                {
                    appRexpFilter += "\u03b8" + getBase64DecodedString(f, "");
                }
            }
        }
        else
        {
            // appRexpFilters still holds the values as received, so the syntax check below decodes
            // them a second time.
            appRexpFilters = new String[]{};
        }
        
        String reg_date = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        
        // Check register collect name
        String collectName = "";
        
        // Application name
        List<Map<String, String>> appMasterList = this.applicationMasterMgmtService.selectApplicationMasterList();
        
        for ( Map<String, String> app : appMasterList )
        {
            String id = app.get("app_id");
            if ( id.equalsIgnoreCase(appid) )
            {
                collectName = app.get("app_name");
                break;
            }
        }
        
        // The text after "99:" becomes the collect name only when no master entry matched. If
        // neither applies, the name stays "".
        if ( collectName.isEmpty() && appid.startsWith("99:"))
        {
            collectName = appid.substring("99:".length());
        }
        
        // Check application device duplication
        List<SyslogApplicationMgmtVO> logList = this.collectMgmtService.selectSyslogApplicationList();
        
        // The same device with the same collect name, ignoring case, is rejected before any regex
        // check or insert takes place.
        for ( SyslogApplicationMgmtVO log : logList )
        {
            if ( log.getDeviceId().intValue() == device_id.intValue() && log.getCollectName().equalsIgnoreCase(collectName) )
            {
                Map<String, Object> model = new HashMap<String, Object>();
                model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.device.duplicated", request.getLocale()));
                model.put("status", "f");

                return model;
            }
        }
        
        // Check regex syntax.
        for ( int i = 0; i < filters.length; i++ )
        {
            if ( !checkRegex(filters[i]) )
            {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String [] { filters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");

                return model;
            }
        }
        
        for ( int i = 0; i < excFilters.length; i++ )
        {
            if ( !checkRegex(excFilters[i]) )
            {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String [] { excFilters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");

                return model;
            }
        }
        
        for ( int i = 0; i < appRexpFilters.length; i++ )
        {
            String temp = appRexpFilters[i];
            temp = getBase64DecodedString(temp, "");
            
            String [] tempArray = temp.split("\u00A0::\u00A0");
            temp = tempArray[0];
            
            if ( !checkRegex(temp) )
            {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String [] { appRexpFilters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");

                return model;
            }
        }

        DeviceMgmtVO device = this.groupDeviceMgmtService.selectDevice(device_id);
        
        // syslog application
        SyslogApplicationMgmtVO vo = new SyslogApplicationMgmtVO();
        vo.setCollectType("SYS");
        vo.setDeviceId(device_id);
        vo.setDeviceName(device.getDeviceName());
        vo.setGroupId(device.getGroupId());
        vo.setGroupName(device.getGroupName());
        vo.setProtocol("UDP");
        vo.setCollectName(collectName);
        vo.setDeviceIp(device.getDeviceIp());
        vo.setCollLogKeepDay(device.getCollLogKeepDay());
        vo.setRegDate(reg_date);
        
        // syslog application option
        SyslogOptionMgmtVO option = new SyslogOptionMgmtVO();
        // The collect id stays null until insertSyslogApplication returns one.
        option.setCollectId(null);
        option.setAppId(appid);
        option.setAppRexp(appRexpFilter);
        option.setCodeset(codeset);
        option.setFacilities(facilities);
        option.setPriorities(priorities);
        option.setFilters(Arrays.asList(filters));
        option.setExcFilters(Arrays.asList(excFilters));
        option.setCaseInsensitive(caseInsensitive);
        option.setExcCaseInsensitive(excCaseInsensitive);
        option.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
        option.setWatchUse(watchUse);
        option.setWatchInterval(watchInterval);
        vo.setOption(option);
        
        String status = "f";
        String message = "";
        
        // A result of -1 means the insert did not produce an id. Only then is the manager, sync
        // and cache work skipped.
        int collect_id = this.collectMgmtService.insertSyslogApplication(vo);

        // add one syslog application to syslog manager
        if ( collect_id != -1 )
        {
            // The id is set on vo before the manager receives it, because the option was built
            // with a null collect id.
            vo.setCollectId(collect_id);

            SyslogApplicationManager.instance().addSyslogApplication(vo);

            status = "s";

            SyncManager.startSync();

            // Sync and the report auto-setting run only when authenticate returns non-null. A
            // failed auto-setting keeps status "s" and only fills the message.
            if ( AuthManager.getInstance().authenticate() != null )
            {
                new SyncManager().syncDsv(false);

                Map<String, Object> result = getRepSetForAutoJudgeDev(device_id);
                if ( result.get("status").equals("s") )
                {
                    setRepSetForAutoJudgeDev(device_id, collect_id, (String) result.get("idUlpApp"), (String) result.get("idRepApp"));
                }
                else
                {
                    message = GlobalMessageSourceAccessor.instance().getMessage("lsc.device.auto_setting.ulp_report.error", request.getLocale());
                }
            }

            // The device cache is reloaded only after the new application is stored and
            // registered.
            DeviceCache.getInstance().reloadAll();
        }
        else
        {            
            message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.error_occur", request.getLocale());
        }

        // This runs whether or not the insert succeeded.
        if ( vo.getOption().getWatchUse() == 0 )
        {
            SyslogApplicationManager.instance().removeWatch(vo.getCollectId());
        }
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("message", message);
        model.put("status", status);
        return model;
    }

    /**
     * String fields start as "" rather than null. monitorInterval starts at 3600 and timeout at
     * 60.
     */
    private static class AlertSettings {
        Integer collectId;
        String collectName = "";
        String collectName2 = "";
        String deviceIp = "";
        String body = "";
        String monItemParam = "";
        String ipAddress = "";
        String appRexp = "";
        String regDate = "";
        int monitorInterval = 3600;
        String matchValue = "";
        String deviceName = "";
        Integer timeout = 60;
    
        JSONArray alertTargets = new JSONArray();
        List<AlertEmailVO> alertEmailList;
    }

		

	@RequestMapping("/col/syslogApplicationUpdate.do")
	@ResponseBody
	public Map<String, Object> syslogApplicationUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String status = "f";
		Integer collectId = getParamInteger(req, "collect_id", null);

		String appId = getParamBase64DecodedString(req, "app_id", "");
		Integer codeset = getParamInteger(req, "codeset", 0);
		String facilities = getParamString(req, "facilities", "");
		String priorities = getParamString(req, "priorities", "");
		String[] filters = req.getParameterValues("filters[]");
		
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				String f = (String) filters[i];
				f = getBase64DecodedString(f, "");
				filters[i] = f;
			}
		} else {
			filters = new String[0];
		}
		
		String[] excFilters = req.getParameterValues("excFilters[]");
		if (excFilters != null) {
			for (int i = 0; i < excFilters.length; i++) {
				String f = (String) excFilters[i];
				f = getBase64DecodedString(f, "");
				excFilters[i] = f;
			}
		} else {
			excFilters = new String[0];
		}
		
		Integer caseInsensitive = getParamInteger(req, "caseInsensitive", 0);
		Integer excCaseInsensitive = getParamInteger(req, "excCaseInsensitive", 0);
		Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);
		Integer watchUse = getParamInteger(req, "watchUse", 0);
		Integer watchInterval = getParamInteger(req, "watchInterval", 10);

		String appRexp = "";
		String[] appRexpFilters = req.getParameterValues("appRexpFilters[]");
		if (appRexpFilters != null) {
			for (int i = 0; i < appRexpFilters.length; i++) {
				String f = (String) appRexpFilters[i];
				if (i == 0) {
					appRexp += getBase64DecodedString(f, "");
				} else {
					appRexp += "θ";	// 0xCE, 0xB8
					appRexp += getBase64DecodedString(f, "");
				}
			}
		} else {
			appRexpFilters = new String[0];
		}

		SyslogApplicationMgmtVO voPrev = collectMgmtService.selectSyslogApplication(collectId);

		String collectName = "";
		List<Map<String, String>> appMasterList = applicationMasterMgmtService.selectApplicationMasterList();
		for (Map<String, String> app : appMasterList) {
			String curAppId = app.get("app_id");
			if (curAppId.equalsIgnoreCase(appId)) {
				collectName = app.get("app_name");
				break;
			}
		}
		if (collectName.isEmpty() == true && appId.startsWith("99:") == true) {
			collectName = appId.substring("99:".length());
		}

		if (!appId.equals(voPrev.getOption().getAppId())) {
	        for (SyslogApplicationMgmtVO v : collectMgmtService.selectSyslogApplicationList()) {
	        	if (v.getDeviceId().intValue() == voPrev.getDeviceId().intValue()
	        			&& v.getCollectName().equalsIgnoreCase(collectName)) {
					Map<String, Object> model = new HashMap<String, Object>();
					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.device.duplicated", req.getLocale()));
					return model;
	        	}
	        }
		}
		
		for (int i = 0; i < filters.length; i++) {
			if (!checkRegex(filters[i])) {
				Map<String, Object> model = new HashMap<String, Object>();
				String[] args = { filters[i] };
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
				model.put("message", message);
				model.put("status", "f");
				return model;
			}
		}
		
		for (int i = 0; i < excFilters.length; i++) {
			if (!checkRegex(excFilters[i])) {
				Map<String, Object> model = new HashMap<String, Object>();
				String[] args = { excFilters[i] };
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
				model.put("message", message);
				model.put("status", "f");
				return model;
			}
		}
		
		// 0xC2, 0xA0, 0x3A, 0x3A, 0xC2, 0xA0
		for (int i = 0; i < appRexpFilters.length; i++) {
			String temp = appRexpFilters[i];
			temp = getBase64DecodedString(temp, "");
			String[] tempArray = temp.split("\u00A0::\u00A0");
			temp = tempArray[0];
			if (!checkRegex(temp)) {
				Map<String, Object> model = new HashMap<String, Object>();
				String[] args = { appRexpFilters[i] };
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
				model.put("message", message);
				model.put("status", "f");
				return model;
			}
		}
		
		SyslogOptionMgmtVO option = new SyslogOptionMgmtVO();
		option.setCollectId(collectId);
		option.setAppId(appId);
		option.setAppRexp(appRexp);
		option.setCodeset(codeset);
		option.setFacilities(facilities);
		option.setPriorities(priorities);
		option.setFilters(Arrays.asList(filters));
		option.setExcFilters(Arrays.asList(excFilters));
		option.setCaseInsensitive(caseInsensitive);
		option.setExcCaseInsensitive(excCaseInsensitive);
		option.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
		option.setWatchUse(watchUse);
		option.setWatchInterval(watchInterval);

		voPrev.setOption(option);
		voPrev.setCollectName(collectName);
		voPrev.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

		String message = "";
		if (collectMgmtService.updateSyslogApplication(voPrev) == 0) {
			SyslogApplicationManager.instance().updateSyslogApplication(voPrev);
			status = "s";
			SyncManager.startSync();
		} else {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}
		if (voPrev.getOption().getWatchUse() == 0) {
			SyslogApplicationManager.instance().removeWatch(voPrev.getCollectId());
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	@RequestMapping("/col/syslogApplicationRemove.do")
	@ResponseBody
	public Map<String, Object> syslogApplicationRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		Integer collectId = getParamInteger(req, "collect_id", null);
		Locale locale = req.getLocale();
		
		return syslogApplicationRemove(collectId, locale, true);
	}
	
	protected Map<String, Object> syslogApplicationRemove(Integer collectId, Locale locale, boolean flush) throws IOException { 
		String message = "";
		
		SyslogApplicationMgmtVO v = collectMgmtService.selectSyslogApplication(collectId);
		Integer deviceId = v.getDeviceId();
		
		String status = removeCollect(collectId, flush);
		
		if (collectMgmtService.removeSyslogDevice(collectId) == 0) {
			
			MonitorLogWriter.getInstance().removeAppender(deviceId, "SYS");
			CollectLogWriter.getInstance().removeAppender(deviceId, collectId);
			SyslogWriter.getInstance().removeAppender(v.getDeviceIp(), collectId);
			SyslogApplicationManager.instance().removeSyslogApplication(v);
			SyslogApplicationManager.instance().removeWatch(collectId);
			status = "s";
		} else {
			status = "f";
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale);
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	@RequestMapping("/col/syslogServerUpdate.do")
	@ResponseBody
	public Map<String, Object> syslogServerUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		String port = req.getParameter("port");
		String reg_date = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String status;
		String message = "";
		boolean isRestart = false;
		boolean isStop = false;

		List<SyslogServerMgmtVO> voPrevList = serverMgmtService.selectSyslogList();
		status = "f";

		for (SyslogServerMgmtVO voPrev : voPrevList) {
			SyslogServerMgmtVO voNew = new SyslogServerMgmtVO();

			voNew.setProtocol(voPrev.getProtocol());
			voNew.setPort(port);
			voNew.setStatus(voPrev.getStatus());
			voNew.setRegDate(reg_date);
			
			if (serverMgmtService.updateSyslog(voNew) > 0) {
				if (voPrev.getPort().equals(port)) {//port 변화가 없을 경우
				} else {//port가 변화가 있을 경우
					if (voPrev.getStatus().equals("A")) {
						isRestart = true;
					} else {
						isStop = true;
					}
				}
				status = "s";
				SyncManager.startSync();
			} else {
				message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			}
		}
		if (isStop == true) {
			ServerManager.stopSyslog();	
		}
		if (isRestart == true) {
			ServerManager.restartSyslog();
		}
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	@RequestMapping("/col/syslogServerControl.do")
	@ResponseBody
	public Map<String, Object> syslogServerControl(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		String status;
		String message = "";
		
		String serverStatus = req.getParameter("status");
		boolean isRestart = false;
		boolean isStop = false;

		List<SyslogServerMgmtVO> voPrevList = serverMgmtService.selectSyslogList();
		status = "f";
		
		for(SyslogServerMgmtVO voPrev : voPrevList){
			voPrev.setStatus(serverStatus);
			if (serverMgmtService.updateSyslog(voPrev) > 0) {
				if (serverStatus.equals("A")) {
					isRestart = true;
				} else {
					isStop = true;
				}
				status = "s";
				SyncManager.startSync();
			}  else {
				message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			}
		}

		if (isStop == true) {
			ServerManager.stopSyslog();	
		}
		if (isRestart == true) {
			ServerManager.restartSyslog();
		}
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}
	
	private boolean checkRegex(String regex) throws IllegalArgumentException {
		try {
			Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
		} catch (PatternSyntaxException ex) {
			return false;
		}
		return true;
	}
	
	private boolean isValidSnmpTrapOidExpression(String oid) {
		if (StringUtils.isEmpty(oid)) {
			return false;
		}
		
		if (oid.contains("*")) {
			return oid.matches("[0-9*.]+");
		} else {
			return isValidOidExpression(oid);	
		}
	}
	
	private TrapOptMgmtVO buildTrapObjectByRequest(HttpServletRequest req) {
		getParamInteger(req, "device_id", null);
		
		String choiceType = getParamString(req, "choice_type", "0");
		String community = getParamBase64DecodedString(req, "community", "");
		
		// snmp v3
		Integer snmpVersion = getParamInteger(req, "snmp_version", 0);
		String snmpUserid = getParamBase64DecodedString(req, "snmp_userid", "");
		Integer snmpSecurityLevel = getParamInteger(req, "snmp_level", 0);
		
		Integer snmpAuthProtocol = getParamInteger(req, "snmp_auth_protocol", 0);
		String snmpAuthPassword = getParamBase64DecodedString(req, "snmp_auth_password", "");
		
		Integer snmpPrivProtocol = getParamInteger(req, "snmp_priv_protocol", 0);
		String snmpPrivPassword = getParamBase64DecodedString(req, "snmp_priv_password", "");
		
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");

		Integer instCount = getParamInteger(req, "inst_count", 0);

		TrapOptMgmtVO trapOpt = new TrapOptMgmtVO();
		trapOpt.setCollectId(null);
		trapOpt.setOptId(null);
		trapOpt.setCommunity(community);
		trapOpt.setOptType(choiceType);
		
		trapOpt.setSnmpVersion(snmpVersion);
		trapOpt.setSnmpUserId(snmpUserid);
		trapOpt.setSnmpSecurityLevel(snmpSecurityLevel);
		trapOpt.setSnmpAuthProtocol(snmpAuthProtocol);
		trapOpt.setSnmpAuthPassword(snmpAuthPassword);
		trapOpt.setSnmpPrivProtocol(snmpPrivProtocol);
		trapOpt.setSnmpPrivPassword(snmpPrivPassword);
		trapOpt.setSnmpContextname(snmpContextname);
		trapOpt.setSnmpEngineid(snmpEngineid);

		for (int i = 1;  i <= instCount; i++) {
			TrapOptInstance inst = new TrapOptInstance();
			inst.setOid( getParamString(req, "inst"+i, ""));
			inst.setVal( getParamBase64DecodedString(req, "inst_val"+i, ""));
			inst.setText( getParamBase64DecodedString(req, "inst_text"+i, ""));
			trapOpt.getInstances().add(inst);
		}
		return trapOpt;	
	}
	
	/**
	 * SNMP TRAP
	 */
	@RequestMapping("/col/snmpTrapMonitoringInfoPeek.do")
	@ResponseBody
	public Map<String, Object> snmpTrapMonitoringInfoPeek(HttpServletRequest req, HttpServletResponse resp) throws IOException { 
		Map<String, Object> model = new HashMap<String, Object>();

		Integer deviceId = getParamInteger(req, "device_id", null);
		Integer collectId = getParamInteger(req, "collect_id", null);
		TrapOptMgmtVO trapOpt = buildTrapObjectByRequest(req);
		DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
		String extCond = "";
		if (collectMgmtService.isExistCollect(vo.getDeviceId(), "SNT", extCond)) {
			
			model.put("exist", 1);
		} else {
			model.put("exist", 0);
		}
		
		if (trapOpt != null) {
			for (TrapOptInstance optVo : trapOpt.getInstances()) {
				if (isValidSnmpTrapOidExpression(optVo.getOid()) == false) {
					String message = super.getMessages("lsc.oid.check_oid_msg", req.getLocale());
					model.put("message", message);
					model.put("mismatch", 2);
					model.put("status", "f");
					return model;
				}
			}				
		}
	
		// security level 비교 
		if (trapOpt.getSnmpVersion() != 3) {
			// SNMP version 3 이 아닐 경우
			model.put("mismatch", 0);
			
		} else {
			// the user id is matched case-insensitively against the stored v3 users, the collect being updated left out
			// SNMP version 3
			String userId = trapOpt.getSnmpUserId().toUpperCase();
			List<TrapOptMgmtVO> trapOptList = new ArrayList<TrapOptMgmtVO>();
			for (TrapOptMgmtVO candidate : collectMgmtService.selectSnmpTrapMonitoringV3UserList()) {
				if (userId.equals(StringUtils.upperCase(candidate.getSnmpUserId())) && !candidate.getCollectId().equals(collectId)) {
					trapOptList.add(candidate);
				}
			}
			
			if (trapOptList.size() == 0) {
				// 기존 정보 없음
				model.put("mismatch", 0);
			} else {
				// 기존정보와 security level 불일치시
				TrapOptMgmtVO v = trapOptList.get(0);
				
				// level 비교
				if (v.getSnmpSecurityLevel() != trapOpt.getSnmpSecurityLevel()) {
					model.put("mismatch", 1);
					return model;
				}

				// auth protocol 비교
				if (v.getSnmpAuthProtocol() != trapOpt.getSnmpAuthProtocol()) {
					model.put("mismatch", 1);
					return model;
				}
				
				// auth password 비교
				if (v.getSnmpAuthPassword().equals(trapOpt.getSnmpAuthPassword()) == false) {
					model.put("mismatch", 1);
					return model;
				}					
				
				// priv protocol 비교
				if (v.getSnmpPrivProtocol() != trapOpt.getSnmpPrivProtocol()) {
					model.put("mismatch", 1);
					return model;
				}
				
				// priv password 비교
				if (v.getSnmpPrivPassword().equals(trapOpt.getSnmpPrivPassword()) == false) {
					model.put("mismatch", 1);
					return model;
				}					
				
				model.put("mismatch", 0);
			}
		}
		return model;
	}

	@RequestMapping(value = "/col/snmpTrapMonitoringRegister.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "s";
		String message = "";

		List<AlertEmailVO> alertEmailList;

		Integer deviceId = getParamInteger(req, "device_id", null);
		TrapOptMgmtVO trapOpt = buildTrapObjectByRequest(req);

		DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
		JSONArray mailAddressList = new JSONArray();
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try{
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");

			JSONParser jParser = new JSONParser();
			// mail_addr is Base64, then a JSON array. A missing value (empty string) or a
			// non-array value ends the request with the generic failure before any write.
			mailAddressList = (JSONArray) jParser.parse(mailAddr);

		}catch (Exception e){
			logger.error(e.getMessage(), e);
			model.put("status","f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		//한개 디바이스에 동일한 SNMP Trap 모니터링 등록할수 없음.
		String extCond = "";
		// This runs after the mail list is parsed, so a malformed mail list is reported before a
		// duplicate device.
		if(collectMgmtService.isExistCollect(vo.getDeviceId(), "SNT", extCond)){
			message = super.getMessages("lsc.col.snmptrap.device.duplicated", req.getLocale());
			status = "f";
			model.put("status", status);
			model.put("message", message);
			return model;
		}
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		SnmpTrapMonitoringMgmtVO v = new SnmpTrapMonitoringMgmtVO();
		v.setCollectType("SNT");
		v.setDeviceIp(vo.getDeviceIp());
		v.setDeviceId(vo.getDeviceId());
		v.setGroupId(vo.getGroupId());
		v.setDeviceName(vo.getDeviceName());
		v.setCollectName("trap");
		v.setTrapOpt(trapOpt);
		v.setModDate(regDate);
		v.setRegDate(regDate);

		// Every instance value is checked before anything is written, so a bad pattern leaves no
		// rows behind. "*" and ".*" are accepted without calling checkRegex.
		for(TrapOptInstance opt : trapOpt.getInstances()){
			String val = opt.getVal();
			if("*".equals(val) || ".*".equals(val) || checkRegex(val)){

			}else{
				String[] args = {val};
				String message2 = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.regexp.syntax.error", args );
				Map<String, Object> mav2 = new HashMap<String, Object>();
				mav2.put("message", message2);
				mav2.put("status", "f");
				return mav2;
			}
		}

		if(collectMgmtService.insertSnmpTrapMonitoring(v) != 0){
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
			model.put("status", status);
			model.put("message", message);
			return model;
		}

		// A nonzero return means failure. The trap row was already inserted, so it is removed
		// again (flush false) before reporting failure.
		if(collectMgmtService.insertCollectAlertEmail(v.getCollectId(),alertEmailList)!=0){
			snmpTrapMonitoringRemove(v.getCollectId(), req.getLocale(), false);
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
			model.put("status", status);
			model.put("message", message);
			return model;
		}

		// Only SNMPv3 registers a user with the trap receiver and overwrites the v3 config. If
		// either step fails or throws, both the collect and its alert emails are removed, which
		// leaves the device free to register again.
		if(trapOpt.getSnmpVersion() == 3){
			try{
				SnmpTrapReceiver.getInstance().addUser2(
						trapOpt.getSnmpUserId(),
						trapOpt.getSnmpSecurityLevel(),
						SnmpUtil.getSnmpAuthProtocol(trapOpt.getSnmpAuthProtocol()),
						trapOpt.getSnmpAuthPassword(),
						SnmpUtil.getSnmpPrivProtocol(trapOpt.getSnmpPrivProtocol()),
						trapOpt.getSnmpPrivPassword());
				if(collectMgmtService.updateSnmpTrapMonitoringV3CfgOverwrite(trapOpt) != 0){
					snmpTrapMonitoringRemove(v.getCollectId(), req.getLocale(), true);
					collectMgmtService.removeCollectAlertEmail(v.getCollectId());

					model.put("status", "f");
					model.put("message", super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale()));
					return model;
				}
				// the overwrite gave every stored spelling of the user these credentials; the receiver's names are case-sensitive
				SnmpTrapReceiver.getInstance().addUsers(collectMgmtService.selectSnmpTrapMonitoringV3UserList(trapOpt.getSnmpUserId(), false));
			} catch(Exception e) {
				snmpTrapMonitoringRemove(v.getCollectId(), req.getLocale(), true);
				collectMgmtService.removeCollectAlertEmail(v.getCollectId());

				model.put("status", "f");
				// On an exception the raw exception message is returned instead of the localized
				// failure text.
				model.put("message", e.getMessage());
				return model;
			}
		}

		// Only registration reloads the cached collect list; update and remove go straight to
		// startSync.
		DeviceCache.getInstance().loadCollectList();
		SyncManager.startSync();
		model.put("status", "s");
		model.put("message", "");
		return model;
	}

	@RequestMapping(value = "/col/snmpTrapMonitoringUpdate.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);
		String choiceType = getParamString(req, "choice_type", "0");
		String community = getParamBase64DecodedString(req, "community", "");
		Integer snmpVersion = getParamInteger(req, "snmp_version", 0);
		String snmpUserid = getParamBase64DecodedString(req, "snmp_userid", "");
		Integer snmpSecurityLevel = getParamInteger(req, "snmp_level", 0);
		Integer snmpAuthProtocol = getParamInteger(req, "snmp_auth_protocol", 0);
		String snmpAuthPassword = getParamBase64DecodedString(req, "snmp_auth_password", "");
		Integer snmpPrivProtocol = getParamInteger(req, "snmp_priv_protocol", 0);
		String snmpPrivPassword = getParamBase64DecodedString(req, "snmp_priv_password", "");
		String snmpContextname = getParamString(req, "snmp_contextname", "");
		String snmpEngineid = getParamString(req, "snmp_engineid", "");
		Integer instCount = getParamInteger(req, "inst_count", 0);

		List<AlertEmailVO> alertEmailList;
		JSONArray mailAddressList = new JSONArray();
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		try{
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
			JSONParser jParser = new JSONParser();
			mailAddressList = (JSONArray) jParser.parse(mailAddr);
		}catch (Exception e){
			logger.error(e.getMessage(), e);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status","f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}
		alertEmailList = getAlertEmailList(mailAddressList, modDate);

		TrapOptMgmtVO trapOpt = new TrapOptMgmtVO();
		trapOpt.setCollectId(collectId);
		trapOpt.setOptId(null);
		trapOpt.setCommunity(community);
		trapOpt.setOptType(choiceType);
		trapOpt.setSnmpVersion(snmpVersion);
		trapOpt.setSnmpUserId(snmpUserid);
		trapOpt.setSnmpSecurityLevel(snmpSecurityLevel);
		trapOpt.setSnmpAuthProtocol(snmpAuthProtocol);
		trapOpt.setSnmpAuthPassword(snmpAuthPassword);
		trapOpt.setSnmpPrivProtocol(snmpPrivProtocol);
		trapOpt.setSnmpPrivPassword(snmpPrivPassword);
		trapOpt.setSnmpContextname(snmpContextname);
		trapOpt.setSnmpEngineid(snmpEngineid);

		// Instance parameters are numbered from 1, e.g. inst_count=2 reads
		// inst1/inst_val1/inst_text1 and inst2/inst_val2/inst_text2. When inst_count is 0 the
		// option has no instances.
		for(int i = 1; i <= instCount; i++){
			TrapOptInstance inst = new TrapOptInstance();
			inst.setOid(getParamString(req, "inst"+i, ""));
			inst.setVal(getParamBase64DecodedString(req, "inst_val"+i, ""));
			inst.setText(getParamBase64DecodedString(req, "inst_text"+i, ""));
			String val = inst.getVal();

			// The first invalid value stops the request before any database update.
			if("*".equals(val) || ".*".equals(val) || checkRegex(val)){

			}else{
				String[] args = {val};
				String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.regexp.syntax.error", args );
				Map<String, Object> mav = new HashMap<String, Object>();
				mav.put("message", message);
				mav.put("status", "f");
				return mav;
			}
			trapOpt.getInstances().add(inst);
		}

		String message = "";
		String status = "s";

		SnmpTrapMonitoringMgmtVO v = collectMgmtService.selectSnmpTrapMonitoring(collectId);
		String oldUserId = v.getTrapOpt().getSnmpUserId();		//수정전 UserID
		v.setTrapOpt(trapOpt);		//수정한 데이터셋
		v.setModDate(modDate);		//수정일 저장

		List<AlertEmailVO> oldAlertEmailList;
		oldAlertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
		// oldAlertEmailList and oldVO are read before any write. They are what every failure path
		// below restores.
		SnmpTrapMonitoringMgmtVO oldVO = collectMgmtService.selectSnmpTrapMonitoring(collectId);
		// Alert emails are updated before the main table, so a later failure must restore both.
		if(collectMgmtService.updateCollectAlertEmail(v.getCollectId(), alertEmailList)!=0){
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";

			Map<String, Object> mav = new HashMap<String, Object>();
			mav.put("status", "f");
			mav.put("message", message);
			return mav;
		}

		// 메인테이블 UPDATE
		if(collectMgmtService.updateSnmpTrapMonitoring(v) != 0){
			// The main update failed after the emails changed. Both the old row and the old email
			// list are written back, and their results are not checked.
			collectMgmtService.updateSnmpTrapMonitoring(oldVO);
			collectMgmtService.updateCollectAlertEmail(v.getCollectId(), oldAlertEmailList);

			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";

			Map<String, Object> mav = new HashMap<String, Object>();
			mav.put("status", "f");
			mav.put("message", message);
			return mav;
		}

		if(trapOpt.getSnmpVersion() == 3){
			try {
				SnmpTrapReceiver.getInstance().addUser2(
						trapOpt.getSnmpUserId(),
						trapOpt.getSnmpSecurityLevel(),
						SnmpUtil.getSnmpAuthProtocol(trapOpt.getSnmpAuthProtocol()),
						trapOpt.getSnmpAuthPassword(),
						SnmpUtil.getSnmpPrivProtocol(trapOpt.getSnmpPrivProtocol()),
						trapOpt.getSnmpPrivPassword());
				// If the v3 config overwrite fails, the row and emails are restored and the old
				// user's credentials are registered with the receiver again.
				if(collectMgmtService.updateSnmpTrapMonitoringV3CfgOverwrite(trapOpt) != 0){
					collectMgmtService.updateSnmpTrapMonitoring(oldVO);
					collectMgmtService.updateCollectAlertEmail(v.getCollectId(), oldAlertEmailList);

					TrapOptMgmtVO oldTrapOpt = oldVO.getTrapOpt();
					SnmpTrapReceiver.getInstance().addUser2(
							oldTrapOpt.getSnmpUserId(),
							oldTrapOpt.getSnmpSecurityLevel(),
							SnmpUtil.getSnmpAuthProtocol(oldTrapOpt.getSnmpAuthProtocol()),
							oldTrapOpt.getSnmpAuthPassword(),
							SnmpUtil.getSnmpPrivProtocol(oldTrapOpt.getSnmpPrivProtocol()),
							oldTrapOpt.getSnmpPrivPassword());
					
					Map<String, Object> model = new HashMap<String, Object>();
					model.put("status", "f");
					model.put("message", super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale()));
					return model;
				}
				// the overwrite gave every stored spelling of the user these credentials; the receiver's names are case-sensitive
				SnmpTrapReceiver.getInstance().addUsers(collectMgmtService.selectSnmpTrapMonitoringV3UserList(trapOpt.getSnmpUserId(), false));
			} catch(Exception e) {
				collectMgmtService.updateSnmpTrapMonitoring(oldVO);
				collectMgmtService.updateCollectAlertEmail(v.getCollectId(), oldAlertEmailList);

				TrapOptMgmtVO oldTrapOpt = oldVO.getTrapOpt();
				// Same rollback as above for an exception from either addUser2 or the config
				// overwrite.
				SnmpTrapReceiver.getInstance().addUser2(
						oldTrapOpt.getSnmpUserId(),
						oldTrapOpt.getSnmpSecurityLevel(),
						SnmpUtil.getSnmpAuthProtocol(oldTrapOpt.getSnmpAuthProtocol()),
						oldTrapOpt.getSnmpAuthPassword(),
						SnmpUtil.getSnmpPrivProtocol(oldTrapOpt.getSnmpPrivProtocol()),
						oldTrapOpt.getSnmpPrivPassword());

				Map<String, Object> model = new HashMap<String, Object>();
				model.put("status", "f");
				model.put("message", e.getMessage());
				return model;
			}
		}

		SyncManager.startSync();

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}


	@RequestMapping(value = "/col/snmpTrapMonitoringRemove.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);
		Locale locale = req.getLocale();
		return snmpTrapMonitoringRemove(collectId, locale, true);
	}
	/**
	 * Removes the collect and then its trap row. A zero return from removeSnmpTrapMonitoring
	 * counts as success and also drops the device's "SNT" log appender. Alert emails are not
	 * removed here, so registration rollbacks remove them separately.
	 */
	protected Map<String, Object> snmpTrapMonitoringRemove(Integer collectId, Locale locale, boolean flush) throws IOException {
		String status = "";
		String message = "";

		SnmpTrapMonitoringMgmtVO v = collectMgmtService.selectSnmpTrapMonitoring(collectId);
		Integer deviceId = v.getDeviceId();

		// The status from removeCollect is replaced by the result of the trap row removal below.
		status = removeCollect(collectId, flush);

		if(collectMgmtService.removeSnmpTrapMonitoring(collectId) == 0){
			MonitorLogWriter.getInstance().removeAppender(deviceId, "SNT");
			status = "s";
		}else{
			status = "f";
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale );
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}


	@RequestMapping(value = "/col/snmpTrapMonitoringInfo.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);

		Map<String, Object> model = new HashMap<String, Object>();
		SnmpTrapMonitoringMgmtVO v = collectMgmtService.selectSnmpTrapMonitoring(collectId);

		List<AlertEmailVO> alertEmailList;
		alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);

		JSONArray mailAddrList = new JSONArray();

		if(alertEmailList != null){
			for(AlertEmailVO vo: alertEmailList) {
				JSONObject obj = new JSONObject();
				obj.put("alert_email_id", vo.getAlertEmailId());
				obj.put("mail_use", vo.getMailUse());
				obj.put("mail_address", vo.getMailAddress());
				mailAddrList.add(obj);
			}
		}

		model.put("trap", v);
		model.put("mailAddrList", mailAddrList);
		model.put("status", "s");
		return model;
	}

	@RequestMapping(value = "/col/snmpTrapMonitoringInfoUid.do")
	public @ResponseBody Map<String, Object> snmpTrapMonitoringInfoUid(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String snmpUserid = getParamString(req, "snmp_userid", "");

		Map<String, Object> model = new HashMap<String, Object>();
		TrapOptMgmtVO v = collectMgmtService.selectSnmpTrapMonitoringV3User(snmpUserid);

		// "exist" is 1 when a v3 trap option with this user id is found, otherwise 0.
		if(v == null)
			model.put("exist", 0);		//없음
		else
			model.put("exist", 1);		//있음

		model.put("trapOpt", v);
		model.put("status", "s");
		return model;
	}

	@RequestMapping(value = "/col/snmpMonitoringSelect.do")
	public @ResponseBody Map<String, Object> snmpMonitoringSelect(HttpServletRequest req, HttpServletResponse resp) {
		Integer groupId = getParamInteger(req, "group_id", null);
		Integer deviceId = getParamInteger(req, "device_id", null);

		//-- 검색 리스트
		String subquery = "";
		// Each given id adds an AND filter; a null id leaves that filter out. The same subquery
		// drives both the count and the list.
		if(groupId != null) {
			subquery += " and g.GROUP_ID = " + groupId + " ";
		}
		if(deviceId != null) {
			subquery += " and c.DEVICE_ID = " + deviceId + " ";
		}
		//-- 페이지 번호
		int page = getParamInteger(req, "page", 1);
		//-- 총 갯수
		int totalCount = collectMgmtService.selectPollingListCount("SNP", subquery);
		//-- 페이지 값 조작
		int totalPage = (int) Math.ceil(totalCount / 40.0);
		if(page < 1) {
			page = 1;
		}
		// This check runs after the lower bound. With no rows, totalPage is 0 and page ends up as
		// 0.
		if(page > totalPage) {
			page = totalPage;
		}
		int offset = (page - 1) * 40;
		// When page is 0 (no rows), offset would be -40, so it is clamped to 0.
		if(offset < 0) {
			offset = 0;
		}

		List<DeviceMgmtVO> deviceList = new ArrayList<DeviceMgmtVO>();
		if(groupId != null) {
			// The device list is filled only when a group is given; otherwise an empty list is
			// returned.
			deviceList = groupDeviceMgmtService.selectDeviceList(groupId, 1000);
		}

		int startNum = (page - 1) * 40 + 1;

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("message", "");
		model.put("status", "s");
		model.put("startNum", startNum);
		model.put("curPage", page);
		model.put("totalCount", totalCount);
		model.put("totalPage", totalPage);
		model.put("group_id", groupId);
		model.put("device_id", deviceId);
		model.put("deviceList", deviceList);
		model.put("pollingList", collectMgmtService.selectSnmpMonitoringList(subquery, offset, 40));
		return model;
	}


	@Deprecated
	@RequestMapping("/col/snmpMonitoringRegister_autoAlertCondition.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringRegister_AutoAlertCondition(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		
		String status = "s";

		Integer deviceId = getParamInteger(req, "device_id", null);
		String snmpOid = req.getParameter("oid");
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
			
		String sysObjectId = dev.getSysObjectId();
		String community = dev.getCommunity();
		String message = "";
		
		String oid = "";
		String targetName = "";
		int pos = snmpOid.indexOf(":");
		if(pos > 0) {
			oid = snmpOid.substring(0, pos);	
			targetName = snmpOid.substring(pos+1);
		} else {
			oid = snmpOid;
		}
		
		boolean registerProcessCompleted = false;
		
		if(oid.startsWith("1.3.6.1.4.1.9999.100.0.4.0")) {
			List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("1");
			cond.setOperator("2");
			cond.setCondValue("2");	
			alertConditionList.add(cond);
			
			String collectName = "if_sts";
			String ifName = targetName;

			if(!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.0", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}
			registerProcessCompleted = true;
			
		} else if(oid.startsWith("1.3.6.1.4.1.9999.100.0.4.2")) {
			List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
			
			String collectName = "bps_i";
			String ifName = targetName;

			if(!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}
			registerProcessCompleted = true;
			
		} else if(oid.startsWith("1.3.6.1.4.1.9999.100.0.5.2")) {
			List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
			
			String collectName = "bps_o";
			String ifName = targetName;

			if(!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.5.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}
			registerProcessCompleted = true;
		}

		catch_all: {
		if(!registerProcessCompleted) {
			
			PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);
			
			// register with the first plugin module whose OID prefixes the requested one
			Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();
			while(iter.hasNext()) {
				String curOid = iter.next();
				PluginModule module = (PluginModule) scannedpluginObject.getPluginModules().get(curOid);
				
				if(oid.startsWith(module.getOid())) {
					String collectName = module.getOidTitle();
					List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList(); 
					
					String highThreadHold = module.getHighThreadHold();
					if(highThreadHold != null) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1");
						cond.setOperator("1");
						cond.setCondValue(highThreadHold);
						alertConditionList.add(cond);
					}
			
					String lowThreadHold = module.getLowThreadHold();
					if(lowThreadHold != null) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1");
						cond.setOperator("3");
						cond.setCondValue(lowThreadHold);
						alertConditionList.add(cond);
					}
			
					String matchThreadHold = module.getMatchThreadHold();
					if(matchThreadHold != null) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1");
						cond.setOperator("4");
						cond.setCondValue(matchThreadHold);
						alertConditionList.add(cond);
					}
					
					if(!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
						message = "snmp monitor registering failed";
						status = "f";
					}
					registerProcessCompleted = true;
					break catch_all;
				}
			}
		}
		}
		
		if(!registerProcessCompleted) {
			OidMgmtService oidMgmtService = new OidMgmtService();
			OidMgmtVO oidObject = oidMgmtService.selectOid(oid);
			if (oidObject != null) {
				String collectName = oidObject.getTitle();
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList(); 
				
				if(!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
					message = "snmp monitor registering failed";
					status = "f";
				}
			} else {
				message = "[" + oid + "] is not registed."; 
				status = "f";
				logger.error(message);
			}

			registerProcessCompleted = true;
		}
		
		if(status.equals("s")) {
			SyncManager.startSync();
		}

		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}


	@RequestMapping("/col/snmpMonitoringTest.do")
	public String snmpMonitoringTest(HttpServletRequest req, HttpServletResponse resp, Model model) throws IOException {

		Map<String, Object> result = snmpMonitoringTestNetStare(req, resp);
		
		model.addAttribute("status", result.get("status"));
		model.addAttribute("monItemName", result.get("monItemName"));
		model.addAttribute("queryResultList", fnModifiyTrafficMonItemValueTitle( (List<Map<String,JSONObject>>) result.get("queryResultList"), req.getLocale()));
		model.addAttribute("snmpItemSelected", result.get("snmpItemSelected"));

		return "col/test_watch_res";
	}

	private List<Map<String,JSONObject>> fnModifiyTrafficMonItemValueTitle (List<Map<String,JSONObject>> monItemObject, Locale locale){

		List<Map<String,JSONObject>> watchItemObj = monItemObject;
		String acquireAvailableTitle = super.getMessages("lsc.device.scan.traffic.value.title", locale);
		try {
			if( watchItemObj.size() > 0 ) {
				for( Map<String,JSONObject> itemMap : watchItemObj ) {
					Iterator<String> iter = itemMap.keySet().iterator();
					while(iter.hasNext()) {
						String key = iter.next();
						JSONObject item =  itemMap.get(key);
	
						// traffic items with a value show the localized title instead
						if(item.containsKey("monModId")) {
							String monModId = (String)item.get("monModId");
							String value = (String)item.get("value");
							if(monModId.startsWith("TR") && !StringUtils.isEmpty(value)) {
								item.put("value", acquireAvailableTitle);
							}
						}
						
					}
				}
			
				return monItemObject;
			}
		} catch( Exception ex ) {
			return monItemObject;
		}
		
		return monItemObject;
	
	}
	
	@RequestMapping("/col/snmpMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = snmpMonitoringRegisterStandalone(req, resp);
		} else {
			model = snmpMonitoringRegisterNetStare(req, resp);
		}
		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/snmpMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = snmpMonitoringUpdateStandalone(req, resp);
		} else {
			model = snmpMonitoringUpdateNetStare(req, resp);
		}

		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}
		

		return model;
	}

	@RequestMapping("/col/snmpMonitoringRemove.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);

		String status = removeCollect(collectId, true);
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);

		return model;
	}

	@RequestMapping("/col/snmpMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> snmpMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		if(mpmVo == null) {
			model = snmpMonitoringInfoStandalone(collectId, req.getLocale());
			model.put("moduleVersion", "0");
		} else {
			model = snmpMonitoringInfoNetStare(collectId, mpmVo, req.getLocale()); 
			model.put("moduleVersion", mpmVo.getVersion());
		}
		
		return model;
	}
	
	@RequestMapping("/col/pingMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> pingMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), "PNG");
		if ( jObject != null ) {
			model.put("watchItemInfo", jObject);
			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}
		
		return model;
	}
	
	@RequestMapping("/col/pingMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> pingMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		String analysisType = "";
		int cautionCount = 0;
		int warningCount = 0;
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();
		
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		

		try {
			JSONObject paramJsonObj = new JSONObject();
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
			
			JSONParser jParser = new JSONParser();
			paramJsonObj = ((JSONObject)jParser.parse(jsonString));
			mailAddressList = (JSONArray)jParser.parse(mailAddr);
			
			analysisType = (String) paramJsonObj.get("analysisType");
			cautionCount = (int) NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
			warningCount = (int) NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
			if(paramJsonObj.containsKey("defChgWatchItemList")) defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			if(paramJsonObj.containsKey("chgMonModParamList")) chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			if(paramJsonObj.containsKey("siteObjectList")) siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
			if(paramJsonObj.containsKey("matchObjectList")) matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
		
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			
			return model;	
		}

		// Create alert email list. 
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, modDate);

		// Create alert condition list[siteObject, matchObject]
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		
		mpmVo.setCollectId(collectId);
		mpmVo.setCollectDispNameMod(MonParamJson.getParamValue(defChgWatchItemList, "watch_name"));
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);	
		mpmVo.setModDate(modDate);
		
		String status = "f";
		String message = "";
		
		// update monitoring configurations
		if ( collectMgmtService.updateCollectMonitoringParam( mpmVo ) == 0
				&& collectMgmtService.updateCollectAlertCondition( collectId, alertConditionList ) == 0 
				&& collectMgmtService.updateCollectAlertEmail( collectId, alertEmailList ) == 0) {
		
			status = "s";
		} 

		if(status.equals("s")) {
			SyncManager.startSync();
		} else {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}
	
	@RequestMapping("/col/pingMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> pingMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = pingMonitoringRegisterStandalone(req, resp);
		} else {
			model = pingMonitoringRegisterNetStare(req, resp);
		}
		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}
	
	
	@RequestMapping("/col/portMonitoringSelect.do")
	@ResponseBody
	public Map<String, Object> portMonitoringSelect(HttpServletRequest req, HttpServletResponse resp) {
		// Parameters DataTable
		String drawParam = req.getParameter("draw"); 
		int draw = Integer.valueOf(drawParam);
		String startParam = req.getParameter("start");
		int startNum = Integer.valueOf(startParam);
		String lengthParam = req.getParameter("length");
		int len =  Integer.valueOf(lengthParam);
		
		// Parameters search condition
		String groupId = getParamString(req, "group_id", "");
		String deviceId = getParamString(req, "device_id", "");
		
		//멀티검색
		String subquery="";
		if(groupId != null && !groupId.isEmpty()) {
			subquery += " and g.GROUP_ID = '" + groupId.replace("'", "''") + "' ";
		}
		if(deviceId != null && !deviceId.isEmpty()) {
			subquery += " and c.DEVICE_ID = '" + deviceId.replace("'", "''") + "' ";
		}
		
		// total counts
		int totalCount = collectMgmtService.selectPollingListCount("PMT", subquery);
		List<PortMonitoringMgmtVO> logList = collectMgmtService.selectPortMonitoringList(subquery, startNum, len);

		// Table rows, sorted by the requested column
		List<List> list = new ArrayList<List>();
		if (logList != null) {
			List<String> item;
			for (PortMonitoringMgmtVO m : logList) {
				item = new ArrayList<String>();
				item.add(m.getGroupName());
				item.add(m.getDeviceName());
				item.add(m.getCollectName());
				item.add(m.getTarget());
				item.add("" + m.getDeviceId());
				item.add("" + m.getCollectId());
				item.add(m.getDeviceIp());
				item.add(m.getRegDate());
				list.add(item);
			}
		}

		int columnIndex = Integer.parseInt(req.getParameter("order[0][column]"));
		final boolean isAsc = req.getParameter("order[0][dir]").equals("asc") ? true : false;

		Collections.sort(list, new Comparator() {
			public int compareByColumn(List o1, List o2) {
				String v1 = String.valueOf(o1.get(columnIndex));
				String v2 = String.valueOf(o2.get(columnIndex));
				if (isAsc) {
					return v1.compareTo(v2);
				} else {
					return v2.compareTo(v1);
				}
			}

			@Override
			public int compare(Object o, Object o1) {
				return compareByColumn((List) o, (List) o1);
			}
		});

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("draw", draw);
		model.put("recordsTotal", totalCount);
		model.put("recordsFiltered", totalCount);
		model.put("data", list);

		return model;
	}
	
	
	@RequestMapping("/col/portMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> portMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Parameters
		Integer collectId = getParamInteger(req, "collect_id", null);
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), "PMT");
		if ( jObject != null ) {
			model.put("watchItemInfo", jObject);
			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}
		
		return model;
	}

	@RequestMapping("/col/portMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> portMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		if(!LicenseManager.isWithinGracePeriod()) {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.title.port.require_pro_license", req.getLocale()).substring(1));
			return model;		
		}
		
		
		
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = portMonitoringRegisterStandalone(req, resp);
		} else {
			model = portMonitoringRegisterNetStare(req, resp);
		}
		
		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}
	
	@RequestMapping("/col/portMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> portMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");
		
		if(ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
			model = portMonitoringUpdateStandalone(req, resp);
		} else {
			model = commonMonitoringUpdateNetStare("PMT", req, resp);
		}

		if(((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}

		return model;
	}

    @RequestMapping("/col/portMonitoringRemove.do")
    @ResponseBody
    public Map<String, Object> portMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        
        Integer collectId = this.getParamInteger(req, "collect_id", null);
        
        String status = removeCollect(collectId, true);
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        
        return model;
    }
    
    
    @RequestMapping("/col/wmmMonitoringRegister.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        
        Integer deviceId=null; 
        String monModId="";
        String monItemId="";
        String monItemName="";
        String collectName="";  
        String watchName="";       
        String analysisType="";
        String moduleVersion="";
        int cautionCount=0;        
        int warningCount=0;

        JSONArray defChgWatchItemList = new JSONArray();
        JSONArray rawMonModParamList = new JSONArray();
        JSONArray chgMonModParamList = new JSONArray();
        JSONArray siteObjectList = new JSONArray();
        JSONArray matchObjectList = new JSONArray();
        JSONArray mailAddressList = new JSONArray();
        
        String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");    
        
        // 서비스별 알람설정 처리
        List<AlertEmailVO> alertEmailList;
        List<AlertConditionMgmtVO> alertConditionList;
        
        try {
            String jsonString = this.getParamBase64DecodedString(req, "json_data", "");
            String mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");
            
            JSONObject paramJsonObj = new JSONObject();
            JSONParser jParser = new JSONParser(); 
            
            // 아래를 jParser 를 이용해서 String을 Object로 만들고 정보를 전달한다. 
            paramJsonObj = (JSONObject)jParser.parse(jsonString);
            mailAddressList = (JSONArray)jParser.parse(mailAddr);
            
            deviceId= Integer.parseInt((String)paramJsonObj.get("deviceId"));
            monModId = (String)paramJsonObj.get("monModId");
            monItemId = (String)paramJsonObj.get("monItemId");
            monItemName = (String)paramJsonObj.get("monItemName");
            analysisType = (String)paramJsonObj.get("analysisType");
            collectName = (String)paramJsonObj.get("collectName");
            moduleVersion = (String)paramJsonObj.get("moduleVersion");
            cautionCount = NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
            warningCount = NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
            if (paramJsonObj.containsKey("defChgWatchItemList")) {
                defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
            }
            if (paramJsonObj.containsKey("rawMonModParamList")) {
                rawMonModParamList = (JSONArray)paramJsonObj.get("rawMonModParamList");
            }
            if (paramJsonObj.containsKey("chgMonModParamList")) {
                chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
            }
            if (paramJsonObj.containsKey("siteObjectList")) {
                siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
            }
            if (paramJsonObj.containsKey("matchObjectList")) {
                matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
            }
                
            watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
            if (watchName==null || watchName.equals(""))
                watchName = monItemName; 
            
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);      
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg",req.getLocale()));
            return model;
        }

        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);                          
        
        // mail targets
        alertEmailList = getAlertEmailList(mailAddressList, nowDate);
        alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
        
        MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
        
        mpmVo.setAnalysisType(analysisType);
        mpmVo.setCollectDispName(monItemName);
        mpmVo.setCollectDispNameMod(watchName); 
        mpmVo.setCollectId(null);
        mpmVo.setDel("0");  
        mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
        mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
        mpmVo.setMonModId(monModId);
        mpmVo.setMonItemId(monItemId);
        mpmVo.setMonModParam(rawMonModParamList.toJSONString());
        mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
        mpmVo.setMonitoringId(null);
        mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
        mpmVo.setVersion(moduleVersion);
        mpmVo.setCautionCount(cautionCount);
        mpmVo.setWarningCount(warningCount);   
        mpmVo.setRegDate(nowDate);
        mpmVo.setModDate(nowDate);          
                    
        // 모니터링 정보 중복 조건 체크 
        if (collectMgmtService.isModuleExist(deviceId, mpmVo)) {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
            return model;
        }
        WmmMonitoringMgmtVO svcVo = new WmmMonitoringMgmtVO(dev.getMonitorInterval());
        svcVo.setCollectType("WMM");
        svcVo.setDeviceIp(dev.getDeviceIp());
        svcVo.setDeviceId(dev.getDeviceId());
        svcVo.setGroupId(dev.getGroupId());
        svcVo.setDeviceName(dev.getDeviceName());
        svcVo.setProtocol("WMI");
        svcVo.setMonitorInterval(dev.getMonitorInterval());
        svcVo.setCollectName(collectName);
        svcVo.setTarget("0");
        svcVo.setRegDate(nowDate);
        svcVo.setAlertConditionList(alertConditionList);
        
        String status = "f"; 
        String message =  "";               
        if( collectMgmtService.insertWmmMonitoring(svcVo) == 0 && svcVo.getCollectId()!=null) {
            mpmVo.setCollectId(svcVo.getCollectId());
            
            if( collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0 && collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0) {
                status = "s";
            }       
        }   
                         
        
        if (status.equals("s") == false) {
            message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg",req.getLocale());
            status = "f";
        } else {
            // 서비스 모니터링 등록 정보로 즉시 동기화 
            SyncManager.startSync();
            DeviceCache.getInstance().reloadAll();
        }
        
        Map<String, Object> model = new HashMap<String, Object>();
        
        model.put("status", status);
        model.put("message", message);
        
        return model;   
    }
    
    @RequestMapping("/col/wmmMonitoringUpdate.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = commonMonitoringUpdateNetStare("WMM", req, resp);
        if(((String)model.get("status")).equals("s"))
            SyncManager.startSync();
        return model;
    }
    
    @RequestMapping("/col/wmmMonitoringInfo.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        
        Integer collectId = this.getParamInteger(req, "collect_id", null);          
        
        MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);

        JSONObject jObject=getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), "WMM");
        if (jObject!=null) {
            model.put("watchItemInfo", jObject);
            model.put("collectNm", mpmVo.getCollectDispName());
            model.put("monItemId", mpmVo.getMonItemId());
            model.put("monModId", mpmVo.getMonModId());                        
            model.put("status", "s");
        } else {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist",req.getLocale()));
        } 
        return model;
    }    

    // wmm 모니터링 제거 (by collectid)
    @RequestMapping("/col/wmmMonitoringRemove.do")
    @ResponseBody
    public Map<String, Object> wmmMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        
        Integer collectId = this.getParamInteger(req, "collect_id", null);          
        
        String status = this.removeCollect(collectId, true);
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        
        return model;   
    }     
    
    
    //-------------------------------------------------- 이벤트 로그 모니터링(wmi)
    @RequestMapping("/col/wmiMonitoringInfo.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {

        Integer groupId = this.getParamInteger(req, "group_id", null);
        Integer deviceId = this.getParamInteger(req, "device_id", null);     
        Integer collectId = this.getParamInteger(req, "collect_id", null);
        Map<String, Object> model = new HashMap<String, Object>();  
        
        WmiEventLogMgmtVO m = collectMgmtService.selectWmiEventLogMonitoring(collectId);
        if (m!=null) {              
            model.put("domain", m.getDomain());
            model.put("user_id", m.getUserId());
            model.put("password", m.getUserPassword());
            model.put("max_count", m.getMaxCount());
            model.put("app_rexp", m.getAppRexp());
            model.put("filters", m.getFilters());
            model.put("exc_filters", m.getExcFilters());

            model.put("case_insensitive", m.getCaseInsensitive());
            model.put("exc_case_insensitive", m.getExcCaseInsensitive());
            model.put("app_rexp_case_insensitive", m.getAppRexpCaseInsensitive());
            model.put("app_rexp_filters", m.getAppRexpFilters());
        
            model.put("group_id", groupId);          
            model.put("device_id", deviceId);
            model.put("mon_action", m.getMonAction());
            model.put("status", "s");
        } else {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist",req.getLocale()));
        } 
        return model;
    }

    
    @RequestMapping("/col/wmiMonitoringSelect.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringSelect(HttpServletRequest req, HttpServletResponse resp) {
        
        String drawParam = req.getParameter("draw");
        int draw = Integer.valueOf(drawParam);
              
        String startParam = req.getParameter("start");
        int startNum = Integer.valueOf(startParam);

        String lengthParam = req.getParameter("length");
        int len = Integer.valueOf(lengthParam);
        Integer groupId = this.getParamInteger(req, "group_id", null);
        Integer deviceId = this.getParamInteger(req, "device_id", null);
        
        String subquery = "";
        if (groupId!=null)
            subquery += " and g.GROUP_ID = " + groupId + " ";
        if (deviceId!=null)
            subquery += " and c.DEVICE_ID = " + deviceId + " ";
        int totalCount = collectMgmtService.selectWmiEventLogMonitoringListCount("WEL", subquery);       
        
        List<WmiEventLogMgmtVO> logList = collectMgmtService.selectWmiEventLogMonitoringList(subquery, startNum, len);
        List<List> list = new ArrayList();

        // 1. 선택 페이지부터 row 개수만큼 데이터 생성 
        if (logList!=null)
        for (WmiEventLogMgmtVO m: logList) {

            List<String> item = new ArrayList<String>();
            item.add(m.getGroupName());
            item.add(m.getDeviceName());
            item.add(m.getCollectName());
            item.add(m.getDomain());
            item.add(m.getUserId());
            item.add(m.getUserPassword());
            item.add(m.getDeviceIp());
            item.add(m.getCollectId()+""); // collect_id
            item.add(m.getTarget());
            item.add(m.getRegDate());
            item.add(m.getDeviceId()+"");
            item.add(m.getAppRexpCaseInsensitive()+"");  
            list.add(item);
         } 
        
        // 2. sorting
        final int columnIndex = Integer.parseInt(req.getParameter("order[0][column]"));
        final boolean isAsc = req.getParameter("order[0][dir]").equals("asc");
        
        Collections.sort(list, 
            new Comparator() {
                @SuppressWarnings("unchecked")
                public int compareByColumn(List o1, List o2) {
                   String v1 = String.valueOf(o1.get(columnIndex));
                   String v2 = String.valueOf(o2.get(columnIndex));
                   if(isAsc) // 오름차순
                       return v1.compareTo(v2);
                   else // 내림차순
                       return v2.compareTo(v1);
                }

                @Override
                public int compare(Object o, Object o1) {
                    return compareByColumn((List)o,(List)o1);
                }                       
             });
        
        List<DeviceMgmtVO> deviceList=new ArrayList<DeviceMgmtVO>(); 
        if ( groupId!=null)
            deviceList = groupDeviceMgmtService.selectDeviceList(groupId, 1000);
            
        Map<String, Object> model = new HashMap<String, Object>();   
        model.put("group_id", groupId);
        model.put("device_id", deviceId);
        model.put("deviceList", deviceList);
        model.put("pollingList", logList);
        model.put("draw", draw);
        model.put("recordsTotal", totalCount);
        model.put("recordsFiltered", totalCount);
        model.put("data", list);

        return model;           
    }

    @RequestMapping("/col/wmiMonitoringRegister.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         
        String domain = this.getBase64DecodedString((req.getParameter("domain")), "");
        String userId = this.getBase64DecodedString((req.getParameter("user_id")), "");
        String password = this.getBase64DecodedString((req.getParameter("password")), "");
        Integer maxCount = this.getParamInteger(req, "max_count", 1000);
        String appRexp = "";
        Integer monAction = this.getParamInteger(req, "mon_action", 1);
        Integer deviceId = this.getParamInteger(req, "device_id", null);
        String [] filters = req.getParameterValues("filters[]");
        if(filters != null) {
            for(int i = 0; i < filters.length; i++) {
                String filter = filters[i];             
                filters[i] = this.getBase64DecodedString(filter, "");
            }
        } else {
            filters = new String []{};
        }
        String [] excFilters = req.getParameterValues("excFilters[]");
        if(excFilters != null) {
            for(int i = 0; i < excFilters.length; i++) {
                String filter = excFilters[i];              
                excFilters[i] = this.getBase64DecodedString(filter, "");
            }
        } else {
            excFilters = new String []{};
        }
        Integer caseInsensitive = this.getParamInteger(req, "caseInsensitive", 0);
        Integer excCaseInsensitive = this.getParamInteger(req, "excCaseInsensitive", 0);
                
        Integer appRexpCaseInsensitive = this.getParamInteger(req, "appRexpCaseInsensitive", 0);        
        String [] appRexpFilters = req.getParameterValues("appRexpFilters[]");
        if(appRexpFilters != null) {
            // joined with "θ" as separator
            for(int i = 0; i < appRexpFilters.length; i++) {
                String filter = appRexpFilters[i];              
                if ( i==0 ) 
                    appRexp += this.getBase64DecodedString(filter, "");
                else
                    appRexp += "θ"+this.getBase64DecodedString(filter, "");
            }
        } else {
            appRexpFilters = new String []{};
        }
               
        // regex 유효성 검사 
        for(int i = 0; i < filters.length; i++) {
            if (checkRegex(filters[i]) == false) {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String[]{ filters[i]};
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);                
                model.put("message", message);
                model.put("status", "f");
                return model;                   
            }
        }
        for(int i = 0; i < excFilters.length; i++) {
            if (checkRegex(excFilters[i]) == false) {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String[]{ excFilters[i]};
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);                
                model.put("message", message);
                model.put("status", "f");
                return model;                   
            }
        }        
        for(int i = 0; i < appRexpFilters.length; i++) {
            if (checkRegex(appRexpFilters[i]) == false) {
                Map<String, Object> model = new HashMap<String, Object>();
                String [] args = new String[]{ appRexpFilters[i]};
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);                
                model.put("message", message);
                model.put("status", "f");
                return model;                   
            }
        } 
        
        String status = "f"; 
        String message =  "";
        boolean isChanged=false; 

        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);     

        
        // 모니터링 정보 중복 조건 체크
        if (collectMgmtService.isExistCollect(dev.getDeviceId(), "WEL"))
        {
            message =  GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.duplicated", req.getLocale());
        }          
        else {
            String protocol = "WMI";
            String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
            String deviceIp = dev.getDeviceIp();
            String deviceName = dev.getDeviceName();    
            
            WmiEventLogMgmtVO vo = new WmiEventLogMgmtVO(dev.getMonitorInterval());
            vo.setCollectId(null);
            vo.setCollectType("WEL");
            vo.setCollectName("WMI");
            vo.setDeviceIp(deviceIp);
            vo.setDeviceId(deviceId);
            vo.setDeviceName(deviceName);  
            vo.setProtocol(protocol);
            vo.setMaxCount(maxCount);
            vo.setUserId(userId);
            vo.setUserPassword(password);
            vo.setDomain(domain);
            vo.setAppRexp(appRexp);
            vo.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
            
            vo.setFilters(Arrays.asList(filters));       
            vo.setExcFilters(Arrays.asList(excFilters));
            vo.setCaseInsensitive(caseInsensitive);
            vo.setExcCaseInsensitive(excCaseInsensitive);
            vo.setMonAction(monAction);
            vo.setRegDate(regDate);

            
             if (collectMgmtService.insertWmiEventLogPolling(vo)==0) {
             status = "s";
             isChanged=true;
             }else {
             message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg",req.getLocale());
             }       
        }            
        
        if (isChanged) {
            // 서비스 모니터링 등록 정보로 즉시 동기화 
            SyncManager.startSync();
            DeviceCache.getInstance().reloadAll();
        }
        
        Map<String, Object> model = new HashMap<String, Object>();
        
        model.put("message", message);
        model.put("status", status);
        
        return model;   
        
    }

    /**
     * Rewrites a WMI event log collection from the request. Every pattern is checked before
     * anything is stored, so one bad pattern leaves the stored record unchanged.
     */
    @RequestMapping("/col/wmiMonitoringUpdate.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Integer collectId = getParamInteger(req, "collect_id", null);
        String domain = getBase64DecodedString(getParamString(req, "domain"), "");
        String userId = getBase64DecodedString(req.getParameter("user_id"), "");
        String userPassword = getBase64DecodedString(req.getParameter("password"), "");
        Integer maxCount = getParamInteger(req, "max_count", 1000);
        Integer monAction = getParamInteger(req, "mon_action", 1);

        String appRexp = "";
        
        // Each filters[] entry arrives Base64 encoded and is replaced in place by its decoded
        // text, so the regex check and the stored list both see the decoded pattern.
        String[] filters = req.getParameterValues("filters[]");
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                String f = filters[i];
                filters[i] = getBase64DecodedString(f, "");
            }
        } else {
            // A missing parameter becomes an empty array, so the loops and Arrays.asList below
            // need no null check and the record is stored with no filters.
            filters = new String[] {};
        }
        
        String[] excFilters = req.getParameterValues("excFilters[]");
        if (excFilters != null) {
            for (int i = 0; i < excFilters.length; i++) {
                String f = excFilters[i];
                excFilters[i] = getBase64DecodedString(f, "");
            }
        } else {
            excFilters = new String[] {};
        }

        Integer caseInsensitive = getParamInteger(req, "caseInsensitive", 0);
        Integer excCaseInsensitive = getParamInteger(req, "excCaseInsensitive", 0);
        Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);

        // Decoded appRexpFilters entries are joined into one string with "θ" between them: entries
        // decoding to "a" and "b" give "aθb", a single entry gives just its text, and none gives
        // "". The separator has to stay a character the patterns never contain, or the joined
        // value cannot be split apart again.
        String[] appRexpFilters = req.getParameterValues("appRexpFilters[]");
        if (appRexpFilters != null) {
            for (int i = 0; i < appRexpFilters.length; i++) {
                String f = appRexpFilters[i];
                if (i == 0) {
                    appRexp += getBase64DecodedString(f, "");
                } else {
                    appRexp += "θ";
                    appRexp += getBase64DecodedString(f, "");
                }
            }
        } else {
            appRexpFilters = new String[] {};
        }
        
        // The first invalid pattern ends the request with status "f" and that pattern in the
        // message. Later patterns are not checked.
        for (int i = 0; i < filters.length; i++) {
            if (!checkRegex(filters[i])) {
                Map<String, Object> model = new HashMap<String, Object>();
                String[] args = { filters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");
                return model;
            }
        }
        
        for (int i = 0; i < excFilters.length; i++) {
            if (!checkRegex(excFilters[i])) {
                Map<String, Object> model = new HashMap<String, Object>();
                String[] args = { excFilters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");
                return model;
            }
        }
        
        for (int i = 0; i < appRexpFilters.length; i++) {
            if (!checkRegex(appRexpFilters[i])) {
                Map<String, Object> model = new HashMap<String, Object>();
                String[] args = { appRexpFilters[i] };
                String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.wmi.filter.syntax.error", args);
                model.put("message", message);
                model.put("status", "f");
                return model;
            }
        }

        // 등록 일자 설정
        String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

        // 입력된 정보를 적용한다.
        WmiEventLogMgmtVO voPrev = collectMgmtService.selectWmiEventLogMonitoring(collectId);
        // Device, protocol, collect name and monitor interval are copied from the stored record,
        // so this request cannot change them. Every other field takes the request value, and an
        // omitted parameter falls back to its default rather than to the previous setting.
        WmiEventLogMgmtVO voNew = new WmiEventLogMgmtVO(null);
        voNew.setCollectId(collectId);
        // The collect type is always written as "SNP" here, whatever the stored record held.
        voNew.setCollectType("SNP");
        voNew.setDeviceId(voPrev.getDeviceId());
        voNew.setDeviceIp(voPrev.getDeviceIp());
        voNew.setDeviceName(voPrev.getDeviceName());
        voNew.setProtocol(voPrev.getProtocol());
        voNew.setMaxCount(maxCount);
        voNew.setCollectName(voPrev.getCollectName());
        voNew.setMonitorInterval(voPrev.getMonitorInterval());
        voNew.setUserId(userId);
        voNew.setUserPassword(userPassword);
        voNew.setDomain(domain);
        voNew.setAppRexp(appRexp);
        voNew.setFilters(Arrays.asList(filters));
        voNew.setExcFilters(Arrays.asList(excFilters));
        voNew.setCaseInsensitive(caseInsensitive);
        voNew.setExcCaseInsensitive(excCaseInsensitive);
        voNew.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
        voNew.setRegDate(regDate);
        voNew.setMonAction(monAction);
        String status = "s";
        String message = "";

        // 정보 설정시 오류가 발생한 경우 정보 수정을 중단한다.
        if (status.equals("s")) {

            // A return of 0 counts as success, and only then is a sync started.
            if (collectMgmtService.updateWmiEventLogMonitoring(voNew) == 0) {
                status = "s";
                SyncManager.startSync();
            } else {
                message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
                status = "f";
            }

        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        model.put("message", message);
        return model;
    }

    /**
     * Removes a WMI collection. The status string comes straight from removeCollect.
     */
    @RequestMapping("/col/wmiMonitoringRemove.do")
    @ResponseBody
    public Map<String, Object> wmiMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Integer collectId = getParamInteger(req, "collect_id", null);

        // 서비스를 삭제한다.
        String status = removeCollect(collectId, true);

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        return model;
    }

    @RequestMapping("/col/fileCollectionInfo.do")
    @ResponseBody
    public Map<String, Object> fileCollectionInfo(HttpServletRequest req, HttpServletResponse resp) {

        getParamInteger(req, "group_id", null);
        getParamInteger(req, "device_id", null);
        Integer collectId = getParamInteger(req, "collect_id", null);

        // 이 함수에서 돌려줄 정보를 설정한다.
        Map<String, Object> model = new HashMap<String, Object>();

        // 수집 ID의 정보를 얻는다.
        FileCollectionMgmtVO vo = collectMgmtService.selectFileCollection(collectId);
        // A missing record gives status "f" with a not-exist message instead of an empty "file"
        // entry.
        if (vo != null) {
            model.put("file", vo);

            model.put("status", "s");
            model.put("app_rexp_filters", vo.getAppRexpFilters());
            model.put("app_rexp_case_insensitive", vo.getAppRexpCaseInsensitive());
        } else {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
        }

        return model;
    }

    /**
     * Registers a new file collection for a device. The order is license check, pattern check,
     * duplicate-name check, then insert. Any early failure returns before anything is written.
     */
    @RequestMapping("/col/fileCollectionRegister.do")
    @ResponseBody
    public Map<String, Object> fileCollectionRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // Outside the license grace period nothing is registered. FTS gets the FTP-specific
        // message and all other types get the file message. In both cases the first character of
        // the looked-up text is dropped.
        if(!LicenseManager.isWithinGracePeriod()) {
            String message = super.getMessages("lsc.title.file.require_pro_license", req.getLocale()).substring(1);
            if(getParamString(req, "file_type", "").equals("FTS")) {
                message = super.getMessages("lsc.title.ftp.require_pro_license", req.getLocale()).substring(1);
            }
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", message);
            return model;
        }

        String status = "s";


        // 디바이스 정보를 얻는다.
        Integer deviceId = getParamInteger(req, "device_id", null);

        String collectName = getParamBase64DecodedString(req, "collect_name", "");

        // 파일 수집의 종류를 얻는다.
        String fileType = getParamString(req, "file_type", "");
        // Defaults are target "0", day of month 1, time list "00:00" and mon_action 1. All other
        // numeric options default to 0 and strings to "".
        String targetPort = getParamString(req, "target_port", "0");
        String targetDir = getParamBase64DecodedString(req, "target_dir", "");
        String userId = getParamBase64DecodedString(req, "login_user", "");
        String password = getParamBase64DecodedString(req, "login_password", "");
        Integer compressType = getParamInteger(req, "file_compress_type", 0);
        Integer codeset = getParamInteger(req, "file_codeset", 0);


        String appRexp = "";

        Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);
        String fileNamePrefix = getParamBase64DecodedString(req, "file_name_prefix", "");
        Integer fileNameMiddle = getParamInteger(req, "file_name_middle", 0);
        String fileNameSuffix = getParamBase64DecodedString(req, "file_name_suffix", "");
        Integer dateDiff = getParamInteger(req, "date_diff", 0);
        Integer hourDiff = getParamInteger(req, "hour_diff", 0);
        String fileSaveNamePrefix = getParamBase64DecodedString(req, "file_save_name_prefix", "");
        Integer fileSaveNameMiddle = getParamInteger(req, "file_save_name_middle", 0);
        String fileSaveNameSuffix = getParamBase64DecodedString(req, "file_save_name_suffix", "");
        Integer fileIntervalType = getParamInteger(req, "file_interval_type", 0);
        Integer fileIntervalDow = getParamInteger(req, "file_interval_dayofweek", 0);
        Integer fileIntervalDom = getParamInteger(req, "file_interval_dayofmonth", 1);
        Integer fileSizeMax = getParamInteger(req, "file_size_max", 0);
        Integer fileSizeMaxType = getParamInteger(req, "file_size_max_type", 0);
        Integer fileSizeMin = getParamInteger(req, "file_size_min", 0);
        Integer fileSizeMinType = getParamInteger(req, "file_size_min_type", 0);
        String timeList = getParamString(req, "file_time_list", "00:00");
        Integer monAction = getParamInteger(req, "mon_action", 1);
        // 정규표현식 체크

        String tmpAppRexpFilters = getParamString(req, "appRexpFilters", "");
        // appRexpFilters arrives as one comma-separated parameter of Base64 entries. Base64 text
        // never contains a comma, so splitting on it keeps each entry whole. An empty parameter
        // skips both the join and the check, leaving appRexp as "".
        if(!StringUtils.isEmpty(tmpAppRexpFilters)) {
            String[] appRexpFilters = tmpAppRexpFilters.split(",");
            if (appRexpFilters != null) {
                for (int i = 0; i < appRexpFilters.length; i++) {
                    String f = appRexpFilters[i];
                    // This is the same "θ" join as the WMI update: entries decoding to "a", "b"
                    // and "c" give "aθbθc".
                    if (i == 0) {
                        appRexp += getBase64DecodedString(f, "");
                    } else {
                        appRexp += "θ";
                        appRexp += getBase64DecodedString(f, "");
                    }
                }
            } else {
                appRexpFilters = new String[]{};
            }
            for (int i = 0; i < appRexpFilters.length; i++) {
                if (!checkRegex(appRexpFilters[i])) {
                    Map<String, Object> model = new HashMap<String, Object>();
                    String[] args = {appRexpFilters[i]};
                    String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
                    model.put("message", message);
                    model.put("status", "f");
                    return model;
                }
            }
        }
        // 파일 수집명이 이미 존재하면 에러를 발생한다.
        if (collectMgmtService.isCollectDispNameExist(deviceId, fileType, collectName)) {
            // Names must be unique per device and file type. The check runs before the device is
            // read, so a duplicate is rejected without further lookups.
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));
            return model;
        }

        // 디바이스 정보를 얻는다.
        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

        // 입력된 정보를 적용한다.
        FileCollectionMgmtVO svcVo = new FileCollectionMgmtVO(dev.getMonitorInterval());
        // Device IP, ID, group and name all come from the device record, not from the request.
        svcVo.setCollectType(fileType);
        svcVo.setDeviceIp(dev.getDeviceIp());
        // 디바이스 그룹 아이디를 설정한다.
        svcVo.setDeviceId(dev.getDeviceId());
        svcVo.setGroupId(dev.getGroupId());
        svcVo.setDeviceName(dev.getDeviceName());
        svcVo.setTarget(targetPort);
        svcVo.setTargetDir(targetDir);
        svcVo.setUserId(userId);
        svcVo.setPassword(password);
        svcVo.setCompressType(compressType);
        svcVo.setCodeset(codeset);
        svcVo.setAppRexp(appRexp);
        svcVo.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
        svcVo.setFileNamePrefix(fileNamePrefix);
        svcVo.setFileNameMiddle(fileNameMiddle);
        svcVo.setFileNameSuffix(fileNameSuffix);
        svcVo.setDateDiff(dateDiff);
        svcVo.setHourDiff(hourDiff);
        svcVo.setFileSaveNamePrefix(fileSaveNamePrefix);
        svcVo.setFileSaveNameMiddle(fileSaveNameMiddle);
        svcVo.setFileSaveNameSuffix(fileSaveNameSuffix);
        svcVo.setFileIntervalType(fileIntervalType);
        svcVo.setFileIntervalDow(fileIntervalDow);
        svcVo.setFileIntervalDom(fileIntervalDom);
        svcVo.setFileSizeMax(fileSizeMax);
        svcVo.setFileSizeMaxType(fileSizeMaxType);
        svcVo.setFileSizeMin(fileSizeMin);
        svcVo.setFileSizeMinType(fileSizeMinType);
        svcVo.setTimeList(timeList);
        svcVo.setMonAction(monAction);

        // 파일 수집 종류에 따라 연결방법을 설정한다.
        if (fileType.equals("FPS") || fileType.equals("FPT") || fileType.equals("FTS")) {
            // FPS, FPT and FTS map to FTP, HTP and HTS to HTTP, and SCP to SCP. Any other file
            // type leaves the protocol unset.
            svcVo.setProtocol("FTP");
        } else if (fileType.equals("HTP") || fileType.equals("HTS")){
            svcVo.setProtocol("HTTP");
        } else if (fileType.equals("SCP")) {
            svcVo.setProtocol("SCP");
        }

        svcVo.setCollectName(collectName);

        // 모니터링 서비스 항목의 현재 등록 일자를 설정한다.
        svcVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

        String message = "";
        // A return of 0 means the insert succeeded. No collect ID is set in this method, so the
        // history update below gets whatever ID svcVo carries after the insert.
        if (collectMgmtService.insertFileCollection(svcVo) == 0) {
            // 성공적으로 서비스가 등록된 경우, 서비스 등록 히스토리 정보를 업데이트 한다.
            this.updateFileCollectionHistory(svcVo.getCollectId(), svcVo.getFileIntervalType(), svcVo.getFileIntervalDow(), svcVo.getFileIntervalDom(), timeList);

            // FTS 모니터링 타입의 등록인 경우 FTP 서버의 사용자 정보를 다시 읽는다.
            if (fileType.equals("FTS")) {
                try {
                    // Only FTS registrations reload the FTP server users. A reload failure is only
                    // logged and the response still reports success.
                    FtpServerManager.getInstance().reloadUsers();
                } catch (FtpException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
            // Only a successful insert starts a sync and reloads the cached collection list.
            SyncManager.startSync();
            DeviceCache.getInstance().loadCollectList();
        } else {
            message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
            status = "f";
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        model.put("message", message);
        return model;

    }

    /**
     * Replaces a file collection's settings. Unlike registration, there is no license or
     * duplicate-name check. Device fields and protocol are copied from the stored record, so a new
     * file_type does not change the protocol.
     */
    @RequestMapping("/col/fileCollectionUpdate.do")
    @ResponseBody
    public Map<String, Object> fileCollectionUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String status = "s";

        // 수집 ID를 얻는다.
        Integer collectId = getParamInteger(req, "collect_id", null);
        String collectName = getParamBase64DecodedString(req, "collect_name", "");

        // 파일 수집의 종류를 얻는다.
        String fileType = getParamString(req, "file_type", "");
        String targetPort = getParamString(req, "target_port", "0");
        String targetDir = getParamBase64DecodedString(req, "target_dir", "");
        String userId = getParamBase64DecodedString(req, "login_user", "");
        String password = getParamBase64DecodedString(req, "login_password", "");
        Integer compressType = getParamInteger(req, "file_compress_type", 0);
        Integer codeset = getParamInteger(req, "file_codeset", 0);
        String appRexp = "";
        Integer appRexpCaseInsensitive = getParamInteger(req, "appRexpCaseInsensitive", 0);
        String fileNamePrefix = getParamBase64DecodedString(req, "file_name_prefix", "");
        Integer fileNameMiddle = getParamInteger(req, "file_name_middle", 0);
        String fileNameSuffix = getParamBase64DecodedString(req, "file_name_suffix", "");
        Integer dateDiff = getParamInteger(req, "date_diff", 0);
        Integer hourDiff = getParamInteger(req, "hour_diff", 0);
        String fileSaveNamePrefix = getParamBase64DecodedString(req, "file_save_name_prefix", "");
        Integer fileSaveNameMiddle = getParamInteger(req, "file_save_name_middle", 0);
        String fileSaveNameSuffix = getParamBase64DecodedString(req, "file_save_name_suffix", "");
        Integer fileIntervalType = getParamInteger(req, "file_interval_type", 0);
        Integer fileIntervalDow = getParamInteger(req, "file_interval_dayofweek", 0);
        Integer fileIntervalDom = getParamInteger(req, "file_interval_dayofmonth", 1);
        Integer fileSizeMax = getParamInteger(req, "file_size_max", 0);
        Integer fileSizeMaxType = getParamInteger(req, "file_size_max_type", 0);
        Integer fileSizeMin = getParamInteger(req, "file_size_min", 0);
        Integer fileSizeMinType = getParamInteger(req, "file_size_min_type", 0);
        String timeList = getParamString(req, "file_time_list", "00:00");
        Integer monAction = getParamInteger(req, "mon_action", 1);
        String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");


        String tmpAppRexpFilters = getParamString(req, "appRexpFilters", "");
        // This uses the same comma split and "θ" join as registration, and the same early return
        // on the first invalid entry.
        if(!StringUtils.isEmpty(tmpAppRexpFilters)) {
            String[] appRexpFilters = tmpAppRexpFilters.split(",");
            if (appRexpFilters != null) {
                for (int i = 0; i < appRexpFilters.length; i++) {
                    String f = appRexpFilters[i];
                    if (i == 0) {
                        appRexp += getBase64DecodedString(f, "");
                    } else {
                        appRexp += "θ";
                        appRexp += getBase64DecodedString(f, "");
                    }
                }
            } else {
                appRexpFilters = new String[]{};
            }
            for (int i = 0; i < appRexpFilters.length; i++) {
                if (!checkRegex(appRexpFilters[i])) {
                    Map<String, Object> model = new HashMap<String, Object>();
                    String[] args = {appRexpFilters[i]};
                    String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.syslog.filter.syntax.error", args);
                    model.put("message", message);
                    model.put("status", "f");
                    return model;
                }
            }
        }

        // voNew is built from scratch. Each field not copied from voPrev takes the request value
        // or its default, so an omitted parameter resets that setting.
        FileCollectionMgmtVO voPrev = collectMgmtService.selectFileCollection(collectId);
        FileCollectionMgmtVO voNew = new FileCollectionMgmtVO(null);
        voNew.setCollectId(collectId);
        voNew.setCollectName(collectName);
        voNew.setCollectType(fileType);
        voNew.setDeviceId(voPrev.getDeviceId());
        voNew.setDeviceIp(voPrev.getDeviceIp());
        voNew.setDeviceName(voPrev.getDeviceName());
        voNew.setProtocol(voPrev.getProtocol());
        voNew.setMonitorInterval(voPrev.getMonitorInterval());
        voNew.setTarget(targetPort);
        voNew.setTargetDir(targetDir);
        voNew.setUserId(userId);
        voNew.setPassword(password);
        voNew.setCompressType(compressType);
        voNew.setCodeset(codeset);
        voNew.setAppRexp(appRexp);
        voNew.setAppRexpCaseInsensitive(appRexpCaseInsensitive);
        voNew.setFileNamePrefix(fileNamePrefix);
        voNew.setFileNameMiddle(fileNameMiddle);
        voNew.setFileNameSuffix(fileNameSuffix);
        voNew.setDateDiff(dateDiff);
        voNew.setHourDiff(hourDiff);
        voNew.setFileSaveNamePrefix(fileSaveNamePrefix);
        voNew.setFileSaveNameMiddle(fileSaveNameMiddle);
        voNew.setFileSaveNameSuffix(fileSaveNameSuffix);
        voNew.setFileIntervalType(fileIntervalType);
        voNew.setFileIntervalDow(fileIntervalDow);
        voNew.setFileIntervalDom(fileIntervalDom);
        voNew.setFileSizeMax(fileSizeMax);
        voNew.setFileSizeMaxType(fileSizeMaxType);
        voNew.setFileSizeMin(fileSizeMin);
        voNew.setFileSizeMinType(fileSizeMinType);
        voNew.setTimeList(timeList);
        voNew.setMonAction(monAction);
        voNew.setModDate(modDate);
        String message = "";
        if (status.equals("s")) {
            // A return of 0 means success. The history is then rewritten with the new schedule.
            // The FTP reload keys on the new file_type, so an update that moves a collection away
            // from FTS does not reload.
            if (collectMgmtService.updateFileCollection(voNew) == 0) {
                // 성공적으로 서비스가 수정된 경우, 서비스 등록 히스토리 정보를 업데이트 한다.
                this.updateFileCollectionHistory(voNew.getCollectId(), voNew.getFileIntervalType(), voNew.getFileIntervalDow(), voNew.getFileIntervalDom(), timeList);

                // FTS 모니터링 타입인 경우 FTP 서버의 사용자 정보를 다시 읽는다.
                if (fileType.equals("FTS")) {

                    try {
                        // A reload failure is only logged and the update still reports success.
                        FtpServerManager.getInstance().reloadUsers();
                    } catch (FtpException e) {
                        logger.error(e.getMessage(), e);
                    }

                }

                status = "s";
                SyncManager.startSync();
            } else {
                message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
                status = "f";
            }
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        model.put("message", message);
        return model;

    }

    /**
     * Deletes a file collection, then reloads the FTP server users if it was an FTS one.
     */
    @RequestMapping("/col/fileCollectionRemove.do")
    @ResponseBody
    public Map<String, Object> fileCollectionRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // 삭제할 수집 ID를 얻는다.
        Integer collectId = getParamInteger(req, "collect_id", null);

        // 수집 종류를 얻는다.
        FileCollectionMgmtVO vo = collectMgmtService.selectFileCollection(collectId);
        // The type is read before removeCollect runs, because the reload decision below depends on
        // the record as it was before removal.
        String collectType = vo.getCollectType();

        // 수집 서비스를 삭제한다.
        String status = removeCollect(collectId, true);

        // FTS 모니터링 타입을 삭제했을때 FTP 서버의 사용자 정보를 다시 읽는다.
        if (status.equals("s") && collectType.equals("FTS")) {
            // The reload runs only after a successful removal. A reload failure is logged and
            // status "s" is still returned.
            try {
                FtpServerManager.getInstance().reloadUsers();
            } catch (FtpException e) {
                logger.error(e.getMessage(), e);
            }
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", status);
        return model;
    }

	@RequestMapping(value="/col/watchMethodList.do")
	public @ResponseBody Map<String, Object> watchMethodList(HttpServletRequest req, HttpServletResponse resp) {
		Integer groupId = null;
		Integer deviceId = null;

		// node_key is split on ':' and its last segment is the id. Any key containing "dev" names
		// a device, any other a group. A non-numeric id becomes 0.
		String nodeKey = req.getParameter("node_key");	
		if(nodeKey != null && !nodeKey.isEmpty()) {
			String[] keys = nodeKey.split(":");
			if(nodeKey.contains("dev")){
				deviceId = NumberUtils.toInt(keys[keys.length - 1]);	
			} else {
				groupId = NumberUtils.toInt(keys[keys.length - 1]);
			}
		}

		List<String> tmpList = collectMgmtService.selectDistinctCollectTypeList(groupId, deviceId);
		// FTPS / FTPT 모두 FTPT(=FTP콜렉션)으로 표시되도록 처리
		LinkedHashSet<String> tmpSet = Sets.newLinkedHashSet();
		// The linked set drops repeats and keeps the order in which each type first appeared.
		for(String collectType : tmpList) {
			if(collectType.equalsIgnoreCase("FPT") || collectType.equalsIgnoreCase("FPS")){
				tmpSet.add("FPT");
			} else {
				tmpSet.add(collectType);
			}
		}
		
		List<Map<String, String>> collectTypeList = Lists.newArrayList();
		for(String collectType : tmpSet) {
			Map<String, String> item = Maps.newHashMap();
			item.put("collect_type", collectType);
			item.put("collect_type_name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
			collectTypeList.add(item);	
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("collectTypeList", collectTypeList);
		model.put("status", "s");

		return model;
	}



	/**
	 * Returns true only when the moved id is the first entry. The caller guarantees at least two
	 * entries.
	 */
	private boolean isUpperDragged(String movedId, String[] idList) {
		if(movedId.equals(idList[0])) {
			return true;
		} else {
			return false;
		}
	}
	
	@RequestMapping("/col/changeOrderNo.do")
	public @ResponseBody Map<String, Object> changeOrderNo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			String movedId = getParamString(req, "moved_id", "");
			String ids = getParamString(req, "ids", "");
			if(StringUtils.isEmpty(ids)) {
				model.put("status", "f");
				return model;
			}
			String[] idList = ids.split(",");
			// Fewer than two ids leave nothing to shift, so the request fails before any update.
			if(idList.length < 2) {
				model.put("status", "f");
				return model;
			}

			
			// An empty or non-numeric moved_id throws here, and the catch below answers "f".
			Integer movedColId = Integer.valueOf(movedId);
			Map<String, String> movedCol = collectMgmtService.selectCollect(null, null, movedColId);
			// Captured before any update, because the first loop iteration below overwrites the
			// moved row's order_no when it is idList[0].
			String movedOrderNo = String.valueOf(movedCol.get("order_no"));
			String movedDeviceId = String.valueOf(movedCol.get("device_id"));
			
			// 위에서 아래로 드래깅
			if(isUpperDragged(movedId, idList)) {
				for(int i = 0 ; i < idList.length - 1 ; i++) {
					Integer curColId = Integer.valueOf(idList[i]);
					Integer nextColId = Integer.valueOf(idList[i+1]);
					// The next row is read before the next iteration overwrites it, so every value
					// read is still the old one. Swapping read and update order would copy one
					// value down the whole list.
					Map<String, String> nextCol = collectMgmtService.selectCollect(null, null, nextColId);
					String nextOrderNo = String.valueOf(nextCol.get("order_no"));
	
					collectMgmtService.updateOrderNo(curColId + "", nextOrderNo);
				}
				Integer endColId = Integer.valueOf(idList[idList.length-1]);
				collectMgmtService.updateOrderNo(endColId + "", movedOrderNo);
	
			// 아래 에서 위로 드래깅
			} else {
				// Walks backwards so each previous row is read before it is overwritten. For ids
				// 5,6,7 with orders 1,2,3 and 7 moved, the result is 7→2, 6→1, 5→3.
				for(int i =  idList.length - 1 ; i >= 1 ; i--) {
					Integer curColId = Integer.valueOf(idList[i]);
					Integer prevColId = Integer.valueOf(idList[i-1]);
					
					Map<String, String> prevCol = collectMgmtService.selectCollect(null, null, prevColId);
					String prevOrderNo = String.valueOf(prevCol.get("order_no"));
					
					collectMgmtService.updateOrderNo(curColId + "", prevOrderNo);
				}
				Integer startColId = Integer.valueOf(idList[0]);
				collectMgmtService.updateOrderNo(startColId + "", movedOrderNo);
			}
			
			List<Map<String, String>> colList = collectMgmtService.selectCollectList(null, Integer.valueOf(movedDeviceId), "");
			colList = checkAndResetCollectOrderNo(colList);
				
			
			model.put("status", "s");

			// 감지 순서 변경 후 동기화
			SyncManager.startSync();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
		}
		return model;
	}

	/**
	 * device_id 별 order_no 의 중복을 체크하고, 중복이 있으면 해당 장비의 순서를 다시 매긴다.
	 */
	private List<Map<String,String>> checkAndResetCollectOrderNo(List<Map<String,String>> colList) {
		// 감지 중복 상태 체크
		Set<String> deviceIdSet = Sets.newHashSet();
		Set<String> colOrderSet = Sets.newHashSet();
		for(Map<String, String> col : colList) {
			String device_id = String.valueOf(col.get("device_id"));
			String del = String.valueOf(col.get("del"));
			String order_no = String.valueOf(col.get("order_no"));
			
			// Deleted rows are skipped when looking for duplicates, but the renumbering loop below
			// still counts them.
			if(del.equalsIgnoreCase("1")) continue;
			// The key is device_id:order_no, so equal order numbers on different devices are not
			// duplicates.
			String orderKey = new StringBuilder(device_id).append(":").append(order_no).toString();
			if(!colOrderSet.contains(orderKey)) {
				colOrderSet.add(orderKey);
			} else {
				deviceIdSet.add(device_id);
			}
		}
		
		if(deviceIdSet.size() > 0) {
			logger.warn("duplicated orderno exist. reset orderno forcely");
			for(String thisDeviceId : deviceIdSet) {
				// Renumbers every row of the affected device from 1 in list order, so list order
				// decides the new sequence. For orders 1,2,2 the result is 1,2,3.
				int newOrderNo = 0;
				for(Map<String, String> col : colList) {
					String curDeviceId = String.valueOf(col.get("device_id"));
					if(!thisDeviceId.equalsIgnoreCase(curDeviceId)) continue;
					newOrderNo++;
					String colId = String.valueOf(col.get("collect_id"));
					// Mutates the given maps in place, so the returned list is the same list, now
					// updated.
					col.put("order_no", new StringBuilder(String.valueOf(newOrderNo)) + "");
					collectMgmtService.updateOrderNo(colId, Integer.valueOf(newOrderNo));
				}
			}
			// Sync runs only when numbers were rewritten. A list without duplicates is returned
			// untouched.
			SyncManager.startSync();
			return colList;
		} else {
			return colList;
		}
	}
	
	@RequestMapping(value="/col/watchList.html")
	public String watchListHtml(HttpServletRequest req, HttpServletResponse resp, Model model) {
		Integer groupId = null;
		Integer deviceId = null;
		Integer showDragIcon = 0;
		
		
		String nodeKey = req.getParameter("node_key");
		if(nodeKey != null && !nodeKey.isEmpty()) {
			String[] keys = nodeKey.split(":");
			if(nodeKey.contains("dev")){
				// The drag icon is shown only for a device node, because order numbers are kept
				// per device.
				deviceId = NumberUtils.toInt(keys[keys.length - 1]);
				showDragIcon = 1;
			} else {
				groupId = NumberUtils.toInt(keys[keys.length - 1]);
			}
		}
		

		String isNssLicFree = "N";
		// Marked "Y" when the service is unavailable or authentication returns null.
		if(!LicenseManager.isServiceAvailable()) {
			isNssLicFree = "Y";
		} else if(AuthManager.getInstance().authenticate() == null){ 
			isNssLicFree = "Y";
		}

		String isLscLicFree = "N";
		// Marked "Y" once the grace period is over.
		if(!LicenseManager.isWithinGracePeriod()){
			isLscLicFree = "Y"; 
		}

		model.addAttribute("showDragIcon",  showDragIcon);
		model.addAttribute("watchList", getWatchList(req, groupId, deviceId));
		model.addAttribute("isNssLicFree", isNssLicFree);
		model.addAttribute("isLscLicFree", isLscLicFree);

		return "col/watchList";
	}
	
	
	
	protected List<Map<String, String>> getWatchList(HttpServletRequest req, Integer groupId, Integer deviceId) {
		List<Map<String, String>> collectList = null;

		try {
			Map<Integer, MonitoringParamMgmtVO> monParamMap = collectMgmtService.selectCollectMonitoringParamByDeviceId(deviceId);
			Map<Integer, List<AlertConditionMgmtVO>> alertCondMap = collectMgmtService.selectAlertConditionListByDeviceId(deviceId);
		
			collectList = collectMgmtService.selectCollectListByOrderNo(groupId, deviceId);
			for(Map<String, String> c : collectList) {
				String  deviceIdStr  = String.valueOf(c.get("device_id"));
				String  collectType  = String.valueOf(c.get("collect_type"));
				String  collectId    = String.valueOf(c.get("collect_id"));
				String  collectName  = String.valueOf(c.get("collect_name"));
				String  moduleName   = String.valueOf(c.get("module_name"));
				String  deviceCodeName = String.valueOf(c.get("device_code_name"));
				String  sysObjectId  = String.valueOf(c.get("sys_object_id"));
				String  moduleVersion = String.valueOf(c.get("module_version"));
				String  target = String.valueOf(c.get("target"));
				
				// With a set module version, the target comes from the monitoring parameters and
				// the row's own target is ignored.
				if(!ModuleVersionCheck.isUnsetVersion(moduleVersion)){
					MonitoringParamMgmtVO monParam = monParamMap.get(Integer.valueOf(collectId));
					target = ModuleTargetUtil.getTarget(monParam);
				}

				String alertDisp = "";
				if(alertCondMap.containsKey(Integer.valueOf(collectId))) {
					List<AlertConditionMgmtVO> alerts = alertCondMap.get(Integer.valueOf(collectId));
					for(AlertConditionMgmtVO v : alerts) {
						// Conditions are joined with a raw HTML break, so the condition value is
						// HTML-escaped below before it is appended.
						if(!alertDisp.isEmpty()) alertDisp += "<br/>";
						
						String val = v.getCondValue();
						// Both a null value and the literal text "null" are treated as no
						// condition, and such entries add nothing.
						if(val != null && !val.equals("null")){
							val = StringEscapeUtils.escapeHtml4(val);
							if(v.getAlertType().equals("1")) {
								// For if_sts the caution text uses the interface-down reason in
								// place of the value and operator.
								if(collectName.equalsIgnoreCase("if_sts")) { // 네트워크 인터페이스 감지에 대해서는 알람 타이틀 수정
									alertDisp += super.getMessages("lsc.col.caution.detect", req.getLocale()) 
											+ super.getMessages("lsc.monitor.status.decision.reason.if.down", req.getLocale());									
								} else {
									alertDisp += super.getMessages("lsc.col.caution.detect", req.getLocale()) 
											+ " " + val + " " + getOperationLabel(req, v.getOperator());
								}
							}
							if(v.getAlertType().equals("2")) {
								alertDisp += super.getMessages("lsc.col.warning.detect", req.getLocale()) 
										+ " " + val + " " + getOperationLabel(req, v.getOperator());
							}
							// Operators "4" and "5" add a same or different limit label after
							// whatever type text was added.
							if(v.getOperator().equals("4")) {
								alertDisp += super.getMessages("lsc.title.limit_same", req.getLocale());
							} else if(v.getOperator().equals("5")){
								alertDisp += super.getMessages("lsc.title.limit_diff", req.getLocale());
							}
						}
					}
				}
				
				c.put("collect_type_name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
				c.put("collect_type_name_watch", CollectTypeConstants.getCollectTypeNameForWatchList(collectType, req.getLocale()));

				// URL and VMM names are built from module_name and mon_item_param, not from the
				// collect name.
				if(collectType.equals("URL") || collectType.equals("VMM")){

					c.put("collect_name", CollectDisplayUtil.getUrlDisplayName(c.get("module_name"), c.get("mon_item_param"), req.getLocale()));
				}else{
					c.put("collect_name", CollectDisplayUtil.buildCollectTitle(sysObjectId, collectType, deviceIdStr, collectName, moduleName, target, req.getLocale(), moduleVersion));
				}

				c.put("alert_disp", alertDisp);
				
				if(collectType.equals(CollectTypeConstants.getCollectTypeName("SYS", req.getLocale()))){
					if(StringUtils.isEmpty(collectName)) collectName = deviceCodeName;
					c.put("collect_name", collectName);

				}
				
				c.putAll(getIconClass(req, collectType));
			}
			// Order numbers are per device, so the duplicate check runs only for a device node,
			// the same case that shows the drag icon.
			if(deviceId != null) collectList = checkAndResetCollectOrderNo(collectList);

			
			// On an exception the result is null if the query failed, or a partly annotated list
			// if a row failed.
			return collectList;
		}catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return collectList;
	}
	@RequestMapping(value="/col/removeWatchList.do")
	public @ResponseBody Map<String, Object> removeWatchList(HttpServletRequest req, HttpServletResponse resp) {
		String[] collectIds = req.getParameterValues("collect_list[]");
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			boolean flush = false;
			// A missing collect_list[] parameter makes this loop throw, and the request answers
			// "f".
			for(String collectIdStr : collectIds) {
				Integer collectId = NumberUtils.toInt(collectIdStr);
				
				// Each removal runs with flush false, and a single sync follows after the whole
				// loop.
				Map<String, String> colObj = collectMgmtService.selectCollect(null, null, collectId);
				if(colObj == null) {
					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
				} else {
					String collectType = colObj.get("collect_type");
					if(collectType.equals("SYS")) {
						// These branches replace the model map, so the response shows the result
						// of the last id processed.
						model = syslogApplicationRemove(collectId, req.getLocale(), flush);
					} else if(collectType.equals("SNT")) {
						model = snmpTrapMonitoringRemove(collectId, req.getLocale(), flush);
					} else if(collectType.equals("FTS")) {
						model = ftpCollectionRemove(collectId, req.getLocale(), flush);
					} else if(collectType.equals("SNP")) {
						model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("PNG")) {
						model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("PMT")) {
						model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("URL")) {
						model.put("status", urlMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("MTR") || collectType.equals("MTC")) {
						model.put("status", metricsMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("PLG")){
						model.put("status", pluginCollectionRemove(collectId, flush));
					} else if(collectType.equals("MQT")){
						model.put("status", mqttMonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("OFA")) {
						model.put("status", office365MonitoringRemove(collectId, req.getLocale(), flush));
					} else if(collectType.equals("BOX")) {
						model.put("status", boxMonitoringRemove(collectId, flush));
					} else if(collectType.equals("GWA")) {
						model.put("status", gwaMonitoringRemove(collectId, flush));
					} else if(collectType.equals("ARB")) {
						model.put("status", arubaMonitoringRemove(collectId, flush));
					} else if(collectType.equals("TAC")) {
						model.put("status", tacMonitoringRemove(collectId, flush));
					} else if(collectType.equals("CTO")) {
						model.put("status", ctoMonitoringRemove(collectId, flush));
					} else {
						model.put("status", removeCollect(collectId, flush));
					}
				}
			}
			SyncManager.startSync();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", e.getMessage());
		}
		return model;
	}
	
	@RequestMapping(value="/col/removeWatch.do")
	public @ResponseBody Map<String, Object> removeWatch(HttpServletRequest req, HttpServletResponse resp) {

		Integer deviceId = getParamInteger(req, "device_id", null);
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			// device_id further limits the lookup, so a collect_id under another device is
			// reported as not existing.
			Map<String, String> colObj = collectMgmtService.selectCollect(null, deviceId, collectId);
		
			if(colObj == null) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
			} else {
				String collectType = colObj.get("collect_type");
				if(collectType.equals("SYS")) {
					// flush is true here, so no separate sync call follows the single removal.
					model = syslogApplicationRemove(collectId, req.getLocale(), true);
				} else if(collectType.equals("SNT")) {
					model = snmpTrapMonitoringRemove(collectId, req.getLocale(), true);
				} else if(collectType.equals("FTS")) {
					model = ftpCollectionRemove(collectId, req.getLocale(), true);
				} else if(collectType.equals("SNP")) {
					model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("PNG")) {
					model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("PMT")) {
					model.put("status", watchItemMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("URL")) {
					model.put("status", urlMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("MTR") || collectType.equals("MTC")) {
					model.put("status", metricsMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("PLG")){
					model.put("status", pluginCollectionRemove(collectId, true));
				} else if(collectType.equals("MQT")){
					model.put("status", mqttMonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("OFA")) {
					model.put("status", office365MonitoringRemove(collectId, req.getLocale(), true));
				} else if(collectType.equals("BOX")) {
					model.put("status", boxMonitoringRemove(collectId, true));
				} else if(collectType.equals("GWA")) {
					model.put("status", gwaMonitoringRemove(collectId, true));
				} else if(collectType.equals("ARB")) {
					model.put("status", arubaMonitoringRemove(collectId, true));
				} else if(collectType.equals("TAC")) {
					model.put("status", tacMonitoringRemove(collectId, true));
				} else if(collectType.equals("CTO")) {
					model.put("status", ctoMonitoringRemove(collectId, true));
				} else {
					model.put("status", removeCollect(collectId, true));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", e.getMessage());
		}
		return model;
	}

	private Map<String, Object> ftpCollectionRemove(Integer collectId, Locale locale, boolean flush) throws IOException{
		String status = removeCollect(collectId, flush);
		
		try{
			// Reloads FTP users after the collect row is removed. A reload failure is only logged,
			// and the removal status is still returned.
			FtpServerManager.getInstance().reloadUsers();
		}catch(FtpException e){
			logger.error(e.getMessage(), e);
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		return model;
	}

	@RequestMapping(value="/col/selectCollectTypeName.do")
	public @ResponseBody Map<String, Object> selectCollectTypeName(HttpServletRequest req, HttpServletResponse resp) {
		// A missing collect_type is looked up as an empty string.
		String collectType = getParamString(req, "collect_type", "");
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
		return model;
	}
	
	@RequestMapping("/col/selectPingResult.do")
	public @ResponseBody Map<String, Object> selectPingResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = getParamString(req, "device_ip", "");
		int timeout = 10;
		try {
			timeout = getParamInteger(req, "timeout", 10);
		} catch (NumberFormatException numberFormatException) {
			timeout = 10;
		}
		if (timeout <= 0) {
			timeout = 10;
		} else if (timeout > 9999) {
			timeout = 9999;
		}
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();

        StringBuilder sb = new StringBuilder();

        int osFamilyCode = PlatformUtil.getOsFamilyCode();
        IcmpPingResponse response = null;

        try{
            // 1: Windows family
            if (osFamilyCode == 1) {
            	if(AssistService.getInstance().isComponentEnabled(AssistService.Component.PING)) {
            		
					int pingCount = 1;

            		PingExecutor pingUtils = new PingExecutor();
					response = pingUtils.pingViaAssist(0, deviceIp, timeout, pingCount);
            		
            	}else if(WmiSettings.enabled) {
					int pingCount = 1;
            		
            		PingExecutor pingUtils = new PingExecutor();
					response = pingUtils.pingViaPinger(deviceIp, timeout, pingCount);
            		
            	} else {
           			IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();
    	            request.setHost(deviceIp);
    				request.setTimeout(timeout * 1000L);
    
    				NativeBridge nativeBridge = NativeBridgePool.getInstance().borrowBridge();
    				if (nativeBridge == null) {
    					logger.warn("Native bridge is null. try one more time!");
    					Thread.sleep(3000L);
    					nativeBridge = NativeBridgePool.getInstance().borrowBridge();
    				}
    				response = nativeBridge.executePingRequest(request);
    				NativeBridgePool.getInstance().returnBridge(nativeBridge);
            	}
            } else {

        		PingExecutor pingUtils = new PingExecutor();
				response = pingUtils.pingOnce(deviceIp, timeout);
            }

			sb.append("> " + IcmpPingUtil.formatResponse(response));
			sb.append(lineSep);
	        result.put("result", response.getSuccessFlag());
            result.put("message", sb.toString());
            result.put("duration", response.getDuration());
            model.put("pingResult", result);
        }catch (Exception e){

    		String error = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ping.trace.test.fail.msg", req.getLocale());
        	error += StringUtil.getNewLine();
        	error += " Error=" + e.getMessage();
            result.put("result", false);
            result.put("message", error);
            result.put("duration", "");
            model.put("pingResult", result);
        	logger.error(e.getMessage(), e);
        }

        return model;
	}
	
	@RequestMapping("/col/getTraceResult.do")
	public @ResponseBody Map<String, Object> getTraceResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = getParamString(req, "device_ip", "");
		int timeoutSec = 10;
		try {
			timeoutSec = getParamInteger(req, "timeout", 10);
		} catch (NumberFormatException numberFormatException) {
			timeoutSec = 10;
		}
		if (timeoutSec <= 0) {
			timeoutSec = 10;
		} else if (timeoutSec > 9999) {
			timeoutSec = 9999;
		}
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();

        int maxHop = 24;
        try {

    		String traceLog = "";
    		if(AssistService.getInstance().isComponentEnabled(AssistService.Component.TRACE)) {

        		TraceAssistClient traceUtil = new TraceAssistClient();
        		traceLog = traceUtil.requestTraceFromAssist(deviceIp, timeoutSec, maxHop);
    			
        	} else {
        		TraceRouteRunner tracer = new TraceRouteRunner();
        		traceLog = tracer.traceRoute(deviceIp, maxHop, timeoutSec);
        	}
    		
    		result.put("result", true);
            result.put("message", traceLog);
            model.put("traceResult", result);
        }catch (Exception e){

    		String error = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ping.trace.test.fail.msg", req.getLocale());
        	error += StringUtil.getNewLine();
        	error += " Error=" + e.getMessage();
            result.put("result", false);
            result.put("message", error);
            model.put("traceResult", result);

        	logger.error(e.getMessage(), e);
        }

        return model;
	}
	
	@RequestMapping("/col/selectServiceResult.do")
	public @ResponseBody Map<String, Object> selectServiceResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = getParamString(req, "device_ip", "");
		String collectType = getParamString(req, "collect_type", "");
		Integer port = getParamInteger(req, "port", 0);

        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();

		String collectTypeName = CollectTypeConstants.getCollectTypeName(collectType, req.getLocale());
		
		logger.info("[TEST] : " + deviceIp + "(" + port + "), start.");
        Socket socket = null;
        try{
        	int timeout = 5000;
            socket = new Socket();
            socket.connect(new InetSocketAddress(deviceIp, port), timeout);
            socket.close();
        	logger.info("[TEST] : " + deviceIp + "(" + port + "), end.");
			String message = "> Connection to " + deviceIp + " " + port + " port [" + collectTypeName + "] succeeded!";
        	message += lineSep;
        	message += "> Port Open Check End Host=[" + deviceIp + "] Port=" + port + "[" + collectTypeName + "] ==> OK";
            result.put("result", true);
            result.put("message", message);
        }catch (IOException e){

        	logger.info("[TEST] : " + deviceIp + "(" + port + "), error : " + e.getMessage());
            result.put("result", false);
			String message = "> Connection to " + deviceIp + " " + port + " port [" + collectTypeName + "] failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage();
        	message += lineSep;
        	message += "> Port Open Check End Host=[" + deviceIp + "] Port=" + port + "[" + collectTypeName + "] ==> NG";
            result.put("message", message);

        }finally{
        	if(socket != null){
            	try{
                    socket.close();
            	}catch(IOException e){
                	logger.error(e.getMessage(), e);
            	}
        	}
        }
        model.put("svcResult", result);
        return model;
	}
	
	@RequestMapping("/col/selectCloudWatchDimensionData.do")
	public @ResponseBody Map<String, Object> selectCloudWatchDimensionData(HttpServletRequest req, HttpServletResponse resp) {

		String namespace = getParamString(req, "namespace", "");
		String metricname = getParamString(req, "metricname", "");
		String profile = getParamString(req, "profile", "");
		String proxySetting = getParamString(req, "proxySetting", "");
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[dimension] : metricname=" + metricname + ", metricname=" + metricname + ", profile=" + profile + ", start.");
        
        try{

        	AwsCloudWatchClient process = new AwsCloudWatchClient();
			List<Map<String, Object>> data = process.listMetrics(namespace, metricname, profile, proxySetting);
			
            result.put("dimensions", data);
            result.put("result", true);
    	
        }catch (Exception e){
        	
        	logger.error("[dimension] : metricname=" + metricname + ", metricname=" + metricname + ", profile=" + profile + ", error : " + e.getMessage());
            result.put("result", false);
			String message = "> Retrieve data from metricname[" + metricname + "] failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage();
            result.put("message", message);

        }
        model.put("data", result);
        return model;
	}
	
	@RequestMapping("/col/selectCloudWatchResult.do")
	public @ResponseBody Map<String, Object> selectCloudWatchResult(HttpServletRequest req, HttpServletResponse resp) {

		String namespace = getParamString(req, "namespace", "");
		String metricname = getParamString(req, "metricname", "");
		String dimensions = getParamString(req, "dimensions", "");
		String profile = getParamString(req, "profile", "");
		String statistics = getParamString(req, "statistics", "");
		String proxySetting = getParamString(req, "proxySetting", "");
		String period = "300";
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[TEST] : namespace=" + namespace + ", profile=" + profile + " aws cloudWatch start.");
        
        try{
        	
			String datePattern = "yyyy-MM-dd'T'HH:mm:ss+09:00";
			
			Date endTime = new Date();
			Date startTime = DateUtil.getSecondAgoDate(endTime, 300);
			
			String startDateTime = DateUtil.formatTimeZoneDate(startTime, datePattern, ZoneId.systemDefault().getId());
			String endDateTime = DateUtil.formatTimeZoneDate(endTime, datePattern, ZoneId.systemDefault().getId());
        	
        	AwsCloudWatchClient watchProcessor = new AwsCloudWatchClient();
			CaseInsensitiveMap watchResponse = watchProcessor.getMetricStatistics(namespace, metricname, profile, dimensions, statistics, startDateTime, endDateTime, period, proxySetting);
			
			String message = "> aws cloudwatch succeeded!";
        	message += lineSep;
        	message += "> get-metric-statistics ==> OK";
        	message += lineSep;
        	message += watchResponse;

            result.put("result", true);
            result.put("message", message);
    	
        }catch (Exception e){

        	logger.error("[TEST] : namespace=" + namespace + ", profile=" + profile + " get-metric-statistics, error : " + e.getMessage());
            result.put("result", false);
			String message = "> aws cloudwatch failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage();
            result.put("message", message);
        }
        model.put("svcResult", result);
        return model;
	}
	
	protected UrlMetricsParameter getOffice365Parameter(HttpServletRequest req, HttpServletResponse resp, MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		
		String param1 = getParamBase64DecodedString(req, "param1", "");
		String param3 = getParamBase64DecodedString(req, "param3", "");
		String param4 = getParamBase64DecodedString(req, "param4", "");
		String param5 = getParamBase64DecodedString(req, "param5", "");
		String param6 = getParamBase64DecodedString(req, "param6", "");
		String param7 = getParamBase64DecodedString(req, "param7", "");
		String param8 = getParamBase64DecodedString(req, "param8", "");
		
		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "OFA"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));

		UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);
		return metricsMonParam;
	}
	
	@RequestMapping("/col/enableOffice365Subscription.do")
	public @ResponseBody Map<String, Object> enableOffice365Contents(HttpServletRequest req, HttpServletResponse resp) {
		
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[TEST] : enableOffice365Subscription, start.");
        
        try{
        	
        	int timeout = 10 * 1000;
        	
    		CollectionConfiguration col = new HttpConfiguration();
    		col.setCollectType("OFA");
    		MonitorConfiguration monitorConfig = new MonitorConfiguration();
    		monitorConfig.setPollingConfiguration(col);
    		
    		UrlMetricsParameter metricsMonParam = getOffice365Parameter(req, resp, monitorConfig);
    		String tenantGuid = (String) metricsMonParam.getOauthInfo().get("tenant_guid");
    		
    		AccessTokenProvider clientCredentials = new AccessTokenProvider();
    		URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
    		CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, timeout, timeout);
    		
    		String accessToken = clientCredentials.getAccessToken(httpClient, -1, metricsMonParam);
    		
    		String[] office365ContentTypes = metricsMonParam.getContentTypes();
    		enableContentsSubscription(monitorConfig, tenantGuid, office365ContentTypes, accessToken, httpClient, timeout, timeout);
    		
        	result.put("result", true);
    	
        }catch (Exception e1){
        	
        	logger.error("[TEST] : enableOffice365Subscription, error : " + e1.getMessage());
            result.put("result", false);
            String message = getMessages("lsc.title.monitor.office365.enable.subscription.failed", req.getLocale()) + " - " + e1.getMessage();
            result.put("message", message);
        }
        model.put("svcResult", result);
        return model;
	}
	
	protected JSONArray getResponseOrException(String responseDataStr) throws Exception {
		
		JSONArray content = null;
		
		JSONParser parser = new JSONParser();
        Object resObj = parser.parse(responseDataStr);        
        
        if (resObj instanceof JSONArray) {
        	content = (JSONArray) resObj;
        } else if (resObj instanceof JSONObject) {
        	JSONObject jsonObj = (JSONObject) resObj;
    		JSONObject error = (JSONObject) jsonObj.get("error");
    		String code = (String) error.get("code");
    		String message = (String) error.get("message");
    		logger.error("code=" + code + ", message=" +  message);
    		throw new Exception(message);
        } else {
        	throw new Exception(responseDataStr);
        }
        
        return content;
	}
	
	protected void enableContentsSubscription(MonitorConfiguration monitorConfig, String tenantGuid, String[] office365ContentTypes, String accessToken, CloseableHttpClient httpClient, int connectTimeout, int connectRequestTimeout) throws Exception {
		
		String responseDataStr = null;
		
		String url;
		HttpGet get;
		
		CloseableHttpResponse response;
		HttpEntity entity;
		
		RequestConfig.Builder requestConfig;
		
		JSONArray contentObjectList = null;
		
		url = "https://manage.office.com/api/v1.0/" + tenantGuid + "/activity/feed/subscriptions/list";

		get = new HttpGet(url);
		
		requestConfig = RequestConfig.custom();
		requestConfig.setConnectTimeout(connectTimeout);
		requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
		if (connectRequestTimeout > 0) {
			requestConfig.setSocketTimeout(connectRequestTimeout);
		}
		get.setConfig(requestConfig.build());

		logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", url=" + get.getURI().toString());
		
		get.setHeader("Authorization", "Bearer " + accessToken);
		
		try ( CloseableHttpResponse response0 = httpClient.execute(get) ) {
			response = response0;
			
			entity = response.getEntity();
			logger.info("setting-name=" + monitorConfig.getCollection().getCollectName() + ", bsic=" + monitorConfig.getCollection().getCollectId() + ", statusLine=" + response.getStatusLine());

			int code = response.getStatusLine().getStatusCode();
			responseDataStr = EntityUtils.toString(entity, "UTF-8");
			logger.info("subscr res=" + responseDataStr);
			
			contentObjectList = getResponseOrException(responseDataStr);
			
			if (contentObjectList != null) {
				logger.info("subscr list code=" + code + ", content-types=" + contentObjectList.toJSONString());
			} else {
				logger.warn("subscr list code=" + code + ", content-types=null");
			}
		}
		
		HttpPost post;
		
		JSONObject content;
		
		String contentType;
		String status;
		
		boolean enabled;
		
		for (String office365ContentType : office365ContentTypes) {
			
			enabled = false;
			
			if (contentObjectList != null) {
				for (int i=0; i<contentObjectList.size(); i++) {
					content = (JSONObject) contentObjectList.get(i);
					
					contentType = (String) content.get("contentType");
					status = (String) content.get("status");
					
					if ((contentType.equalsIgnoreCase(office365ContentType)) && (status.equalsIgnoreCase("enabled"))) {
						enabled = true;
						break;
					}
				}
			}
			
			// Start a subscription for each content type not yet enabled
			if (!enabled) {
				url = "https://manage.office.com/api/v1.0/" + tenantGuid + "/activity/feed/subscriptions/start?" + "contentType=" + office365ContentType;
				post = new HttpPost(url);
				post.setURI(new URI(url));
				post.setConfig(requestConfig.build());

				post.setHeader("Authorization", "Bearer " + accessToken);
				
				try ( CloseableHttpResponse response0 = httpClient.execute(post) ) {
					response = response0;
					
					entity = response.getEntity();
					
					int code = response.getStatusLine().getStatusCode();
					String res = EntityUtils.toString(entity, "UTF-8");
					
					if (code == 200) {
						logger.info("enable contentType=" + office365ContentType + ", code=" + code + ", res=" + res);
					} else {
						logger.warn("enable contentType=" + office365ContentType + ", code=" + code + ", res=" + res);
					}
				}
			}
		}
	}

    /**
     * Office365 API 테스트
     */
    @RequestMapping("/col/selectOffice365Result.do")
    public @ResponseBody Map<String, Object> selectOffice365Result(HttpServletRequest req, HttpServletResponse resp) {
        String deviceIp = this.getParamString(req, "device_ip", "");

        Map<String, Object> model = new HashMap<String, Object>();
        Map<String, Object> result = Maps.newHashMap();

        logger.info("[TEST] : " + deviceIp + "(office365), start.");

        try {
            int timeout = 10000;
            CollectionConfiguration col = new HttpConfiguration();
            col.setCollectType("OFA");
            MonitorConfiguration monitorConfig = new MonitorConfiguration();
            monitorConfig.setPollingConfiguration(col);

            UrlMetricsParameter metricsMonParam = getOffice365Parameter(req, resp, monitorConfig);
            MetricsResult resonse = this.getOffice365Log(deviceIp, metricsMonParam, timeout, timeout);
            if (resonse.isSuccess() == true) {
                String message = "> Retrieving data succeeded!";
                message += lineSep;
                message += lineSep;
                message += "> ResponseData : ";
                message += lineSep;
                message += resonse.getResultValue();

                result.put("result", true);
                result.put("message", message);
                result.put("resultContents", resonse.getResultValue());

            } else {
                result.put("result", false);

                String message = "> Retrieving data failed!";
                message += lineSep;
                message += lineSep;
                message += "> Error : ";
                message += lineSep;
                message += resonse.getErrorMessage();

                result.put("message", message);
                result.put("resultContents", "");
            }

        } catch(Exception e) {
            logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());

            result.put("result", false);

            String message = "> Retrieve data from office365 failed!";
            message += lineSep;
            message += "> Error : " + e.getMessage();

            result.put("message", message);
        }

        model.put("svcResult", result);

        return model;
    }

    /**
     * office365 audit log 조회
     * @param deviceIp - 장비ip
     * @param metricsMonParam - User 접속 정보
     * @param connectTimeout - http timeout
     * @param connectRequestTimeout - http request timeout
     */
    protected MetricsResult getOffice365Log(String deviceIp, UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
        MetricsResult metricsResponse = new MetricsResult();

        // 현재 UTC 로 고정
        ZoneId zoneId = ZoneId.of("UTC");

        JSONParser parser = new JSONParser();
        StringBuilder responseData = new StringBuilder();
        AccessTokenProvider clientCredentials = new AccessTokenProvider();

        URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
        CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, connectTimeout, connectRequestTimeout);

        try {
            String startTime = DateUtil.formatTimeZoneDate(DateUtil.getHourAgoDate(new Date(), 1), "yyyy-MM-dd'T'HH:mm:ss", zoneId.getId());
            String endTime = DateUtil.formatTimeZoneDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss", zoneId.getId());
            String tenantGuid = (String)metricsMonParam.getOauthInfo().get("tenant_guid");
            int failCount = 0;
            for (String office365ContentType : metricsMonParam.getContentTypes()) {
                String url = "https://manage.office.com/api/v1.0/"
                        + tenantGuid
                        + "/activity/feed/subscriptions/content?"
                        + "contentType=" + office365ContentType
                        + "&PublisherIdentifier=" + UUID.randomUUID().toString()
                        + "&startTime=" + startTime
                        + "&endTime=" + endTime;

                HttpGet get = new HttpGet(url);
                RequestConfig.Builder requestConfig = RequestConfig.custom();
                requestConfig.setConnectTimeout(connectTimeout);
                requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
                if (connectRequestTimeout > 0) {
                    requestConfig.setSocketTimeout(connectRequestTimeout);
                }
                get.setConfig(requestConfig.build());
                logger.info("testOffice365, url=" + get.getURI().toString());

                String accessToken = clientCredentials.getAccessToken(httpClient, deviceIp, metricsMonParam);

                get.setHeader("Authorization", "Bearer " + accessToken);

                CloseableHttpResponse response = httpClient.execute(get);
                try {
                    HttpEntity entity = response.getEntity();
                    int code = response.getStatusLine().getStatusCode();
                    metricsResponse.setCode(code);
                    Object auditUrlObject = parser.parse(EntityUtils.toString(entity, "UTF-8"));

                    if (auditUrlObject == null) {
                        failCount++;
                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", message=result is null")
                                            .append(lineSep);
                        continue;
                    }

                    if (auditUrlObject instanceof org.json.simple.JSONArray) {
                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", message=ok")
                                            .append(lineSep);
                    } else if (auditUrlObject instanceof JSONObject) {
                        failCount++;

                        // Error Handling Logic
                        JSONObject error = (JSONObject)((JSONObject)auditUrlObject).get("error");
                        String errorCode = "";
                        String errorMessage = "";
                        if (error != null) {
                            errorCode = (String)error.get("code");
                            errorMessage = (String)error.get("message");
                        }

                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", error=" + errorCode + ", message=" + errorMessage)
                                            .append(lineSep);
                    } else {
                        responseData.append("ContentType=" + office365ContentType)
                                            .append(lineSep)
                                            .append("--> code=" + code + ", error=" + auditUrlObject.toString())
                                            .append(lineSep);
                    }

                } catch (Exception e) {
                    failCount++;

                    logger.error(url);
                    logger.error(e.getMessage(), e);

                    metricsResponse.setSuccess(false);
                    metricsResponse.setErrorMessage(e.getMessage());
                } finally {
                    response.close();
                }

                if (failCount > 0) {
                    metricsResponse.setSuccess(false);
                    metricsResponse.setErrorMessage(responseData.toString());
                } else {
                    metricsResponse.setSuccess(true);
                    metricsResponse.setResultValue(responseData.toString());
                }
            }

        } catch(Exception e) {
            String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
            errorMsg += " -> " + e.getMessage();
            logger.error(e.getMessage(), e);

            metricsResponse.setSuccess(false);
            metricsResponse.setErrorMessage(errorMsg);

        } finally {
            if(httpClient != null) {
                try {
                    httpClient.close();
                } catch(IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            clientCredentials.invalidate(deviceIp, metricsMonParam);
        }

        return metricsResponse;
    }

    /**
     * METRICS API 테스트
     */
    @RequestMapping("/col/selectMetricsResult.do")
    public @ResponseBody Map<String, Object> selectMetricsResult(HttpServletRequest req, HttpServletResponse resp) {

        String deviceIp = this.getParamString(req, "device_ip", "");
        String metrics_url = this.getParamBase64DecodedString(req, "metrics_url", "");
        String auth_type = getParamString(req, "rdo_metrics_login", "");
        String metrics_login_user = getParamString(req, "metrics_login_user", "");
        String metrics_login_password = getParamBase64DecodedString(req, "metrics_login_password", "");
        String metrics_oauth_token_url = getParamBase64DecodedString(req, "metrics_oauth_token_url", "");
        String metrics_oauth_basic_user = getParamString(req, "metrics_oauth_basic_user", "");
        String metrics_oauth_basic_password = getParamBase64DecodedString(req, "metrics_oauth_basic_password", "");
        String metric_oauth_req_type = getParamString(req, "metric_oauth_req_type", "");
        String metrics_oauth_param_name1 = getParamString(req, "metrics_oauth_param_name1", "");
        String metrics_oauth_param_name2 = getParamString(req, "metrics_oauth_param_name2", "");
        String metrics_oauth_param_name3 = getParamString(req, "metrics_oauth_param_name3", "");
        String metrics_oauth_param_name4 = getParamString(req, "metrics_oauth_param_name4", "");
        String metrics_oauth_param_val1 = getParamBase64DecodedString(req, "metrics_oauth_param_val1", "");
        String metrics_oauth_param_val2 = getParamBase64DecodedString(req, "metrics_oauth_param_val2", "");
        String metrics_oauth_param_val3 = getParamBase64DecodedString(req, "metrics_oauth_param_val3", "");
        String metrics_oauth_param_val4 = getParamBase64DecodedString(req, "metrics_oauth_param_val4", "");
        String metric_oauth_req_json_data = getParamBase64DecodedString(req, "metric_oauth_req_json_data", "");
        String rdo_proxy_login = getParamString(req, "rdo_proxy_login", "");
        String param_proxy_ip = getParamString(req, "param_proxy_ip", "");
        String param_proxy_port = getParamString(req, "param_proxy_port", "");
        String param_proxy_id = getParamString(req, "param_proxy_id", "");
        String param_proxy_password = getParamBase64DecodedString(req, "param_proxy_password", "");
        String metrics_path = getParamBase64DecodedString(req, "metrics_path", "");

        //LXT
        String lxt_type = getParamString(req, "lxt_type", "0");
        String lxt_path = getParamBase64DecodedString(req, "lxt_path", "");

        //User Command
        String opt_header = getParamString(req, "opt_header", "");
        String opt_body = getParamString(req, "opt_body","");

        //CONVERT AUTH PARAM
        String r_auth_info = null;

        if(auth_type.equals("1")) {r_auth_info = metrics_login_user + ":" + metrics_login_password + ":" + auth_type + ":"
                + Base64.encodeBase64String("{}".getBytes());}

        if(auth_type.equals("2")) {
            JSONObject oauth_authentication = new JSONObject();
            oauth_authentication.put("auth_type",auth_type);
            oauth_authentication.put("token_url",metrics_oauth_token_url);
            oauth_authentication.put("basic_usr",metrics_oauth_basic_user);
            oauth_authentication.put("basic_pwd",metrics_oauth_basic_password);
            oauth_authentication.put("req_type",metric_oauth_req_type);
            org.json.simple.JSONArray param_array = new org.json.simple.JSONArray();
            JSONObject param = new JSONObject();
            param.put("name",metrics_oauth_param_name1);
            param.put("value",metrics_oauth_param_val1);
            param_array.add(param);
            param = new JSONObject();
            param.put("name",metrics_oauth_param_name2);
            param.put("value",metrics_oauth_param_val2);
            param_array.add(param);
            param = new JSONObject();
            param.put("name",metrics_oauth_param_name3);
            param.put("value",metrics_oauth_param_val3);
            param_array.add(param);
            param = new JSONObject();
            param.put("name",metrics_oauth_param_name4);
            param.put("value",metrics_oauth_param_val4);
            param_array.add(param);
            oauth_authentication.put("param_array",param_array);
            oauth_authentication.put("json_data",metric_oauth_req_json_data);
            r_auth_info = ":" + ":" + auth_type + ":" + Base64.encodeBase64String(oauth_authentication.toJSONString().getBytes());
        }

        if(auth_type.equals("0")) {r_auth_info = ":" + ":" + auth_type + ":" + Base64.encodeBase64String("{}".getBytes());}

        //CONVERT PROXY PARAM
        String r_proxy_info = null;
        if(rdo_proxy_login.equals("1")) {
            r_proxy_info = param_proxy_ip + ":" + param_proxy_port;
            if(StringUtils.isEmpty(param_proxy_id) == false) {
                r_proxy_info += ":" + param_proxy_id + ":" + param_proxy_password;
            }
        }

        Map<String, Object> model = new HashMap<String, Object>();
        Map<String, Object> result = Maps.newHashMap();

        logger.info("[TEST] : " + deviceIp + "(" + metrics_url + "), start.");

        try {
            if(StringUtils.isEmpty(metrics_url)) {
                throw new Exception("REST API is empty!");
            }

            int timeout = 10000;
            List<JSONObject> paramList = Lists.newArrayList();
            paramList.add(createJSONObject("mon_para_value", metrics_url));
            paramList.add(createJSONObject("mon_para_value", "MTR"));
            paramList.add(createJSONObject("mon_para_value", r_auth_info));
            paramList.add(createJSONObject("mon_para_value", r_proxy_info));
            paramList.add(createJSONObject("mon_para_value", metrics_path));
            paramList.add(createJSONObject("mon_para_value", lxt_type + "|" + lxt_path));
            paramList.add(createJSONObject("mon_para_value", opt_header + ":" + opt_body));
            paramList.add(createJSONObject("mon_para_value", ""));

            UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(null, paramList);
            MetricsResult resonse = getMetrics(deviceIp, metricsMonParam, timeout, timeout);
            if (resonse.isSuccess() == true) {

                String message = "> Retrieving data succeeded!";
                message += lineSep;
                message += lineSep;
                message += "> ResponseData : ";
                message += lineSep;
                message += resonse.getResultValue();

                result.put("result", true);
                result.put("message", message );
                result.put("resultContents", resonse.getResultValue());

            } else {
                result.put("result", false);

                String message = "> Retrieving data failed!";
                message += lineSep;
                message += lineSep;
                message += "> Error : ";
                message += lineSep;
                message += resonse.getErrorMessage();

                result.put("message", message );
                result.put("resultContents", "");
            }

        } catch(Exception e) {
            logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());

            result.put("result", false);

            String message = "> Retrieve data from " + metrics_url + " failed!";
            message += lineSep;
            message += "> Error : " + e.getMessage();

            result.put("message", message );
        }

        model.put("svcResult", result);

        return model;
    }

    private JSONObject createJSONObject(String field, String value) {
        JSONObject jo = new JSONObject();
        jo.put(field, value);

        return jo;
    }

	/**
	 * Fetches one metric over HTTP and never throws. Any failure, including a bad JSONPath, ends
	 * as success false with the exception message. The client is built per call and closed here.
	 */
	protected MetricsResult getMetrics(String deviceIp,UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {

		
		String contentMetrics = null;
		MetricsResult metricsResponse = new MetricsResult();
		
		URProxyHttpClient proxyHttpClient= new URProxyHttpClient();		
		CloseableHttpClient httpClient =proxyHttpClient.createClient(metricsMonParam, connectTimeout,connectRequestTimeout);
	
		
		
		try {
			
			HttpRequestBase httpRequest = HttpRequests.createRequest(metricsMonParam);

			logger.info("metrics - " + httpRequest.getURI().toString());
			
			RequestConfig.Builder requestConfig = RequestConfig.custom();
			requestConfig.setConnectTimeout(connectTimeout);
			requestConfig.setConnectionRequestTimeout(connectRequestTimeout);

			// The socket read timeout reuses the connection-request timeout, and only when it is
			// positive; otherwise the builder's default socket timeout stays.
			if (connectRequestTimeout > 0) {
				requestConfig.setSocketTimeout(connectRequestTimeout);
			}

			httpRequest.setConfig(requestConfig.build());


		
			
			// A null auth type throws here and ends as a failed result. Values other than "1" and
			// "2" send no Authorization header.
			if( metricsMonParam.getAuthType().equals("1") ){
				
				
				String auth =metricsMonParam.getBasicAuthId() +":" +metricsMonParam.getBasicAuthPassword();
				// For id "user" and password "pw", the header is "Basic dXNlcjpwdw==".
				byte[] encodedAuth = Base64.encodeBase64( auth.getBytes());
				String authHeader = "Basic " + new String( encodedAuth );
				httpRequest.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
					

				
			}else if ( metricsMonParam.getAuthType().equals("2")){//oauth
				
				JSONObject oauthInfo =  metricsMonParam.getOauthInfo();;
				
				// Without OAuth settings, the request is still sent, just with no Authorization
				// header.
				if (oauthInfo == null) {
					logger.warn("oauth setup was none!");
				}else {
					
					AccessTokenProvider  clientCredentials= new AccessTokenProvider();
					
					// The token is fetched with the same client, so it shares this call's proxy
					// and timeouts.
					String accessToken = clientCredentials.getAccessToken(httpClient,deviceIp,metricsMonParam);
					
					httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken );
					
				}
				

			}
			
			HttpRequests.applyRequest(httpRequest, metricsMonParam);
			
			CloseableHttpResponse response = httpClient.execute(httpRequest);
			
			try {
				HttpEntity entity = response.getEntity();

				int code = response.getStatusLine().getStatusCode();
				// The entity is read once, as UTF-8, before the type check. Everything after this
				// works on this string.
				contentMetrics = EntityUtils.toString(entity, "UTF-8");

				// Without a Content-Type header, getOrDefault yields a non-XML type, so the body
				// is kept as is. Only "application/xml", in any case, is turned into JSON.
				ContentType contentType = ContentType.getOrDefault(entity);
				String mimeType = contentType.getMimeType();

				if (mimeType.equalsIgnoreCase("application/xml")) {

					contentMetrics = XML.toJSONObject(contentMetrics).toString();
				}

			
				String jsonPath = metricsMonParam.getJsonPath();
				String lxtPath = metricsMonParam.getLxtParam();

				if (!StringUtils.isEmpty(jsonPath)) {

					try {
							
						
						DocumentContext jdoc = JsonPath.parse(contentMetrics);
						Object dataObject =null;
						
						if(JsonPathAggregator.hasSliceAggregation(jsonPath)){	
							
							dataObject= JsonPathAggregator.readAggregated(jdoc, jsonPath);	
							
						}else{
						
							dataObject = jdoc.read(jsonPath);

						}

						// Concatenation turns a null match into "null" and a list into its
						// toString text.
						metricsResponse.setResultValue(dataObject + "");
												
					} catch (Exception e) {
						logger.error("JsonPath処理エラー。JSONPath: " + jsonPath + ", エラー: " + e.getMessage(),e);
						// Rethrown with the path as a prefix, so the outer catch records a message
						// like "[$.cpu]=> ..." as the error message.
						throw new Exception("[" + jsonPath + "]=> " + e.getMessage());
					}
					


					// The lxt path is read only when a JSONPath is also set. If it is absent from
					// the document, only a warning is logged and the call still succeeds; any
					// other error fails the whole call.
					if ((!StringUtils.isEmpty(lxtPath))) {
						
						try {
							
							Object lxtObject =JsonPath.parse(contentMetrics).read(lxtPath);			
							metricsResponse.setLxtValue(lxtObject + "");
														
						} catch (PathNotFoundException e) {
							
							logger.warn(e.getMessage());
							
						} catch (Exception e) {
							throw new Exception("[" + lxtPath + "]=> " + e.getMessage());
						}
						
							
					}

					

				} else {

					// With no JSONPath, the whole body is the result, already converted to JSON if
					// it was XML.
					metricsResponse.setResultValue(contentMetrics);
				}

				// Success means the request finished and any paths resolved; HTTP error statuses
				// still count as success and are reported only through the code.
				metricsResponse.setCode(code);
				metricsResponse.setSuccess(true);
			} finally {
				response.close();
			}
						
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			metricsResponse.setSuccess(false);
			metricsResponse.setErrorMessage(e.getMessage());
		} finally {

			if (httpClient != null) {

				try {
					httpClient.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}

		}

	

		return metricsResponse;
	}

	/**
	 * SNMP監視・サービスの登録
	 * @param vo
	 * @param mpmVo
	 * @param svcVo
	 * @param alertEmailList
	 * @param alertConditionList
	 * @return
	 */
	private boolean registerSnmpMonitoringService(DeviceMgmtVO vo, MonitoringParamMgmtVO mpmVo, SnmpMonitoringMgmtVO svcVo, List<AlertEmailVO> alertEmailList, List<AlertConditionMgmtVO> alertConditionList){
		
		Integer groupId = vo.getGroupId();
		Integer deviceId = vo.getDeviceId();
		String protocol = "UDP";
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		String deviceIp = groupDeviceMgmtService.selectDevice(deviceId).getDeviceIp();
		svcVo.setGroupId(groupId);
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(deviceIp);
		svcVo.setDeviceId(deviceId);
		svcVo.setDeviceName(groupDeviceMgmtService.selectDevice(deviceId).getDeviceName());
		svcVo.setSysObjectId(vo.getSysObjectId());
		svcVo.setProtocol(protocol);
		svcVo.setOid("");
		svcVo.setOidOptValue("");
		
		svcVo.setModDate(regDate);
		svcVo.setRegDate(regDate);
		svcVo.setAlertConditionList(alertConditionList);

		boolean result = false;
		// The service methods signal success with 0. The monitoring row must be inserted first,
		// because it fills in the collectId that the parameter and e-mail rows are keyed on.
		if (collectMgmtService.insertSnmpMonitoring(svcVo) == 0 && svcVo.getCollectId() != null) {
			mpmVo.setCollectId(svcVo.getCollectId());
			if (collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0 && 
			    collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * SNMP監視・サービスの登録
	 * @param dev
	 * @param collectName
	 * @param community
	 * @param oid
	 * @param oidOpt
	 * @param alertConditionList
	 * @return
	 */
	private boolean registerSnmpMonitoringService(DeviceMgmtVO dev, String collectName, String community, String oid,
			String oidOpt, List<AlertConditionMgmtVO> alertConditionList) {

		String protocol = "UDP";
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
		svcVo.setGroupId(dev.getGroupId());
		svcVo.setCollectId(null);
		svcVo.setCollectType("SNP");
		svcVo.setDeviceIp(dev.getDeviceIp());
		svcVo.setDeviceId(dev.getDeviceId());
		svcVo.setDeviceName(dev.getDeviceName());
		svcVo.setSysObjectId(dev.getSysObjectId());
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setProtocol(protocol);
		svcVo.setTarget(oidOpt);
		svcVo.setCollectName(collectName);
		svcVo.setOid(oid);
		svcVo.setOidOptValue(oidOpt);
		svcVo.setModDate(regDate);
		svcVo.setRegDate(regDate);
		svcVo.setAlertConditionList(alertConditionList);

		boolean result = false;
		if (collectMgmtService.insertSnmpMonitoring(svcVo) == 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * For each comma-separated time already reached today, this ensures one history row exists. It
	 * inserts a row with an empty file name and status "Y", and never duplicates an existing row.
	 */
	private void updateFileCollectionHistory(Integer collectId, int intvType, int dayOfWeek, int dayOfMonth, String timeListStr) {
		List<String> timeList = Arrays.asList(timeListStr.split(","));
		String targetFile = "";
		String targetDate = "";
		String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
		String currentHourmin = DateUtil.getCurrentDate("HHmm");
		String currentHour = DateUtil.getCurrentDate("HH");
		for (String time : timeList) {
			time = time.replaceAll(":", "");
			// For interval type 3, the listed value is prefixed with the current hour. At 14:xx,
			// "30" becomes "1430".
			if (intvType == 3) {
				time = currentHour + time;
			}
			targetDate = FileNameUtil.buildScheduledName(intvType, dayOfWeek, dayOfMonth, currentDate, time);
			// A null name means the schedule does not fall on today, so that time is skipped.
			if (targetDate != null) {
				String currentDateTime = currentDate + currentHourmin;
				// Plain string comparison matches time order only while targetDate has the same
				// yyyyMMddHHmm layout.
				if (currentDateTime.compareTo(targetDate) >= 0) {
					targetFile = "";
					FileCollectHistoryVO fch = FileCollectHistoryService.instance().selectHistory(collectId, targetDate);
					if (fch == null) {
						FileCollectHistoryVO vo = new FileCollectHistoryVO();
						vo.setCollectId(collectId);
						vo.setFileName(targetFile);
						vo.setTargetDate(targetDate);
						vo.setStatus("Y");
						vo.setRegDate(DateUtil.getCurrentDate("yyyyMMddHHmmss"));
						FileCollectHistoryService.instance().insertHistory(vo);
					}
				}
			}
		}
	}

	/**
	 * 自動判別アプリの連携設定取得apiを呼び出す
	 * @param deviceId
	 * @return
	 */
	protected Map<String,Object> getRepSetForAutoJudgeDev(int deviceId) {
		Map<String, Object> result = Maps.newHashMap();
		result.put("status", "f");

		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		
		Map<String, String> headerParams = Maps.newHashMap();
		Map<String,String> requestParams = Maps.newHashMap();
		requestParams.put("deviceMakerId", String.valueOf(device.getDeviceMakerId()));
		requestParams.put("deviceCodeId", String.valueOf(device.getDeviceCodeId()));
		requestParams.put("deviceOsId", String.valueOf(device.getDeviceOsId()));
		// A zero maker, code or OS id marks a device as not auto-judged. The call returns "f" with
		// a message and never contacts the API.
		if(device.getDeviceMakerId() == 0 || device.getDeviceCodeId() == 0 || device.getDeviceOsId() == 0) {
			result.put("message", "tihs device is not auto judge device.");
			return result;
		}
		
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("idUlpApp");
		returnFields.add("idRepApp");
		
		PacificApi connection = new PacificApi();
		connection.setConnectTimeout( 60000 );
		connection.setReadTimeout( 30000 );
		PacificResult response = connection.getAutoDiscern(headerParams, requestParams, returnFields);
		if(!response.isSuccess()) {
			logger.error("getReportSetting ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
		} else {
			logger.info("getReportSetting ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
			result.put("idUlpApp", response.getField("idUlpApp"));
			result.put("idRepApp", response.getField("idRepApp"));
			result.put("status", "s");
		}

		return result;
	}

	/**
	 * Returns a status map marked as successful.
	 * @param deviceId
	 * @return
	 */
	protected Map<String,Object> sendRepSetForAutoJudgeApp(String deviceId) {
		Map<String, Object> result = Maps.newHashMap();
		result.put("status", "f");

		result.put("status", "s");
		
		return result;
	}

	/**
	 * set information of repSetting and Basic.
	 * @param deviceId
	 * @param collectId
	 * @param idUlpApp
	 * @param idRepApp
	 * @return
	 */
	protected Map<String,Object> setRepSetForAutoJudgeDev(int deviceId,int collectId, String idUlpApp, String idRepApp) {
		Map<String, Object> result = Maps.newHashMap();
		result.put("status", "f");

		Map<String, String> headerParams = Maps.newHashMap();
		Map<String, String> requestParams = Maps.newHashMap();
		requestParams.put("deviceInfoLocalId", String.valueOf(deviceId));
		requestParams.put("basicSettingLocalId", String.valueOf(collectId));
		requestParams.put("idUlpApp", idUlpApp);
		requestParams.put("idRepApp", idRepApp);
		
		DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
		if(device.getDeviceMakerId() == 0 || device.getDeviceCodeId() == 0 || device.getDeviceOsId() == 0) {
			result.put("message", "tihs device is not auto judge device.");
			return result;
		}
		PacificApi connection = new PacificApi();
		connection.setConnectTimeout( 60000 );
		connection.setReadTimeout( 30000 );

		PacificResult response = connection.setAutoDiscern(headerParams, requestParams);
		if(!response.isSuccess()) {
			logger.error("sendReportSetting ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
		} else {
			logger.info("sendReportSetting ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
			result.put("status", "s");
		}
		
		return result;
	}

	/**
	 * 機器監視・監視設定の削除
	 * @param collectId
	 * @return
	 */
	private String watchItemMonitoringRemove(Integer collectId, Locale locale, boolean flush) throws IOException {
		String result = "f";
		int ml = collectMgmtService.removeCollectMonitoringParam(collectId);
		
		// Collect data is removed only when the parameters were removed first, with 0 meaning
		// success. Otherwise "f" is returned.
		if (ml == 0) {
			result = removeCollect(collectId, flush);

		}
		return result;
	}
	
	/**
	 * Each entry is "use:address", so "1:a@b" gives use "1" and address "a@b". Null and empty
	 * entries are skipped, and an entry without a colon throws.
	 */
	private List<AlertEmailVO> getAlertEmailList(JSONArray mailAddressList, String nowDate) {
		List<AlertEmailVO> alertEmailList = Lists.newArrayList();
		if (mailAddressList != null && mailAddressList.size() > 0) {
			for (int i = 0; i < mailAddressList.size(); i++) {
				String address = (String) mailAddressList.get(i);
				if (address == null || address.equals("")) {
					continue;
				}
				String arry[] = address.split(":");
				AlertEmailVO aeVo = new AlertEmailVO();
				aeVo.setCollectId(null);
				aeVo.setMailUse(arry[0]);
				aeVo.setMailAddress(arry[1]);
				aeVo.setRegDate(nowDate);
				aeVo.setModDate(nowDate);
				alertEmailList.add(aeVo);
			}
		}
		return alertEmailList;
	}

	/**
	 * Type "1" builds threshold conditions and type "2" builds pattern conditions. Any other type
	 * gives an empty list.
	 */
	private List<AlertConditionMgmtVO> getAlertConditionList(String analysisType, JSONArray siteObjectList, JSONArray matchObjectList) {

		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();

		if (analysisType.equals("1")) {
			int priority = 1;
			for (int i = 0; i < siteObjectList.size(); i++) {
				JSONObject jObject = (JSONObject) siteObjectList.get(i);
				try {
					// Missing keys become the text "null".
					String month = jObject.get("month") + "";
					String week = jObject.get("week") + "";
					String day = jObject.get("day") + "";
					String hour = jObject.get("hour") + "";
					String limitUp = jObject.get("limitUp") + "";
					String limitDown = jObject.get("limitDown") + "";
					String detectCount = jObject.get("detectCount") + "";
					String detectType = jObject.get("detectType") + "";

					// An upper limit gives operator "1" and a lower limit gives operator "3".
					// Empty, "null" or negative limits add no condition.
					if (!limitUp.equals("") && NumberUtils.toLong(limitUp, 0) >= 0 && !limitUp.equals("null")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType(detectType);
						cond.setOperator("1");
						cond.setCondValue(limitUp);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectCount);
						// Both conditions of one entry share a group, while priority runs across
						// the whole list. Two entries with both limits give groups 1,1,2,2 and
						// priorities 1 to 4.
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
					if (!limitDown.equals("") && NumberUtils.toLong(limitDown, 0) >= 0 && !limitDown.equals("null")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType(detectType);
						cond.setOperator("3");
						cond.setCondValue(limitDown);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectCount);
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else if (analysisType.equals("2")) {
			int priority = 1;
			for (int i = 0; i < matchObjectList.size(); i++) {
				JSONObject jObject = (JSONObject) matchObjectList.get(i);
				try {
					String month = jObject.get("month") + "";
					String week = jObject.get("week") + "";
					String day = jObject.get("day") + "";
					String hour = jObject.get("hour") + "";
					String rexp = jObject.get("rexp") + "";
					String matchType = jObject.get("matchType") + "";
					String detectCautionCount = jObject.get("detectCautionCount") + "";
					String detectWarningCount = jObject.get("detectWarningCount") + "";

					// An empty count suppresses that level. Each entry can yield a caution
					// condition, a warning condition, or both.
					if (!detectCautionCount.equals("")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("1"); // 1:注意 2:警告
						cond.setOperator(matchType);
						cond.setCondValue(rexp);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectCautionCount);
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
					if (!detectWarningCount.equals("")) {
						AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
						cond.setAlertId(null);
						cond.setCollectId(null);
						cond.setAlertType("2"); // 1:注意 2:警告
						cond.setOperator(matchType);
						cond.setCondValue(rexp);
						cond.setMonth(month);
						cond.setDayOfWeek(week);
						cond.setDay(day);
						cond.setHour(hour);
						cond.setJudgeCount(detectWarningCount);
						cond.setGroupNum(i + 1);
						cond.setPriority(priority++);
						alertConditionList.add(cond);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return alertConditionList;
	}

	
	// Builds the JSON describing the watch items of a collect: monitoring parameters,
	// alert conditions, mail addresses and, for SNMP collects, the SNMP settings.
	private JSONObject getBaseWatchItemMonitoringInfo(Integer collectId, MonitoringParamMgmtVO mpmVo, Locale locale, String collectType) 
	{			
		JSONObject jObject = new JSONObject();
		
		// Callers get null, not an empty object, when there is no monitoring parameter record.
		if ( mpmVo == null ) {
			return null;
		}
		
		List<AlertConditionMgmtVO> alertConditionList = collectMgmtService.selectAlertConditionList(collectId);
		List<AlertEmailVO> alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
		

		// monAction must not be null; it is compared below when building the ON/OFF options.
		String watchOnOff = mpmVo.getMonAction();
				
		String timeout = String.valueOf(mpmVo.getTimeout());

		String ipAddress = mpmVo.getIpAddress();
		
		
		
		String analysisType = mpmVo.getAnalysisType();
		// 1 : ETM
		// 2 : Match
		
		JSONParser jParser = new JSONParser();
		JSONArray monModParamList = null;
		JSONArray monItemParamList = null;

		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();

		// On a parse error the lists stay null. The update loop is skipped and "monModParamList"
		// is sent as null.
		try{
			monModParamList = (JSONArray) jParser.parse(mpmVo.getMonModParam());
			monItemParamList = (JSONArray) jParser.parse(mpmVo.getMonItemParam());
		}catch(ParseException e){
			logger.error(e.getMessage(), e);
		}
		

		//update Param Value
		if ( monModParamList != null ){
			if(monModParamList.size() > 0) {
				
				// Each module parameter takes its value from every item parameter with the same
				// mon_para_id, so the last match wins. A module parameter with no match keeps its
				// own value.
				for(int i = 0; i < monModParamList.size(); i++){
					JSONObject monModParam  = (JSONObject)monModParamList.get(i);
					
					String monParaId = (String)monModParam.get("mon_para_id");
					for(int j = 0; j < monItemParamList.size(); j++){
						JSONObject obj = (JSONObject)monItemParamList.get(j);
						String tmpParaId = (String)obj.get("mon_para_id");
						if(monParaId.equals(tmpParaId)){
							// A string value is copied as is. Anything else is stored as a JSON
							// array, so an item value that is a number or object would fail this
							// cast.
							if(obj.get("mon_para_value") instanceof String ){
								monModParam.put("mon_para_value",(String)obj.get("mon_para_value"));
								
								// For URL collects, module parameter "2" set to "ETM" overrides
								// the stored analysis type with "1". No parameter value switches
								// it the other way, so a stored "2" stays unless this one says
								// ETM.
								if( tmpParaId.equals("2") && collectType.equals("URL")) {
									String mType = (String)obj.get("mon_para_value");
									if(mType.equals("ETM")){
										analysisType = "1"; // ETM
									}
								}
							}else{
								monModParam.put("mon_para_value",(JSONArray)obj.get("mon_para_value"));
							}
							
							// mon_para_req is always present on a matched parameter and defaults
							// to "" when the item lacks it.
							if( obj.containsKey("mon_para_req")){
								monModParam.put("mon_para_req",(String)obj.get("mon_para_req"));
							}else{
								monModParam.put("mon_para_req","");
							}
						}
					}
				}
			}			
		}
		
		
		// The override above must run first, because this branch and the "analysisType" field
		// written at the end both read the possibly changed value. Any value other than "1" or "2"
		// leaves both condition lists empty.
		if(analysisType.equals("1")) {			
			
			for(AlertConditionMgmtVO vo : alertConditionList){
				// conditions of the same group number are merged into one site object
				boolean isGroup = false;
				
				for (int i=0;i<siteObjectList.size();i++){
					JSONObject obj = (JSONObject)siteObjectList.get(i);
					// Group numbers are compared as strings because "num" holds the value stored
					// from getGroupNum(). Example: conditions (group 5, operator "1", 80) and
					// (group 5, operator "3", 10) give one object with num 5, limitUp 80 and
					// limitDown 10.
					if(String.valueOf(obj.get("num")).equals(vo.getGroupNum().toString())){
						isGroup = true;					
						// Only operators "1" and "3" set a limit. A condition with any other
						// operator still creates its group but adds no limit.
						if(vo.getOperator().equals("1"))
							obj.put("limitUp",vo.getCondValue());
						else if(vo.getOperator().equals("3"))
							obj.put("limitDown", vo.getCondValue());
						break;
					}
				}
				
				// Month, week, day, hour, detect count and detect type come only from the first
				// condition of each group. Later conditions in the same group add limits only.
				if(isGroup == false){
					JSONObject siteObj = new JSONObject();
					
					siteObj.put("month",vo.getMonth());
					siteObj.put("week",vo.getDayOfWeek());
					siteObj.put("day",vo.getDay());
					siteObj.put("hour",vo.getHour());
					siteObj.put("detectCount",vo.getJudgeCount());
					siteObj.put("detectType",vo.getAlertType());
					siteObj.put("num",vo.getGroupNum());

					if(vo.getOperator().equals("1"))
						siteObj.put("limitUp",vo.getCondValue());
					else if(vo.getOperator().equals("3"))
						siteObj.put("limitDown", vo.getCondValue());
					
					siteObjectList.add(siteObj);
				}
			}
		} else if ( analysisType.equals("2")  ) {			
			matchObjectList =  buildMatchObjectList(alertConditionList);
		}
		
		JSONArray mailAddrList = null;
		
		mailAddrList =  buildMailAddrList(alertEmailList);

		jObject.put("collectId", collectId);
		jObject.put("siteObjectList", siteObjectList);
		jObject.put("matchObjectList", matchObjectList);
		jObject.put("monModParamList", monModParamList);
		jObject.put("mailAddrList", mailAddrList);
		jObject.put("monItemName", mpmVo.getCollectDispName());

		jObject.put("monAction", watchOnOff);
		
		JSONObject defItem1 = new JSONObject();
		JSONObject obj1 = new JSONObject();
		obj1.put("id", "action_y");
		obj1.put("name", "mon_action");
		obj1.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)+"ON");
		// Each option value is the option code, plus ":Y" or ":N" when monAction is set. Example:
		// monAction "0" gives action_y "1:N" and action_n "0:Y". An empty monAction gives the bare
		// codes "1" and "0".
		obj1.put("value", "1"+ (watchOnOff.equals("") ?"" : (watchOnOff.equals("1")?":Y" : ":N")));
		JSONObject obj2 = new JSONObject();
		obj2.put("id", "action_n");
		obj2.put("name", "mon_action");
		obj2.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)+"OFF");
		obj2.put("value", "0"+ (watchOnOff.equals("") ?"" : (watchOnOff.equals("0")?":Y" : ":N")));

		JSONArray arry = new JSONArray();
		arry.add(obj1);
		arry.add(obj2);
		
		defItem1.put("view_type", "R" );
		defItem1.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)+("ON/OFF"));
		defItem1.put("value", arry);
		defItem1.put("req", "1");		

		JSONObject defItem2 = new JSONObject();
		JSONObject obj11 = new JSONObject();
		obj11.put("id", "caution_count");
		obj11.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution",locale));
		obj11.put("value", mpmVo.getCautionCount());
		JSONObject obj21 = new JSONObject();
		obj21.put("id", "warning_count");
		obj21.put("title",GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning",locale));
		obj21.put("value", mpmVo.getWarningCount());
		JSONArray arry1 = new JSONArray();
		arry1.add(obj11);
		arry1.add(obj21);
		
		defItem2.put("view_type", "I" );
		defItem2.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch.error.count", locale));
		defItem2.put("value", arry1);
		
		JSONObject defItem3 = new JSONObject();
		defItem3.put("id", "watch_name");
		defItem3.put("title",GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch_name",locale) +GlobalMessageSourceAccessor.instance().getMessage("lsc.title.name",locale));
		defItem3.put("value", mpmVo.getCollectDispNameMod());		
		defItem3.put("view_type", "T" );
		defItem3.put("size", "variable" );
		defItem3.put("req", "1" );
		
		JSONObject defItem4 = new JSONObject();
		defItem4.put("id", "ip_addr");
		defItem4.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ip_address", locale));
		defItem4.put("value", ipAddress);
		defItem4.put("view_type", "T" );
		defItem4.put("size", "variable" );
		defItem4.put("req", "1" );
		
		
		JSONObject defItem5 = new JSONObject();
		defItem5.put("id", "timeout");
		defItem5.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.timeout", locale));
		defItem5.put("value", timeout);
		defItem5.put("view_type", "T" );
		defItem5.put("size", "4" );
		defItem5.put("cls", "text_right cls_chk_num_val");		
		defItem5.put("req", "1" );
		
		// Items are added in display order, and the SNMP items are always appended after these
		// five.
		JSONArray jArray = new JSONArray();
		jArray.add(defItem1);
		jArray.add(defItem2);
		jArray.add(defItem3);		
		jArray.add(defItem4);
		jArray.add(defItem5);
		
		// SNMP settings are read and shown only for collects of type "SNP".
		if(collectType.equals("SNP")){
			
			//Get SNMP Data
			SnmpMonitoringMgmtVO smmVo =  collectMgmtService.selectSnmpMonitoring(collectId, false);
			
			// These SNMP settings are compared with equals below, so version, level and both
			// protocol values must be non-null.
			String snmpVersion = smmVo.getSnmpVersion();
			String snmpCommunity = smmVo.getCommunity();
			String snmpUserId = smmVo.getSnmpUserId();
			String snmpLevel = smmVo.getSnmpLevel();
			
			String snmpPauthProtocol = smmVo.getpAuthProtocol();
			String snmpPauthPassword = smmVo.getpAuthPassword();
			
			String snmpPrivProtocol = smmVo.getSnmpPrivProtocol();
			String snmpPrivPassword = smmVo.getSnmpPrivPassword();
			
			String snmpContextName = smmVo.getSnmpContextname();
			String snmpEngined = smmVo.getSnmpEngined();
			
			JSONObject defItem6 = new JSONObject();
			JSONObject obj12 = new JSONObject();
			obj12.put("title", "1");
			// The option titles 1, 2 and 3 carry the codes 0, 1 and 3, so version "1" marks the
			// second option. The int is joined to the suffix as text, giving for example "0:Y".
			obj12.put("value", ((int)0)+(snmpVersion.equals("0")?":Y" : ":N"));
			JSONObject obj22 = new JSONObject();
			obj22.put("title", "2");
			obj22.put("value", ((int)1)+(snmpVersion.equals("1")?":Y" : ":N"));
			JSONObject obj3 = new JSONObject();
			obj3.put("title", "3");
			obj3.put("value", ((int)3)+ (snmpVersion.equals("3")?":Y" : ":N"));
			
			JSONArray arry2 = new JSONArray();
			arry2.add(obj12);
			arry2.add(obj22);
			arry2.add(obj3);
			
			defItem6.put("id", "watch_snmp_version");
			defItem6.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.version", locale));
			defItem6.put("value", arry2);
			defItem6.put("view_type", "S" );
			// The SNMP version and security level selects name this client-side handler. The two
			// protocol selects have an empty event.
			defItem6.put("event", "snmpOptShowAndHide()" );
			JSONObject defItem7 = new JSONObject();
			defItem7.put("id", "watch_community");
			defItem7.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.community",locale));
			defItem7.put("value", snmpCommunity);
			defItem7.put("view_type", "T" );
			defItem7.put("size", "variable" );
			JSONObject defItem8 = new JSONObject();
			defItem8.put("id", "watch_snmp_user_id");
			defItem8.put("title",GlobalMessageSourceAccessor.instance().getMessage("lsc.title.username",locale));
			defItem8.put("value", snmpUserId);
			defItem8.put("view_type", "T" );
			defItem8.put("size", "variable" );
			defItem8.put("cls", "" );
			JSONObject defItem9 = new JSONObject();
			JSONObject obj13 = new JSONObject();
			obj13.put("title", "noAuthNoPriv");
			// Security level codes run 1 to 3, unlike the version and protocol codes, which start
			// at 0.
			obj13.put("value", ((int)1)+(snmpLevel.equals("1")?":Y" : ":N"));
			JSONObject obj23 = new JSONObject();
			obj23.put("title", "authNoPriv");
			obj23.put("value", ((int)2)+(snmpLevel.equals("2")?":Y" : ":N"));
			JSONObject obj31 = new JSONObject();
			obj31.put("title", "authPriv");
			obj31.put("value", ((int)3)+(snmpLevel.equals("3")?":Y" : ":N"));
			JSONArray arry3 = new JSONArray();
			arry3.add(obj13);
			arry3.add(obj23);
			arry3.add(obj31);
			
			defItem9.put("id", "watch_snmp_level");
			defItem9.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.level", locale));
			defItem9.put("value", arry3);
			defItem9.put("view_type", "S" );
			defItem9.put("event","snmpOptShowAndHide()" );
			JSONObject defItem10 = new JSONObject();
			JSONObject obj14 = new JSONObject();
			obj14.put("title", "MD5");
			// Authentication protocol codes 0 to 5 follow the order of this list, MD5 through
			// SHA512. Reordering the options changes which stored code each title stands for.
			obj14.put("value", "0"+(snmpPauthProtocol.equals(String.valueOf(0))?":Y" : ":N"));
			JSONObject obj24 = new JSONObject();
			obj24.put("title", "SHA");
			obj24.put("value", "1"+(snmpPauthProtocol.equals(String.valueOf(1))?":Y" : ":N"));
			JSONObject obj32 = new JSONObject();
			obj32.put("title", "SHA224");
			obj32.put("value", "2"+(snmpPauthProtocol.equals(String.valueOf(2))?":Y" : ":N"));
			JSONObject obj4 = new JSONObject();
			obj4.put("title", "SHA256");
			obj4.put("value", "3"+ (snmpPauthProtocol.equals(String.valueOf(3))?":Y" : ":N"));
			JSONObject obj5 = new JSONObject();
			obj5.put("title", "SHA384");
			obj5.put("value", "4"+ (snmpPauthProtocol.equals(String.valueOf(4))?":Y" : ":N"));
			JSONObject obj6 = new JSONObject();
			obj6.put("title", "SHA512");
			obj6.put("value", "5"+ (snmpPauthProtocol.equals(String.valueOf(5))?":Y" : ":N"));
			
			JSONArray arry4 = new JSONArray();
			arry4.add(obj14);
			arry4.add(obj24);
			arry4.add(obj32);
			arry4.add(obj4);
			arry4.add(obj5);
			arry4.add(obj6);

			defItem10.put("id", "watch_p_auth_protocol");
			defItem10.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.protocol", locale));
			defItem10.put("value", arry4);
			defItem10.put("view_type", "S" );
			defItem10.put("event","" );
			
			JSONObject defItem11 = new JSONObject();
			defItem11.put("id", "watch_p_auth_password");
			defItem11.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.password", locale));
			defItem11.put("value", snmpPauthPassword);
			defItem11.put("view_type", "T" );
			defItem11.put("size", "variable" );
			defItem11.put("cls", "" );
			
			JSONObject defItem12 = new JSONObject();
			JSONObject obj15 = new JSONObject();
			obj15.put("title", "DES");
			// Privacy protocol codes 0 to 6 follow the order of this list, with 3DES last as code
			// 6.
			obj15.put("value", "0"+ (snmpPrivProtocol.equals(String.valueOf(0))?":Y" : ":N"));
			JSONObject obj25 = new JSONObject();
			obj25.put("title", "AES");
			obj25.put("value", "1"+(snmpPrivProtocol.equals(String.valueOf(1))?":Y" : ":N"));
			JSONObject obj33 = new JSONObject();
			obj33.put("title", "AES192");
			obj33.put("value", "2"+ (snmpPrivProtocol.equals(String.valueOf(2))?":Y" : ":N"));
			JSONObject obj41 = new JSONObject();
			obj41.put("title", "AES192With3DESKeyExtension");
			obj41.put("value", "3"+(snmpPrivProtocol.equals(String.valueOf(3))?":Y" : ":N"));
			JSONObject obj51 = new JSONObject();
			obj51.put("title", "AES256");
			obj51.put("value", "4"+ (snmpPrivProtocol.equals(String.valueOf(4))?":Y" : ":N"));
			JSONObject obj61 = new JSONObject();
			obj61.put("title", "AES256With3DESKeyExtension");
			obj61.put("value", "5"+ (snmpPrivProtocol.equals(String.valueOf(5))?":Y" : ":N"));
			
			JSONObject obj7 = new JSONObject();
			obj7.put("title", "3DES");
			obj7.put("value", "6"+ (snmpPrivProtocol.equals(String.valueOf(6))?":Y" : ":N"));
			
			JSONArray arry5 = new JSONArray();
			arry5.add(obj15);
			arry5.add(obj25);
			arry5.add(obj33);
			arry5.add(obj41);
			arry5.add(obj51);
			arry5.add(obj61);
			arry5.add(obj7);
			
			defItem12.put("id", "watch_snmp_priv_protocol");
			defItem12.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.protocol", locale));
			defItem12.put("value", arry5);
			defItem12.put("view_type", "S" );
			defItem12.put("event","" );
			
			JSONObject defItem13 = new JSONObject();
			defItem13.put("id", "watch_snmp_priv_password");
			defItem13.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.password", locale));
			defItem13.put("value", snmpPrivPassword);
			defItem13.put("view_type", "T" );
			defItem13.put("size", "variable" );
			defItem13.put("cls", "" );
			
			JSONObject defItem14 = new JSONObject();
			defItem14.put("id", "watch_snmp_contextname");
			defItem14.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.contextname", locale));
			defItem14.put("value", snmpContextName);
			defItem14.put("view_type", "T" );
			defItem14.put("size", "variable" );
			defItem14.put("cls", "" );
			
			JSONObject defItem15 = new JSONObject();
			defItem15.put("id", "watch_snmp_engined");
			defItem15.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.engineid", locale));
			defItem15.put("value", snmpEngined);
			defItem15.put("view_type", "T" );
			defItem15.put("size", "variable" );
			defItem15.put("cls", "" );
			
			jArray.add(defItem6);
			jArray.add(defItem7);
			jArray.add(defItem8);
			jArray.add(defItem9);
			jArray.add(defItem10);
			jArray.add(defItem11);
			jArray.add(defItem12);
			jArray.add(defItem13);
			jArray.add(defItem14);
			jArray.add(defItem15);
			
		}
	
		jObject.put("defWatchItemList", jArray);
		// The analysis type is sent after any ETM override, so it can differ from the stored
		// value.
		jObject.put("analysisType", analysisType);
		
		return jObject;
	}

	// Runs an SNMP test without registering anything. With multi-selected items it tests every
	// value combination, keyed by its label. Otherwise it tests once, keyed by monItemName. Any
	// error while reading the request returns status "f" with the generic failure message.
	private Map<String, Object> snmpMonitoringTestNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String monModId = "", monItemId = "", monItemName = "";
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray rawMonModParamList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray snmpItemSelectedList = new JSONArray();
		
		try {
			JSONObject paramJsonObj = new JSONObject();
			
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			JSONParser jParser = new JSONParser();
			paramJsonObj = (JSONObject)jParser.parse(jsonString);
			
			if (paramJsonObj.containsKey("defChgWatchItemList")) {
				defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			}
			if (paramJsonObj.containsKey("chgMonModParamList")) {
				chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			}
			
			// Without collect_id the module, item and raw parameters come from the request JSON.
			// With collect_id they come from the stored collect, and the name comes from
			// watch_name.
			Integer collectId = getParamInteger(req, "collect_id", null);
			if(collectId == null) {
				if (paramJsonObj.containsKey("rawMonModParamList")) {
					rawMonModParamList = (JSONArray)paramJsonObj.get("rawMonModParamList");
				}
				
				monModId = (String)paramJsonObj.get("monModId");
				monItemId = (String)paramJsonObj.get("monItemId");
				
				monItemName = (String)paramJsonObj.get("monItemName");
			} else {
				MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
				rawMonModParamList = MonParamJson.parseArray(vo.getMonModParam());
				monModId = vo.getMonModId();
				monItemId = vo.getMonItemId();
				monItemName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
			}
			
			snmpItemSelectedList = getSnmpItemSelectedList(paramJsonObj);			
					
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			
			Map<String, Object> model = new HashMap<>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			
			return model;
		}

		List<Map<String, JSONObject>> resultList = new LinkedList<>();
		boolean snmpItemSelected = false;
		
		if (snmpItemSelectedList.size() > 0) {	
			snmpItemSelected = true;
			
			List<Map<String, JSONArray>> newChgMonModParamLists = newChgMonModParamList(snmpItemSelectedList, 0, chgMonModParamList, "");
			for (Map<String, JSONArray> map : newChgMonModParamLists) {
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, JSONArray> entry = (Map.Entry<String, JSONArray>) iterator.next();
					JSONObject result = watchItemSnmpTest(monModId, monItemId, monItemName, rawMonModParamList, entry.getValue(), defChgWatchItemList);
					
					// Combinations whose test returns null are left out of the result, so the list
					// can be shorter than the number of combinations.
					if (result != null) {
						Map<String, JSONObject> resultMap = new LinkedHashMap<>();
						resultMap.put(entry.getKey(), result);
						resultList.add(resultMap);						
					}				
					// Each map holds exactly one entry, so only that entry is handled.
					break;
				}						
			}
			
			// Fails only when no combination produced a result at all.
			if (resultList.isEmpty()) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
				
				return model;
			}
		} else {
			JSONObject result = watchItemSnmpTest(monModId, monItemId, monItemName, rawMonModParamList, chgMonModParamList, defChgWatchItemList);
			
			if (result == null) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
				
				return model;
			}
			
			Map<String, JSONObject> resultMap = new LinkedHashMap<>();
			resultMap.put(monItemName, result);
			resultList.add(resultMap);
		}
		
		Map<String, Object> model = new HashMap<>();
		model.put("status", "s");
		model.put("message", "");		
		model.put("monItemName", monItemName);
		model.put("queryResultList", resultList);
		model.put("snmpItemSelected", snmpItemSelected);
		
		return model;
	}
	

	// Expands the multi-selected SNMP items into every combination of their comma-separated values
	// (a cartesian product), recursing one item per level from idx. For items "a,b" and "x,y,z" it
	// returns six one-entry maps keyed "a, x", "a, y", "a, z", "b, x", "b, y" and "b, z". Each key
	// maps to the parameter list with those values applied. Callers must pass a non-empty list and
	// idx 0.
	private List<Map<String, JSONArray>> newChgMonModParamList(JSONArray snmpItemSelectedList, int idx,
			JSONArray chgMonModParamList, String key) {
		List<Map<String, JSONArray>> result = new ArrayList<>();
		JSONObject jsonObj = (JSONObject) snmpItemSelectedList.get(idx);
		// A paramValue with no comma yields a single value, so that item adds no extra
		// combinations.
		String[] values = jsonObj.get("paramValue").toString().split(",");

		for (int j = 0; j < values.length; j++) {

			JSONArray newChgMonModParamList;		
			newChgMonModParamList = setMonItemParam(chgMonModParamList, jsonObj, j);

			// The last item ends the recursion and emits the finished combination with its label.
			if ((snmpItemSelectedList.size() - 1) == idx) {
				Map<String, JSONArray> map = new HashMap<>();
				map.put(Strings.isNullOrEmpty(key) ? values[j] : (key + ", " + values[j]), newChgMonModParamList);
				result.add(map);
			} else {
				// Each value's parameter list becomes the base for the next item, so the values of
				// all earlier items carry into the final lists.
				result.addAll(newChgMonModParamList(snmpItemSelectedList, idx + 1, newChgMonModParamList, Strings.isNullOrEmpty(key) ? values[j] : (key + ", " + values[j])));
			}
		}

		return result;
	}
		

	// Registers SNMP monitoring for a device. With multi-selected items it registers one collect
	// per value combination. Otherwise it registers a single collect, rejecting duplicates.
	private  Map<String, Object> snmpMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		Integer deviceId = null;
		String monModId = "", monItemId = "", monItemName = "";
		String collectName = "", watchName = "";
		String analysisType = "";
		String moduleVersion = "";
		int cautionCount = 0;
		int warningCount = 0;
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray rawMonModParamList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();
		JSONArray snmpItemSelectedList = new JSONArray();
		
		// Taken once so that the registration and modification dates and the alert email entries
		// share one timestamp.
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		
		try{
			JSONObject paramJsonObj = new JSONObject();
			
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
			
			JSONParser jParser = new JSONParser();
			paramJsonObj = (JSONObject)jParser.parse(jsonString);
			mailAddressList = (JSONArray)jParser.parse(mailAddr);
			
			// A missing or non-numeric deviceId throws here and ends in the generic failure
			// response.
			deviceId = Integer.parseInt((String)paramJsonObj.get("deviceId"));
			
			monModId = (String)paramJsonObj.get("monModId");
			monItemId = (String)paramJsonObj.get("monItemId");
			monItemName = (String)paramJsonObj.get("monItemName");
			analysisType = (String)paramJsonObj.get("analysisType");
			collectName = (String)paramJsonObj.get("collectName");
			moduleVersion = (String)paramJsonObj.get("moduleVersion");
			// Missing or non-numeric counts become 0.
			cautionCount = NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
			
			if (paramJsonObj.containsKey("defChgWatchItemList")) {
				defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			}
			if (paramJsonObj.containsKey("rawMonModParamList")) {
				rawMonModParamList = (JSONArray)paramJsonObj.get("rawMonModParamList");
			}
			if (paramJsonObj.containsKey("chgMonModParamList")) {
				chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			}
			if (paramJsonObj.containsKey("siteObjectList")) {
				siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
			}
			if (paramJsonObj.containsKey("matchObjectList")) {
				matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
			}
			
			snmpItemSelectedList = getSnmpItemSelectedList(paramJsonObj); // Multi-selection Item List
			
			watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
			// An empty watch_name falls back to the module's item name.
			if(watchName == null || watchName.equals("")) watchName = monItemName;
			
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			
			Map<String, Object> model = new HashMap<>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			
			return model;
		}
		
		// get the Device Info
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);
				
		// AlertCondition
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		
		// SnmpMonitoringMgmtVO
		SnmpMonitoringMgmtVO svcVo = new SnmpMonitoringMgmtVO(dev.getMonitorInterval());
		svcVo.setCommunity(MonParamJson.getParamValue(defChgWatchItemList, "watch_community"));
		svcVo.setSnmpLevel(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_level"));
		svcVo.setSnmpVersion(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_version"));
		svcVo.setSnmpUserId(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_user_id"));
		svcVo.setpAuthProtocol(MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_p_auth_protocol", "0"));
		svcVo.setpAuthPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_p_auth_password"));
		svcVo.setSnmpPrivProtocol(MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_snmp_priv_protocol", "0"));
		svcVo.setSnmpPrivPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_priv_password"));
		svcVo.setSnmpContextname(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_contextname"));
		svcVo.setSnmpEngined(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_engined"));
		svcVo.setCollectName(collectName);
		svcVo.setMonitorInterval(dev.getMonitorInterval());
 		
		// MonitoringParamMgmtVO
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		mpmVo.setAnalysisType(analysisType);
		mpmVo.setCollectDispName(monItemName);// module Name
		mpmVo.setCollectDispNameMod(watchName);// Edit Name
		mpmVo.setCollectId(null);
		mpmVo.setDel("0");
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonModId(monModId);
		mpmVo.setMonItemId(monItemId);
		// The raw module parameters and the changed item parameters are stored separately. In
		// multi-selection the item parameters are replaced per combination.
		mpmVo.setMonModParam(rawMonModParamList.toJSONString());
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setMonitoringId(null);
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setVersion(moduleVersion);
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setRegDate(nowDate);
		mpmVo.setModDate(nowDate);

		if (snmpItemSelectedList.size() > 0) { // Multi-Selection Item
			boolean registFlg = false;
			List<Map<String, JSONArray>> newChgMonModParamLists = newChgMonModParamList(snmpItemSelectedList, 0, chgMonModParamList, "");
			
			for (Map<String, JSONArray> map : newChgMonModParamLists) {
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, JSONArray> entry = (Map.Entry<String, JSONArray>) iterator.next();
					// The same mpmVo is reused for every combination, and only its item parameters
					// are replaced, so the existence check below compares per combination.
					mpmVo.setMonItemParam(entry.getValue().toJSONString());
					
					// Unlike the single path, an unset or non-numeric setting here defaults to 1,
					// so the response check runs.
					int snmpCheckSkip = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"),1);
					if(snmpCheckSkip == 1) { // 0 for skipping
						//call SnmpResponse Check
						boolean isOk = watchItemSnmpCheck(monModId, monItemId, rawMonModParamList, entry.getValue(), defChgWatchItemList);
						if(!isOk) {
							// Leaves only the one-entry loop, so a combination that fails the
							// check is skipped and the next one is tried.
							break;
						}
					}
					
					// check MonitoringParamMgmtVO
					if(!collectMgmtService.isModuleExist(deviceId, mpmVo)) {
						// Returns at once on failure. Combinations registered earlier in this loop
						// are not undone here.
						if(!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertEmailList, alertConditionList)) {
							Map<String, Object> model = new HashMap<>();
							model.put("status", "f");
							model.put("message", "snmp monitor registering failed");
							return model;
						}
						registFlg = true;
					}				
					else {
					
						// An existing entry is an error only when there is a single combination.
						// With several combinations it counts as handled, so existing ones do not
						// block the rest.
						if(newChgMonModParamLists.size() == 1) {
							Map<String, Object> model = new HashMap<>();
							model.put("status", "f");
							model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
							return model;
						} else {
							registFlg = true;
						}
	
					}
					break;
				}						
			}
			
			// Fails only when no combination was registered or found to exist, for example when
			// every combination failed the response check.
			if(!registFlg) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
				
				return model;
			}
		} else { // Single (No Multi-Selection)
			
			// Here an unset or non-numeric setting defaults to 0, so the response check is skipped
			// unless it is set to 1.
			int snmpCheckSkip = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"),0);
			if(snmpCheckSkip == 1) {
				//call SnmpResponse Check
				boolean isOk = watchItemSnmpCheck(monModId, monItemId, rawMonModParamList, chgMonModParamList, defChgWatchItemList);
				if(!isOk) {
					Map<String, Object> model = new HashMap<>();
					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));
					return model;
				}
			}
			
			// check MonitoringParamMgmtVO
			if(collectMgmtService.isModuleExist(deviceId, mpmVo)) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
				return model;
			}
			
			if(!registerSnmpMonitoringService(dev, mpmVo, svcVo, alertEmailList, alertConditionList)) {
				Map<String, Object> model = new HashMap<>();
				model.put("status", "f");
				model.put("message", "snmp monitor registering failed");
				return model;
			}
		}
		
		Map<String, Object> model = new HashMap<>();
		model.put("status", "s");
		model.put("message", "");	
		return model;
	}

	// standalone registering of SNMP monitoring items
	private Map<String, Object> snmpMonitoringRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		// Stays "s" unless a registration step fails. The message is empty on success.
		String status = "s";

		Integer deviceId = getParamInteger(req, "device_id", null);
		String snmpOid = req.getParameter("oid");

		Integer cautionDetectUse = getParamInteger(req, "caution_detect_use", 0);
		String cautionDetectType = getParamString(req, "caution_detect_type", "");
		Integer catutionInteger = getParamInteger(req, "caution_integer", 0);
		Integer catutionFraction = getParamInteger(req, "caution_fraction", 0);
		String cautionValueString = new StringBuilder(String.valueOf(getParamString(req, "caution_integer")))
			.append(getParamString(req, "caution_fraction")).toString();

		Integer warningDetectUse = getParamInteger(req, "warning_detect_use", 0);
		String warningDetectType = getParamString(req, "warning_detect_type", "");
		Integer warningInteger = getParamInteger(req, "warning_integer", 0);
		Integer warningFraction = getParamInteger(req, "warning_fraction", 0);
		String warningValueString = new StringBuilder(String.valueOf(getParamString(req, "warning_integer")))
			.append(getParamString(req, "warning_fraction")).toString();

		Integer abnormalityDetectUse = getParamInteger(req, "abnormality_detect_use", 0);

		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
		// The test uses the raw text of both fields, so a caution condition is built whenever
		// either field was sent with any text.
		if (!cautionValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("1");
			cond.setOperator(cautionDetectType);
			// Built from the parsed integers, not the raw text: integer 85 and fraction 5 give
			// "85.5". A half that is absent uses its default of 0, so an integer alone gives
			// "85.0".
			cond.setCondValue(catutionInteger + "." + catutionFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(cautionDetectUse));

			alertConditionList.add(cond);
		}
		if (!warningValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("2");
			cond.setOperator(warningDetectType);
			cond.setCondValue(warningInteger + "." + warningFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(warningDetectUse));

			alertConditionList.add(cond);
		}
		// Abnormality shares alert type "1" with caution and uses the fixed operator "2" and value
		// "2". No detect-use flag is set. The info view tells the two apart only by the collect
		// name "if_sts".
		if (abnormalityDetectUse == 1) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(null);
			cond.setAlertType("1");
			cond.setOperator("2");
			cond.setCondValue("2");
			cond.setJudgeCount(0);
			cond.setPriority(0);

			alertConditionList.add(cond);
		}

		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
		String sysObjectId = dev.getSysObjectId();
		String community = dev.getCommunity();

		String message = "";
		String oid = "";
		String targetName = "";

		// 인터페이스 모니터링의 경우 OID와 target이 : 로 붙어있으므로 분리가 필요함
		int pos = snmpOid.indexOf(":");

		if (pos > 0) {
			oid = snmpOid.substring(0, pos);

			targetName = snmpOid.substring(pos + 1);
		} else {
			oid = snmpOid;
		}

		// Registration tries the fixed interface OIDs, then plugin modules, then the OID table,
		// and each later stage runs only while this is false. A failed registration still sets it,
		// so a later stage never retries.
		boolean registerProcessCompleted = false; //등록여부
		
		//중복인지 체크
		Integer collectId = collectMgmtService.selectExistSnmpCollectId(dev.getDeviceId(), oid, targetName);
		if(collectId != null) {
			Map<String, String> collectInfo = collectMgmtService.selectCollect(null, deviceId, collectId);
			
			String collectType = collectInfo.get("collect_type");
			String collectName = collectInfo.get("collect_name");
			
			String existCollect = CollectDisplayUtil.buildCollectTitle(dev.getSysObjectId(), collectType, "", collectName, "", targetName, req.getLocale(), "0");
			String args[] = {existCollect};
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated_oid", args, req.getLocale());
			
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", message);
			
			return model;
		}

		// IF_STS
		if (oid.startsWith("1.3.6.1.4.1.9999.100.0.4.0")) {
			String collectName = "if_sts";
			String ifName = targetName;

			if (!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.0", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}

			registerProcessCompleted = true;
		}
		// BPS_I
		else if (oid.startsWith("1.3.6.1.4.1.9999.100.0.4.2")) {
			String collectName = "bps_i";
			String ifName = targetName;

			if (!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.4.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}

			registerProcessCompleted = true;
		}
		// BPS_O
		else if (oid.startsWith("1.3.6.1.4.1.9999.100.0.5.2")) {
			String collectName = "bps_o";
			String ifName = targetName;

			if (!registerSnmpMonitoringService(dev, collectName, community, "1.3.6.1.4.1.9999.100.0.5.2", ifName, alertConditionList)) {
				message = "snmp monitor registering failed";
				status = "f";
			}

			registerProcessCompleted = true;
		}

		// plugin 에 등록된 모듈인지 확인하여 등록함
		if (!registerProcessCompleted) {
			// The plugin is chosen by the device's sysObjectId. The first module whose OID
			// prefixes the requested OID is used, and the loop stops there.
			PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);

			for (String curOid : scannedpluginObject.getPluginModules().keySet()) {
				PluginModule module = scannedpluginObject.getPluginModules().get(curOid);

				/*
				 * PluginModule 에서 지원하는 OID 와 현재 모니터 동록하려는 OID 가 맞는지 확인 <br/>
				 */
				if (oid.startsWith(module.getOid())) {
					String collectName = module.getOidTitle();

					if (!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
						message = "snmp monitor registering failed";
						status = "f";
					}

					registerProcessCompleted = true;
					break;
				}
			}
		}

		// OID 테이블을 검색하여 등록함
		if (!registerProcessCompleted) {
			OidMgmtService oidMgmtService = new OidMgmtService();

			// Exact lookup. When no row matches, the reply is a failure naming the OID, and the
			// error is logged.
			OidMgmtVO oidObject = oidMgmtService.selectOid(oid);

			if (oidObject != null) {
				String collectName = oidObject.getTitle();

				if (!registerSnmpMonitoringService(dev, collectName, community, oid, targetName, alertConditionList)) {
					message = "snmp monitor registering failed";
					status = "f";
				}
			} else {
				message = new StringBuilder("[").append(oid).append("] is not registed.").toString();
				status = "f";

				logger.error(message);
			}

			registerProcessCompleted = true;
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	// NetStare Client 에서 온 요청에 대한 Action 역할을 처리하는 메소드<br/>
	private Map<String, Object> snmpMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		Integer collectId = getParamInteger(req, "collect_id", null);

		String analysisType = "";
		int cautionCount = 0;
		int warningCount = 0;

		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();

		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		// 수신된 파라미터를 parsing 하여 필요한 형태의 데이터셋으로 변경하도록 한다.
		try {

			JSONObject paramJsonObj = new JSONObject();

			// Both parameters are Base64-decoded before parsing. A decode or parse error, or a
			// value of the wrong JSON type, lands in the catch and nothing is saved.
			String jsonString = getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");

			JSONParser jParser = new JSONParser();

			paramJsonObj = (JSONObject) jParser.parse(jsonString);

			mailAddressList = (JSONArray) jParser.parse(mailAddr);

			analysisType = (String) paramJsonObj.get("analysisType");
			// Counts must arrive as JSON strings, because a JSON number fails the String cast and
			// the catch below answers with the generic failure. A missing or non-numeric string
			// gives 0.
			cautionCount = NumberUtils.toInt((String) paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String) paramJsonObj.get("warningCount"));

			if (paramJsonObj.containsKey("defChgWatchItemList")) {
				defChgWatchItemList = (JSONArray) paramJsonObj.get("defChgWatchItemList");
			}
			if (paramJsonObj.containsKey("chgMonModParamList")) {
				chgMonModParamList = (JSONArray) paramJsonObj.get("chgMonModParamList");
			}
			if (paramJsonObj.containsKey("siteObjectList")) {
				siteObjectList = (JSONArray) paramJsonObj.get("siteObjectList");
			}
			if (paramJsonObj.containsKey("matchObjectList")) {
				matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");
			}

		} catch (Exception ex) {

			logger.error(ex.getMessage(), ex);

			Map<String, Object> model = new HashMap<String, Object>();

			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));

			return model;
		}

		String monAction = MonParamJson.getParamValue(defChgWatchItemList, "mon_action");

		// snmp monitoring일경우 snmp response 점검을 실시함
		if (monAction.equals("1")) {

			// Missing or non-numeric config yields 0, which skips the SNMP response check.
			int snmpCheckSkip = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_response_check"), 0);

			// snmp_response_check 설정이 1인 경우에만 점검함
			if (snmpCheckSkip == 1) {

				MonitoringParamMgmtVO vo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);

				boolean isOk = watchItemSnmpCheck(vo.getMonModId(), vo.getMonItemId(), MonParamJson.parseArray(vo.getMonModParam()), chgMonModParamList, defChgWatchItemList);

				if (!isOk) {

					Map<String, Object> model = new HashMap<String, Object>();

					model.put("status", "f");
					model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.watch.item.snmp.error", req.getLocale()));

					return model;
				}
			}
		}

		// Starts as failure and becomes "s" only when all three updates return 0. They run in this
		// order, and each runs only if the one before returned 0. Nothing here undoes an earlier
		// update when a later one does not return 0.
		String status = "f";
		String message = "";

		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, modDate);
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);

		// save monitoring param!!!

		// netstare 에서는 edit의 경우 감시이름,ip주소, mon action, 설정변경값, timeout,caution,warning count 정보만
		// 변경할 수 있음
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		mpmVo.setCollectId(collectId);
		mpmVo.setCollectDispNameMod(MonParamJson.getParamValue(defChgWatchItemList, "watch_name"));
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(monAction);
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setModDate(modDate);

		// The stored record is loaded first so that fields not set below keep their saved values.
		// The alert email update uses the collect ID from this loaded record.
		SnmpMonitoringMgmtVO svcVo = collectMgmtService.selectSnmpMonitoring(collectId);

		svcVo.setCommunity(MonParamJson.getParamValue(defChgWatchItemList, "watch_community"));

		// snmp monitoring일경우
		svcVo.setSnmpLevel(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_level"));
		svcVo.setSnmpVersion(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_version"));
		svcVo.setSnmpUserId(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_user_id"));
		// Protocol fields fall back to "0" when the key is absent. The other SNMP fields are
		// copied as given.
		svcVo.setpAuthProtocol((MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_p_auth_protocol", "0")));
		svcVo.setpAuthPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_p_auth_password"));
		svcVo.setSnmpPrivProtocol((MonParamJson.getParamValueOrDefault(defChgWatchItemList, "watch_snmp_priv_protocol", "0")));
		svcVo.setSnmpPrivPassword(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_priv_password"));
		svcVo.setSnmpContextname(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_contextname"));
		svcVo.setSnmpEngined(MonParamJson.getParamValue(defChgWatchItemList, "watch_snmp_engined"));

		svcVo.setModDate(modDate);

		// change conditions
		svcVo.setAlertConditionList(alertConditionList);

		// save
		if (collectMgmtService.updateSnmpMonitoring(svcVo) == 0) {
			if (collectMgmtService.updateCollectMonitoringParam(mpmVo) == 0) {
				if (collectMgmtService.updateCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0) {
					status = "s";
				}
			}
		}

		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	// standalone SNMP monitoring itemm 변경
	private Map<String, Object> snmpMonitoringUpdateStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Integer collectId = getParamInteger(req, "collect_id", null);

		Integer cautionDetectUse = getParamInteger(req, "caution_detect_use", 0);
		String cautionDetectType = getParamString(req, "caution_detect_type", "");
		Integer catutionInteger = getParamInteger(req, "caution_integer", 0);
		Integer catutionFraction = getParamInteger(req, "caution_fraction", 0);
		String cautionValueString = new StringBuilder(String.valueOf(getParamString(req, "caution_integer")))
			.append(getParamString(req, "caution_fraction")).toString();

		Integer warningDetectUse = getParamInteger(req, "warning_detect_use", 0);
		String warningDetectType = getParamString(req, "warning_detect_type", "");
		Integer warningInteger = getParamInteger(req, "warning_integer", 0);
		Integer warningFraction = getParamInteger(req, "warning_fraction", 0);
		String warningValueString = new StringBuilder(String.valueOf(getParamString(req, "warning_integer")))
			.append(getParamString(req, "warning_fraction")).toString();

		Integer abnormalityDetectUse = getParamInteger(req, "abnormality_detect_use", 0);

		// The whole condition list is rebuilt from the request and replaces the stored one, so a
		// condition left out of the request is dropped.
		List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
		if (!cautionValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(collectId);
			cond.setAlertType("1");
			cond.setOperator(cautionDetectType);
			cond.setCondValue(catutionInteger + "." + catutionFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(cautionDetectUse));

			alertConditionList.add(cond);
		}
		if (!warningValueString.isEmpty()) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(collectId);
			cond.setAlertType("2");
			cond.setOperator(warningDetectType);
			cond.setCondValue(warningInteger + "." + warningFraction);
			cond.setJudgeCount(0);
			cond.setPriority(0);
			cond.setDetectUse(String.valueOf(warningDetectUse));

			alertConditionList.add(cond);
		}
		if (abnormalityDetectUse == 1) {
			AlertConditionMgmtVO cond = new AlertConditionMgmtVO();

			cond.setAlertId(null);
			cond.setCollectId(collectId);
			cond.setAlertType("1");
			cond.setOperator("2");
			cond.setCondValue("2");
			cond.setJudgeCount(0);
			cond.setPriority(0);

			alertConditionList.add(cond);
		}

		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		// update alert & condition
		SnmpMonitoringMgmtVO voPrev = collectMgmtService.selectSnmpMonitoring(collectId);
		voPrev.setAlertConditionList(alertConditionList);
		voPrev.setModDate(modDate);

		String status = "s";
		String message = "";

		if (status.equals("s")) {
			// A return of 0 is treated as success, matching the NetStare update.
			if (collectMgmtService.updateSnmpMonitoring(voPrev) == 0) {
				status = "s";
			} else {
				message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
				status = "f";
			}
		}

		Map<String, Object> model = new HashMap<String, Object>();

		model.put("status", status);
		model.put("message", message);

		return model;
	}

	// NetStare Client 에서 온 요청에 대한 Action 역할을 처리하는 메소드<br/>
	private Map<String, Object> snmpMonitoringInfoNetStare(Integer collectId, MonitoringParamMgmtVO mpmVo, Locale locale) throws IOException {
		Map<String, Object> model = new HashMap<String, Object>();

		// A null result means the collect item was not found. When it is found, mpmVo is read
		// directly, so it must not be null then.
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, locale, "SNP");

		if (jObject != null) {
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());

			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", locale));
		}

		return model;
	}

	// standalone SNMP monitoring item 정보 보기
	private Map<String, Object> snmpMonitoringInfoStandalone(Integer collectId, Locale locale) throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		SnmpMonitoringMgmtVO m = collectMgmtService.selectSnmpMonitoring(collectId);

		if (m != null) {

			// Defaults of "0" leave a type unchecked when no condition of that type exists.
			model.put("checkCautionDetect", "0");
			model.put("checkWarningDetect", "0");
			model.put("checkAbnormalityDetect", "0");

			model.put("collectName", m.getCollectName());

			List<AlertConditionMgmtVO> alerts = m.getAlertConditionList();

			for (AlertConditionMgmtVO v : alerts) {
				String val = v.getCondValue();

				String integer = "";
				String fraction = "";

				// "85.5" gives the integer "85" and the fraction "5". "80" gives "80" and an empty
				// fraction.
				if (val.contains(".")) {
					String tmp[] = val.split("\\.");

					integer = tmp[0];
					fraction = tmp[1];
				} else {
					integer = val;
				}

				// For if_sts, any type "1" condition is shown as abnormality instead of caution.
				// When several conditions share a type, the last one in the list sets the values.
				if (v.getAlertType().equals("1")) {
					if (m.getCollectName().equalsIgnoreCase("if_sts")) {
						model.put("checkAbnormalityDetect", "1");
					} else {
						model.put("checkCautionDetect", v.getDetectUse());
						model.put("cautionDetectType", v.getOperator());
						model.put("catutionInteger", integer);
						model.put("catutionFraction", fraction);
					}
				} else if (v.getAlertType().equals("2")) {
					model.put("checkWarningDetect", v.getDetectUse());
					model.put("warningDetectType", v.getOperator());
					model.put("warningInteger", integer);
					model.put("warningFraction", fraction);
				}
			}

			model.put("status", "s");

			return model;
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", locale));

			return model;
		}
	}

	/**
	 * 수집 > Ping 수집 추가 처리
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> pingMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		String jsonString;
		String mailAddr;
		Integer deviceId = null;
		String monModId = "";
		String monItemId = "";
		String monItemName = "";
		String collectName = "";
		String watchName = "";
		String analysisType = "";
		String moduleVersion = "";
		int cautionCount = 0;
		int warningCount = 0;

		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray rawMonModParamList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();

		// One timestamp is taken up front and reused for reg and mod dates and the alert email
		// list, so every row of one registration carries the same time.
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		try {
			/****** 파라미터 추출 ******/
			jsonString = this.getParamBase64DecodedString(req, "json_data", "");
			mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");

			JSONObject paramJsonObj = new JSONObject();

			JSONParser jParser = new JSONParser();
			paramJsonObj = (JSONObject) jParser.parse(jsonString);
			// mail_addr must decode to a JSON array. A JSON object here raises ClassCastException
			// and ends in the catch below.
			mailAddressList = (JSONArray) jParser.parse(mailAddr);

			// deviceId must arrive as a JSON string of digits. A JSON number fails the cast and a
			// missing or non-numeric value fails parseInt. Either way the catch below returns "f".
			deviceId = Integer.parseInt((String) paramJsonObj.get("deviceId"));
			monModId = (String) paramJsonObj.get("monModId");
			monItemId = (String) paramJsonObj.get("monItemId");
			monItemName = (String) paramJsonObj.get("monItemName");
			analysisType = (String) paramJsonObj.get("analysisType");
			collectName = (String) paramJsonObj.get("collectName");
			moduleVersion = (String) paramJsonObj.get("moduleVersion");
			// NumberUtils.toInt yields 0 for a missing or unparsable count, so absent thresholds
			// are stored as 0 rather than failing the request.
			cautionCount = NumberUtils.toInt((String) paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String) paramJsonObj.get("warningCount"));

			// Each list is optional. A missing key keeps the empty array, which is later stored as
			// "[]".
			if (paramJsonObj.containsKey("defChgWatchItemList"))
				defChgWatchItemList = (JSONArray) paramJsonObj.get("defChgWatchItemList");

			if (paramJsonObj.containsKey("rawMonModParamList"))
				rawMonModParamList = (JSONArray) paramJsonObj.get("rawMonModParamList");

			if (paramJsonObj.containsKey("chgMonModParamList"))
				chgMonModParamList = (JSONArray) paramJsonObj.get("chgMonModParamList");

			if (paramJsonObj.containsKey("siteObjectList"))
				siteObjectList = (JSONArray) paramJsonObj.get("siteObjectList");

			if (paramJsonObj.containsKey("matchObjectList"))
				matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");

			// The display name falls back to monItemName when watch_name is absent or empty.
			watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
			if (watchName == null || watchName.equals(""))
				watchName = monItemName;
		} catch (Exception e) {
			// Nothing has been written to the database at this point, so a parse failure only logs
			// and returns the generic failure message.
			logger.error(e.getMessage(), e);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		/****** 메일주소 목록 리턴 ******/
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		/****** 알람 정책 추가 ******/
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);

		/****** 수집정보상세 파라미터 set ******/
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();

		mpmVo.setAnalysisType(analysisType);
		mpmVo.setCollectDispName(monItemName);
		mpmVo.setCollectDispNameMod(watchName);
		// collectId stays null until the collect insert below supplies it.
		mpmVo.setCollectId(null);
		mpmVo.setDel("0");
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonModId(monModId);
		mpmVo.setMonItemId(monItemId);
		// The unmodified parameter list goes to monModParam and the changed list to monItemParam,
		// each serialized as a JSON string.
		mpmVo.setMonModParam(rawMonModParamList.toJSONString());
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setMonitoringId(null);
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setVersion(moduleVersion);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setRegDate(nowDate);
		mpmVo.setModDate(nowDate);

		// The duplicate check is keyed by device, monItemId and the ip_addr from
		// defChgWatchItemList. It runs before any insert, so a duplicate writes nothing.
		if (this.collectMgmtService.selectCollectMonitoringParamByIpAddress(deviceId, monItemId, mpmVo.getIpAddress()) != null) {
			Map<String, Object> model = new HashMap<>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
			return model;
		}

		/****** ICMP 처리 ******/
		String status = "f";
		String message = "";
		PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());

		pVo.setCollectType("PNG");
		pVo.setGroupId(dev.getGroupId());
		pVo.setDeviceId(dev.getDeviceId());
		pVo.setDeviceName(dev.getDeviceName());
		pVo.setDeviceIp(dev.getDeviceIp());
		pVo.setMonitorInterval(dev.getMonitorInterval());
		pVo.setCollectName(collectName);
		pVo.setModDate(nowDate);
		pVo.setRegDate(nowDate);
		pVo.setAlertConditionList(alertConditionList);

		/** 장비의 Ping 설정이 꺼져 있으면 삭제 상태로 등록 **/
		if (dev.getPing().equalsIgnoreCase("1"))
			pVo.setDeleted(false);
		else
			pVo.setDeleted(true);

		// insertPingMonitoring returns 0 on success and must fill in collectId. The parameter row
		// and the alert emails are then keyed by that id, each insert running only if the one
		// before returned 0. Any nonzero result, or a null id, leaves status at "f".
		if (this.collectMgmtService.insertPingMonitoring(pVo) == 0 && pVo.getCollectId() != null) {
			mpmVo.setCollectId(pVo.getCollectId());
			if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0)
				if (this.collectMgmtService.insertCollectAlertEmail(pVo.getCollectId(), alertEmailList) == 0)
					status = "s";
		}

		// Failure of any kind gets the generic message. On success the message stays empty.
		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		return model;
	}

	/**
	 * 수집 > Ping Monitoring 추가 처리 (독립형)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> pingMonitoringRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		Integer deviceId = this.getParamInteger(req, "device_id", null);
		String pingType = req.getParameter("ping_type");

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		boolean isChanged = false;
		// Any ping_type other than "run", including an unexpected value, takes the "ttl" branch.
		if (pingType.equals("run")) {
			// 이미 등록이 되어있는 지 여부를 판단
			String extCond = " and collect_name ='run' ";

			// Only one "run" ping collect is allowed per device. An existing one is reported by
			// its display title.
			if (collectMgmtService.isExistCollectExt(dev.getDeviceId(), "PNG", extCond)) {
				String existCollect = CollectDisplayUtil.buildCollectTitle("", "PNG", "", "run", "", "", req.getLocale(), "0");
				String[] args = { existCollect };
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated_oid", args, req.getLocale()));
				return model;
			}

			PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());

			pVo.setCollectType("PNG");
			pVo.setGroupId(dev.getGroupId());
			pVo.setDeviceId(dev.getDeviceId());
			pVo.setDeviceName(dev.getDeviceName());
			pVo.setDeviceIp(dev.getDeviceIp());
			pVo.setMonitorInterval(dev.getMonitorInterval());
			pVo.setCollectName("run");
			pVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			pVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			/** 장비의 Ping 설정이 꺼져 있으면 삭제 상태로 등록 **/
			if (dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);

			/***** 수집 장비 등록***/
			collectMgmtService.insertPingMonitoring(pVo);
			isChanged = true;
		} else {
			// 이미 등록이 되어있는 지 여부를 판단
			String extCond = " and collect_name ='ttl' ";

			// Only one "ttl" ping collect is allowed per device, checked the same way as "run".
			if (collectMgmtService.isExistCollectExt(dev.getDeviceId(), "PNG", extCond)) {
				String existCollect = CollectDisplayUtil.buildCollectTitle("", "PNG", "", "ttl", "", "", req.getLocale(), "0");
				String[] args = { existCollect };
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated_oid", args, req.getLocale()));
				return model;
			}

			PingMonitoringMgmtVO pVo = new PingMonitoringMgmtVO(dev.getMonitorInterval());

			pVo.setCollectType("PNG");
			pVo.setGroupId(dev.getGroupId());
			pVo.setDeviceId(dev.getDeviceId());
			pVo.setDeviceName(dev.getDeviceName());
			pVo.setDeviceIp(dev.getDeviceIp());
			pVo.setMonitorInterval(dev.getMonitorInterval());
			pVo.setCollectName("ttl");
			pVo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			pVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			/** 장비의 Ping 설정이 꺼져 있으면 삭제 상태로 등록 **/
			if (dev.getPing().equalsIgnoreCase("1"))
				pVo.setDeleted(false);
			else
				pVo.setDeleted(true);

			/***** 수집 장비 등록***/
			collectMgmtService.insertPingMonitoring(pVo);
			isChanged = true;
		}

		Map<String, Object> model = new HashMap<String, Object>();

		// Both branches set isChanged once their duplicate check passes, so this reply is "s" in
		// every case that reaches it.
		if (isChanged)
			model.put("status", "s");
		else
			model.put("status", "f");

		return model;
	}

	/**
	 * 수집 > Port Monitoring 추가 처리 (NetStare)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> portMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		String jsonString;
		String mailAddr;
		Integer deviceId = null;
		String monModId = "";
		String monItemId = "";
		String monItemName = "";
		String collectName = "";
		String watchName = "";
		String analysisType = "";
		String moduleVersion = "";
		int cautionCount = 0;
		int warningCount = 0;

		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray rawMonModParamList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();

		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		try {
			/****** 파라미터 추출 ******/
			jsonString = this.getParamBase64DecodedString(req, "json_data", "");
			mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");

			JSONObject paramJsonObj = new JSONObject();
			JSONParser jParser = new JSONParser();
			paramJsonObj = (JSONObject) jParser.parse(jsonString);
			mailAddressList = (JSONArray) jParser.parse(mailAddr);

			deviceId = Integer.parseInt((String) paramJsonObj.get("deviceId"));
			monModId = (String) paramJsonObj.get("monModId");
			monItemId = (String) paramJsonObj.get("monItemId");
			monItemName = (String) paramJsonObj.get("monItemName");
			analysisType = (String) paramJsonObj.get("analysisType");
			collectName = (String) paramJsonObj.get("collectName");
			moduleVersion = (String) paramJsonObj.get("moduleVersion");
			cautionCount = NumberUtils.toInt((String) paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String) paramJsonObj.get("warningCount"));

			if (paramJsonObj.containsKey("defChgWatchItemList"))
				defChgWatchItemList = (JSONArray) paramJsonObj.get("defChgWatchItemList");

			if (paramJsonObj.containsKey("rawMonModParamList"))
				rawMonModParamList = (JSONArray) paramJsonObj.get("rawMonModParamList");

			if (paramJsonObj.containsKey("chgMonModParamList"))
				chgMonModParamList = (JSONArray) paramJsonObj.get("chgMonModParamList");

			if (paramJsonObj.containsKey("siteObjectList"))
				siteObjectList = (JSONArray) paramJsonObj.get("siteObjectList");

			if (paramJsonObj.containsKey("matchObjectList"))
				matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");

			watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
			if (watchName == null || watchName.equals(""))
				watchName = monItemName;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		/****** 메일주소 목록 리턴 ******/
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		/****** 알람 정책 추가 ******/
		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);

		/****** 수집정보상세 파라미터 set ******/
		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();

		mpmVo.setAnalysisType(analysisType);
		mpmVo.setCollectDispName(monItemName);
		mpmVo.setCollectDispNameMod(watchName);
		mpmVo.setCollectId(null);
		mpmVo.setDel("0");
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonModId(monModId);
		mpmVo.setMonItemId(monItemId);
		mpmVo.setMonModParam(rawMonModParamList.toJSONString());
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setMonitoringId(null);
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setVersion(moduleVersion);
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setRegDate(nowDate);
		mpmVo.setModDate(nowDate);

		// Port registration checks for duplicates through isModuleExist with the whole parameter
		// VO, not by IP address as the ping path does.
		if (collectMgmtService.isModuleExist(deviceId, mpmVo)) {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
			return model;
		}

		PortMonitoringMgmtVO svcVo = new PortMonitoringMgmtVO(dev.getMonitorInterval());

		svcVo.setCollectType("PMT");
		svcVo.setDeviceIp(dev.getDeviceIp());
		svcVo.setDeviceId(dev.getDeviceId());
		svcVo.setGroupId(dev.getGroupId());
		svcVo.setDeviceName(dev.getDeviceName());
		svcVo.setProtocol("TCP");
		svcVo.setMonitorInterval(dev.getMonitorInterval());
		svcVo.setCollectName(collectName);
		// The NetStare port collect stores "0" as its target, while the standalone path stores the
		// actual port number.
		svcVo.setTarget("0");
		svcVo.setRegDate(nowDate);
		svcVo.setAlertConditionList(alertConditionList);

		String status = "f";
		String message = "";
		// Same chain as the ping case. The port insert must return 0 and yield a collectId before
		// the parameter row and the alert emails are written under it.
		if (this.collectMgmtService.insertPortMonitoring(svcVo) == 0 && svcVo.getCollectId() != null) {
			mpmVo.setCollectId(svcVo.getCollectId());
			if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0)
				if (this.collectMgmtService.insertCollectAlertEmail(svcVo.getCollectId(), alertEmailList) == 0)
					status = "s";
		}

		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		// Besides status, the reply returns the display name and module/item ids so the caller can
		// identify what was registered.
		model.put("collectNm", mpmVo.getCollectDispName());
		model.put("monItemId", mpmVo.getMonItemId());
		model.put("monModId", mpmVo.getMonModId());
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	/**
	 * 수집 > Port Monitoring 추가 처리 (독립형)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> portMonitoringRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		Integer deviceId = this.getParamInteger(req, "device_id", null);
		String port = req.getParameter("port_num");

		/****** Device 정보 가져오기 ******/
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);

		// status starts at "s" and is turned to "f" only when the insert returns nonzero.
		String status = "s";
		String message = "";

		// isDigits is false for null, empty, signed or decimal input, so only a run of digit
		// characters gets past here.
		if (!NumberUtils.isDigits(port)) {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		// port has passed the isDigits check above, so only digit characters are appended into
		// this condition.
		String extCond = new StringBuilder(" and TARGET = '").append(port).append("' ").toString();

		// The duplicate test is per device and port number. An existing collect on the same port
		// returns the duplicated message without inserting.
		if (!collectMgmtService.isExistCollect(dev.getDeviceId(), "PMT", extCond)) {
			PortMonitoringMgmtVO svcVo = new PortMonitoringMgmtVO(dev.getMonitorInterval());

			svcVo.setCollectType("PMT");
			svcVo.setDeviceIp(dev.getDeviceIp());
			svcVo.setDeviceId(dev.getDeviceId());
			svcVo.setGroupId(dev.getGroupId());
			svcVo.setDeviceName(dev.getDeviceName());
			svcVo.setMonitorInterval(dev.getMonitorInterval());
			svcVo.setProtocol("TCP");
			svcVo.setCollectName("port");
			svcVo.setTarget(port);
			svcVo.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

			/***** 수집 장비 등록***/
			if (this.collectMgmtService.insertPortMonitoring(svcVo) != 0) {
				message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
				status = "f";
			}
		} else {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
			return model;
		}

		Map<String, Object> model = new HashMap<String, Object>();

		if (status.equals("s"))
			model.put("status", "s");
		else
			model.put("status", "f");

		model.put("message", message);

		return model;
	}

	/**
	 * 수집 > Port Monitoring 수정 처리 (독립형)
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return Map
	 */
	private Map<String, Object> portMonitoringUpdateStandalone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/****** 파라미터 변수 선언 및 초기화 ******/
		Integer collectId = this.getParamInteger(req, "collect_id", null);
		String target = req.getParameter("port_num");
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		// 기존 등록된 대상 가져오기
		PortMonitoringMgmtVO voPrev = collectMgmtService.selectPortMonitoring(collectId);

		/****** 수집 장비 업데이트 ******/
		PortMonitoringMgmtVO voNew = new PortMonitoringMgmtVO(voPrev.getMonitorInterval());
		// Every field except target and modDate is copied from the stored record, so an update
		// changes only the port and keeps the original regDate.
		voNew.setCollectId(collectId);
		voNew.setCollectType("PMT");
		voNew.setDeviceId(voPrev.getDeviceId());
		voNew.setDeviceIp(voPrev.getDeviceIp());
		voNew.setDeviceName(voPrev.getDeviceName());
		voNew.setProtocol(voPrev.getProtocol());
		voNew.setMonitorInterval(voPrev.getMonitorInterval());
		voNew.setTarget(target);
		voNew.setCollectName(voPrev.getCollectName());
		voNew.setModDate(modDate);
		voNew.setRegDate(voPrev.getRegDate());

		String status = "f";
		String message = "";

		// updatePortMonitoring returning 0 is treated as success. Any other value yields the
		// failure message.
		if (this.collectMgmtService.updatePortMonitoring(voNew) == 0)
			status = "s";
		else {
			message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);

		return model;
	}

	/**
	 * 모니터링 정보 파라미터 리스트중 변경하고자 id 관련한 객체를 세팅 한다.
	 *
	 * @param chgMonModParamList              : 모니터링 정보 파라미터
	 * @param jsonMonItem                     : 설정정보 변경용 객체
	 * @param idx                             : value값중 변경하고자하는 index에 해당
	 * @return JSONArray
	 */
	@SuppressWarnings("unchecked")
	private JSONArray setMonItemParam(JSONArray chgMonModParamList, JSONObject jsonMonItem, int idx) {
		// Changes are made on the array returned by MonParamJson.parseArray, and that array is
		// what this method returns.
		JSONArray jsonArray = MonParamJson.parseArray(chgMonModParamList.toJSONString());
		JSONObject jsonObj = null;
		for (int i = 0; i < jsonArray.size(); i++) {
			jsonObj = (JSONObject) jsonArray.get(i);

			// IDs are compared as strings, and only the first entry whose mon_para_id equals
			// paramId is changed. paramValue holds comma-separated values, and idx picks one:
			// "10,20,30" with idx 1 stores "20". An idx past the last value throws
			// ArrayIndexOutOfBoundsException.
			if (jsonObj.get("mon_para_id").toString().equals(jsonMonItem.get("paramId").toString())) {
				String values[] = jsonMonItem.get("paramValue").toString().split(",");
				jsonObj.put("mon_para_value", values[idx]);
				// Stop at the first match, so later entries with the same id keep their values.
				break;
			}
		}
		return jsonArray;
	}

	/**
	 * snmpItemSelected 의 [ "OID", "Value" ] 항목을 { "paramId", "paramValue" } 객체 목록으로 생성 한다.
	 *
	 * @return JSONArray
	 */
	@SuppressWarnings("unchecked")
	private JSONArray getSnmpItemSelectedList(JSONObject paramJsonObj) {
		JSONArray result = new JSONArray();
		// Without the snmpItemSelected key, the result is an empty array.
		if (paramJsonObj.containsKey("snmpItemSelected")) {
			JSONArray snmpItemSelectedList = (JSONArray) paramJsonObj.get("snmpItemSelected");

			JSONArray jsonObj = null;

			for (int i = 0; i < snmpItemSelectedList.size(); i++) {
				// Each snmpItemSelected entry must be a JSON array whose first element is the id
				// and second the value. ["p1", "10,20"] becomes
				// {"paramId":"p1","paramValue":"10,20"}, and elements after the second are
				// ignored.
				jsonObj = (JSONArray) snmpItemSelectedList.get(i);
				String paramId = jsonObj.get(0).toString();
				String values = jsonObj.get(1).toString();
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("paramId", paramId);
				jsonItem.put("paramValue", values);
				result.add(jsonItem);
			}
		}

		return result;
	} 
	
	// ,====================================
	// | UrlMonitoring
	// '====================================
	
	@RequestMapping(value = "/col/urlMonitoringInfo.do")
	public @ResponseBody Map<String, Object> urlMonitoringInfo(HttpServletRequest req, HttpServletResponse resp)
	{
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		model = commonMonitoringInfo("URL", req, resp);		
	
		// content info 획득
		int collectId = (int)model.get("collectId");
		
		Map<String, Object> originalContents = urlContMgmtService.selectOriginalContent(collectId);
		
		if(originalContents != null) {
			model.put("paramOriginal", originalContents.get("url_content"));
		}
		
		return model;
	}
	
	@RequestMapping(value = "/col/urlMonitoringRegister.do")
	public @ResponseBody Map<String, Object> urlMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{		
		Map<String, Object> model = new HashMap<String, Object>();
		String moduleVersion = getParamString(req, "module_version", "0");		

		if(ModuleVersionCheck.isUnsetVersion(moduleVersion))
			model = urlMonitoringRegisterNetStare(req, resp);
		else
			model = urlMonitoringRegisterNetStare(req, resp);
		
		if(((String)model.get("status")).equals("s")) {
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;
	}
	
	private Map<String, Object> urlMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		
		model = commonMonitoringRegisterNetStare("URL", req, resp);		
		
		// URL original 저장
		String urlwatchType = getParamString(req, "url_watch_type", "");
		if(((String)model.get("status")).equals("s") && urlwatchType.equals("ORG")) {
		
			String paramOriginal = getParamBase64DecodedString(req, "param_original", "").trim();
			
			int collectId = (int)model.get("collectId");
			
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("collectId", collectId);			
			param.put("urlContent", paramOriginal);
			param.put("urlContentSize", paramOriginal.length());
			param.put("urlHeader", "");
			param.put("urlHeaderSize", 0);
			param.put("originalFlg", 1);	
			
			urlContMgmtService.insertContentData(param);
		}		
		
		return model;
	}
	
	
	@RequestMapping(value = "/col/urlMonitoringUpdate.do")
	public @ResponseBody Map<String, Object> urlMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		
		Map<String, Object> model = new HashMap<String, Object>();		
		model = urlMonitoringUpdateNetStare(req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
		}
		
		return model;
	}
	
	private Map<String, Object> urlMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model = commonMonitoringUpdateNetStare("URL", req, resp);
		
		// URL original 저장
		String urlwatchType = getParamString(req, "url_watch_type", "");
		String saveGeneration = getParamString(req, "saveGeneration", "");
		
		if(((String)model.get("status")).equals("s")) {
		
			String paramOriginal = getParamBase64DecodedString(req, "param_original", "").trim();
		
			int collectId = (int)model.get("collectId");

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("collectId", collectId);			
			param.put("urlContent", paramOriginal);
			param.put("urlContentSize", paramOriginal.length());
			param.put("urlHeader", "");
			param.put("urlHeaderSize", 0);
			param.put("originalFlg", "1");	
			param.put("saveGeneration", saveGeneration);
			
			int rtn = urlContMgmtService.deleteUrlContentDataByGeneration(param);			
			rtn = urlContMgmtService.deleteUrlContentData(param);
			
			if(urlwatchType.equals("ORG"))
				rtn = urlContMgmtService.insertContentData(param);			
		}
		
		return model;
	}	
	
	private String urlMonitoringRemove(Integer collectId, java.util.Locale locale, boolean flush) throws IOException
	{	
		// Collect ID로 monitoringInfo 삭제
		if(collectMgmtService.removeCollectMonitoringParam(collectId)==0)
		{
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("collectId", collectId);
			// collect ID에 따른 url Contents 삭제
			urlContMgmtService.deleteUrlContentData(param);
			return removeCollect(collectId,flush);
		} 
		else 
		{
			return "f";
		}
	}
	


	// ,====================================
	// | MqttMonitoring
	// '====================================

	@RequestMapping(value = "/col/mqttMonitoringInfo.do")
	public @ResponseBody Map<String, Object>  mqttMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {		
	
		Integer groupId = getParamInteger(req, "group_id", null);
		Integer deviceId = getParamInteger(req, "device_id", null);
		Integer collectId = getParamInteger(req, "collect_id", null);
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		MqttMgmtVO m = collectMgmtService.selectMqttCollection(collectId);
		if (m != null) {
			model.put("mqtt_collect_name", m.getCollectName());
			model.put("mqtt_topic", m.getMqttTopic());
			model.put("user_id", m.getUserId());
			model.put("password", m.getUserPassword());
			model.put("app_rexp", m.getAppRexp());
			model.put("group_id", groupId);
			model.put("device_id", deviceId);
			model.put("status", "s");
			
			// get mail list
			List<AlertEmailVO> alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
			JSONArray mailAddrList = new JSONArray();
			JSONObject obj;
			if (alertEmailList != null) {
				for (AlertEmailVO vo : alertEmailList) {
					obj = new JSONObject();
					obj.put("alert_email_id", vo.getAlertEmailId());
					obj.put("mail_use",		vo.getMailUse());
					obj.put("mail_address",	vo.getMailAddress());
					mailAddrList.add(obj);
				}
				model.put("mailAddrList", mailAddrList);
			}
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}
		
		return model;		
	}

	@RequestMapping(value = "/col/mqttMonitoringRegister.do")
	public @ResponseBody Map<String, Object>  mqttMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String mqttCollectName = getParamBase64DecodedString(req, "mqtt_collect_name", "");
		String mqttTopic = getParamBase64DecodedString(req, "mqtt_topic", "");
		String userId = req.getParameter("user_id");
		String password = req.getParameter("password");
		String appRexp = getParamBase64DecodedString(req, "app_rexp", "");

		Integer deviceId = getParamInteger(req, "device_id", null);		
		String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
		
		mqttTopic = mqttTopic.trim();
		
		String status = "f";
	    String message = "";
		
		boolean isChanged = false;
		
		//device 기본 정보 획득
		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);		
			
		String protocol="MQTT";			
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");			
		String deviceIp = dev.getDeviceIp();
		String deviceName = dev.getDeviceName();
			
		MqttMgmtVO vo = new MqttMgmtVO();
		vo.setCollectId(null);
		vo.setCollectType("MQT");
		vo.setCollectName(mqttCollectName);
		vo.setDeviceIp(deviceIp);
		vo.setDeviceId(deviceId);
		vo.setGroupId(dev.getGroupId());
		vo.setDeviceName(deviceName);
		vo.setProtocol(protocol);
		vo.setPort(1883);
		vo.setMqttTopic(mqttTopic);	
		vo.setUserId(userId);
		vo.setUserPassword(password);
		vo.setAppRexp(appRexp);
		vo.setRegDate(regDate);	
			
		JSONParser jParser = new JSONParser();
		JSONArray mailAddressList = new JSONArray();
		try {
			mailAddressList = (JSONArray) jParser.parse(mailAddr);
		} catch (ParseException e1) {
			//no operation
		}
		final String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, nowDate);
		
		if (collectMgmtService.insertMqttCollection(vo) == 0) {
			if (collectMgmtService.insertCollectAlertEmail(vo.getCollectId(), alertEmailList) == 0) {
				status = "s";
				isChanged = true;
				MqttServerManager.getInstance().addSubscriber(vo);
			}
		} else {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			
		}
		
		if(isChanged) {
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("message", message);
		model.put("status", status);
		return model;		
	}
		
	@RequestMapping(value = "/col/mqttMonitoringUpdate.do")
	public @ResponseBody Map<String,Object> mqttMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Integer collectId = getParamInteger(req, "collect_id", null);
		String mqttCollectName = getParamBase64DecodedString(req, "mqtt_collect_name", "");
		String mqttTopic = getParamBase64DecodedString(req, "mqtt_topic", "");
		String userId = req.getParameter("user_id");
		String password = req.getParameter("password");
		String appRexp = getParamBase64DecodedString(req, "app_rexp", "");		
		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");
		
		mqttTopic = mqttTopic.trim();
		
		MqttMgmtVO voPrev = collectMgmtService.selectMqttCollection(collectId);
		MqttMgmtVO voNew = new MqttMgmtVO();
		
		voNew.setCollectId(collectId);
		voNew.setCollectType("MQT");		
		voNew.setDeviceId(voPrev.getDeviceId());
		voNew.setGroupId(voPrev.getGroupId());
		voNew.setDeviceIp(voPrev.getDeviceIp());
		voNew.setDeviceName(voPrev.getDeviceName());
		voNew.setProtocol(voPrev.getProtocol());
		voNew.setCollectName(mqttCollectName);
		voNew.setMonitorInterval(voPrev.getMonitorInterval());
		voNew.setMqttTopic(mqttTopic);	
		voNew.setUserId(userId);
		voNew.setUserPassword(password);
		voNew.setAppRexp(appRexp);
		voNew.setRegDate(regDate);
		voNew.setModDate(regDate);
		
		String status = "s";		
		String message = "";
		
		JSONParser jParser = new JSONParser();
		JSONArray mailAddressList = new JSONArray();
		try {
			mailAddressList = (JSONArray) jParser.parse(mailAddr);
		}
		catch (ParseException e1) {
			//Nothing to do
		}
		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, regDate);
		
		if (status.equals("s")) {
			if (collectMgmtService.updateMqttCollection(voNew) == 0) {
				collectMgmtService.updateCollectAlertEmail(collectId, alertEmailList);
				status = "s";
				// a subscriber is kept under its topic: a new topic takes a new subscriber
				if (mqttTopic.equals(voPrev.getMqttTopic())) {
					MqttServerManager.getInstance().updateSubscriber(voNew);
				} else {
					MqttServerManager.getInstance().deleteSubscriber(voPrev);
					MqttServerManager.getInstance().addSubscriber(voNew);
				}
				SyncManager.startSync();
			} else {
				message = super.getMessages("lsc.common.msg.fail_process_msg", req.getLocale());
				status = "f";
			}
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);		
		
		return model;
	}	
	
	protected String mqttMonitoringRemove(Integer collectId, java.util.Locale locale, boolean flush) throws IOException
	{
		MqttMgmtVO mqtt = collectMgmtService.selectMqttCollection(collectId);
		String status = removeCollect(collectId, flush);
		
		if (collectMgmtService.removeMqttMonitoring(collectId) == 0) {
			status = "s";
			MqttServerManager.getInstance().deleteSubscriber(mqtt);
		} else {
			status = "f";
			logger.error(GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale));
		}
		
		return status;
	}	

	// ,====================================
	// |	CloudWatch Log Monitoring
	// '====================================	
	

	@RequestMapping(value = "/col/aclCloudWatchLogInfo.do")
	public @ResponseBody Map<String, Object>  aclCloudWatchLogInfo(HttpServletRequest req, HttpServletResponse resp) {		
	
		Map<String, Object> model = new HashMap<String, Object>();
		String colType = "ACL";
			
		Integer collectId = getParamInteger(req, "collect_id", null);
			
		// collectMgmt vo 가져오기			
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId,mpmVo, req.getLocale(),colType);
	
		if(jObject != null) {
				
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());
			model.put("collectId", collectId);
				
			// mon mod info 획득
			String deviceId = groupDeviceMgmtService.selectDeviceIdByCollectId(collectId+"");
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.valueOf(deviceId));
			JSONObject watchItemList = getSupportBaseWatchItem(dev, dev.getDeviceId(), colType, mpmVo.getMonItemId(),req.getLocale());
			
			if(watchItemList != null) {			
				model.put("monModParamList", watchItemList.get("monModParamList"));
				model.put("monAnaParamList", watchItemList.get("monAnaParamList"));
				model.put("rawMonModParamList", watchItemList.get("rawMonModParamList"));
			}
			
			model.put("status", "s");
				 
	   } else {			    	
		   model.put("status", "f");
		   model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));			    	
	   }	
		
		return model;				
	}
	
	@RequestMapping(value = "/col/aclCloudWatchLogRegister.do")
	public @ResponseBody Map<String, Object> aclCloudWatchLogRegister(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model = commonMonitoringRegisterNetStare("ACL", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;			
	}
	
	@RequestMapping(value = "/col/aclCloudWatchLogUpdate.do")
	public @ResponseBody Map<String,Object> aclCloudWatchLogUpdate(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();		
		model = commonMonitoringUpdateNetStare("ACL", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
		}		
		return model;	
	}
	
	// ,====================================
	// |	AWS CloudWatch Monitoring 
	// '====================================
	
	
	
	
	@RequestMapping(value = "/col/awsCloudWatchInfo.do")
	public @ResponseBody Map<String, Object> awsCloudWatchInfo(HttpServletRequest req, HttpServletResponse resp) {		
	
		Map<String, Object> model = new HashMap<String, Object>();
		String colType = "ACW";
			
		Integer collectId = getParamInteger(req, "collect_id", null);
			
		// collectMgmt vo 가져오기			
		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);
		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId,mpmVo, req.getLocale(),colType);
	
		if(jObject != null) {
			
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());
			model.put("collectId", collectId);
			
			// mon mod info 획득
			String deviceId = groupDeviceMgmtService.selectDeviceIdByCollectId(collectId+"");
			DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(Integer.valueOf(deviceId));
			JSONObject watchItemList = getSupportBaseWatchItem(dev,dev.getDeviceId(), colType, mpmVo.getMonItemId(),req.getLocale());
			
			if(watchItemList != null) {			
				model.put("monModParamList", watchItemList.get("monModParamList"));
				model.put("monAnaParamList", watchItemList.get("monAnaParamList"));
				model.put("rawMonModParamList", watchItemList.get("rawMonModParamList"));
			}
			
			model.put("status", "s");
			 
		} else {			    	
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));			    	
		}	
		
		return model;				
	}	
	

	@RequestMapping(value = "/col/awsCloudWatchRegister.do")
	public @ResponseBody Map<String, Object> awsCloudWatchRegister(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model = commonMonitoringRegisterNetStare("ACW", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
			// device cache 정보를 수정한다.
			DeviceCache.getInstance().loadCollectList();
		}
		
		return model;			
	}
	
	@RequestMapping(value = "/col/awsCloudWatchUpdate.do")
	public @ResponseBody Map<String,Object> awsCloudWatchUpdate(javax.servlet.http.HttpServletRequest req
			  , javax.servlet.http.HttpServletResponse resp) throws IOException
	{
		Map<String, Object> model = new HashMap<String, Object>();		
		model = commonMonitoringUpdateNetStare("ACW", req, resp);
		
		if (((String)model.get("status")).equals("s")){
			SyncManager.startSync();
		}	
		
		return model;
	}

	// ,====================================
	// | Plugin Collection
	// '====================================

	@RequestMapping(value = "/col/pluginCollectionInfo.do")
	public @ResponseBody Map<String, Object> pluginCollectionInfo(HttpServletRequest req, HttpServletResponse resp) {

		Map<String, Object> model = new HashMap<String, Object>();
		Integer collectId = getParamInteger(req, "collect_id", null);

		PluginCollectionOptVO vo = collectMgmtService.selectCollectPluginOptByCollectId(collectId);
		if (vo == null) {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
			return model;
		}

		// 1) alert condition list
		final List<AlertConditionMgmtVO> alertConditionList = collectMgmtService.selectAlertConditionList(collectId);
		final JSONArray matchObjectList = buildMatchObjectList(alertConditionList);
		
		// 2) collect alert email list
		List<AlertEmailVO> alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
		JSONArray mailAddrList = buildMailAddrList(alertEmailList);

		// 3) exec interval (sec → min)
		int execIntervalMinutes = vo.getExecIntervalSec() / 60;

		model.put("status", "s");
		model.put("collectId", collectId);
		model.put("collectNm", vo.getCollectDispName());

		// plugin info
		model.put("pluginId", vo.getPluginId());
		model.put("pluginVersion", vo.getPluginVersion());
		model.put("pluginConfig", vo.getPluginConfig());

		// Proxy info
		model.put("proxyHost", vo.getProxyHost());
		model.put("proxyPort", vo.getProxyPort());
		model.put("proxyUser", vo.getProxyUser());
		model.put("proxyPassword", vo.getProxyPassword());

		// schedule
		model.put("execIntervalMinutes", "" + execIntervalMinutes);
		model.put("timezone", vo.getTimezoneOffset());

		// monitor options
		model.put("monAction", vo.getMonAction());
		model.put("timeout", vo.getTimeout());

		// alert info
		model.put("matchObjectList", matchObjectList);
		model.put("mailAddrList", mailAddrList);

		return model;
	}

	@RequestMapping(value = "/col/pluginCollectionRegister.do")
	public @ResponseBody Map<String, Object> pluginCollectionRegister(javax.servlet.http.HttpServletRequest req
			, javax.servlet.http.HttpServletResponse resp) throws IOException {
		Map<String, Object> model = pluginCollectionRegisterProcess(req, resp);

		// 성공한 경우	
		if (((String) model.get("status")).equals("s")) {
			// cache info update	
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}

		return model;
	}

	@RequestMapping(value = "/col/pluginCollectionUpdate.do")
	public @ResponseBody Map<String, Object> pluginCollectionUpdate(javax.servlet.http.HttpServletRequest req
			, javax.servlet.http.HttpServletResponse resp) throws IOException {
		Map<String, Object> model = pluginCollectionUpdateProcess(req, resp);

		if (((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}
		return model;
	}

	// プラグイン収集リクエストのパラメータ
	private static class PluginJsonData {
		Integer deviceId;
		String watchName = "";
		String pluginId = "";
		String pluginVersion = "";
		String pluginConfig = "";
		String proxyHost = "";
		String proxyPort = "";
		String proxyUser = "";
		String proxyPassword = "";
		/**
		 * This is always overwritten by the parse. It matches the 60-minute fallback, 60 × 60 =
		 * 3600.
		 */
		int execIntervalSec = 3600;
		String timezone = "";
		String monAction = "";
		Integer timeout = 60;
		JSONArray matchObjectList = new JSONArray();
		List<AlertEmailVO> alertEmailList;
	}

	/**
	 * Builds the request data from the base64 "json_data" object and the "mail_addr" array. The
	 * interval arrives in minutes and is kept in seconds, and a missing or non-numeric value
	 * counts as 60 minutes. So "15" gives 900 and "abc" gives 3600. Any parse or cast error is
	 * thrown to the caller.
	 */
	private PluginJsonData parsePluginJsonData(HttpServletRequest req, String nowDate) throws Exception {
		PluginJsonData data = new PluginJsonData();

		String jsonString = getParamBase64DecodedString(req, "json_data", "");
		String mailAddr = getParamBase64DecodedString(req, "mail_addr", "");

		JSONParser jParser = new JSONParser();
		JSONObject paramJsonObj = (JSONObject) jParser.parse(jsonString);
		JSONArray mailAddressList = (JSONArray) jParser.parse(mailAddr);

		if (paramJsonObj.containsKey("deviceId")) {
			// deviceId must arrive as a JSON string. A JSON number fails the cast, and the caller
			// turns that into the generic failure message.
			data.deviceId = Integer.parseInt((String) paramJsonObj.get("deviceId"));
		}
		// An absent key yields null here, not the empty-string default, because the JSON object
		// returns null for missing keys. Only deviceId and matchObjectList keep their defaults
		// when their keys are absent.
		data.watchName = (String) paramJsonObj.get("watchName");
		data.pluginId = (String) paramJsonObj.get("pluginId");
		data.pluginVersion = (String) paramJsonObj.get("pluginVersion");
		data.pluginConfig = (String) paramJsonObj.get("pluginConfig");
		data.proxyHost = (String) paramJsonObj.get("proxyHost");
		data.proxyPort = (String) paramJsonObj.get("proxyPort");
		data.proxyUser = (String) paramJsonObj.get("proxyUser");
		data.proxyPassword = (String) paramJsonObj.get("proxyPassword");
		// 分単位の実行間隔を秒に変換
		data.execIntervalSec = NumberUtils.toInt((String) paramJsonObj.get("execIntervalMinutes"), 60) * 60;
		data.timezone = (String) paramJsonObj.get("timezone");
		data.monAction = (String) paramJsonObj.get("monAction");
		// A missing or non-numeric timeout falls back to 60.
		data.timeout = NumberUtils.toInt((String) paramJsonObj.get("timeout"), 60);
		if (paramJsonObj.containsKey("matchObjectList")) {
			data.matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");
		}
		data.alertEmailList = getAlertEmailList(mailAddressList, nowDate);

		return data;
	}

	// エラーがなければnull、あればエラーメッセージを返す
	private String validatePluginVersion(PluginJsonData data, Locale locale) {
		try {
			return validatePluginVersionInDb(data, locale);
		} catch (Exception e) {
			logger.error("plugin version check failed.", e);
			return GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", locale);
		}
	}

	private String validatePluginVersionInDb(PluginJsonData data, Locale locale) {
		String pluginId = StringUtils.defaultString(data.pluginId);
		String version = data.pluginVersion;

		// バージョン指定ありの場合は該当バージョンの存在をチェック
		if (!StringUtils.isEmpty(version) && !"active".equalsIgnoreCase(version)) {
			if (!StringUtils.isEmpty(pluginId) && syncDataService.selectPlugin(pluginId, version) != null) {
				return null;
			}
			return GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.plugin.msg.version_not_found",
							new Object[] { StringEscapeUtils.escapeHtml4(pluginId), StringEscapeUtils.escapeHtml4(version) },
							locale);
		}

		// それ以外はアクティブバージョンの存在をチェック
		if (!StringUtils.isEmpty(pluginId) && !StringUtils.isEmpty(syncDataService.selectActivePluginVersion(pluginId))) {
			return null;
		}
		return GlobalMessageSourceAccessor.instance()
				.getMessage("lsc.plugin.msg.active_version_not_found",
						new Object[] { StringEscapeUtils.escapeHtml4(pluginId) }, locale);
	}

	/**
	 * Steps run in this order: parse, version check, display-name check, then save. Each failing
	 * step returns "f" with a message before anything is written.
	 */
	private Map<String, Object> pluginCollectionRegisterProcess(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// One timestamp is used for the registration date, the modification date and the alert
		// email rows, so they all match.
		String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		PluginJsonData data;
		try {
			data = parsePluginJsonData(req, nowDate);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		String versionError = validatePluginVersion(data, req.getLocale());
		if (versionError != null) {
			model.put("status", "f");
			model.put("message", versionError);
			return model;
		}

		DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(data.deviceId);

		// 表示名の重複チェック
		if (collectMgmtService.isCollectDispNameExist(data.deviceId, "PLG", data.watchName)) {
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));
			return model;
		}

		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList("2", new JSONArray(), data.matchObjectList);

		PluginMonitoringMgmtVO pluginMonitorVo = new PluginMonitoringMgmtVO();
		pluginMonitorVo.setCollectType("PLG");
		pluginMonitorVo.setDeviceIp(dev.getDeviceIp());
		pluginMonitorVo.setDeviceId(dev.getDeviceId());
		pluginMonitorVo.setGroupId(dev.getGroupId());
		pluginMonitorVo.setDeviceName(dev.getDeviceName());
		pluginMonitorVo.setProtocol("TCP");
		pluginMonitorVo.setCollectName(data.watchName);
		pluginMonitorVo.setTarget("0");
		pluginMonitorVo.setRegDate(nowDate);
		pluginMonitorVo.setAlertConditionList(alertConditionList);
		pluginMonitorVo.setMonitorInterval(String.valueOf(data.execIntervalSec));

		PluginCollectionOptVO vo = new PluginCollectionOptVO();
		vo.setCollectDispName(data.watchName);
		vo.setCollectDispNameMod(data.watchName);
		vo.setPluginId(data.pluginId);
		vo.setPluginVersion(data.pluginVersion);
		vo.setPluginConfig(data.pluginConfig);
		vo.setProxyHost(data.proxyHost);
		vo.setProxyPort(data.proxyPort);
		vo.setProxyUser(data.proxyUser);
		vo.setProxyPassword(data.proxyPassword);
		vo.setExecIntervalSec(data.execIntervalSec);
		vo.setTimezoneOffset(data.timezone);
		vo.setTimeout(data.timeout);
		vo.setMonAction(data.monAction);
		// Caution and warning counts are fixed at 1 for plugin collections.
		vo.setCautionCount(1);
		vo.setWarningCount(1);
		vo.setRegDate(nowDate);
		vo.setModDate(nowDate);
		vo.setDel("0");

		String status = "f";
		String message = "";
		int collectId = 0;
		try {
			// Only runtime exceptions are caught. On failure the status stays "f" and collectId
			// stays 0 in the reply.
			collectId = collectMgmtService.registerPluginCollection(pluginMonitorVo, alertConditionList, vo,
					data.alertEmailList);
			status = "s";
		} catch (RuntimeException e) {
			logger.error("pluginCollectionRegister failed. deviceId={} watchName={}", data.deviceId, data.watchName, e);
		}

		if (!"s".equals(status)) {
			message = GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}

		model.put("status", status);
		model.put("message", message);
		model.put("collectId", collectId);

		return model;
	}

	private Map<String, Object> pluginCollectionUpdateProcess(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		Integer collectId = getParamInteger(req, "collect_id", null);
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		PluginJsonData data;
		try {
			data = parsePluginJsonData(req, modDate);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		PluginCollectionOptVO before = collectMgmtService.selectCollectPluginOptByCollectId(collectId);
		// This is reached when no option row exists for the id, including when collect_id was not
		// sent.
		if (before == null) {
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		// プラグインの変更は不可
		if (!StringUtils.equals(before.getPluginId(), data.pluginId)) {
			model.put("status", "f");
			model.put("message",
					GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.plugin.msg.plugin_change_not_allowed", req.getLocale()));
			return model;
		}

		String versionError = validatePluginVersion(data, req.getLocale());
		if (versionError != null) {
			model.put("status", "f");
			model.put("message", versionError);
			return model;
		}

		List<AlertConditionMgmtVO> alertConditionList = getAlertConditionList("2", new JSONArray(), data.matchObjectList);

		PluginCollectionOptVO vo = new PluginCollectionOptVO();
		vo.setCollectId(collectId);
		vo.setCollectDispNameMod(data.watchName);
		vo.setPluginId(data.pluginId);
		vo.setPluginVersion(data.pluginVersion);
		vo.setPluginConfig(data.pluginConfig);
		vo.setProxyHost(data.proxyHost);
		vo.setProxyPort(data.proxyPort);
		vo.setProxyUser(data.proxyUser);
		vo.setProxyPassword(data.proxyPassword);
		vo.setExecIntervalSec(data.execIntervalSec);
		vo.setTimezoneOffset(data.timezone);
		vo.setTimeout(data.timeout);
		vo.setMonAction(data.monAction);
		vo.setCautionCount(1);
		vo.setWarningCount(1);
		vo.setModDate(modDate);

		String status = "f";
		String message = "";
		try {
			// The interval is passed both in the option row and as text in seconds. The update
			// flag is set only after the update returns, and a failure in either call leaves the
			// status "f".
			collectMgmtService.updatePluginCollection(vo, alertConditionList, data.alertEmailList, data.watchName,
					String.valueOf(data.execIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");
			status = "s";
		} catch (RuntimeException e) {
			logger.error("pluginCollectionUpdate failed. collectId={}", collectId, e);
		}

		if (!"s".equals(status)) {
			message = GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
		}

		model.put("status", status);
		model.put("message", message);
		model.put("collectId", collectId);

		return model;
	}

	// アラート条件をグループ番号ごとにまとめて画面用のリストに変換
	private JSONArray buildMatchObjectList(List<AlertConditionMgmtVO> alertConditionList) {
		JSONArray matchObjectList = new JSONArray();
		// A null list gives an empty array.
		if (alertConditionList == null) {
			return matchObjectList;
		}

		for (AlertConditionMgmtVO vo : alertConditionList) {
			boolean isGroup = false;

			for (int i = 0; i < matchObjectList.size(); i++) {
				JSONObject obj = (JSONObject) matchObjectList.get(i);
				// Rows are merged by group number, compared as text. The first row of a group
				// supplies the schedule, pattern and match type, and later rows only add a count.
				// Example: (group 3, type 1, count 2) then (group 3, type 2, count 5) give one
				// entry with num 3, detectCautionCount 2 and detectWarningCount 5.
				if (String.valueOf(obj.get("num")).equals(vo.getGroupNum().toString())) {
					if (vo.getAlertType().equals("1")) {
						obj.put("detectCautionCount", vo.getJudgeCount());
					} else if (vo.getAlertType().equals("2")) {
						obj.put("detectWarningCount", vo.getJudgeCount());
					}
					isGroup = true;
					break;
				}
			}

			if (!isGroup) {
				JSONObject matchObj = new JSONObject();
				matchObj.put("month", vo.getMonth());
				matchObj.put("week", vo.getDayOfWeek());
				matchObj.put("day", vo.getDay());
				matchObj.put("hour", vo.getHour());
				matchObj.put("rexp", vo.getCondValue());
				matchObj.put("matchType", vo.getOperator());
				// Alert type "1" fills the caution count and "2" the warning count. Any other type
				// adds neither.
				if (vo.getAlertType().equals("1")) {
					matchObj.put("detectCautionCount", vo.getJudgeCount());
				} else if (vo.getAlertType().equals("2")) {
					matchObj.put("detectWarningCount", vo.getJudgeCount());
				}
				matchObj.put("num", vo.getGroupNum());
				matchObjectList.add(matchObj);
			}
		}

		return matchObjectList;
	}

	private JSONArray buildMailAddrList(List<AlertEmailVO> alertEmailList) {
		JSONArray mailAddrList = new JSONArray();
		// A null list gives an empty array. Otherwise there is one entry per row, in list order.
		if (alertEmailList == null) {
			return mailAddrList;
		}

		for (AlertEmailVO vo : alertEmailList) {
			JSONObject obj = new JSONObject();
			obj.put("alert_email_id", vo.getAlertEmailId());
			obj.put("mail_use", vo.getMailUse());
			obj.put("mail_address", vo.getMailAddress());
			mailAddrList.add(obj);
		}

		return mailAddrList;
	}

	@RequestMapping("/col/metricsMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> metricsMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();

		String colType = req.getParameter("col_type");

		// A missing or empty col_type defaults to "MTR".
		if (StringUtils.isEmpty(colType)) {
			colType = "MTR";
		}

		model = commonMonitoringInfo(colType, req, resp);

		return model;
	}

	// MetricsMonitoringの登録
	@RequestMapping("/col/metricsMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> metricsMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス登録
		model = metricsMonitoringRegisterNetStare(req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {

			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新させる
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	private Map<String, Object> metricsMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		String colType = req.getParameter("col_type");

		if (StringUtils.isEmpty(colType)) {
			colType = "MTR";
		}

		model = commonMonitoringRegisterNetStare(colType, req, resp);

		return model;
	}

	// MetricsMonitoringの編集
	@RequestMapping("/col/metricsMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> metricsMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス更新
		model = metricsMonitoringUpdateNetStare(req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private Map<String, Object> metricsMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		String colType = req.getParameter("col_type");

		if (StringUtils.isEmpty(colType)) {
			colType = "MTR";
		}

		model = commonMonitoringUpdateNetStare(colType, req, resp);

		return model;
	}

	private String metricsMonitoringRemove(Integer collectId, Locale locale, boolean isFinal) throws IOException {
		// The collection itself is removed only when this returns 0. Any other count returns "f"
		// and leaves the collection in place.
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);

		if (chkCount == 0) {
			return removeCollect(collectId, isFinal);
		} else {
			return "f";
		}
	}

	private String pluginCollectionRemove(Integer collectId, boolean isFinal) throws IOException {
		// The plugin option row is removed without a count check before the collection itself.
		collectMgmtService.removeCollectPluginOpt(collectId);
		return removeCollect(collectId, isFinal);
	}

	// O365MonitoringInfo
	@RequestMapping("/col/office365MonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> office365MonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("OFA", req,
				resp);
	}

	// O365Monitoringの登録
	@RequestMapping("/col/office365MonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> office365MonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス登録
		model = commonMonitoringRegisterNetStare("OFA", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {

			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新させる
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	// O365Monitoringの編集
	@RequestMapping("/col/office365MonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> office365MonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス更新
		model = commonMonitoringUpdateNetStare("OFA", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String office365MonitoringRemove(Integer collectId, Locale locale, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);

		if (chkCount == 0) {
			return removeCollect(collectId, isFinal);
		} else {
			return "f";
		}
	}

	@RequestMapping("/col/boxMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> boxMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("BOX",
				req, resp);
	}

	@RequestMapping("/col/boxMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> boxMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス登録
		model = commonMonitoringRegisterNetStare("BOX", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {

			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新させる
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/boxMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> boxMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = new HashMap<String, Object>();

		// デバイス更新
		model = commonMonitoringUpdateNetStare("BOX", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String boxMonitoringRemove(Integer collectId, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);

		if (chkCount == 0) {
			return removeCollect(collectId, isFinal);
		} else {
			return "f";
		}
	}

	@RequestMapping("/col/gwaMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> gwaMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("GWA", req, resp);
	}

	@RequestMapping("/col/gwaMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> gwaMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス登録
		Map<String, Object> model = commonMonitoringRegisterNetStare("GWA", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新する
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/gwaMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> gwaMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス更新
		Map<String, Object> model = commonMonitoringUpdateNetStare("GWA", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String gwaMonitoringRemove(Integer collectId, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);
		// This follows the same rule as the other removals: the collection is removed only when no
		// monitoring parameters remain.
		return (chkCount == 0) ? removeCollect(collectId, isFinal) : "f";
	}

	@RequestMapping("/col/arubaMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> arubaMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("ARB", req, resp);
	}

	@RequestMapping("/col/arubaMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> arubaMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス登録
		Map<String, Object> model = commonMonitoringRegisterNetStare("ARB", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新する
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/arubaMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> arubaMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス更新
		Map<String, Object> model = commonMonitoringUpdateNetStare("ARB", req, resp);

		// デバイス更新正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
		}

		return model;
	}

	private String arubaMonitoringRemove(Integer collectId, boolean isFinal) throws IOException {
		int chkCount = collectMgmtService.removeCollectMonitoringParam(collectId);
		return (chkCount == 0) ? removeCollect(collectId, isFinal) : "f";
	}

	@RequestMapping("/col/tacMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> tacMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("TAC", req, resp);
	}

	@RequestMapping("/col/tacMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> tacMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		// デバイス登録
		Map<String, Object> model = commonMonitoringRegisterNetStare("TAC", req, resp);

		// デバイス登録正常の場合
		if (((String) model.get("status")).equals("s")) {
			// Syncスタート
			SyncManager.startSync();
			// デバイスキャッシュを更新する
			DeviceCache.getInstance().reloadAll();
		}

		return model;
	}

	@RequestMapping("/col/tacMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> tacMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = commonMonitoringUpdateNetStare("TAC", req, resp);

		// Sync starts only when the shared update reports status "s".
		if (((String) model.get("status")).equals("s")) {
			SyncManager.startSync();
		}

		return model;
	}

	/**
	 * The collect itself is removed only when removing its monitoring parameters returns 0. Any
	 * other count returns "f" and leaves the collect in place.
	 */
	private String tacMonitoringRemove(Integer collectId, boolean isSaveFileAtOnce) throws IOException {
		if (collectMgmtService.removeCollectMonitoringParam(collectId) == 0) // 모니터링정보 key는 collect_id와 매칭됨
			return removeCollect(collectId, isSaveFileAtOnce);
		else
			return "f";
	}

	@RequestMapping("/col/ctoMonitoringInfo.do")
	@ResponseBody
	public Map<String, Object> ctoMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
		return commonMonitoringInfo("CTO", req, resp);
	}

	@RequestMapping("/col/ctoMonitoringRegister.do")
	@ResponseBody
	public Map<String, Object> ctoMonitoringRegister(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> model = commonMonitoringRegisterNetStare("CTO", req, resp);

		// Only on success: sync first, then the cached collect list is reloaded.
		if ("s".equals(model.get("status"))) {
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}

		return model;
	}

	@RequestMapping("/col/ctoMonitoringUpdate.do")
	@ResponseBody
	public Map<String, Object> ctoMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> model = commonMonitoringUpdateNetStare("CTO", req, resp);

		if ("s".equals(model.get("status"))) {
			SyncManager.startSync();
			DeviceCache.getInstance().loadCollectList();
		}

		return model;
	}

	private String ctoMonitoringRemove(Integer collectId, boolean isSaveFileAtOnce) throws IOException {
		if (collectMgmtService.removeCollectMonitoringParam(collectId) == 0) // 모니터링정보 key는 collect_id와 매칭됨
			return removeCollect(collectId, isSaveFileAtOnce);
		else
			return "f";
	}

	@RequestMapping("/col/selectCtoResult.do")
	@ResponseBody
	public Map<String, Object> selectCtoResult(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new LinkedHashMap<>();
		Map<String, Object> result = new LinkedHashMap<>();

		try {
			// eight parameter slots; slots without a request parameter stay empty
			JSONArray rawParameterList = new JSONArray();
			// The order of these entries is the order handed to the parser. Slots 1, 5 and 7 never
			// read the request.
			rawParameterList.add(createJSONObject("mon_para_value", ""));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param2", "")));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param3", "")));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param4", "")));
			rawParameterList.add(createJSONObject("mon_para_value", ""));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param6", "")));
			rawParameterList.add(createJSONObject("mon_para_value", ""));
			rawParameterList.add(createJSONObject("mon_para_value", getParamBase64DecodedString(req, "param8", "")));

			CatoMonitorParameter parameter = CatoParameterParser.parseParameters(toCatoParameterList(rawParameterList));
			CatoCollector catoCollector = new CatoCollector();

			// Both timeouts are 10000 and are passed only to this one collect call.
			int connectTimeout = 10000;
			int readTimeout = 10000;
			Map<String, String> resultMessages = catoCollector.checkConnectivity(parameter, Instant.now(), connectTimeout,
					readTimeout);
			// The check passes only when every feed has a message and each one is exactly "OK".
			// With no feeds both sizes are 0, but the empty map still makes it false.
			boolean checkResult = resultMessages.size() == parameter.getFeeds().size()
					&& allCatoCommunicationSucceeded(resultMessages);

			StringBuilder responseData = new StringBuilder();
			// A feed with no entry in resultMessages is printed as "message=null".
			for (String feed : parameter.getFeeds()) {
				responseData.append("ContentType=").append(feed).append(lineSep).append("--> message=")
						.append(resultMessages.get(feed)).append(lineSep);
			}

			// Both branches print the same per-feed listing; only the heading differs.
			String resultMessage = checkResult
					? new StringBuilder("> Retrieving data succeeded!").append(lineSep).append(lineSep)
							.append("> ResponseData : ").append(lineSep).append((Object) responseData).toString()
					: new StringBuilder("> Retrieving data failed!").append(lineSep).append(lineSep)
							.append("> Error : ").append(lineSep).append((Object) responseData).toString();

			result.put("result", checkResult);
			result.put("message", resultMessage);
		} catch (CatoParameterException e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

			result.put("result", false);
			result.put("message", e.getMessage());
		} catch (Exception e) {
			logger.error("Cato communication check failed", e);

			String resultMessage = new StringBuilder("> Retrieve data from Cato Networks failed!").append(lineSep)
					.append("> Error : ")
					.append(GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.common.msg.fail_process_msg", req.getLocale()))
					.toString();

			result.put("result", false);
			result.put("message", resultMessage);
		}

		model.put("svcResult", result);

		return model;
	}

	/**
	 * A missing (null) or non-"OK" message counts as failure, and so does an empty map.
	 */
	private boolean allCatoCommunicationSucceeded(Map<String, String> resultMessages) {
		for (String resultMessage : resultMessages.values()) {
			if (!"OK".equals(resultMessage)) {
				return false;
			}
		}
		return !resultMessages.isEmpty();
	}

	private List<JSONObject> toCatoParameterList(JSONArray jsonArray) {
		// Exactly eight entries are required, so adding or dropping a slot in selectCtoResult
		// makes every request end in a 400 through this exception.
		if (jsonArray == null || jsonArray.size() != 8) {
			throw new CatoParameterException("Cato parameter count must be 8");
		}

		List<JSONObject> parameterList = new ArrayList<>();
		for (Object object : jsonArray) {
			if (!(object instanceof JSONObject)) {
				throw new CatoParameterException("Cato parameter is invalid");
			}
			parameterList.add((JSONObject) object);
		}
		return parameterList;
	}

	@ResponseBody
	private Map<String, Object> commonMonitoringInfo(String reqCollectType, HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<>();
		// collect_id may be absent, in which case null is passed on to the lookup.
		Integer collectId = getParamInteger(req, "collect_id", null);

		MonitoringParamMgmtVO mpmVo = collectMgmtService.selectCollectMonitoringParamByCollectId(collectId);

		JSONObject jObject = getBaseWatchItemMonitoringInfo(collectId, mpmVo, req.getLocale(), reqCollectType);

		// mpmVo fields are read only on this branch, once the watch item info was built.
		if (jObject != null) {
			model.put("watchItemInfo", jObject);
			model.put("collectNm", mpmVo.getCollectDispName());
			model.put("monItemId", mpmVo.getMonItemId());
			model.put("monModId", mpmVo.getMonModId());
			model.put("collectId", collectId);
			model.put("status", "s");
		} else {
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance()
					.getMessage("lsc.common.msg.fail_collect_info_not_exist", req.getLocale()));
		}

		return model;
	}

  private Map<String, Object> commonMonitoringRegisterNetStare(String reqCollectType, HttpServletRequest req, HttpServletResponse resp) throws IOException{
    Integer deviceId = null;
    int collectId = 0;
    String monModId = "";
    String monItemId = "";
    String monItemName = "";
    String collectName = "";
    String watchName = "";
    String analysisType = "";
    String moduleVersion = "";
    int cautionCount = 0;
    int warningCount = 0;
    JSONArray defChgWatchItemList = new JSONArray();
    JSONArray rawMonModParamList = new JSONArray();
    JSONArray chgMonModParamList = new JSONArray();
    JSONArray siteObjectList = new JSONArray();
    JSONArray matchObjectList = new JSONArray();
    JSONArray mailAddressList = new JSONArray();
    String nowDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
    try{
      String jsonString = this.getParamBase64DecodedString(req, "json_data", "");
      String mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");
      JSONObject paramJsonObj = new JSONObject();

      JSONParser jParser = new JSONParser();
      paramJsonObj = (JSONObject) jParser.parse(jsonString);
      mailAddressList = (JSONArray) jParser.parse(mailAddr);

      deviceId = Integer.parseInt((String) paramJsonObj.get("deviceId"));
      monModId = (String) paramJsonObj.get("monModId");
      monItemId = (String) paramJsonObj.get("monItemId");
      monItemName = (String) paramJsonObj.get("monItemName");
      analysisType = (String) paramJsonObj.get("analysisType");
      collectName = (String) paramJsonObj.get("collectName");
      moduleVersion = (String) paramJsonObj.get("moduleVersion");
      cautionCount = NumberUtils.toInt((String) paramJsonObj.get("cautionCount"));
      warningCount = NumberUtils.toInt((String) paramJsonObj.get("warningCount"));

      if (reqCollectType.equals("MTC")
          || reqCollectType.equals("OFA")
          || reqCollectType.equals("ACL")
          || reqCollectType.equals("BOX")
          || reqCollectType.equals("GWA")
          || reqCollectType.equals("TAC")
          || reqCollectType.equals("CTO")){
        warningCount = 1;
        cautionCount = 1;
      }

      if (paramJsonObj.containsKey("defChgWatchItemList"))
        defChgWatchItemList = (JSONArray) paramJsonObj.get("defChgWatchItemList");

      if (paramJsonObj.containsKey("rawMonModParamList"))
        rawMonModParamList = (JSONArray) paramJsonObj.get("rawMonModParamList");

      if (paramJsonObj.containsKey("chgMonModParamList"))
        chgMonModParamList = (JSONArray) paramJsonObj.get("chgMonModParamList");

      if (paramJsonObj.containsKey("siteObjectList"))
        siteObjectList = (JSONArray) paramJsonObj.get("siteObjectList");

      if (paramJsonObj.containsKey("matchObjectList"))
        matchObjectList = (JSONArray) paramJsonObj.get("matchObjectList");


      watchName = MonParamJson.getParamValue(defChgWatchItemList, "watch_name");
      if(watchName == null || watchName.equals("")){
        watchName = monItemName;
      }

    }catch(Exception e1){
      this.logger.error(e1.getMessage(), e1);
      Map<String, Object> model0 = new HashMap<String, Object>();
      model0.put("status", "f");
      model0.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
      return model0;
    }

    DeviceMgmtVO dev = this.groupDeviceMgmtService.selectDevice(deviceId);

    List<AlertEmailVO> alertEmailList = this.getAlertEmailList(mailAddressList, nowDate);

    MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
    mpmVo.setAnalysisType(analysisType);
    mpmVo.setCollectDispName(monItemName);
    mpmVo.setCollectDispNameMod(watchName);
    mpmVo.setCollectId(null);
    mpmVo.setDel("0");
    mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
    mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
    mpmVo.setMonModId(monModId);
    mpmVo.setMonItemId(monItemId);
    mpmVo.setMonModParam(rawMonModParamList.toJSONString());
    mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
    mpmVo.setMonitoringId(null);
    mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
    mpmVo.setVersion(moduleVersion);
    mpmVo.setCautionCount(cautionCount);
    mpmVo.setWarningCount(warningCount);
    mpmVo.setRegDate(nowDate);
    mpmVo.setModDate(nowDate);


    /** 중복체크 **/
    if(CollectTypeConstants.isSettingTypeCollection(reqCollectType)
        || reqCollectType.equals("MTC")
        || reqCollectType.equals("ACL")
        || reqCollectType.equals("OFA")
        || reqCollectType.equals("BOX")
        || reqCollectType.equals("GWA")
        || reqCollectType.equals("TAC")
        || reqCollectType.equals("CTO")){
      if(this.collectMgmtService.isCollectDispNameExist(deviceId, reqCollectType, watchName)){
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", "f");
        model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));
        return model;
      }
    }else if(reqCollectType.equals("URL")
        || reqCollectType.equals("MTR")
        || reqCollectType.equals("ACW")
        || reqCollectType.equals("ARB")){

      if(this.collectMgmtService.isMonitoringDispNameExist(deviceId, reqCollectType, watchName)){
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", "f");
        model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated.name", req.getLocale()));

        return model;
      }
    }else{
      if (this.collectMgmtService.isModuleExist(deviceId, mpmVo)) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("status", "f");
        model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.col.register.fail.duplicated", req.getLocale()));
        return model;
      }
    }

    String status = "f";
    String message = "";

    if(reqCollectType.equals("URL")){
      /** NetStare Monitoring : URL **/
      // url_watch_type ETM 이면 analysis_type 1 사용
      String urlwatchType = this.getParamString(req, "url_watch_type", "");
      if(urlwatchType.equals("ETM")){
        analysisType = "1";
        mpmVo.setAnalysisType(analysisType);
      }
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);
      UrlMonitoringMgmtVO urlVo = new UrlMonitoringMgmtVO();
      urlVo.setCollectType(reqCollectType);
      urlVo.setDeviceIp(dev.getDeviceIp());
      urlVo.setDeviceId(dev.getDeviceId());
      urlVo.setGroupId(dev.getGroupId());
      urlVo.setDeviceName(dev.getDeviceName());
      urlVo.setProtocol("TCP");
      urlVo.setMonitorInterval(dev.getMonitorInterval());
      urlVo.setCollectName(collectName);
      urlVo.setTarget("0");
      urlVo.setRegDate(nowDate);
      urlVo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(urlVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("MTR")
        || reqCollectType.equals("MTC")
        || reqCollectType.equals("ARB")){

      /** NetStare Monitoring : MTR/MTC/ARB **/
      if(reqCollectType.equals("MTC")){
        collectName = watchName;
      }
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);

      MetricsMonitoringMgmtVO metricsVo = new MetricsMonitoringMgmtVO();
      metricsVo.setCollectType(reqCollectType);
      metricsVo.setDeviceIp(dev.getDeviceIp());
      metricsVo.setDeviceId(dev.getDeviceId());
      metricsVo.setGroupId(dev.getGroupId());
      metricsVo.setDeviceName(dev.getDeviceName());
      metricsVo.setProtocol("TCP");
      metricsVo.setMonitorInterval(dev.getMonitorInterval());  // 장비 Monitoring Interval 사용
      metricsVo.setCollectName(collectName);
      metricsVo.setTarget("0");
      metricsVo.setRegDate(nowDate);
      metricsVo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(metricsVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("OFA")
        ||reqCollectType.equals("GWA")
        ||reqCollectType.equals("BOX")
        ||reqCollectType.equals("TAC")
        ||reqCollectType.equals("CTO")){

      collectName = watchName;
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);

      MetricsMonitoringMgmtVO metricsVo = new MetricsMonitoringMgmtVO();
      metricsVo.setCollectType(reqCollectType);
      metricsVo.setDeviceIp(dev.getDeviceIp());
      metricsVo.setDeviceId(dev.getDeviceId());
      metricsVo.setGroupId(dev.getGroupId());
      metricsVo.setDeviceName(dev.getDeviceName());
      metricsVo.setProtocol("TCP");
      metricsVo.setMonitorInterval(dev.getMonitorInterval());
      metricsVo.setCollectName(collectName);
      metricsVo.setTarget("0");
      metricsVo.setRegDate(nowDate);
      metricsVo.setAlertConditionList(alertConditionList);
      // monitoring_interval: 2번째 MonParam 값(분)을 초로 변환
      JSONObject param = (JSONObject) chgMonModParamList.get(1);
      int monitorIntervalSec = (NumberUtils.toInt((String) param.get("mon_para_value"), 60) * 60);
      metricsVo.setMonitorInterval(monitorIntervalSec + "");

      collectId = this.collectMgmtService.insertCommonMonitoring(metricsVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }

    } else if(reqCollectType.equals("VMM")){
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);
      VmwareMonitoringMgmtVO vmVo = new VmwareMonitoringMgmtVO();
      vmVo.setCollectType(reqCollectType);
      vmVo.setDeviceIp(dev.getDeviceIp());
      vmVo.setDeviceId(dev.getDeviceId());
      vmVo.setGroupId(dev.getGroupId());
      vmVo.setDeviceName(dev.getDeviceName());
      vmVo.setProtocol("TCP");
      vmVo.setMonitorInterval(dev.getMonitorInterval());  // 장비 Monitoring Interval 사용
      vmVo.setCollectName(collectName);
      vmVo.setTarget("0");
      vmVo.setRegDate(nowDate);
      vmVo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(vmVo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("ACW")){
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);

      AcwCloudWatchVO vo = new AcwCloudWatchVO();
      vo.setCollectType(reqCollectType);
      vo.setDeviceIp(dev.getDeviceIp());
      vo.setDeviceId(dev.getDeviceId());
      vo.setGroupId(dev.getGroupId());
      vo.setDeviceName(dev.getDeviceName());
      vo.setProtocol("CLI");                              // Client로 수집
      vo.setMonitorInterval(dev.getMonitorInterval());    // 장비 Monitoring Interval 사용
      vo.setCollectName(collectName);
      vo.setTarget("0");
      vo.setRegDate(nowDate);
      vo.setAlertConditionList(alertConditionList);
      collectId = this.collectMgmtService.insertCommonMonitoring(vo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    } else if(reqCollectType.equals("ACL")){
      collectName = watchName;
      List<AlertConditionMgmtVO> alertConditionList = this.getAlertConditionList(analysisType, siteObjectList, matchObjectList);
      AclCloudWatchVO vo = new AclCloudWatchVO();
      vo.setCollectType(reqCollectType);
      vo.setDeviceIp(dev.getDeviceIp());
      vo.setDeviceId(dev.getDeviceId());
      vo.setGroupId(dev.getGroupId());
      vo.setDeviceName(dev.getDeviceName());
      vo.setProtocol("CLI");                              // Client로 수집
      vo.setMonitorInterval(dev.getMonitorInterval());
      vo.setCollectName(collectName);
      vo.setTarget("0");
      vo.setRegDate(nowDate);
      vo.setAlertConditionList(alertConditionList);

      // monitoring_interval: 5번째 MonParam 값(분)을 초로 변환
      JSONObject param = (JSONObject) chgMonModParamList.get(4);
      int monitorIntervalSec = (NumberUtils.toInt((String) param.get("mon_para_value"), 60) * 60);
      vo.setMonitorInterval(monitorIntervalSec + "");

      collectId = this.collectMgmtService.insertCommonMonitoring(vo, alertConditionList);
      if(collectId > 0){
        mpmVo.setCollectId(collectId);
        if (this.collectMgmtService.insertCollectMonitoringParam(mpmVo) == 0
            && this.collectMgmtService.insertCollectAlertEmail(mpmVo.getCollectId(), alertEmailList) == 0) {
          status = "s";
        }
      }
    }

    if(!status.equals("s")){
      message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
      status = "f";
    }
    Map<String, Object> model = new HashMap<String, Object>();
    model.put("status", status);
    model.put("message", message);
    model.put("collectId", collectId);
    return model;
  }

  /**
   * 수집항목 등록(입력) 정보
   */
  @RequestMapping("/col/vmwareMonitoringInfo.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringInfo(HttpServletRequest req, HttpServletResponse resp) {
    return this.commonMonitoringInfo("VMM", req, resp);
  }

  /**
   * 수집항목 등록
   */
  @RequestMapping("/col/vmwareMonitoringRegister.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringRegister(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if (!LicenseManager.isProLicense()) {
      Map<String, Object> model = new HashMap<String, Object>();
      model.put("status", "f");
      model.put("message", super.getMessages("lsc.title.port.require_pro_license", req.getLocale()).substring(1));
      return model;
    } else {
      Map<String, Object> model = new HashMap<String, Object>();
      model = this.vmwareMonitoringRegisterNetStare(req, resp);
      if(((String) model.get("status")).equals("s")){
        SyncManager.startSync();
        DeviceCache.getInstance().loadCollectList();
      }
      return model;
    }
  }

  /**
   * VMware 수집항목 등록
   */
  private Map<String, Object> vmwareMonitoringRegisterNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    return this.commonMonitoringRegisterNetStare("VMM", req, resp);
  }

  /**
   * 수집항목 업데이트
   */
  @RequestMapping("/col/vmwareMonitoringUpdate.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringUpdate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Map<String, Object> model = new HashMap<String, Object>();
    model = this.vmwareMonitoringUpdateNetStare(req, resp);
    return model;
  }
  private Map<String, Object> vmwareMonitoringUpdateNetStare(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    return this.commonMonitoringUpdateNetStare("VMM", req, resp);
  }

  /**
   * 수집항목 삭제
   */
  @RequestMapping("/col/vmwareMonitoringRemove.do")
  public @ResponseBody Map<String, Object> vmwareMonitoringRemove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Integer collectId = this.getParamInteger(req, "collect_id", null);
    String status = this.removeCollect(collectId, true);

    Map<String, Object> model = new HashMap<String, Object>();
    model.put("status", status);
    return model;
  }


  @RequestMapping(value = "/col/getVmmCountList.do")
  public @ResponseBody Map<String, Object> getVmmCountList(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Map<String, Object> model = new HashMap<String, Object>();

    String serverName = req.getParameter("ipAddress");
    String hostName = req.getParameter("vmHostName");
    String userName = req.getParameter("userName");
    String password = req.getParameter("userPW");
    Locale locale = req.getLocale();

    String status = "f";
    String message = "";

    try {
      List<String> counterNameList = Lists.newArrayList();

      try {
        VmwareGetCounters vmwareGetCounters = new VmwareGetCounters(serverName, hostName, userName, password);
        counterNameList = vmwareGetCounters.getCounternameList();
        status = "s";
      } catch (Exception e) {
        status = "f";
        message = e.getMessage();
        this.logger.error(e.getMessage(), e);
      }

      status = "s";
      model.put("vmmCountList", counterNameList);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    }
    model.put("status", status);
    model.put("message", message);
    return model;
  }

	/**
	 * Builds the monitoring-parameter VO from Base64-encoded JSON request parameters, then writes
	 * the parameters, alert conditions and alert emails. Some collect types also update the name
	 * or the monitor interval. It returns status "s" or "f", a message and the collect id.
	 */
	private Map<String, Object> commonMonitoringUpdateNetStare(String reqCollectType, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {

		Integer collectId = this.getParamInteger(req, "collect_id", null);
		String analysisType = "";
		int cautionCount = 0;
		int warningCount = 0;
		JSONArray defChgWatchItemList = new JSONArray();
		JSONArray chgMonModParamList = new JSONArray();
		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();
		JSONArray mailAddressList = new JSONArray();
		// One timestamp is shared by the email rows and the parameter VO, so both carry the same
		// modification time.
		String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		try {
			// get parameters
			JSONObject paramJsonObj = new JSONObject();
			String jsonString = this.getParamBase64DecodedString(req, "json_data", "");
			String mailAddr = this.getParamBase64DecodedString(req, "mail_addr", "");

			org.json.simple.parser.JSONParser jParser = new org.json.simple.parser.JSONParser();
			paramJsonObj = (JSONObject)jParser.parse(jsonString);
			mailAddressList = (JSONArray)jParser.parse(mailAddr);
			analysisType = (String)paramJsonObj.get("analysisType");
			// A numeric or boolean JSON value fails the String cast and is handled by the catch
			// below. NumberUtils.toInt turns a null or unparsable string into 0.
			cautionCount = NumberUtils.toInt((String)paramJsonObj.get("cautionCount"));
			warningCount = NumberUtils.toInt((String)paramJsonObj.get("warningCount"));
			// A list absent from the JSON stays the empty array created above.
			if (paramJsonObj.containsKey("defChgWatchItemList"))
				defChgWatchItemList = (JSONArray)paramJsonObj.get("defChgWatchItemList");
			if (paramJsonObj.containsKey("chgMonModParamList"))
				chgMonModParamList = (JSONArray)paramJsonObj.get("chgMonModParamList");
			if (paramJsonObj.containsKey("siteObjectList"))
				siteObjectList = (JSONArray)paramJsonObj.get("siteObjectList");
			if (paramJsonObj.containsKey("matchObjectList"))
				matchObjectList = (JSONArray)paramJsonObj.get("matchObjectList");
		} catch(Exception e) {
			// Any parse or cast failure returns before anything is written. This model carries no
			// collectId.
			logger.error(e.getMessage(), e);

			Map<String, Object> model = new HashMap<String, Object>();
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale()));
			return model;
		}

		List<AlertEmailVO> alertEmailList = getAlertEmailList(mailAddressList, modDate);

		MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
		mpmVo.setCollectId(collectId);
		// Display name, IP, action and timeout are looked up by key in the default watch-item
		// list, while the changed parameter list is stored whole as a JSON string.
		mpmVo.setCollectDispNameMod(MonParamJson.getParamValue(defChgWatchItemList, "watch_name"));
		mpmVo.setIpAddress(MonParamJson.getParamValue(defChgWatchItemList, "ip_addr"));
		mpmVo.setMonAction(MonParamJson.getParamValue(defChgWatchItemList, "mon_action"));
		mpmVo.setMonItemParam(chgMonModParamList.toJSONString());
		mpmVo.setTimeout(MonParamJson.getParamValue(defChgWatchItemList, "timeout"));
		mpmVo.setCautionCount(cautionCount);
		mpmVo.setWarningCount(warningCount);
		mpmVo.setModDate(modDate);

		String status = "f";
		String message = "";

		List<AlertConditionMgmtVO> alertConditionList = null;
		// For URL checks, analysisType from the JSON is overridden. ETM gives "1" and empties the
		// match list; any other watch type gives "2" and empties the site list. Either way, only
		// one kind of condition reaches getAlertConditionList.
		if (reqCollectType.equals("URL")) {
			String urlwatchType = this.getParamString(req, "url_watch_type", "");
			if (urlwatchType.equals("ETM")) {
				analysisType = "1";
				matchObjectList = new JSONArray();
			} else {
				analysisType = "2";
				siteObjectList = new JSONArray();
			}
			alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		} else {
			alertConditionList = getAlertConditionList(analysisType, siteObjectList, matchObjectList);
		}
		mpmVo.setAnalysisType(analysisType);

		// The three updates are chained: each runs only when the one before returned 0, so a
		// nonzero result skips the later ones and leaves status "f". The name and interval updates
		// further down run whatever status ends up as.
		if(collectMgmtService.updateCollectMonitoringParam(mpmVo) == 0) {
			if(collectMgmtService.updateCollectAlertCondition(collectId, alertConditionList) == 0) {
				if(collectMgmtService.updateCollectAlertEmail(collectId, alertEmailList) == 0) {
					status = "s";
				}
			}
		}

		if (reqCollectType.equals("MTC")) {
			collectMgmtService.updateCollectName(collectId, mpmVo.getCollectDispNameMod());
		}

		// 설정값에서 모니터링 주기 재설정
		if (reqCollectType.equals("OFA")) {
			JSONObject param = (JSONObject)chgMonModParamList.get(1);
			// The minutes value comes from entry 1 of chgMonModParamList and is stored in seconds.
			// For example, "5" gives 300; a missing or non-numeric value falls back to 60, giving
			// 3600. This call sits outside the try, so a list with fewer than two entries throws
			// out of the method.
			int monitorIntervalSec = NumberUtils.toInt((String)param.get("mon_para_value"), 60) * 60;
			collectMgmtService.updateCollectMonitorInterval(collectId, Integer.toString(monitorIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");
		}

		if (reqCollectType.equals("ACL")) {
			collectMgmtService.updateCollectName(collectId, mpmVo.getCollectDispNameMod());

			// 설정값에서 모니터링 주기 재설정
			JSONObject param = (JSONObject)chgMonModParamList.get(4);
			// For ACL the minutes come from entry 4, so the list needs at least five entries. "10"
			// gives 600 seconds.
			int monitorIntervalSec = NumberUtils.toInt((String)param.get("mon_para_value"), 60) * 60;
			collectMgmtService.updateCollectMonitorInterval(collectId, Integer.toString(monitorIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");

		}

		// 설정값에서 모니터링 주기 재설정
		if (reqCollectType.equals("BOX") || reqCollectType.equals("GWA") || reqCollectType.equals("TAC") || reqCollectType.equals("CTO")) {
			// BOX, GWA, TAC and CTO share the OFA rule: the minutes come from entry 1 and are
			// multiplied by 60.
			JSONObject param = (JSONObject)chgMonModParamList.get(1);
			int monitorIntervalSec = NumberUtils.toInt((String)param.get("mon_para_value"), 60) * 60;
			collectMgmtService.updateCollectMonitorInterval(collectId, Integer.toString(monitorIntervalSec));
			syncDataService.updateIntervalUpdateFlg(collectId, "1");
		}
		
		// On success the message stays empty.
		if (!status.equals("s")) {
			message = GlobalMessageSourceAccessor.instance().getMessage("lsc.common.msg.fail_process_msg", req.getLocale());
			status = "f";
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("status", status);
		model.put("message", message);
		model.put("collectId", collectId);
		return model;
	}


	//Box 테스트
	protected UrlMetricsParameter getBoxParameter(HttpServletRequest req, HttpServletResponse resp, MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		// The list is positional. param2 is not read: its slot carries the fixed type "BOX"
		// instead.
		String param1 = this.getParamBase64DecodedString(req, "param1", "");
		String param3 = this.getParamBase64DecodedString(req, "param3", "");
		String param4 = this.getParamBase64DecodedString(req, "param4", "");
		String param5 = this.getParamBase64DecodedString(req, "param5", "");
		String param6 = this.getParamBase64DecodedString(req, "param6", "");
		String param7 = this.getParamBase64DecodedString(req, "param7", "");
		String param8 = this.getParamBase64DecodedString(req, "param8", "");

		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "BOX"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));


		UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(monitorConfig, paramList);

		return metricsMonParam;
	}

	/**
	 * BOX 테스트
	 */
	@RequestMapping("/col/selectBoxResult.do")
	@ResponseBody
	public Map<String, Object> selectBoxResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = this.getParamString(req, "device_ip", "");

		Map<String, Object> model = new HashMap<String, Object>();
		Map<String, Object> result = Maps.newHashMap();

		logger.info("[TEST] : "+deviceIp+"(box), start.");
		String message = "";

		try {

			// 10,000 ms, that is 10 seconds, used as both the connect timeout and the read
			// timeout.
			int timeout = 1000*10;
			CollectionConfiguration col = new HttpConfiguration();
			col.setCollectType("BOX");
			MonitorConfiguration monitorConfig = new MonitorConfiguration();
			monitorConfig.setPollingConfiguration(col);
			UrlMetricsParameter metricsMonParam = getBoxParameter(req, resp, monitorConfig);

			MetricsResult resonse = getBoxLog (deviceIp, metricsMonParam, timeout, timeout);

			if (resonse.isSuccess()) {
				message = "> Retrieving data succeeded!";
				message += lineSep;
				message += lineSep;
				message += "> ResponseData : ";
				message += lineSep;
				message += resonse.getResultValue();

				result.put("result", true);
				result.put("message", message);
				result.put("resultContents", resonse.getResultValue());

			} else {

				result.put("result", false);
				message = "> Retrieving data failed!";
				message += lineSep;
				message += lineSep;
				message += "> Error : ";
				message += lineSep;
				message += resonse.getErrorMessage();
				result.put("message", message);
				result.put("resultContents", "");
			}

		} catch (Exception e) {	
			// This path sets no resultContents, unlike the success and failure branches above.
			logger.error("[TEST] : "+deviceIp+", error : "+e.getMessage());
			result.put("result", false);
			message = "> Retrieve data from box failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage(); 
			result.put("message", message);
		}

		model.put("svcResult", result);
		return model;
	}

	/**
	 * Tests Box access with a client-credentials grant built from the OAuth info. It sends a
	 * single GET for one admin_logs event. Only HTTP 200 counts as success; any other code yields
	 * "--> message=ng". An exception is returned as a failure whose message is the localized fail
	 * title, then " -> ", then the exception text. It is not propagated.
	 */
	protected MetricsResult getBoxLog(String deviceIp, UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
	    MetricsResult metricsResponse = new MetricsResult();
    
		String clientID = (String)metricsMonParam.getOauthInfo().get("client_id");
		String clientSecret = (String)metricsMonParam.getOauthInfo().get("client_secret");
		String boxSubjectId = (String)metricsMonParam.getOauthInfo().get("box_subject_id");
	
		try {
            BoxCCGAPIConnection api;
            try {
                api = BoxCCGAPIConnection.applicationServiceAccountConnection(clientID, clientSecret, boxSubjectId);
                // Timeouts are set on both the connection and the request, so both the token call
                // and the events call are bounded.
                api.setConnectTimeout(connectTimeout);
                api.setReadTimeout(connectRequestTimeout);
                if (metricsMonParam.isProxyRequired()) {
        
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(metricsMonParam.getProxyServerIp() , metricsMonParam.getProxyServerPort()) ) ;  
                    api.setProxy(proxy) ;    
                    api.setProxyAuthenticator( new Authenticator() {
                        public Request authenticate(Route route, Response response) throws IOException {
                            // A Proxy-Authorization header on the rejected request means these
                            // credentials were already refused. Throwing here stops OkHttp from
                            // retrying with the same credentials again and again.
                            if (response.request().header("Proxy-Authorization") != null) 
                                throw new IOException("[BOX]Proxy authentication failed.");
                            
                            String credential = Credentials.basic( metricsMonParam.getProxyId() , metricsMonParam.getProxyPassword() ) ; 
                            return response.request().newBuilder().header( "Proxy-Authorization" , credential).build();
                        }
                    });
   
                }
    
                String urlString = "https://api.Box.com/2.0/events?stream_type=admin_logs&limit=1";
                URL url = new URL(urlString);
                BoxJSONRequest apiRequest = new BoxJSONRequest(api, url, "GET");
                apiRequest.setConnectTimeout(connectTimeout);
                apiRequest.setReadTimeout(connectRequestTimeout);
                
                // The response is closed on every path through this block.
                try (BoxJSONResponse response = apiRequest.send();) {
                    if (response.getResponseCode() == 200) {
                        metricsResponse.setSuccess(true);    	
                        metricsResponse.setResultValue("--> message=ok");    	        
                    } else {
                        metricsResponse.setSuccess(false);    					
                        metricsResponse.setErrorMessage("--> message=ng");   
                    }
                } catch (Exception e) {
                    throw e;
                }
    
	        } catch (Exception e) {
                String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
                errorMsg += " -> " + e.getMessage();
                logger.error(e.getMessage(), e);
                metricsResponse.setSuccess(false);    					
                metricsResponse.setErrorMessage(errorMsg);
	        }	    	
	
	    } catch (Throwable t) {
	        throw t;
	    }
	    return metricsResponse;
	}

	//Google Workspace 테스트
	protected UrlMetricsParameter getGwaParameter(HttpServletRequest req, MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		// The list has the same positional layout as the Box one, with "GWA" fixed in the second
		// slot.
		String param1 = this.getParamBase64DecodedString(req, "param1", "");
		String param3 = this.getParamBase64DecodedString(req, "param3", "");
		String param4 = this.getParamBase64DecodedString(req, "param4", "");
		String param5 = this.getParamBase64DecodedString(req, "param5", "");
		String param6 = this.getParamBase64DecodedString(req, "param6", "");
		String param7 = this.getParamBase64DecodedString(req, "param7", "");
		String param8 = this.getParamBase64DecodedString(req, "param8", "");

		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "GWA"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));


		return new UrlMetricsParameter(monitorConfig, paramList);
	}

	/**
	 * Google Workspace 테스트
	 */
	@RequestMapping("/col/selectGwaResult.do")
	@ResponseBody
	public Map<String, Object> selectGwaResult(HttpServletRequest req, HttpServletResponse resp) {

		String deviceIp = this.getParamString(req, "device_ip", "");

		Map<String, Object> model = new HashMap<String, Object>();
		Map<String, Object> result = Maps.newHashMap();

		logger.info("[TEST] : "+deviceIp+"(Google Workspace), start.");
		String message = "";

		try {

			int timeout = 1000*10;
			CollectionConfiguration col = new HttpConfiguration();
			col.setCollectType("GWA");

			MonitorConfiguration monitorConfig = new MonitorConfiguration();
			monitorConfig.setPollingConfiguration(col);
			UrlMetricsParameter metricsMonParam = getGwaParameter(req, monitorConfig);

			MetricsResult resonse = getGwaLog(metricsMonParam, timeout, timeout);

			if (resonse.isSuccess()) {
				message = "> Retrieving data succeeded!";
				message += lineSep;
				message += lineSep;
				message += "> ResponseData : ";
				message += lineSep;
				message += resonse.getResultValue();

				result.put("result", true);
				result.put("message", message);
				result.put("resultContents", resonse.getResultValue());

			} else {

				result.put("result", false);
				message = "> Retrieving data failed!";
				message += lineSep;
				message += lineSep;
				message += "> Error : ";
				message += lineSep;
				message += resonse.getErrorMessage();
				result.put("message", message);
				result.put("resultContents", "");
			}

		} catch (Exception e) {	
			logger.error("[TEST] : "+deviceIp+", error : "+e.getMessage());
			result.put("result", false);
			message = "> Retrieve data from Google Workspace failed!";
			message += lineSep;
			message += "> Error : " + e.getMessage(); 
			result.put("message", message);
		}

		model.put("svcResult", result);
		return model;
	}

	/**
	 * Runs one check per content type and adds two report lines for each, in the form
	 * "ContentType=<type>" followed by "--> message=OK" or the error text. A single failure marks
	 * the whole result failed and puts the full report in the error message. An empty content-type
	 * array gives success with an empty report. An exception from any type stops the loop and
	 * replaces the report with the localized failure text.
	 */
	protected MetricsResult getGwaLog(UrlMetricsParameter metricsMonParam, int connectTimeout, int connectRequestTimeout) {
        MetricsResult metricsResponse = new MetricsResult(); 
        
        StringBuilder responseData = new StringBuilder();
        
        try {
            int failCount = 0;
            String[] gwaContentTypes = metricsMonParam.getContentTypes();
            
            for (String gwaContentType : gwaContentTypes) {
                String errMessage = getGwaLogDataMessage(metricsMonParam, gwaContentType, connectTimeout, connectRequestTimeout);
                
                // A non-empty string from getGwaLogDataMessage means that content type failed; an
                // empty one means it passed.
                if (StringUtils.isNotEmpty(errMessage)) {						
                    responseData.append("ContentType=" + gwaContentType).append(lineSep).append("--> message=" +errMessage).append(lineSep);
                    failCount++;
                } else {
                    responseData.append("ContentType=" + gwaContentType).append(lineSep).append("--> message=OK").append(lineSep);							
                }
            }
            
            if (failCount > 0) {
                metricsResponse.setSuccess(false);    			

                metricsResponse.setErrorMessage(responseData.toString());
            } else {
                metricsResponse.setSuccess(true);
                metricsResponse.setResultValue(responseData.toString());							    			
            }
            
            return metricsResponse;    		
        } catch (Exception e) {
            String errorMsg = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
            errorMsg += " -> " + e.getMessage();
            logger.error(e.getMessage(), e);
            metricsResponse.setSuccess(false);    					
            metricsResponse.setErrorMessage(errorMsg);
        }
        return metricsResponse;
	}

    /**
     * Checks access to the Google Workspace activity logs of the given application.
     * Returns an empty string on success, otherwise the error message.
     */
    private String getGwaLogDataMessage(UrlMetricsParameter metricsMonParam,
            String contentType, int connectTimeout, int connectRequestTimeout)
    {
        Reports service = null;
        String message = "";

        String principal = (String) metricsMonParam.getOauthInfo().get("principal");
        String serviceAccountKey = (String) metricsMonParam.getOauthInfo().get("service_account_key");

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(serviceAccountKey.getBytes()))
        {
            HttpTransport httpTransport = new ApacheHttpTransport(new URProxyHttpClient().createClient(metricsMonParam, connectTimeout, connectRequestTimeout));

            // Service account credentials delegated to the principal
            GoogleCredentials credentials = GoogleCredentials.fromStream(inputStream)
                    .createScoped(
                            Collections.singleton("https://www.googleapis.com/auth/admin.reports.audit.readonly")
                    )
                    .createDelegated(principal);

            // Create a request adapter for the Credential object
            HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credentials);

            // Initialize an HttpRequestInitializer instance
            HttpRequestInitializer requestInitializer = new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) throws IOException {
                    request.setConnectTimeout(connectTimeout);
                    request.setReadTimeout(connectRequestTimeout);
                    credentialsAdapter.initialize(request);
                }
            };

            JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            
            service =
                    new Reports.Builder(httpTransport, jsonFactory, requestInitializer)
                            .setApplicationName("Google Workspace Logs:" + contentType).build();

            // Request a single activity of all users to check that the logs can be read
            Reports.Activities.List request = service.activities().list("all", contentType).setMaxResults(1);
            Activities result = request.execute();

            httpTransport.shutdown();

            if (result == null)
                message = "result is null";
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            message = ex.getMessage();
        }

        return message;
    }
    
    /**
     * Logs in to an Aruba device, runs "show clients" and returns the client counts
     * per ESSID and per access point.
     */
    @RequestMapping(value = "/col/selectArubaResult.do")
    public @ResponseBody Map<String, Object> selectArubaResult(
    		HttpServletRequest req,
    		HttpServletResponse resp) {
    	
    	String deviceIp = getParamString(req, "device_ip", "");
    	String proxyInfo = getParamBase64DecodedString(req, "proxy_info", "");
    	String arubaPath = getParamBase64DecodedString(req, "aruba_path", "");
    	String optBody = getParamString(req, "opt_body", "");
    	String arubaPort = getParamString(req, "aruba_port", "");
    	
    	final String URL_SCHEME = "https";
    	final String URL_PATH_SHOW_CMD = "/rest/show-cmd";
    	final String URL_PATH_LOGIN = "/rest/login";

    	final String URL_PARAM_IAP_IP_ADDR = "iap_ip_addr";
    	final String URL_PARAM_CMD = "cmd";
    	final String URL_PARAM_SID = "sid";

    	final String URL_CMD_SHOW_CLIENTS = "show clients";
    
    	// JSONPath
    	final String SID_JSON_PATH = "$['sid']";
    	final String COMMAND_JSON_PATH = "$['Command output']";

		final List<String> CLIENT_TABLE_COLUMN_ESSID_NAME_LIST = Arrays.asList("ESSID", "Network", "SSID");
		final List<String> CLIENT_TABLE_COLUMN_AP_NAME_LIST = Arrays.asList("Access Point");

    	Map<String, Object> model = new HashMap<String, Object>();    	
		Map<String, Object> result = Maps.newHashMap();

		logger.info("[TEST] : " + deviceIp + ", start.");

		try {
			int timeout = 10000;
		    // 0. 모니터 파라미터 객체 생성
		    List<JSONObject> paramList = Lists.newArrayList();
	        String loginUrl = URL_SCHEME + "://" + deviceIp + ":" + arubaPort + URL_PATH_LOGIN;
		    paramList.add(createJSONObject("mon_para_value", loginUrl));
		    paramList.add(createJSONObject("mon_para_value", "MTR"));
		    paramList.add(createJSONObject("mon_para_value", ""));
		    paramList.add(createJSONObject("mon_para_value", proxyInfo));
		    paramList.add(createJSONObject("mon_para_value", ""));
		    paramList.add(createJSONObject("mon_para_value", ""));
    		paramList.add(createJSONObject("mon_para_value", ":" + optBody));
		    paramList.add(createJSONObject("mon_para_value", ""));

		    UrlMetricsParameter metricsMonParam = new UrlMetricsParameter(null, paramList);
		    metricsMonParam.setJsonPath(SID_JSON_PATH);
	    
		    // 1. 로그인 (sid 발급) 메트릭 실행
		    MetricsResult response = this.getMetrics(deviceIp, metricsMonParam, timeout, timeout);

	    	if (response.isSuccess()) {
	            String sid = response.getResultValue();

	            // 2. 데이터 조회 (show clients)
	            String url = URL_SCHEME + "://" + deviceIp + ":" + arubaPort + URL_PATH_SHOW_CMD
	            		   + "?" + URL_PARAM_IAP_IP_ADDR + "=" + deviceIp + "&" + URL_PARAM_CMD + "=" + URL_CMD_SHOW_CLIENTS + "&" + URL_PARAM_SID + "=" + sid;      
	            metricsMonParam.setUrl(url);
	            metricsMonParam.setOptionBody("");
	            metricsMonParam.setJsonPath(COMMAND_JSON_PATH);      
	            response = this.getMetrics(deviceIp, metricsMonParam, timeout, timeout);
	            if (response.isSuccess()) {

					// 1. 응답 데이터 준비
					String rawData = response.getResultValue().replace("\r\n", "\\\\n").replace("\n", "\\\\n");
					String[] lines = rawData.split("\\\\n");

					String clientTableHeaderData = "";
					List<String> clientDataList = new ArrayList<>();

					// 2. 클라이언트 데이터 라인 분리
					for (String line : lines) {
						if (MAC_PATTERN.matcher(line).find()) 
							clientDataList.add(line);						
						else if (CLIENT_TABLE_COLUMN_ESSID_NAME_LIST.stream().anyMatch(line::contains) &&
								 CLIENT_TABLE_COLUMN_AP_NAME_LIST.stream().anyMatch(line::contains))
							clientTableHeaderData = line;						
					}

					// 3. 클라이언트 수 추출
					Matcher clientMatcher = CLIENT_PATTERN.matcher(response.getResultValue());
					String clientCount = "0";

					if (clientMatcher.find()) 
						clientCount = clientMatcher.group(1);

					// 4. 컬럼 위치 파악
					Map<String, Integer> essidDataCounter = new HashMap<>(), apNameDataCounter = new HashMap<>();
					int essidColumnStartIndex = -1, apNameColumnStartIndex = -1;

					for (String column : CLIENT_TABLE_COLUMN_ESSID_NAME_LIST) {
						essidColumnStartIndex = clientTableHeaderData.indexOf(column);
						if (essidColumnStartIndex != -1) {
							break;
						}
					}

					for (String column : CLIENT_TABLE_COLUMN_AP_NAME_LIST) {
						apNameColumnStartIndex = clientTableHeaderData.indexOf(column);
						if (apNameColumnStartIndex != -1) {
							break;
						}
					}

					// 5. 컬럼별 데이터 카운팅
					for (String clientData : clientDataList) {

						if (essidColumnStartIndex == -1 || apNameColumnStartIndex == -1)
							continue;

						Matcher matcher = SPACES_PATTERN.matcher(clientData);

						if (matcher.find(essidColumnStartIndex)) {
							String essidData = clientData.substring(essidColumnStartIndex, matcher.start());
							if (!essidData.isEmpty())
								essidDataCounter.put(essidData, essidDataCounter.getOrDefault(essidData, 0) + 1);							
						}

						if (matcher.find(apNameColumnStartIndex)) {
							String apNameData = clientData.substring(apNameColumnStartIndex, matcher.start());
							if (!apNameData.isEmpty())
								apNameDataCounter.put(apNameData, apNameDataCounter.getOrDefault(apNameData, 0) + 1);
						}
					}

					// 6. 결과 JSON 구성
					Map<String, Object> arubaAssembleResult = new HashMap<>();
					Object arubaFinalResult;

					arubaAssembleResult.put("Number of Client", clientCount);
					arubaAssembleResult.put("By ESSID", essidDataCounter);
					arubaAssembleResult.put("By Access Point", apNameDataCounter);

					// JSON 문자열로 변환
					ObjectMapper objectMapper = new ObjectMapper();
					arubaFinalResult = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(arubaAssembleResult);

					if (!StringUtils.isEmpty(arubaPath)) {
						try {
							ReadContext context = JsonPath.parse(arubaAssembleResult);
							arubaFinalResult = context.read(arubaPath);
						} catch(Exception e2) {
							throw new Exception("[" + arubaPath + "]=> " + e2.getMessage());
						}
					}

					String message = "> Retrieving data succeeded!";
					message += lineSep;
					message += lineSep;
					message += "> ResponseData : ";
					message += lineSep;
					message += arubaFinalResult;

					result.put("result", true);
					result.put("message", message);
					result.put("resultContents", arubaFinalResult);
	            } else {
	            	result.put("result", false);

	            	String message = "> Retrieving data failed!";
	            	message += lineSep;
	            	message += lineSep;
	            	message += "> Error : ";
	            	message += lineSep;
	            	message += response.getErrorMessage();

	            	result.put("message", message);
	            	result.put("resultContents", "");
	            }
	        } else {
	            result.put("result", false);

	            String message = "> Retrieving data failed!";
	            message += lineSep;
	            message += lineSep;
	            message += "> Error : ";
	            message += lineSep;
	            message += "Login failed";

	            result.put("message", message);
	            result.put("resultContents", "");
	        }
			} catch (Exception e) {
				logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());

				result.put("result", false);

				String message = "> Retrieving data failed!";
				message += lineSep;
				message += "> Error : " + e.getMessage();

				result.put("message", message);
			}
		model.put("svcResult", result);
		return model;
	}
	
    /**
	 * 메트릭 실행을 위한 파라미터 정보 반환
	 * 
	 * @param req 요청정보
	 * @param monitorConfig 모니터 컨피그
	 * @return UrlMetricsParameter
	 * @throws UnsupportedEncodingException
	 */
	protected UrlMetricsParameter getTacParameter(
			HttpServletRequest req,
			MonitorConfiguration monitorConfig) throws UnsupportedEncodingException {
		
		String param1 = getParamBase64DecodedString(req, "param1", "");
		String param3 = getParamBase64DecodedString(req, "param3", "");
		String param4 = getParamBase64DecodedString(req, "param4", "");
		String param5 = getParamBase64DecodedString(req, "param5", "");
		String param6 = getParamBase64DecodedString(req, "param6", "");
		String param7 = getParamBase64DecodedString(req, "param7", "");
		String param8 = getParamBase64DecodedString(req, "param8", "");
		
		List<JSONObject> paramList = Lists.newArrayList();
		paramList.add(createJSONObject("mon_para_value", param1));
		paramList.add(createJSONObject("mon_para_value", "TAC"));
		paramList.add(createJSONObject("mon_para_value", param3));
		paramList.add(createJSONObject("mon_para_value", param4));
		paramList.add(createJSONObject("mon_para_value", param5));
		paramList.add(createJSONObject("mon_para_value", param6));
		paramList.add(createJSONObject("mon_para_value", param7));
		paramList.add(createJSONObject("mon_para_value", param8));
		
		return new UrlMetricsParameter(monitorConfig, paramList);
	}
	
	/**
	 * 모니터 엔진에서 Apex Central 메트릭 체크 결과 데이터 반환
	 * 
	 * @param req 요청정보
	 * @param resp 응답정보
	 * @return 템플릿 데이터가 표현된 Map
	 */
	@RequestMapping(value = "/col/selectTacResult.do")
	public @ResponseBody Map<String, Object> selectTacResult(
			HttpServletRequest req,
			HttpServletResponse resp) {
		
		String deviceIp = getParamString(req, "device_ip", "");
		Map<String, Object> model = new HashMap<String, Object>();
		Map<String, Object> result = Maps.newHashMap();
		
		logger.info("[TEST] : " + deviceIp + "(Apex Central), start.");
		
		try {
			int timeout = 10000;
			
			CollectionConfiguration col = new HttpConfiguration();
			col.setCollectType("TAC");
			
			MonitorConfiguration monitorConfig = new MonitorConfiguration();
			monitorConfig.setPollingConfiguration(col);
			
			// 메트릭을 위한 파라미터 설정
			UrlMetricsParameter metricsMonParam = getTacParameter(req, monitorConfig);
			
			// Apex Central 메트릭 체크
	    	MetricsResult resonse = getTacLog(metricsMonParam, timeout, timeout);
	    	
	    	if (resonse.isSuccess()) {
	            String message = "> Retrieving data succeeded!";
	            message += lineSep;
	            message += lineSep;
	            message += "> ResponseData : ";
	            message += lineSep;
	            message += resonse.getResultValue();
	            
	            result.put("result", true);
	            result.put("message", message);
	            result.put("resultContents", resonse.getResultValue());
	        } else {
	            result.put("result", false);
	            
	            String message = "> Retrieving data failed!";
	            message += lineSep;
	            message += lineSep;
	            message += "> Error : ";
	            message += lineSep;
	            message += resonse.getErrorMessage();
	            
	            result.put("message", message);
	            result.put("resultContents", "");
	        }
		} catch (UnsupportedEncodingException e) {
			logger.error("[TEST] : " + deviceIp + ", error : " + e.getMessage());
			
			result.put("result", false);
			
			String message = "> Retrieve data from Apex Central failed!";
            message += lineSep;
            message += "> Error : " + e.getMessage();
            
            result.put("message", message);
		}

		model.put("svcResult", result);
		return model;
	}
	
	/**
	 * Apex Central 메트릭 체크 결과를 반환
	 * 
	 * @param metricsMonParam UrlMetricsParameter
	 * @param connectTimeout 커넥션 타임아웃
	 * @param connectRequestTimeout 커넥션풀에서 커넥션을 가져오는 타임아웃
	 * @return MetricsResult
	 */
	protected MetricsResult getTacLog(UrlMetricsParameter metricsMonParam,
									  int connectTimeout,
									  int connectRequestTimeout) {
		MetricsResult metricsResponse = new MetricsResult();
		StringBuilder responseData = new StringBuilder();
		
		try {
			int failCount = 0;
			String[] tacLogTypes = metricsMonParam.getContentTypes();

            for (String tacLogType : tacLogTypes) {
                String errMessage = getTacLogDataMessage(metricsMonParam, tacLogType, connectTimeout, connectRequestTimeout);
                if (StringUtils.isNotEmpty(errMessage)) {
                    responseData.append("LogType=" + tacLogType).append(lineSep).append("--> message=" + errMessage).append(lineSep);
                    failCount++;
                } else {
                    responseData.append("LogType=" + tacLogType).append(lineSep).append("--> message=OK").append(lineSep);
                }
            }
            if (failCount > 0) {
                metricsResponse.setSuccess(false);
                metricsResponse.setErrorMessage(responseData.toString());
            } else {
                metricsResponse.setSuccess(true);
                metricsResponse.setResultValue(responseData.toString());
            }
		} catch (Exception e) {
			String message = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.fail");
			message += " -> " + e.getMessage();
			logger.error(e.getMessage(), e);
			metricsResponse.setSuccess(false);
			metricsResponse.setErrorMessage(message);
		}
		
		return metricsResponse;
	}
	
	/**
	 * Apex Central 에서 전달받은 로그의 결과를 메시지로 반환
	 * 
	 * @param metricsMonParam UrlMetricsParameter
	 * @param logType 로그 타입
	 * @param connectTimeout 커넥션 타임아웃
	 * @param connectRequestTimeout 커넥션풀에서 커넥션을 가져오는 타임아웃
	 * @return 메시지 정보
	 */
	private String getTacLogDataMessage(UrlMetricsParameter metricsMonParam,
			                            String logType,
			                            int connectTimeout, 
			                            int connectRequestTimeout) {
		final String API_PATH_TEMPLATE = "/WebApp/api/v1/Logs/";
		final String OUTPUT_FORMAT = "CEF";
        String message = "";
		URProxyHttpClient proxyHttpClient = new URProxyHttpClient();
		
		try {
			String serverBaseUrl = (String) metricsMonParam.getOauthInfo().get("server_base_url");
			String applicationId = (String) metricsMonParam.getOauthInfo().get("application_id");
			String apiKey = (String) metricsMonParam.getOauthInfo().get("api_key");

			CloseableHttpClient httpClient = proxyHttpClient.createClient(metricsMonParam, connectTimeout, connectRequestTimeout);
			
			String apiPath = API_PATH_TEMPLATE + logType;
			long sinceTime = Instant.now().minusSeconds(300).getEpochSecond();
			String query = "?output_format=" + OUTPUT_FORMAT + "&page_token=0&since_time=" + sinceTime;
			
			String rawUrl = apiPath + query;
			String token = createJwtToken(applicationId, apiKey, "GET", rawUrl, "", "");

			String url = serverBaseUrl + rawUrl;
	    	HttpGet get = new HttpGet(url);
	    	RequestConfig.Builder requestConfig = RequestConfig.custom();

			requestConfig.setConnectTimeout(connectTimeout);
			requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
			requestConfig.setCircularRedirectsAllowed(false);

            if (connectRequestTimeout > 0)
	    		requestConfig.setSocketTimeout(connectRequestTimeout);
	    	
	    	get.setConfig(requestConfig.build());
			get.setHeader("Authorization", "Bearer " + token);
			get.setHeader("Content-Type", "application/json;charset=utf-8");

            try (CloseableHttpResponse response = httpClient.execute(get)) {
                int code = response.getStatusLine().getStatusCode();

                if (code != HttpStatus.SC_OK)
                    message = "Apex API error. code=" + code;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                message = "Apex API error. " + e.getMessage();
            } finally {
                IOUtils.closeQuietly(httpClient);
            }
		} catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
            message = "Apex API error. " + e.getMessage();
		}
		
		return message;
	}

	/**
	 * Creates a JWT token signed with HMAC-SHA256 using the API key.
	 *
	 * @param applicationId application id put into the "appid" claim
	 * @param apiKey key used to sign the token
	 * @param httpMethod HTTP method of the request
	 * @param rawUrl URL of the request
	 * @param headers request headers
	 * @param requestBody request body
	 * @return the signed token
	 * @throws NoSuchAlgorithmException if SHA-256 is not available
	 */
	private String createJwtToken(String applicationId, String apiKey, String httpMethod, String rawUrl, String headers, String requestBody) throws NoSuchAlgorithmException {
		// This is seconds since the epoch, not milliseconds.
		long iat = Instant.now().getEpochSecond();
	    Algorithm algorithm = Algorithm.HMAC256(apiKey);
	    String token = JWT.create()
	        .withClaim("appid", applicationId)
	        .withClaim("iat", iat)
	        .withClaim("version", "v1")
	        .withClaim(
	            "checksum",
	            createChecksum(httpMethod, rawUrl, headers, requestBody)
	        )
	        .sign(algorithm);

	    return token;
	}

	/**
	 * Creates a Base64-encoded SHA-256 checksum of "METHOD|url|headers|body".
	 *
	 * @param httpMethod HTTP method of the request
	 * @param rawUrl URL of the request
	 * @param headers request headers
	 * @param requestBody request body
	 * @return the checksum
	 * @throws NoSuchAlgorithmException if SHA-256 is not available
	 */
	private String createChecksum(String httpMethod, String rawUrl, String headers, String requestBody) throws NoSuchAlgorithmException {

		StringBuilder dataStr = new StringBuilder();
		// The other side must rebuild this exact string. The method is uppercased and the URL
		// lowercased with Locale.ROOT, because a default locale such as Turkish changes letters
		// like "i". Headers and body go in unchanged, and a null one appears as "null".
		dataStr.append(httpMethod.toUpperCase(Locale.ROOT))
		.append("|")
		.append(rawUrl.toLowerCase(Locale.ROOT))
		.append("|")
		.append(headers)
		.append("|")
		.append(requestBody);

		byte[] checksum = null;
		MessageDigest md = null;

		md = MessageDigest.getInstance("SHA-256");
		// Fixing the bytes to UTF-8 keeps the digest independent of the platform charset.
		checksum = md.digest(dataStr.toString().getBytes(StandardCharsets.UTF_8));

		return Base64.encodeBase64String(checksum);
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased and never checked, so the original throwable propagates
		// unchanged. The return type only lets callers write "throw rethrow$(e)".
		throw (T) thrown;
	}
}
