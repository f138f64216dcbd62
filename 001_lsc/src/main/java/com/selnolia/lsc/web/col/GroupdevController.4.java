package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.func.snmp.QueryData;
import com.selnolia.lsc.monitor.func.snmp.SnmpInterfaceManager;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.plugin.JSPluginEngine_Rhino;
import com.selnolia.lsc.monitor.plugin.JSPluginQueryResult;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.service.device.DeviceQueryService;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 * Description : Collect Management 를 위한 Controller (device group management)
 * </p>
 */
@Controller
public class GroupdevController extends BaseController {

    private Logger logger = LogManager.getLogger(GroupdevController.class);

    private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
    private SnmpInterfaceManager snmpInterfaceManager = new SnmpInterfaceManager();

    /**
     * Provides the live sysObjectId and sysDescr queries used by the scan helpers below.
     */
    @Autowired
    private DeviceQueryService deviceAutoJudgeService;

    /**
     * Pushes a new device name to the syslog applications of the device's IP. The vo itself is not
     * modified here.
     */
    protected void renameDevice(DeviceMgmtVO vo, String newDeviceName) {
        if (vo == null)
            return;

        // When the name is unchanged, no collect lookup or update happens.
        if (vo.getDeviceName().equals(newDeviceName))
            return;

        Set<String> collectTypes = Sets.newHashSet();
        List<Map<String, String>> collectList = collectMgmtService.selectCollectList(null, vo.getDeviceId(), "");

        for (Map<String, String> col : collectList) {
            String collectType = col.get("collect_type");
            collectTypes.add(collectType);
        }

        // The set holds each collect type once, so a device with several SYS collects updates its
        // syslog applications only once. Each type has its own try, so one failure is logged and
        // the rest still run.
        for (String collectType : collectTypes) {
            try {
                if (collectType.equals("SYS")) {
                    SyslogApplicationManager.instance().updateDeviceNameOfSyslogApplication(vo.getDeviceIp(),
                            newDeviceName);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @RequestMapping(value = "/col/deviceList.do")
    @ResponseBody
    public Map<String, Object> deviceList(HttpServletRequest req, HttpServletResponse resp) {
        String d = req.getParameter("draw"); // 몇번째 조회인지.
        int draw = Integer.valueOf(d);

        String groupId = req.getParameter("group_key");
        String subCondition = "";
        if (groupId != null && !groupId.isEmpty()) {
            // only a numeric group key goes into the SQL condition
            long groupKey = NumberUtils.toLong(groupId);
            subCondition = new StringBuilder(" and g.GROUP_ID in  ( select group_id from ODI_GROUP where group_id = ")
                    .append(groupKey).append(" or pgroup_id = ").append(groupKey).append(" ) ").toString();
        }

        // The device list is capped at max_device_count, default 1000. Both record counts below
        // report the capped size.
        int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);

        List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceListEx(0, maxDeviceCount, subCondition);

        // 조회할 칼럼을 리스트에 넣어준다.
        List<List> list = Lists.newArrayList();

        // The client reads columns by position: icon, name, IP, type name, device id, avail. Keep
        // this order in step with the table definition.
        for (DeviceMgmtVO dev : deviceList) {
            List<String> item = new ArrayList<String>();

            item.add(dev.getIcon());
            item.add(dev.getDeviceName());
            item.add(dev.getDeviceIp());

            item.add(dev.getDeviceTypeName());
            item.add(String.valueOf(dev.getDeviceId()));
            item.add(String.valueOf(dev.getAvail()));

            list.add(item);

        }

        // datatables 의 형식에 맞게 json을 응답해준다.
        Map<String, Object> model = new HashMap<String, Object>();
        // draw is echoed back so DataTables can match this response to its request.
        model.put("draw", draw);
        model.put("recordsTotal", deviceList.size());
        model.put("recordsFiltered", deviceList.size());
        model.put("data", list);

        return model;
    }

    @RequestMapping(value = "/col/deviceSelect.do")
    @ResponseBody
    public Map<String, Object> deviceSelect(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();

        String deviceIdStr = getParamString(req, "device_id", "");
        // Tree node ids arrive as "dev:15" and are reduced to "15" before parsing.
        deviceIdStr = deviceIdStr.replace("dev:", "");
        Integer deviceId = Integer.valueOf(deviceIdStr);

        DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(deviceId);
        DeviceSkipMgmtVO deviceSkip = groupDeviceMgmtService.selectDeviceAlertSkip(deviceId);
        // Defaults to 90 days (3 * 30) when watch_log_keep_days is not configured.
        device.setWatchLogKeepDay(envMgmtService.getInteger("watch_log_keep_days", 3 * 30));

        List<String> tmpList = collectMgmtService.selectDistinctCollectTypeList(device.getDeviceId());
        List<Map<String, String>> collectTypeList = Lists.newArrayList();

        for (String collectType : tmpList) {
            Map<String, String> item = Maps.newHashMap();
            item.put("collect_type", collectType);
            item.put("collect_type_name", CollectTypeConstants.getCollectTypeName(collectType, req.getLocale()));
            collectTypeList.add(item);
        }

        String isLscLicFree = "N";

        // Outside the license grace period, both keep-day values in this response are forced to 10
        // and isLscLicFree becomes "Y". Only the returned copy is changed here.
        if (!LicenseManager.isWithinGracePeriod()) {
            device.setCollLogKeepDay(10);
            device.setWatchLogKeepDay(10);
            isLscLicFree = "Y";
        }

        model.put("status", "s");
        model.put("device", device);
        model.put("deviceSkip", deviceSkip);
        model.put("watchCount", collectMgmtService.selectCollectCount(null, deviceId));
        model.put("isLscLicFree", isLscLicFree);

        model.put("collectTypeList", collectTypeList);

        return model;
    }

    @RequestMapping(value = "/col/deviceRemove.do")
    @ResponseBody
    public Map<String, Object> deviceRemove(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);

        // The cache is reloaded and sync is started whatever status removeDevice returns.
        String status = this.removeDevice(null, deviceId);

        DeviceCache.getInstance().reloadAll();
        SyncManager.startSync();

        model.put("status", status);

        return model;

    }

    @RequestMapping("/col/deviceMove.do")
    @ResponseBody
    public Map<String, Object> deviceMove(HttpServletRequest req, HttpServletResponse resp) {

        String deviceId = req.getParameter("device_id");
        String groupId = req.getParameter("group_id");

        req.getParameter("position");

        String siblings[] = req.getParameterValues("siblings[]");

        deviceId = deviceId.replace("dev:", "");

        // Order numbers are rewritten only when moveDevice returns 0.
        int isError = groupDeviceMgmtService.moveDevice(deviceId, groupId);

        if (isError == 0) {
            int orderNo = 0;
            // The position in siblings becomes the order number. For example, ["dev:7", "dev:3"]
            // gives device 7 order 0 and device 3 order 1.
            for (orderNo = 0; orderNo < siblings.length; orderNo++) {
                String currentDeviceId = siblings[orderNo];
                currentDeviceId = currentDeviceId.replace("dev:", "");

                groupDeviceMgmtService.updateDeviceOrderNo(currentDeviceId, orderNo);
            }

            SyncManager.startSync();
        }

        Map<String, Object> model = new HashMap<String, Object>();
        String status = "s";

        model.put("status", status);

        return model;
    }

    @RequestMapping(value = "/col/getSupportSnmpList.do")
    @ResponseBody
    public Map<String, Object> getSupportSnmpList(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);

        DeviceMgmtVO dev = groupDeviceMgmtService.selectDevice(deviceId);
        String sysObjectId = dev.getSysObjectId();

        SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
        snmpMonitoringConfig.setCommunity(dev.getCommunity());
        snmpMonitoringConfig.setIpAddress(dev.getDeviceIp());
        snmpMonitoringConfig.setSnmpSecurityLevel(dev.getSnmpSecurityLevel());
        snmpMonitoringConfig.setSnmpVersion(dev.getSnmpVersion());
        snmpMonitoringConfig.setSnmpUserId(dev.getSnmpUserId());
        snmpMonitoringConfig.setSnmpAuthProtocol(dev.getSnmpAuthProtocol());
        snmpMonitoringConfig.setSnmpAuthPassword(dev.getSnmpAuthPassword());
        snmpMonitoringConfig.setSnmpPrivProtocol(dev.getSnmpPrivProtocol());
        snmpMonitoringConfig.setSnmpPrivPassword(dev.getSnmpPrivPassword());
        snmpMonitoringConfig.setSnmpContextname(dev.getSnmpContextname());
        snmpMonitoringConfig.setSnmpEngineid(dev.getSnmpEngineid());

        // The live sysObjectId only confirms that the device answers. The plugin below is still
        // chosen by the stored sysObjectId read from the device record.
        String sysObjectIdNew = getSystemObjectId(snmpMonitoringConfig);

        if (sysObjectIdNew == null || sysObjectIdNew.isEmpty()) {
            model.put("status", "f");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.device.scan.error", req.getLocale()));
            return model;
        }

        // An unknown stored id is replaced by a fixed id, so getPlugin below always receives a key
        // that is looked up instead of one the plugin table lacks.
        if (!PluginManager.containSysObjectId(sysObjectId)) {
            logger.warn("No objectId database exist : {" + sysObjectId + "}");
            sysObjectId = "0.0.0.0.0.0.0.0.0.0.0.0";
        }

        List<String> ifList = snmpInterfaceManager.getInterfaceNameList(snmpMonitoringConfig);

        List<Map<String, String>> snmpItemList = Lists.newArrayList();
        PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);

        logger.info(scannedpluginObject.getObjectGroup() + "," + scannedpluginObject.getObjectName() + ","
                + scannedpluginObject.getSysObjectId());

        JSPluginEngine_Rhino pluginEngine = new JSPluginEngine_Rhino(snmpMonitoringConfig);

        Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();
        while (iter.hasNext()) {
            String oid = iter.next();

            PluginModule module = (PluginModule) (scannedpluginObject.getPluginModules().get(oid));
            JSPluginQueryResult r;

            // Each result row becomes one selectable item. A row carrying "name" gets oid "<module
            // oid>:<name>" and display "<dispName> [<name>]". Rows whose value is null or "NaN"
            // count as unsupported and are dropped.
            r = pluginEngine.getResponse(sysObjectId, oid);
            if (r.isResult()) {
                for (Map<String, String> o : r.getResultList()) {
                    Map<String, String> item = Maps.newHashMap();

                    // This value is overwritten in both branches below.
                    item.put("oid", module.getOid());

                    if (o.containsKey("name")) {
                        item.put("name", module.getDispName() + " [" + o.get("name") + "]");
                        item.put("oid", module.getOid() + ":" + o.get("name"));
                        item.put("dispChange", "N");
                    } else {
                        item.put("name", module.getDispName());
                        item.put("oid", module.getOid());
                        item.put("dispChange", "N");
                    }
                    String theValue = o.get("value");
                    if (theValue == null || theValue.equalsIgnoreCase("NaN")) {
                        logger.debug(module.getDispName() + " Skip...not supported");
                    } else {
                        snmpItemList.add(item);
                    }
                }
            }
        }

        String ifStatusTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_status", req.getLocale());
        String ifInBpsTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_traffic_in", req.getLocale());
        String ifOutBpsTitle = GlobalMessageSourceAccessor.instance().getMessage("lsc.title.if_traffic_out",
                req.getLocale());

        // Each interface adds three items: status, inbound traffic and outbound traffic. The
        // interface name after the colon picks the interface. Only the status item has dispChange
        // "Y".
        for (String ifName : ifList) {
            Map<String, String> item1 = Maps.newHashMap();

            item1.put("name", ifName + " [" + ifStatusTitle + "]");
            item1.put("oid", "1.3.6.1.4.1.9999.100.0.4.0:" + ifName);
            item1.put("dispChange", "Y");
            snmpItemList.add(item1);

            Map<String, String> item2 = Maps.newHashMap();

            item2.put("name", ifName + " [" + ifInBpsTitle + "]");
            item2.put("oid", "1.3.6.1.4.1.9999.100.0.4.2:" + ifName);
            item2.put("dispChange", "N");
            snmpItemList.add(item2);

            Map<String, String> item3 = Maps.newHashMap();

            item3.put("name", ifName + " [" + ifOutBpsTitle + "]");
            item3.put("oid", "1.3.6.1.4.1.9999.100.0.5.2:" + ifName);
            item3.put("dispChange", "N");
            snmpItemList.add(item3);
        }

        OidMgmtService oidMgmtService = new OidMgmtService();
        List<OidMgmtVO> oidList = oidMgmtService.selectOidList();

        // User-registered OIDs are appended last and carry no dispChange key.
        for (OidMgmtVO vo : oidList) {
            Map<String, String> item = Maps.newHashMap();

            item.put("name", vo.getTitle());
            item.put("oid", vo.getOid());
            snmpItemList.add(item);
        }

        model.put("snmpItemList", snmpItemList);
        model.put("status", "s");

        return model;
    }

