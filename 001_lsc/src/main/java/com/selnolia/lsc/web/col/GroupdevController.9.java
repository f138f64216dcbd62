package com.selnolia.lsc.web.col;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.monitor.plugin.PluginManager;
import com.selnolia.lsc.monitor.plugin.PluginModule;
import com.selnolia.lsc.monitor.plugin.PluginObject;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.plugin2.SnmpScriptPlugin;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.auth.AuthSession;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.MonParamJson;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GroupdevController extends BaseController {

	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();

	private Map<String, Object> monitoringServiceRegisterStandalone(HttpServletRequest req, HttpServletResponse resp) {
	    
	    Map<String, Object> model = new HashMap<String, Object>();
	    
	    Integer deviceId = getParamInteger(req, "device_id", null);
	    String deviceName = getParamString(req, "device_name", "");
	    
	    String community   = req.getParameter("community");
        String sysObjectId = req.getParameter("sys_object_id");
        String snmpVersion = getParamString(req, "snmp_version", "1");
        String snmpUserid = getParamString(req, "snmp_userid", "");
        String snmpSecurityLevel = getParamString(req, "snmp_level", "1");
        String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
        String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
        String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
        String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
        String snmpContextname = getParamString(req, "snmp_contextname", "");
        String snmpEngineid = getParamString(req, "snmp_engineid", "");
        
        int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 10);
        int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);
        // The request value overrides the environment default. The watch log keep days value
        // always comes from the environment.
        collLogKeepDay = getParamInteger(req, "coll_log_keep_day", collLogKeepDay);
        String collLogKeepUnit = getParamString(req, "coll_log_keep_unit", "D");
        String collLogKeepCond = getParamString(req, "coll_log_keep_cond", "");
        String monitorInterval = getParamString(req, "monitor_interval", envMgmtService.getValue("monitor_interval","180"));
        
	    DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
	    
		// renameDevice is called while vo still holds the stored name. The new name is set on vo
		// only afterwards.
		renameDevice(vo, deviceName);
		
        SnmpMonitoringConfig snmpMonitoringConfig = new SnmpMonitoringConfig();
        snmpMonitoringConfig.setCommunity(community);
        snmpMonitoringConfig.setIpAddress(vo.getDeviceIp());
        
        // A non-empty sysObjectId read from the device replaces the submitted one. It decides
        // which plugin's modules are read at the plugin lookup below.
        String sysObjectIdNew = getSystemObjectId(snmpMonitoringConfig);
        
        if ( sysObjectIdNew != null && !sysObjectIdNew.isEmpty() ) {
            sysObjectId = sysObjectIdNew;
        }
        
	    vo.setDeviceName(deviceName);
	    vo.setSysObjectId(sysObjectId);
	    vo.setCommunity(community);
	    vo.setSnmpVersion(snmpVersion);
	    vo.setSnmpUserId(snmpUserid);
        vo.setSnmpSecurityLevel(snmpSecurityLevel);
	    vo.setSnmpAuthProtocol(snmpAuthProtocol);
	    vo.setSnmpAuthPassword(snmpAuthPassword);
	    vo.setSnmpPrivProtocol(snmpPrivProtocol);
	    vo.setSnmpPrivPassword(snmpPrivPassword);
	    vo.setSnmpContextname(snmpContextname);
	    vo.setSnmpEngineid(snmpEngineid);
	    vo.setWatchLogKeepDay(watchLogKeepDay);
	    vo.setCollLogKeepDay(collLogKeepDay);
	    vo.setCollLogKeepUnit(collLogKeepUnit);
	    vo.setCollLogKeepCond(collLogKeepCond);
	    vo.setMonitorInterval(monitorInterval);
	    
        // The device is saved before any monitor is registered. Every registration below receives
        // this updated vo.
        groupDeviceMgmtService.updateDevice(vo);
        
        registerPingMonitorService(vo, req.getLocale());
		
		// Each of these multi-value parameters is optional, and an absent one registers nothing.
		String[] values = req.getParameterValues("openPort");
		if (values != null) {
			registerPortMonitorService(vo, Arrays.asList(values));
		}
		
		values = req.getParameterValues("ifStatus");
		if (values != null) {
			for (String ifName : values) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				// Interface status is the only fixed item registered with an alert condition. The
				// traffic items are registered with empty condition lists.
				AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
				cond.setAlertId(null);
				cond.setCollectId(null);
				cond.setAlertType("1");
				cond.setOperator("2");
				cond.setCondValue("2");
				cond.setJudgeCount(0);
				cond.setPriority(0);
				cond.setDetectUse("1");
				alertConditionList.add(cond);
				String collectName = "if_sts";
				String target = ifName;				
				registerSnmpMonitoringService(vo, collectName, community, "1.3.6.1.4.1.9999.100.0.4.0", target,
						alertConditionList);
			}
		}
		
		values = req.getParameterValues("ifInTraffic");
		if (values != null) {
			for (String ifName : values) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				String collectName = "bps_i";
				String target = ifName;				
				registerSnmpMonitoringService(vo, collectName, community, "1.3.6.1.4.1.9999.100.0.4.2", target,
						alertConditionList);
			}			
		}

		values = req.getParameterValues("ifOutTraffic");
		if (values != null) {
			for (String ifName : values) {
				List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
				String collectName = "bps_o";
				String target = ifName;				
				registerSnmpMonitoringService(vo, collectName, community, "1.3.6.1.4.1.9999.100.0.5.2", target,
						alertConditionList);
			}			
		}
		PluginObject scannedpluginObject = PluginManager.getPlugin(sysObjectId);

        Iterator<String> iter = scannedpluginObject.getPluginModules().keySet().iterator();

        while (iter.hasNext()) {
            String oid = iter.next();
            PluginModule module = (PluginModule) scannedpluginObject.getPluginModules().get(oid);
            
            // Request parameter names for plugin modules are the module OIDs themselves. Each
            // submitted value is a target registered separately.
            values = req.getParameterValues(oid);
            
            if (values == null) {
                continue;
            }

            for(String target : values) {
                String collectName = module.getOidTitle();
                List<AlertConditionMgmtVO> alertConditionList = Lists.newArrayList();
                registerSnmpMonitoringService(vo, collectName, community, oid, target, alertConditionList);
            }   
            
        }
		
		// The interval is applied to the device's collects after all registrations above.
		collectMgmtService.updateCollectInterval(deviceId, monitorInterval);

        model.put("message", "");
        model.put("status", "s");
        model.put("device_id", deviceId);
        
		return model;
	}
    
    private JSONArray getMonModParamList(JSONArray monModParamList, JSONArray oidMergeList) {
        
        JSONArray jArray = new JSONArray();

        // An empty merge list returns an empty array. Without this guard, get(0) in the recursive
        // overload would throw.
        if(oidMergeList.size() != 0) jArray = getMonModParamList(monModParamList, oidMergeList, 0);
        
        return jArray;
    }

    // Expands every combination of the merged parameter values, one merge key per recursion level
    private JSONArray getMonModParamList(JSONArray monModParamList, JSONArray oidMergeList, int idx) {
        
        JSONArray jArray = new JSONArray();
        
        // Precondition is that idx is less than oidMergeList.size(). The public overload starts at
        // 0, and recursion stops at the last index.
        JSONObject oidMergeObj = (JSONObject)oidMergeList.get(idx);
        String mergeModParaId = (String)oidMergeObj.get("k");
        
        for(int j = 0; j < monModParamList.size(); j++) {

            JSONObject monModParamObj = (JSONObject)monModParamList.get(j);
            String monParaId = (String)monModParamObj.get("mon_para_id");
            
            // A merge key that matches no mon_para_id adds nothing at this level, so the whole
            // result comes out empty.
            if(mergeModParaId.equals(monParaId)) {

                JSONArray monParaValueArray = (JSONArray)monModParamObj.get("mon_para_value");
                for(int m = 0; m <  monParaValueArray.size(); m++) {

                    JSONObject monParaValueObj = (JSONObject)monParaValueArray.get(m);
                    String value = (String)monParaValueObj.get("value");
                                    
                    // Each value gets its own deep copy of the parameter list, made by serializing
                    // and re-parsing it. Putting the value into the shared list would leak it into
                    // sibling branches and later combinations.
                    JSONArray tmpMonModParamList = MonParamJson.parseArray(monModParamList.toJSONString());
                    ((JSONObject)tmpMonModParamList.get(j)).put("mon_para_value", value);

                    // Only the last merge key emits leaf objects. Earlier keys recurse with the
                    // partially filled copy.
                    if(oidMergeList.size()-1 == idx) {

                        JSONObject jObj = new JSONObject();
                        jObj.put("value", value);
                        jObj.put("monModParamList", tmpMonModParamList);

                        jArray.add(jObj);

                    } else {

                        jArray.addAll(this.getMonModParamList(tmpMonModParamList, oidMergeList, idx+1));
                    }
                }
            }
        }
        
        return jArray;
    }
    
    private JSONObject getModulePluginResult(String monItemId, String monModId, String monItemNm, String monModParam, String rawMonModParam, 
                                             SnmpMonitoringConfig  snmpMonitoringConfig) {
        
        MonitoringParamMgmtVO mpmVo = new MonitoringParamMgmtVO();
        mpmVo.setMonitoringId(-1);
        mpmVo.setCollectId(-1);
        mpmVo.setMonItemId(monItemId);
        mpmVo.setMonModId(monModId);
        mpmVo.setMonItemParam(monModParam);
        mpmVo.setMonModParam(rawMonModParam);
        
        // Integer division turns the millisecond constant into whole seconds, dropping any
        // remainder.
        mpmVo.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS/1000);
        MonitorParamConfig monitorModParam = new MonitorParamConfig(mpmVo);
        
        SnmpScriptPlugin engine = new SnmpScriptPlugin(snmpMonitoringConfig, monitorModParam);
        PluginResult response = engine.execute();
        // A failed or missing plugin result yields null rather than an empty object, so callers
        // must check for null.
        if (response == null || !response.isSuccess()) {
            return null;
        }
        
        List<ModValueObject> outValuelist = response.getResponse().getValues();
        String value = null;
        for (ModValueObject mvo : outValuelist) {
            // A value with display flag "2" is preferred and "1" is the fallback. If neither
            // exists, the returned "value" is null.
            if (mvo.getDisplayUsed().equals("2")) {
                value = mvo.getValue();
                break;
            }
        }
        
        if (value == null) {
            for (ModValueObject mvo : outValuelist) {
                if (mvo.getDisplayUsed().equals("1")) {
                    value = mvo.getValue();
                    break;
                }
            }
        }

        JSONArray appendixItems = new JSONArray();
        // Items flagged "2" or "3" are left out of the item list. A "1" item can therefore appear
        // both here and as the main value.
        for (ModValueObject mvo : outValuelist) {
            if (mvo.getDisplayUsed().equals("2") ||
                mvo.getDisplayUsed().equals("3"))
                continue;
            
            JSONObject jObject = new JSONObject();
            jObject.put("name", mvo.getName());
            
            jObject.put("value", mvo.getValue());
            appendixItems.add(jObject);
        }
        
        JSONObject rstObj = new JSONObject();
        rstObj.put("monModId", monModId);
        rstObj.put("monItemId", monItemId);
        rstObj.put("monItemNm", monItemNm);
        rstObj.put("itemList", appendixItems);
        rstObj.put("value", value);
        
        return rstObj;
    }

	@RequestMapping(value="/col/deviceUpdateLicenseUpt.do")
	public @ResponseBody Map<String, Object> deviceUpdateLicenseUpt(HttpServletRequest req, HttpServletResponse resp) {

		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		AuthSession authContext = null;
		int offset = 0;
		// Only the first 1000 devices from offset 0 are processed in a single call.
		int limit = 1000;

	    List<DeviceMgmtVO> deviceAllList = groupDeviceMgmtService.selectDeviceListEx(offset,limit,"");
	    if(deviceAllList.size() > 0) {
	    	// Authentication happens once, and only when there is at least one device. If it
	    	// yields null, no device is updated and the status stays "f".
	    	authContext = AuthManager.getInstance().authenticate();
	    }

	    for(DeviceMgmtVO deivceVo : deviceAllList) {
	    	Integer   deviceId = deivceVo.getDeviceId();
            Map<String, Object> autoJudgeResult  = null;
	        if(authContext != null) {
	        	autoJudgeResult = this.getAppDevAutoJudgeResult(deviceId, true);
	        	DeviceMgmtVO vo = groupDeviceMgmtService.selectDevice(deviceId);
	        	DevAutoJudgeResponse autoJudgeResponse = (DevAutoJudgeResponse)autoJudgeResult.get("devAutoJudgeResult");
	        	vo.setDeviceMakerId(autoJudgeResponse.getMakerId());
	        	vo.setDeviceMakerName(autoJudgeResponse.getMakerName());
	        	vo.setDeviceMakerOid(autoJudgeResponse.getMakerOid());
	        	vo.setDeviceCodeId(autoJudgeResponse.getDeviceId());
	        	vo.setDeviceCodeName(autoJudgeResponse.getDeviceName());
	        	vo.setDeviceCodeOid(autoJudgeResponse.getDeviceOid());
	        	vo.setDeviceOsId(autoJudgeResponse.getOsId());
	        	vo.setDeviceOsName(autoJudgeResponse.getOsName());
	        	vo.setDeviceOsOid(autoJudgeResponse.getOsOid());
	        	groupDeviceMgmtService.updateDevice(vo);
                // The status becomes "s" once any device has been updated.
                status = "s";
	        }
	    }

        // Sync starts whenever devices exist, even if none were updated.
        if(deviceAllList.size() > 0) {
        	SyncManager.startSync();
        }
        model.put("status", status);
		return model;
	}

}
