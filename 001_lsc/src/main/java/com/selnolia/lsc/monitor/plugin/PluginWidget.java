/*
 * Holds a widget's definition and runs its server-side script in a Rhino engine to get the
 * widget's data. executeScript appends _getDeviceId and _getGroupId functions that return the
 * given ids, then evaluates the text. It then copies the script's globals fieldDisps, fieldNames,
 * lastDate and outList into a map under the keys fieldDisps, fieldNames, lastDate and data. The
 * list setters also accept a comma-separated string.
 */
package com.selnolia.lsc.monitor.plugin;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginWidget {
	private static final Logger logger = LogManager.getLogger(PluginWidget.class);
	/**
	 * One manager is shared by all instances, and an engine is requested from it on every
	 * executeScript call.
	 */
	private static ScriptEngineManager mgr = new ScriptEngineManager();

	
	private String no;
	private String name;
	private List<String> fields;	
	private String chartType;	
	private String graphType;
	private String clientSideHtml;
	private String serverSideScript;
	private List<String> required;	
	
	/**
	 * 위젯의 이름을 리턴한다.
	 */
	public String getName() {
		return name;
	}


	/**
	 * 위젯의 이름을 설정한다.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 위젯에서 사용하는 필드 값을 리턴한다.
	 */
	public List<String> getFields() {
		return fields;
	}

	/**
	 * Splits on commas without trimming, so "cpu, mem" yields "cpu" and " mem". The resulting list
	 * is fixed-size, so later add or remove calls on it throw.
	 */
	public void setFields(String fields) {
		String[] list = fields.split(",");
		this.setFields(Arrays.asList(list));
		
	}
	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public String getNo() {
		return no;
	}


	public void setNo(String no) {
		this.no = no;
	}


	public String getChartType() {
		return chartType;
	}


	public void setChartType(String chartType) {
		this.chartType = chartType;
	}


	public String getGraphType() {
		return graphType;
	}


	public void setGraphType(String graphType) {
		this.graphType = graphType;
	}


	public List<String> getRequired() {
		return required;
	}


	/**
	 * Splits the same way as setFields(String): no trimming, a fixed-size list, and a null
	 * argument throws on split.
	 */
	public void setRequired(String required) {
		String[] list = required.split(",");
		this.setRequired(Arrays.asList(list));
	}


	public void setRequired(List<String> required) {
		this.required = required;
	}


	public String getServerSideScript() {
		return serverSideScript;
	}


	public void setServerSideScript(String serverSideScript) {
		this.serverSideScript = serverSideScript;
	}


	public String getClientSideHtml() {
		return clientSideHtml;
	}


	public void setClientSideHtml(String clientSideHtml) {
		this.clientSideHtml = clientSideHtml;
	}

	
	

	/**
	 * 위젯의 데이터 컬럼을 결정하기 위해 javascript를 실행한다.
	 */
	public Map<String, Object> executeScript(Integer groupId, Integer deviceId){
		
		Map<String, Object> model = Maps.newHashMap();
		
		String pluginScript = null;
		ScriptEngine engine = mgr.getEngineByName("rhino");
		pluginScript = getServerSideScript();
		
		// The ids are written into the script text as they are, so a null id produces a function
		// that returns null.
		try{
			//개별 장비의 번호와 그룹 번호 추가
			pluginScript += "\r\nfunction _getDeviceId() { return "+deviceId+"; } "+
							"function _getGroupId() { return "+groupId+"; } ";
			engine.eval(pluginScript);
			
			//결과가 필요한 값
			List<String> fieldDisps = (List<String>)engine.get("fieldDisps");
			List<String> fieldNames = (List<String>)engine.get("fieldNames");
			// String.valueOf turns a missing lastDate global into the text "null" rather than a
			// null value.
			String lastDate = String.valueOf(engine.get("lastDate"));
			List<Map<String, String>> data = (List<Map<String, String>>)engine.get("outList");

			
			
			// These puts run only after every read above has succeeded, so the returned map holds
			// either all four keys or none.
			model.put("fieldDisps", fieldDisps);
			model.put("fieldNames", fieldNames);
			model.put("lastDate", lastDate);
			model.put("data", data);

		}catch(Exception ex){
			logger.error(ex.getMessage(),ex);
			logger.error(pluginScript);
		}
		
		return model;
	}
	

}
