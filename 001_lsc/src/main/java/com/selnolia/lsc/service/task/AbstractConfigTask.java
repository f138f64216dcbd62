package com.selnolia.lsc.service.task;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.utils.ModifiedTimeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Base of the timer tasks that clean up files: settings access and directory listing.
 */
public abstract class AbstractConfigTask extends TimerTask {

	// 환경설정 (DB) 조회
	protected EnvironmentMgmtService configService = new EnvironmentMgmtService();

	/**
	 * 하위 디렉토리 목록 (없으면 빈 목록)
	 */
	protected List<File> listDirectories(String dirPath) {
		return listDirectories(new File(dirPath));
	}

	/**
	 * 하위 디렉토리 목록 (없으면 빈 목록)
	 */
	protected List<File> listDirectories(File dir) {
		List<File> dirs = new ArrayList<File>();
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
	 */
	protected List<ModifiedTimeFile> listFiles(String pathPrefix) {
		List<ModifiedTimeFile> files = new ArrayList<ModifiedTimeFile>();
		File prefix = new File(pathPrefix);
		File dir = prefix.getParentFile();
		final String namePrefix = prefix.getName();
		if (dir == null) {
			return files;
		}
		File[] children = dir.listFiles((d, name) -> name.startsWith(namePrefix));
		if (children != null) {
			for (File child : children) {
				if (child.isFile()) {
					files.add(new ModifiedTimeFile(child.getPath()));
				}
			}
		}
		return files;
	}
}
