/*
 * Keeps a process-wide registry of loaded plugins keyed by sysObjectId, filled from the plugin
 * directory when the class is first used. setReload only raises a flag, and the next call to the
 * constructor, containSysObjectId or getPlugin rescans the directory before it answers. A lookup
 * in getPlugin that misses falls back to the entry stored under 0.0.0.0.0.0.0.0.0.0.0.0.
 */
package com.selnolia.lsc.monitor.plugin;

import com.google.common.collect.Maps;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginManager {

	private static Logger logger = LogManager.getLogger(PluginManager.class);
	
	private static Map<String, PluginObject> pluginMap = Maps.newLinkedHashMap();
	private static Boolean reload = false;
	
	static {
		PluginManager.reloadPlugins();
	}
	
	private static void reloadPlugins(){
		
		// The flag is cleared before scanning, so a setReload that arrives during the scan causes
		// another rescan on a later call.
		PluginManager.reload = false;
		
		String pluginRoot = ApplicationConfigUtil.getPluginDirectory();
		
		try {
			
			String[] extensions = new String[] {
					"plg1"
			};
			
			File repository = new File(pluginRoot);
			// Only files ending in .plg1 directly inside the directory are read, and
			// subdirectories are not searched.
			Collection<File> filesCollection = FileUtils.listFiles(repository, extensions, false);
			
			// The map is never cleared, so a reload adds or replaces entries by sysObjectId but
			// keeps plugins whose files have been removed.
			for(File pluginFile: filesCollection) {
				PluginObject p = new PluginObject();		
				if(!p.loadPluginModules(pluginFile)) {
					logger.error("[" + p.getObjectName() + "/" + p.getSysObjectId() + "] plugin module not exist!");
					continue;
				} else {
					synchronized(PluginManager.pluginMap) {
						PluginManager.pluginMap.put(p.getSysObjectId(),p);
					}
				}
			}
			
			return;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public static void setReload() {
		reload = true;
	}
	
	public PluginManager(){
		if(PluginManager.reload){
			PluginManager.reloadPlugins();
		}
	}
	
	public static boolean containSysObjectId(String sysObjectId){
		if(PluginManager.reload){
			PluginManager.reloadPlugins();
		}
		return PluginManager.pluginMap.containsKey(sysObjectId);
	}
	
	public static PluginObject getPlugin(String sysObjectId) {
		if(PluginManager.reload){
			PluginManager.reloadPlugins();
		}
		
		synchronized(PluginManager.pluginMap) {
			if(PluginManager.pluginMap.containsKey(sysObjectId)) {
				return PluginManager.pluginMap.get(sysObjectId);
			} 
			// Returns null when neither the requested plugin nor the fallback plugin is loaded.
			return PluginManager.pluginMap.get("0.0.0.0.0.0.0.0.0.0.0.0");
		}
	}
	
}