    @RequestMapping(value = "/col/autoScan.html")
    public String autoScan(HttpServletRequest req, HttpServletResponse resp, Model model) {
        String deviceId = req.getParameter("device_id");
        String deviceIp = req.getParameter("device_ip");
        String community = req.getParameter("community");
        String snmp_version = req.getParameter("snmp_version");
        String snmp_userid = req.getParameter("snmp_userid");
        String snmp_level = req.getParameter("snmp_level");
        String snmp_auth_protocol = req.getParameter("snmp_auth_protocol");
        String snmp_auth_password = req.getParameter("snmp_auth_password");
        String snmp_priv_protocol = req.getParameter("snmp_priv_protocol");
        String snmp_priv_password = req.getParameter("snmp_priv_password");
        String snmp_contextname = req.getParameter("snmp_contextname");
        String snmp_engineid = req.getParameter("snmp_engineid");

        SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
        snmpMonitoringConfig.setCommunity(community);
        snmpMonitoringConfig.setIpAddress(deviceIp);
        snmpMonitoringConfig.setSnmpSecurityLevel(snmp_level);
        snmpMonitoringConfig.setSnmpVersion(snmp_version);
        snmpMonitoringConfig.setSnmpUserId(snmp_userid);

        // A missing or non-numeric protocol value becomes 0.
        snmpMonitoringConfig.setSnmpAuthProtocol(NumberUtils.toInt(snmp_auth_protocol, 0));
        snmpMonitoringConfig.setSnmpAuthPassword(snmp_auth_password);
        snmpMonitoringConfig.setSnmpPrivProtocol(NumberUtils.toInt(snmp_priv_protocol, 0));
        snmpMonitoringConfig.setSnmpPrivPassword(snmp_priv_password);

        snmpMonitoringConfig.setSnmpContextname(snmp_contextname);
        snmpMonitoringConfig.setSnmpEngineid(snmp_engineid);

        Locale locale = req.getLocale();

        // Any failure is logged and the same view is still returned. The model then lacks status
        // "s", which is how the page can tell the scan did not finish.
        try {

            String isLscLicFree = "N";

            if (!LicenseManager.isWithinGracePeriod()) {
                isLscLicFree = "Y";
            }

            // A missing or non-numeric device_id becomes 0.
            model.addAttribute("watchCount",
                    collectMgmtService.selectCollectCount(null, Integer.valueOf(NumberUtils.toInt(deviceId))));
            model.addAttribute("scanMode", "nss");

            // The returned model is the same object that was passed in, now holding the scan
            // attributes.
            model = getNetstareAutoScanResult(deviceId, snmpMonitoringConfig, model, locale);
            model.addAttribute("isLscLicFree", isLscLicFree);
            model.addAttribute("status", "s");

        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
        }

        return "col/auto_scan_res";

    }

