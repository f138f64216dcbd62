/*
 * Loads one monitoring plugin from a zip archive into memory. loadFromZip unpacks the archive into
 * a fresh temporary folder, reads the entry whose name equals the archive's base name, strips
 * comments from its text, and keeps that text as the script with the base name as the id. The
 * temporary folder is removed whatever the outcome, so only the two string fields outlast a load.
 * A failed load returns false and leaves both fields as they were, which is empty for a new
 * instance.
 */
package com.selnolia.lsc.monitor.plugin2;

import com.selnolia.lsc.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginModule2 {

	private static Logger logger = LogManager.getLogger(PluginModule2.class);

	private String monModId = "";
	private String script = "";

	public String getScript() {
		return script;
	}

	public void setScript(String pluginModule) {
		this.script = pluginModule;
	}

	public String getMonModId() {
		return monModId;
	}

	public void setMonModId(String monModId) {
		this.monModId = monModId;
	}

	/**
	 * The id is the archive name without its extension, e.g. VM01.plg2 gives VM01, and the archive
	 * must hold a top-level entry named exactly VM01 with no extension.
	 */
	public boolean loadFromZip(File pluginFile) {

		String moduleId = FilenameUtils.getBaseName(pluginFile.getName());

		if (!pluginFile.exists()) {
			logger.error(new StringBuilder("[")
					.append(pluginFile.getAbsolutePath()).append("] not exist")
					.toString());
			return false;
		}

		// A random UUID folder name keeps repeated or concurrent loads from extracting over each
		// other.
		File destination = new File(FileUtils.getTempDirectoryPath(),
				UUID.randomUUID().toString());
		String tempDirectoryPath = destination.getAbsolutePath();

		File unzipFolder = new File(tempDirectoryPath);
		if (!unzipFolder.exists()) {
			boolean created = unzipFolder.mkdirs();
			if (!created) {
				logger.error(new StringBuilder("[")
						.append(unzipFolder.getAbsolutePath())
						.append("] cannot create.").toString());
			}
		}

		try {
			File zipArchiveFile = new File(pluginFile.getAbsolutePath());

			try {
				ZipFile zipFile = new ZipFile(zipArchiveFile);

				// Only encrypted archives ask ZipPasswordProvider for the password.
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(ZipPasswordProvider.getPassword());
				}

				zipFile.extractAll(tempDirectoryPath);

			} catch (ZipException e) {
				// An extraction error is only logged here; the module file check below then turns
				// it into a false result.
				logger.error(e.getMessage(), e);
			}

			File moduleFile = new File(tempDirectoryPath, moduleId);

			if (!moduleFile.exists()) {
				logger.error(new StringBuilder("[").append(moduleFile.getAbsolutePath())
						.append("] cannot extract standalone plugin").toString());
				return false;
			}

			String pluginString = FileUtils.readFileToString(moduleFile, "UTF-8");
			pluginString = TextUtils.stripComments(pluginString);
			
			setMonModId(moduleId);
			setScript(pluginString);

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			if (unzipFolder.exists()) {
				// Delete all file under path
				try {
					FileUtils.deleteDirectory(unzipFolder);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		return true;
	}
}
