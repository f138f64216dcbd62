/*
 * Shared base for the Quartz cleanup jobs. Each job gets its own settings service, and two static
 * listing helpers are provided that AbstractConfigTask also calls, so jobs and timer tasks list
 * files the same way.
 */
package com.selnolia.lsc.service.job.common;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.utils.ModifiedTimeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.quartz.Job;

/**
 * Base of the Quartz jobs that clean up files: settings access and directory listing (the listing
 * also serves their timer-task twins).
 */
public abstract class BaseJob implements Job {

	// 환경설정 (DB) 조회
	protected EnvironmentMgmtService environmentService = new EnvironmentMgmtService();

	/**
	 * 하위 디렉토리 목록 (없으면 빈 목록)
	 * @param dirPath
	 * @return
	 */
	public static List<File> listChildDirs(String dirPath) {
		return listChildDirs(new File(dirPath));
	}

	/**
	 * 하위 디렉토리 목록 (없으면 빈 목록)
	 * @param dir
	 * @return
	 */
	public static List<File> listChildDirs(File dir) {
		List<File> dirs = new ArrayList<File>();
		// listFiles returns null for a missing path, a plain file or an I/O error, and each case
		// gives an empty list. Entries come in whatever order the file system returns.
		File[] children = dir.listFiles(File::isDirectory);
		if (children != null) {
			for (File child : children) {
				dirs.add(child);
			}
		}
		return dirs;
	}

	/**
	 * Files whose path starts with the given prefix, e.g. "<dir>/lsc." lists "lsc.*" in <dir>.
	 * @param pathPrefix directory plus file name prefix
	 * @return files (empty when the directory is missing)
	 */
	public static List<ModifiedTimeFile> listFiles(String pathPrefix) {
		List<ModifiedTimeFile> files = new ArrayList<ModifiedTimeFile>();
		File prefix = new File(pathPrefix);
		// Example: "/var/log/lsc/lsc." gives the directory "/var/log/lsc" and the prefix "lsc.".
		// File drops a trailing separator, so "/var/log/" lists entries of "/var" that start with
		// "log". A bare name has no parent and gives an empty list.
		File dir = prefix.getParentFile();
		final String namePrefix = prefix.getName();
		if (dir == null) {
			return files;
		}
		File[] children = dir.listFiles((d, name) -> name.startsWith(namePrefix));
		if (children != null) {
			for (File child : children) {
				// Subdirectories whose names match the prefix are skipped.
				if (child.isFile()) {
					files.add(new ModifiedTimeFile(child.getPath()));
				}
			}
		}
		return files;
	}
}