    @RequestMapping(value = "/col/getSupportWatchItemList.do")
    @ResponseBody
    public Map<String, Object> getSupportWatchItemList(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);
        String collectType = getParamString(req, "collect_type");

        model.put("monItemList", getSupportWatchItemResult(deviceId.intValue(), collectType, req.getLocale()));
        model.put("status", "s");

        return model;
    }

    @RequestMapping(value = "/col/getSupportWatchItemParamList.do")
    @ResponseBody
    public Map<String, Object> getSupportWatchItemParamList(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        Integer deviceId = getParamInteger(req, "device_id", null);
        String collectType = getParamString(req, "collect_type");
        String collectName = getParamString(req, "collect_name");
        String monItemId = getParamString(req, "mon_item_id");
        String monItemText = getParamString(req, "mon_item_text");

        model.put("watchItemInfo",
                getSupportWatchItemParamResult(deviceId, collectType, monItemId, monItemText, false, req.getLocale()));
        model.put("collectName", collectName);
        model.put("status", "s");

        return model;
    }

    @RequestMapping(value = "/col/getWatchCountList.do")
    @ResponseBody
    public Map<String, Object> getWatchCountList(HttpServletRequest req, HttpServletResponse resp) {
        List<String> countList = new ArrayList<String>();

        List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceCommon();
        for (DeviceMgmtVO dev : deviceList) {
            // Each entry has the form "<deviceId>:<count>", for example "15:4". One count query is
            // made per device.
            String count = dev.getDeviceId() + ":" + collectMgmtService.selectCollectCount(null, dev.getDeviceId());
            countList.add(count);
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("countList", countList);
        model.put("status", "s");

        return model;
    }

    private String getSystemName(SnmpMonitoringConfig snmpMonitoringConfig) {
        // Port 161 is the standard SNMP agent port.
        SnmpUtil snmpUtil = new SnmpUtil(snmpMonitoringConfig.getProtocol(), snmpMonitoringConfig.getSnmpVersion(),
                snmpMonitoringConfig.getSnmpV3Option());

        QueryData r1 = null;
        try {
            // sysName.0
            r1 = snmpUtil.snmpget(snmpMonitoringConfig.getIpAddress(), 161, snmpMonitoringConfig.getCommunity(),
                    "1.3.6.1.2.1.1.5.0");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // A failed query returns "" rather than null.
        if (r1 == null) {
            return "";
        }
        return r1.getValue();
    }

    private String getSystemObjectId(SnmpMonitoringConfig snmpMonitoringConfig) {
        return deviceAutoJudgeService.querySysObjectId(snmpMonitoringConfig);
    }
  
    private String getSystemDescr(SnmpMonitoringConfig snmpMonitoringConfig) {
        return deviceAutoJudgeService.querySysDescr(snmpMonitoringConfig);
    }

    private Model getNetstareAutoScanResult(String deviceId, SnmpMonitoringConfig snmpMonitoringConfig, Model model,
            Locale locale) {

        // The stored device is overlaid with the SNMP settings from the request. Only this
        // in-memory copy, used for the scan, carries them.
        DeviceMgmtVO device = groupDeviceMgmtService.selectDevice(NumberUtils.toInt(deviceId));
        device.setDeviceIp(snmpMonitoringConfig.getIpAddress());
        device.setCommunity(snmpMonitoringConfig.getCommunity());
        device.setSnmpLevel(snmpMonitoringConfig.getSnmpSecurityLevel());
        device.setSnmpVersion(snmpMonitoringConfig.getSnmpVersion());
        device.setSnmpUserId(snmpMonitoringConfig.getSnmpUserId());
        device.setSnmpAuthProtocol(snmpMonitoringConfig.getSnmpAuthProtocol());
        device.setSnmpAuthPassword(snmpMonitoringConfig.getSnmpAuthPassword());
        device.setSnmpPrivProtocol(snmpMonitoringConfig.getSnmpPrivProtocol());
        device.setSnmpPrivPassword(snmpMonitoringConfig.getSnmpPrivPassword());
        device.setSnmpContextname(snmpMonitoringConfig.getSnmpContextname());
        device.setSnmpEngineid(snmpMonitoringConfig.getSnmpEngineid());

        JSONObject retObject = getAutoScanMonItemResult(deviceId, snmpMonitoringConfig, device, locale);

        model.addAttribute("deviceIp", device.getDeviceIp());
        model.addAttribute("scannedCollector", fnModifiyMonItemValueTitle(retObject, locale));

        return model;
    }

    /***********************************************************************************************
     * 함 수 명 : fnModifiyMonItemValueTitle 기 능 : SNP 항목 중 TR 로 시작하는 항목의 값을 수집 가능 타이틀로 바꾼다. 입 력 : JSONObject
     * 출 력 : JSONObject
     ***********************************************************************************************/
    private JSONObject fnModifiyMonItemValueTitle(JSONObject monItemObject, Locale locale) {
        // The passed object is modified in place and then returned.
        JSONObject watchItemObj = monItemObject;
        String acquireAvailableTitle = super.getMessages("lsc.device.scan.traffic.value.title", locale);

        try {
            // Expects "SNP" to hold an array of arrays of item objects. Items whose monModId
            // starts with "TR" and that have a non-empty value get the localized title in place of
            // the value. Empty values are left unchanged.
            if (watchItemObj.size() > 0) {
                JSONArray rawMonModItemList = (JSONArray) watchItemObj.get("SNP");
                for (int m = 0; m < rawMonModItemList.size(); m++) {
                    JSONArray monValueArray = (JSONArray) rawMonModItemList.get(m);
                    for (int n = 0; n < monValueArray.size(); n++) {
                        JSONObject monItemObj = (JSONObject) monValueArray.get(n);
                        String monModId = (String) monItemObj.get("monModId");
                        String value = (String) monItemObj.get("value");
                        if (monModId.startsWith("TR")) {
                            if (!StringUtils.isEmpty(value)) {
                                monItemObj.put("value", acquireAvailableTitle);
                            }
                        }
                    }
                }
            }
            return watchItemObj;
        } catch (Exception ex) {
            return watchItemObj;
        }
    }

}
