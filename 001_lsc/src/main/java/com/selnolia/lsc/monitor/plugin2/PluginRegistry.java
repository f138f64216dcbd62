/*
 * Keeps a process-wide map from plugin id to loaded PluginModule2, filled from every plg2 archive
 * directly inside the configured plugin directory when the class is first used. Lookups call
 * loadPlugins again first whenever needsReload is true. Because the map is linked, it keeps the
 * order in which the directory listing returned the files.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.google.common.collect.Maps;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginRegistry {

	private static Logger logger = LogManager.getLogger(PluginRegistry.class);

	private static String pluginExtension = "plg2";

	private static Map<String, PluginModule2> plugins = Maps.newLinkedHashMap();
	private static Boolean needsReload = false;

	static {
		loadPlugins();
	}

	/**
	 * Entries are never removed. A reload replaces modules whose id matches and keeps the rest,
	 * and of two archives with the same base name, the one listed later wins. Any exception is
	 * logged and stops the scan, leaving whatever was put before it.
	 */
	public synchronized static void loadPlugins() {
		needsReload = false;
		String pluginRoot = ApplicationConfigUtil.getPluginDirectory();
		logger.info(pluginRoot);
		try {

			String[] extensions = {pluginExtension};
			File repository = new File(pluginRoot);

			Collection<File> filesCollection = FileUtils.listFiles(repository,
					extensions, false);
			for (File pluginFile : filesCollection) {
				PluginModule2 module = new PluginModule2();
				// An archive that fails to load is skipped, so one bad file does not stop the
				// others.
				if (!module.loadFromZip(pluginFile)) {
					logger.error(new StringBuilder("[")
							.append(pluginFile.getName())
							.append("] plugin module not exist!").toString());
					continue;
				}

				synchronized (plugins) {
					plugins.put(module.getMonModId(), module);
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public PluginRegistry() {
		if (needsReload) {
			loadPlugins();
		}
	}

	public static boolean hasPlugin(String monModId) {
		if (needsReload) {
			loadPlugins();
		}

		return plugins.containsKey(monModId);
	}

	public static PluginModule2 getPlugin(String monModId) {
		if (needsReload) {
			loadPlugins();
		}

		synchronized (plugins) {
			if (plugins.containsKey(monModId)) {
				return plugins.get(monModId);
			}
		}

		logger.warn(new StringBuilder("Unsupport monModId(")
				.append(monModId).append(") : will use default plugin.")
				.toString());

		// Null means no plugin for this id, so callers must check hasPlugin first or handle null.
		return null;
	}

}
