/*
 * Holds one plugin's identity, its modules keyed by OID and its widgets keyed by number, all read
 * by loadPluginModules from a zip archive. Loading extracts the archive into a fresh temporary
 * folder and parses the JSON descriptor modules.dat. It then reads each module's script and each
 * widget's optional HTML and server script from the extracted files, and finally deletes the
 * folder. PluginManager calls the loader for each .plg1 file and registers the result under its
 * sysObjectId. The lookup methods need a successful load first, because the maps stay null until
 * then.
 */
package com.selnolia.lsc.monitor.plugin;

import com.google.common.collect.Maps;
import com.selnolia.lsc.monitor.plugin2.ZipPasswordProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PluginObject {
	
	private static Logger logger = LogManager.getLogger(PluginObject.class);
	
	private String sysObjectId;
	private String objectGroup;
	private String objectName;
	private Map<String, PluginModule> pluginModules;
	private Map<String, PluginWidget> pluginWidgets;
	
	
	public String getObjectGroup() {
		return objectGroup;
	}
	public void setObjectGroup(String objectGroup) {
		this.objectGroup = objectGroup;
	}
	public String getObjectName() {
		return objectName;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
	public Map<String, PluginModule> getPluginModules() {
		return pluginModules;
	}
	public void setPluginModules(Map<String, PluginModule> pluginModules) {
		this.pluginModules = pluginModules;
	}
	public Map<String, PluginWidget> getPluginWidgets() {
		return pluginWidgets;
	}
	public void setPluginWidgets(Map<String, PluginWidget> pluginWidgets) {
		this.pluginWidgets = pluginWidgets;
	}
	/**
	 * Returns null for an unknown widget number.
	 */
	public PluginWidget getPluginWidget(String widgetNo) {
		return pluginWidgets.get(widgetNo);
	}
	/**
	 * Scans the modules in insertion order; the first one whose oidTitle equals the argument wins,
	 * and null means none matched.
	 */
	public String getDisplayName(String oidTitle) {
		for(Iterator<String> iter=this.pluginModules.keySet().iterator();iter.hasNext();) {
			PluginModule m = this.pluginModules.get(iter.next());
			if(m.getOidTitle().equals(oidTitle)) {
				return m.getDispName();
			}
		}
		return null;
	}
	/**
	 * Same scan as getDisplayName, but returns the module itself.
	 */
	public PluginModule getPluginModuleByTitle(String oidTitle) {
		for(Iterator<String> iter=this.pluginModules.keySet().iterator();iter.hasNext();) {
			PluginModule m = this.pluginModules.get(iter.next());
			if(m.getOidTitle().equals(oidTitle)) {
				return m;
			}
		}
		return null;
	}
	
	
	public String getSysObjectId() {
		return sysObjectId;
	}
	public void setSysObjectId(String sysObjectId) {
		this.sysObjectId = sysObjectId;
	}
	
	public boolean loadPluginModules( File pluginFile ) {
		if(!pluginFile.exists()){
			return false;
		}
		
		// A random UUID folder name keeps repeated or concurrent loads from sharing extracted
		// files.
		String tempDirectoryPath = new File(FileUtils.getTempDirectoryPath(), UUID.randomUUID().toString()).getAbsolutePath();
		
		File unzipFolder = new File(tempDirectoryPath);
		if(!unzipFolder.exists()){
			boolean b = unzipFolder.mkdirs();
			// A failure to create the folder is only logged, and loading continues.
			if(!b){
				logger.error("[" + unzipFolder.getAbsolutePath() + "] cannot create.");
			}
		}
		
		try {
			File zipArchiveFile = new File(pluginFile.getAbsolutePath());
			
			try{
				ZipFile zipFile = new ZipFile(zipArchiveFile);
				// Encrypted archives are opened with the password from ZipPasswordProvider, and
				// unencrypted ones need none.
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(ZipPasswordProvider.getPassword());
				}
				zipFile.extractAll(tempDirectoryPath);
			}catch(ZipException e){
				logger.error(e.getMessage(), e);
			}

			JSONParser parser = new JSONParser();
			Map<String, PluginModule> moduleMap = Maps.newLinkedHashMap();
			
			File moduleFile = new File(tempDirectoryPath, "modules.dat");
			if(!moduleFile.exists()){
				// Returning inside the try still runs the finally block, so the temporary folder
				// is removed on this path too.
				return false;
			}
			String moduleInfoString = FileUtils.readFileToString(moduleFile, "UTF-8");
			JSONObject mo = (JSONObject) parser.parse(moduleInfoString);
			
			// basic info
			this.setSysObjectId( (String)mo.get("sysObjectId") );
			this.setObjectName( (String)mo.get("objectName") );
			this.setObjectGroup( (String)mo.get("objectGroup") );
			
			
			// The descriptor must contain a module array. A missing one raises
			// NullPointerException, which is not caught here and propagates after the folder is
			// deleted.
			JSONArray pArrays = (JSONArray)mo.get("module");
			for(int i = 0;i < pArrays.size();i ++) {
				JSONObject mi = (JSONObject)pArrays.get(i);
				
				PluginModule moduleInfo = new PluginModule();
				moduleInfo.setSection( (String)mi.get("section") );
				moduleInfo.setOid( (String)mi.get("oid") );
				moduleInfo.setOidName( (String)mi.get("oidName") );
				moduleInfo.setOidTitle( (String)mi.get("oidTitle") );
				moduleInfo.setDispName((String)mi.get("dispName") );
				moduleInfo.setHighThreadHold((String)mi.get("highThreadHold"));
				moduleInfo.setLowThreadHold((String)mi.get("lowThreadHold"));									
				moduleInfo.setMatchThreadHold((String)mi.get("matchThreadHold"));
	
				// Each module's script is read from <oidName>.js at the archive root. A missing
				// file throws IOException, and the whole load then returns false.
				String script = FileUtils.readFileToString(new File(tempDirectoryPath + "/" + moduleInfo.getOidName() + ".js"), "UTF-8");
				moduleInfo.setScript(script);
				
				// When two modules share an OID, the later one replaces the earlier one but keeps
				// the earlier one's position in the map.
				moduleMap.put(moduleInfo.getOid(), moduleInfo);
			}
			this.setPluginModules(moduleMap);
			
			Map<String, PluginWidget> widgets = Maps.newLinkedHashMap();
			// The widget array is required in the same way as the module array.
			JSONArray dArrays = (JSONArray)mo.get("widget");
			for(int i=0; i<dArrays.size(); i++) {
				JSONObject di = (JSONObject)dArrays.get(i);
				PluginWidget widget = new PluginWidget();
				widget.setNo((String)di.get("no"));
				widget.setName((String)di.get("name"));
				widget.setFields((String)di.get("field"));
				widget.setChartType((String)di.get("chart_type"));
				widget.setGraphType((String)di.get("graph_type"));

				String required = (String)di.get("required");
				// An empty or absent required value leaves the widget's required field unset here.
				if(required != null && required.length() > 0) {
					widget.setRequired(required);
				}
				
				String clientWidgetHtml = (String)di.get("client-widget-html");
				if(clientWidgetHtml != null && clientWidgetHtml.length() > 0) {
					// File names in the descriptor are resolved relative to the extraction folder.
					widget.setClientSideHtml(FileUtils.readFileToString(new File(tempDirectoryPath + "/" + clientWidgetHtml), "UTF-8"));
				}
				
				String serverSideScript = (String)di.get("server-side-script");
				if(serverSideScript != null && serverSideScript.length() > 0) {
					widget.setServerSideScript(FileUtils.readFileToString(new File(tempDirectoryPath + "/" + serverSideScript), "UTF-8"));
				}
				
				// Widgets with the same number overwrite each other, and the later one is kept.
				widgets.put(widget.getNo(), widget);
			}
			this.setPluginWidgets(widgets);

			return true;
		} catch (IOException | ParseException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			
			// Runs on success and on every failure path, so extracted files do not stay in the
			// temp directory; a failed delete is only logged.
			if(unzipFolder.exists()){
				try {
					FileUtils.deleteDirectory(unzipFolder);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			
		}
	}
}
