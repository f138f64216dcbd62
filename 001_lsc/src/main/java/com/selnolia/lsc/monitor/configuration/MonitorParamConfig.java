/*
 * Holds one monitoring item's settings, copied from a MonitoringParamMgmtVO, and merges its two
 * JSON parameter lists into MonParam objects. The constructor routes every field through its
 * setter, so the two JSON strings are parsed into lists of JSONObject at construction.
 * buildMergedParams then pairs each module parameter with the item parameter that has the same
 * mon_para_id and returns the merged list.
 */
package com.selnolia.lsc.monitor.configuration;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.monitor.plugin2.MonParam;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MonitorParamConfig {
	private static final Logger logger = LogManager.getLogger(MonitorParamConfig.class);
    
	private int monitoringId = 0;
	private int collectId = 0;
	private String collectDispName = "";
	private String analysisType;
	private String monModId = "";
	private String monItemId = "";
	private String ipAddress = "";	
	private int timeout = 0;	
	private String version = "0";
	private String monAction = "0";
    
	/**
	 * Cleared and refilled by buildMergedParams, which returns this same list instance, so a list
	 * a caller got earlier changes on the next rebuild.
	 */
	private List<MonParam> mergedParams = Lists.newArrayList();
	
	private List<JSONObject> monModParams = Lists.newArrayList();
	private List<JSONObject> monItemParams = Lists.newArrayList();
	
	/**
	 * One parser instance is reused by both JSON setters.
	 */
	private JSONParser parser = new JSONParser();
	
	public MonitorParamConfig(MonitoringParamMgmtVO vo) {
		this.setMonitoringId(vo.getMonitoringId());
		this.setCollectId(vo.getCollectId());
		this.setCollectDispName(vo.getCollectDispName());
		this.setAnalysisType(vo.getAnalysisType());		
		this.setMonModId(vo.getMonModId());
		this.setMonItemId(vo.getMonItemId());
		this.setIpAddress(vo.getIpAddress());
		this.setTimeout(vo.getTimeout());
		this.setVersion(vo.getVersion());
		this.setMonAction(vo.getMonAction());
		this.setMonModParams(vo.getMonModParam());
		this.setMonItemParams(vo.getMonItemParam());
	}
	
	public void setMonitoringId(int monitoringId) {
		this.monitoringId = monitoringId;
	}
	
	public int getCollectId() {
		return collectId;
	}

	public void setCollectId(int collectId) {
		this.collectId = collectId;
	}

	public String getCollectDispName() {
		return collectDispName;
	}

	public void setCollectDispName(String collectDispName) {
		this.collectDispName = collectDispName;
	}	

	public String getMonModId() {
		return monModId;
	}

	public void setMonModId(String monModId) {
		this.monModId = monModId;
	}

	
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setMonAction(String monAction) {
		this.monAction = monAction;
	}	
	
	/**
	 * Expects a JSON array of objects; on ParseException the error is only logged and monModParams
	 * keeps its earlier value (the empty list on first use), so buildMergedParams then yields
	 * nothing.
	 */
	public void setMonModParams(String monModParamsJsonStr) {
						
		try{
			this.monModParams = (List<JSONObject>)parser.parse(monModParamsJsonStr);
		}
		catch(ParseException e) {		
			logger.error(e.getMessage(), e);
		}
	}
	
	public List<JSONObject> getMonItemParams() {
		return monItemParams;
	}
	
	/**
	 * Same contract as setMonItemParams' sibling: if parsing fails, the list stays as it was and
	 * every module parameter later falls back to value "" and required "0".
	 */
	public void setMonItemParams(String monItemParamsJsonStr) {
		
		try{
			this.monItemParams = (List<JSONObject>)parser.parse(monItemParamsJsonStr);
		}
		catch(ParseException e) {		
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Emits exactly one MonParam per module parameter, in module order; item parameters whose id
	 * matches no module parameter are ignored. Example: module [{mon_para_id:"A",
	 * mon_para_exp:"x"}] and item [{mon_para_id:"A", mon_para_value:"5"}] give id "A", expression
	 * "x", value "5", required "0".
	 */
	public List<MonParam> buildMergedParams() {		
		this.mergedParams.clear();
		
		for(int i = 0; i < this.monModParams.size(); i++) {			
			JSONObject modParam = this.monModParams.get(i);
			String monParaId = (String)modParam.get("mon_para_id");
			JSONObject itemParam = null;
					
			// Linear search that takes the first item parameter with the same id, so later
			// duplicates are never used.
			for(JSONObject params : this.monItemParams) {
				if(params.get("mon_para_id").equals(monParaId)) {
					itemParam = params;
					break;
				}
			}
					
			MonParam mergedParam = new MonParam();
			// defaultString turns a missing key (null) into "", so id and expression are never
			// null.
			mergedParam.setId(StringUtils.defaultString((String)modParam.get("mon_para_id")));
			mergedParam.setExpression(StringUtils.defaultString((String)modParam.get("mon_para_exp")));
			
			if(itemParam != null) {
				mergedParam.setValue(StringUtils.defaultString((String)itemParam.get("mon_para_value")));
				// An item parameter without mon_para_req counts as not required ("0").
				mergedParam.setRequired(StringUtils.defaultString((String)itemParam.get("mon_para_req"), "0"));				
			}
			else {
				// No matching item parameter: empty value and not required.
				mergedParam.setValue("");
				mergedParam.setRequired("0");
			}
			this.mergedParams.add(mergedParam);
		}		
		return mergedParams;
	}
	
	public void setMonItemId(String monItemId) {
		this.monItemId = monItemId;
	}
	
	public void setAnalysisType(String analysisType) {
		this.analysisType = analysisType;
	}

	public void setVersion(String version) {
		this.version = version;
	}	
}
