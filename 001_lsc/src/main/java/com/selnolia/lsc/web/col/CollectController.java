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
                new SyncManager().runSync(false);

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
}
